/*
 * Converts an IncomingStreamQueue to and from a Long handle for the FFI boundary. lower hands out
 * the handle from uniffiCloneHandle, lift wraps a handle in a new object, and read and write pass
 * that same Long through a ByteBuffer.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeIncomingStreamQueue : FfiConverter<IncomingStreamQueue, Long> {
    /**
     * write calls this too, so each object written to a buffer also goes through
     * uniffiCloneHandle.
     */
    override fun lower(value: IncomingStreamQueue): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): IncomingStreamQueue =
        IncomingStreamQueue(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer): IncomingStreamQueue {
        // Handles are always written as 8 bytes.
        return lift(buf.getLong())
    }

    override fun allocationSize(value: IncomingStreamQueue) = 8UL

    override fun write(value: IncomingStreamQueue, buf: ByteBuffer) {
        // Handles are always written as 8 bytes.
        buf.putLong(lower(value))
    }
}
