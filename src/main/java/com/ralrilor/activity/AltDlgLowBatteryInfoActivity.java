/*
 * Alert screen for a low-battery report. It reads the device id and battery level from the
 * launching Intent's extras and shows them as one line of text. It also wakes the screen, shows
 * over the lock screen and vibrates once; tapping the confirm text closes it.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cylatro.ralrilor.R;

public class AltDlgLowBatteryInfoActivity extends Activity {

    /**
     * Static, so every instance shares these and they keep their values after the screen closes;
     * each onCreate overwrites them.
     */
    private static String devName = null;
    private static String devID= null;
    private static String devBattery= null;
    
    private TextView mtextview;
    private TextView sure;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_alt_dlg_low_battery_info);

		mtextview = (TextView)findViewById(R.id.dialog_text);	
		sure= (TextView)findViewById(R.id.altdlgrequestshare_txv_sure);
		//点亮屏幕
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Intent it = getIntent();
		// The launching Intent must carry extras, otherwise the getString calls fail; a missing
		// key gives null, which prints as "null".
		Bundle bl = it.getExtras();
		devName = bl.getString("DevName");
		devID = bl.getString("DevID");
		devBattery = bl.getString("devBattery");
		// With DevID "A" and devBattery "B" the text is device label + ":A," + now_battery label +
		// "B, " + battery_charge label.
		String info = getString(R.string.device)+":"+devID+","+getString(R.string.now_battery)+devBattery+", "+getString(R.string.battery_charge);
		mtextview.setText(info);
		virbate();

	}

	//震动200毫秒
	private void virbate(){
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(200);
	}
}
