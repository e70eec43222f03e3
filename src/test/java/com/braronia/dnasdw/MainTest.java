/*
 * Brings up the town through Play.town, then checks that Main.startActivity starts an activity of
 * another package, whose class is that package's Main, and that the calling activity is finishing
 * afterwards.
 */
package com.braronia.dnasdw;

import android.content.ComponentName;

import app.village.Play;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest
{
	@Test
	public void startActivityHandsOverToTheTargetAppsMainAndFinishes() throws Exception
	{
		Play.town();
		Main main = Play.main;
		assertFalse(main.isFinishing());
		main.startActivity();
		// getNextStartedActivity takes the started intent off the shadow's queue.
		ComponentName target = shadowOf(main).getNextStartedActivity().getComponent();
		assertNotEquals(main.getPackageName(), target.getPackageName());
		assertEquals(target.getPackageName() + ".Main", target.getClassName());
		assertTrue(main.isFinishing());
	}
}
