/*
 * Encodes a nullable LogForwardEntry as a presence tag byte followed, when non-null, by the
 * entry's own encoding.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeLogForwardEntry : FfiConverterRustBuffer<LogForwardEntry?> {
    override fun read(buf: ByteBuffer): LogForwardEntry? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeLogForwardEntry.read(buf)
    }

    override fun allocationSize(value: LogForwardEntry?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // allocationSize must agree with write, which puts one tag byte before the entry, so
            // the total is 1 plus the entry's size.
            return 1UL + FfiConverterTypeLogForwardEntry.allocationSize(value)
        }
    }

    override fun write(
        value: LogForwardEntry?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeLogForwardEntry.write(value, buf)
        }
    }
}
