/*
 * Lets Rust call a Kotlin local data track manager delegate through a table of callbacks. Each
 * method entry receives a handle, looks the Kotlin object up in the converter's handle map, lifts
 * the Rust buffer argument into a Kotlin value and invokes the delegate synchronously. The free
 * and clone entries keep the handle map in step with the references Rust holds. The vtable must be
 * passed to register before Rust can reach any of these entries.
 */
package io.livekit.uniffi

import com.sun.jna.Pointer

internal object uniffiCallbackInterfaceLocalDataTrackManagerDelegate {
    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Rust calls this when it drops a reference, so the map entry for that handle is
            // removed.
            FfiConverterTypeLocalDataTrackManagerDelegate.handleMap.remove(handle)
        }
    }

    internal object uniffiClone : UniffiCallbackInterfaceClone {
        /**
         * Returns whatever handle the map gives back, which Rust then uses for its extra
         * reference.
         */
        override fun callback(handle: Long): Long =
            FfiConverterTypeLocalDataTrackManagerDelegate.handleMap.clone(handle)
    }

    internal object onSignalRequest : UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod0 {
        override fun callback(
            uniffiHandle: Long,
            request: RustBufferByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeLocalDataTrackManagerDelegate.handleMap.get(uniffiHandle)
            // Lifting happens inside the lambda, so a failure while decoding the request surfaces
            // through the call status like a delegate exception.
            val makeCall = { ->
                    uniffiObj.onSignalRequest(
                        FfiConverterTypePublishDataTrackRequest.lift(request),
                    )
            }
            // The delegate returns Unit, so nothing is written to uniffiOutReturn.
            val writeReturn = { _: Unit -> Unit }
            // Any exception is reported to Rust as an unexpected error carrying its message
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }

    internal object onPacketsAvailable : UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod1 {
        override fun callback(
            uniffiHandle: Long,
            packets: RustBufferByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeLocalDataTrackManagerDelegate.handleMap.get(uniffiHandle)
            val makeCall = { ->
                    uniffiObj.onPacketsAvailable(
                        FfiConverterSequenceTypeBytes.lift(packets),
                    )
            }
            val writeReturn = { _: Unit -> Unit }
            // Any exception is reported to Rust as an unexpected error carrying its message
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }

    /**
     * Entries are positional: free, clone, then onSignalRequest and onPacketsAvailable in the
     * Method0 and Method1 slots.
     */
    internal var vtable =
        UniffiVTableCallbackInterfaceLocalDataTrackManagerDelegate.UniffiByValue(
            uniffiFree,
            uniffiClone,
            onSignalRequest,
            onPacketsAvailable,
        )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_livekit_uniffi_fn_init_callback_vtable_localdatatrackmanagerdelegate(vtable)
    }
}
