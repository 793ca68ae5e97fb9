package io.livekit.android.room.datatrack

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Identifier for a data track.
 *
 * A wrapper around a String for type safety.
 *
 * @property value The string value of the SID.
 */
@JvmInline
@Serializable
public value class DataTrackSid internal constructor(
    public val value: String,
) {
    /**
     * Returns the raw SID so string templates and logs show it without a wrapper prefix.
     */
    override fun toString(): String = value
}
