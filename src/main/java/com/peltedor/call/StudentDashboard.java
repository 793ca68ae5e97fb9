/*
 * Builds and refreshes a student dashboard across the home, lessons, review and "my" tabs that
 * MainActivity hosts in its pages array. mount() clears those pages, moves some of the activity's
 * existing views into new layouts, builds each tab, then calls clear() to show placeholder text.
 * MainActivity pushes parsed server data in through profile, passes and booking. The class fetches
 * review cards and the learning summary itself, on a single background thread with OkHttp, and
 * posts the results back to the UI thread. identity() ties all state to the current server,
 * account and session, and bumps generation counters so results from an older identity or an older
 * request are dropped.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owned by one MainActivity. Every method that touches views must run on the UI thread; only the
 * bodies passed to io.execute run elsewhere.
 */
final class StudentDashboard {
	final MainActivity activity;
	/**
	 * A single thread runs review and summary requests one after another in the order they were
	 * submitted. close() interrupts whatever is running.
	 */
	final ExecutorService io = Executors.newSingleThreadExecutor();
	/**
	 * callTimeout bounds the whole call, from connecting to reading the body. A stalled server
	 * therefore fails the request within 8 seconds, and the failure is reported to the user as a
	 * load error.
	 */
	final OkHttpClient http = new OkHttpClient.Builder().callTimeout(8, TimeUnit.SECONDS).build();
	TextView reviewCount, reviewSentence, expressionsLink, bookingDay, bookingClock, bookingTime, bookingNote, friendBannerText, passLine;
	TextView[] passNotes, myBalances, lessonBalances, myLevelSteps, myStatValues;
	TextView myName, myInitial, myGoal, myProfileRetry, myLevelText, myPassRetry, myRetest, recommendTitle, recommendTopic, myBuy;
	Button recommendStart, reviewStart;
	LinearLayout friendBanner, recordPanel, lessonPanel, recommend, choiceGrid, myProfileRow, myLevelStepper, myStats, myGrowth, myWallet;
	TextView myGrowthNote, weekNote;
	LinearLayout allReviewCards, weekCard, weekDays;
	Button[] lessonTasks;
	/**
	 * owner holds the "server|accountId|session" key from the last identity() check. It starts
	 * empty, so the first check always counts as a change, because even an all-empty key is "||".
	 * language is the profile language last used to load reviews. reviewCardId is the first due
	 * card's id, or null.
	 */
	String owner = "", language = "", reviewCardId;
	/**
	 * closed stops late callbacks from touching views after close(). The two loading flags allow
	 * only one review request and one summary request in flight at a time.
	 */
	boolean closed, loadingReview, loadingSummary;
	/**
	 * Start times in wall-clock milliseconds of the latest review and summary loads; identity()
	 * resets them to 0.
	 */
	long reviewLoad, summaryLoad;
	/**
	 * A callback applies its result only if the counter still equals the runId it captured.
	 * generation guards review loads and summaryGeneration guards summary loads, so one can be
	 * superseded without cancelling the other.
	 */
	int generation, summaryGeneration;
	LinearLayout settings, friends, bookingCard, bookingTile;

	StudentDashboard(MainActivity host) { activity = host; }
	LinearLayout box(LinearLayout parent) { return DashboardUi.card(parent); }
	void gap(LinearLayout parent, int height) { DashboardUi.gap(parent, height); }
	TextView text(String value, int size, boolean bold) { return DashboardUi.text(activity, value, size, bold); }
	/**
	 * Page headings are 22sp bold on one line, with an ellipsis at the end when they are too long.
	 */
	TextView title(String value) { TextView view = text(value, 22, true); view.setSingleLine(true); view.setEllipsize(TextUtils.TruncateAt.END); return view; }
	/**
	 * Does nothing while the activity refuses navigation. Otherwise it starts the target screen
	 * with exactly one string extra.
	 */
	void intent(Class<?> target, String name, String value) {
		if (!activity.canNavigate()) return;
		activity.startActivity(new Intent(activity, target).putExtra(name, value));
	}
	void open(Class<?> target) { activity.openScreen(target); }

	/**
	 * Order matters here. The settings container is read and detached before the pages are
	 * emptied, so it survives the clear. lessons() creates the friends box before BuddyPanel is
	 * built on it. clear() runs last because it writes to views on every tab.
	 */
	void mount() {
		// Assumes the "my" page's second child is the call and recording settings container, which
		// is shown later in a dialog from the settings row.
		settings = (LinearLayout) activity.pages[StudentTabs.MY].getChildAt(1);
		DashboardUi.detach(settings);
		// The lessons page is not emptied here; lessons() empties it itself.
		for (int n : new int[] {StudentTabs.HOME, StudentTabs.REVIEW, StudentTabs.MY}) activity.pages[n].removeAllViews();
		LinearLayout page = activity.pages[StudentTabs.HOME];
		LinearLayout row = DashboardUi.horizontal(activity);
		// The date is formatted once, when the page is mounted, and is not refreshed later.
		row.addView(DashboardUi.muted(activity, new SimpleDateFormat("M월 d일 EEEE", Locale.KOREA).format(new Date()), 12), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		// A View can have only one parent, and addView throws if it still has one, so each view
		// reused from the activity is detached before it is added again.
		DashboardUi.detach(activity.homeLanguage);
		activity.homeLanguage.setText("학습 언어 ›");
		activity.homeLanguage.setTextSize(11);
		// Both setters are called so the row keeps at least a 48dp touch height.
		activity.homeLanguage.setMinHeight(dp(48));
		activity.homeLanguage.setMinimumHeight(dp(48));
		activity.homeLanguage.setPadding(dp(6), 0, 0, 0);
		activity.homeLanguage.setBackgroundColor(Color.TRANSPARENT);
		row.addView(activity.homeLanguage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
		page.addView(row);
		activity.homeGreeting = title("오늘의 학습");
		page.addView(activity.homeGreeting);
		activity.homeLearning = text("", 12, false);
		DashboardUi.detach(activity.homeMessage); page.addView(activity.homeMessage);
		friendBanner = DashboardUi.horizontal(activity);
		friendBanner.setPadding(dp(16), dp(4), dp(16), dp(4));
		friendBanner.setMinimumHeight(dp(48));
		friendBanner.setBackground(StudentUi.surface(activity, StudentUi.TINT, 16, false));
		friendBannerText = text("", 14, true);
		friendBannerText.setTextColor(StudentUi.BLUE);
		friendBanner.addView(friendBannerText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		LinearLayout.LayoutParams bannerLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		// The banner sits 12dp below the greeting block and starts hidden until friendRequests
		// reports a positive count.
		bannerLayout.topMargin = dp(12); page.addView(friendBanner, bannerLayout);
		DashboardUi.clickable(friendBanner, "친구 요청", activity::openFriendRequests);
		friendBanner.setVisibility(View.GONE);
		page.addView(activity.todayLearning.root);
		bookingCard = box(page); bookingCard.setOrientation(LinearLayout.HORIZONTAL); bookingCard.setGravity(Gravity.CENTER_VERTICAL); bookingCard.setPadding(dp(14), dp(12), dp(14), dp(12)); bookingCard.setMinimumHeight(dp(48));
		bookingTile = StudentUi.column(activity); bookingTile.setGravity(Gravity.CENTER); bookingTile.setBackground(StudentUi.surface(activity, StudentUi.TINT, 12, false)); bookingTile.setMinimumWidth(dp(48)); bookingTile.setMinimumHeight(dp(48)); bookingTile.setPadding(dp(6), dp(4), dp(6), dp(4));
		bookingDay = text("", 11, true); bookingDay.setTextColor(StudentUi.BLUE); bookingDay.setGravity(Gravity.CENTER); bookingTile.addView(bookingDay, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		bookingClock = text("", 13, true); bookingClock.setTextColor(StudentUi.BLUE); bookingClock.setGravity(Gravity.CENTER); bookingTile.addView(bookingClock, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		bookingCard.addView(bookingTile, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		LinearLayout bookingText = StudentUi.column(activity); LinearLayout.LayoutParams bt = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); bt.setMarginStart(dp(12));
		bookingTime = text("예약 확인 중…", 15, true); bookingTime.setMaxLines(2); bookingTime.setEllipsize(TextUtils.TruncateAt.END); bookingText.addView(bookingTime);
		bookingNote = DashboardUi.muted(activity, "", 12); bookingText.addView(bookingNote); bookingCard.addView(bookingText, bt);
		// The lambda reads activity.upcomingId when it is clicked, not at mount time, so it opens
		// whatever booking was loaded last.
		bookingCard.addView(DashboardUi.muted(activity, "›", 20)); DashboardUi.clickable(bookingCard, "예약 수업", () -> activity.openBooking(activity.upcomingId));
		week(page);
		LinearLayout wallet = box(page); wallet.setOrientation(LinearLayout.HORIZONTAL); wallet.setGravity(Gravity.CENTER_VERTICAL); wallet.setPadding(dp(16), dp(4), dp(16), dp(4)); wallet.setMinimumHeight(dp(48));
		passLine = text("수강권 · 확인 중…", 13, false); passLine.setMaxLines(2); passLine.setEllipsize(TextUtils.TruncateAt.END); wallet.addView(passLine, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		// The remaining tabs are built only after the home page is complete.
		TextView manage = text("관리 ›", 13, true); manage.setTextColor(StudentUi.BLUE); manage.setPadding(dp(8), 0, 0, 0); wallet.addView(manage); DashboardUi.clickable(wallet, "수강권 관리 · 사용 내역", () -> open(EntitlementsActivity.class)); lessons(); review(); my();
		activity.buddyPanel = new BuddyPanel(activity, friends, activity::canNavigate, true);
		// Each time the buddy panel changes, its pending request count is pushed to the home
		// banner.
		activity.buddyPanel.changed = () -> friendRequests(activity.buddyPanel.pendingRequests());
		// When today's learning data loads, the goals response is turned into the recommendation
		// card's topic line.
		activity.todayLearning.loaded = () -> goalTopic(activity.todayLearning.goals);
		clear();
	}
	int dp(int value) { return DashboardUi.dp(activity, value); }
	/**
	 * Rebuilds the lessons tab as two panels. lessonPanel holds the recommendation, the three
	 * lesson choices, goal practice and friends. recordPanel holds recording views and lesson
	 * history. lessonTasks switches between them.
	 */
	void lessons() {
		LinearLayout page = activity.pages[StudentTabs.LESSONS]; page.removeAllViews(); page.addView(title(StudentTabs.LABELS[StudentTabs.LESSONS]));
		lessonPanel = StudentUi.column(activity); page.addView(lessonPanel);
		recordPanel = StudentUi.column(activity); page.addView(recordPanel);
		recommend = StudentUi.column(activity); recommend.setPadding(dp(18), dp(16), dp(18), dp(18));
		recommend.setBackground(StudentUi.surface(activity, StudentUi.BLUE, 24, false));
		LinearLayout.LayoutParams recommendParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); recommendParams.topMargin = dp(4); lessonPanel.addView(recommend, recommendParams);
		LinearLayout badgeRow = DashboardUi.horizontal(activity);
		TextView badge = text("오늘의 추천", 12, true); badge.setTextColor(0xffe4e3f6); badgeRow.addView(badge, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		TextView voice = text("—", 12, true); voice.setTextColor(Color.WHITE); badgeRow.addView(voice); recommend.addView(badgeRow);
		gap(recommend, 8);
		recommendTitle = text("음성 AI · 15분", 20, true); recommendTitle.setTextColor(Color.WHITE); recommend.addView(recommendTitle);
		recommendTopic = text("", 13, false); recommendTopic.setTextColor(0xffe4e3f6); recommendTopic.setMaxLines(2); recommendTopic.setEllipsize(TextUtils.TruncateAt.END); recommendTopic.setPadding(0, dp(4), 0, 0); recommendTopic.setVisibility(View.GONE); recommend.addView(recommendTopic);
		recommendStart = DashboardUi.primary(recommend, "바로 준비하기", () -> open(VoiceLessonActivity.class)); recommendStart.setTextSize(14);
		recommendStart.setBackground(StudentUi.buttonBackground(activity, 0xfffffdf9, false));
		// The first state set that matches wins. A disabled button matches {-state_enabled} and
		// turns MUTED; every other state matches the empty set and turns BLUE.
		recommendStart.setTextColor(new ColorStateList(new int[][] {{-android.R.attr.state_enabled}, {}}, new int[] {StudentUi.MUTED, StudentUi.BLUE}));
		((LinearLayout.LayoutParams) recommendStart.getLayoutParams()).topMargin = dp(14);
		// The small "voice" label in the badge row becomes the voice balance view, so the button's
		// spoken label follows that balance.
		spoken(voice, recommendStart, "음성 AI, 15분 수업 바로 준비하기");
		// On screens narrower than 360dp the three choice cards are stacked vertically instead of
		// shown side by side.
		boolean stacked = activity.getResources().getConfiguration().screenWidthDp < 360;
		choiceGrid = DashboardUi.horizontal(activity); choiceGrid.setGravity(Gravity.TOP); choiceGrid.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL); choiceGrid.setBaselineAligned(false); LinearLayout.LayoutParams choiceParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); choiceParams.topMargin = dp(12); lessonPanel.addView(choiceGrid, choiceParams);
		// The order voice, avatar, human must match the index mapping in passes() and passError().
		lessonBalances = new TextView[] {
			voice,
			choice(stacked, "디지털 휴먼", "아바타와 얼굴 보며 대화", R.drawable.ic_video, AvatarLessonActivity.class, "디지털 휴먼"),
			choice(stacked, "외국인 강사", "예약하고 1:1로 만나요", R.drawable.ic_lessons, BookingsActivity.class, "외국인 강사 예약")
		};
		LinearLayout more = box(lessonPanel); more.setPadding(dp(16), 0, dp(16), 0);
		DashboardUi.row(more, "목표 연습", "", R.drawable.ic_review, () -> open(PracticeGoalsActivity.class));
		friends = box(lessonPanel);
		// Only views the activity has created are moved; null entries are skipped.
		for (View extracted : new View[] {activity.humanRecordingSummary, activity.humanRecordButton}) if (extracted != null) {
			DashboardUi.detach(extracted); recordPanel.addView(extracted);
		}
		LinearLayout records = box(recordPanel); records.setPadding(dp(16), 0, dp(16), 0);
		DashboardUi.row(records, "수업 기록", "결과·녹음·영상", R.drawable.ic_video, () -> open(LessonHistoryActivity.class));
		// Index 0 shows lessonPanel and index 1 shows recordPanel; showLessonTask and showRecords
		// depend on this order.
		lessonTasks = StudentUi.taskViews(page, new String[] {"수업하기", "기록·녹음"}, new View[] {lessonPanel, recordPanel}, () -> {});
	}
	// Keeps the target's spoken description in step with the balance text.
	void spoken(TextView balance, View target, String title) {
		// Only onTextChanged does anything, so every setText on the balance rewrites the target's
		// content description.
		TextWatcher watcher = new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence value, int start, int before, int count) {
				// "—" is read as still checking. Text already starting with "수강권" is kept as is,
				// and anything else gets that prefix. For example, "2회 남음" becomes "수강권 2회 남음",
				// while the voice label "수강권 3회 남음" is left unchanged.
				String remaining = value.toString().equals("—") ? "남은 수강권 확인 중" : value.toString().startsWith("수강권") ? value.toString() : "수강권 " + value;
				target.setContentDescription(title + ", " + remaining);
			}
			@Override public void afterTextChanged(Editable value) {}
		};
		balance.addTextChangedListener(watcher);
		// Called once by hand so the description is correct before the first text change.
		watcher.onTextChanged(balance.getText(), 0, 0, 0);
	}
	/**
	 * Adds one lesson card to choiceGrid, which must already exist, and returns the card's balance
	 * view so passes() can update it.
	 */
	TextView choice(boolean stacked, String title, String note, int icon, Class<?> page, String spokenName) {
		LinearLayout card = StudentUi.column(activity); card.setPadding(dp(14), dp(14), dp(14), dp(14)); card.setMinimumHeight(dp(48)); card.setBackground(StudentUi.surface(activity, 0xfffffdf9, 16, true));
		ImageView iconView = new ImageView(activity); iconView.setImageResource(icon); iconView.setImageTintList(ColorStateList.valueOf(StudentUi.BLUE)); iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); card.addView(iconView, new LinearLayout.LayoutParams(dp(22), dp(22)));
		gap(card, 8); card.addView(text(title, 15, true)); gap(card, 4); card.addView(DashboardUi.muted(activity, note, 11)); gap(card, 8);
		TextView balance = text("—", 13, true); balance.setTextColor(StudentUi.BLUE); card.addView(balance);
		DashboardUi.clickable(card, spokenName, () -> open(page));
		spoken(balance, card, spokenName);
		// Side by side, the cards share the width equally and fill the row height, so they line
		// up. When stacked, each card takes the full width.
		LinearLayout.LayoutParams p = stacked ? new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT) : new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
		// Only cards after the first get a 10dp gap: a top margin when stacked, a start margin in
		// a row.
		if (choiceGrid.getChildCount() > 0) { int gap = dp(10); if (stacked) p.topMargin = gap; else p.setMarginStart(gap); }
		choiceGrid.addView(card, p); return balance;
	}
	/**
	 * Returns the title of the first goal that is active and belongs to the response's own
	 * profileId and language. It uses the plan title if that is not blank, otherwise the goal's
	 * request text. It returns null when the response is null, history is off, or no goal
	 * qualifies. For example, a matching active goal with a blank plan title and request " travel
	 * " gives "travel".
	 */
	static String activeGoalTopic(JSONObject response) {
		JSONArray goals = response == null ? null : response.optJSONArray("goals");
		if (response == null || !response.optBoolean("historyEnabled")) return null;
		for (int index = 0; goals != null && index < goals.length(); index++) {
			JSONObject goal = goals.optJSONObject(index);
			// Goals that are not objects, are not active, or belong to another profile or language
			// are skipped.
			if (goal == null || !goal.optString("state").equals("active") || !goal.optString("profileId").equals(response.optString("profileId")) || !goal.optString("language").equals(response.optString("language"))) continue;
			JSONObject plan = goal.optJSONObject("plan");
			String title = (plan == null ? "" : plan.optString("title")).trim();
			if (title.isEmpty()) title = goal.optString("request").trim();
			// A matching goal with no usable text does not stop the search; later goals are still
			// checked.
			if (!title.isEmpty()) return title;
		}
		return null;
	}
	void goalTopic(JSONObject response) {
		String topic = activeGoalTopic(response);
		// A null topic clears and hides the line, so a stale goal never stays visible.
		recommendTopic.setText(topic == null ? "" : "나의 목표 · " + topic);
		recommendTopic.setVisibility(topic == null ? View.GONE : View.VISIBLE);
	}
	/**
	 * A count of 0 or less hides the banner; clear() uses 0 to reset it.
	 */
	void friendRequests(int count) {
		friendBannerText.setText("친구 요청 " + count + "건 ›");
		friendBanner.setContentDescription("친구 요청 " + count + "건, 수업 탭의 친구와 연습 열기");
		friendBanner.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
	/**
	 * Clicks the tab only when its panel is hidden, so calling this again does not toggle
	 * anything.
	 */
	void showLessonTask() { if (lessonPanel.getVisibility() != View.VISIBLE) lessonTasks[0].performClick(); }
	void showRecords() { if (recordPanel.getVisibility() != View.VISIBLE) lessonTasks[1].performClick(); }
	/**
	 * The page was already emptied in mount(); this only appends the review tab's content.
	 */
	void review() {
		LinearLayout page = activity.pages[StudentTabs.REVIEW]; page.addView(title(StudentTabs.LABELS[StudentTabs.REVIEW]));
		LinearLayout card = box(page); LinearLayout row = DashboardUi.horizontal(activity);
		row.addView(text("오늘 복습할 카드", 14, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		reviewCount = text("—", 16, true); reviewCount.setTextColor(StudentUi.BLUE); row.addView(reviewCount); card.addView(row);
		gap(card, 8); reviewSentence = DashboardUi.muted(activity, "복습할 표현을 확인하고 있어요.", 13); reviewSentence.setMaxLines(2); reviewSentence.setEllipsize(TextUtils.TruncateAt.END); card.addView(reviewSentence);
		// This first click handler is replaced each time reviewSummary runs.
		reviewStart = DashboardUi.primary(card, "복습 시작하기", () -> intent(ReviewCardsActivity.class, "filter", "due"));
		LinearLayout tools = box(page); tools.setPadding(dp(16), 0, dp(16), 0);
		allReviewCards = DashboardUi.row(tools, "전체 카드", "저장한 교정 표현 모두 보기", R.drawable.ic_review, () -> intent(ReviewCardsActivity.class, "filter", "all"));
		// reviewCardId is read at click time. When a due card id is known, this opens
		// pronunciation practice for that card. Otherwise it falls back to the full card list.
		DashboardUi.row(tools, "발음 연습", "교정 문장을 소리 내어 읽기", R.drawable.ic_mic, () -> intent(reviewCardId == null ? ReviewCardsActivity.class : PronunciationActivity.class, reviewCardId == null ? "filter" : "cardId", reviewCardId == null ? "all" : reviewCardId));
		DashboardUi.row(tools, "말하기 수준 진단", "지금 수준을 다시 확인하기", R.drawable.ic_person, () -> open(AssessmentActivity.class));
	}
	/**
	 * due picks the button label and its filter, "due" or "all". An empty message hides the
	 * sentence. enabled is false while loading or signed out.
	 */
	void reviewSummary(String count, String message, boolean due, boolean enabled) {
		reviewCount.setText(count); reviewSentence.setText(message); reviewSentence.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
		reviewStart.setText(due ? "복습 시작하기" : "전체 복습 카드 보기"); reviewStart.setEnabled(enabled);
		reviewStart.setOnClickListener(value -> intent(ReviewCardsActivity.class, "filter", due ? "due" : "all"));
	}

	/**
	 * Builds the "my" tab: profile row, growth card, pass wallet with three balances, and settings
	 * rows.
	 */
	void my() {
		LinearLayout page = activity.pages[StudentTabs.MY]; page.addView(title(StudentTabs.LABELS[StudentTabs.MY]));
		myProfileRow = box(page); myProfileRow.setOrientation(LinearLayout.HORIZONTAL); myProfileRow.setGravity(Gravity.CENTER_VERTICAL); myProfileRow.setMinimumHeight(dp(48));
		myInitial = text("", 17, true); myInitial.setGravity(Gravity.CENTER); myInitial.setTextColor(StudentUi.BLUE); myInitial.setBackground(circle(StudentUi.TINT, 0, false)); myInitial.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); myProfileRow.addView(myInitial, new LinearLayout.LayoutParams(dp(44), dp(44)));
		LinearLayout identity = StudentUi.column(activity); LinearLayout.LayoutParams identityParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); identityParams.setMarginStart(dp(12));
		myName = text("학습 프로필", 16, true); myName.setSingleLine(true); myName.setEllipsize(TextUtils.TruncateAt.END); identity.addView(myName); gap(identity, 4);
		myGoal = DashboardUi.muted(activity, "", 12); myGoal.setMaxLines(2); myGoal.setEllipsize(TextUtils.TruncateAt.END); identity.addView(myGoal); myProfileRow.addView(identity, identityParams);
		TextView edit = text("편집 ›", 13, true); edit.setTextColor(StudentUi.BLUE); edit.setPadding(dp(8), 0, 0, 0); myProfileRow.addView(edit);
		DashboardUi.clickable(myProfileRow, "학습 프로필 · 언어·목표·수준", () -> intent(StudentAccountActivity.class, "section", "profile"));
		// Hidden until profileError() shows it; clicking it calls retryProfile.
		myProfileRetry = text("다시 시도", 13, true); myProfileRetry.setTextColor(StudentUi.BLUE); myProfileRetry.setGravity(Gravity.CENTER_VERTICAL); myProfileRetry.setMinHeight(dp(48)); myProfileRetry.setPadding(dp(16), 0, dp(16), 0); myProfileRetry.setVisibility(View.GONE); DashboardUi.clickable(myProfileRetry, "프로필 다시 시도", this::retryProfile); page.addView(myProfileRetry, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		growth(page);
		myWallet = box(page); LinearLayout wallet = DashboardUi.horizontal(activity); wallet.addView(text("내 수강권", 14, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		myBuy = text("구매하기 ›", 13, true); myBuy.setTextColor(StudentUi.BLUE); myBuy.setGravity(Gravity.CENTER_VERTICAL); myBuy.setMinHeight(dp(48)); myBuy.setPadding(dp(8), 0, 0, 0); DashboardUi.clickable(myBuy, "구매하기, 수업 상품", () -> open(ShopActivity.class)); wallet.addView(myBuy); myWallet.addView(wallet);
		// Both arrays use the same index order as lessonBalances: voice, avatar, human.
		String[] names = {"음성 AI", "디지털 휴먼", "외국인 강사"}; myBalances = new TextView[3]; passNotes = new TextView[3];
		for (int index = 0; index < 3; index++) {
			LinearLayout line = DashboardUi.horizontal(activity); line.setPadding(0, dp(6), 0, dp(6)); line.setMinimumHeight(dp(40));
			LinearLayout copy = StudentUi.column(activity); copy.addView(text(names[index], 14, true));
			passNotes[index] = DashboardUi.muted(activity, "", 11); passNotes[index].setPadding(0, dp(3), 0, 0); passNotes[index].setVisibility(View.GONE); copy.addView(passNotes[index]);
			line.addView(copy, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
			myBalances[index] = text("—", 16, true); myBalances[index].setTextColor(StudentUi.BLUE); myBalances[index].setPadding(dp(8), 0, 0, 0); line.addView(myBalances[index]); myWallet.addView(line);
		}
		myPassRetry = text("다시 시도", 13, true); myPassRetry.setTextColor(StudentUi.BLUE); myPassRetry.setGravity(Gravity.CENTER_VERTICAL); myPassRetry.setMinHeight(dp(48)); myPassRetry.setVisibility(View.GONE); DashboardUi.clickable(myPassRetry, "수강권 다시 시도", this::retryPasses); myWallet.addView(myPassRetry, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		DashboardUi.clickable(myWallet, "내 수강권 · 사용 내역", () -> open(EntitlementsActivity.class));
		gap(page, 17); page.addView(DashboardUi.muted(activity, "설정", 11)); LinearLayout options = box(page); options.setPadding(dp(16), 0, dp(16), 0);
		DashboardUi.row(options, "알림", "예약·복습 알림 시간과 수신 여부", R.drawable.ic_bell, () -> open(NotificationInboxActivity.class));
		// Shows the settings container that mount() detached from its original page.
		DashboardUi.row(options, "통화·녹음 설정", "전화 수신·기기 저장·고급 설정", R.drawable.ic_settings, () -> DashboardUi.dialog(activity, "통화·녹음 설정", settings));
		DashboardUi.row(options, "계정 관리", "로그인 연결 · 계정 정보", R.drawable.ic_person, () -> intent(StudentAccountActivity.class, "section", "account"));
	}
	/**
	 * Builds the dark growth card: a fixed A1/A2/B1 stepper, a level line, three stat columns, and
	 * a note line that replaces the stats on errors.
	 */
	void growth(LinearLayout page) {
		myGrowth = StudentUi.column(activity); myGrowth.setPadding(dp(18), dp(14), dp(18), dp(16));
		myGrowth.setBackground(StudentUi.surface(activity, StudentUi.INK, 24, false));
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.topMargin = dp(12); page.addView(myGrowth, p);
		LinearLayout head = DashboardUi.horizontal(activity); TextView label = text("나의 성장", 16, true); label.setTextColor(Color.WHITE);
		head.addView(label, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		myRetest = text("수준 다시 진단 ›", 12, true); myRetest.setTextColor(StudentUi.TINT); myRetest.setGravity(Gravity.CENTER_VERTICAL); myRetest.setMinHeight(dp(48)); myRetest.setPadding(dp(8), 0, 0, 0); DashboardUi.clickable(myRetest, "수준 다시 진단", () -> open(AssessmentActivity.class)); head.addView(myRetest); myGrowth.addView(head);
		myLevelStepper = DashboardUi.horizontal(activity); myLevelStepper.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); myLevelSteps = new TextView[3]; String[] steps = {"A1", "A2", "B1"};
		for (int index = 0; index < 3; index++) {
			// Arrows go only between steps, so three steps get two arrows, hidden from
			// accessibility.
			if (index > 0) { TextView arrow = text("→", 13, false); arrow.setTextColor(StudentUi.TINT); arrow.setPadding(dp(6), 0, dp(6), 0); arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); myLevelStepper.addView(arrow); }
			myLevelSteps[index] = text(steps[index], 13, false); myLevelSteps[index].setGravity(Gravity.CENTER); myLevelSteps[index].setPadding(dp(12), dp(6), dp(12), dp(6)); myLevelSteps[index].setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); myLevelStepper.addView(myLevelSteps[index]);
		}
		myGrowth.addView(myLevelStepper); myLevelText = text("", 13, false); myLevelText.setTextColor(StudentUi.TINT); myLevelText.setPadding(0, dp(8), 0, 0); myGrowth.addView(myLevelText);
		myStats = DashboardUi.horizontal(activity); myStats.setPadding(0, dp(14), 0, 0); myStats.setBaselineAligned(false); myStatValues = new TextView[3];
		String[] labels = {"AI 수업", "모은 표현", "AI 대화 시간"};
		for (int index = 0; index < 3; index++) {
			// Each stat column is announced as a single unit; growth(JSONObject) sets its
			// description.
			LinearLayout stat = StudentUi.column(activity); stat.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
			myStatValues[index] = text("—", 20, true); myStatValues[index].setTextColor(Color.WHITE); stat.addView(myStatValues[index]); gap(stat, 4);
			TextView statLabel = text(labels[index], 11, false); statLabel.setTextColor(StudentUi.TINT); stat.addView(statLabel);
			myStats.addView(stat, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		}
		myGrowth.addView(myStats);
		myGrowthNote = text("", 13, false); myGrowthNote.setTextColor(StudentUi.TINT); myGrowthNote.setGravity(Gravity.CENTER_VERTICAL); myGrowthNote.setMinHeight(dp(48)); myGrowthNote.setVisibility(View.GONE); myGrowth.addView(myGrowthNote, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
	}
	/**
	 * Highlights the step that equals level. Any other value, such as "" or "B2", gives index -1:
	 * the stepper is hidden, no step is active, and the description is cleared.
	 */
	void level(String level) {
		String[] names = {"A1", "A2", "B1"}; int index = java.util.Arrays.asList(names).indexOf(level);
		myLevelStepper.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
		for (int n = 0; n < 3; n++) {
			boolean active = n == index; TextView step = myLevelSteps[n];
			step.setTypeface(StudentUi.font(activity), active ? Typeface.BOLD : Typeface.NORMAL);
			step.setTextColor(active ? StudentUi.INK : StudentUi.TINT);
			// The active step is filled with TINT. Inactive steps have no fill (color 0) and a
			// thin translucent outline.
			GradientDrawable drawable = StudentUi.surface(activity, active ? StudentUi.TINT : 0, 12, false);
			if (!active) drawable.setStroke(dp(1), 0x66eeecf8); step.setBackground(drawable);
		}
		myLevelStepper.setContentDescription(index >= 0 ? "말하기 수준 A1, A2, B1 중 현재 " + level : null);
		// The level line is set even when the stepper is hidden. For "B2" it reads "현재 수준 B2" with
		// no stepper shown.
		myLevelText.setText(level.isEmpty() ? "말하기 수준을 진단해보세요" : "현재 수준 " + level);
	}
	/**
	 * Formats minutes as hours and minutes: 45 gives "45분", 120 gives "2시간", 135 gives "2시간 15분".
	 */
	static String minutes(int value) { return value < 60 ? value + "분" : value / 60 + "시간" + (value % 60 == 0 ? "" : " " + value % 60 + "분"); }
	/**
	 * Fills the three stat columns from aiLessons, expressions and aiMinutes, then shows the stats
	 * and hides the error note.
	 */
	void growth(JSONObject response) {
		String[] labels = {"AI 수업", "모은 표현", "AI 대화 시간"};
		for (int index = 0; index < 3; index++) {
			Object raw = response.opt(index == 0 ? "aiLessons" : index == 1 ? "expressions" : "aiMinutes");
			// Only finite numbers count. A missing key, a string, NaN or Infinity shows "—", and
			// the description says the value cannot be checked.
			boolean known = raw instanceof Number && !Double.isNaN(((Number) raw).doubleValue()) && !Double.isInfinite(((Number) raw).doubleValue());
			// Fractions are truncated and negatives become 0. For example, 12.7 gives 12 and -3
			// gives 0.
			int value = known ? Math.max(0, ((Number) raw).intValue()) : 0;
			String text = !known ? "—" : index == 0 ? value + "회" : index == 1 ? value + "개" : minutes(value);
			myStatValues[index].setText(text);
			((View) myStatValues[index].getParent()).setContentDescription(labels[index] + " " + (known ? text : "확인할 수 없음"));
		}
		myStats.setVisibility(View.VISIBLE); myGrowthNote.setVisibility(View.GONE); myGrowthNote.setOnClickListener(null); myGrowthNote.setClickable(false);
	}
	/**
	 * A null message shows the stats area, with "—" values, and hides the note. Otherwise the
	 * stats are hidden and the message is shown. When retry is true the note becomes a button that
	 * calls loadSummary.
	 */
	void growthState(String message, boolean retry) {
		for (TextView value : myStatValues) value.setText("—"); myStats.setVisibility(message == null ? View.VISIBLE : View.GONE);
		myGrowthNote.setVisibility(message == null ? View.GONE : View.VISIBLE); myGrowthNote.setText(message == null ? "" : message);
		if (retry) DashboardUi.clickable(myGrowthNote, message, this::loadSummary);
		else { myGrowthNote.setOnClickListener(null); myGrowthNote.setClickable(false); myGrowthNote.setFocusable(false); myGrowthNote.setContentDescription(null); }
	}
	/**
	 * Puts the wallet back into its checking state before asking the activity to reload passes, so
	 * a second failure is shown fresh.
	 */
	void retryPasses() { myPassRetry.setVisibility(View.GONE); for (TextView value : myBalances) { value.setText("—"); value.setTextSize(16); } walletLabel("확인 중"); activity.loadHomePasses(); }
	void walletLabel(String pass) { myWallet.setContentDescription("내 수강권 · 사용 내역, " + pass); }
	/**
	 * Puts every tab into its loading state. mount() calls it, and so does identity() whenever the
	 * account key changes.
	 */
	void clear() {
		for (TextView[] values : new TextView[][] {myBalances, lessonBalances}) if (values != null) for (TextView value : values) value.setText("—");
		bookingTile.setVisibility(View.GONE); bookingSummary("예약 확인 중…", ""); weekState("이번 주 학습을 확인하고 있어요.", false);
		reviewSummary("—", "복습할 표현을 확인하고 있어요.", true, false); reviewCardId = null;
		// Whether the user is signed in is decided only by a non-empty stored accountId; this
		// chooses the placeholder goal text.
		myName.setText("학습 프로필"); myInitial.setText(""); boolean signedIn = !activity.getSharedPreferences("call", Context.MODE_PRIVATE).getString("accountId", "").isEmpty(); myGoal.setText(signedIn ? "프로필을 확인하고 있어요." : "로그인하면 나의 배움을 이어갈 수 있어요."); myGoal.setVisibility(View.VISIBLE); myProfileRow.setContentDescription("학습 프로필 · 언어·목표·수준"); myProfileRetry.setVisibility(View.GONE); level(""); myLevelText.setText("수준 확인 중…"); growthState(null, false);
		for (TextView value : passNotes) { value.setText(""); value.setVisibility(View.GONE); }
		// Text size 16 undoes the smaller 13 that passError() sets for error text.
		for (TextView value : myBalances) value.setTextSize(16); myPassRetry.setVisibility(View.GONE); walletLabel("확인 중"); setPassNote("");
		friendRequests(0);
	}
	// Drops pending loads and cached state when the server, account or session changes.
	void identity() {
		SharedPreferences prefs = activity.getSharedPreferences("call", Context.MODE_PRIVATE);
		String current = prefs.getString("server", "") + "|" + prefs.getString("accountId", "") + "|" + prefs.getString("accountSession", "");
		if (!current.equals(owner)) { owner = current; generation++; summaryGeneration++; loadingReview = loadingSummary = false; reviewLoad = summaryLoad = 0; language = ""; clear(); }
	}
	/**
	 * identity() runs first, so a profile that arrives after an account change starts from cleared
	 * views. It fills the greeting, language chip, profile row and level.
	 */
	void profile(JSONObject response) {
		// Falls back to "학생" for the name, and to the language code and then "en" for the label.
		identity(); String name = response.optString("name", "학생"), learningLabel = response.optString("language_label", response.optString("language", "en"));
		activity.homeGreeting.setText(name + "님, 안녕하세요"); activity.homeLanguage.setText(learningLabel + " · " + response.optString("level") + " ›");
		// Takes the first Unicode code point of the trimmed name, so a surrogate pair stays whole.
		// For example, "kim" gives "K", and a blank name gives an empty initial.
		myName.setText(name); int first = name.trim().isEmpty() ? 0 : name.trim().codePointAt(0);
		myInitial.setText(first == 0 ? "" : new String(Character.toChars(Character.toUpperCase(first)))); String goal = response.optString("goal").trim();
		myGoal.setText("목표 · " + (goal.isEmpty() ? "아직 정하지 않았어요" : goal)); myGoal.setVisibility(View.VISIBLE);
		myProfileRow.setContentDescription("학습 프로필 · 언어·목표·수준, " + name + ", " + learningLabel + ", " + myGoal.getText()); myProfileRetry.setVisibility(View.GONE);
		level(response.optString("level").trim());
		// Reviews are reloaded only when the profile language changes, including the first profile
		// after clear(). Bumping generation drops any running review result, and clearing
		// loadingReview lets loadReview start right away.
		if (!language.equals(response.optString("language"))) { language = response.optString("language"); generation++; loadingReview = false; loadReview(); }
	}
	/**
	 * Keeps the name shown but replaces the goal and level with error text and shows the retry
	 * link.
	 */
	void profileError() {
		identity(); myGoal.setText("프로필을 불러오지 못했어요"); myGoal.setVisibility(View.VISIBLE); myProfileRow.setContentDescription("학습 프로필 · 언어·목표·수준, 프로필을 불러오지 못했어요"); level(""); myLevelText.setText("수준을 불러오지 못했어요"); myProfileRetry.setVisibility(View.VISIBLE);
	}
	void retryProfile() { myProfileRetry.setVisibility(View.GONE); myGoal.setText("프로필을 확인하고 있어요."); myLevelText.setText("수준 확인 중…"); activity.loadHomeProfile(); }
	/**
	 * Adds up remaining, booked and payment-held counts by kind into slots 0 to 2. Unknown kinds
	 * and non-object items are skipped, and negative counts add nothing.
	 */
	void passes(JSONArray response) {
		identity(); int[] listed = new int[3], waiting = new int[3], held = new int[3]; long[] expires = new long[3];
		for (int index = 0; index < response.length(); index++) {
			JSONObject item = response.optJSONObject(index); if (item == null) continue;
			String kind = item.optString("kind"); int target = kind.equals("voice") ? 0 : kind.equals("avatar") ? 1 : kind.equals("human") ? 2 : -1;
			if (target < 0) continue;
			listed[target] += Math.max(0, item.optInt("remaining")); waiting[target] += Math.max(0, item.optInt("booked")); held[target] += Math.max(0, item.optInt("paymentHeld"));
			// Keeps the earliest positive expiry per kind. For example, values 0, 500 and 300
			// leave 300; 0 and negative values are ignored.
			long next = item.optLong("nextExpiresAt"); if (next > 0 && (expires[target] == 0 || next < expires[target])) expires[target] = next;
		}
		// Expiry dates are shown as Seoul calendar dates, whatever the device's time zone.
		SimpleDateFormat date = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA); date.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		String[] names = {"음성 AI", "디지털 휴먼", "외국인 강사"}; StringBuilder spoken = new StringBuilder();
		for (int index = 0; index < 3; index++) {
			// Only the voice balance gets the "수강권" prefix. For example, 3 gives "수강권 3회 남음" for
			// voice and "3회 남음" for the others; spoken() adds the prefix to the others'
			// descriptions.
			myBalances[index].setText(listed[index] + "회"); myBalances[index].setTextSize(16); lessonBalances[index].setText((index == 0 ? "수강권 " : "") + listed[index] + "회 남음");
			List<String> details = new ArrayList<>();
			// Notes appear in a fixed order: expiry, then booked, then payment check. Zero counts
			// are left out.
			if (expires[index] > 0) details.add("가장 빠른 만료 " + date.format(new Date(expires[index]))); if (waiting[index] > 0) details.add("예약 확보 " + waiting[index] + "회"); if (held[index] > 0) details.add("결제 확인 중 " + held[index] + "회");
			String note = String.join(" · ", details); passNotes[index].setText(note); passNotes[index].setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
			// Builds one announcement for the wallet. For example: "음성 AI 3회, 디지털 휴먼 0회, 외국인 강사 1회
			// (예약 확보 1회)".
			spoken.append(index > 0 ? ", " : "").append(names[index]).append(" ").append(listed[index]).append("회").append(note.isEmpty() ? "" : " (" + note + ")");
		}
		myPassRetry.setVisibility(View.GONE); walletLabel(spoken.toString()); setPassNote("수강권 · 음성 AI " + listed[0] + " · 디지털 휴먼 " + listed[1] + " · 강사 " + listed[2]);
	}
	/**
	 * An empty message shows the checking text. The wallet row, passLine's parent, is announced
	 * with the shown text plus the action.
	 */
	void setPassNote(String message) { passLine.setText(message.isEmpty() ? "수강권 · 확인 중…" : message); ((View) passLine.getParent()).setContentDescription(passLine.getText() + ", 수강권 관리 · 사용 내역"); }
	/**
	 * Null checks let this run before the tabs are built; each part updates only the views that
	 * exist.
	 */
	void passError() {
		setPassNote("수강권을 불러오지 못했어요.");
		if (myBalances != null) for (int index=0;index<3;index++) { myBalances[index].setText("불러오지 못했어요"); myBalances[index].setTextSize(13); passNotes[index].setVisibility(View.GONE); }
		if (myBalances != null) { myPassRetry.setVisibility(View.VISIBLE); walletLabel("수강권을 불러오지 못했어요"); }
		if (lessonBalances != null) for (int index=0;index<lessonBalances.length;index++) lessonBalances[index].setText(index==0?"수강권 불러오지 못했어요":"불러오지 못했어요");
	}
	/**
	 * The description includes the day and time only when bookingTile is visible, so callers set
	 * the tile's visibility before calling this.
	 */
	void bookingSummary(String time, String note) {
		bookingTime.setText(time); bookingNote.setText(note); bookingNote.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
		bookingCard.setContentDescription("예약 수업, " + (bookingTile.getVisibility() == View.VISIBLE ? bookingDay.getText() + " " + bookingClock.getText() + ", " : "") + time + (note.isEmpty() ? "" : ", " + note) + ", 예약 화면 열기");
	}
	/**
	 * A null response means no upcoming lesson. Otherwise it shows the start day and time in Seoul
	 * time, the teacher, the duration and a status.
	 */
	void booking(JSONObject response, long now) {
		identity();
		if (response == null) { bookingTile.setVisibility(View.GONE); bookingSummary("예정된 수업이 없어요", ""); return; }
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA), clock = new SimpleDateFormat("HH:mm", Locale.KOREA), monthDay = new SimpleDateFormat("M/d", Locale.KOREA);
		for (SimpleDateFormat format : new SimpleDateFormat[] {day, clock, monthDay}) format.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		// "Today" means the same Seoul calendar day as the now argument, not the device's time
		// zone.
		Date date = new Date(response.optLong("starts_at")); boolean today = day.format(date).equals(day.format(new Date(now)));
		// For example, starts 0 and ends 1,800,000 ms gives 30 minutes. An end before the start
		// gives 0, and then no duration is shown.
		long minutes = Math.max(0, (response.optLong("ends_at") - response.optLong("starts_at")) / 60000);
		bookingDay.setText(today ? "오늘" : monthDay.format(date)); bookingClock.setText(clock.format(date)); bookingTile.setVisibility(View.VISIBLE);
		String teacher = response.optString("teacherName", "선생님"), status = response.optString("status");
		// Status checks run in order: active, connecting, rejoin allowed, and only then the
		// default "예약 확정".
		String state = status.equals("active") ? "수업 진행 중" : status.equals("connecting") ? "연결 중" : response.optBoolean("canRejoin") ? "다시 입장 가능" : "예약 확정";
		bookingSummary(teacher + (minutes > 0 ? " · " + minutes + "분" : ""), state);
	}
	void bookingError(String message) { bookingTile.setVisibility(View.GONE); bookingSummary(message, ""); }
	/**
	 * When signed out, it fills the booking, pass and review areas with sign-in prompts and makes
	 * no request. Otherwise it starts one due-cards request unless one is already running.
	 */
	void loadReview() {
		identity(); SharedPreferences prefs = activity.getSharedPreferences("call", Context.MODE_PRIVATE); String id = prefs.getString("accountId", "");
		if (id.isEmpty()) { bookingError("로그인하면 예약을 확인할 수 있어요"); setPassNote("로그인 후 수강권을 확인하세요."); reviewSummary("—", "로그인하면 복습할 수 있어요.", false, false); return; }
		// runId is taken after the increment, so any older pending review callback now fails its
		// generation check.
		if (loadingReview) return; loadingReview = true; int runId = ++generation;
		String server = prefs.getString("server", ""), session = prefs.getString("accountSession", ""); reviewLoad = System.currentTimeMillis();
		// Results are applied only if no newer load or account change happened meanwhile.
		io.execute(() -> { JSONObject review = null; try (Response response = http.newCall(new Request.Builder().url(server + "/api/review-cards?filter=due&offset=0").header("Authorization", "Bearer " + session).build()).execute()) { if (response.isSuccessful()) review = new JSONObject(response.body().string()); } catch (Exception ignored) {}
			// Results are applied only when the dashboard is open, no newer load has started, and
			// the activity still has the same student and session. A dropped result also leaves
			// loadingReview untouched; identity() or profile() resets it.
			JSONObject result = review; activity.runOnUiThread(() -> { if (!closed && runId==generation && activity.currentStudent(id, session)) { loadingReview = false; reviewCardId = null;
				if (result == null) reviewSummary("—", "복습 횟수를 불러오지 못했어요.", false, true);
				else { int due = result.optJSONObject("stats")==null?0:result.optJSONObject("stats").optInt("due"); JSONArray cards = result.optJSONArray("cards");
					String first = cards==null?"":cards.optJSONObject(0)==null?"":cards.optJSONObject(0).optString("original").trim();
					// A card id is kept only when cards are due and the first card has a non-empty
					// id; the pronunciation row depends on this.
					if (due>0&&cards!=null&&cards.optJSONObject(0)!=null&&!cards.optJSONObject(0).optString("id").isEmpty()) reviewCardId = cards.optJSONObject(0).optString("id");
					reviewSummary(due+"개", due>0?(first.isEmpty()?"":"“"+first+"”"):"지금 복습할 표현이 없어요.", due>0, true); } } }); });
	}

	/**
	 * Builds the weekly card: a header with the expressions link, a row for seven day markers, and
	 * a note line for loading, sign-in and error text.
	 */
	void week(LinearLayout page) {
		weekCard = box(page); LinearLayout head = DashboardUi.horizontal(activity); head.addView(text("이번 주 학습", 14, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		expressionsLink = text("", 12, true); expressionsLink.setTextColor(StudentUi.BLUE); expressionsLink.setGravity(Gravity.CENTER_VERTICAL); expressionsLink.setMinHeight(dp(48)); expressionsLink.setPadding(dp(8), 0, 0, 0); DashboardUi.clickable(expressionsLink, "교정 표현 모음", () -> intent(ReviewCardsActivity.class, "filter", "all")); head.addView(expressionsLink); weekCard.addView(head);
		weekDays = DashboardUi.horizontal(activity); weekCard.addView(weekDays, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); weekNote = DashboardUi.muted(activity, "", 13); weekNote.setGravity(Gravity.CENTER_VERTICAL); weekNote.setMinHeight(dp(48)); weekCard.addView(weekNote, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
	}
	/**
	 * Clears the day markers and shows only the message. Retry messages turn blue and become
	 * buttons that call loadSummary.
	 */
	void weekState(String message, boolean retry) {
		weekDays.removeAllViews(); weekDays.setVisibility(View.GONE); expressionsLink.setVisibility(View.GONE); weekNote.setText(message); weekNote.setVisibility(View.VISIBLE); weekNote.setTextColor(retry?StudentUi.BLUE:StudentUi.MUTED);
		if (retry) DashboardUi.clickable(weekNote, message, this::loadSummary); else { weekNote.setOnClickListener(null); weekNote.setClickable(false); weekNote.setFocusable(false); weekNote.setContentDescription(null); }
	}
	/**
	 * Fill 0 means transparent and stroke 0 means no outline. A dashed outline is 1dp with 3dp
	 * dashes and gaps; a solid outline is 2dp.
	 */
	GradientDrawable circle(int fill, int stroke, boolean dashed) { GradientDrawable drawable = new GradientDrawable(); drawable.setShape(GradientDrawable.OVAL); drawable.setColor(fill); if (stroke != 0) { if (dashed) drawable.setStroke(dp(1), stroke, dp(3), dp(3)); else drawable.setStroke(dp(2), stroke); } return drawable; }
	/**
	 * Anything other than exactly seven day entries is treated as a failed summary. The same
	 * response then feeds the expressions link and the growth stats.
	 */
	void summary(JSONObject response) {
		identity(); JSONObject week = response == null ? null : response.optJSONObject("week"); JSONArray days = week == null ? null : week.optJSONArray("days");
		if (days == null || days.length() != 7) { summaryError(); return; }
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT); date.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		// Today is taken as the Seoul date, and the seven entries are labelled Monday to Sunday in
		// array order.
		String today = date.format(new Date()); String[] names = {"월","화","수","목","금","토","일"}; weekDays.removeAllViews();
		for (int index=0;index<7;index++) {
			JSONObject item = days.optJSONObject(index); String iso = item==null?"":item.optString("date"); boolean active = item!=null && item.optBoolean("active");
			// yyyy-MM-dd strings sort like dates, so a string comparison finds future days. A
			// missing date is "", which is never today or future.
			boolean isToday = iso.equals(today), future = iso.compareTo(today)>0; LinearLayout day = StudentUi.column(activity); day.setGravity(Gravity.CENTER_HORIZONTAL);
			TextView label = DashboardUi.muted(activity, names[index], 11); label.setTypeface(StudentUi.font(activity), isToday ? Typeface.BOLD : Typeface.NORMAL); if (isToday) label.setTextColor(StudentUi.INK); day.addView(label);
			// Marker styles in priority order: learned is a filled check, with an outline if it is
			// today; today without learning has a blue outline; future days have a dashed outline;
			// past days are plain.
			TextView dot = text(active ? "✓" : "", 13, true); dot.setTextColor(Color.WHITE); dot.setGravity(Gravity.CENTER); dot.setBackground(active ? circle(StudentUi.BLUE, isToday?StudentUi.INK:0, false) : isToday ? circle(StudentUi.TINT, StudentUi.BLUE, false) : future ? circle(0, 0xffb9b2c4, true) : circle(StudentUi.TINT, 0, false));
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(28), dp(28)); p.topMargin = dp(6); day.addView(dot, p);
			day.setContentDescription(names[index] + "요일" + (isToday ? ", 오늘" : "") + ", " + (active ? "학습함" : future ? "예정" : "학습 기록 없음")); day.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); weekDays.addView(day, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		}
		weekDays.setVisibility(View.VISIBLE); weekNote.setVisibility(View.GONE); weekNote.setOnClickListener(null); weekNote.setClickable(false);
		// A numeric expressions count shows the link with the count, negatives becoming 0.
		// Otherwise the link is hidden.
		Object counted = response.opt("expressions"); boolean knownExpressions = counted instanceof Number && !Double.isNaN(((Number) counted).doubleValue()); expressionsLink.setText(knownExpressions ? "교정 표현 " + Math.max(0, ((Number) counted).intValue()) + "개 모음" : ""); expressionsLink.setVisibility(knownExpressions ? View.VISIBLE : View.GONE); growth(response);
	}
	/**
	 * Both the weekly card and the growth card become retry buttons that call loadSummary.
	 */
	void summaryError() { weekState("학습 기록을 불러오지 못했어요 · 다시 시도", true); growthState("성장 기록을 불러오지 못했어요 · 다시 시도", true); }
	/**
	 * Uses its own guard flag and generation counter, so a review reload caused by a language
	 * change does not cancel a summary load.
	 */
	void loadSummary() {
		identity(); SharedPreferences prefs = activity.getSharedPreferences("call", Context.MODE_PRIVATE); String id = prefs.getString("accountId", "");
		// runId is taken after the increment, so any older pending summary callback is dropped.
		if (id.isEmpty()) { weekState("로그인하면 이번 주 학습을 볼 수 있어요.", false); growthState("로그인하면 성장 기록을 볼 수 있어요.", false); return; } if (loadingSummary) return; loadingSummary = true; int runId = ++summaryGeneration;
		String server = prefs.getString("server", ""), session = prefs.getString("accountSession", ""); summaryLoad = System.currentTimeMillis();
		io.execute(() -> { JSONObject summary = null; try (Response response = http.newCall(new Request.Builder().url(server + "/api/learning-summary").header("Authorization", "Bearer " + session).build()).execute()) { if (response.isSuccessful()) summary = new JSONObject(response.body().string()); } catch (Exception ignored) {} JSONObject result = summary;
			// Applies the result under the same three conditions as the review load; a null result
			// becomes summaryError().
			activity.runOnUiThread(() -> { if (!closed && runId==summaryGeneration && activity.currentStudent(id, session)) { loadingSummary = false; if (result == null) summaryError(); else summary(result); } }); });
	}
	/**
	 * Setting closed and bumping generation stop pending callbacks from touching views.
	 * shutdownNow interrupts the running request and drops queued ones. The settings container is
	 * detached so it has no parent here any more.
	 */
	void close() { closed = true; generation++; io.shutdownNow(); DashboardUi.detach(settings); }
}
