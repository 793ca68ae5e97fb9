/*
 * Moves a LocalDataTrack across the FFI boundary as a Long handle. lift builds the object around
 * the handle, and read and write reuse lift and lower on a ByteBuffer.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeLocalDataTrack : FfiConverter<LocalDataTrack, Long> {
    override fun lower(value: LocalDataTrack): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): LocalDataTrack =
        LocalDataTrack(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer): LocalDataTrack {
        // Handles are always written as 8 bytes.
        return lift(buf.getLong())
    }

    /**
     * Matches the single Long that write puts, whatever the value.
     */
    override fun allocationSize(value: LocalDataTrack) = 8UL

    override fun write(value: LocalDataTrack, buf: ByteBuffer) {
        // Handles are always written as 8 bytes.
        buf.putLong(lower(value))
    }
}
