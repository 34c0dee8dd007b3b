/*
 * One tag parsed from an entry of the toolbar options' tags array: its name, its two image urls
 * and its group. Only the strings come from JSON; the drawables start as null.
 */
package com.bralavik.core.type;

import android.graphics.drawable.Drawable;

import com.bralavik.core.utils.Utils;

import org.json.JSONObject;

/**
 * A tag button of the toolbar. The drawables are set once the images are downloaded.
 */
public class TagDetails {
	public String tag;
	public String selectedImage;
	public String unselectedImage;
	public String selectedTagGroup;
	public Drawable selectedImageDrawable;
	public Drawable unselectedImageDrawable;

	public TagDetails(JSONObject json) {
		tag = Utils.getJsonStringVal(json, "tag");
		selectedImage = Utils.getJsonStringVal(json, "selectedImage");
		unselectedImage = Utils.getJsonStringVal(json, "unselectedImage");
		selectedTagGroup = Utils.getJsonStringVal(json, "selectedTagGroup");
	}
}
