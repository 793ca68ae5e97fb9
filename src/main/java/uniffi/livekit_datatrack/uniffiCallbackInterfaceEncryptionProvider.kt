/*
 * Lets Rust call a Kotlin encryption provider through a table of three callbacks, which register
 * passes to the native library. Each callback gets a Long handle and looks up the Kotlin object in
 * FfiConverterTypeEncryptionProvider.handleMap. Rust calls encrypt to run the provider, clone to
 * duplicate a handle, and free to drop one.
 */
package uniffi.livekit_datatrack

import uniffi.livekit_common.FfiConverterByteArray

internal object uniffiCallbackInterfaceEncryptionProvider {
    internal object encrypt : UniffiCallbackInterfaceEncryptionProviderMethod0 {
        override fun callback(
            uniffiHandle: Long,
            payload: uniffi.livekit_common.RustBuffer.ByValue,
            uniffiOutReturn: RustBuffer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj =
                FfiConverterTypeEncryptionProvider.handleMap.get(uniffiHandle)
            // The input bytes are read from a livekit_common buffer before the provider's encrypt
            // runs.
            val makeCall = { -> uniffiObj.`encrypt`(FfiConverterByteArray.lift(payload)) }
            fun makeCallAndHandleReturn() {
                // The encrypted payload goes into the caller's out-buffer instead of being
                // returned.
                uniffiOutReturn.setValue(FfiConverterTypeEncryptedPayload.lower(makeCall()))
            }

            // An EncryptionException is turned into the encryption error form, and
            // uniffiCallStatus goes along to report the outcome to Rust.
            uniffiTraitInterfaceCallWithError(
                uniffiCallStatus,
                { e: EncryptionException -> FfiConverterTypeEncryptionError.lower(e) },
                {
                    makeCallAndHandleReturn()
                },
            )
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Removing the handle drops the map's reference to the provider for this handle.
            FfiConverterTypeEncryptionProvider.handleMap.remove(handle)
        }
    }

    internal object uniffiClone : UniffiCallbackInterfaceClone {
        /**
         * The returned handle comes from handleMap.clone for the same stored provider.
         */
        @Throws(InternalException::class)
        override fun callback(handle: Long): Long = FfiConverterTypeEncryptionProvider.handleMap.clone(handle)
    }

    /**
     * The arguments must keep the struct's field order: free, clone, encrypt.
     */
    internal var vtable =
        UniffiVTableCallbackInterfaceEncryptionProvider.UniffiByValue(
            uniffiFree,
            uniffiClone,
            encrypt,
        )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_livekit_datatrack_fn_init_callback_vtable_encryptionprovider(vtable)
    }
}
