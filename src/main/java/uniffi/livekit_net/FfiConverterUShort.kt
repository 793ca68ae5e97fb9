/*
 * Passes UShort values as signed Short bit patterns, two bytes in a buffer.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterUShort: FfiConverter<UShort, Short> {
    override fun lift(value: Short): UShort {
        return value.toUShort()
    }

    /**
     * This Int overload keeps only the low 16 bits, so 65536 lifts to 0 and -1 lifts to 65535.
     */
    fun lift(value: Int): UShort {
        return value.toUShort()
    }

    override fun read(buf: ByteBuffer): UShort {
        return lift(buf.getShort())
    }

    override fun lower(value: UShort): Short {
        return value.toShort()
    }

    override fun allocationSize(value: UShort) = UShort.SIZE_BYTES.toULong()

    override fun write(value: UShort, buf: ByteBuffer) {
        buf.putShort(value.toShort())
    }
}
