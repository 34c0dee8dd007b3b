/*
 * Builds and shows an alert dialog around a WebView that loads the given URL. The progress bar is
 * hidden when the page finishes, and a load error shows an error message and dismisses the dialog.
 * Console output from the page goes to the warning log. Page script closes the dialog indirectly:
 * JsInterface posts a message to UiHandler, which calls closeDialog on the thread the handler was
 * created on.
 */
package com.bralavik.core.activityHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bralavik.core.BralaVikHelper;
import com.bralavik.core.R;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Shows a URL in an alert dialog that holds a WebView. Link loads are first offered to
 * BralaVikHelper.handleCustomUrl, and the page can close the dialog through the JavaScript bridge.
 */
public class DialogWithWebPage extends ABBase {
	/**
	 * Returned by isLoggingEnabled to switch the logWarning and logError calls below.
	 */
	private static final boolean DEBUG_LOGGING_ENABLED = true;

	private Activity mActivity;
	private BralaVikHelper mBralaVikHelper;
	/**
	 * Replaced on each show call, so closeDialog and the WebView callbacks act on the dialog
	 * created last.
	 */
	private AlertDialog mAlertDialog;
	/**
	 * Created once per instance and shared with every JsInterface that show registers.
	 */
	private UiHandler mUiHandler;

	public DialogWithWebPage(Activity activity, BralaVikHelper bralaVikHelper) {
		mActivity = activity;
		mBralaVikHelper = bralaVikHelper;
		mUiHandler = new UiHandler(this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void show(String url) {
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// With a non-null parent, the two-argument inflate attaches the inflated view to that
		// parent and returns the parent, so the WebView and progress bar are looked up inside
		// whatever view is returned here.
		final ViewGroup layout = (ViewGroup) inflater.inflate(
				R.layout.dialog_web_page,
				(ViewGroup) mActivity.findViewById(R.id.layout_root));

		final WebView webview = (WebView) layout.findViewById(R.id.webView);
		final ProgressBar progressBar = (ProgressBar) layout
				.findViewById(R.id.progressBar);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(layout);

		// Created before the WebView callbacks are set, so they find it non-null, and shown only
		// after loadUrl has been called.
		mAlertDialog = builder.create();

		// The page can call oABAndroidHTML5.closeDialog() to close this dialog
		// (only registered where the platform limits the bridge to annotated methods)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			JsInterface jsInterface = new JsInterface(mUiHandler);
			webview.addJavascriptInterface(jsInterface, "oABAndroidHTML5");
		}

		// Needed both for the page's own scripts and for the bridge registered above.
		webview.getSettings().setJavaScriptEnabled(true);

		webview.setWebChromeClient(new WebChromeClient() {
			public boolean onConsoleMessage(ConsoleMessage cm) {
				logWarning("[onConsoleMessage] " + cm.message() + " -- From line "
				                     + cm.lineNumber() + " of "
				                     + cm.sourceId() );
				// Returning true marks the console message as handled, so the WebView does not
				// report it any further.
				return true;
			}
		});

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (progressBar != null) {
					// Callbacks can arrive after the dialog has been dismissed, and then the
					// progress bar is left unchanged.
					if (mAlertDialog == null || mAlertDialog.isShowing() == false) {
						return;
					}
					progressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
			                            String description, String failingUrl) {
				logError("onReceivedError, errorCode="
						+ errorCode + ", description:" + description
						+ ", failingUrl:" + failingUrl);
				if (progressBar != null) {
					if (mAlertDialog == null || mAlertDialog.isShowing() == false) {
						return;
					}

					progressBar.setVisibility(View.GONE);

					// The error is shown and the dialog is dismissed only while the dialog is
					// still showing; otherwise only the log entry above is written.
					Utils.showError(mActivity, R.string.errorOcurredLoadingData);
					mAlertDialog.dismiss();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true makes the WebView skip the load, so URLs that handleCustomUrl
				// claims never open in the dialog; false lets the WebView load them itself.
				return mBralaVikHelper.handleCustomUrl(url);
			}
		});

		webview.loadUrl(url);

		mAlertDialog.show();
	}

	/**
	 * Reached only through UiHandler, and the isShowing check makes a repeated close call from the
	 * page do nothing.
	 */
	private void closeDialog() {
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
	}

	/**
	 * Page script calls this on a WebView background thread, so it only posts a message instead of
	 * touching the dialog.
	 */
	public class JsInterface {
		private UiHandler mUiHandler;

		public JsInterface(UiHandler uiHandler) {
			mUiHandler = uiHandler;
		}

		@JavascriptInterface
		public void closeDialog() {
			Message msg = new Message();
			msg.what = UiHandler.MSG_CLOSE_DIALOG;
			mUiHandler.sendMessage(msg);
		}
	}

	/**
	 * Being static, it holds no implicit reference to the outer object, and the weak reference
	 * lets that object be collected while messages are still queued; a message that arrives
	 * afterwards is ignored.
	 */
	public static class UiHandler extends Handler {
		public static final int MSG_CLOSE_DIALOG = 1;
		private WeakReference<DialogWithWebPage> mDialog;

		UiHandler(DialogWithWebPage dialog) {
			mDialog = new WeakReference<DialogWithWebPage>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			DialogWithWebPage dialog = mDialog.get();

			if (dialog != null) {
				switch (msg.what) {
					case MSG_CLOSE_DIALOG:
						dialog.closeDialog();
						break;
				}
			}

			super.handleMessage(msg);
		}
	}

	@Override
	protected String getLogTag() {
		return "DialogWithWebPage";
	}

	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}
}
