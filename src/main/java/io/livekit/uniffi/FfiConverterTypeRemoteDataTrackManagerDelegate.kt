/*
 * Passes RemoteDataTrackManagerDelegate objects as Long handles, carried in 8 bytes.
 * RemoteDataTrackManagerDelegateImpl wrappers reuse their own handle. Any other Kotlin
 * implementation is registered in handleMap when lowered and taken back out when lifted.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeRemoteDataTrackManagerDelegate :
    FfiConverter<RemoteDataTrackManagerDelegate, Long> {
    internal val handleMap = UniffiHandleMap<RemoteDataTrackManagerDelegate>()

    override fun lower(value: RemoteDataTrackManagerDelegate): Long {
        if (value is RemoteDataTrackManagerDelegateImpl) {
            return value.uniffiCloneHandle()
        }
        return handleMap.insert(value)
    }

    /**
     * For example, handle 4 has a clear low bit and becomes a new
     * RemoteDataTrackManagerDelegateImpl, while handle 5 is looked up and removed from handleMap.
     */
    override fun lift(value: Long): RemoteDataTrackManagerDelegate {
        // Handles with the low bit clear belong to objects implemented on the Rust side.
        if ((value and 1L) == 0L) {
            return RemoteDataTrackManagerDelegateImpl(UniffiWithHandle, value)
        }
        return handleMap.remove(value)
    }

    override fun read(buf: ByteBuffer): RemoteDataTrackManagerDelegate {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: RemoteDataTrackManagerDelegate) = 8UL

    override fun write(value: RemoteDataTrackManagerDelegate, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
