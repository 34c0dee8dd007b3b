/*
 * Parses the toolbar options JSON into three list strings, kept as sent, and a list of TagDetails
 * with one entry per object in the tags array. Non-object entries and a missing array are skipped.
 */
package com.bralavik.core.utilType;

import com.bralavik.core.type.TagDetails;
import com.bralavik.core.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The toolbar options the page sends through oABAndroidHTML5.setToolbarOptions(json). Tags and tag
 * groups are comma-separated and pipe-separated lists, as TagHelper reads them.
 */
public class ToolbarOptions {

	public String selectedTags;
	public String availableTags;
	public String availableTagGroups;
	/** Never null; empty when the JSON has no tags. */
	public ArrayList<TagDetails> tags = new ArrayList<TagDetails>();

	public ToolbarOptions(JSONObject json) {
		selectedTags = Utils.getJsonStringVal(json, "selectedTags");
		availableTags = Utils.getJsonStringVal(json, "availableTags");
		availableTagGroups = Utils.getJsonStringVal(json, "availableTagGroups");

		JSONArray jTags = Utils.getJsonArrayVal(json, "tags");
		if (jTags != null) {
			for (int i = 0; i < jTags.length(); i++) {
				// Uses the same skipping rule as ScreenOptionsBase's custom elements: only object
				// entries become tags.
				JSONObject jTag = Utils.getJsonObjectVal(jTags, i);
				if (jTag != null) {
					tags.add(new TagDetails(jTag));
				}
			}
		}
	}
}
