/*
 * Encodes each ClientCapability as a four-byte integer holding its ordinal plus one.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeClientCapability: FfiConverterRustBuffer<ClientCapability> {
    override fun read(buf: ByteBuffer) = try {
        // Subtracting 1 undoes write's offset; 0 or any value past the last entry fails the index
        // lookup and is rethrown as a RuntimeException.
        ClientCapability.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: ClientCapability) = 4UL

    override fun write(value: ClientCapability, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
