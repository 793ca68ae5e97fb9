/*
 * Maps each DataStreamException subtype to and from a buffer record that starts with a four-byte
 * tag from 1 to 15, followed by whatever fields that subtype carries. read switches on the tag and
 * builds the matching subtype, reading its fields after the tag. write emits the same tag and
 * fields, and allocationSize returns 4 for the tag plus the size of those fields. All three
 * functions must agree on every tag and on the field order, or a record written by one side is
 * decoded as a different error.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeDataStreamError : FfiConverterRustBuffer<DataStreamException> {
    override fun read(buf: ByteBuffer): DataStreamException {
        // The tag is read first, so any field reads start right after it; an unlisted tag,
        // including 0, throws a RuntimeException instead of returning a default error.
        return when(buf.getInt()) {
            1 -> DataStreamException.AlreadyClosed()
            // AbnormalEnd, Utf8 and Io each carry one reason string, read straight after the tag.
            2 -> DataStreamException.AbnormalEnd(
                FfiConverterString.read(buf),
            )
            3 -> DataStreamException.Utf8(
                FfiConverterString.read(buf),
            )
            // Tags 1, 4 through 8, 10 and 12 through 15 carry no fields, so their record is only
            // the tag.
            4 -> DataStreamException.InvalidHeader()
            5 -> DataStreamException.MissedChunk()
            6 -> DataStreamException.LengthExceeded()
            7 -> DataStreamException.Incomplete()
            8 -> DataStreamException.SendFailed()
            9 -> DataStreamException.Io(
                FfiConverterString.read(buf),
            )
            10 -> DataStreamException.Internal()
            // Two encryption types follow the tag; the first becomes expected and the second
            // becomes received, matching the order in write.
            11 -> DataStreamException.EncryptionTypeMismatch(
                FfiConverterTypeEncryptionType.read(buf),
                FfiConverterTypeEncryptionType.read(buf),
            )
            12 -> DataStreamException.HeaderTooLarge()
            13 -> DataStreamException.PayloadTooLarge()
            14 -> DataStreamException.Decompression()
            15 -> DataStreamException.InvalidFileName()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: DataStreamException): ULong {
        // Subtypes without fields need only the four tag bytes; for example, AbnormalEnd sizes to
        // 4 plus the encoded size of its reason string.
        return when(value) {
            is DataStreamException.AlreadyClosed -> 4uL
            is DataStreamException.AbnormalEnd -> (
                4UL + (
                    FfiConverterString.allocationSize(value.reason)
                )
            )
            is DataStreamException.Utf8 -> (
                4UL + (
                    FfiConverterString.allocationSize(value.reason)
                )
            )
            is DataStreamException.InvalidHeader -> 4uL
            is DataStreamException.MissedChunk -> 4uL
            is DataStreamException.LengthExceeded -> 4uL
            is DataStreamException.Incomplete -> 4uL
            is DataStreamException.SendFailed -> 4uL
            is DataStreamException.Io -> (
                4UL + (
                    FfiConverterString.allocationSize(value.reason)
                )
            )
            is DataStreamException.Internal -> 4uL
            is DataStreamException.EncryptionTypeMismatch -> (
                4UL + (
                    FfiConverterTypeEncryptionType.allocationSize(value.expected) +
                    FfiConverterTypeEncryptionType.allocationSize(value.received)
                )
            )
            is DataStreamException.HeaderTooLarge -> 4uL
            is DataStreamException.PayloadTooLarge -> 4uL
            is DataStreamException.Decompression -> 4uL
            is DataStreamException.InvalidFileName -> 4uL
        }
    }

    override fun write(value: DataStreamException, buf: ByteBuffer) {
        // Each branch writes its tag before its fields; the standalone Unit expressions do not
        // touch the buffer, so only the putInt calls and converter writes change it.
        when(value) {
            is DataStreamException.AlreadyClosed -> {
                buf.putInt(1)
                Unit
            }
            is DataStreamException.AbnormalEnd -> {
                buf.putInt(2)
                Unit
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is DataStreamException.Utf8 -> {
                buf.putInt(3)
                Unit
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is DataStreamException.InvalidHeader -> {
                buf.putInt(4)
                Unit
            }
            is DataStreamException.MissedChunk -> {
                buf.putInt(5)
                Unit
            }
            is DataStreamException.LengthExceeded -> {
                buf.putInt(6)
                Unit
            }
            is DataStreamException.Incomplete -> {
                buf.putInt(7)
                Unit
            }
            is DataStreamException.SendFailed -> {
                buf.putInt(8)
                Unit
            }
            is DataStreamException.Io -> {
                buf.putInt(9)
                Unit
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is DataStreamException.Internal -> {
                buf.putInt(10)
                Unit
            }
            is DataStreamException.EncryptionTypeMismatch -> {
                buf.putInt(11)
                Unit
                // expected is written before received, the same order read uses to fill them.
                FfiConverterTypeEncryptionType.write(value.expected, buf)
                FfiConverterTypeEncryptionType.write(value.received, buf)
                Unit
            }
            is DataStreamException.HeaderTooLarge -> {
                buf.putInt(12)
                Unit
            }
            is DataStreamException.PayloadTooLarge -> {
                buf.putInt(13)
                Unit
            }
            is DataStreamException.Decompression -> {
                buf.putInt(14)
                Unit
            }
            is DataStreamException.InvalidFileName -> {
                buf.putInt(15)
                Unit
            }
        }
    }
}
