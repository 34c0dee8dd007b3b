/*
 * Parses the options every screen shares from one JSON object: four custom-ad fields, the AdMob
 * code, and a list of custom buttons, each with a nested action. ScreenDetails passes either the
 * server row or the stored json column, so fresh and cached screens are parsed alike. hasCustomAds
 * decides whether the ad fields can be used.
 */
package com.bralavik.core.type;

import com.bralavik.core.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Options of a screen as the server sends them: custom ads, the AdMob code and the custom buttons.
 * A null JSONObject gives empty options.
 */
public class ScreenOptionsBase {
	public String customAdsXml;
	public String customAdsXmlImageTag;
	public String customAdsXmlUrlTag;
	public int customAdsHeight;
	public String admobCode;
	/**
	 * Never null; empty when the screen has no custom buttons.
	 */
	public ArrayList<CustomElement> customElements;

	public ScreenOptionsBase(JSONObject json) {
		customAdsXml = Utils.getJsonStringVal(json, "customAdsXml");
		customAdsXmlImageTag = Utils.getJsonStringVal(json, "customAdsXmlImageTag");
		customAdsXmlUrlTag = Utils.getJsonStringVal(json, "customAdsXmlUrlTag");
		customAdsHeight = Utils.getJsonIntVal(json, "customAdsHeight");
		admobCode = Utils.getJsonStringVal(json, "admobCode");

		// The list is created before the array is looked up, so a JSON object without
		// customElements still leaves an empty list.
		customElements = new ArrayList<CustomElement>();
		JSONArray jElements = Utils.getJsonArrayVal(json, "customElements");
		if (jElements != null) {
			for (int i = 0; i < jElements.length(); i++) {
				// entries that are not objects are skipped
				JSONObject jElement = Utils.getJsonObjectVal(jElements, i);
				if (jElement != null) {
					customElements.add(new CustomElement(jElement));
				}
			}
		}
	}

	/**
	 * Custom ads need the feed url and both tag paths.
	 */
	public boolean hasCustomAds() {
		// All three must be non-empty; for example, a feed url with only the image tag gives
		// false. customAdsHeight is not checked.
		return !Utils.isEmpty(customAdsXml) && !Utils.isEmpty(customAdsXmlImageTag) && !Utils.isEmpty(customAdsXmlUrlTag);
	}

	/**
	 * A custom button shown in the action bar for the screen.
	 */
	public static class CustomElement {
		public String title;
		public String customIcon;
		public int widthDp;
		public int heightDp;
		/**
		 * Never null, even when the element has no action.
		 */
		public Action action;

		public CustomElement(JSONObject json) {
			title = Utils.getJsonStringVal(json, "title");
			customIcon = Utils.getJsonStringVal(json, "customIcon");
			widthDp = Utils.getJsonIntVal(json, "widthDp");
			heightDp = Utils.getJsonIntVal(json, "heightDp");
			action = new Action(Utils.getJsonObjectVal(json, "action"));
		}

		/**
		 * What a tap on the button runs: ttUrl, with the action object itself as its parameters.
		 */
		public static class Action {
			public String ttUrl;
			public JSONObject actionJson;

			public Action(JSONObject json) {
				ttUrl = Utils.getJsonStringVal(json, "ttUrl");
				// The whole object is kept, ttUrl included, so a handler can read any other keys;
				// it may be null when the element had no action object.
				actionJson = json;
			}
		}
	}
}
