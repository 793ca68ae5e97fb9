/*
 * Adds a card to a sign-up form with two required checkboxes, for terms and privacy, links to both
 * documents, and a reload button that runs the caller's retry. The controls stay disabled until
 * applyPolicy accepts a policy whose terms and privacy URLs have the expected /legal/…/key.html
 * shape. loading disables them again, and failure also drops the policy. agreement returns the
 * accepted versions only when both boxes are ticked and the policy was loaded for the same base.
 * save and restore carry the ticks across recreation, and applyPolicy reapplies them only when the
 * versions match.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

final class SignupAgreementView extends LinearLayout {
  final Activity activity;
  final TextView notice, status;
  final CheckBox terms, privacy;
  final Button termsLink, privacyLink;
  JSONObject policy, shown;
  String policyBase;
  Bundle restored;

  SignupAgreementView(Activity context, LinearLayout parent, final Runnable retry) {
    super(context);
    activity = context;
    setOrientation(VERTICAL);
    setPadding(StudentUi.dp(context, 12), StudentUi.dp(context, 12),
        StudentUi.dp(context, 12), StudentUi.dp(context, 12));
    setBackground(StudentUi.surface(context, 0xfffffdf9, 12, true));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    params.topMargin = StudentUi.dp(context, 16);
    parent.addView(this, params);
    addView(StudentUi.text(context, "가입 약관 확인", 17, true));
    notice = StudentUi.text(context, "가입 안내를 불러온 뒤 확인해주세요.", 13, false);
    addView(notice);
    terms = check("(필수) 이용약관에 동의합니다.");
    privacy = check("(필수) 개인정보 처리 안내를 확인했습니다.");
    LinearLayout links = new LinearLayout(context);
    links.setOrientation(HORIZONTAL);
    addView(links);
    termsLink = link(links, "이용약관 보기", () -> open("terms"));
    privacyLink = link(links, "개인정보 안내 보기", () -> open("privacy"));
    status = StudentUi.text(context, "녹음·영상·대화 저장은 수업 준비에서 별도로 선택해요.",
        12, false);
    addView(status);
    StudentUi.button(this, "가입 안내 다시 불러오기", false, retry);
    enable(false);
  }

  CheckBox check(String label) {
    CheckBox item = new CheckBox(activity);
    item.setText(label);
    item.setTextSize(14);
    item.setTextColor(StudentUi.INK);
    item.setButtonTintList(ColorStateList.valueOf(StudentUi.BLUE));
    item.setMinHeight(StudentUi.dp(activity, 48));
    // Platform state saving is off, so ticks come back only through save, restore and applyPolicy,
    // which check the versions first.
    item.setSaveEnabled(false);
    item.setChecked(false);
    addView(item, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    return item;
  }

  Button link(LinearLayout row, String label, final Runnable action) {
    Button item = new Button(activity);
    item.setText(label);
    item.setTextSize(13);
    item.setAllCaps(false);
    item.setTextColor(StudentUi.BLUE);
    item.setBackgroundColor(Color.TRANSPARENT);
    item.setMinHeight(StudentUi.dp(activity, 48));
    row.addView(item, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    item.setOnClickListener(v -> action.run());
    return item;
  }

  void enable(boolean value) {
    terms.setEnabled(value);
    privacy.setEnabled(value);
    termsLink.setEnabled(value);
    privacyLink.setEnabled(value);
  }

  void loading() {
    status.setText("가입 안내를 불러오고 있어요…");
    enable(false);
  }

  void failure() {
    policy = null;
    enable(false);
    status.setText("가입 안내를 불러오지 못했어요. 다시 불러온 뒤 가입해주세요.");
  }

  void applyPolicy(JSONObject value, String base) throws JSONException {
    for (String key : new String[]{"terms", "privacy"}) {
      String path = value.getJSONObject(key).getString("url");
      // Example: for key terms, /legal/v2.1/terms.html passes, while /legal/v2/privacy.html or a
      // version segment containing a slash fails. A failure rejects the whole policy before any
      // field changes.
      if (!path.matches("/legal/[A-Za-z0-9.-]+/" + key + "\\.html")) {
        throw new JSONException("Invalid policy document path");
      }
    }
    // Ticks are cleared only when a policy was shown before and either version differs from it;
    // the first load, or a reload with the same versions, keeps them.
    boolean changed = shown != null && (!version(shown, "terms").equals(version(value, "terms"))
        || !version(shown, "privacy").equals(version(value, "privacy")));
    policy = shown = value;
    policyBase = base;
    if (changed) { terms.setChecked(false); privacy.setChecked(false); }
    notice.setText(value.optString("notice"));
    status.setText("녹음·영상·대화 저장은 수업 준비에서 별도로 선택해요.");
    enable(true);
    // Saved ticks apply once, to the first policy after restore, and only if both versions equal
    // the saved ones.
    if (restored != null) {
      if (version(value, "terms").equals(restored.getString("termsVersion")) &&
          version(value, "privacy").equals(restored.getString("privacyVersion"))) {
        terms.setChecked(restored.getBoolean("termsAccepted"));
        privacy.setChecked(restored.getBoolean("privacyAcknowledged"));
      }
      restored = null;
    }
  }

  static String version(JSONObject value, String key) {
    // A missing entry yields an empty string, so two absent versions compare equal.
    return value.optJSONObject(key) == null ? "" : value.optJSONObject(key).optString("version");
  }

  JSONObject agreement(String base) throws Exception {
    // Refuses when no policy is loaded or the base has changed since loading, so the versions sent
    // belong to the documents served from that base.
    if (policy == null || !base.equals(policyBase)) {
      throw new Exception("가입 안내를 다시 불러온 뒤 확인해주세요.");
    }
    if (!terms.isChecked() || !privacy.isChecked()) {
      throw new Exception("이용약관 동의와 개인정보 처리 안내 확인이 필요합니다.");
    }
    return new JSONObject()
        .put("termsAccepted", true).put("privacyAcknowledged", true)
        .put("termsVersion", version(policy, "terms"))
        .put("privacyVersion", version(policy, "privacy"));
  }

  void open(String key) {
    try {
      if (policy == null) return;
      // The document address is the loaded base followed by the validated relative path.
      activity.startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse(policyBase + policy.getJSONObject(key).getString("url"))));
    } catch (Exception e) {
      status.setText("안내 문서를 열지 못했어요. 다시 시도해주세요.");
    }
  }

  void restore(Bundle bundle) {
    restored = bundle == null ? null : bundle.getBundle("signupAgreement");
  }

  void save(Bundle outState) {
    // Nothing is saved before a policy loads, so a recreated screen starts unticked.
    if (policy == null) return;
    Bundle bundle = new Bundle();
    bundle.putString("termsVersion", version(policy, "terms"));
    bundle.putString("privacyVersion", version(policy, "privacy"));
    bundle.putBoolean("termsAccepted", terms.isChecked());
    bundle.putBoolean("privacyAcknowledged", privacy.isChecked());
    outState.putBundle("signupAgreement", bundle);
  }
}
