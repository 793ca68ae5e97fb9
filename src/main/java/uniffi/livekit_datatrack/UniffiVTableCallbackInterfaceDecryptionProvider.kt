/*
 * Describes the decryption callback table as a native struct of three function pointers: free,
 * then clone, then decrypt, in the order set by FieldOrder. Native code reads the fields by
 * position, so reordering them would break calls. uniffiSetValue copies all three pointers from
 * another instance.
 */
package uniffi.livekit_datatrack

import com.sun.jna.Structure

/**
 * @suppress
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "decrypt")
internal open class UniffiVTableCallbackInterfaceDecryptionProvider(
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var decrypt: UniffiCallbackInterfaceDecryptionProviderMethod0? = null,
) : Structure() {
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceDecryptionProvider) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        decrypt = other.decrypt
    }

    /**
     * This by-value variant lets the table be passed as a struct rather than a pointer to it.
     */
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        decrypt: UniffiCallbackInterfaceDecryptionProviderMethod0? = null,
    ) : UniffiVTableCallbackInterfaceDecryptionProvider(
            uniffiFree = uniffiFree,
            uniffiClone = uniffiClone,
            decrypt = decrypt,
        ),
        com.sun.jna.Structure.ByValue
}
