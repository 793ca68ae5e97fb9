package com.peltedor.call;

import android.app.Activity;

/** Base of the learning screens; they use only Activity members. */
public class LearningActivity extends Activity {
}
