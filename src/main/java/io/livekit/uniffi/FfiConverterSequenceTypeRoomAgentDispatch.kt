package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * Encodes a list of RoomAgentDispatch values as a four-byte count followed by the elements in
 * order, each through FfiConverterTypeRoomAgentDispatch; read, write and allocationSize must agree
 * on that layout.
 */
public object FfiConverterSequenceTypeRoomAgentDispatch: FfiConverterRustBuffer<List<RoomAgentDispatch>> {
    override fun allocationSize(value: List<RoomAgentDispatch>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeRoomAgentDispatch.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun read(buf: ByteBuffer): List<RoomAgentDispatch> {
        val len = buf.getInt()
        // Consumes len elements from buf one after another, advancing its position each time.
        return List<RoomAgentDispatch>(len) {
            FfiConverterTypeRoomAgentDispatch.read(buf)
        }
    }

    override fun write(value: List<RoomAgentDispatch>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeRoomAgentDispatch.write(it, buf)
        }
    }
}
