/*
 * Adds null support to the DataTrackFrameEncoding converter imported from the livekit_datatrack
 * package: a tag byte of 0 marks null, and a tag of 1 is followed by that converter's encoding.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

import uniffi.livekit_datatrack.DataTrackFrameEncoding
import uniffi.livekit_datatrack.FfiConverterTypeDataTrackFrameEncoding

public object FfiConverterOptionalTypeDataTrackFrameEncoding : FfiConverterRustBuffer<DataTrackFrameEncoding?> {
    override fun read(buf: ByteBuffer): DataTrackFrameEncoding? {
        // read must start at the tag's position, because it moves the buffer forward one byte
        // before delegating.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeDataTrackFrameEncoding.read(buf)
    }

    override fun allocationSize(value: DataTrackFrameEncoding?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeDataTrackFrameEncoding.allocationSize(value)
        }
    }

    override fun write(
        value: DataTrackFrameEncoding?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeDataTrackFrameEncoding.write(value, buf)
        }
    }
}
