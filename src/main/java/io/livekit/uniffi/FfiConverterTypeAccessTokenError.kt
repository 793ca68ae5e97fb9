/*
 * Maps AccessTokenException variants to and from a buffer by a four-byte tag: 1 for InvalidKeys, 2
 * for InvalidEnv, 3 for InvalidClaims and 4 for Encoding.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeAccessTokenError : FfiConverterRustBuffer<AccessTokenException> {
    override fun read(buf: ByteBuffer): AccessTokenException {

        // Reading expects a string after the tag, which FfiConverterString decodes as a four-byte
        // length plus UTF-8 bytes; a tag outside 1 to 4 throws a RuntimeException.
        return when (buf.getInt()) {
            1 -> AccessTokenException.InvalidKeys(
                FfiConverterString.read(buf),
            )
            2 -> AccessTokenException.InvalidEnv(
                FfiConverterString.read(buf),
            )
            3 -> AccessTokenException.InvalidClaims(
                FfiConverterString.read(buf),
            )
            4 -> AccessTokenException.Encoding(
                FfiConverterString.read(buf),
            )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * A fixed four bytes matches write, which puts only the variant's tag into the buffer and no
     * message string.
     */
    override fun allocationSize(value: AccessTokenException): ULong = 4UL

    override fun write(
        value: AccessTokenException,
        buf: ByteBuffer,
    ) {
        when (value) {
            is AccessTokenException.InvalidKeys -> {
                buf.putInt(1)
                Unit
            }
            is AccessTokenException.InvalidEnv -> {
                buf.putInt(2)
                Unit
            }
            is AccessTokenException.InvalidClaims -> {
                buf.putInt(3)
                Unit
            }
            is AccessTokenException.Encoding -> {
                buf.putInt(4)
                Unit
            }
        }
    }
}
