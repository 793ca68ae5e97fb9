/*
 * Converts a LocalDataTrackManagerDelegate to a Long handle for calls in either direction. A
 * LocalDataTrackManagerDelegateImpl passes its own cloned handle. Any other Kotlin implementation
 * is stored in handleMap, and the inserted handle is passed instead. lift sorts the two cases by
 * the handle's low bit.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeLocalDataTrackManagerDelegate:
    FfiConverter<LocalDataTrackManagerDelegate, Long> {
    /**
     * Holds the Kotlin-side delegates between lower, which inserts them, and lift, which removes
     * them again.
     */
    internal val handleMap = UniffiHandleMap<LocalDataTrackManagerDelegate>()

    override fun lower(value: LocalDataTrackManagerDelegate): Long {
        if (value is LocalDataTrackManagerDelegateImpl) {
            return value.uniffiCloneHandle()
        } else {
            return handleMap.insert(value)
        }
    }

    /**
     * For example, 6 has low bit 0 and becomes a new LocalDataTrackManagerDelegateImpl, while 7 is
     * taken out of handleMap.
     */
    override fun lift(value: Long): LocalDataTrackManagerDelegate {
        // Even handles come from Rust, odd handles are foreign implementations in the handle map.
        if ((value and 1.toLong()) == 0.toLong()) {
            return LocalDataTrackManagerDelegateImpl(UniffiWithHandle, value)
        } else {
            return handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: LocalDataTrackManagerDelegate) = 8UL

    override fun write(value: LocalDataTrackManagerDelegate, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
