/*
 * Writes a LogForwardLevel as its ordinal plus one in four bytes, and reads it back by subtracting
 * one.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeLogForwardLevel : FfiConverterRustBuffer<LogForwardLevel> {
    /**
     * Reordering the enum constants changes every encoded number, and an out-of-range Int such as
     * 0 ends in a RuntimeException.
     */
    override fun read(buf: ByteBuffer) = try {
        LogForwardLevel.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: LogForwardLevel) = 4UL

    override fun write(value: LogForwardLevel, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
