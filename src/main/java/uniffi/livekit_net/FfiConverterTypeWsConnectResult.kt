/*
 * Serializes WsConnectResult, whose only field is a connection, by passing that field to the
 * WsConnection converter, so its wire form is one eight-byte handle.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeWsConnectResult: FfiConverterRustBuffer<WsConnectResult> {
    override fun read(buf: ByteBuffer): WsConnectResult {
        return WsConnectResult(
            FfiConverterTypeWsConnection.read(buf),
        )
    }

    override fun allocationSize(value: WsConnectResult) = (
            FfiConverterTypeWsConnection.allocationSize(value.`connection`)
    )

    override fun write(value: WsConnectResult, buf: ByteBuffer) {
        FfiConverterTypeWsConnection.write(value.`connection`, buf)
    }
}
