/*
 * Reads and writes a nullable SipGrants through FfiConverterTypeSIPGrants, with a leading tag byte
 * that tells the reader whether any grant data follows.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeSIPGrants: FfiConverterRustBuffer<SipGrants?> {
    override fun read(buf: ByteBuffer): SipGrants? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeSIPGrants.read(buf)
    }

    override fun allocationSize(value: SipGrants?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeSIPGrants.allocationSize(value)
        }
    }

    override fun write(value: SipGrants?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            // The tag must come before the payload because read consumes it first to choose
            // between null and decoding.
            buf.put(1)
            FfiConverterTypeSIPGrants.write(value, buf)
        }
    }
}
