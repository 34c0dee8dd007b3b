/*
 * Builds the main screen from the app configuration that the subclass supplies. onCreate sets up
 * the action bar, the helpers, the ads and the WebViewWrapper, then fetches the start page on a
 * background thread. Once the page is shown, the top-level screens come from the database or a
 * download and go to MenuHelper, and the first screen's buttons and ads are applied. Work that
 * starts on other threads, in the page or in the helpers (a screen to show, toolbar options, a
 * finished page, a menu refresh) reaches the activity as a message to BralaVikWrapperHandler and
 * is applied on the UI thread. onCreateOptionsMenu rebuilds the whole menu from this shared state
 * each time the menu is invalidated.
 */
package com.bralavik.core;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.bralavik.core.activityHelper.ABDrawables;
import com.bralavik.core.activityHelper.CustomScreenButtons;
import com.bralavik.core.ads.AdsAdmob;
import com.bralavik.core.ads.AdsCustom;
import com.bralavik.core.audioPlayer.ABAudioPlayer;
import com.bralavik.core.dataAccess.TagHelper;
import com.bralavik.core.db.DbHelper;
import com.bralavik.core.db.ScreenContentDownloader;
import com.bralavik.core.db.ScreenContentRequest;
import com.bralavik.core.db.ScreenDatasource;
import com.bralavik.core.type.ScreenDetails;
import com.bralavik.core.type.ScreenMeta;
import com.bralavik.core.utilType.ABActivityBase;
import com.bralavik.core.utilType.ABImage;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utilType.AppConfigurationSimple;
import com.bralavik.core.utilType.ToolbarOptions;
import com.bralavik.core.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

/**
 * The main screen of an app: the start page in a WebViewWrapper, the app's tabs, per-screen
 * buttons, tags and ads in the action bar, all as the app's configuration says.
 */
public abstract class AppActivityBase extends ABActivityBase {
	/**
	 * These fixed ids for the tab submenu, reload and settings are kept below the helpers' ranges
	 * so they never clash with helper items.
	 */
	private static final int MENU_ID_TABS = 1;
	private static final int MENU_ID_RELOAD = 2;
	private static final int MENU_ID_SETTINGS = 3;
	// each helper owns a range of item ids, starting at these
	private static final int MENU_ID_TABS_START = 100;
	/**
	 * The ranges are 100 apart, so ids stay distinct only while each helper uses fewer than 100 of
	 * them.
	 */
	private static final int MENU_ID_CUSTOM_BUTTONS_START = 200;
	private static final int MENU_ID_TAGS_START = 300;
	// while tag icons are downloading, the menu is rebuilt after this delay
	private static final int TAGS_PENDING_INVALIDATE_MS = 500;

	/**
	 * Set first in onCreate; initActionBar, every helper and the WebView read it, so it must be
	 * assigned before any of them.
	 */
	private AppConfigurationBase mAppConfiguration;
	private ABDrawables mDrawables;
	private BralaVikWrapperHandler mUiHandler;
	private BralaVikHelper mBralaVikHelper;
	private LoadingDialog mLoadingDialog;
	private MenuHelper mMenuHelper;
	private CustomScreenButtons mCustomScreenButtons;
	private TagHelper mTagHelper;
	/**
	 * Null until the page first reports its toolbar options; until then tags are left out of the
	 * menu and tag taps are not handled.
	 */
	private ToolbarOptions mToolbarOptions = null;
	private AdsCustom mAdsCustom = null;
	private AdsAdmob mAdsAdmob = null;
	private WebViewWrapper mWebView;
	private ImageView mSplashImage;
	/**
	 * Reads and writes the stored screen list and its expiry meta row for loadTabs.
	 */
	private ScreenDatasource mScreenDatasource = new ScreenDatasource();

	public abstract AppConfigurationBase getAppConfiguration();

	/**
	 * A subclass may override this to supply its own view for the title image; the default is a
	 * plain ImageView.
	 */
	protected ImageView getTitleBarImageView() {
		return new ImageView(this);
	}

	@Override
	protected String getLogTag() {
		return "AppActivityBase";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come first, because initActionBar, the helpers and the WebView all read
		// mAppConfiguration.
		mAppConfiguration = getAppConfiguration();
		Utils.setDebugLoggingEnable(mAppConfiguration.isLoggingEnabled());
		Utils.setWarningLoggingEnable(mAppConfiguration.isLoggingEnabled());
		Utils.setErrorLoggingEnable(mAppConfiguration.isLoggingEnabled());
		mDrawables = new ABDrawables(mAppConfiguration.getTheme());

		if (!mAppConfiguration.allowRotate()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The layout must be set before findViewById and before the action bar is configured.
		setContentView(R.layout.app_activity);
		initActionBar();

		// The handler is created on the UI thread, so every message it receives is handled there;
		// the menu helper, the custom buttons and the WebView all share it.
		mUiHandler = new BralaVikWrapperHandler(this);
		mLoadingDialog = new LoadingDialog(this);
		mBralaVikHelper = new BralaVikHelper(this, mAppConfiguration);
		mBralaVikHelper.setAudioPlayer(new ABAudioPlayer(this));
		mMenuHelper = new MenuHelper(mUiHandler, mAppConfiguration, BralaVikWrapperHandler.MSG_SHOW_SCREEN, BralaVikWrapperHandler.MSG_INVALIDATE_MENU);
		mCustomScreenButtons = new CustomScreenButtons(mUiHandler, this, mAppConfiguration, mBralaVikHelper, mLoadingDialog);
		mTagHelper = new TagHelper(mAppConfiguration);

		// At most one ad provider is created; with any other ad type both stay null and
		// showScreenOptions and onDestroy skip ads.
		if (mAppConfiguration.getAdType() == AppConfigurationBase.AdType.CUSTOM) {
			mAdsCustom = new AdsCustom(this, R.id.adPlaceHolder, mAppConfiguration.serveLiveAds(), mAppConfiguration);
		} else if (mAppConfiguration.getAdType() == AppConfigurationBase.AdType.ADMOB) {
			mAdsAdmob = new AdsAdmob(this, R.id.adPlaceHolder, mAppConfiguration.serveLiveAds(), mAppConfiguration);
		}

		// the splash covers the page until the first page has loaded
		mSplashImage = (ImageView) findViewById(R.id.splashImage);
		mAppConfiguration.getAppSplashScreen().populateImageView(mSplashImage, ABImage.CacheMethod.NONE);

		mWebView = (WebViewWrapper) findViewById(R.id.webView);
		if (mAppConfiguration.disableHwAcceleration()) {
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// initialize installs the JavaScript bridge and the WebViewClient, so it must run before
		// any page is loaded.
		mWebView.initialize(mAppConfiguration, mBralaVikHelper, mLoadingDialog, mUiHandler);

		// The result is only logged; the start page is loaded without waiting for this to finish.
		new InitializeWebViews().initialize(this, mAppConfiguration, false, new InitializeWebViews.WebViewInitializationFinishedListener() {
			@Override
			public void webViewInitializationFinished(boolean state) {
				logMsg("WebView storage initialized, success=" + state);
			}
		});

		// an app opened without its disk cache gets a full reload
		loadStartPage(!getIntent().getBooleanExtra(AppActivityFromConfig.BUNDLE_KEY_USE_DISK_CACHE, true));
	}

	/**
	 * Colours the title text and the bar background from the configuration; a title image, when
	 * given, is shown in place of the text title.
	 */
	private void initActionBar() {
		final ActionBar actionBar = getSupportActionBar();

		SpannableString title = new SpannableString(mAppConfiguration.getAppTitle(this));
		title.setSpan(new ForegroundColorSpan(mAppConfiguration.getAppTitleColor(this)), 0, title.length(), 0);
		actionBar.setTitle(title);
		actionBar.setBackgroundDrawable(new ColorDrawable(mAppConfiguration.getAppTitleBgColor(this)));

		ABImage titleImage = mAppConfiguration.getAppTitleImage();
		if (titleImage != null) {
			ImageView titleImageView = getTitleBarImageView();
			titleImage.populateImageView(titleImageView, ABImage.CacheMethod.NONE);
			actionBar.setCustomView(titleImageView);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
		}

		// The icon is fetched asynchronously and set only if the fetch succeeds; until then the
		// bar keeps its default icon.
		actionBar.setDisplayShowHomeEnabled(mAppConfiguration.showActionBarIcon());
		if (mAppConfiguration.showActionBarIcon()) {
			mAppConfiguration.getAppIcon().getDrawable(this, ABImage.CacheMethod.NONE, null, new ABImage.OnGetDrawableCompleteListener() {
				@Override
				public void onComplete(Drawable downLoadedDrawable, boolean success) {
					if (success) {
						actionBar.setIcon(downLoadedDrawable);
					}
				}
			});
		}
	}

	/**
	 * startUrl is read on the UI thread and the page is fetched on the thread pool; onPostExecute
	 * runs back on the UI thread, where the WebView may be touched. performFullReload is passed
	 * through to getStartPage unchanged.
	 */
	private void loadStartPage(final boolean performFullReload) {
		final String startUrl = mBralaVikHelper.getStartPageUrl();

		new AsyncTask<Void, Void, BralaVikHelper.StartPageAppResult>() {
			@Override
			protected BralaVikHelper.StartPageAppResult doInBackground(Void... params) {
				return mBralaVikHelper.getStartPage(startUrl, performFullReload);
			}

			@Override
			protected void onPostExecute(BralaVikHelper.StartPageAppResult result) {
				if (result.isValid()) {
					// Loading the HTML with startUrl as its base URL lets the page's relative
					// links and scripts resolve against that URL.
					mWebView.loadDataWithBaseURL(startUrl, result.startPageHtml, "text/html", "UTF-8", null);
					// Tabs are loaded only after a valid start page, so a failed start page leaves
					// the menu without tabs.
					loadTabs();
				} else {
					Utils.showErrorAlert(AppActivityBase.this, R.string.errorOcurredLoadingData);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The app's top-level screens come from the DB while their meta row has not expired, else from
	 * the server, and are then stored for next time.
	 */
	private void loadTabs() {
		final int appId = mAppConfiguration.getAppId();
		final SQLiteDatabase db = DbHelper.getDbHelper(this).getWritableDatabase();
		final ScreenMeta meta = mScreenDatasource.getScreenMeta(db, appId, null);

		// The stored screens are used only while the meta row has an expiry later than now; a
		// missing row or a missing expiry counts as expired.
		if (meta != null && meta.subscreens_expire_on != null && meta.subscreens_expire_on.after(new Date())) {
			setTabs(getScreensFromDb(db, appId));
			return;
		}

		new ScreenContentDownloader().download(this, mAppConfiguration, new ScreenContentRequest(appId), new ScreenContentDownloader.OnCompleteListener() {
			@Override
			public void onComplete(ArrayList<ScreenDetails> screens, int cacheAgeSeconds) {
				// A null list means the download gave nothing; with no stored meta either, no tabs
				// are set and the tab submenu stays out of the menu.
				if (screens != null) {
					// The old children are deleted before the inserts so that screens the server
					// no longer sends do not stay in the database.
					mScreenDatasource.deleteScreenChildren(db, appId, null);
					for (int i = 0; i < screens.size(); i++) {
						mScreenDatasource.insert(db, appId, null, screens.get(i));
					}
					// The meta row read above is reused when there was one, so the write below
					// becomes an update rather than a second insert.
					ScreenMeta appMeta = (meta != null) ? meta : new ScreenMeta();
					// The new expiry is now plus cacheAgeSeconds; with 3600, for example, loadTabs
					// uses the stored screens instead of downloading for the next hour.
					appMeta.subscreens_expire_on = Utils.addSeconds(new Date(), cacheAgeSeconds);
					if (meta != null) {
						mScreenDatasource.updateMeta(db, appId, appMeta);
					} else {
						mScreenDatasource.insertMeta(db, appId, appMeta);
					}
					setTabs(screens);
				} else if (meta != null) {
					// the server could not be reached, the expired copy is better than nothing
					setTabs(getScreensFromDb(db, appId));
				}
			}
		});
	}

	/**
	 * The cursor must already be on its first row, because the loop reads before it moves; an
	 * empty result gives an empty list.
	 */
	private ArrayList<ScreenDetails> getScreensFromDb(SQLiteDatabase db, int appId) {
		ArrayList<ScreenDetails> screens = new ArrayList<ScreenDetails>();
		Cursor cur = mScreenDatasource.getScreens(db, appId, null);
		while (!cur.isAfterLast()) {
			screens.add(new ScreenDetails(cur));
			cur.moveToNext();
		}
		cur.close();
		return screens;
	}

	private void setTabs(ArrayList<ScreenDetails> screens) {
		mMenuHelper.setItems(this, screens);
		// the start page is the first screen, so only its buttons and ads are applied
		if (mMenuHelper.getFirstScreen() != null) {
			showScreenOptions(mMenuHelper.getFirstScreen());
		}
	}

	/**
	 * Runs for MSG_SHOW_SCREEN, the message id that MenuHelper was given at construction: the page
	 * switches screens through JavaScript, then the screen's buttons and ads follow.
	 */
	private void showScreen(ScreenDetails screen) {
		mWebView.showScreen(screen);
		showScreenOptions(screen);
	}

	/**
	 * Replaces the custom buttons with this screen's own and passes the screen to whichever ad
	 * provider exists.
	 */
	private void showScreenOptions(ScreenDetails screen) {
		mCustomScreenButtons.setScreenButtons(screen.customElements);
		if (mAdsCustom != null) {
			mAdsCustom.showAds(screen);
		}
		if (mAdsAdmob != null) {
			mAdsAdmob.showAds(screen.admobCode);
		}
	}

	/**
	 * Runs on the UI thread through MSG_TOOLBAR_OPTIONS; invalidating the menu makes
	 * onCreateOptionsMenu rebuild it with the new tags.
	 */
	private void setToolbarOptions(ToolbarOptions toolbarOptions) {
		mToolbarOptions = toolbarOptions;
		mTagHelper.setTags(this, toolbarOptions.tags);
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mMenuHelper.getFirstScreen() != null) {
			// The submenu takes the current tab's title, so switching tabs needs an invalidate
			// before the title changes.
			String subMenuTitle = mMenuHelper.getCurrentItemDetails().tab_title;
			SubMenu subMenu = menu.addSubMenu(Menu.NONE, MENU_ID_TABS, Menu.NONE, subMenuTitle);
			subMenu.setIcon(mDrawables.getMenuWithArrow());
			subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			mMenuHelper.populateSubMenuItems(subMenu, MENU_ID_TABS_START);
		}

		mCustomScreenButtons.populateMenuItems(menu, MENU_ID_CUSTOM_BUTTONS_START);

		if (mToolbarOptions != null) {
			mTagHelper.populateMenuItems(menu, MENU_ID_TAGS_START, mToolbarOptions.availableTags, mToolbarOptions.availableTagGroups, mToolbarOptions.selectedTags);
			// While tag icons are still downloading, a delayed MSG_INVALIDATE_MENU rebuilds the
			// menu after 500 ms; each rebuild checks again, so this repeats until tagsReady
			// returns true.
			if (!mTagHelper.tagsReady()) {
				mUiHandler.sendEmptyMessageDelayed(BralaVikWrapperHandler.MSG_INVALIDATE_MENU, TAGS_PENDING_INVALIDATE_MS);
			}
		}

		// The reload item appears if either flag is set; what a tap on it does depends on
		// showFullRefreshOption alone.
		if (mAppConfiguration.showReloadOnActionBar() || mAppConfiguration.showFullRefreshOption()) {
			menu.add(Menu.NONE, MENU_ID_RELOAD, Menu.NONE, R.string.menu_reload)
					.setIcon(mDrawables.getRefreshButton())
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		if (mAppConfiguration.showSettingsMenu()) {
			menu.add(Menu.NONE, MENU_ID_SETTINGS, Menu.NONE, R.string.menu_settings);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// The tab and custom-button helpers are asked first, in that order; each returns true when
		// it has handled the id, and then nothing else runs.
		if (mMenuHelper.onOptionsItemSelected(itemId) || mCustomScreenButtons.onOptionsItemSelected(itemId)) {
			return true;
		}
		// Tags are handled only once toolbar options exist, and the tag helper gets mWebView so it
		// can call into the page.
		if (mToolbarOptions != null && mTagHelper.onOptionsItemSelected(itemId, mWebView, mToolbarOptions)) {
			// the tapped tag changes its selected icon
			supportInvalidateOptionsMenu();
			return true;
		}

		if (itemId == MENU_ID_RELOAD) {
			// A full refresh clears the menu, static and tag caches first, so the reload that
			// follows fetches everything again.
			if (mAppConfiguration.showFullRefreshOption()) {
				mMenuHelper.clearCachedData(this);
				MenuHelper.clearCache();
				mTagHelper.clearCachedData(this);
			}
			loadStartPage(true);
			return true;
		} else if (itemId == MENU_ID_SETTINGS) {
			Intent intent = new Intent(this, SettingsActivity.class);
			// The settings screen gets an AppConfigurationSimple built from the current
			// configuration.
			intent.putExtra(SettingsActivity.BUNDLE_KEY_APP_CONFIGURATION, new AppConfigurationSimple(mAppConfiguration, this));
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// The ad providers are torn down before the activity itself is destroyed.
		if (mAdsCustom != null) {
			mAdsCustom.onDestroy();
		}
		if (mAdsAdmob != null) {
			mAdsAdmob.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Static and weakly referenced, as DialogWithWebPage.UiHandler, so a queued message does not
	 * keep the activity reachable.
	 */
	public static class BralaVikWrapperHandler extends Handler {
		/**
		 * Message ids for the four things this handler applies: a menu refresh, a screen switch,
		 * new toolbar options and a finished page.
		 */
		public static final int MSG_INVALIDATE_MENU = 17;
		public static final int MSG_SHOW_SCREEN = 18;
		public static final int MSG_TOOLBAR_OPTIONS = 19;
		public static final int MSG_PAGE_FINISHED = 20;
		private WeakReference<AppActivityBase> mActivity;

		BralaVikWrapperHandler(AppActivityBase activity) {
			mActivity = new WeakReference<AppActivityBase>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AppActivityBase activity = mActivity.get();

			// Messages that arrive after the activity was collected are dropped.
			if (activity != null) {
				switch (msg.what) {
					case MSG_INVALIDATE_MENU:
						activity.supportInvalidateOptionsMenu();
						break;
					case MSG_SHOW_SCREEN:
						activity.showScreen((ScreenDetails) msg.obj);
						break;
					case MSG_TOOLBAR_OPTIONS:
						activity.setToolbarOptions((ToolbarOptions) msg.obj);
						break;
					case MSG_PAGE_FINISHED:
						// The first finished page removes the splash; later pages set GONE again,
						// which has no further effect.
						activity.mSplashImage.setVisibility(View.GONE);
						break;
				}
			}

			super.handleMessage(msg);
		}
	}
}
