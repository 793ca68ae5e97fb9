/*
 * Reads and writes an optional OpenedStream as one tag byte, 0 for null and 1 for present,
 * followed by the OpenedStream encoding when the value is present.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeOpenedStream : FfiConverterRustBuffer<OpenedStream?> {
    override fun read(buf: ByteBuffer): OpenedStream? {
        // On 0 nothing past the tag is consumed, so the buffer is left at the next field.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeOpenedStream.read(buf)
    }

    override fun allocationSize(value: OpenedStream?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeOpenedStream.allocationSize(value)
        }
    }

    override fun write(
        value: OpenedStream?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeOpenedStream.write(value, buf)
        }
    }
}
