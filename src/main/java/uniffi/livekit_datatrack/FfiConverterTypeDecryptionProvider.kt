package uniffi.livekit_datatrack

import java.nio.ByteBuffer

public object FfiConverterTypeDecryptionProvider: FfiConverter<DecryptionProvider, Long> {
    internal val handleMap = UniffiHandleMap<DecryptionProvider>()

    override fun lower(value: DecryptionProvider): Long {
        if (value is DecryptionProviderImpl) {
            // Rust-implemented trait.  Just return the handle pointed to by the
            // FFIObject
            return value.uniffiCloneHandle()
        } else {
            // Kotlin implemented trait.  Generate a unique handle.
            return handleMap.insert(value)
        }
    }

    override fun lift(value: Long): DecryptionProvider {
        // The low bit of the handle picks the side. An even handle is wrapped as a
        // DecryptionProviderImpl, and an odd one is looked up in handleMap.
        if ((value and 1L) == 0L) {
            // Synthesize a new implementation class that wraps the handle.
            return DecryptionProviderImpl(UniffiWithHandle, value)
        } else {
            // The handle references a Kotlin implementation, performing lookup.
            return handleMap.remove(value);
        }
    }

    override fun read(buf: ByteBuffer): DecryptionProvider {
        return lift(buf.getLong())
    }

    /**
     * The handle is a Long, so it always takes 8 bytes.
     */
    override fun allocationSize(value: DecryptionProvider) = 8UL

    override fun write(value: DecryptionProvider, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }

}
