/*
 * Serializes PolledOutgoingDataStreamManager as its manager handle followed by its packet queue
 * handle, each through its own converter. read and write must keep this order, because the buffer
 * holds no field markers.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypePolledOutgoingDataStreamManager : FfiConverterRustBuffer<PolledOutgoingDataStreamManager> {
    override fun read(buf: ByteBuffer): PolledOutgoingDataStreamManager {
        return PolledOutgoingDataStreamManager(
            FfiConverterTypeOutgoingDataStreamManager.read(buf),
            FfiConverterTypeOutgoingPacketQueue.read(buf),
        )
    }

    /**
     * Both converters report 8 bytes, so the total is always 16.
     */
    override fun allocationSize(value: PolledOutgoingDataStreamManager) =
        (
            FfiConverterTypeOutgoingDataStreamManager.allocationSize(value.manager) +
                FfiConverterTypeOutgoingPacketQueue.allocationSize(value.packets)
        )

    override fun write(
        value: PolledOutgoingDataStreamManager,
        buf: ByteBuffer,
    ) {
        FfiConverterTypeOutgoingDataStreamManager.write(value.manager, buf)
        FfiConverterTypeOutgoingPacketQueue.write(value.packets, buf)
    }
}
