/*
 * Reads and writes an HttpResponse as its status, headers and body back to back in a buffer,
 * passing each field to that field's own converter.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeHttpResponse: FfiConverterRustBuffer<HttpResponse> {
    override fun read(buf: ByteBuffer): HttpResponse {
        // Fields must be read in the same order that write puts them in: status, headers, then
        // body.
        return HttpResponse(
            FfiConverterUShort.read(buf),
            FfiConverterSequenceTypeHeader.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: HttpResponse) = (
            FfiConverterUShort.allocationSize(value.`status`)
            + FfiConverterSequenceTypeHeader.allocationSize(value.`headers`)
            + FfiConverterByteArray.allocationSize(value.`body`)
    )

    override fun write(value: HttpResponse, buf: ByteBuffer) {
        FfiConverterUShort.write(value.`status`, buf)
        FfiConverterSequenceTypeHeader.write(value.`headers`, buf)
        FfiConverterByteArray.write(value.`body`, buf)
    }
}
