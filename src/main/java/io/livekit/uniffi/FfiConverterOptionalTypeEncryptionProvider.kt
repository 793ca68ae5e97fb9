/*
 * Serializes a nullable EncryptionProvider, imported from the livekit_datatrack package, as a
 * leading tag byte, 0 for null and 1 for present, followed by the provider converter's output only
 * when the tag is 1.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

import uniffi.livekit_datatrack.EncryptionProvider
import uniffi.livekit_datatrack.FfiConverterTypeEncryptionProvider

public object FfiConverterOptionalTypeEncryptionProvider : FfiConverterRustBuffer<EncryptionProvider?> {
    override fun read(buf: ByteBuffer): EncryptionProvider? {
        // Any tag other than 0 is taken as present, so any nonzero byte leads straight into
        // FfiConverterTypeEncryptionProvider.read.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeEncryptionProvider.read(buf)
    }

    override fun allocationSize(value: EncryptionProvider?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeEncryptionProvider.allocationSize(value)
        }
    }

    override fun write(
        value: EncryptionProvider?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeEncryptionProvider.write(value, buf)
        }
    }
}
