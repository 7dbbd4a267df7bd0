/*
 * Checks that WebAppInterface.showToast shows its text as a toast.
 */
package com.alnolor.web;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The page's showToast call. */
@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
	@Test
	public void showToastShowsTheText() {
		new WebAppInterface(RuntimeEnvironment.getApplication()).showToast("page ready");
		assertEquals("page ready", ShadowToast.getTextOfLatestToast());
	}
}
