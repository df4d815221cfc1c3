/*
 * Shows the web portal in a full-screen WebView with JavaScript on, and sends every navigation
 * through Z35WebViewClient, which keeps a downloaded PDF on disk until onDestroy has it removed.
 */
package de.cyveren.bkkATUGesundheitMobile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class Z35Activity extends Activity {
	private WebView webview;
	private Z35WebViewClient webClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.webview = new WebView(this);
		this.webClient = new Z35WebViewClient();
		this.webview.setWebViewClient(this.webClient);
		this.webview.getSettings().setJavaScriptEnabled(true);
		this.webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		this.setContentView(this.webview);
		this.webview.loadUrl("https://app.healthportal.example");
	}

	/**
	 * The null check covers a destroy that comes before onCreate assigned the client.
	 */
	public void onDestroy() {
		if (this.webClient != null) {
			this.webClient.cleanup();
		}
		super.onDestroy();
	}

}
