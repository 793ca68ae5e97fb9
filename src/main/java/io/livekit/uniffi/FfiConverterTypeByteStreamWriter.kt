/*
 * Converts a ByteStreamWriter to and from a 64-bit handle: lift wraps a handle in a new object,
 * lower takes one from uniffiCloneHandle, and read and write carry that handle through the buffer
 * as eight bytes.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeByteStreamWriter: FfiConverter<ByteStreamWriter, Long> {
    override fun lift(value: Long): ByteStreamWriter {
        return ByteStreamWriter(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): ByteStreamWriter {
        return lift(buf.getLong())
    }

    override fun lower(value: ByteStreamWriter): Long {
        return value.uniffiCloneHandle()
    }

    override fun allocationSize(value: ByteStreamWriter) = 8UL

    override fun write(value: ByteStreamWriter, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
