/*
 * Serializes a nullable RoomConfiguration: write puts a tag byte (0 for null, 1 otherwise) and
 * then hands the value to FfiConverterTypeRoomConfiguration, which read mirrors after consuming
 * the tag.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeRoomConfiguration: FfiConverterRustBuffer<RoomConfiguration?> {
    override fun read(buf: ByteBuffer): RoomConfiguration? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeRoomConfiguration.read(buf)
    }

    override fun allocationSize(value: RoomConfiguration?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // One tag byte plus the inner size, so a null value costs exactly 1 byte.
            return 1UL + FfiConverterTypeRoomConfiguration.allocationSize(value)
        }
    }

    override fun write(value: RoomConfiguration?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeRoomConfiguration.write(value, buf)
        }
    }
}
