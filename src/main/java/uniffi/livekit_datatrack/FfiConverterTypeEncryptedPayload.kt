/*
 * Writes an EncryptedPayload into a buffer and reads it back as three fields in a fixed order:
 * payload, iv, then keyIndex. read, write and allocationSize must keep that same order and the
 * same converter for each field, or bytes would land in the wrong field.
 */
package uniffi.livekit_datatrack

import java.nio.ByteBuffer

public object FfiConverterTypeEncryptedPayload: FfiConverterRustBuffer<EncryptedPayload> {
    override fun read(buf: ByteBuffer): EncryptedPayload {
        return EncryptedPayload(
            uniffi.livekit_common.FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterUByte.read(buf),
        )
    }

    /**
     * The size is the sum of the sizes of the fields, so it grows with the lengths of payload and
     * iv, plus 1 byte for keyIndex.
     */
    override fun allocationSize(value: EncryptedPayload) = (
            uniffi.livekit_common.FfiConverterByteArray.allocationSize(value.`payload`) +
            FfiConverterByteArray.allocationSize(value.`iv`) +
            FfiConverterUByte.allocationSize(value.`keyIndex`)
    )

    override fun write(value: EncryptedPayload, buf: ByteBuffer) {
        uniffi.livekit_common.FfiConverterByteArray.write(value.`payload`, buf)
        FfiConverterByteArray.write(value.`iv`, buf)
        FfiConverterUByte.write(value.`keyIndex`, buf)
    }
}
