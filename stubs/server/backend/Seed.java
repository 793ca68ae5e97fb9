// Part of the replacement of the app's backend, written for this project: the start data read from seed.json.
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.json.JSONArray;
import org.json.JSONObject;

/** seed.json beside this file (relative to the project root, the working directory of Maven and the start command). */
public final class Seed {
  public static final Path FILE = Paths.get("stubs/server/backend/seed.json");
  public final JSONObject json;
  public Seed(Path file) throws Exception { json = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)); }
  public JSONObject object(String key) { return json.optJSONObject(key) == null ? new JSONObject() : json.optJSONObject(key); }
  public JSONArray array(String key) { return json.optJSONArray(key) == null ? new JSONArray() : json.optJSONArray(key); }
  /** The first entry of array key whose field equals value, or null. */
  public JSONObject find(String key, String field, String value) {
    JSONArray items = array(key);
    for (int i = 0; i < items.length(); i++) if (value.equals(items.optJSONObject(i).optString(field))) return items.optJSONObject(i);
    return null;
  }
  public String languageLabel(String code) { JSONObject l = find("languages", "code", code); return l == null ? code : l.optString("label", code); }
}
