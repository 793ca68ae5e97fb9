/*
 * Wraps FfiConverterTypeVideoGrants to handle null: a leading byte of 0 means no grants, and 1
 * means grants are encoded right after it.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeVideoGrants: FfiConverterRustBuffer<VideoGrants?> {
    override fun read(buf: ByteBuffer): VideoGrants? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeVideoGrants.read(buf)
    }

    override fun allocationSize(value: VideoGrants?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // Counts the tag byte on top of the nested encoding, matching the two puts in write.
            return 1UL + FfiConverterTypeVideoGrants.allocationSize(value)
        }
    }

    override fun write(value: VideoGrants?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeVideoGrants.write(value, buf)
        }
    }
}
