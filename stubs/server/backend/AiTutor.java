// Part of the replacement of the app's backend, written for this project; it stands in for the AI tutor (the live speech model behind the voice and avatar lessons): every reply is built only from what the student sent.
package backend;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.json.JSONObject;

/**
 * Replies name what arrived (the typed words, or how many seconds of voice); a correction is offered only when a typed
 * Latin-script sentence breaks a rule checked on its text: a capital letter first, an end mark (. ? !) last. The tutor's
 * voice is a plain 220 Hz tone, 24 kHz 16-bit mono, 60 ms per character of the reply, in 100 ms chunks.
 */
final class AiTutor {
  /** 16 kHz 16-bit mono: the student's audio that makes one spoken turn (4 s). */
  static final int TURN_BYTES = 16_000 * 2 * 4;

  static String text(String text) {
    int words = text.trim().split("\\s+").length;
    return "You wrote " + words + (words == 1 ? " word" : " words") + ": \"" + text.trim() + "\". Please tell me a little more.";
  }
  static String audio(long bytes) { return "I heard " + seconds(bytes) + " seconds of your voice. Please go on."; }
  static String seconds(long bytes) { return String.format(java.util.Locale.ROOT, "%.1f", bytes / 32_000.0); }

  /** {original, improved, explanation}, or null when the text keeps both rules or has no Latin letters. */
  static JSONObject correction(String text) {
    String original = text.trim(), improved = original; List<String> why = new ArrayList<>();
    if (!original.matches("(?s).*[A-Za-z].*")) return null;
    if (Character.isLowerCase(original.charAt(0))) { improved = Character.toUpperCase(original.charAt(0)) + improved.substring(1); why.add("문장의 첫 글자는 대문자로 써요."); }
    if (!original.matches("(?s).*[.?!]")) { improved += "."; why.add("문장 끝에는 마침표·물음표·느낌표를 붙여요."); }
    return why.isEmpty() ? null : Server.json("original", original, "improved", improved, "explanation", String.join(" ", why));
  }

  /** The spoken reply as base64 PCM chunks. */
  static List<String> speech(String reply) {
    int samples = reply.length() * 24_000 * 60 / 1000; byte[] pcm = new byte[samples * 2];
    for (int i = 0; i < samples; i++) { short v = (short) (3000 * Math.sin(2 * Math.PI * 220 * i / 24_000.0)); pcm[2 * i] = (byte) v; pcm[2 * i + 1] = (byte) (v >> 8); }
    List<String> chunks = new ArrayList<>();
    for (int at = 0; at < pcm.length; at += 4800) chunks.add(Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(pcm, at, Math.min(pcm.length, at + 4800))));
    return chunks;
  }
}
