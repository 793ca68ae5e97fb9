package com.peltedor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs on a plain Application, so these checks only need the app's resources and the helper
 * classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppResourcesTest {
  @Test public void resourcesResolveByTheIdsThatRNames() {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    assertNotNull(StudentUi.font(a));
    Drawable back = a.getDrawable(R.drawable.ic_back);
    assertTrue(back.getIntrinsicWidth() > 0);
    // Icon-only controls show their art at its own size (ScaleType.CENTER): it stays 24 dp tall.
    assertEquals(StudentUi.dp(a, 24), a.getDrawable(R.drawable.call_speaker).getIntrinsicHeight());
    // The entry name ties the generated id back to the file it was made from.
    assertEquals("ic_back", a.getResources().getResourceEntryName(R.drawable.ic_back));
    assertEquals(0xFF5E35B1, a.getColor(R.color.solid_primary));
  }

  @Test public void friendFlagsAreKeptPerAccount() {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    a.getSharedPreferences("call", 0).edit().putString("accountId", "a1").commit();
    FriendPermissions.set(a, "record", true);
    assertTrue(FriendPermissions.get(a, "record"));
    a.getSharedPreferences("call", 0).edit().putString("accountId", "a2").commit();
    // Account a2 never set "record", so the lookup falls back to false.
    assertEquals(false, FriendPermissions.get(a, "record"));
    // The flag key carries the account id read from the "call" preferences, so switching accounts
    // reads a different key.
    assertEquals("friend:a2:record", FriendPermissions.key(a, "record"));
  }
}
