/*
 * Robolectric tests drive Z35Activity through the WebViewClient installed on its WebView and check
 * which links stay in the view, which start other apps, and how PDFs are fetched, shared through
 * the provider and cleaned up. setUp builds and starts a fresh activity per test and takes the
 * WebView as the first child of the content view. Each test feeds URLs to tap, which calls the
 * client and returns the next started activity, or null when the link was kept in the view.
 * assertStarted also checks that the view still shows the portal start page, which proves the tap
 * did not navigate the view.
 */
package de.cyveren.bkkATUGesundheitMobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Z35ActivityTest {
	private static final String PORTAL = "https://app.healthportal.example";
	private ActivityController<Z35Activity> controller;
	private Z35Activity activity;
	private WebView view;
	private WebViewClient client;
	private File pdfFile;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(Z35Activity.class).setup();
		activity = controller.get();
		// The activity's WebView is found as the first child of the content view.
		view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		client = view.getWebViewClient();
		pdfFile = new File(activity.getCacheDir(), "tempAWOyyy.pdf");
	}

	private Intent tap(String url) {
		// The boolean result is not used; the started activity is the outcome that gets checked.
		client.shouldOverrideUrlLoading(view, url);
		return shadowOf(activity).getNextStartedActivity();
	}

	private void assertStarted(Intent intent, String action, String data) {
		assertEquals(action, intent.getAction());
		assertEquals(Uri.parse(data), intent.getData());
		assertEquals(PORTAL, shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void launchOpensPortal() {
		assertEquals("de.cyveren.bkkATUGesundheitMobile", activity.getPackageName());
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertTrue(client instanceof Z35WebViewClient);
		assertEquals(PORTAL, shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void portalLinksStayInApp() {
		for (String url : new String[] { PORTAL + "/a", "https://www.portal.healthonline.example/",
				"https://code.jquery.com/jquery.js", "https://docs.google.com/gview?embedded=true&url=x" }) {
			// No intent means the link stayed in the app, and the last loaded URL shows the view
			// loaded it itself.
			assertNull(tap(url));
			assertEquals(url, shadowOf(view).getLastLoadedUrl());
		}
	}

	@Test
	public void mailPhoneAndMapLinksOpenApps() {
		// The padding around the address checks that the activity trims it before putting it in
		// EXTRA_EMAIL.
		Intent mail = tap("mailto: info@kasse.example ");
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("plain/text", mail.getType());
		assertArrayEquals(new String[] { "info@kasse.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertStarted(tap("tel:0800123"), Intent.ACTION_DIAL, "tel:0800123");
		// A maps web link is expected to become a geo URI that keeps its query, here q=Berlin.
		assertStarted(tap("http://maps.google.com/maps?q=Berlin"), Intent.ACTION_VIEW, "geo:0,0?q=Berlin");
	}

	@Test
	public void pdfIsDownloadedOpenedAndDeletedOnDestroy() throws Exception {
		byte[] pdf = "%PDF-1.4 Beitrag".getBytes();
		// Port 0 lets the OS pick a free port, which is read back into base.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.pdf", e -> {
			e.sendResponseHeaders(200, pdf.length);
			e.getResponseBody().write(pdf);
			e.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Registering a resolver for PDF viewing lets the activity find a viewer;
		// pdfWithoutViewerShowsDialog covers the case without one.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW).setType("application/pdf"), new ResolveInfo());
		try {
			// The server has no handler for this path, so the failed download must start nothing.
			assertNull(tap(base + "/missing.pdf"));
			// A stale file under the cache name must be overwritten, which the byte comparison
			// further down verifies.
			Files.write(pdfFile.toPath(), "left by an earlier process".getBytes());
			Intent intent = tap(base + "/a.pdf");
			assertEquals("application/pdf", intent.getType());
			assertStarted(intent, Intent.ACTION_VIEW, "content://de.cyveren.bkkATUGesundheitMobile.pdf/tempAWOyyy.pdf");
			assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			// The content resolver reads through Z35PdfProvider.openFile, so this proves the
			// provider serves the freshly downloaded bytes.
			assertArrayEquals(pdf, activity.getContentResolver().openInputStream(intent.getData()).readAllBytes());
			controller.destroy();
			assertFalse(pdfFile.exists());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void pdfWithoutViewerShowsDialog() {
		// No viewer is registered here, so the activity is expected to show a dialog and leave no
		// cached file behind.
		assertNull(tap(PORTAL + "/a.pdf"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sie haben keinen PDF Viewer isntalliert", shadowOf(dialog).getMessage());
		assertEquals("ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertFalse(pdfFile.exists());
	}

	@Test
	public void foreignLinksOpenBrowser() {
		// The second host only shares the portal's domain suffix and must still count as foreign.
		for (String url : new String[] { "https://example.org/x", "https://notapp.healthportal.example/" }) {
			assertStarted(tap(url), Intent.ACTION_VIEW, url);
		}
	}

	@Test
	public void foreignResourceStopsLoading() {
		// An array lets the anonymous subclass record the call.
		boolean[] stopped = { false };
		WebView page = new WebView(activity) {
			@Override
			public void stopLoading() {
				stopped[0] = true;
			}
		};
		client.onLoadResource(page, "https://code.jquery.com/jquery.js");
		client.onLoadResource(page, "https://docs.google.com/gview?embedded=true&url=x");
		assertFalse(stopped[0]);
		client.onLoadResource(page, "https://tracker.example/t.js");
		assertTrue(stopped[0]);
		// Blocking a resource stops the page but must not open any other app.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
