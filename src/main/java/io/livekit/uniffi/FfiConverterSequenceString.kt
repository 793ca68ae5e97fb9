/*
 * Encodes a list of strings as a 4-byte element count followed by each string's FfiConverterString
 * encoding, in list order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterSequenceString: FfiConverterRustBuffer<List<String>> {
    override fun allocationSize(value: List<String>): ULong {
        // Example: an empty list takes 4 bytes, and two strings take 4 plus both strings' own
        // sizes.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterString.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun read(buf: ByteBuffer): List<String> {
        val len = buf.getInt()
        // A negative count makes List throw IllegalArgumentException before any string is read.
        return List<String>(len) {
            FfiConverterString.read(buf)
        }
    }

    override fun write(value: List<String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterString.write(it, buf)
        }
    }
}
