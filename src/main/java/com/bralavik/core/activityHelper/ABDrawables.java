/*
 * Maps a light or dark theme to the matching drawable resource id for each menu and navigation
 * button icon. Each getter returns the plain resource for DARK and the "_light" resource for
 * LIGHT.
 */
package com.bralavik.core.activityHelper;

import com.bralavik.core.R;
import com.bralavik.core.utilType.ABBase;

/**
 * Class that contains draw-able resources for dark and light themed screens
 */
public class ABDrawables extends ABBase {
	private final static boolean DEBUG_LOGGING_ENABLED = false;
	
	/**
	 * MenuHelper reads this enum from the app configuration to decide whether to request the tab
	 * version of menu icons.
	 */
	public enum Theme { LIGHT, DARK }
	
	private Theme mTheme;
	
	public ABDrawables(Theme theme) {
		this.mTheme = theme;
		// A null theme falls back to DARK, so the getters never see a null mTheme.
		if (theme == null) {
			this.mTheme = Theme.DARK;
		}
	}

	public int getMenuWithArrow() {
		return (mTheme == Theme.DARK) ? R.drawable.ic_menu_with_arrow : R.drawable.ic_menu_with_arrow_light;
	}
	
	public int getShare() {
		return (mTheme == Theme.DARK) ? R.drawable.ic_share : R.drawable.ic_share_light;
	}

	public int getMap() {
		return (mTheme == Theme.DARK) ? R.drawable.ic_map : R.drawable.ic_map_light;
	}

	
	public int getBackButton() {
		return (mTheme == Theme.DARK) ? R.drawable.back_button : R.drawable.back_button_light;
	}

	public int getFontDownButton() {
		return (mTheme == Theme.DARK) ? R.drawable.fontdown_button : R.drawable.fontdown_button_light;
	}

	public int getFontUpButton() {
		return (mTheme == Theme.DARK) ? R.drawable.fontup_button : R.drawable.fontup_button_light;
	}

	public int getForwardButton() {
		return (mTheme == Theme.DARK) ? R.drawable.forward_button : R.drawable.forward_button_light;
	}

	public int getRefreshButton() {
		return (mTheme == Theme.DARK) ? R.drawable.refresh_button : R.drawable.refresh_button_light;
	}

	public int getStopButton() {
		return (mTheme == Theme.DARK) ? R.drawable.stop_button : R.drawable.stop_button_light;
	}
	
	@Override
	protected String getLogTag() {
		return "ABDrawables";
	}

	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}
}
