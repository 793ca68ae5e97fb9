/*
 * Application object that serves as a process-wide holder of call state: the shared EGL context,
 * local and remote video slots, the running service, call status text and AI activity flags.
 * onCreate publishes the instance through the static app field. Most flags are volatile for
 * cross-thread reads, while pronunciation activity is tracked per owner under the instance lock.
 */
package com.peltedor.call;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.json.JSONObject;
import org.webrtc.EglBase;

public class CallApp extends Application {
  static CallApp app;
  final EglBase egl = EglBase.create();
  final VideoSlot localVideo = new VideoSlot();
  final VideoSlot remoteVideo = new VideoSlot();
  CallService service;
  volatile boolean aiVoiceActive = false, aiAvatarActive = false, pronunciationActive = false, recordingVideo = false, cameraOn = false, remoteCamera = false,
      frontCamera = true, speakerOn = false;
  /**
   * Identity-based, so owners are compared by reference, never by equals.
   */
  final Set<Object> pronunciationOwners = Collections.newSetFromMap(new IdentityHashMap<>());

  synchronized void setPronunciationBusy(Object owner, boolean busy) {
    if (busy) pronunciationOwners.add(owner); else pronunciationOwners.remove(owner);
    // Stays true until every owner has released. Example: A and B busy, A releases, still active.
    pronunciationActive = !pronunciationOwners.isEmpty();
  }

  /**
   * True while any AI feature, voice, avatar or pronunciation, is in use.
   */
  boolean aiBusy() { return aiVoiceActive || aiAvatarActive || pronunciationActive; }
  volatile String recordingReviewConsentCall;
  SharedBookSession book;
  static final class CompletedHumanLesson {
    final String id, owner; final OperationStatus recording; boolean presented;
    CompletedHumanLesson(String id, String owner, OperationStatus recording) {
      this.id = id; this.owner = owner; this.recording = recording;
    }
  }
  CompletedHumanLesson completedHumanLesson;
  final Handler main = new Handler(Looper.getMainLooper());
  volatile String callBrandName = "", callBrandLogo = "", quality = "", status = "학생 기기를 연결해주세요", callId = null, caller = "영어 선생님",
      route = "", error = "";
  /** True when the current call is a friend call. */
  volatile boolean friendCall = false;
  /**
   * Prefixes the brand name with a separator only when one is set.
   */
  String callerDisplayName() { return callBrandName.isEmpty() ? caller : callBrandName + " · " + caller; }
  volatile boolean ringing = false, connected = false, waiting = false;
  volatile JSONObject observerRequest = null;
  volatile String observerStage = "";
  volatile boolean bookVisible = false;

  /**
   * Assigns app only after super.onCreate, so app is null until the application has been created.
   */
  @Override public void onCreate() { super.onCreate(); app = this; }
  void show(String value) { status = value; }
}
