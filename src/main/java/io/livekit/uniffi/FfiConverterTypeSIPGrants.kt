/*
 * Serializes SipGrants as two booleans, admin then call. Both fields share a type, so only the
 * matching order in read and write keeps a true admin flag from landing in call.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeSIPGrants: FfiConverterRustBuffer<SipGrants> {
    override fun read(buf: ByteBuffer): SipGrants {
        return SipGrants(
            admin = FfiConverterBoolean.read(buf),
            call = FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: SipGrants) = (
            FfiConverterBoolean.allocationSize(value.admin) +
            FfiConverterBoolean.allocationSize(value.call)
    )

    override fun write(value: SipGrants, buf: ByteBuffer) {
            FfiConverterBoolean.write(value.admin, buf)
            FfiConverterBoolean.write(value.call, buf)
    }
}
