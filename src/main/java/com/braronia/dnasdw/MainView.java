package com.braronia.dnasdw;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import app.village.BootForm;
import app.village.FormManager;
import app.village.Game;
import app.village.GameForm;
import app.village.Input;
import app.village.SystemHooks;
import ralrarex.android.ui.ViewHost;

/**
 * The game's view: it binds the screen and touches, builds the town form, starts the loop with
 * BootForm and saves the game when the activity pauses.
 */
public class MainView extends View {

	public MainView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
		ViewHost.getInstance().attach(this);
		((Activity)context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityPaused(Activity activity) {
				SystemHooks.onPause();
			}
			public void onActivityCreated(Activity activity, Bundle state) {
			}
			public void onActivityStarted(Activity activity) {
			}
			public void onActivityResumed(Activity activity) {
			}
			public void onActivityStopped(Activity activity) {
			}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}
			public void onActivityDestroyed(Activity activity) {
			}
		});
		// BootForm's loader fills the town form's sprites, so it must exist first.
		Game.mainForm = new GameForm();
		FormManager.start(new BootForm());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		ViewHost.getInstance().paint(canvas);
	}

	// Input's key bit for a device key, 0 for none.
	private static int keyBit(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_POUND:
			return 0x800;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 0x10000;
		case KeyEvent.KEYCODE_DPAD_UP:
			return 0x20000;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 0x40000;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 0x80000;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return 0x100000;
		}
		return 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int bit = keyBit(keyCode);
		if (bit == 0)
			return super.onKeyDown(keyCode, event);
		Input.keyDown(bit);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int bit = keyBit(keyCode);
		if (bit == 0)
			return super.onKeyUp(keyCode, event);
		Input.keyUp(bit);
		return true;
	}
}
