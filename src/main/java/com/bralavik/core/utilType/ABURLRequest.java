/*
 * Describes an HTTP request as a URL, a method, name/value parameters, name/value file entries and
 * the names of headers the caller wants back. Constructors and setters replace a null list with an
 * empty one, so size checks and appends never meet null. For GET, getRequestUrl appends the
 * URL-encoded parameters as a query string. For any other method it returns the URL unchanged.
 */
package com.bralavik.core.utilType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class ABURLRequest extends ABBase {
	private String mUrl;
	private HttpRequestMethod mMethod;
	private ArrayList<BasicNameValuePair> mParams;
	private ArrayList<BasicNameValuePair> mFiles;
	private ArrayList<String> mHeadersToReturn;

	/**
	 * Leaves the URL and method null until setUrl and setMethod supply them.
	 */
	public ABURLRequest() {
		this(null, null, null);
	}
	public ABURLRequest(String url) {
		this(url, HttpRequestMethod.GET, null);
	}	
	public ABURLRequest(String url, HttpRequestMethod method) {
		this(url, method, null);
	}

	public ABURLRequest(String url, HttpRequestMethod method, ArrayList<BasicNameValuePair> params) {
		mUrl = url;
		mMethod = method;
		mParams = params;
		mFiles = new ArrayList<BasicNameValuePair>();
		if (mParams==null) {
			mParams = new ArrayList<BasicNameValuePair>();
		}
		mHeadersToReturn = new ArrayList<String>();
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}
	
	/**
	 * Duplicates are ignored, so each header name appears once, in first-added order.
	 */
	public void addHeaderToReturn(String header) {
		if (!mHeadersToReturn.contains(header)) {
			mHeadersToReturn.add(header);
		}
	}
	
	public ArrayList<String> getHeadersToReturn() {
		return mHeadersToReturn;
	}
	
	/**
	 * A non-null list is stored as given, not copied, so later changes the caller makes to it show
	 * up here.
	 */
	public void setHeadersToReturn(ArrayList<String> headersToReturn) {
		mHeadersToReturn = headersToReturn;
		if (mHeadersToReturn==null) {
			mHeadersToReturn = new ArrayList<String>();
		}
	}

	public HttpRequestMethod getMethod() {
		return mMethod;
	}

	public void setMethod(HttpRequestMethod method) {
		mMethod = method;
	}

	public ArrayList<BasicNameValuePair> getParams() {
		return mParams;
	}
	
	public ArrayList<BasicNameValuePair> getFiles() {
		return mFiles;
	}

	public void setParams(ArrayList<BasicNameValuePair> params) {
		if (params != null) {
			mParams = params;
		} else {
			mParams = new ArrayList<BasicNameValuePair>();
		}
	}

	/**
	 * The int is turned into its decimal text, so 5 is stored as "5".
	 */
	public void addParam(String name, int value) {
		addParam(name, ""+value);

	} 
	
	public void addParam(String name, String value) {
		mParams.add(new BasicNameValuePair(name, value));
	}

	public void addFile(String name, String value) {
		mFiles.add(new BasicNameValuePair(name, value));
	}	

	public boolean hasFiles() {
		return getFiles().size() > 0;
	}
	
	public boolean hasParams() {
		return getParams().size() > 0;
	}

	/**
	 * Only values are encoded, as UTF-8 with URLEncoder, and names are appended as given. For
	 * example ("q","a b") and ("n","1") give "q=a+b&n=1", and an empty list gives "".
	 */
	public String getParamsAsString() {
		ArrayList<BasicNameValuePair> params=getParams();
		String query="";
		if (params.size() > 0) {
			for (int i = 0; i < params.size(); i++) {
				if (i> 0) {
					query+="&";
				}
				
				try {
					query+=params.get(i).getName()+"="+URLEncoder.encode(params.get(i).getValue(), "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					logError("getParamsAsString, UnsupportedEncodingException:"+ex.getMessage());
				}
			}

			return query;
		}else {
			return query;
		}
	}

	public String getRequestUrl() {
		String url = getUrl();
		if (getMethod()==HttpRequestMethod.GET  && hasParams()) {
			if (url.indexOf("?") > 0) {
				url += "&";
			} else {
				url += "?";
			}
			url += getParamsAsString();
		}
		return url;
	}

	public boolean isPost() {
		return getMethod() == HttpRequestMethod.POST;
	}

	public String getRequestMethodAsString() {
		String strRequestMethod="";
		switch (getMethod()) {
		case POST:
			strRequestMethod="POST";
			break;
		case GET:
			strRequestMethod="GET";
			break; 
		}
		return strRequestMethod;
	}
	
	@Override
	protected String getLogTag() {
		return "ABURLRequest";
	}	
	
	public enum HttpRequestMethod {
		GET,
		POST
	}
}
