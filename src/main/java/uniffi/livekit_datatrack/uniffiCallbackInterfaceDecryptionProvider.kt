/*
 * Lets Rust call a Kotlin decryption provider through a table of three callbacks, which register
 * passes to the native library. Each callback gets a Long handle and looks up the Kotlin object in
 * FfiConverterTypeDecryptionProvider.handleMap. Rust calls decrypt to run the provider, clone to
 * duplicate a handle, and free to drop one.
 */
package uniffi.livekit_datatrack

import uniffi.livekit_common.FfiConverterByteArray

internal object uniffiCallbackInterfaceDecryptionProvider {
    internal object decrypt : UniffiCallbackInterfaceDecryptionProviderMethod0 {
        override fun callback(
            uniffiHandle: Long,
            payload: RustBuffer.ByValue,
            senderIdentity: RustBuffer.ByValue,
            uniffiOutReturn: uniffi.livekit_common.RustBuffer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj =
                FfiConverterTypeDecryptionProvider.handleMap.get(uniffiHandle)
            // The payload is read as an encrypted payload and the sender identity as a String
            // before the provider's decrypt runs.
            val makeCall = { -> uniffiObj.`decrypt`(FfiConverterTypeEncryptedPayload.lift(payload), FfiConverterString.lift(senderIdentity)) }
            fun makeCallAndHandleReturn() {
                // The plain bytes go into the caller's out-buffer instead of being returned.
                uniffiOutReturn.setValue(FfiConverterByteArray.lower(makeCall()))
            }

            // A DecryptionException is turned into the decryption error form, and uniffiCallStatus
            // goes along to report the outcome back to Rust.
            uniffiTraitInterfaceCallWithError(
                uniffiCallStatus,
                { e: DecryptionException -> FfiConverterTypeDecryptionError.lower(e) },
                {
                    makeCallAndHandleReturn()
                },
            )
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Removing the handle drops the map's reference to the provider, so later lookups with
            // this handle cannot return it.
            FfiConverterTypeDecryptionProvider.handleMap.remove(handle)
        }
    }

    internal object uniffiClone : UniffiCallbackInterfaceClone {
        /**
         * The returned handle comes from handleMap.clone for the same stored provider.
         */
        @Throws(InternalException::class)
        override fun callback(handle: Long): Long = FfiConverterTypeDecryptionProvider.handleMap.clone(handle)
    }

    /**
     * The arguments must keep the struct's field order: free, clone, decrypt.
     */
    internal var vtable =
        UniffiVTableCallbackInterfaceDecryptionProvider.UniffiByValue(
            uniffiFree,
            uniffiClone,
            decrypt,
        )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_livekit_datatrack_fn_init_callback_vtable_decryptionprovider(vtable)
    }
}
