/*
 * Converts a list of ClientCapability values to and from a buffer: a four-byte count, then each
 * element in order via FfiConverterTypeClientCapability.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeClientCapability : FfiConverterRustBuffer<List<ClientCapability>> {
    override fun read(buf: ByteBuffer): List<ClientCapability> {
        val len = buf.getInt()
        return List<ClientCapability>(len) {
            FfiConverterTypeClientCapability.read(buf)
        }
    }

    override fun allocationSize(value: List<ClientCapability>): ULong {
        val sizeForLength = 4UL
        // Four bytes for the count plus the sum of each element's own size, so an empty list needs
        // exactly 4.
        val sizeForItems = value.map { FfiConverterTypeClientCapability.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ClientCapability>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeClientCapability.write(it, buf)
        }
    }
}
