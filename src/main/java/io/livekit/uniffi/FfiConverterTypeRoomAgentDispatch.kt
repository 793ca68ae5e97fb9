/*
 * Serializes a RoomAgentDispatch as five fields in a fixed order: agentName, metadata,
 * restartPolicy, deployment, attributes. Each field goes through its own type's converter.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeRoomAgentDispatch: FfiConverterRustBuffer<RoomAgentDispatch> {
    override fun read(buf: ByteBuffer): RoomAgentDispatch {
        return RoomAgentDispatch(
            agentName = FfiConverterString.read(buf),
            metadata = FfiConverterString.read(buf),
            restartPolicy = FfiConverterInt.read(buf),
            deployment = FfiConverterString.read(buf),
            attributes = FfiConverterMapStringString.read(buf),
        )
    }

    /**
     * Sums the per-field sizes so a buffer can be sized before write is called, and it must cover
     * exactly the fields that write emits.
     */
    override fun allocationSize(value: RoomAgentDispatch) = (
            FfiConverterString.allocationSize(value.agentName) +
            FfiConverterString.allocationSize(value.metadata) +
            FfiConverterInt.allocationSize(value.restartPolicy) +
            FfiConverterString.allocationSize(value.deployment) +
            FfiConverterMapStringString.allocationSize(value.attributes)
    )

    /**
     * Writes the fields in the order read consumes them. For example, restartPolicy = 2 sits
     * between the metadata and deployment strings, so moving it in only one method would misread
     * every later field.
     */
    override fun write(value: RoomAgentDispatch, buf: ByteBuffer) {
            FfiConverterString.write(value.agentName, buf)
            FfiConverterString.write(value.metadata, buf)
            FfiConverterInt.write(value.restartPolicy, buf)
            FfiConverterString.write(value.deployment, buf)
            FfiConverterMapStringString.write(value.attributes, buf)
    }
}
