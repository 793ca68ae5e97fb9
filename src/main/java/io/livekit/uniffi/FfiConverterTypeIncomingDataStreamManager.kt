package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeIncomingDataStreamManager: FfiConverter<IncomingDataStreamManager, Long> {
    override fun lower(value: IncomingDataStreamManager): Long {
        // Each lower yields a cloned handle, so passing the object across does not give up this
        // one's handle.
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): IncomingDataStreamManager {
        return IncomingDataStreamManager(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): IncomingDataStreamManager {
        // The Long handle will be sufficient to identify the object
        return lift(buf.getLong())
    }

    /**
     * The handle is a single Long, so 8 bytes.
     */
    override fun allocationSize(value: IncomingDataStreamManager) = 8UL

    override fun write(value: IncomingDataStreamManager, buf: ByteBuffer) {
        // The Long handle will be sufficient to identify the object
        buf.putLong(lower(value))
    }
}
