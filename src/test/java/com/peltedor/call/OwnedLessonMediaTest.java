package com.peltedor.call;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OwnedLessonMediaTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static void write(File f, Object text) throws Exception { Files.write(f.toPath(), String.valueOf(text).getBytes("UTF-8")); }

  @Test public void onlyTheOwnersRecordingsAreListedAndLabelled() throws Exception {
    // Two ids in uuid form that differ only in the first group.
    File dir = tmp.getRoot(); String mine = "11111111-2222-3333-4444-555555555555", theirs = "aaaaaaaa-2222-3333-4444-555555555555";
    write(new File(dir, mine + ".wav.json"), new JSONObject().put("accountId", "me").put("complete", true).put("kind", "friend").put("date", 5));
    Files.write(new File(dir, mine + ".wav").toPath(), new byte[100]);
    // The video entry has status "processing", which is labelled "영상 저장 중".
    write(new File(dir, mine + ".mp4.json"), new JSONObject().put("accountId", "me").put("status", "processing"));
    write(new File(dir, theirs + ".wav.json"), new JSONObject().put("accountId", "other").put("complete", true));
    // Written one level above dir; list must not pick up a file outside it.
    write(new File(dir, "../x.wav.json"), new JSONObject().put("accountId", "me"));
    var rows = OwnedLessonMedia.list(dir, "me");
    assertEquals(1, rows.length());
    assertEquals(mine, rows.getJSONObject(0).getString("id"));
    assertEquals("친구 통화", rows.getJSONObject(0).getString("teacherName"));
    assertEquals("녹음 저장됨 · 영상 저장 중", OwnedLessonMedia.label(dir, mine, "me"));
    // A recording owned by another account is labelled as absent for "me".
    assertEquals("이 기기에 녹음 없음 · 이 기기에 영상 없음", OwnedLessonMedia.label(dir, theirs, "me"));
    // Shrunk to 44 bytes, the same recording now counts as missing, where 100 bytes counted as
    // saved.
    Files.write(new File(dir, mine + ".wav").toPath(), new byte[44]);
    assertEquals("missing", OwnedLessonMedia.state(dir, mine, "wav", "me"));
  }
}
