// Part of the replacement of the app's backend, written for this project; it stands in for the pronunciation assessment service (the speech model that scores a read-aloud take): every score comes only from the take's length and loudness.
package backend;

import backend.Server.Fail;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The take is cut into 20 ms frames; a frame is voiced when its RMS (of the 16-bit PCM, 0..1) reaches 0.01 (−40 dBFS).
 * completeness = voiced time against 0.4 s per word of the text; fluency = voiced frames within the span from the first
 * to the last voiced frame (lowered when reading took over 2.5× the expected time); accuracy = loudness of the voiced
 * frames: full from −30 dBFS up, 6 points less per dB below, less for clipped samples. No voiced frame: no score.
 */
final class PronunciationScorer {
  static final int RATE = 16_000, FRAME = 320;

  /** The samples of a 16 kHz mono 16-bit WAV, or a 400 reply. */
  static short[] samples(byte[] wav) {
    ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN); boolean format = false;
    if (wav.length < 12 || !new String(wav, 0, 4, StandardCharsets.US_ASCII).equals("RIFF") || !new String(wav, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) throw new Fail(400, "녹음 형식을 확인해주세요.");
    for (int at = 12; at + 8 <= wav.length; ) {
      String id = new String(wav, at, 4, StandardCharsets.US_ASCII); int size = b.getInt(at + 4);
      if (id.equals("fmt ")) format = b.getShort(at + 8) == 1 && b.getShort(at + 10) == 1 && b.getInt(at + 12) == RATE && b.getShort(at + 22) == 16;
      if (id.equals("data") && format) {
        short[] pcm = new short[Math.max(0, Math.min(size, wav.length - at - 8)) / 2];
        b.position(at + 8); b.asShortBuffer().get(pcm);
        if (pcm.length < RATE / 2) throw new Fail(400, "조금 더 길게 읽어주세요.");
        return pcm;
      }
      if (size < 0) break;
      at += 8 + size + (size & 1);
    }
    throw new Fail(400, "16 kHz 모노 16비트 WAV 녹음만 채점할 수 있어요.");
  }

  /** The report PronunciationResultUi shows: providerScores, sentenceScore, focus and message. */
  static JSONObject report(String text, short[] pcm) throws Exception {
    int frames = pcm.length / FRAME, voiced = 0, first = -1, last = -1, clipped = 0; double energy = 0;
    for (int f = 0; f < frames; f++) {
      double sum = 0; for (int i = f * FRAME; i < (f + 1) * FRAME; i++) { double v = pcm[i] / 32768.0; sum += v * v; if (Math.abs(pcm[i]) >= 32767) clipped++; }
      if (Math.sqrt(sum / FRAME) < 0.01) continue;
      voiced++; energy += sum; last = f; if (first < 0) first = f;
    }
    String[] words = text.trim().split("\\s+"); double expected = Math.max(1, words.length * 0.4), said = voiced * FRAME / (double) RATE;
    if (voiced == 0) return Server.json("message", "목소리가 들리지 않았어요. 마이크에 가까이 대고 다시 읽어주세요.", "focus", new JSONArray());
    double db = 20 * Math.log10(Math.sqrt(energy / (voiced * (double) FRAME)));
    double completeness = Math.min(100, 100 * said / expected);
    double fluency = 100.0 * voiced / (last - first + 1) * Math.min(1, 2.5 * expected / said);
    double accuracy = Math.max(0, Math.min(100, 100 - Math.max(0, -30 - db) * 6 - 200.0 * clipped / pcm.length));
    double score = (accuracy + fluency + completeness) / 3;
    JSONArray focus = new JSONArray();
    int covered = (int) Math.round(words.length * Math.min(1, said / expected));
    if (completeness < 80 && covered < words.length) {
      String missing = String.join(" ", Arrays.copyOfRange(words, covered, Math.min(words.length, covered + 4)));
      focus.put(Server.json("word", missing, "kind", "possible_omission", "message", "읽은 시간이 문장 길이보다 짧아요. 이 부분을 빠뜨렸을 수 있어요.",
          "coaching", Server.json("explanation", "문장 끝까지 같은 속도로 읽어요.", "steps", new JSONArray().put("'" + missing + "' 부분만 천천히 소리 내어 읽어요.").put("문장 전체를 처음부터 끝까지 한 번에 읽어요."))));
    }
    if (db < -30) focus.put(Server.json("word", "목소리 크기", "kind", "quiet", "message", String.format(Locale.ROOT, "평균 %.1f dBFS로 작게 녹음됐어요.", db),
        "coaching", Server.json("explanation", "마이크에서 한 뼘 거리에서 또렷하게 읽어요.", "steps", new JSONArray().put("숨을 들이쉬고 첫 단어를 크게 시작해요.").put("문장 끝까지 같은 크기를 유지해요."))));
    if (fluency < 70) focus.put(Server.json("word", "쉼", "kind", "pause", "message", "읽는 중간에 쉰 시간이 길었어요.",
        "coaching", Server.json("explanation", "의미 단위로 끊어 이어 읽어요.", "steps", new JSONArray().put("두세 단어씩 묶어 읽어요.").put("묶음 사이를 짧게 이어 문장 전체를 읽어요."))));
    return Server.json("providerScores", Server.json("accuracy", round(accuracy), "fluency", round(fluency), "completeness", round(completeness)),
        "sentenceScore", Server.json("accuracy", round(accuracy), "fluency", round(fluency), "score", round(score), "notice", "녹음 길이와 음량으로 계산한 참고 점수예요."),
        "focus", focus, "message", String.format(Locale.ROOT, "%.1f초 동안 읽었어요 (문장 기준 %.1f초, 평균 음량 %.1f dBFS).", said, expected, db));
  }
  static double round(double v) { return Math.round(v * 10) / 10.0; }
}
