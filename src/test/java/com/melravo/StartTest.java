package com.melravo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mono.android.Runtime;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void start() {
		Robolectric.buildActivity(Slotomania.class).setup();
		for (Runtime.Call c : Runtime.calls()) System.out.println(c);
		assertTrue(Runtime.calls().size() > 0);
	}
}
