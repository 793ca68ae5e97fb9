package uniffi.livekit_datatrack

import com.sun.jna.Structure

/**
 * Status of a call into the Rust code: a status code (0 = success, 1 = error,
 * 2 = unexpected error) and a buffer holding the error details.
 *
 * @suppress
 */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    /**
     * Zero means success, so a freshly constructed status reads as success until the Rust side
     * writes a code.
     */
    @JvmField var code: Byte = 0

    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess(): Boolean = code.toInt() == 0

    fun isError(): Boolean = code.toInt() == 1

    fun isPanic(): Boolean = code.toInt() == 2

    companion object {
        fun create(
            code: Byte,
            errorBuf: RustBuffer.ByValue,
        ): UniffiRustCallStatus.ByValue {
            // Builds the by-value variant so the status can be passed to native code as a struct
            // rather than a pointer.
            val callStatus = UniffiRustCallStatus.ByValue()
            callStatus.code = code
            callStatus.error_buf = errorBuf
            return callStatus
        }
    }

    class ByValue : UniffiRustCallStatus(), Structure.ByValue
}
