/*
 * Serializes StreamByteOptions as three always-present fields (topic, attributes and
 * destinationIdentities) followed by six nullable ones handled by Optional converters. read,
 * allocationSize and write walk the fields in the same order, so any change to one method has to
 * be mirrored in the other two.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeStreamByteOptions: FfiConverterRustBuffer<StreamByteOptions> {
    override fun read(buf: ByteBuffer): StreamByteOptions {
        return StreamByteOptions(
            topic = FfiConverterString.read(buf),
            attributes = FfiConverterMapStringString.read(buf),
            destinationIdentities = FfiConverterSequenceString.read(buf),
            id = FfiConverterOptionalString.read(buf),
            mimeType = FfiConverterOptionalString.read(buf),
            name = FfiConverterOptionalString.read(buf),
            totalLength = FfiConverterOptionalULong.read(buf),
            compress = FfiConverterOptionalBoolean.read(buf),
            senderIdentity = FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * The Optional converters size null and non-null values themselves, so nulls are accounted for
     * by those converters rather than skipped in this sum.
     */
    override fun allocationSize(value: StreamByteOptions) = (
            FfiConverterString.allocationSize(value.topic) +
            FfiConverterMapStringString.allocationSize(value.attributes) +
            FfiConverterSequenceString.allocationSize(value.destinationIdentities) +
            FfiConverterOptionalString.allocationSize(value.id) +
            FfiConverterOptionalString.allocationSize(value.mimeType) +
            FfiConverterOptionalString.allocationSize(value.name) +
            FfiConverterOptionalULong.allocationSize(value.totalLength) +
            FfiConverterOptionalBoolean.allocationSize(value.compress) +
            FfiConverterOptionalString.allocationSize(value.senderIdentity)
    )

    /**
     * Each field's write call runs even when its value is null, leaving the null encoding to the
     * Optional converters. This keeps the field sequence that read expects unchanged.
     */
    override fun write(value: StreamByteOptions, buf: ByteBuffer) {
            FfiConverterString.write(value.topic, buf)
            FfiConverterMapStringString.write(value.attributes, buf)
            FfiConverterSequenceString.write(value.destinationIdentities, buf)
            FfiConverterOptionalString.write(value.id, buf)
            FfiConverterOptionalString.write(value.mimeType, buf)
            FfiConverterOptionalString.write(value.name, buf)
            FfiConverterOptionalULong.write(value.totalLength, buf)
            FfiConverterOptionalBoolean.write(value.compress, buf)
            FfiConverterOptionalString.write(value.senderIdentity, buf)
    }
}
