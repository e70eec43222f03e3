/*
 * Full-screen activity that shows a MainView with the title bar removed. startActivity launches a
 * fixed activity of another installed package by explicit component, then finishes this one.
 */
package com.braronia.dnasdw;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class Main extends Activity {
	MainView mView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mView = new MainView(this);

		setContentView(mView);
	}
	
	//启动目标应用的activity
	public void startActivity()
	{
		Intent intent = new Intent();  
		intent.setComponent(new ComponentName("net.kairosoft.android.bouken_ja", "net.kairosoft.android.bouken_ja.Main"));
		startActivity(intent); 
		
		// Finishing right after the launch takes this activity off the back stack.
		finish(); //退出应用
	}
}
