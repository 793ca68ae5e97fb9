// Part of the replacement of the app's backend, written for this project; it stands in for the planning model that turns a student's request into a practice plan: the plan is built only from the request's own words.
package backend;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request minus its closing wish ("…하고 싶어요", end marks) is the situation; the title is the situation (30 characters
 * at most), the key words are its first three words of two or more letters, and the four steps and the criteria name them.
 */
final class GoalPlanner {
  static JSONObject plan(String request, String languageLabel, String level) {
    String core = request.trim().replaceAll("[.!?。！？~]+$", "").replaceAll("\\s*(하고 싶어요|하고 싶습니다|싶어요|싶습니다|할래요|하려고 해요|해야 해요)$", "").trim();
    if (core.isEmpty()) core = request.trim();
    String title = core.length() > 30 ? core.substring(0, 30) + "…" : core; List<String> words = new ArrayList<>();
    for (String w : core.split("[\\s,.!?]+")) if (w.length() >= 2 && words.size() < 3) words.add(w);
    return Server.json("title", title, "steps", new JSONArray()
            .put("시작하기 · " + languageLabel + "로 인사하고 용건을 한 문장으로 말하기")
            .put("핵심 말하기 · '" + String.join("', '", words) + "'에 맞는 표현을 넣어 요청하기")
            .put("되묻기 · 상대가 다른 답을 하면 다시 묻고 확인하기")
            .put("마무리 · 정한 내용을 한 번 더 확인하고 인사하기"),
        "criteria", new JSONArray().put("힌트 없이 '" + title + "' 대화를 처음부터 끝까지 해보기").put("되묻는 표현을 한 번 이상 쓰기").put(level + " 수준의 짧은 문장으로 말하기"));
  }
}
