/*
 * Serializes a DataTrackFrame as its payload bytes followed by an optional unsigned timestamp. It
 * uses the shared byte-array converter and the optional-ULong converter in the same order for
 * read, write and allocationSize.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer
import uniffi.livekit_common.FfiConverterByteArray

/**
 * @suppress
 */
public object FfiConverterTypeDataTrackFrame: FfiConverterRustBuffer<DataTrackFrame> {
    override fun read(buf: ByteBuffer): DataTrackFrame {
        return DataTrackFrame(
            FfiConverterByteArray.read(buf),
            FfiConverterOptionalULong.read(buf),
        )
    }

    override fun allocationSize(value: DataTrackFrame) = (
            FfiConverterByteArray.allocationSize(value.payload) +
            FfiConverterOptionalULong.allocationSize(value.userTimestamp)
    )

    override fun write(value: DataTrackFrame, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.payload, buf)
        FfiConverterOptionalULong.write(value.userTimestamp, buf)
    }
}
