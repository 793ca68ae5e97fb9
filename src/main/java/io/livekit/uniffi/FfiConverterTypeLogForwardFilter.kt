/*
 * Encodes a LogForwardFilter as a 4-byte Int equal to its ordinal plus one. read subtracts one and
 * indexes values().
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeLogForwardFilter : FfiConverterRustBuffer<LogForwardFilter> {
    /**
     * For example, 1 yields the first constant. 0 gives index -1 and throws, as does any value
     * past the constant count, and both are rethrown as RuntimeException.
     */
    override fun read(buf: ByteBuffer) = try {
        LogForwardFilter.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: LogForwardFilter) = 4UL

    override fun write(value: LogForwardFilter, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
