/*
 * Defines the four bottom tabs with label and icon arrays indexed by tab constant, and remaps
 * saved tab indexes.
 */
package com.peltedor.call;

final class StudentTabs {
  static final int HOME = 0, LESSONS = 1, REVIEW = 2, MY = 3;
  static final int COUNT = 4;
  static final int VERSION = 6;
  static final String[] LABELS = {"홈", "수업", "복습", "마이"};
  static final int[] ICONS = {
      R.drawable.ic_today, R.drawable.ic_lessons, R.drawable.ic_review, R.drawable.ic_person};

  private StudentTabs() {}

  /**
   * Version 5 had five tabs, two of them now LESSONS, so saved 3 maps to REVIEW and 4 to MY; any
   * result out of range falls back to HOME.
   */
  static int migrate(int savedIndex, int savedVersion) {
    int migrated = savedIndex;
    if (savedVersion == 5) {
      int[] oldTabs = {HOME, LESSONS, LESSONS, REVIEW, MY};
      migrated = savedIndex >= 0 && savedIndex < oldTabs.length ? oldTabs[savedIndex] : HOME;
    }
    return migrated >= 0 && migrated < COUNT ? migrated : HOME;
  }
}
