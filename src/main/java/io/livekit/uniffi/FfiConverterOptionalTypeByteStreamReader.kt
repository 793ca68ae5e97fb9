/*
 * Encodes a nullable ByteStreamReader in a buffer as one tag byte, 0 for null and 1 for present,
 * followed by the inner converter's bytes only when the value is present.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeByteStreamReader : FfiConverterRustBuffer<ByteStreamReader?> {
    override fun read(buf: ByteBuffer): ByteStreamReader? {
        // Any nonzero tag counts as present, so the payload is read straight after it.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeByteStreamReader.read(buf)
    }

    override fun allocationSize(value: ByteStreamReader?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeByteStreamReader.allocationSize(value)
        }
    }

    override fun write(
        value: ByteStreamReader?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeByteStreamReader.write(value, buf)
        }
    }
}
