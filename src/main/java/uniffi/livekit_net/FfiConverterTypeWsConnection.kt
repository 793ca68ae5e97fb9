/*
 * Maps WsConnection objects to 64-bit handles and back for the foreign-function layer; read and
 * write carry the handle as eight buffer bytes.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeWsConnection: FfiConverter<WsConnection, Long> {
    internal val handleMap = UniffiHandleMap<WsConnection>()

    override fun lower(value: WsConnection): Long {
        if (value is WsConnectionImpl) {
            return value.uniffiCloneHandle()
        }
        return handleMap.insert(value)
    }

    override fun lift(value: Long): WsConnection {
        // A clear low bit means a handle to wrap in a new WsConnectionImpl; a set low bit means
        // one that lower put in handleMap, fetched through remove.
        if ((value and 1.toLong()) == 0.toLong()) {
            return WsConnectionImpl(UniffiWithHandle, value)
        } else {
            return handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): WsConnection {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: WsConnection) = ULong.SIZE_BYTES.toULong()

    override fun write(value: WsConnection, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
