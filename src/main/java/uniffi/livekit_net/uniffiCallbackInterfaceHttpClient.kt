/*
 * Lets native code call a Kotlin HTTP client object through a table of callbacks, and register
 * must hand that table to the native library before any call can arrive. Each call carries a
 * handle that finds the Kotlin object in FfiConverterTypeHttpClient.handleMap, and the free and
 * clone entries act on that same map. For request, the native buffers are turned into Kotlin
 * values, the suspend call runs on a GlobalScope coroutine, and the converted response or error
 * goes back through the completion callback. The job is stored in uniffiForeignFutureHandleMap,
 * and its handle is passed back together with uniffiForeignFutureDroppedCallbackImpl.
 */
package uniffi.livekit_net

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// Callback Interface

internal object uniffiCallbackInterfaceHttpClient {
    /**
     * The constructor arguments fill the struct's fields in order, so the order free, clone,
     * request sets which slot native code reads for each callback.
     */
    internal var vtable =
        `UniffiVTableCallbackInterfaceHttpClient`.UniffiByValue(
            uniffiFree,
            uniffiClone,
            `request`,
        )

    internal fun register(lib: UniffiLib) {
        lib.`uniffi_livekit_net_fn_init_callback_vtable_httpclient`(vtable)
    }

    internal object `uniffiFree`: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Drops the map entry, so this handle no longer reaches the Kotlin object.
            FfiConverterTypeHttpClient.handleMap.remove(handle)
        }
    }

    internal object `uniffiClone`: UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            return FfiConverterTypeHttpClient.handleMap.clone(handle)
        }
    }

    internal object `request`: UniffiCallbackInterfaceHttpClientMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
            `method`: RustBuffer.ByValue,
            `url`: RustBuffer.ByValue,
            `headers`: RustBuffer.ByValue,
            `body`: RustBuffer.ByValue,
            `uniffiFutureCallback`: UniffiForeignFutureCompleteRustBuffer,
            `uniffiCallbackData`: Long,
            `uniffiOutDroppedCallback`: UniffiForeignFutureDroppedCallbackStruct,
        ) {
            // The lookup runs at once on the native caller's thread, before any coroutine starts.
            val uniffiObj = FfiConverterTypeHttpClient.handleMap.get(uniffiHandle)
            // The conversions sit inside the suspend lambda, so a conversion failure is thrown
            // inside the try below and reported with status 2.
            val makeCall = suspend { uniffiObj.`request`(
                    FfiConverterTypeHttpMethod.lift(`method`),
                    FfiConverterString.lift(`url`),
                    FfiConverterSequenceTypeHeader.lift(`headers`),
                    FfiConverterOptionalByteArray.lift(`body`),
            )
            }

            // write() copies the fields to native memory before the callback reads them, and the
            // status is left default-constructed.
            val uniffiHandleSuccess = { value: HttpResponse ->
                val uniffiResult = UniffiForeignFutureResultRustBuffer.UniffiByValue(
                    FfiConverterTypeHttpResponse.lower(value),
                    UniffiRustCallStatus.ByValue(),
                )
                uniffiResult.write()
                uniffiFutureCallback.callback(
                    uniffiCallbackData,
                    uniffiResult,
                )
            }

            // On failure the result buffer is empty and the status carries the error.
            val uniffiHandleError = { callStatus: UniffiRustCallStatus.ByValue ->
                uniffiFutureCallback.callback(
                    uniffiCallbackData,
                    UniffiForeignFutureResultRustBuffer.UniffiByValue(
                        RustBuffer.ByValue(),
                        callStatus,
                    ),
                )
            }

            val uniffiJob = GlobalScope.launch {
                val uniffiResult = try {
                    makeCall()
                } catch (e: Exception) {
                    // Status 1 carries a declared error, status 2 an unexpected one.
                    if (e is TransportException) {
                        uniffiHandleError(UniffiRustCallStatus.create(1.toByte(), FfiConverterTypeTransportError.lower(e)))
                    } else {
                        uniffiHandleError(UniffiRustCallStatus.create(2.toByte(), FfiConverterString.lower(e.toString())))
                    }
                    // Returning here stops the success path from also completing the future.
                    return@launch
                }
                uniffiHandleSuccess(uniffiResult)
            }

            val uniffiForeignFuture = uniffiForeignFutureHandleMap.insert(uniffiJob)
            uniffiOutDroppedCallback.`uniffiSetValue`(
                UniffiForeignFutureDroppedCallbackStruct(uniffiForeignFuture, uniffiForeignFutureDroppedCallbackImpl),
            )
        }
    }
}
