/*
 * Carries a TextStreamWriter across the boundary as a Long handle. lower returns
 * uniffiCloneHandle's result, lift wraps a handle, and read and write move that handle as eight
 * bytes.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

@Suppress("UNCHECKED_CAST")
object FfiConverterTypeTextStreamWriter : FfiConverter<TextStreamWriter, Long> {
  override fun lower(value: TextStreamWriter) = value.uniffiCloneHandle()

  override fun lift(value: Long) = TextStreamWriter(UniffiWithHandle, value)

  override fun read(buf: ByteBuffer) = lift(buf.getLong())

  override fun allocationSize(value: TextStreamWriter) = 8UL

  override fun write(value: TextStreamWriter, buf: ByteBuffer) {
    buf.putLong(lower(value))
  }
}
