/*
 * Converts UByte to and from a single signed byte by reinterpreting the same 8 bits. For example,
 * byte -1 lifts to 255 and UByte 200 lowers to -56.
 */
package uniffi.livekit_datatrack

import java.nio.ByteBuffer

public object FfiConverterUByte: FfiConverter<UByte, Byte> {
    override fun lift(value: Byte): UByte {
        return value.toUByte()
    }

    /**
     * Keeps only the low 8 bits of the Int, so 300 lifts to 44.
     */
    public fun lift(value: Int): UByte {
        return value.toUByte()
    }

    override fun read(buf: ByteBuffer): UByte {
        return lift(buf.get())
    }

    override fun lower(value: UByte): Byte {
        return value.toByte()
    }

    override fun allocationSize(value: UByte) = 1UL

    override fun write(value: UByte, buf: ByteBuffer) {
        buf.put(value.toByte())
    }
}
