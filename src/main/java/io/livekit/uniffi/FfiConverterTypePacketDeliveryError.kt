/*
 * Serializes PacketDeliveryException to and from a buffer as a 4-byte int tag followed by that
 * variant's fields. Tag 1 is Failed, which is followed by its reason string. read, write and
 * allocationSize must agree on the tags and the field order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypePacketDeliveryError : FfiConverterRustBuffer<PacketDeliveryException> {
    override fun read(buf: ByteBuffer): PacketDeliveryException =
        when (buf.getInt()) {
            // Any tag other than 1 throws RuntimeException, so a mismatched writer raises an error
            // instead of producing a wrong variant.
            1 ->
                PacketDeliveryException.Failed(
                    FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }

    /**
     * For example, a Failed value takes 4 bytes for the tag plus the size FfiConverterString
     * reports for the reason.
     */
    override fun allocationSize(value: PacketDeliveryException) =
        when (value) {
            is PacketDeliveryException.Failed -> 4UL + FfiConverterString.allocationSize(value.reason)
        }

    override fun write(
        value: PacketDeliveryException,
        buf: ByteBuffer,
    ) {
        when (value) {
            is PacketDeliveryException.Failed -> {
                buf.putInt(1)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
