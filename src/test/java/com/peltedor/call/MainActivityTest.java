package com.peltedor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * No account is stored in prefs, so home hands over to sign-in.
   */
  @Test public void withoutAccountOpensSignInAndFinishes() {
    MainActivity home = Robolectric.buildActivity(MainActivity.class).create().get();
    assertTrue(home.isFinishing());
    Intent next = shadowOf(home).getNextStartedActivity();
    assertEquals(StudentAccountActivity.class.getName(), next.getComponent().getClassName());
  }

  @Test public void signedInShowsTheFourTabs() {
    // commit() writes synchronously, so the activity sees the account as soon as it is created.
    RuntimeEnvironment.getApplication().getSharedPreferences("call", 0).edit()
        .putString("accountId", "a1").putString("accountSession", "s1").putString("server", "http://127.0.0.1:9").commit();
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(!home.isFinishing());
    String[] labels = {"홈", "수업", "복습", "마이"};
    for (int i = 0; i < labels.length; i++) {
      Button tab = home.tabs[i];
      assertEquals(labels[i], tab.getText().toString());
      // isShown() also requires every ancestor to be visible, not just the button.
      assertTrue(tab.isShown());
    }
  }
}
