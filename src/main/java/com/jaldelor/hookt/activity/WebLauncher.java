/*
 * Hosts a web game page in a WebView, and the page needs a token from the background service.
 * After the service connects, a token request is sent. Its reply stores the token and loads the
 * page URL with the token as a query parameter, and the refresh menu item reloads that same URL.
 * Lifecycle events are forwarded to the page's AG JavaScript object: appear on resume, disappear
 * on pause, and on resume any notification data carried by the launching intent. Back walks the
 * WebView history before leaving the screen.
 */
package com.jaldelor.hookt.activity;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.util.airGMessage;

import java.util.Timer;

public class WebLauncher extends BaseActivity {

	private static final String LOG_TAG = "AIR_GAMES_LOG";
	private WebView mWebView;
	private Handler mHandler = new Handler();
	private boolean mPingOK = true;
	private static final int initialDelay = 1000 * 20;
	private static final int pingInterval = 1000 * 3;
	private Timer timer = null;
	private String mToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_launcher);
		
		mWebView = (WebView) findViewById(R.id.webview);
		// Setting a client makes link navigation go through AirGamesWebClient instead of the
		// platform default.
		mWebView.setWebViewClient(new AirGamesWebClient());
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		WebSettings mWebSettings = mWebView.getSettings();
		// JavaScript must be on, because the javascript: URLs sent in onResume, onPause and
		// handleNotifications call into the page.
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mWebSettings.setAppCacheEnabled(true);
		mWebSettings.setDatabaseEnabled(true);
		mWebSettings.setDatabasePath("/data/data/com.jaldelor.hookt/airGames");
		mWebSettings.setBuiltInZoomControls(true);
		mWebSettings.setDomStorageEnabled(true);
		mWebSettings.setUseWideViewPort(true);
		mWebSettings.setLoadWithOverviewMode(true);
	}

	@Override
	public boolean onServiceConnected(ComponentName name, IBinder service,
			boolean registerMessenger) {
		if (!super.onServiceConnected(name, service, registerMessenger)) {
			return false;
		}

		// The page needs a token, so one is requested only when none is held yet. The
		// BG_APP_MSG_GET_GAME_TOKEN reply stores it and loads the page.
		if (null == mToken) {
			AppHelper.sendMessage(mBaseActivityHelper,
					GlobalMessage.BG_APP_MSG_GET_GAME_TOKEN, null);
		}
		return true;
	}

	@Override
	public void initHeader() {
		super.initHeader();
		mBaseActivityHelper.setHeaderTitleImage(R.drawable.header_logo);
	}

	@Override
	public boolean handleIncomingMessage(airGMessage message, Bundle messageData) {
		switch (message.getType()) {
		case GlobalMessage.BG_APP_MSG_GET_GAME_TOKEN:
			// mToken has to be set before loadPage runs, since loadPage appends it to the URL. A
			// held token also makes later service connections skip a new request.
			mToken = messageData.getString("token");
			loadPage();
			return true;

		default:
			return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.web_launcher, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuRefresh:
			loadPage();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	final class AirGamesWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Toast.makeText(
					WebLauncher.this,
					"shouldOverrideUrlLoading: Wants to load:"
							+ url, Toast.LENGTH_LONG)
					.show();
			// Returning false lets the WebView load the URL itself, so navigation stays in this
			// view. The toast only reports the URL.
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			url.contains(".html");
			super.onLoadResource(view, url);
		}
	}

	private void loadPage() {
		// The earlier Timer is cancelled before being replaced, so each reload holds at most one,
		// and onDestroy cancels the last one.
		if (null != timer) {
			timer.cancel();
		}
		timer = new Timer();

		// For example, token abc gives the configured base URL followed by ?hookt=1&agToken=abc.
		mWebView.loadUrl(airGConfig.getAirGamesUrl() + "?hookt=1&agToken=" + mToken);
	}

	@Override
	public void onDestroy() {
		if (null != timer) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Tells the page it is visible again. handleNotifications then delivers any pending
		// notification after this call.
		mWebView.loadUrl("javascript:AG.viewDidAppear();");
		
		handleNotifications();
	}

	@Override
	public void onPause() {
		super.onPause();
		mWebView.loadUrl("javascript:AG.viewDidDisappear();");
	}

	@Override
	public boolean onBackKeyPressed() {
		Log.d(LOG_TAG, "onBackPressed Called");
		// Back first walks the WebView's history and leaves the screen only when none remains. With
		// no history it reports what the parent did with the key.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			return super.onBackKeyPressed();
		}
		return true;
	}

	private void handleNotifications() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("gameData")) {
				String gameData = extras.getString("gameData");
				int gamesAction = extras.getInt("gamesAction");
				// escape the data for use inside a single-quoted JavaScript string
				if (gameData != null) {
					gameData = gameData.replace("\\", "\\\\").replace("'", "\\'")
							.replace("\n", "\\n").replace("\r", "\\r");
				}
				// gamesAction reads as 0 when the intent lacks that key. Both values are passed as
				// single-quoted strings to the page.
				mWebView.loadUrl("javascript:AG.notificationEvent('" + gamesAction + "','" + gameData + "');");
				// Removing the extra makes the notification fire once, because later resumes of
				// the same intent find no gameData key.
				getIntent().removeExtra("gameData");
			}
		}
	}
}
