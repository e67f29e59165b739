package com.ralrilor.activity;

import android.app.Activity;

// Only named: Function.createCall compares the top activity with this class's name.
public class SDcardActivity extends Activity {
}
