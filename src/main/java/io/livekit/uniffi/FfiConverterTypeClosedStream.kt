/*
 * Serializes a ClosedStream as two strings, streamId and then identity, with allocationSize adding
 * both string sizes so the buffer can be sized before write.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeClosedStream: FfiConverterRustBuffer<ClosedStream> {
    override fun read(buf: ByteBuffer): ClosedStream {
        // The first string read becomes streamId and the second becomes identity, matching the
        // order in write.
        return ClosedStream(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: ClosedStream) = (
            FfiConverterString.allocationSize(value.streamId) +
            FfiConverterString.allocationSize(value.identity)
    )

    override fun write(value: ClosedStream, buf: ByteBuffer) {
        FfiConverterString.write(value.streamId, buf)
        FfiConverterString.write(value.identity, buf)
    }
}
