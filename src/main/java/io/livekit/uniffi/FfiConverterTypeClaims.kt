/*
 * Serializes Claims into a buffer and back by passing each field to its own converter in a fixed
 * order. read builds the constructor arguments in the same sequence that write emits them.
 * allocationSize adds up the per-field sizes so a buffer can be sized before write runs.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeClaims: FfiConverterRustBuffer<Claims> {
    override fun read(buf: ByteBuffer): Claims {
        // The arguments are positional, so their order must match both the constructor's parameter
        // order and the order used by write; swapping two String reads would silently give one
        // field's text to another.
        return Claims(
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypeVideoGrants.read(buf),
            FfiConverterTypeSIPGrants.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterMapStringString.read(buf),
            FfiConverterOptionalTypeRoomConfiguration.read(buf),
        )
    }

    override fun allocationSize(value: Claims) = (
            FfiConverterULong.allocationSize(value.exp) +
            FfiConverterString.allocationSize(value.iss) +
            FfiConverterULong.allocationSize(value.nbf) +
            FfiConverterString.allocationSize(value.sub) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterTypeVideoGrants.allocationSize(value.video) +
            FfiConverterTypeSIPGrants.allocationSize(value.sip) +
            FfiConverterString.allocationSize(value.sha256) +
            FfiConverterString.allocationSize(value.metadata) +
            FfiConverterMapStringString.allocationSize(value.attributes) +
            FfiConverterOptionalTypeRoomConfiguration.allocationSize(value.roomConfiguration)
    )

    /**
     * Adding, removing or reordering a field needs the same change in read and allocationSize, or
     * every later field is read from the wrong offset.
     */
    override fun write(value: Claims, buf: ByteBuffer) {
        FfiConverterULong.write(value.exp, buf)
        FfiConverterString.write(value.iss, buf)
        FfiConverterULong.write(value.nbf, buf)
        FfiConverterString.write(value.sub, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterTypeVideoGrants.write(value.video, buf)
        FfiConverterTypeSIPGrants.write(value.sip, buf)
        FfiConverterString.write(value.sha256, buf)
        FfiConverterString.write(value.metadata, buf)
        FfiConverterMapStringString.write(value.attributes, buf)
        FfiConverterOptionalTypeRoomConfiguration.write(value.roomConfiguration, buf)
    }
}
