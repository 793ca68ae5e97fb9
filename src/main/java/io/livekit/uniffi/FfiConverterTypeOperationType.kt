/*
 * Encodes OperationType as a 4-byte Int equal to its ordinal plus one, and decodes it by indexing
 * values() at that number minus one.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeOperationType : FfiConverterRustBuffer<OperationType> {
    /**
     * A read of 2 gives the second constant, while 0 or too large a value throws a
     * RuntimeException.
     */
    override fun read(buf: ByteBuffer) = try {
        OperationType.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: OperationType) = 4UL

    override fun write(value: OperationType, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
