/*
 * Encodes EncryptionType as a 4-byte int equal to its ordinal plus one, so the first constant is
 * written as 1.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeEncryptionType : FfiConverterRustBuffer<EncryptionType> {
    override fun read(buf: ByteBuffer) = try {
        // A tag of 0, or one above the constant count, indexes out of range and is rethrown as a
        // RuntimeException.
        EncryptionType.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: EncryptionType) = 4UL

    override fun write(value: EncryptionType, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
