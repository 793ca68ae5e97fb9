/*
 * Passes OutgoingDataStreamManagerDelegate objects as Long handles, carried in 8 bytes. Wrappers
 * of Rust-side objects supply their own handle. Any other Kotlin implementation is registered in
 * handleMap when lowered and taken back out of handleMap when lifted.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeOutgoingDataStreamManagerDelegate :
    FfiConverter<OutgoingDataStreamManagerDelegate, Long> {
    internal val handleMap = UniffiHandleMap<OutgoingDataStreamManagerDelegate>()

    override fun lower(value: OutgoingDataStreamManagerDelegate): Long {
        if (value is OutgoingDataStreamManagerDelegateImpl) {
            return value.uniffiCloneHandle()
        }
        return handleMap.insert(value)
    }

    /**
     * For example, handle 6 has a clear low bit and becomes a new
     * OutgoingDataStreamManagerDelegateImpl, while handle 7 is looked up and removed from
     * handleMap.
     */
    override fun lift(value: Long): OutgoingDataStreamManagerDelegate {
        // Handles with the low bit clear belong to objects implemented on the Rust side.
        if ((value and 1L) == 0L) {
            return OutgoingDataStreamManagerDelegateImpl(UniffiWithHandle, value)
        }
        return handleMap.remove(value)
    }

    override fun read(buf: ByteBuffer): OutgoingDataStreamManagerDelegate {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: OutgoingDataStreamManagerDelegate) = 8UL

    override fun write(value: OutgoingDataStreamManagerDelegate, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
