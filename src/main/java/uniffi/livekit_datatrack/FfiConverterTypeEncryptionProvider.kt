/*
 * Passes EncryptionProvider objects across the native boundary as 64-bit handles. A native-backed
 * EncryptionProviderImpl supplies its own handle. Any other implementation is stored in handleMap
 * under a handle. lift tells the two kinds apart by the lowest bit of the handle.
 */
package uniffi.livekit_datatrack

import java.nio.ByteBuffer

public object FfiConverterTypeEncryptionProvider : FfiConverter<EncryptionProvider, Long> {
    internal val handleMap = UniffiHandleMap<EncryptionProvider>()

    override fun lower(value: EncryptionProvider): Long {
        if (value is EncryptionProviderImpl) {
            return value.uniffiCloneHandle()
        }
        return handleMap.insert(value)
    }

    override fun lift(value: Long): EncryptionProvider {
        // An even handle such as 4 wraps a native object. An odd handle such as 5 is passed to
        // handleMap.remove.
        if ((value and 1L) == 0L) {
            return EncryptionProviderImpl(
                UniffiWithHandle,
                value,
            )
        }
        return handleMap.remove(value)
    }

    /**
     * A handle is read as one 8-byte long, which matches allocationSize.
     */
    override fun read(buf: ByteBuffer): EncryptionProvider = lift(buf.getLong())

    override fun allocationSize(value: EncryptionProvider) = 8UL

    override fun write(
        value: EncryptionProvider,
        buf: ByteBuffer,
    ) {
        buf.putLong(lower(value))
    }
}
