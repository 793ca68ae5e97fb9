/*
 * Maps PushFrameErrorReason to and from a 4-byte int tag, with 1 for TrackUnpublished and 2 for
 * QueueFull. On read, a string follows the tag. The numbers in read and write must stay paired.
 */
package uniffi.livekit_datatrack

import java.nio.ByteBuffer

public object FfiConverterTypePushFrameErrorReason : FfiConverterRustBuffer<PushFrameErrorReason> {
    /**
     * For example, int 2 followed by a string yields QueueFull carrying that string. Any other tag
     * throws.
     */
    override fun read(buf: ByteBuffer): PushFrameErrorReason = when(buf.getInt()) {
        1 -> PushFrameErrorReason.TrackUnpublished(
            FfiConverterString.read(buf),
        )

        2 -> PushFrameErrorReason.QueueFull(
            FfiConverterString.read(buf),
        )

        else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
    }

    /**
     * Four bytes, matching the single int that write stores.
     */
    override fun allocationSize(value: PushFrameErrorReason): ULong {
        return 4UL
    }

    override fun write(value: PushFrameErrorReason, buf: ByteBuffer) {
        when(value) {
            is PushFrameErrorReason.TrackUnpublished -> {
                buf.putInt(1)
                Unit
            }

            is PushFrameErrorReason.QueueFull -> {
                buf.putInt(2)
                Unit
            }
}
    }

}
