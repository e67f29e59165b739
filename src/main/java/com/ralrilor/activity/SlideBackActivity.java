package com.ralrilor.activity;

import android.app.Activity;

/**
 * Base of the screens that can be left by going back (MipCaptureActivity, ChoosePhotosActivity):
 * a plain Activity.
 */
public class SlideBackActivity extends Activity {
}
