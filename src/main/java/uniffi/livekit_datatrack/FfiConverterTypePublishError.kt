/*
 * Maps PublishException to and from a tagged buffer form with eight variants numbered 1 to 8. Each
 * tag is a 4-byte int, and on read a string follows it. read and write must give each variant the
 * same number. For example, DuplicateName is 2 in both directions, so a buffer holding int 4 and
 * then a string reads back as Timeout with that string.
 */
package uniffi.livekit_datatrack

import java.nio.ByteBuffer

public object FfiConverterTypePublishError : FfiConverterRustBuffer<PublishException> {
    /**
     * The tag is read before the string. An unknown tag, such as 0 or 9, throws instead of
     * returning a variant.
     */
    override fun read(buf: ByteBuffer): PublishException = when(buf.getInt()) {
        1 -> PublishException.NotAllowed(
            FfiConverterString.read(buf),
        )

        2 -> PublishException.DuplicateName(
            FfiConverterString.read(buf),
        )

        3 -> PublishException.InvalidName(
            FfiConverterString.read(buf),
        )

        4 -> PublishException.Timeout(
            FfiConverterString.read(buf),
        )

        5 -> PublishException.LimitReached(
            FfiConverterString.read(buf),
        )

        6 -> PublishException.Disconnected(
            FfiConverterString.read(buf),
        )

        7 -> PublishException.InvalidSchema(
            FfiConverterString.read(buf),
        )

        8 -> PublishException.Internal(
            FfiConverterString.read(buf),
        )

        else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
    }

    /**
     * The size is always 4, the size of the int tag, because write emits nothing else for any
     * variant.
     */
    override fun allocationSize(value: PublishException): ULong {
        return 4UL
    }

    /**
     * The when covers every variant that read can produce, so each variant maps back to the same
     * number read uses for it.
     */
    override fun write(value: PublishException, buf: ByteBuffer) {
        when(value) {
            is PublishException.NotAllowed -> {
                buf.putInt(1)
                Unit
            }

            is PublishException.DuplicateName -> {
                buf.putInt(2)
                Unit
            }

            is PublishException.InvalidName -> {
                buf.putInt(3)
                Unit
            }

            is PublishException.Timeout -> {
                buf.putInt(4)
                Unit
            }

            is PublishException.LimitReached -> {
                buf.putInt(5)
                Unit
            }

            is PublishException.Disconnected -> {
                buf.putInt(6)
                Unit
            }

            is PublishException.InvalidSchema -> {
                buf.putInt(7)
                Unit
            }

            is PublishException.Internal -> {
                buf.putInt(8)
                Unit
            }
}
    }

}
