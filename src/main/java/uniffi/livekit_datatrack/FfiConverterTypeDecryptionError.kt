/*
 * Converts DecryptionException to and from a buffer as a 4-byte variant tag; read takes tag 1 as
 * Failed and then reads a string, while write and allocationSize cover only the tag.
 */
package uniffi.livekit_datatrack

import java.nio.ByteBuffer

public object FfiConverterTypeDecryptionError : FfiConverterRustBuffer<DecryptionException> {
    override fun read(buf: ByteBuffer): DecryptionException {
        // Any tag other than 1 throws RuntimeException.
        return when(buf.getInt()) {
            1 -> DecryptionException.Failed(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Always 4 bytes, matching the single putInt in write.
     */
    override fun allocationSize(value: DecryptionException): ULong {
        return when(value) {
            is DecryptionException.Failed -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                )
        }
    }

    override fun write(value: DecryptionException, buf: ByteBuffer) {
        when(value) {
            is DecryptionException.Failed -> {
                buf.putInt(1)
                Unit
            }
        }
    }
}
