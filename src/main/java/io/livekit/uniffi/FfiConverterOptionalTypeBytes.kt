/*
 * Encodes a nullable ByteArray as a leading tag byte followed, when non-null, by the encoding of
 * the shared ByteArray converter from the livekit_common package.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeBytes : FfiConverterRustBuffer<ByteArray?> {
    override fun read(buf: ByteBuffer): ByteArray? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return uniffi.livekit_common.FfiConverterByteArray.read(buf)
    }

    override fun allocationSize(value: ByteArray?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The extra 1 is the tag byte that write emits before the payload, so a null array
            // takes exactly 1 byte.
            return 1UL + uniffi.livekit_common.FfiConverterByteArray.allocationSize(value)
        }
    }

    override fun write(
        value: ByteArray?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            uniffi.livekit_common.FfiConverterByteArray.write(value, buf)
        }
    }
}
