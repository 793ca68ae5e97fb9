/*
 * Converts ByteStreamInfo to and from a buffer by writing its eight fields back to back in a fixed
 * order, each through its own converter. read consumes them in that same order, so moving a field
 * in write without moving it in read, or the other way round, misaligns every field after it.
 * allocationSize sums each field's estimate so the buffer can be sized before write runs.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeByteStreamInfo: FfiConverterRustBuffer<ByteStreamInfo> {
    override fun read(buf: ByteBuffer) =
        ByteStreamInfo(
            id = FfiConverterString.read(buf),
            topic = FfiConverterString.read(buf),
            timestampMs = FfiConverterLong.read(buf),
            totalLength = FfiConverterOptionalULong.read(buf),
            attributes = FfiConverterMapStringString.read(buf),
            mimeType = FfiConverterString.read(buf),
            name = FfiConverterString.read(buf),
            encryptionType = FfiConverterTypeEncryptionType.read(buf),
        )

    /**
     * String parts are upper bounds: FfiConverterString reserves 4 bytes plus 3 per UTF-16 unit,
     * so an id of "ab" counts 10 bytes even though write emits 6.
     */
    override fun allocationSize(value: ByteStreamInfo) =
        (
                FfiConverterString.allocationSize(value.id) +
                        FfiConverterString.allocationSize(value.topic) +
                        FfiConverterLong.allocationSize(value.timestampMs) +
                        FfiConverterOptionalULong.allocationSize(value.totalLength) +
                        FfiConverterMapStringString.allocationSize(value.attributes) +
                        FfiConverterString.allocationSize(value.mimeType) +
                        FfiConverterString.allocationSize(value.name) +
                        FfiConverterTypeEncryptionType.allocationSize(value.encryptionType)
                )

    override fun write(value: ByteStreamInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.id, buf)
        FfiConverterString.write(value.topic, buf)
        FfiConverterLong.write(value.timestampMs, buf)
        FfiConverterOptionalULong.write(value.totalLength, buf)
        FfiConverterMapStringString.write(value.attributes, buf)
        FfiConverterString.write(value.mimeType, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterTypeEncryptionType.write(value.encryptionType, buf)
    }
}
