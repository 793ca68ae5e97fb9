/*
 * Maps HttpClient objects to 64-bit handles and back for the foreign-function layer; read and
 * write carry that handle as eight buffer bytes.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeHttpClient: FfiConverter<HttpClient, Long> {
    internal val handleMap = UniffiHandleMap<HttpClient>()

    override fun lower(value: HttpClient): Long {
        if (value is HttpClientImpl) {
            return value.uniffiCloneHandle()
        }
        return handleMap.insert(value)
    }

    override fun lift(value: Long): HttpClient {
        // Even handles are wrapped in a new HttpClientImpl; odd handles are resolved through
        // handleMap.remove, the map where lower stores clients that are not an HttpClientImpl.
        if ((value and 1.toLong()) == 0.toLong()) {
            return HttpClientImpl(UniffiWithHandle, value)
        } else {
            return handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): HttpClient {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: HttpClient) = ULong.SIZE_BYTES.toULong()

    override fun write(value: HttpClient, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
