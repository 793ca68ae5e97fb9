/*
 * Encodes an optional OperationType as one tag byte, 0 for null or 1 followed by
 * FfiConverterTypeOperationType's encoding, so read, write and allocationSize must all agree on
 * this layout.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeOperationType: FfiConverterRustBuffer<OperationType?> {
    override fun read(buf: ByteBuffer): OperationType? {
        // Only a zero tag means null, and any other tag byte is treated as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeOperationType.read(buf)
    }

    override fun allocationSize(value: OperationType?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeOperationType.allocationSize(value)
        }
    }

    override fun write(value: OperationType?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeOperationType.write(value, buf)
        }
    }
}
