package com.zenvavia.de;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Opened by SplashActivity when there is no connection and no content target is stored yet. The
 * button starts SplashActivity again, which tries the startup sync once more.
 */
public class NoInternetActivity extends Activity {
	public static final String TAG = NoInternetActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_internet);

		Button btnStartSync = (Button) findViewById(R.id.btn_start_sync);
		btnStartSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(NoInternetActivity.this, SplashActivity.class));
				finish();
			}
		});
	}
}
