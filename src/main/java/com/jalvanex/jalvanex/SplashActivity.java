/*
 * Routes each launch: the FirstExecution preference, true when unset, sends a first run to site
 * selection and later runs to the main screen, and finish drops the splash from the back stack.
 */
package com.jalvanex.jalvanex;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!MTCache.getInstance().getBooleanFromPref("FirstExecution", true)) {
			startActivity(new Intent(SplashActivity.this, MainActivity.class));
		} else {
			startActivity(new Intent(SplashActivity.this, SelectSiteActivity.class));
		}
		finish();	
	}
}
