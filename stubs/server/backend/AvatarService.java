// Part of the replacement of the app's backend, written for this project; it stands in for the avatar service (LiveAvatar: the media room that carries the digital human's video and voice, and its small-talk greeting).
package backend;

import org.json.JSONObject;

final class AvatarService {
  /** The lesson's media room: a ws URL and a fresh token, which the LiveKit stand-in on the phone accepts. */
  static JSONObject session(Server s, AiLessonsApi.Lesson l) {
    return Server.json("type", "session", "url", s.base().replaceFirst("^http", "ws") + "/avatar/rooms/" + l.id, "token", State.secret());
  }

  /** Said once media and recording are ready: a camera hello when chosen, then the newest remembered fact no greeting used yet. */
  static String greeting(String name, AiLessonsApi.SmallTalk t, boolean history) {
    StringBuilder g = new StringBuilder("Hi " + name + "!");
    if (t.camera) g.append(" Thanks for saying hello on camera.");
    if (t.remember && history) for (int i = t.facts.size() - 1; i >= 0; i--)
      if (t.greeted.add(t.facts.get(i).optString("id"))) { g.append(" Last time you told me: \"").append(t.facts.get(i).optString("quote")).append("\""); break; }
    return g.toString();
  }
}
