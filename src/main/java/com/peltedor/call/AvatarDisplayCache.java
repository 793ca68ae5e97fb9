/*
 * Builds per-URL, per-account SharedPreferences keys and stores a sanitized avatar catalog as JSON
 * under them. Both read and write pass data through clean, which bounds sizes, checks the
 * updatedAt timestamp, drops malformed entries and normalizes each avatar's fields. fresh is a
 * separate, stricter age test callers can apply to a cleaned catalog.
 */
package com.peltedor.call;

import android.content.SharedPreferences;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class AvatarDisplayCache {
  /**
   * TTL is 6 hours and is used by fresh; MAX_AGE is 7 days and is the hard limit in clean, beyond
   * which a catalog is discarded.
   */
  static final long TTL = 6L * 60L * 60L * 1000L, MAX_AGE = 7L * 24L * 60L * 60L * 1000L;

  static String key(String url, String account) {
    try {
      // A newline separates URL and account before hashing; the digest becomes 64 lowercase hex
      // digits after a fixed prefix.
      byte[] hash = MessageDigest.getInstance("SHA-256").digest((url + "\n" + account)
          .getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder("avatarCatalog:people:v1:");
      for (byte value : hash) out.append(String.format(Locale.ROOT, "%02x", value & 255));
      return out.toString();
    } catch (Exception failed) {
      throw new IllegalStateException(failed);
    }
  }

  static boolean fresh(JSONObject value) {
    // A missing updatedAt reads as 0, so the age is huge and the catalog is not fresh; a future
    // timestamp gives a negative age, also rejected. Example: updated 7 hours ago is over 6 hours,
    // so false.
    long age = System.currentTimeMillis() - value.optLong("updatedAt");
    return age >= 0L && age <= TTL;
  }

  static String preview(String value) {
    try {
      // Any parse failure, including a null value, lands in the catch and yields "", so callers
      // get only an https URL with a host, no user info and at most 4096 chars, or an empty
      // string.
      URI uri = URI.create(value);
      return value.length() <= 4_096 && "https".equalsIgnoreCase(uri.getScheme())
          && uri.getHost() != null && uri.getRawUserInfo() == null ? value : "";
    } catch (Exception failed) {
      return "";
    }
  }

  static String safe(JSONObject value, String field, String fallback) {
    // The fallback is returned as given, untrimmed and uncapped; only a non-blank field is trimmed
    // and cut to 120 chars. Example: personKey "  " gives the id.
    String text = value.optString(field, fallback).trim();
    return text.isEmpty() ? fallback : text.substring(0, Math.min(120, text.length()));
  }

  static JSONObject clean(JSONObject source, boolean checkAge) throws Exception {
    JSONArray input = source.optJSONArray("avatars");
    if (input == null || input.length() > 3_000) return null;
    long now = System.currentTimeMillis();
    // On read (checkAge true) a missing timestamp defaults to 0 and is rejected; on write it
    // defaults to now, so fresh server data without one is accepted.
    long updated = source.optLong("updatedAt", checkAge ? 0L : now);
    // Allows at most 5 minutes of clock skew into the future and at most MAX_AGE into the past.
    if (updated <= 0L || updated > now + 5L * 60L * 1000L || now - updated > MAX_AGE) return null;

    JSONArray output = new JSONArray();
    for (int index = 0; index < input.length(); index++) {
      JSONObject item = input.optJSONObject(index);
      if (item == null) continue;
      String id = item.optString("id"), name = item.optString("name").trim();
      // Entries without an id, with an id over 128 chars, or with a blank name are skipped rather
      // than failing the whole catalog.
      if (id.isEmpty() || id.length() > 128 || name.isEmpty()) continue;
      String gender = item.optString("gender");
      output.put(new JSONObject()
          .put("id", id)
          .put("name", name.substring(0, Math.min(name.length(), 120)))
          .put("preview", preview(item.optString("preview")))
          .put("personKey", safe(item, "personKey", id))
          .put("personName", safe(item, "personName", name))
          .put("variantLabel", safe(item, "variantLabel", "기본"))
          .put("gender", gender.equals("female") || gender.equals("male") ? gender : "unknown"));
    }
    return new JSONObject().put("v", 1).put("updatedAt", updated)
        .put("defaultAvatarId", source.optString("defaultAvatarId")).put("avatars", output);
  }

  static JSONObject read(SharedPreferences prefs, String cacheKey) {
    try {
      String raw = prefs.getString(cacheKey, "");
      // Rejects over 2 MiB before parsing; a missing key yields "", which the JSON parser rejects,
      // so the result is null.
      if (raw.length() > 2_097_152) return null;
      JSONObject value = new JSONObject(raw);
      return value.optInt("v") == 1 ? clean(value, true) : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  static JSONObject write(SharedPreferences prefs, String cacheKey, JSONObject value) {
    try {
      // A rejected catalog is not stored, so any earlier entry under this key stays in place.
      JSONObject clean = clean(value, false);
      if (clean != null)
          prefs.edit().putString(cacheKey, clean.toString()).apply();
      return clean;
    } catch (Exception ignored) {
      return null;
    }
  }
}
