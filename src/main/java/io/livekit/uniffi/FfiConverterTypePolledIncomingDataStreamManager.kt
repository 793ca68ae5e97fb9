/*
 * Serializes PolledIncomingDataStreamManager as two fields placed back to back: first the manager,
 * then the stream queue. Each field is handled by its own converter. read, write and
 * allocationSize must keep the same fields in the same order, because nothing in the buffer marks
 * where one field ends.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypePolledIncomingDataStreamManager : FfiConverterRustBuffer<PolledIncomingDataStreamManager> {
    override fun read(buf: ByteBuffer): PolledIncomingDataStreamManager {
        return PolledIncomingDataStreamManager(
            FfiConverterTypeIncomingDataStreamManager.read(buf),
            FfiConverterTypeIncomingStreamQueue.read(buf),
        )
    }

    override fun allocationSize(value: PolledIncomingDataStreamManager) =
        (
            FfiConverterTypeIncomingDataStreamManager.allocationSize(value.manager) +
                FfiConverterTypeIncomingStreamQueue.allocationSize(value.streams)
        )

    override fun write(
        value: PolledIncomingDataStreamManager,
        buf: ByteBuffer,
    ) {
        FfiConverterTypeIncomingDataStreamManager.write(value.manager, buf)
        FfiConverterTypeIncomingStreamQueue.write(value.streams, buf)
    }
}
