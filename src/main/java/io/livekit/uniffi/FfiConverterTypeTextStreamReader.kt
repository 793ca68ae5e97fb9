/*
 * Carries a TextStreamReader across the boundary as a Long handle. lower returns
 * uniffiCloneHandle's result, lift wraps a handle, and read and write move that handle as eight
 * bytes.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

@Suppress("UNCHECKED_CAST")
object FfiConverterTypeTextStreamReader : FfiConverter<TextStreamReader, Long> {
  override fun lower(value: TextStreamReader) = value.uniffiCloneHandle()

  override fun lift(value: Long) = TextStreamReader(UniffiWithHandle, value)

  override fun read(buf: ByteBuffer) = lift(buf.getLong())

  override fun allocationSize(value: TextStreamReader) = 8UL

  override fun write(value: TextStreamReader, buf: ByteBuffer) {
    buf.putLong(lower(value))
  }
}
