/*
 * Carries an optional TextStreamReader as a presence byte, followed, when non-null, by whatever
 * FfiConverterTypeTextStreamReader writes for it.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeTextStreamReader: FfiConverterRustBuffer<TextStreamReader?> {
    override fun read(buf: ByteBuffer): TextStreamReader? {
        // The tag byte is consumed even for null, which leaves the buffer positioned at the next
        // field.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeTextStreamReader.read(buf)
    }

    override fun allocationSize(value: TextStreamReader?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeTextStreamReader.allocationSize(value)
        }
    }

    override fun write(value: TextStreamReader?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeTextStreamReader.write(value, buf)
        }
    }
}
