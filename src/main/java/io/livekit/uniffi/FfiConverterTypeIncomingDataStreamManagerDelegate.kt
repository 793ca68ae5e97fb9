package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeIncomingDataStreamManagerDelegate: FfiConverter<IncomingDataStreamManagerDelegate, Long> {
    /**
     * Holds Kotlin-implemented delegates so they can be referred to by a Long handle.
     */
    internal val handleMap = UniffiHandleMap<IncomingDataStreamManagerDelegate>()

    override fun lower(value: IncomingDataStreamManagerDelegate): Long {
        return if (value is IncomingDataStreamManagerDelegateImpl) {
            // Rust-implemented object.  Clone the handle and return it
            value.uniffiCloneHandle()
        } else {
            // Kotlin object, generate a new vtable handle and return that.
            handleMap.insert(value)
        }
    }

    override fun lift(value: Long): IncomingDataStreamManagerDelegate {
        // The low bit tells where the handle came from. Even means a Rust-implemented object,
        // wrapped in the Impl class. Odd means an entry in handleMap, which lift removes.
        return if ((value and 1.toLong()) == 0.toLong()) {
            IncomingDataStreamManagerDelegateImpl(UniffiWithHandle, value)
        } else {
            handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): IncomingDataStreamManagerDelegate {
        // The Long handle will be sufficient to identify the callback interface
        return lift(buf.getLong())
    }

    override fun allocationSize(value: IncomingDataStreamManagerDelegate) = 8UL

    override fun write(value: IncomingDataStreamManagerDelegate, buf: ByteBuffer) {
        // The Long handle will be sufficient to identify the callback interface
        buf.putLong(lower(value))
    }
}
