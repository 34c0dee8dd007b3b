/*
 * Runs HTTP downloads on AsyncTask background threads and delivers the body to a listener as a
 * file on disk, a decoded Bitmap or a String. Each download goes the same way: a DownloadFileTask
 * calls downloadFileSync, which opens the connection, writes a url-encoded or multipart POST body
 * when needed, and returns the open stream, its length and the requested headers. The task then
 * consumes that stream according to its DownloadMode and reports the result on the UI thread
 * through the matching listener. Progress goes to 10 at start and 50 once connected, and the
 * consuming step fills 50..100.
 */
package com.bralavik.core.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.ABImage;
import com.bralavik.core.utilType.ABURLRequest;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.message.BasicNameValuePair;

public class ABFileDownloader  extends ABBase{



	private static final boolean DEBUG_LOGGING_ENABLED = true;
	/**
	 * Lazily created shared instance returned by getFileDownloader; after the first call every
	 * call gets the same object.
	 */
	private static ABFileDownloader mABFileDownloader=null;

	private static final String CHARSET = "UTF-8";
	private static final String LINE_FEED = "\r\n";
	/**
	 * Static across all tasks: incremented in doInBackground and decremented in onPostExecute or
	 * onCancelled; it is only read for the log message.
	 */
	private static int runningTasksCount=0;


	public static ABFileDownloader getFileDownloader(){
		if (mABFileDownloader==null){
			mABFileDownloader = new ABFileDownloader();
		}
		return mABFileDownloader;
	}


	public DownloadFileTask downloadUsingDiskCache(String strURL,String filename,OnDownloadToDiskCompleteListener onDownloadToDiskCompleteListener){
		return downloadUsingDiskCache(strURL, filename, onDownloadToDiskCompleteListener, null);
	}
	
	/**
	 * When the file already exists, the listener is called at once on the caller's thread with
	 * success true and cancelled false, and the method returns null. Callers must therefore handle
	 * a null task, which they cannot abCancel.
	 */
	public DownloadFileTask downloadUsingDiskCache(String strURL,String filename,OnDownloadToDiskCompleteListener onDownloadToDiskCompleteListener,OnProgessUpdateListener onProgessUpdateListener){
		DownloadFileTask downloadFileTask = null;
		
		if (ABFileUtils.fileExists(filename)){
			// cache file exists, just set it
			logMsg("Cache file for "+strURL+" already exists, returning this one");
			onDownloadToDiskCompleteListener.onComplete(true,filename,false);
		}else{
			// cache file does not exists, download it
			logMsg("Cache file for "+strURL+" NOT found, going to download it");
			downloadFileTask= downloadToDisk(strURL, filename,onDownloadToDiskCompleteListener,onProgessUpdateListener);
		}
		return downloadFileTask;
	}
	
	
	public DownloadFileTask downloadToBitmap(String strURL,OnDownloadToBitmapCompleteListener onDownloadToBitmapCompleteListener){
		ABURLRequest urlRequest = new ABURLRequest(strURL);
		return downloadToBitmap(urlRequest, onDownloadToBitmapCompleteListener);
	}

	@SuppressLint("NewApi")
	public DownloadFileTask downloadToBitmap(ABURLRequest urlRequest,OnDownloadToBitmapCompleteListener onDownloadToBitmapCompleteListener) {
		DownloadFileTask downloadFileTask = new DownloadFileTask(urlRequest,onDownloadToBitmapCompleteListener);
		// From HONEYCOMB on, a plain execute() would queue the task behind others, so the thread
		// pool executor is chosen to let several downloads overlap.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// run tasks in parallel on the thread pool
			downloadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			downloadFileTask.execute();
		}
		return downloadFileTask;
	}

	public DownloadFileTask downloadToString(String strURL,OnDownloadToStringCompleteListener onDownloadToStringCompleteListener){
		return downloadToString(strURL, onDownloadToStringCompleteListener, null);
	}

	public DownloadFileTask downloadToString(String strURL,OnDownloadToStringCompleteListener onDownloadToStringCompleteListener,OnProgessUpdateListener onProgessUpdateListener){
		ABURLRequest urlRequest = new ABURLRequest(strURL);
		return downloadToString(urlRequest, onDownloadToStringCompleteListener, onProgessUpdateListener);
	}

	public DownloadFileTask downloadToString(ABURLRequest urlRequest,OnDownloadToStringCompleteListener onDownloadToStringCompleteListener) {
		return downloadToString(urlRequest, onDownloadToStringCompleteListener, null);
	}
	
	@SuppressLint("NewApi")
	public DownloadFileTask downloadToString(ABURLRequest urlRequest,OnDownloadToStringCompleteListener onDownloadToStringCompleteListener,OnProgessUpdateListener onProgessUpdateListener) {
		DownloadFileTask downloadFileTask = new DownloadFileTask(urlRequest,onDownloadToStringCompleteListener,onProgessUpdateListener);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// run tasks in parallel on the thread pool
			downloadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			downloadFileTask.execute();
		}
		return downloadFileTask;
	}


	public DownloadFileTask downloadToDisk(String strURL,String filename,OnDownloadToDiskCompleteListener onDownloadToFileCompleteListener) {
		return downloadToDisk(strURL, filename, onDownloadToFileCompleteListener, null);
	}
	
	public DownloadFileTask downloadToDisk(String strURL,String filename,OnDownloadToDiskCompleteListener onDownloadToFileCompleteListener,OnProgessUpdateListener onProgessUpdateListener) {
		return downloadToDisk(new ABURLRequest(strURL), filename, onDownloadToFileCompleteListener, onProgessUpdateListener);
	}
	/**
	 * Unlike the bitmap and string paths, this one calls execute() without an executor, so it does
	 * not request THREAD_POOL_EXECUTOR.
	 */
	public DownloadFileTask downloadToDisk(ABURLRequest urlRequest,String filename,OnDownloadToDiskCompleteListener onDownloadToFileCompleteListener,OnProgessUpdateListener onProgessUpdateListener) {
		DownloadFileTask downloadFileTask = new DownloadFileTask(urlRequest,filename,onDownloadToFileCompleteListener,onProgessUpdateListener);
		downloadFileTask.execute();
		return downloadFileTask;
	}


	/**
	 * Listener for DRAWABLE mode; headerValues holds only the headers the request asked for that
	 * the server actually sent, and is null when cancelled.
	 */
	public interface OnDownloadToBitmapCompleteListener{
		public void onComplete(boolean success, Bitmap bitmap,boolean cancelled,Hashtable<String, String> headerValues);
	}
	public interface OnDownloadToStringCompleteListener{
		public void onComplete(boolean success, String result,boolean cancelled,Hashtable<String, String> headerValues);
	}
	
	/**
	 * Listener for FILE mode; result is the target filename on completion and null when cancelled.
	 */
	public interface OnDownloadToDiskCompleteListener{
		public void onComplete(boolean success, String result,boolean cancelled);
	}
	
	
	/**
	 * Chosen by the constructor used and never changed afterwards; it decides how doInBackground
	 * consumes the stream and which listener onPostExecute and onCancelled call.
	 */
	private enum DownloadMode{
		FILE,
		DRAWABLE,
		STRING
	}
	
	public interface OnProgessUpdateListener{
		public void onProgressUpdate(int progress);
	}

	/**
	 * One download per instance, since an AsyncTask can be executed only once. The String
	 * parameters of doInBackground are ignored; everything comes from the constructor fields.
	 */
	public class DownloadFileTask extends AsyncTask<String, Integer, Boolean>{

		private Bitmap mBitmapResult;
		private String mStringResult=null;
		private Hashtable<String, String> mHeaderValues=null;

		private ABURLRequest mUrlRequest;
		private String mOutputFile;

		private OnDownloadToDiskCompleteListener mOnDownloadToFileCompleteListener;
		private OnDownloadToBitmapCompleteListener mOnDownloadToBitmapCompleteListener;

		private DownloadMode mDownloadMode;
		private OnProgessUpdateListener mOnProgressUpdateListener=null;
		private OnDownloadToStringCompleteListener mOnDownloadToStringCompleteListener;
		/**
		 * Created only in DRAWABLE mode once the stream is open, so abCancel can stop a decode
		 * already in progress.
		 */
		private BitmapFactory.Options mBitmapFactoryOptions;
		
		private ABMethodCommunicator mDownloadFileMethodCommunicator;

		public DownloadFileTask(ABURLRequest urlRequest,OnDownloadToBitmapCompleteListener onDownloadToBitmapCompleteListener){
			mUrlRequest = urlRequest;
			mOutputFile = null;
			mOnDownloadToBitmapCompleteListener = onDownloadToBitmapCompleteListener;
			mDownloadMode = DownloadMode.DRAWABLE;
			init();
		}
		/**
		 * No output file is set here, so mOutputFile keeps its default null.
		 */
		public DownloadFileTask(ABURLRequest urlRequest,OnDownloadToStringCompleteListener onDownloadToStringCompleteListener,OnProgessUpdateListener onProgessUpdateListener){
			mUrlRequest = urlRequest;
			mOnDownloadToStringCompleteListener = onDownloadToStringCompleteListener;
			mDownloadMode = DownloadMode.STRING;
			mOnProgressUpdateListener=onProgessUpdateListener;
			init();
		}
		
		public DownloadFileTask(ABURLRequest urlRequest,String fileName,OnDownloadToDiskCompleteListener onDownloadToFileCompleteListener,OnProgessUpdateListener onProgessUpdateListener){
			mUrlRequest = urlRequest;
			mOutputFile = fileName;
			mOnDownloadToFileCompleteListener = onDownloadToFileCompleteListener;
			mDownloadMode = DownloadMode.FILE;
			mOnProgressUpdateListener=onProgessUpdateListener;
			init();
		}
		
		public void setOnProgessUpdateListener(OnProgessUpdateListener onProgessUpdateListener){
			mOnProgressUpdateListener=onProgessUpdateListener;
		}
		
		/**
		 * The setters may replace a listener after construction, but the listener for the task's
		 * mode must be non-null when the task finishes, because onPostExecute and onCancelled call
		 * it without a check.
		 */
		public void setOnDownloadToDiskCompleteListener(OnDownloadToDiskCompleteListener onDownloadToFileCompleteListener){
			mOnDownloadToFileCompleteListener = onDownloadToFileCompleteListener;
		}
		
		public void setOnDownloadToBitmapCompleteListener(OnDownloadToBitmapCompleteListener onDownloadToBitmapCompleteListener){
			mOnDownloadToBitmapCompleteListener = onDownloadToBitmapCompleteListener;
		}
		
		public void setOnDownloadToStringCompleteListener(OnDownloadToStringCompleteListener onDownloadToStringCompleteListener){
			mOnDownloadToStringCompleteListener = onDownloadToStringCompleteListener;
		}
		
		private void init(){
			// Bridges progress from ABFileUtils.saveToFile and Utils.convertStreamToString into
			// publishProgress, and is also the handle abCancel uses to stop those loops.
			mDownloadFileMethodCommunicator= new ABMethodCommunicator(new ABMethodCommunicator.ABMethodCommunicatorListener() {
				@Override
				public void onProgressUpdate(int progress) {
					// the first 50% are reached before reading the contents,
					// so map the reading progress onto the range 50..100
					publishProgress(progress/2 + 50);
				}
			});
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean success=false;
			runningTasksCount++;
			logMsg("task no["+runningTasksCount+"]. Starting downloading "+mUrlRequest.getRequestUrl());
			publishProgress(10);	// task requested to download file

			// Blocks on this background thread until the connection is open and the response
			// stream is available; the body itself is read below.
			DownloadedFile downloadedFile = downloadFileSync(mUrlRequest);

			publishProgress(50);	// temporarily set progress at 50%

			// A null stream means the URL was malformed or the connection or request failed, so no
			// mode runs and the result is false.
			if (downloadedFile.fileContents!=null){
				mHeaderValues=downloadedFile.headerValues;
				
				// getContentLength returns -1 when the server sends no length, so the communicator
				// gets a total only when the size is known.
				if (downloadedFile.fileSize>0){
					mDownloadFileMethodCommunicator.setTotalProgress(downloadedFile.fileSize);
				}
				
				switch (mDownloadMode) {
				case FILE:
					// The stream is handed over together with the communicator so that writing
					// reports progress and can be stopped by abCancel.
					success = ABFileUtils.saveToFile(mOutputFile, downloadedFile.fileContents,mDownloadFileMethodCommunicator);
					break;
				case DRAWABLE:
					mBitmapFactoryOptions = new BitmapFactory.Options();// add ability to cancel download
					mBitmapResult = ABImage.getBitmapFromInputStream(downloadedFile.fileContents,mBitmapFactoryOptions);
					
					// A null bitmap means decoding failed or was cancelled through
					// requestCancelDecode; either way it counts as failure.
					if (mBitmapResult!=null){
						success=true;
					}else{
						success=false;
					}
					break;
				case STRING:
					try {
						mStringResult = Utils.convertStreamToString(downloadedFile.fileContents,mDownloadFileMethodCommunicator);
					} catch (IOException ex) {
						logWarning("doInBackground, throwed an IOException, msg: "+ex.getMessage());
						mStringResult=null;
					}
					
					if (mStringResult!=null){
						success=true;
					}else{
						success=false;
					}
					break;
				default:
					break;
				}
				
				// The stream is closed here, on the background thread, after every mode has
				// finished reading it, whether or not that mode succeeded.
				try {
					downloadedFile.fileContents.close();
				} catch (IOException ex) {
					logWarning("DownloadFileTask.onPostExecute failed to close stream Error:"+ex.getMessage());
				}
			}else{
				success= false;
			}
			// Stops a download that abCancel interrupted from being reported as a success.
			if (isCancelled()){
				// download was canceled! Force success to false
				success= false;
			}
			logMsg("doInBackground finished, success="+success);
			return success; 
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			logMsg("onPostExecute called");
			switch (mDownloadMode) {
			case FILE:
				mOnDownloadToFileCompleteListener.onComplete(success, mOutputFile,false);
				break;
			case DRAWABLE:
				mOnDownloadToBitmapCompleteListener.onComplete(success, mBitmapResult,false,mHeaderValues);
				break;
			case STRING:
				mOnDownloadToStringCompleteListener.onComplete(success, mStringResult, false,mHeaderValues);
				break;
			default:
				break;
			}
			
			if (success){
				logMsg(mUrlRequest.getRequestUrl()+", Downloaded succussfully");
			}else{
				logWarning(mUrlRequest.getRequestUrl()+", Failed to download");
			}
			runningTasksCount--;
		}
		
		/**
		 * Three steps because three things may be running: cancel(true) interrupts the thread and
		 * routes completion to onCancelled, the options stop a bitmap decode, and the communicator
		 * stops file saving or string reading.
		 */
		public void abCancel(){
			logMsg("abCancel called");
			cancel(true);
			if (mBitmapFactoryOptions!=null){
				logMsg("mBitmapFactoryOptions != null");
				mBitmapFactoryOptions.requestCancelDecode();
			}
			
			if (mDownloadFileMethodCommunicator!=null){
				mDownloadFileMethodCommunicator.requestCancel();
			}
		}
		
		@Override
		protected void onCancelled() {
			logMsg("onCancelled called");
			switch (mDownloadMode) {
			case FILE:
				mOnDownloadToFileCompleteListener.onComplete(false, null,true);
				break;
			case DRAWABLE:
				mOnDownloadToBitmapCompleteListener.onComplete(false, null,true,null);
				break;
			case STRING:
				mOnDownloadToStringCompleteListener.onComplete(false, null, true,null);
				break;
			default:
				break;
			}
			runningTasksCount--;
		}



		@Override
		protected void onProgressUpdate(Integer... values) {
			// Only values[0] is forwarded, since each publishProgress call above passes a single
			// value.
			if (mOnProgressUpdateListener!=null){
				mOnProgressUpdateListener.onProgressUpdate(values[0]);
			}
		}

	}
	
	
	/**
	 * The result of downloadFileSync: fileContents is an open stream that the caller must close,
	 * null on failure; fileSize is -1 when unknown or on failure; headerValues is never null.
	 */
	public static class DownloadedFile{
		public BufferedInputStream fileContents;
		public int fileSize;
		public Hashtable<String, String> headerValues;
	}

	/**
	 * Synchronous, so it has to run off the UI thread; the task calls it from doInBackground.
	 * Errors are logged, never thrown, and show up only as a null fileContents.
	 */
	public DownloadedFile downloadFileSync(ABURLRequest urlRequest){
		DownloadedFile downloadedFile = new DownloadedFile();
		downloadedFile.fileContents=null;
		downloadedFile.fileSize=-1;
		downloadedFile.headerValues = new Hashtable<String, String>();

		String strUrl = urlRequest.getRequestUrl();
		try {
			logMsg("downloadFile(). going to download:"+strUrl);
			URL url = new URL(strUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			// For POST requests the prepare methods below set the method to POST again and write
			// the body before connect().
			urlConnection.setRequestMethod(urlRequest.getRequestMethodAsString());
			if (urlRequest.isPost()){
				if (!urlRequest.hasFiles()){
					prepareRequestSinglePart(urlConnection,urlRequest);
				}else{
					prepareRequestMultiPart(urlConnection,urlRequest);
				}
			}
			
			
			// If the multipart path already called getResponseCode, the connection is open and
			// this call has no further effect.
			urlConnection.connect();
			downloadedFile.fileSize = urlConnection.getContentLength();
			downloadedFile.fileContents = new BufferedInputStream(urlConnection.getInputStream());
			
			// Only headers present in the response are stored: Hashtable rejects null values,
			// which getHeaderField returns for missing headers.
			if (urlRequest.getHeadersToReturn().size()>0){
				ArrayList<String> headersToReturn = urlRequest.getHeadersToReturn();
				String headerVal;
				for (int i = 0; i < headersToReturn.size(); i++) {
					headerVal = urlConnection.getHeaderField(headersToReturn.get(i));
					if (headerVal!=null){
						downloadedFile.headerValues.put(headersToReturn.get(i), headerVal);
					}
				}
			}
			
		} catch (MalformedURLException ex) {
			logWarning("downloadFile. Error (MalformedURLException) while downloading file:"+strUrl+", error:"+ex.getMessage());
		} catch (IOException ex) {
			logWarning("downloadFile. Error (IOException) while downloading file:"+strUrl+", error:"+ex.getMessage());
		} catch (Exception ex) {
			logWarning("downloadFile. Error (Exception) while downloading file:"+strUrl+", error:"+ex.getMessage());
			downloadedFile.fileContents=null;
			downloadedFile.fileSize=-1;
		}
		
		return downloadedFile;
	}

	/**
	 * Adds a upload file section to the request
	 * @param fieldName name attribute in <input type="file" name="..." />
	 * @param uploadFile a File to be uploaded
	 * @throws java.io.IOException
	 */
	private void addFilePart(DataOutputStream writer,OutputStream outputStream, String fieldName, File uploadFile,String boundary)
			throws IOException {
		String fileName = uploadFile.getName();
		// Part layout: a boundary line, the disposition and type headers, a blank line, the raw
		// bytes, then CRLF. The next part's boundary line or the closing boundary follows.
		writer.writeBytes("--" + boundary+ "\r\n");
		writer.writeBytes("Content-Disposition: form-data; name=\"" + fieldName+ "\"; filename=\"" + fileName + "\"\r\n");
		writer.writeBytes("Content-Type: "+ URLConnection.guessContentTypeFromName(fileName)+ "\r\n");
		writer.writeBytes("Content-Transfer-Encoding: binary\r\n");
		writer.writeBytes("\r\n");
		// The writer wraps outputStream, so it is flushed before the file bytes go straight to
		// outputStream; that keeps the headers ahead of the content in the body.
		writer.flush();

		FileInputStream inputStream = new FileInputStream(uploadFile);
		try {
			// Copies in 4096-byte chunks; for example a 10000-byte file is sent as 4096 + 4096 +
			// 1808 bytes.
			byte[] buffer = new byte[4096];
			int bytesRead = -1;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
			outputStream.flush();
		} finally {
			// The file is closed even if a write to the connection fails, and the IOException is
			// then passed on to prepareRequestMultiPart.
			inputStream.close();
		}

		writer.writeBytes("\r\n");
		writer.flush();
	}
	
	/**
	 * Adds a form field to the request
	 * @param name field name
	 * @param value field value
	 */
	public void addFormField (DataOutputStream writer, String name, String value,String boundary) throws IOException  {
		// writeBytes keeps only the low eight bits of each char, so the name goes out that way
		// while the value below is encoded with CHARSET.
		writer.writeBytes("--" + boundary + "\r\n");
		writer.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
		writer.writeBytes("Content-Type: text/plain; charset=" + CHARSET + "\r\n");
		writer.writeBytes("\r\n");
		writer.write((value + "\r\n").getBytes(CHARSET));
		writer.flush();
	}
	/**
	 * Sends the parameters as one url-encoded body. Without params no body is written, although
	 * output is still enabled.
	 */
	private void prepareRequestSinglePart(HttpURLConnection urlConnection,ABURLRequest urlRequest) throws ProtocolException, IOException{
		OutputStream output = null ;
		urlConnection.setDoOutput(true); // triggers POST.
		urlConnection.setRequestProperty("Accept-Charset", CHARSET);
		urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		urlConnection.setRequestMethod("POST");
		
		if (urlRequest.hasParams()){
			// fill the params
			String query = urlRequest.getParamsAsString();
			try {
				output = urlConnection.getOutputStream();
				// Closing the output stream in the finally block ends the body before
				// urlConnection.connect() is called in downloadFileSync.
				output.write(query.getBytes(CHARSET));
			}finally {
				if (output!=null){ 
					try{
						output.close(); 
					}catch (IOException ex){
						logWarning("prepareRequestSinglePart, exception while trying to close the output stream :"+ex.getMessage());
					}
				}
			}
		}
	}
	
	
	
	
	private void prepareRequestMultiPart(HttpURLConnection urlConnection,ABURLRequest urlRequest) throws ProtocolException, IOException{
		DataOutputStream writer=null;
		// The boundary is "BOUNDARY" plus the current time in hex; for example a time of 255 ms
		// gives "BOUNDARYff". The same string must be used in the Content-Type header and in every
		// part line.
		String boundary = "BOUNDARY" + Long.toHexString(System.currentTimeMillis());
		
		urlConnection.setDoOutput(true); // triggers POST.
		urlConnection.setRequestProperty("Accept-Charset", CHARSET);
		urlConnection.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);
		urlConnection.setRequestMethod("POST");
		urlConnection.setRequestProperty("Connection", "Keep-Alive");
		
		
		if (urlRequest.hasParams() || urlRequest.hasFiles()){
			try {
				OutputStream output = urlConnection.getOutputStream();

				writer = new DataOutputStream(output);
				// All form fields are written before any file part, and in list order.
				if (urlRequest.hasParams()){
					// the params to be send to server if specified
					ArrayList<BasicNameValuePair> params = urlRequest.getParams();
					for (int i = 0; i < params.size(); i++) {
						logMsg("prepareRequestMultiPart. added form param");
						addFormField(writer,params.get(i).getName(), params.get(i).getValue(),boundary);
					}
				}
				
				if (urlRequest.hasFiles()){
					// the files to be send to server if specified
					ArrayList<BasicNameValuePair> files = urlRequest.getFiles();
					File filetoUpload;
					for (int i = 0; i < files.size(); i++) {
						// Each file entry's value is taken as a local path, and its name as the
						// form field name.
						filetoUpload = new File(files.get(i).getValue());
						logMsg("prepareRequestMultiPart. added file");
						addFilePart(writer,output,files.get(i).getName(), filetoUpload,boundary);
					}
				}

				// The closing boundary ends with two dashes, which marks the end of the multipart
				// body; it must come after the last part.
				writer.writeBytes("--" + boundary + "--" + LINE_FEED);
				writer.close();
				writer=null;
				// getResponseCode sends the finished request and waits for the server's status.
				logMsg("urlConnection.getResponseCode()="+urlConnection.getResponseCode());
			} catch (IOException ex) {
				logWarning("prepareRequestMultiPart, IOException exception:"+	ex.getMessage());
				if (writer!=null){ 
					try{
						writer.close(); 
					}catch (IOException ex2){
						logWarning("prepareRequestMultiPart, exception while trying to close the dataOutoutStream stream :"+ex2.getMessage());
					}
				}
				// the request body is incomplete, so the download fails
				throw ex;
			}
		}
	}

	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}
	/**
	 * Gives the log tag for the logMsg and logWarning messages written by this class and its
	 * tasks.
	 */
	@Override
	protected String getLogTag() {
		return "ABFileDownloader";
	}
}
