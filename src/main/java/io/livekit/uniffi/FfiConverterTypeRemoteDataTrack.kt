/*
 * Converts RemoteDataTrack objects to and from Long handles. lift wraps a handle in a new
 * RemoteDataTrack, lower asks the object for one, and read and write move it as 8 bytes through
 * lift and lower.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeRemoteDataTrack : FfiConverter<RemoteDataTrack, Long> {
    override fun lower(value: RemoteDataTrack): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): RemoteDataTrack {
        return RemoteDataTrack(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): RemoteDataTrack {
        // Handles are always written as 8 bytes.
        return lift(buf.getLong())
    }

    override fun allocationSize(value: RemoteDataTrack) = 8UL

    override fun write(value: RemoteDataTrack, buf: ByteBuffer) {
        // Handles are always written as 8 bytes.
        buf.putLong(lower(value))
    }
}
