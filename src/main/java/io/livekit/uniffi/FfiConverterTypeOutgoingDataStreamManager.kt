/*
 * Converts OutgoingDataStreamManager objects to and from Long handles. lift wraps a handle in a
 * new manager, lower gets one from the object, and read and write carry that handle in a
 * ByteBuffer by calling lift and lower.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeOutgoingDataStreamManager :
    FfiConverter<OutgoingDataStreamManager, Long> {
    override fun lower(value: OutgoingDataStreamManager): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): OutgoingDataStreamManager {
        return OutgoingDataStreamManager(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): OutgoingDataStreamManager {
        // Handles are always written as 8 bytes.
        return lift(buf.getLong())
    }

    /**
     * Matches the single putLong in write, so a buffer needs exactly 8 bytes for each manager.
     */
    override fun allocationSize(value: OutgoingDataStreamManager) = 8UL

    override fun write(value: OutgoingDataStreamManager, buf: ByteBuffer) {
        // Handles are always written as 8 bytes.
        buf.putLong(lower(value))
    }
}
