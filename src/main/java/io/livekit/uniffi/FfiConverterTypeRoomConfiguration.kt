/*
 * Serializes a RoomConfiguration as nine fields in one fixed order, passing each to its type's
 * converter, with agents going through FfiConverterSequenceTypeRoomAgentDispatch. The buffer
 * carries no field names, so read, allocationSize and write must list the same fields in the same
 * order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeRoomConfiguration: FfiConverterRustBuffer<RoomConfiguration> {
    override fun read(buf: ByteBuffer): RoomConfiguration {
        // Fields are read by position. emptyTimeout and departureTimeout are both unsigned ints,
        // so swapping them here alone would raise no error but would hand each the other's value:
        // 300 and 20 would come back as 20 and 300.
        return RoomConfiguration(
            name = FfiConverterString.read(buf),
            emptyTimeout = FfiConverterUInt.read(buf),
            departureTimeout = FfiConverterUInt.read(buf),
            maxParticipants = FfiConverterUInt.read(buf),
            metadata = FfiConverterString.read(buf),
            minPlayoutDelay = FfiConverterUInt.read(buf),
            maxPlayoutDelay = FfiConverterUInt.read(buf),
            syncStreams = FfiConverterBoolean.read(buf),
            agents = FfiConverterSequenceTypeRoomAgentDispatch.read(buf),
        )
    }

    override fun allocationSize(value: RoomConfiguration) = (
            FfiConverterString.allocationSize(value.name) +
            FfiConverterUInt.allocationSize(value.emptyTimeout) +
            FfiConverterUInt.allocationSize(value.departureTimeout) +
            FfiConverterUInt.allocationSize(value.maxParticipants) +
            FfiConverterString.allocationSize(value.metadata) +
            FfiConverterUInt.allocationSize(value.minPlayoutDelay) +
            FfiConverterUInt.allocationSize(value.maxPlayoutDelay) +
            FfiConverterBoolean.allocationSize(value.syncStreams) +
            FfiConverterSequenceTypeRoomAgentDispatch.allocationSize(value.agents)
    )

    /**
     * Nothing here checks that minPlayoutDelay is at most maxPlayoutDelay; values are written
     * exactly as given.
     */
    override fun write(value: RoomConfiguration, buf: ByteBuffer) {
            FfiConverterString.write(value.name, buf)
            FfiConverterUInt.write(value.emptyTimeout, buf)
            FfiConverterUInt.write(value.departureTimeout, buf)
            FfiConverterUInt.write(value.maxParticipants, buf)
            FfiConverterString.write(value.metadata, buf)
            FfiConverterUInt.write(value.minPlayoutDelay, buf)
            FfiConverterUInt.write(value.maxPlayoutDelay, buf)
            FfiConverterBoolean.write(value.syncStreams, buf)
            FfiConverterSequenceTypeRoomAgentDispatch.write(value.agents, buf)
    }
}
