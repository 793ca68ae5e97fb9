package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeDataTrackStream: FfiConverter<DataTrackStream, Long> {
    override fun lower(value: DataTrackStream): Long {
        // Hands over a cloned handle, so this object keeps its own.
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): DataTrackStream {
        return DataTrackStream(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): DataTrackStream {
        // The Long handle will be sufficient to identify the object
        return lift(buf.getLong())
    }

    /**
     * A handle is one Long: exactly 8 bytes, matching getLong and putLong.
     */
    override fun allocationSize(value: DataTrackStream) = 8UL

    override fun write(value: DataTrackStream, buf: ByteBuffer) {
        // The Long handle will be sufficient to identify the object
        buf.putLong(lower(value))
    }
}
