/*
 * A plain request holder; drillDownUrl stays null unless a caller sets it.
 */
package com.bralavik.core.db;

/**
 * What ScreenContentDownloader asks the server for: the screen (or app) id and, optionally, a
 * drill down url.
 */
public class ScreenContentRequest {
	public int screenId;
	public String drillDownUrl;

	public ScreenContentRequest(int screenId) {
		this.screenId = screenId;
	}
}
