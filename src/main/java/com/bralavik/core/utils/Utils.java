package com.bralavik.core.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.bralavik.core.R;
import com.bralavik.core.db.ABDBUtils;
import com.bralavik.core.utilType.ABColor;
import com.bralavik.core.utilType.ABParsedJsonResult;
import com.bralavik.core.utilType.AppConfigurationBase;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {    

    //used for debug mode
    private static final boolean DEBUG_LOGGING_ENABLED = true;

    /**
     * debug detailed logs 
     */
    private static boolean mDebugLoggingEnabled = false;
    
    /**
     * warnings 
     */
    private static boolean mWarningLoggingEnabled = false;
    
    /**
     * errors 
     */
    private static boolean mErrorLoggingEnabled = false;
     
    public static void setDebugLoggingEnable(boolean enable) {
    	mDebugLoggingEnabled = enable;
    }

    public static void setErrorLoggingEnable(boolean enable) {
    	mErrorLoggingEnabled = enable;
    }
    
    public static void setWarningLoggingEnable(boolean enable) {
    	mWarningLoggingEnabled = enable;
    }
        
    public static boolean isEmpty(String strVal) {
        // A string of only whitespace counts as empty.
        return (strVal == null || strVal.trim().equals(""));
    }
    
    public static boolean isInteger(String input) {
        boolean isInt = false; 
        try {
            // Integer.parseInt throws NumberFormatException for null and for values outside the
            // int range, so both give false.
            Integer.parseInt(input);
            isInt = true; 
        } catch (NumberFormatException e) { 
            isInt = false; 
        } 

        return isInt; 
    }

    public static boolean isColor(String input) {
        boolean isColor = false; 
        try {
            // Accepts the forms Color.parseColor knows, such as "#RRGGBB", "#AARRGGBB" and named
            // colours. Anything else is caught and gives false.
            Color.parseColor(input);
            isColor = true;
        } catch (IllegalArgumentException e) { 
            isColor = false;
        } 

        return isColor; 
    }
    
    public static int getInteger(String input) {
        int result = 0; 
        try {
            // Null, non-numeric or out-of-range input all give 0, the same as a real "0".
            result = Integer.parseInt(input);
        } catch (NumberFormatException e) { 
            result = 0;
        } 

        return result;
    }

    public static long getLong(String input) {
        long result = 0; 
        try {
            // Same rule as getInteger: null, non-numeric or out-of-range input gives 0.
            result = Long.parseLong(input);
        } catch (NumberFormatException e) { 
            result = 0;
        } 

        return result;
    }
    
    /**
     * Best practice is to wrap logMsg inside check like : if (DEBUG_LOGGING_ENABLED) {
     *   logMsg("xxxxx")
     * }
     * 
     * so we don't create (alloc + garbage collect) messages that are swallowed by Utils.logMsg()
     * string concatenation in java causes a lot of "alloc and garbage collection"
     * @param msg
     */
    public static void logMsg(String msg) {
        // All three log levels write under the tag "ANG".
        if(mDebugLoggingEnabled) {
            Log.d("ANG", msg);    
        }
    }

    public static void logError(String msg) {
        if(mErrorLoggingEnabled) {
            Log.e("ANG", msg);    
        }
        
    }

    public static void logWarning(String msg) {
        if(mWarningLoggingEnabled) {
            Log.w("ANG", msg);    
        }
    }

    /**
     * returns the uploads asset path for the given relative url
     * @param url
     * @return
     */
    public static String getBralaVikAssetUrl(String url) {
        return "/farma/assets/uploads/" + url;
    }
    
    /**
     * transforms relative url to full http(s) url to our application
     * if url is already full, it's returned as is
     * 
     * @param url
     * @param isDevServer
     * @return
     */
    public static String getBralaVikUrl(String url, boolean isDevServer, int appVersion) {
        return getBralaVikUrl(url, isDevServer, appVersion, false);
    }
    
    /**
     * transforms relative url to full http(s) url to our application
     * if url is already full, it's returned as is
     * 
     * @param url
     * @param isDevServer
     * @return
     */
    public static String getBralaVikUrl(String url, boolean isDevServer, int appVersion, boolean useSSL) {
        //if url is not absolute (http://xxx) we have to append application domain
        if( !url.toLowerCase().startsWith("http://") 
        		&& !url.toLowerCase().startsWith("https://")) {
            String abUrl = "";
            if (useSSL) {
                abUrl = "https://";
            } else {
                abUrl = "http://";
            }

            if(isDevServer) {
                abUrl = abUrl + "dev.appserver.example";
            } else {
                abUrl = abUrl + "appserver.example";
            }
            abUrl = abUrl + url;
            
            // The version param is joined with "&" if the url already has a query, otherwise with
            // "?".
            if (abUrl.indexOf("?") >= 0) {
                abUrl = abUrl + "&";    
            } else {
                abUrl = abUrl + "?";
            }
            
            //add app version
            abUrl += "android_ver=" + appVersion;          
            
            return abUrl;   
        } else {
            return url;     
        }
    }
    
    /**
     * returns server url based on AppConfigurationBase
     * @param url
     * @param appConfiguration
     * @return
     */
    public static String getBralaVikUrl(String url, AppConfigurationBase appConfiguration) {
        return getBralaVikUrl(url, appConfiguration, false, false);
    }

    
    /**
     * returns server url based on AppConfigurationBase
     * @param url
     * @param appConfiguration
     * @param useSSL
     * @return
     */
    public static String getBralaVikUrl(String url, AppConfigurationBase appConfiguration, boolean useSSL) {
        return getBralaVikUrl(url, appConfiguration, useSSL, false);
    }
    
    
    /**
     * returns server url based on AppConfigurationBase
     * @param url
     * @param appConfiguration
     * @param useSSL
     * @param forceUnpublishedParams  force add unpublished params even when calling url is not device.cfm, used when for example making ajax requests from html
     * @return
     */
    public static String getBralaVikUrl(String url, AppConfigurationBase appConfiguration, boolean useSSL, boolean forceUnpublishedParams) {
        //if url is not absolute (http://xxx) we have to append application domain
        if( !url.toLowerCase().startsWith("http://") 
                && !url.toLowerCase().startsWith("https://")) {
            String abUrl = appConfiguration.getBralaVikDomain(useSSL);
            abUrl = abUrl + url;    
            
            if (abUrl.indexOf("?") >= 0) {
                abUrl = abUrl + "&";    
            } else {
                abUrl = abUrl + "?";
            }
            
            abUrl += "android_ver=" + AppConfigurationBase.getAppCoreVersion();
            
            // indexOf > 0 is enough because the domain is already prepended, so "device.cfm" can
            // never sit at position 0. The guest params are only added when the configuration
            // serves unpublished data.
            if( (forceUnpublishedParams || abUrl.toLowerCase().indexOf("device.cfm") > 0) 
                    && appConfiguration.serveUnpublishedData() ) {
                abUrl += "&unpublished=1";
                abUrl += "&guest_user_id=" + appConfiguration.getABGuestUserId();
                // The login is URL-encoded so its characters cannot break the query string.
                abUrl += "&guest_user_login=" + Utils.encodeURLParam(appConfiguration.getABGuestUserLogin());
            }
            return abUrl;   
        } else {
            return url;     
        }
    }

    
    /**
     * returns true if connectivity is available, false otherwise
     * 
     * Checks if connection is ok, otherwise exception occurs when calling connection.connect()
     * 
     * @param context
     * @return
     */
    public static boolean isConnected(Context context) {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        
        // getActiveNetworkInfo() returns null when no network is active, which counts as not
        // connected.
        if( ni != null &&  ni.getState() == NetworkInfo.State.CONNECTED) {
            isConnected = true;
        }
        
        return isConnected;
    }
    
    /**
     * Removes accents
     * 
     * @param text to strip accents from
     * @return text without accents
     */
    @SuppressLint("NewApi")
    public static String deAccent(String text) {
        //decompose accented characters and remove the combining marks
        String deaccented = Normalizer.normalize(text, Normalizer.Form.NFD);
        // NFD splits a letter such as "é" into "e" plus a combining acute mark. Removing the marks
        // turns "café" into "cafe".
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        deaccented = pattern.matcher(deaccented).replaceAll("");
        return deaccented; 
    }
    
    
    public static String httpGet(String url) {       
        HttpURLConnection urlConnection = null;
        //StringBuilder is faster than StringBuffer
        StringBuilder sbHtmlData = new StringBuilder();                                    

        String htmlData = null;
        URL gUrl;

        BufferedReader reader = null;

        try {
            gUrl = new URL(url);
            urlConnection = (HttpURLConnection) gUrl.openConnection(); 
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            //Get the response from the server starting with the InputStream.
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream())); 
            String line = null; 
            boolean firstLine = true;
            while ((line = reader.readLine()) != null) {
                if(!firstLine) {
                    // The separator goes only between lines, so the text never ends with a
                    // trailing line separator.
                    sbHtmlData.append(System.getProperty("line.separator")); //add new line to last line                                                   
                } else {
                    firstLine = false; 
                }
                sbHtmlData.append(line); 
            }

            htmlData = sbHtmlData.toString();

        }catch (MalformedURLException ex) {                                                
            logError("Utils.httpGet() An MalformedURLException error occurred while loading url:" + url + ". Exception " + ex.getMessage());                                             
        } catch (IOException ex) {
            logError("Utils.httpGet() An Exception of '" + ex.getClass() + "' occurred while loading url:" + url + ". Exception " + ex.getCause());
        } finally {
            if (reader != null) {
                try {
                    reader.close();     
                } catch (IOException ex) {
                    logError("httpGet, IOException, didn't manage to close in input stream ");
                    //ignore here, not critical here  
                }   
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Null on any URL or IO failure. An empty body gives "".
        return htmlData;
    }
    
    
    /**
     * reads the whole stream into a byte array
     * @param is
     * @return
     * @throws IOException
     */
    public static byte[] convertStreamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        // read() returns -1 only at end of stream. The stream is not closed here; the caller still
        // owns it.
        while((bytesRead = is.read(buffer)) != -1) {
            //only the bytes actually read are written
            out.write(buffer, 0, bytesRead);
        }
        return out.toByteArray();
    }
    
    
    /**
     * reads the whole stream into a UTF-8 string
     * @param is
     * @return
     * @throws IOException
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        return convertStreamToString(is, null);
    }
    
    
    /**
     * Same as convertStreamToString(InputStream), only this method can send progress for each 1024 chars read and can be canceled by returning true (via isCancelled(...))
     * @param is
     * @param methodComm
     * @return null if cancelled
     * @throws IOException
     */
    public static String convertStreamToString(InputStream is, ABMethodCommunicator methodComm) throws IOException {
        String result = null;
        // A null stream returns null, the same as a cancelled read.
        if (is != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                //charset for the back-end server is UTF-8
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));

                int n;
                int index = 0;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                    if (methodComm != null){
                        // Progress is the running count of chars, not bytes. After three full
                        // buffers it reports 3072.
                        index += n;
                        methodComm.updateProgress(index);

                        if(methodComm.isCancelled()) {
                            //stop processing data and return null
                            if( DEBUG_LOGGING_ENABLED ) logMsg("convertStreamToString.cancelled!, going to abort converting");
                            writer.close();
                            // The writer is nulled so that the finally block skips it and result
                            // stays null, which is how callers detect a cancel.
                            writer = null;
                            break;
                        }
                    }
                }
            } finally {
                if(writer != null) {
                    writer.close();
                }
            }

            if(writer != null) {
                result = writer.toString();
            }
        }

        return result;
    }
    
    
    /**
     * returns md5 hash of the given value as hex digits (without leading zeros per byte)
     * @param val
     * @return
     */
    public static String getMd5Hash(String val) {
        MessageDigest digester = null;
        StringBuffer hashString = new StringBuffer(); ;
        try {
            digester = MessageDigest.getInstance("MD5");
            digester.update(val.getBytes());
            byte[] hash = digester.digest();

            for (int i=0; i<hash.length; ++i) {
                // The & 0xFF turns the signed byte into 0..255 so negative bytes do not expand to
                // "ffffff..". There is no padding, so byte 0x0a gives "a" and the result can be
                // shorter than 32 characters and differ from md5() for the same input.
                String hex = Integer.toHexString(hash[i] & 0xFF);
                hashString.append(hex);
            }

        } catch (NoSuchAlgorithmException ex) {
            logError("Utils.getMd5Hash, NoSuchAlgorithmException " + ex.getMessage() );
        }

        return hashString.toString();
    }
    
    
    public static JSONObject getJsonObjectVal(JSONArray jsonArray, int position) {
        JSONObject jObj = null;
        // The upper bound is checked here. Reading a value that is not an object ends in the catch
        // and returns null.
        if(jsonArray != null && jsonArray.length() > position) {
            try {
                jObj = jsonArray.getJSONObject(position);
            } catch (JSONException ex) {
                logError("getJsonObjectVal. An exception occurred while trying to read value from json array: " + ex.getMessage() );
                jObj = null;
            }
        }
        return jObj;
    }
    
    
    public static Boolean getJsonBooleanVal(JSONObject jsonObject, String key) {
        return getJsonBooleanVal(jsonObject, key, false);
    }
    
    /**
     * Boolean values in JSON are encoded like this: 0 for false, 1 for true;
     * 
     * @param jsonObject
     * @param key
     * @param valOnEmpty  value to return if value for key is empty string or missing
     * @return
     */
    public static Boolean getJsonBooleanVal(JSONObject jsonObject, String key, Boolean valOnEmpty) {
        String val = getJsonStringVal(jsonObject, key);
        Boolean result = false;
        // A null val covers a missing key, JSON null and an empty string, so all three give
        // valOnEmpty, which itself may be null.
        if(val == null) {
            result = valOnEmpty;    
        } else {
            // Only "1" or "true" in any case count as true. Every other non-empty value, including
            // "0", "yes" and "2", gives false.
            if(val.equals("1") || val.toLowerCase().equals("true")) {
                result = true;
            } else {
                result = false; 
            }   
        }            
        
        return result;
    }

    
    /**
     * 
     * @param jsonObject
     * @param key
     * @return ABColor built from the string value for key
     */
    public static ABColor getJsonColorVal(JSONObject jsonObject, String key) {
        return new ABColor(getJsonStringVal(jsonObject, key));
    }
    
    public static String getJsonStringVal(JSONObject jsonObject, String key) {       
        String result = null;
        if(jsonObject == null || jsonObject.isNull(key) ) {         
            return result;
        } else {
            try {
                // An empty string is returned as null, the same as a missing key or JSON null, so
                // callers cannot tell these cases apart.
                if (!jsonObject.getString(key).equals("")) {
                    result = jsonObject.getString(key); 
                }               
            } catch (JSONException ex) {
                logError("getJsonStringVal. An exception occurred while trying to read value from json: " + ex.getMessage() );
                result = null;
            }
        }
        
        return result;
    }
    
    public static double getJsonDoubleVal(JSONObject jsonObject, String key) {
        // With this overload a present but non-numeric value reads as -1, while a missing key
        // reads as 0.
        return getJsonDoubleVal(jsonObject, key , -1);
    }

    
    /**
     * return double value from json object. valueToReturnOnError is returned if exception occurs,
     * 0 is returned if the key doesn't exist in json object
     * 
     * @param jsonObject
     * @param key
     * @param valueToReturnOnError
     * @return
     */
    public static double getJsonDoubleVal(JSONObject jsonObject, String key, double valueToReturnOnError) {       
        double result = 0;
        // A missing or JSON-null key gives 0, not valueToReturnOnError. The error value is used
        // only when the key is present but not numeric.
        if(jsonObject == null || jsonObject.isNull(key) ) {         
            return result;
        } else {
            try {
                result = jsonObject.getDouble(key);              
            } catch (JSONException ex) {
                logError("getJsonDoubleVal. An exception occurred while trying to read value from json: " + ex.getMessage() );
                result = valueToReturnOnError;
            }
        }
        
        return result;
    }
    
    
    /**
     * 
     * @param jsonObject
     * @param key
     * @return 0 if key doesn't exists or corrupted json
     */
    public static int getJsonIntVal(JSONObject jsonObject, String key) {
        return getJsonIntVal(jsonObject, key, 0);   
    }

    /**
     * 
     * @param jsonObject
     * @param key
     * @param emptyVal   value which you want to return when key doesn't exists in json object or json is set to null
     * @return emptyVal if key doesn't exists or corrupted json
     */
    public static int getJsonIntVal(JSONObject jsonObject, String key, int emptyVal) {
        int result = emptyVal;
        // The empty branch leaves result at emptyVal for a null object or a missing or null key.
        if(jsonObject == null || jsonObject.isNull(key) ) {         
        } else {
            try {
                result = jsonObject.getInt(key);              
            } catch (JSONException ex) {
                result = emptyVal;
            }
        }
        return result;
    }
    
    
    /**
     * 
     * @param jsonText
     * @return
     */
    public static JSONObject getJsonObjectVal(String jsonText) {
        JSONObject jObject;
        try {
            jObject = new JSONObject(jsonText);
            
        } catch (JSONException ex) {
            logError("[Utils.getJsonObjectVal]. An exception occurred while decoding json exception: " + ex.getMessage() + ". JSON= " + jsonText);
            jObject = null;
        }
        return jObject;
    }
    
    
    public static JSONObject getJsonObjectVal(JSONObject jsonObject, String key) {
        JSONObject result = null;
        if(jsonObject == null || jsonObject.isNull(key) ) {         
        } else {
            try {
                result = jsonObject.getJSONObject(key);              
            } catch (JSONException ex) {
                logError("getJsonObjectVal. An exception occurred while trying to read value from json: " + ex.getMessage() );
                result = null;
            }
        }
        
        return result;
    }

    
    public static JSONArray getJsonArrayVal(JSONObject jsonObject, String key) {
        JSONArray result = null;
        if(jsonObject == null || jsonObject.isNull(key) ) {         
        } else {
            try {
                result = jsonObject.getJSONArray(key);              
            } catch (JSONException ex) {
                logError("getJsonArrayVal. An exception occurred while trying to read value from json: " + ex.getMessage() );
                result = null;
            }
        }
        
        return result;
    }
    
    
    /**
     * 
     * @param jsonArray
     * @param position
     * @return 0 in case of error
     */
    public static int getJsonArrayIntVal(JSONArray jsonArray, int position) {
        int val = 0;
        try {
            // Only JSONException is caught, so jsonArray must not be null.
            val = jsonArray.getInt(position);
        } catch (JSONException e) {
            //most of the times parsing exception occurs when position int value is not defined (is null)
            val = 0;
        }

        return val;
    }
    
    public static void showInfo(Context context, int stringResourceId) {
        showInfo(context, context.getResources().getString(stringResourceId));
    }
    
    public static void showInfo(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }    
    
    public static void showError(Context context, int stringResourceId) {
        showError(context, context.getResources().getString(stringResourceId));
    }

    public static void showError(Context context, String errorMsg) {
        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Converts DP unit to Pixel unit
     * @param dp
     * @return
     */
    public static int convertDpToPixels(Context context, int dp){
    	float scale = context.getResources().getDisplayMetrics().density;
    	// Adding 0.5 before the cast rounds positive values to the nearest pixel. For example, 3dp
    	// at density 1.5 is 4.5, which becomes 5 instead of being truncated to 4.
    	return (int) (dp * scale + 0.5f);
    }
    
    
    public static float convertPixelsToDp(Context context, int pixels){
    	float scale = context.getResources().getDisplayMetrics().density;

    	// No rounding is done on this path. 30 px at density 1.5 gives 20.0 dp.
    	return pixels / scale;
    }
    
    /**
     * show modal popup dialog with error msg and ok button
     *   
     * @param context
     * @param alertMessageResId
     * @param onBtnClick  if null there will be no onClick call on button click
     */
    public static void showErrorAlert(Context context, int alertMessageResId, DialogInterface.OnClickListener onBtnClick) {
        Utils.showErrorAlert(context, context.getResources().getString(alertMessageResId), onBtnClick);
    }
    
    public static void showErrorAlert(Context context, int alertMessageResId) {
        Utils.showErrorAlert(context, context.getResources().getString(alertMessageResId), null);
    }

    public static void showErrorAlert(Context context, String alertMessage) {
        Utils.showErrorAlert(context, alertMessage, null);
    }
    
    /**
     * show modal popup dialog with error msg and ok button
     *   
     * @param context
     * @param alertMessage
     * @param onBtnClick  if null there will be no onClick call on button click
     */
    public static void showErrorAlert(Context context, String alertMessage, DialogInterface.OnClickListener onBtnClick) {
        String title = context.getResources().getString(R.string.alert_dialog_error_title);
        showAlert(context, title, alertMessage, onBtnClick);
    }
    
    /**
     * shows alert with title that user will have to close in order to move on
     * @param context
     * @param alertMessage
     */
    public static void showAlert(Context context, String alertTitle, String alertMessage) {
        showAlert(context, alertTitle, alertMessage, null);
    }

    
    /**
     * shows alert with title that user will have to close in order to move on
     * @param context
     * @param alertMessage
     */
    public static void showAlert(Context context, String alertTitle, String alertMessage, DialogInterface.OnClickListener onBtnClick) {
        showAlert(context, alertTitle, alertMessage, false, onBtnClick);
    }
    
    /**
     * shows alert with title that user will have to close in order to move on
     * @param context
     * @param alertMessage
     */
    public static void showAlert(Context context, String alertTitle, String alertMessage, boolean showCancelBtn, DialogInterface.OnClickListener onBtnClick) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // A blank or null title is shown as "" rather than being passed through.
        if( !isEmpty(alertTitle) ) {
            alertDialogBuilder.setTitle(alertTitle);    
        } else {
            alertDialogBuilder.setTitle("");    
        }
        
        if( !isEmpty(alertMessage) ) {
            alertDialogBuilder.setMessage(alertMessage);    
        } else {
            alertDialogBuilder.setMessage("");  
        }
        
        //add "ok" button for user to close the dialog after he reads it
        alertDialogBuilder.setPositiveButton(context.getResources().getString(android.R.string.ok), onBtnClick);
        
        if (showCancelBtn) {
            // Both buttons share one listener, which tells them apart by the which argument
            // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
            alertDialogBuilder.setNegativeButton(context.getResources().getString(android.R.string.cancel), onBtnClick);    
        }

        AlertDialog alert  = alertDialogBuilder.create();
        alert.show();    
    }
    
    /**
     * Returns the application memory class (heap size limit in megabytes) for this device
     * @param context
     * @return
     */
    public static int getAvailableMemory(Context context) {
        // The memory class is the per-app heap limit in megabytes, not the free memory.
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }
    
    /**
     * Parses json result from the server into ABParsedJsonResult object. data, success, failure, parseFailure, error, serverErrorCode are set into ABParsedJsonResult and are available for get's.
     * 
     * result is treated as invalid if:
     *  -result.success exists and is false
     *  -result.success is missing and result.errorMsg is not empty/null
     *  -result is empty
     *  -result.data is empty
     *  
     *  @return
     */
    public static ABParsedJsonResult parseBralavikResultJson(String jsonStr) {
        ABParsedJsonResult parsedResult = new ABParsedJsonResult();

        boolean continueProcessing = true;

        String errorMsg = "";
        String srvErrorCode = "";

        JSONArray data = null;
        JSONObject result = null;
        JSONObject jResult = null;
        Boolean resultSuccess = null;


        // Each stage that stops processing records its own parsing failure code: "1" empty input,
        // "2" undecodable JSON, "3" missing result, "4" missing result.data, "5" a data row that
        // is not an object.
        if(jsonStr == null || jsonStr.equals("") ) {
            logError("[parseBralavikResultJson]. The string to parse is empty or null"); 
            continueProcessing = false;
            parsedResult.setParsingFailure("1");
        }

        if(continueProcessing) {
            try {
                jResult = new JSONObject(jsonStr);              
            } catch (JSONException ex) {
                logError("[parseBralavikResultJson]. An exception occurred while decoding json exception: " + ex.getMessage() + ". JSON= " + jsonStr);
                jResult = null;
                parsedResult.setParsingFailure("2");
                continueProcessing = false;
            }   
        }
        
        if( continueProcessing ) {
            errorMsg = getJsonStringVal(jResult, "errorMsg");
            srvErrorCode = getJsonStringVal(jResult, "errorCode");

            // Passing null as the default tells a missing "success" key apart from an explicit
            // false, which the two branches below rely on.
            resultSuccess = getJsonBooleanVal(jResult, "success", null);
            if(resultSuccess != null && !resultSuccess) {
                //success is false, set failure
                logMsg("[parseBralavikResultJson]. result.success is false, stop processing");
                continueProcessing = false;
                parsedResult.setFailure(errorMsg);
            } else if( resultSuccess == null && !Utils.isEmpty(errorMsg)) {
                //success is null and errorMsg is not null --> fail
                logMsg("[parseBralavikResultJson]. result.errorMsg is not Empty, stop processing");
                continueProcessing = false;
                parsedResult.setFailure(errorMsg);                
            }

            // The server error code is stored whenever the JSON decoded, including when success is
            // false or errorMsg stopped processing.
            parsedResult.setServerErrorCode(srvErrorCode);
        }


        if(continueProcessing) {
            result = getJsonObjectVal(jResult, "result");
            if(result == null) {
                logError("[parseBralavikResultJson]. result is empty, errorMsg=" + errorMsg );
                continueProcessing = false;
                parsedResult.setParsingFailure("3");
            }           
        }


        if(continueProcessing) {
            data = getJsonArrayVal(result, "data");
            if(data == null) {
                logError("[processServerResult]. result.data is empty, errorMsg=" + errorMsg );
                continueProcessing = false;
                parsedResult.setParsingFailure("4");
            }           
        }


        if(continueProcessing) {
            //parse data into arraylist of JSONObject
            JSONObject dataRow;
            ArrayList<JSONObject> dataRows = new ArrayList<JSONObject>(); 
            // A single row that is not a JSON object fails the whole parse, and no partial row
            // list is set.
            for( int i=0; i < data.length(); i++) {
                try {
                    dataRow = data.getJSONObject(i);
                    dataRows.add(dataRow);
                } catch (JSONException ex) {
                    logError("[processServerResult]. Error while parsing data row, errorMsg=" + errorMsg + ", exception:" + ex.getMessage()  );
                    continueProcessing = false;
                    parsedResult.setParsingFailure("5");
                    break;
                }
            }

            // Data and success are only set when every row was read, so a failed result never
            // carries data.
            if(continueProcessing) {
                parsedResult.setData(dataRows);
                parsedResult.setSuccess();
            }
        }

        return parsedResult;
    }

    /**
     * Unescapes a parameter received from the server, optionally url decoding it first
     * 
     * the special character "/" is sent as the sequence ":NQ_BSL_ESC_CHAR:"
     * so it can travel thru urlEncode and urlDecode and the slash sign is restored in the end
     * 
     * @param text
     * @param decodeUrl
     * @return
     */
    public static String unescapeABParam(String text, boolean decodeUrl) {
        // Null input returns "" rather than null.
        String unescaped = "";
        
        if(text != null) {          
            if(decodeUrl) {
                unescaped = decodeURLParam(text);    
            } else {
                unescaped = text;   
            }
            
            //restore "/" back
            unescaped = unescaped.replaceAll(":NQ_BSL_ESC_CHAR:", "/");
        }
        
        return unescaped;        
    }
    
    /**
     * escapes quotes for javascript output
     * @param text
     * @return
     */
    public static String escapeJavascript(String text) {
        String jsText = "";
        
        if(text != null) {
            jsText = new String(text);
            // Single and double quotes each get a backslash in front. For example, it's becomes
            // it\'s. Null input returns "".
            jsText = jsText.replace("'", "\\'");
            jsText = jsText.replace("\"", "\\\"");
        }
        
        return jsText;
    }
    
    /**
     * Encodes parameter so we can ensure that the URL is formed properly
     * 
     * Sends requested param in UTF-8
     * 
     * doc says: When encoding a String, the following rules apply:
     *    The alphanumeric characters "a" through "z", "A" through "Z" and "0" through "9" remain the same.
     *    The special characters ".", "-", "*", and "_" remain the same.
     *    The space character " " is converted into a plus sign "+".
     *    All other characters are unsafe and are replaced with "%XY", where XY is the two-digit hexadecimal representation of the low-order 8-bits of the character.
     *    
     * @param urlParam
     * @return
     */
    public static String encodeURLParam(String urlParam) {
        String encoded = "";
        try {
            encoded = URLEncoder.encode(urlParam, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            logError("encodeURLParam, UnsupportedEncodingException:" +ex.getMessage());
            encoded = urlParam;
        }          

        return encoded;              
    }

    
    /**
     * Decodes the url param
     * @param urlParam
     * @return
     */
    public static String decodeURLParam(String urlParam) {
        String decoded = "";
        try {
            decoded = URLDecoder.decode(urlParam, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            logError("decodeURLParam, UnsupportedEncodingException:" +ex.getMessage());
            decoded = urlParam;
        }          

        
        return decoded;
    }
    
    
    /**
     * 
     * @param cursor
     * @param columnName
     * @return date parsed from the sql date string stored in the column
     */
    public static Date getDateFromCursor(Cursor cursor, String columnName) {
        return ABDBUtils.parseSqlDate(getStringFromCursor(cursor, columnName));
    }
    
    
    public static double getDoubleFromCursor(Cursor cursor, String columnName) {
        // Throws IllegalArgumentException if the cursor has no column by that name.
        int columnPos = cursor.getColumnIndexOrThrow(columnName);
        return cursor.getDouble(columnPos);     
    }

    public static int getIntFromCursor(Cursor cursor, String columnName) {
        int columnPos = cursor.getColumnIndexOrThrow(columnName);
        return cursor.getInt(columnPos);        
    }

    public static long getLongFromCursor(Cursor cursor, String columnName) {
        int columnPos = cursor.getColumnIndexOrThrow(columnName);
        return cursor.getLong(columnPos);       
    }
    
    /**
     * Color is stored in the database in ABColor sqlVal format and returned as ABColor object
     * @param columnName
     * @return
     */
    public static ABColor getColorFromCursor(Cursor cursor, String columnName) {
        return new ABColor(getStringFromCursor(cursor, columnName));
    }
    
    public static String getStringFromCursor(Cursor cursor, String columnName) {
        int columnPos = cursor.getColumnIndexOrThrow(columnName);
        // Returns whatever the cursor gives for a NULL column, which is then handed on to parsers
        // such as ABDBUtils.parseSqlDate and ABColor.
        return cursor.getString(columnPos);
    }
    
    /**
     * returns boolean value from cursor
     * @param cursor
     * @param columnName
     * @return returns true if database value is not 0, false otherwise
     */
    public static boolean getBooleanFromCursor(Cursor cursor, String columnName) {
        int columnPos = cursor.getColumnIndexOrThrow(columnName);
        // Any non-zero stored int, including negatives, reads as true.
        return cursor.getInt(columnPos) != 0;
    }
        
    public static Bitmap convertToNegative(Bitmap sampleBitmap) {
        ColorMatrix negativeMatrix = new ColorMatrix();
        // Each colour channel becomes 255 minus its value while alpha is kept, so a pixel with red
        // 200, green 0, blue 255 turns into red 55, green 255, blue 0.
        negativeMatrix.set(new float[] {
 -1.0f, 0, 0, 0, 255.0f,                        
 0, -1.0f, 0, 0, 255.0f,                        
 0, 0, -1.0f, 0, 255.0f,                        
 0, 0, 0, 1.0f, 0
        });
        
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(negativeMatrix);
        // The filter is drawn into a mutable ARGB_8888 copy, so the bitmap passed in is left
        // unchanged and the caller receives a new bitmap.
        Bitmap rBitmap = sampleBitmap.copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint();
        paint.setColorFilter(colorFilter);
        
        Canvas myCanvas = new Canvas(rBitmap);
        myCanvas.drawBitmap(rBitmap, 0, 0, paint);
        
        return rBitmap;
    }

    
    /**
     * Null until googleMapsLibraryAvailable() first runs; after that it holds the cached answer.
     */
    private static Boolean mGoogleMapsLibraryIsAvailable = null;
    
    /**
     * Returns true if device supports Google Maps and can use MapActivity.
     * The result is cached after the first check.
     * @return
     */
    public static boolean googleMapsLibraryAvailable() {
        if (mGoogleMapsLibraryIsAvailable != null) {
            return mGoogleMapsLibraryIsAvailable;
        }
        // False is stored before the lookup, so a ClassNotFoundException leaves false cached and
        // the class is never looked up again.
        mGoogleMapsLibraryIsAvailable = Boolean.valueOf(false);
        try {
            // Only checks that the maps class can be loaded; nothing from it is used here.
            Class.forName("com.google.android.maps.GeoPoint");
            mGoogleMapsLibraryIsAvailable = true;
        }
        catch (ClassNotFoundException e) {
        }

        return mGoogleMapsLibraryIsAvailable;
    }

    /**
     * adds specified number of seconds to the given date
     * @param date   date to which we want to add seconds
     * @param seconds  seconds (can be positive and negative) to add to the given date
     * @return
     */
    public static Date addSeconds(Date date, int seconds) {
        // Calendar applies the offset in the default time zone. Negative seconds move backwards,
        // so -90 turns 10:00:00 into 09:58:30.
        Calendar c = Calendar.getInstance(); 
        c.setTime(date); 
        c.add(Calendar.SECOND, seconds);
        return c.getTime();
    }
    
    /**
     * returns width of the devices screen
     * @param context
     * @return
     */
    public static int getScreenWidth(Activity context) {
        int screenWidth = 0;
        // Display.getSize() needs API 13. Older devices fall back to the deprecated getWidth().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            Point size = new Point();
            WindowManager w = context.getWindowManager();
            
            w.getDefaultDisplay().getSize(size);                        
            screenWidth = size.x;
        } else {
            Display d = context.getWindowManager().getDefaultDisplay();
            screenWidth = d.getWidth();
        }
        
        return screenWidth;
    }

    public static int getScreenHeight(Activity context) {
        int screenHeight = 0;
        // Same API 13 split as getScreenWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            Point size = new Point();
            WindowManager w = context.getWindowManager();
            w.getDefaultDisplay().getSize(size);                        
            screenHeight = size.y;
        } else {
            Display d = context.getWindowManager().getDefaultDisplay();
            screenHeight = d.getHeight();
        }
        
        return screenHeight;
    }

    
    /**
     * Devices unique installation ID
     * 
     * @param context
     * @return
     */
    public static String getDeviceUnqId(Context context) {

        // The id comes from Installation.id(context).
        return Installation.id(context);
    }
    
    /**
     * return md5 hash value of specified string
     * @param s
     * @return
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                //prepend 0 for small values so each byte is always two hex digits
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while(h.length()<2) {
                    h="0" + h;  
                }
                hexString.append(h);
            }
            return hexString.toString();
            
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Only reached when MD5 is unavailable; callers then get an empty string.
        return "";
    }
    
    /**
     * 
     * @param email
     * @return
     */
    public final static boolean isValidEmail(String email) {
        if (email == null) {
           return false;
        } else {
            // Null returns false instead of reaching the matcher.
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
    }
    
}
