/*
 * Passes a ByteStreamReader across the boundary as a 64-bit handle. write stores the cloned handle
 * as eight bytes, matching allocationSize, and read rebuilds a reader from the handle it finds.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeByteStreamReader: FfiConverter<ByteStreamReader, Long> {
    override fun lift(value: Long): ByteStreamReader {
        return ByteStreamReader(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): ByteStreamReader {
        return lift(buf.getLong())
    }

    override fun lower(value: ByteStreamReader): Long {
        return value.uniffiCloneHandle()
    }

    override fun allocationSize(value: ByteStreamReader) = 8UL

    override fun write(value: ByteStreamReader, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
