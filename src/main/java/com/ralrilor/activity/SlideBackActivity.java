package com.ralrilor.activity;

import android.app.Activity;

/** Plain base of the screens that extend it (MipCaptureActivity, ChoosePhotosActivity). */
public class SlideBackActivity extends Activity {
}
