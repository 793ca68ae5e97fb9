/*
 * Passes RemoteParticipantRegistryDelegate objects across the boundary as 64-bit handles. lower
 * turns an object into a Long and lift turns a Long back into an object, while read and write move
 * that Long through a ByteBuffer.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteParticipantRegistryDelegate: FfiConverter<RemoteParticipantRegistryDelegate, Long> {
    /**
     * Holds delegates implemented on the Kotlin side so they can travel as handles; lower inserts
     * them here and lift takes them back out through remove.
     */
    internal val handleMap = UniffiHandleMap<RemoteParticipantRegistryDelegate>()

    override fun lower(value: RemoteParticipantRegistryDelegate): Long {
        // An Impl already wraps a Rust-side object, so its handle is cloned rather than registered
        // in handleMap.
        if (value is RemoteParticipantRegistryDelegateImpl) {
            return value.uniffiCloneHandle()
        } else {
            return handleMap.insert(value)
        }
    }

    // Handles with the lowest bit clear come from Rust; set ones are entries in the local handle map.
    override fun lift(value: Long): RemoteParticipantRegistryDelegate {
        return if ((value.and(1L) == 0L)) {
            RemoteParticipantRegistryDelegateImpl(UniffiWithHandle, value)
        } else {
            handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    /**
     * A fixed 8 bytes, matching the single putLong in write.
     */
    override fun allocationSize(value: RemoteParticipantRegistryDelegate) = 8UL

    override fun write(value: RemoteParticipantRegistryDelegate, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
