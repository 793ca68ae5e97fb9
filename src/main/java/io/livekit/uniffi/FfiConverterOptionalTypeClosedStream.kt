/*
 * Reads and writes a nullable ClosedStream as a tag byte, with 0 meaning null, then the
 * ClosedStream encoding when the tag is nonzero.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeClosedStream : FfiConverterRustBuffer<ClosedStream?> {
    override fun read(buf: ByteBuffer): ClosedStream? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeClosedStream.read(buf)
    }

    override fun allocationSize(value: ClosedStream?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeClosedStream.allocationSize(value)
        }
    }

    override fun write(
        value: ClosedStream?,
        buf: ByteBuffer,
    ) {
        // A null value writes only the 0 tag, which matches the 1 byte that allocationSize reports
        // for null.
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeClosedStream.write(value, buf)
        }
    }
}
