/*
 * Passes ULong values as signed Long bit patterns in eight buffer bytes.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterULong: FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong {
        return value.toULong()
    }

    override fun read(buf: ByteBuffer): ULong {
        return lift(buf.getLong())
    }

    /**
     * toLong keeps the bits, so values above Long.MAX_VALUE go out negative, for example
     * ULong.MAX_VALUE becomes -1, and lift restores them.
     */
    override fun lower(value: ULong): Long {
        return value.toLong()
    }

    override fun allocationSize(value: ULong) = ULong.SIZE_BYTES.toULong()

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}
