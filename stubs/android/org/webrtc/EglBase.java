// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

/** No GL here: the context is a token the renderers, capturers and codec factories are handed. */
public class EglBase {
  public interface Context {}
  private final Context context = new Context() {};
  public static EglBase create() { return new EglBase(); }
  public Context getEglBaseContext() { return context; }
}
