/*
 * Decides for each link and resource the WebView meets whether it loads in place or goes to
 * another app. Both WebView callbacks route through check, which starts mail, dialer, map, PDF
 * viewer or browser intents and returns true only when the WebView itself should load the URL. A
 * downloaded PDF lives in the cache directory, and the field holding it lets a later download,
 * cleanup or finalize delete it.
 */
package de.cyveren.bkkATUGesundheitMobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

final class Z35WebViewClient extends WebViewClient {

	/**
	 * The single cached PDF from the latest download, null until the first one.
	 */
	private File file = null;

	/**
	 * Always returns true so the WebView never navigates on its own; the URL loads only when check
	 * allows it.
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.w("url is blah", url);
		if (this.check(view, url)) {
			view.loadUrl(url);
		}
		return true;
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		Log.w("url is :", url);
		String host = Uri.parse(url).getHost();
		// a resource from another host is only stopped; other apps open for links alone
		boolean known = isHost(host, "app.healthportal.example") || isHost(host, "code.jquery.com")
				|| isHost(host, "portal.healthonline.example")
				|| (isHost(host, "docs.google.com") && url.contains("docs.google.com/gview?embedded=true&url="));
		// Because || short-circuits, check runs only for resources on a known host.
		if (!known || !this.check(view, url)) {
			view.stopLoading();
		}
	}

	/**
	 * Branches are tried in order, so a Docs viewer URL stays inside even if it names a .pdf, and
	 * a .pdf on a known host is downloaded, not loaded.
	 */
	public boolean check(WebView view, String url) {
		boolean doLoad = true;
		String host = Uri.parse(url).getHost();
		if (isHost(host, "docs.google.com")
				&& url.contains("docs.google.com/gview?embedded=true&url=")) {
			// embedded Google Docs viewer is loaded inside the WebView
		}else if (url.startsWith("mailto:")) { // check if it's a mail link
			// don't load if mail -> start mail app
			doLoad = false;
			Log.w("url is a mail ", url);
			String mail = url.replaceFirst("mailto:", "").trim();
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("plain/text").putExtra(
					Intent.EXTRA_EMAIL, new String[] { mail });
			view.getContext().startActivity(i);
		} else if (url.startsWith("tel:")) {
			doLoad = false;
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			view.getContext().startActivity(intent);
		} else if (url.startsWith("http://maps.google.com/maps?")) {
			// open the map query in a map app
			doLoad = false;
			url = url.substring(28);
			Log.w("url is a map ", url);
			url = "geo:0,0?" + url;
			Intent mapCall = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			view.getContext().startActivity(mapCall);

		} else if (url.contains(".pdf")) { // check if url is a link to a pdf
			// If yes look if there's an pdf Viewer, else notify
			Log.w("url is a pdf ", url);
			doLoad = false;
			PackageManager packageManager = view.getContext()
					.getPackageManager();
			Intent testIntent = new Intent(Intent.ACTION_VIEW);
			testIntent.setType("application/pdf");
			// An empty list leads to the alert instead of a download.
			List list = packageManager.queryIntentActivities(testIntent,
					PackageManager.MATCH_DEFAULT_ONLY);
			if (list.size() > 0) {
				try {
					URL pdfUrl = new URL(url);
					URLConnection c = pdfUrl.openConnection();
					InputStream myInput = c.getInputStream();
					// Only one PDF is kept, since each download reuses the same path.
					if (file != null && file.exists()) {
						file.delete();
					}
					file = new File(view.getContext().getCacheDir(), Z35PdfProvider.FILE_NAME);
					file.delete(); // one left by an earlier process would stop createNewFile

					// If creation fails no viewer starts, but the stream is still closed below.
					if (file.createNewFile()) {
						file.deleteOnExit();
						FileOutputStream fos = new FileOutputStream(file);
						// transfer bytes from the inputfile to the outputfile
						byte[] buffer = new byte[8192];
						int length = 0;
						int load = 0;
						while ((length = myInput.read(buffer)) > 0) {
							fos.write(buffer, 0, length);
							load++;
							Log.d("PDF Loader", "load" + load);
						}

						fos.close();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The viewer receives a content URI with a read grant, because the cache
						// file is private to this app.
						intent.setDataAndType(Uri.parse("content://de.cyveren.bkkATUGesundheitMobile.pdf/" + file.getName()),
								"application/pdf");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						view.getContext().startActivity(intent);
					}
					myInput.close();
				} catch (IOException e) {
					// Failures are only logged; the user sees nothing.
					Log.d("PDF Loader", "Error: " + e);
				}
			} else {
				AlertDialog alt_bld = new AlertDialog.Builder(
						view.getContext()).create();
				alt_bld.setMessage("Sie haben keinen PDF Viewer isntalliert");
				alt_bld.setCancelable(false);
				alt_bld.setButton(AlertDialog.BUTTON_POSITIVE, "ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				alt_bld.show();
			}
		} else if ((!isHost(host, "app.healthportal.example") && !isHost(host,
				"code.jquery.com"))  && !isHost(host, "portal.healthonline.example")) {
			// not one of the known hosts -> it's an external link -> open
			// in external webbrowser

			Log.w("url is an external url ", url);
			// Other hosts open in the external browser; known-host URLs fall through with doLoad
			// still true.
			doLoad = false;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			view.getContext().startActivity(intent);
		}
		return doLoad;
	}

	private static boolean isHost(String host, String domain) {
		if (host == null) {
			return false;
		}
		String h = host.toLowerCase(Locale.ROOT);
		return h.equals(domain) || h.endsWith("." + domain);
	}

	public void cleanup() {
		if (file != null && file.exists()) {
			file.delete();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Swallows cleanup errors so super.finalize still runs.
		try {
			this.cleanup();
		} catch (Exception ex) {
		}
		finally{
		super.finalize();
		}
	}
}
