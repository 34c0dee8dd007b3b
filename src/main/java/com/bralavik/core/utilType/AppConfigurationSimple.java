/*
 * Freezes another configuration into fields so that it can travel in a Parcel. The copy
 * constructor calls each getter of the source once, passing the given Context to the three that
 * take one. The overridden getters then return the stored values and ignore their Context. The
 * private Parcel constructor, reached through CREATOR, reads the fields back in exactly the order
 * writeToParcel writes them. mIsAppReadyToSubmit and mIsDevServer have no setters, so they always
 * keep the source's values.
 */
package com.bralavik.core.utilType;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A configuration held in plain values, so it can be passed to another activity in an Intent.
 * The copy constructor takes the values of any other configuration; the setters then change them.
 */
public class AppConfigurationSimple extends AppConfigurationBase implements Parcelable {

	private int mAppId;
	private boolean mIsAppReadyToSubmit;
	private boolean mIsDevServer;
	private String mAppTitle;
	private int mAppTitleColor;
	private int mAppTitleBgColor;
	private ABImage mAppSplashScreen;
	private ABImage mAppIcon;

	/**
	 * Required by Parcelable: the platform finds this static field by name to rebuild the object
	 * on the receiving side.
	 */
	public static final Parcelable.Creator<AppConfigurationSimple> CREATOR = new Parcelable.Creator<AppConfigurationSimple>() {
		public AppConfigurationSimple createFromParcel(Parcel in) {
			return new AppConfigurationSimple(in);
		}

		public AppConfigurationSimple[] newArray(int size) {
			return new AppConfigurationSimple[size];
		}
	};

	public AppConfigurationSimple(AppConfigurationBase caller, Context context) {
		mAppId = caller.getAppId();
		mIsAppReadyToSubmit = caller.isAppReadyToSubmit();
		mIsDevServer = caller.isDevServer();
		mAppTitle = caller.getAppTitle(context);
		mAppTitleColor = caller.getAppTitleColor(context);
		mAppTitleBgColor = caller.getAppTitleBgColor(context);
		// The images are held by reference; they are written with writeParcelable, so they must be
		// Parcelable themselves.
		mAppSplashScreen = caller.getAppSplashScreen();
		mAppIcon = caller.getAppIcon();
	}

	private AppConfigurationSimple(Parcel in) {
		// Read order must match writeToParcel.
		mAppId = in.readInt();
		// Booleans travel as ints, 1 or 0, because writeToParcel writes them that way; any
		// non-zero value reads as true.
		mIsAppReadyToSubmit = in.readInt() != 0;
		mIsDevServer = in.readInt() != 0;
		mAppTitle = in.readString();
		mAppTitleColor = in.readInt();
		mAppTitleBgColor = in.readInt();
		// The ABImage class loader is passed so that the nested object's class can be found while
		// unparcelling.
		mAppSplashScreen = in.readParcelable(ABImage.class.getClassLoader());
		mAppIcon = in.readParcelable(ABImage.class.getClassLoader());
	}

	public void setAppId(int appId) {
		mAppId = appId;
	}

	public void setAppTitle(String appTitle) {
		mAppTitle = appTitle;
	}

	public void setAppTitleColor(int appTitleColor) {
		mAppTitleColor = appTitleColor;
	}

	public void setAppTitleBgColor(int appTitleBgColor) {
		mAppTitleBgColor = appTitleBgColor;
	}

	public void setAppSplashScreen(ABImage appSplashScreen) {
		mAppSplashScreen = appSplashScreen;
	}

	public void setAppIcon(ABImage appIcon) {
		mAppIcon = appIcon;
	}

	@Override
	public int getAppId() {
		return mAppId;
	}

	@Override
	public boolean isAppReadyToSubmit() {
		return mIsAppReadyToSubmit;
	}

	@Override
	public boolean isDevServer() {
		return mIsDevServer;
	}

	@Override
	public String getAppTitle(Context context) {
		return mAppTitle;
	}

	@Override
	public int getAppTitleColor(Context context) {
		return mAppTitleColor;
	}

	@Override
	public int getAppTitleBgColor(Context context) {
		return mAppTitleBgColor;
	}

	@Override
	public ABImage getAppSplashScreen() {
		return mAppSplashScreen;
	}

	@Override
	public ABImage getAppIcon() {
		return mAppIcon;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mAppId);
		out.writeInt(mIsAppReadyToSubmit ? 1 : 0);
		out.writeInt(mIsDevServer ? 1 : 0);
		out.writeString(mAppTitle);
		out.writeInt(mAppTitleColor);
		out.writeInt(mAppTitleBgColor);
		out.writeParcelable(mAppSplashScreen, flags);
		out.writeParcelable(mAppIcon, flags);
	}
}
