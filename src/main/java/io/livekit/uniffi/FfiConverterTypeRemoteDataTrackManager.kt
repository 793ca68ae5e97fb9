/*
 * Converts RemoteDataTrackManager objects to and from Long handles. lift wraps a handle in a new
 * manager, lower asks the object for one, and read and write store it as one 8-byte long by
 * calling lift and lower.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeRemoteDataTrackManager :
    FfiConverter<RemoteDataTrackManager, Long> {
    override fun lower(value: RemoteDataTrackManager): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): RemoteDataTrackManager {
        return RemoteDataTrackManager(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): RemoteDataTrackManager {
        // Handles are always written as 8 bytes.
        return lift(buf.getLong())
    }

    override fun allocationSize(value: RemoteDataTrackManager) = 8UL

    override fun write(value: RemoteDataTrackManager, buf: ByteBuffer) {
        // Handles are always written as 8 bytes.
        buf.putLong(lower(value))
    }
}
