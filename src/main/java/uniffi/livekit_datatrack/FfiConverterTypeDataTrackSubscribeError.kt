package uniffi.livekit_datatrack

import java.nio.ByteBuffer

/**
 * Each variant is tagged 1 to 4, and read expects a message string after the tag.
 */
public object FfiConverterTypeDataTrackSubscribeError : FfiConverterRustBuffer<DataTrackSubscribeException> {
    override fun read(buf: ByteBuffer): DataTrackSubscribeException {
        // An unknown tag throws a RuntimeException rather than producing a generic error.
        return when(buf.getInt()) {
            1 -> DataTrackSubscribeException.Unpublished(
                FfiConverterString.read(buf),
                )
            2 -> DataTrackSubscribeException.Timeout(
                FfiConverterString.read(buf),
                )
            3 -> DataTrackSubscribeException.Disconnected(
                FfiConverterString.read(buf),
                )
            4 -> DataTrackSubscribeException.Internal(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: DataTrackSubscribeException): ULong {
        // Every variant counts only the 4-byte tag, the same amount write emits. The two must
        // change together.
        return when(value) {
            is DataTrackSubscribeException.Unpublished -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                )
            is DataTrackSubscribeException.Timeout -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                )
            is DataTrackSubscribeException.Disconnected -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                )
            is DataTrackSubscribeException.Internal -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                )
        }
    }

    override fun write(value: DataTrackSubscribeException, buf: ByteBuffer) {
        // Only the tag is written here. The tag numbers must match those in read.
        when(value) {
            is DataTrackSubscribeException.Unpublished -> {
                buf.putInt(1)
                Unit
            }
            is DataTrackSubscribeException.Timeout -> {
                buf.putInt(2)
                Unit
            }
            is DataTrackSubscribeException.Disconnected -> {
                buf.putInt(3)
                Unit
            }
            is DataTrackSubscribeException.Internal -> {
                buf.putInt(4)
                Unit
            }
        }
    }
}
