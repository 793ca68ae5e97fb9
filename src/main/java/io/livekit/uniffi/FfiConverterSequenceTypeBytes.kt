/*
 * Encodes a list of byte arrays as a 4-byte count followed by each array, using the
 * FfiConverterByteArray from uniffi.livekit_common rather than one in this package.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeBytes: FfiConverterRustBuffer<List<kotlin.ByteArray>> {
    override fun allocationSize(value: List<kotlin.ByteArray>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { uniffi.livekit_common.FfiConverterByteArray.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun read(buf: ByteBuffer): List<kotlin.ByteArray> {
        val len = buf.getInt()
        return List<kotlin.ByteArray>(len) {
            uniffi.livekit_common.FfiConverterByteArray.read(buf)
        }
    }

    override fun write(value: List<kotlin.ByteArray>, buf: ByteBuffer) {
        // The count goes first because read builds the list from it before decoding any element.
        buf.putInt(value.size)
        value.forEach {
            uniffi.livekit_common.FfiConverterByteArray.write(it, buf)
        }
    }
}
