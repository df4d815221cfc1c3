package de.cyveren.bkkATUGesundheitMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Z35ActivityTest {

	@Test
	public void launchOpensPortal() {
		Z35Activity activity = Robolectric.buildActivity(Z35Activity.class).setup().get();
		WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("de.cyveren.bkkATUGesundheitMobile", activity.getPackageName());
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertTrue(view.getWebViewClient() instanceof Z35WebViewClient);
		assertEquals("http://app.healthportal.example", shadowOf(view).getLastLoadedUrl());
	}
}
