/*
 * Fetches a screen's content from the server and passes the parsed screens, with a cache age read
 * from a response header, to a listener. download checks connectivity, builds the request URL from
 * the screen id and an optional drill-down URL, and hands the request to the shared file
 * downloader. Its callback reads the header, unwraps the JSON result envelope and then parses the
 * screen list. A non-null listener is called when there is no connection and on both outcomes of
 * the download.
 */
package com.bralavik.core.db;

import android.content.Context;

import com.bralavik.core.type.ScreenDetails;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.ABParsedJsonResult;
import com.bralavik.core.utilType.ABURLRequest;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.ABFileDownloader;
import com.bralavik.core.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;

public class ScreenContentDownloader extends ABBase {

    private static final boolean DEBUG_LOGGING_ENABLED = true;

    /**
     * screens is null when nothing could be fetched or parsed; cacheAgeSeconds is 0 unless the
     * header came back.
     */
    public interface OnCompleteListener {
        public void onComplete(ArrayList<ScreenDetails> screens, int cacheAgeSeconds);
    }

    /**
     * Downloads the screen contents based on the screen content request
     *
     * @param context                The context to use if required
     * @param appConfiguration       The app configuration to use
     * @param screenContentRequest   The screen content request to use
     * @param onCompleteListener The listener to call once the download is complete
     */
    public void download(Context context, final AppConfigurationBase appConfiguration, final ScreenContentRequest screenContentRequest, final OnCompleteListener onCompleteListener) {
        if (Utils.isConnected(context)) {
            ABFileDownloader downloader = ABFileDownloader.getFileDownloader();

            String url = getUrl(appConfiguration, screenContentRequest);

            ABURLRequest abridgeRequest = new ABURLRequest(url);
            // Asks the downloader to return this header, which the callback reads as the cache age
            // in seconds.
            abridgeRequest.addHeaderToReturn("NqExpires-Sec");
            downloader.downloadToString(abridgeRequest, new ABFileDownloader.OnDownloadToStringCompleteListener() {
                @Override
                public void onComplete(boolean success, String abridgedResponse, boolean cancelled, Hashtable<String, String> headerValues) {
                    if (success) {

                        int cacheAgeSeconds = 0;
                        // The cache age stays 0 when the header is absent; a header that is
                        // present is still converted even if the body later fails to parse, so a
                        // null screen list can arrive with a nonzero age.
                        if (headerValues.containsKey("NqExpires-Sec")) {
                            cacheAgeSeconds = Utils.getInteger(headerValues.get("NqExpires-Sec"));
                        }
                        ArrayList<ScreenDetails> screens = null;
                        if (abridgedResponse != null) {
                            // parse the json and return the results
                            ABParsedJsonResult result = Utils.parseBralavikResultJson(abridgedResponse);

                            // The envelope's success flag decides whether its data is parsed as
                            // screens; otherwise screens stays null and the user message is
                            // logged.
                            if (result.isSuccess()) {
                                screens = ScreenDetails.parseScreensJson(result.getData());
                            } else {
                                logError("[download] Error while parsing json result: " + result.getUserMsg());
                            }
                        } else {
                            logError("[download.downloadUsingDiskCache] there was a network connection problem while trying to retrieve latest app version");
                        }

                        // The listener is called even when screens is null, so it has to handle a
                        // null list.
                        if (onCompleteListener != null) {
                            onCompleteListener.onComplete(screens, cacheAgeSeconds);
                        }
                    } else {
                        if (onCompleteListener != null) {
                            onCompleteListener.onComplete(null, 0);
                        }

                    } // end if success
                }
            });
        } else {
            // On this path the listener runs before download returns, and no request is made.
            if (onCompleteListener != null) {
                onCompleteListener.onComplete(null, 0);
            }
            logMsg("[download] Not connected to internet");
        }
    }


    private String getUrl(AppConfigurationBase appConfiguration, ScreenContentRequest screenContentRequest) {
        // Example: screenId 12 with a drill-down URL gives this path followed by &drilldown_url=
        // and the URL-encoded drill-down URL; an empty drill-down URL is left off.
        String url = "/device.cfm?cAction=GET_SCREEN_CONTENT&screen_article_id=" + screenContentRequest.screenId;

        if (!Utils.isEmpty(screenContentRequest.drillDownUrl)) {
            url += "&drilldown_url=" + Utils.encodeURLParam(screenContentRequest.drillDownUrl);
        }

        // The relative path is completed by Utils.getBralaVikUrl using the app configuration.
        return Utils.getBralaVikUrl(url, appConfiguration);
    }


    @Override
    protected String getLogTag() {
        return "ScreenContentDownloader";
    }

    @Override
    protected boolean isLoggingEnabled() {
        return DEBUG_LOGGING_ENABLED;
    }
}
