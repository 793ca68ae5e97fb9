/*
 * Maps EncryptionException to and from a tagged buffer form that starts with a 4-byte int tag,
 * where tag 1 is Failed and read takes a string after it.
 */
package uniffi.livekit_datatrack

import java.nio.ByteBuffer

public object FfiConverterTypeEncryptionError : FfiConverterRustBuffer<EncryptionException> {
    /**
     * Any tag other than 1 throws, so a mismatched buffer fails at once instead of producing some
     * other variant.
     */
    override fun read(buf: ByteBuffer): EncryptionException = when(buf.getInt()) {
        1 -> EncryptionException.Failed(
            FfiConverterString.read(buf),
        )

        else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
    }

    /**
     * Four bytes cover only the int tag, which is all that write puts into the buffer.
     */
    override fun allocationSize(value: EncryptionException): ULong {
        return 4UL
    }

    override fun write(value: EncryptionException, buf: ByteBuffer) {
        when(value) {
            is EncryptionException.Failed -> {
                buf.putInt(1)
                Unit
            }
}
    }

}
