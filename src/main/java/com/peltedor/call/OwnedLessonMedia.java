/*
 * Reads lesson recordings and their JSON sidecars ("<id>.wav.json", "<id>.mp4.json" beside
 * "<id>.wav" and "<id>.mp4"), using only metadata whose accountId matches the given account.
 * state() classifies one file, label() joins the audio and video states into display text, and
 * list() builds one row per lesson id, newest first. Unreadable, malformed or other-account
 * metadata counts as absent.
 */
package com.peltedor.call;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OwnedLessonMedia {
  /**
   * Accepts exactly 36 hex digits or hyphens, so ids built into file names cannot carry path
   * separators; hyphen positions are not checked.
   */
  static boolean id(String text) { return text != null && text.matches("[a-fA-F0-9-]{36}"); }
  /**
   * Null for a bad id, a null or empty account, an unreadable or unparsable file, or an accountId
   * mismatch.
   */
  static JSONObject metadata(File dir, String id, String ext, String account) { if (!id(id) || account == null || account.isEmpty()) return null; try { var m = new JSONObject(new String(Files.readAllBytes(new File(dir, id + "." + ext + ".json").toPath()), StandardCharsets.UTF_8)); return account.equals(m.optString("accountId")) ? m : null; } catch (Exception ignored) { return null; } }
  static String state(File dir, String id, String ext, String account) {
    var m = metadata(dir, id, ext, account); if (m == null) return "missing";
    // A WAV file of 44 bytes or less holds only the header
    var f = new File(dir, id + "." + ext); var usable = f.isFile() && f.length() > (ext.equals("wav") ? 44 : 0);
    // "ready" needs both the complete flag and a usable file; a usable WAV without the flag is
    // "partial".
    if (m.optBoolean("complete") && usable) return "ready";
    if (ext.equals("wav")) return usable ? "partial" : "missing";
    var s = m.optString("status");
    // For MP4, status "recording", "processing" or "saving" all give "saving", "failed" gives
    // "failed", anything else "missing".
    return s.equals("failed") ? "failed" : Arrays.asList("recording", "processing", "saving").contains(s) ? "saving" : "missing";
  }
  static String label(File dir, String id, String account) {
    // Audio states outside ready and partial, and video states outside ready, saving and failed,
    // fall to the no-file label.
    var a = state(dir, id, "wav", account); var v = state(dir, id, "mp4", account);
    var ta = a.equals("ready") ? "녹음 저장됨" : a.equals("partial") ? "부분 녹음" : "이 기기에 녹음 없음";
    var tv = v.equals("ready") ? "영상 저장됨" : v.equals("saving") ? "영상 저장 중" : v.equals("failed") ? "영상 저장 실패" : "이 기기에 영상 없음";
    return ta + " · " + tv;
  }
  static JSONArray list(File dir, String account) {
    List<JSONObject> rows = new ArrayList<>(); Set<String> seen = new HashSet<>();
    var files = dir.listFiles((d, n) -> n.endsWith(".wav.json") || n.endsWith(".mp4.json"));
    // Both sidecars of one lesson yield the same id, so seen keeps one row per id, preferring WAV
    // metadata; startedAt falls back to the newest modification time among the WAV, MP4 and this
    // sidecar, where a missing file counts as 0.
    if (files != null) for (var f : files) { var id = f.getName().replaceFirst("\\.(wav|mp4)\\.json$", ""); if (!id(id) || !seen.add(id)) continue; var a = metadata(dir, id, "wav", account); var v = metadata(dir, id, "mp4", account); var m = a != null ? a : v; if (m == null) continue; try { var wav = new File(dir, id + ".wav"); var movie = new File(dir, id + ".mp4"); rows.add(new JSONObject().put("id", id).put("kind", m.optString("kind")).put("teacherType", m.optString("teacherType", "human")).put("teacherName", m.optString("teacherName", m.optString("kind").equals("friend") ? "친구 통화" : "기기에 저장한 수업")).put("startedAt", m.optLong("date", Math.max(Math.max(wav.lastModified(), movie.lastModified()), f.lastModified())))); } catch (JSONException ignored) {} }
    // Sorted by startedAt descending.
    rows.sort((x, y) -> Long.compare(y.optLong("startedAt"), x.optLong("startedAt"))); return new JSONArray(rows);
  }
}
