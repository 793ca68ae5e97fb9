/*
 * Converts HandleSignalResponseException to and from a ByteBuffer with a 4-byte tag from 1 to 4,
 * one for each of Decode, EmptyMessage, UnsupportedType and Internal. Reading takes the tag and
 * then a string, which is passed to that variant's constructor. Writing puts out the tag alone.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeHandleSignalResponseError : FfiConverterRustBuffer<HandleSignalResponseException> {
    override fun read(buf: ByteBuffer): HandleSignalResponseException {
        
            // Any tag outside 1 to 4 throws a RuntimeException instead of building an exception.
            return when(buf.getInt()) {
                1 -> HandleSignalResponseException.Decode(FfiConverterString.read(buf))
                2 -> HandleSignalResponseException.EmptyMessage(FfiConverterString.read(buf))
                3 -> HandleSignalResponseException.UnsupportedType(FfiConverterString.read(buf))
                4 -> HandleSignalResponseException.Internal(FfiConverterString.read(buf))
                else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
            }
        
    }

    /**
     * The parameter is unused because the size is always just the 4-byte tag, which matches what
     * write puts out.
     */
    @Suppress("UNUSED_PARAMETER")
    override fun allocationSize(value: HandleSignalResponseException) = 4UL

    override fun write(value: HandleSignalResponseException, buf: ByteBuffer) {
        when(value) {
            is HandleSignalResponseException.Decode -> {
                buf.putInt(1)
                Unit
            }
            is HandleSignalResponseException.EmptyMessage -> {
                buf.putInt(2)
                Unit
            }
            is HandleSignalResponseException.UnsupportedType -> {
                buf.putInt(3)
                Unit
            }
            is HandleSignalResponseException.Internal -> {
                buf.putInt(4)
                Unit
            }
        }
    }

}
