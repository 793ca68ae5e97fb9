/*
 * Maps WsClient objects to 64-bit handles and back for the foreign-function layer, writing each
 * handle to a buffer as eight bytes.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeWsClient: FfiConverter<WsClient, Long> {
    internal val handleMap = UniffiHandleMap<WsClient>()

    /**
     * A WsClientImpl supplies a clone of its own handle; any other WsClient is inserted into
     * handleMap.
     */
    override fun lower(value: WsClient): Long {
        if (value is WsClientImpl) {
            return value.uniffiCloneHandle()
        }
        return handleMap.insert(value)
    }

    override fun lift(value: Long): WsClient {
        if ((value and 1.toLong()) == 0.toLong()) {
            return WsClientImpl(UniffiWithHandle, value)
        } else {
            return handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): WsClient {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: WsClient) = ULong.SIZE_BYTES.toULong()

    override fun write(value: WsClient, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
