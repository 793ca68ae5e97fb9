package uniffi.livekit_net

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeTransportError : FfiConverterRustBuffer<TransportException> {
    override fun read(buf: ByteBuffer): TransportException {
        
            // Tags 1 to 5 must match those in write, and each variant's fields follow its tag. An
            // unknown tag throws before any further bytes are read.
            return when(buf.getInt()) {
            1 -> TransportException.Timeout()
            2 -> TransportException.Connection(
                FfiConverterString.read(buf)
                )
            3 -> TransportException.Http(
                FfiConverterUShort.read(buf)
                )
            4 -> TransportException.Closed()
            5 -> TransportException.Other(
                FfiConverterString.read(buf)
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    override fun allocationSize(value: TransportException): ULong {
        // Every variant takes 4 bytes for its Int tag plus its fields. For example, Http takes 4 +
        // 2 = 6 bytes, and Timeout and Closed take only 4 bytes.
        return when(value) {
            is TransportException.Timeout -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is TransportException.Connection -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.v1)
            )
            is TransportException.Http -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterUShort.allocationSize(value.status)
            )
            is TransportException.Closed -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is TransportException.Other -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.v1)
            )
        }
    }

    override fun write(value: TransportException, buf: ByteBuffer) {
        // The tag numbers here must stay in step with read. If a variant is added, it needs a new
        // tag in read, write and allocationSize alike.
        when(value) {
            is TransportException.Timeout -> {
                buf.putInt(1)
                Unit
            }
            is TransportException.Connection -> {
                buf.putInt(2)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is TransportException.Http -> {
                buf.putInt(3)
                FfiConverterUShort.write(value.status, buf)
                Unit
            }
            is TransportException.Closed -> {
                buf.putInt(4)
                Unit
            }
            is TransportException.Other -> {
                buf.putInt(5)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
        }
    }
}
