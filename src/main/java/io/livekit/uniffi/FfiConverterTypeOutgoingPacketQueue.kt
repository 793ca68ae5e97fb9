/*
 * Moves OutgoingPacketQueue objects as Long handles. lift wraps a handle in a new
 * OutgoingPacketQueue, lower asks the object for one, and read and write carry it as an 8-byte
 * long through lift and lower.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeOutgoingPacketQueue : FfiConverter<OutgoingPacketQueue, Long> {
    override fun lower(value: OutgoingPacketQueue): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): OutgoingPacketQueue {
        return OutgoingPacketQueue(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): OutgoingPacketQueue {
        // Handles are always written as 8 bytes.
        return lift(buf.getLong())
    }

    override fun allocationSize(value: OutgoingPacketQueue) = 8UL

    override fun write(value: OutgoingPacketQueue, buf: ByteBuffer) {
        // Handles are always written as 8 bytes.
        buf.putLong(lower(value))
    }
}
