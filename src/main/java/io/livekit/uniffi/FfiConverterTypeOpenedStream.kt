/*
 * Serializes an OpenedStream as an identity string followed by an optional byte reader and an
 * optional text reader. read decodes the fields in that order, allocationSize adds up their three
 * sizes, and write emits them in the same order. Either reader may be null, and the optional
 * converters encode that case.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeOpenedStream : FfiConverterRustBuffer<OpenedStream> {
    override fun read(buf: ByteBuffer): OpenedStream =
        OpenedStream(
            FfiConverterString.read(buf),
            FfiConverterOptionalTypeByteStreamReader.read(buf),
            FfiConverterOptionalTypeTextStreamReader.read(buf),
        )

    override fun allocationSize(value: OpenedStream) =
        (
            FfiConverterString.allocationSize(value.identity) +
                FfiConverterOptionalTypeByteStreamReader.allocationSize(value.byteReader) +
                FfiConverterOptionalTypeTextStreamReader.allocationSize(value.textReader)
        )

    /**
     * The field order here must match the constructor argument order in read, because the buffer
     * carries no field names.
     */
    override fun write(value: OpenedStream, buf: ByteBuffer) {
        FfiConverterString.write(value.identity, buf)
        FfiConverterOptionalTypeByteStreamReader.write(value.byteReader, buf)
        FfiConverterOptionalTypeTextStreamReader.write(value.textReader, buf)
    }
}
