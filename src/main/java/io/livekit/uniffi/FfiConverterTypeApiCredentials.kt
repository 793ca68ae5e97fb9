/*
 * Serializes ApiCredentials as two consecutive strings, key then secret, each in
 * FfiConverterString's length-prefixed UTF-8 form.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeApiCredentials : FfiConverterRustBuffer<ApiCredentials> {
    override fun read(buf: ByteBuffer): ApiCredentials {
        // Arguments are evaluated in order, so the first string read becomes the key and the
        // second becomes the secret, matching the order in write.
        return ApiCredentials(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: ApiCredentials): ULong =
            (
                FfiConverterString.allocationSize(value.key) +
                FfiConverterString.allocationSize(value.secret)
            )

    override fun write(value: ApiCredentials, buf: ByteBuffer) {
        FfiConverterString.write(value.key, buf)
        FfiConverterString.write(value.secret, buf)
    }
}
