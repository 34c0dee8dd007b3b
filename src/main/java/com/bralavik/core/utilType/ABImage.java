package com.bralavik.core.utilType;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.bralavik.core.utils.ABFileDownloader;
import com.bralavik.core.utils.ABFileUtils;
import com.bralavik.core.utils.BitmapDownloader;
import com.bralavik.core.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * ABImage
 * 
 * A multi-source image extraction class. 
 * 
 * Images can be associated with:
 * <ul>
 * <li> An Asset file
 * <li> An android resource
 * <li> A URL
 * </ul>
 * 
 * ABImage hides the details of what source is used, and provides utility functions 
 */
public class ABImage implements Parcelable {

	// ****************************************************************
	// Debugging Constants
	// ****************************************************************

	/** Local logging constant. */
	private static final boolean DEBUG_LOGGING_ENABLED = false;

	// ****************************************************************
	// Types
	// ****************************************************************

	/**
	 * Options for cacheing methods, available for use during image fetch / population. <ul> <li><b>NONE:</b> No caching
	 * will be done</li> <li><b>FILE:</b> Caching will be done using files.</li> <li><b>MEMORY:</b> Caching wil be done
	 * using memory</li> </ul>
	 */
	public enum CacheMethod {
		/**
		 * FILE needs a cache file path. MEMORY keeps a bitmap only in populateImageView;
		 * getDrawable handles MEMORY exactly like NONE.
		 */
		NONE, FILE, MEMORY
	};

	/**
	 * Image source, indicates where the image is loaded from
	 *
	 */
	private enum ImageSource {
		/**
		 * A null source marks the object as invalid; see isValid.
		 */
		RESOURCE, REMOTE_URL, ASSET
	};

	/**
	 * Listener used for image loading async tasks
	 */
	public static interface OnGetDrawableCompleteListener {
		/**
		 * 
		 * @param downLoadedDrawable
		 *            The downLoadedDrawable Drawable object or null if there was an error.
		 * @param success
		 *            the success indication. False indicates downloading the drawable failed
		 */
		public void onComplete(Drawable downLoadedDrawable, boolean success);
	}

	// ****************************************************************
	// Private Members
	// ****************************************************************

	/**
	 * Cached bitmap for the image. Usable to cache an image
	 */
	private Bitmap mCachedBitmap = null;

	/** The image source */
	private ImageSource mImageSource = null;

	/** Android resource id of the image. May be used if mImageSource is ImageSource.RESOURCE */
	private int mImageResourceId;

	/** URL of the image. May be used if mImageSource is ImageSource.REMOTE_URL. */
	private String mImageUrl;

	/**
	 * Asset file of the image. May be used if mImageSource is ImageSource.ASSET. This is a full-relative path to the
	 * asset path
	 */
	private String mAssetFile;

	// ****************************************************************
	// Public Creator - for Parcelable
	// ****************************************************************

	public static final Parcelable.Creator<ABImage> CREATOR = new Parcelable.Creator<ABImage>() {
		public ABImage createFromParcel(Parcel in) {
			return new ABImage(in);
		}

		public ABImage[] newArray(int size) {
			return new ABImage[size];
		}
	};

	// ****************************************************************
	// Constructors
	// ****************************************************************

	/**
	 * Constructor. <p> Creates an empty ABImage object
	 */
	public ABImage() {
		init();
	}

	/**
	 * Constructor. <p> Creates an ABImage using an android resource
	 * 
	 * @param resourceId
	 *            The resource Id
	 */
	public ABImage(int resourceId) {
		init();

		setImageResourceId(resourceId);

	}

	/**
	 * Constructor. <p> Creates an ABImage using a Parcel object
	 * 
	 * @param in
	 *            The Parcel object representing the ABImage object
	 */
	public ABImage(Parcel in) {
		init();

		// Read order must match writeToParcel: int, then URL, then asset. The source is not
		// parcelled, so it is rebuilt here.
		mImageResourceId = in.readInt();
		mImageUrl = in.readString();
		mAssetFile = in.readString();

		// writeToParcel writes only the field of the current source, so the one field that is set
		// gives the source back.
		if (mImageUrl != null) {
			mImageSource = ImageSource.REMOTE_URL;
		} else if (mImageResourceId != 0) {
			mImageSource = ImageSource.RESOURCE;
		} else if (mAssetFile != null) {
			mImageSource = ImageSource.ASSET;
		} else {
			mImageSource = null;
		}
	}

	/**
	 * Constructor. <p> Creates an ABImage using an image URL
	 * 
	 * @param imageUrl
	 *            The image URL
	 */
	public ABImage(String imageUrl, boolean invertRemoteUrl, AppConfigurationBase config) {

		init();

		String intUrl = imageUrl;

		// The URL is rewritten only when both invertRemoteUrl is set and a configuration is given.
		// Otherwise it is stored exactly as passed.
		if (invertRemoteUrl && config != null) {
			intUrl = getRemoteImageUrl(imageUrl, config);
		}

		// A null or empty URL leaves the object invalid and logs an error.
		setImageUrl(intUrl);

	}

	/**
	 * Constructor. <p> Creates an ABImage using an image URL
	 * 
	 * @param imageUrl
	 *            The image URL
	 */
	public ABImage(String imageUrl) {
		this(imageUrl, false, null);
	}

	/**
	 * Initialization method
	 */
	private void init() {

	}

	// ****************************************************************
	// Public Properties Getter / Setters
	// ****************************************************************

	/**
	 * Retrieves the image resource ID. May be used if mImageSource is ImageSource.RESOURCE.
	 * 
	 * @return Returns the imageResourceId.
	 */
	public int getImageResourceId() {
		return mImageResourceId;
	}

	/**
	 * Sets the image resource ID. This also changes the mImageSource field if needed.
	 * 
	 * @param imageResourceId
	 *            The imageResourceId to set.
	 */
	public void setImageResourceId(int imageResourceId) {
		mImageResourceId = imageResourceId;
		// The URL and asset fields are left as they were, but only the resource is written to a parcel.
		mImageSource = ImageSource.RESOURCE;

		// Invalidate memory cache
		mCachedBitmap = null;
	}

	/**
	 * Retrieves the image URL. May be used if mImageSource is ImageSource.REMOTE_URL.
	 * 
	 * @return Returns the imageUrl.
	 */
	public String getImageUrl() {
		return mImageUrl;
	}

	/**
	 * Sets the image URL. This also changes the mImageSource field if needed.
	 * 
	 * @param imageUrl
	 *            The imageUrl to set.
	 */
	public void setImageUrl(String imageUrl) {
		boolean isValid = imageUrl != null && !imageUrl.isEmpty();

		// An invalid URL clears the source but keeps any previous mImageUrl value.
		if (isValid) {
			mImageUrl = imageUrl;
			mImageSource = ImageSource.REMOTE_URL;
		} else {
			mImageSource = null;
			logError("setImageUrl, not a valid imageUrl");
		}

		// Invalidate memory cache
		mCachedBitmap = null;
	}

	/**
	 * Retrieves the asset file. May be used if mImageSource is ImageSource.ASSET.
	 * 
	 * @return Returns the assetFile.
	 */
	public String getAssetFile() {
		return mAssetFile;
	}

	/**
	 * Sets the asset file. This also changes the mImageSource field if needed.
	 * 
	 * @param assetFile
	 *            The assetFile to set.
	 */
	public void setAssetFile(String assetFile) {
		boolean isValid = assetFile != null && !assetFile.isEmpty();

		// An invalid asset path clears the source but keeps any previous mAssetFile value.
		if (isValid) {
			mAssetFile = assetFile;
			mImageSource = ImageSource.ASSET;
		} else {
			mImageSource = null;
			logError("setAssetFile, not a valid assetFile");
		}

		// Invalidate memory cache
		mCachedBitmap = null;
	}

	// ****************************************************************
	// Utility Methods
	// ****************************************************************

	/**
	 * populateImageView. <p> Fetches the image and populates an ImageView.
	 * 
	 * @param image
	 *            The image view to populate
	 * @param cacheMethod
	 *            The cachce method to use
	 * 
	 */
	public void populateImageView(final ImageView image, CacheMethod cacheMethod) {
		populateImageView(image, cacheMethod, null);
	}

	/**
	 * populateImageView. <p> Fetches the image and populates an ImageView.
	 * 
	 * @param image
	 *            The image view to populate
	 * @param cacheFile
	 *            If defined the file to cache the image.
	 * 
	 */
	public void populateImageView(final ImageView image, String cacheFile) {
		populateImageView(image, CacheMethod.FILE, cacheFile);
	}

	/**
	 * populateImageView. <p> Fetches the image and populates an ImageView.
	 * 
	 * @param image
	 *            The image view to populate
	 * @param cacheMethod
	 *            The cachce method to use
	 * @param cacheFile
	 *            If defined the file to cache the image.
	 * 
	 */
	public void populateImageView(final ImageView image, final CacheMethod cacheMethod, String cacheFile) {

		// Differ process based on the image source
		//

		if (isValid()) {

			// Switching on a null enum would throw, and the isValid check above rules that out.
			switch (mImageSource) {

				case ASSET:

					logMsg("populateImageView, populate with asset:" + mAssetFile);

					// Assets are read and decoded synchronously on the calling thread. On any
					// failure the ImageView keeps whatever it showed before.
					BufferedInputStream data = ABFileUtils.readAssetFileContentsAsStream(image.getContext(), mAssetFile);

					if (data != null) {
						Bitmap bmp = getBitmapFromInputStream(data);

						if (bmp != null) {
							image.setImageBitmap(bmp);
						}

					} else {
						logError("populateImageView, couldn't read asset file:" + mAssetFile);
					}
					break;

				case REMOTE_URL:
					logMsg("populateImageView, populate with url:" + mImageUrl);

					ABFileDownloader fileDownloader = ABFileDownloader.getFileDownloader();

					// The cacheFile path goes to the downloader. The view is set only from the
					// decoded disk copy inside the callback, which may run after this method
					// returns.
					if (cacheMethod == CacheMethod.FILE) {

						fileDownloader.downloadUsingDiskCache(mImageUrl, cacheFile, new ABFileDownloader.OnDownloadToDiskCompleteListener() {
							@Override
							public void onComplete(boolean success, String discCacheFile, boolean cancelled) {
								if (success) {
									BufferedInputStream dataNew = ABFileUtils.readFileContentsAsStream(discCacheFile);

									Bitmap bmp = ABImage.getBitmapFromInputStream(dataNew);

									if (bmp != null) {
										image.setImageBitmap(bmp);
									}

								}
							}
						});

					} else if (cacheMethod == CacheMethod.MEMORY || cacheMethod == CacheMethod.NONE) {

						// The memory cache is used only for MEMORY, and only once an earlier
						// download has filled it. NONE always downloads.
						boolean useMemoryCache = (cacheMethod == CacheMethod.MEMORY) ? (mCachedBitmap != null) : false;

						if (!useMemoryCache) {

							final String requestedUrl = mImageUrl;
							fileDownloader.downloadToBitmap(mImageUrl, new ABFileDownloader.OnDownloadToBitmapCompleteListener() {
								@Override
								public void onComplete(boolean success, Bitmap bitmap, boolean cancelled, Hashtable<String, String> headerValues) {
									if (success) {
										image.setImageBitmap(bitmap);

										if (cacheMethod == CacheMethod.MEMORY && mImageSource == ImageSource.REMOTE_URL && requestedUrl.equals(mImageUrl)) {
											// The cache is filled only on success, and only while
											// the source is still the downloaded URL. Every setter
											// clears it, so a changed source never shows a stale
											// bitmap.
											mCachedBitmap = bitmap;
										}
									}
								}
							});

						} else {
							image.setImageBitmap(mCachedBitmap);
						}
					}

					break;

				case RESOURCE:
					logMsg("populateImageView, populated with resource:" + mImageResourceId);

					image.setImageResource(mImageResourceId);

					break;

				default:
					break;
			}

		} else {
			logError("populateImageView, not a valid ABImage, isValid returned false");
		}

	}

	/**
	 * Same source handling as populateImageView, but the result goes to the listener. Failures of
	 * the asset read, disk download, decode and bitmap download report (null, false). Asset and
	 * resource sources call the listener before this method returns. The memory cache is neither
	 * read nor written here.
	 */
	public void getDrawable(final Context context, CacheMethod cacheMethod, String cacheFile, final OnGetDrawableCompleteListener onCompleteListener) {
		// Differ process based on the image source
		//

		if (isValid()) {

			switch (mImageSource) {

				case ASSET:

					logMsg("populateImageView, populate with asset:" + mAssetFile);

					BufferedInputStream data = ABFileUtils.readAssetFileContentsAsStream(context, mAssetFile);

					if (data != null) {
						Bitmap bmp = getBitmapFromInputStream(data);
						if (bmp != null) {
							// Passing the resources gives the drawable the display density.
							Drawable result = new BitmapDrawable(context.getResources(), bmp);
							onCompleteListener.onComplete(result, true);
						} else {
							onCompleteListener.onComplete(null, false);
						}

					} else {
						logError("getDrawable, couldn't read asset file:" + mAssetFile);
						onCompleteListener.onComplete(null, false);
					}
					break;

				case REMOTE_URL:
					logMsg("getDrawable, populate with url:" + mImageUrl);

					ABFileDownloader fileDownloader = ABFileDownloader.getFileDownloader();

					if (cacheMethod == CacheMethod.FILE) {

						fileDownloader.downloadUsingDiskCache(mImageUrl, cacheFile, new ABFileDownloader.OnDownloadToDiskCompleteListener() {

							@Override
							public void onComplete(boolean success, String discCacheFile, boolean cancelled) {
								if (success) {
									BufferedInputStream dataNew = ABFileUtils.readFileContentsAsStream(discCacheFile);

									Bitmap bmp = ABImage.getBitmapFromInputStream(dataNew);

									if (bmp != null) {
										Drawable result = new BitmapDrawable(context.getResources(), bmp);
										onCompleteListener.onComplete(result, true);
									} else {
										onCompleteListener.onComplete(null, false);
									}

								} else {
									onCompleteListener.onComplete(null, false);
								}
							}
						});

					} else if (cacheMethod == CacheMethod.MEMORY || cacheMethod == CacheMethod.NONE) {

						fileDownloader.downloadToBitmap(mImageUrl, new ABFileDownloader.OnDownloadToBitmapCompleteListener() {
							@Override
							public void onComplete(boolean success, Bitmap bitmap, boolean cancelled, Hashtable<String, String> headerValues) {
								if (success) {
									Drawable result = new BitmapDrawable(context.getResources(), bitmap);
									onCompleteListener.onComplete(result, true);
								} else {
									onCompleteListener.onComplete(null, false);
								}
							}
						});

					}

					break;

				case RESOURCE:

					logMsg("getDrawable, populated with resource:" + mImageResourceId);
					Drawable result = context.getResources().getDrawable(mImageResourceId);
					onCompleteListener.onComplete(result, true);

					break;

				default:
					break;
			}

		} else {
			logError("getDrawable, not a valid ABImage, isValid returned false");
			onCompleteListener.onComplete(null, false);
		}

	}

	/**
	 * isValid Check if this ABImage object is valid or not. It is valid when an image source is set.
	 * 
	 * @return True if the object is valid, false otherwise.
	 */
	public boolean isValid() {
		// Only the source is checked, not whether the asset, URL or resource can actually be
		// loaded.
		return mImageSource != null;
	}

	// ****************************************************************
	// Logging
	// ****************************************************************

	private static void logMsg(String msg) {
		// Plain messages are dropped while DEBUG_LOGGING_ENABLED is false. Errors and warnings
		// always log.
		if (DEBUG_LOGGING_ENABLED) Utils.logMsg("ABImage: " + msg);
	}

	private static void logError(String msg) {
		Utils.logError("ABImage: [ERROR] " + msg);
	}

	private static void logWarning(String msg) {
		Utils.logWarning("ABImage: " + msg);
	}

	// ****************************************************************
	// Parcelable
	// ****************************************************************

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order must match the ABImage(Parcel) constructor. The cached bitmap and the source
		// are not written; the fields of other sources are written empty.
		out.writeInt(mImageSource == ImageSource.RESOURCE ? mImageResourceId : 0);
		out.writeString(mImageSource == ImageSource.REMOTE_URL ? mImageUrl : null);
		out.writeString(mImageSource == ImageSource.ASSET ? mAssetFile : null);
	}

	public static String getRemoteImageUrl(String imageUrl, AppConfigurationBase configuration) {
		String remoteImageUrl = null;

		if (imageUrl != null) {
			if (imageUrl.toLowerCase().startsWith("http://") || imageUrl.toLowerCase().startsWith("https://")) {
				remoteImageUrl = imageUrl;
			} else {
				if (imageUrl.toLowerCase().startsWith("/simulator/assets/gallery")) {
					// Local URL for site related graphics - URI is the url relative to the server

					remoteImageUrl = imageUrl;

				} else if (imageUrl.toLowerCase().startsWith("bundle://")) {
					// ********** Manage the bundle file

					remoteImageUrl = "/simulator/assets/bundle/v1/" + imageUrl;

				} else {
					// ********** Manage the uploaded file

					remoteImageUrl = "/farma/assets/uploads/" + imageUrl;
				}

				// Every "_bralavik_app_id_" in the path becomes the app id, for example 42 gives
				// "42".
				remoteImageUrl = remoteImageUrl.replace("_bralavik_app_id_", Integer.toString(configuration.getAppId()));

				remoteImageUrl = remoteImageUrl.replace("bundle://", "");

				// The domain is prepended as is, so it must not end with "/" or the path gets a
				// double slash.
				remoteImageUrl = configuration.getBralaVikDomain() + remoteImageUrl;
			}
		} else {
			remoteImageUrl = null;
		}

		return remoteImageUrl;

	}

	public static Bitmap getBitmapFromFile(String file, int reqWidth, int reqHeight) {
		return getBitmapFromFileOptimized(file, reqWidth, reqHeight);
	}

	public static Bitmap getBitmapFromFile(String file, ImageView imageView) {

		BufferedInputStream data = ABFileUtils.readFileContentsAsStream(file);

		// Use the optimized method sized to the image view to get the bitmap
		return getBitmapFromInputStreamForImageView(data, imageView);
	}

	public static Bitmap getBitmapFromFile(String file) {

		BufferedInputStream data = ABFileUtils.readFileContentsAsStream(file);

		return getBitmapFromInputStream(data);
	}

	/**
	 * Example: a 2000x1000 image with a 500x500 request gives a height ratio of 2 and a width
	 * ratio of 4. The smaller value, 2, decodes at 1000x500. An image within both limits returns
	 * 1. outWidth and outHeight must already hold the real size, as set by a bounds-only decode.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	/*
	 * Optimized method to get a bitmap from the input stream. The method will use the expected ImageView size to resize
	 * that bitmap on reading the file.
	 */
	public static Bitmap getBitmapFromInputStreamForImageView(InputStream data, ImageView imageView) {

		// The view's current size is used, so the view must already be measured for the sampling
		// to mean anything.
		return getBitmapFromInputStreamOptimized(data, imageView.getWidth(), imageView.getHeight());

	}

	/*
	 * Optimized method to get a bitmap from the input stream. The method will use the expected width and height to
	 * calculate the final bitmap size, another bitmap will not be returned after reading the data. This method is used
	 * to ensure memory usage is stopped. In all failure situation this method will return null The /image loaded from
	 * the stream can be null - if it's a corrupted image
	 */
	public static Bitmap getBitmapFromInputStreamOptimized(InputStream data, int w, int h) {

		Bitmap result = null;

		final BitmapFactory.Options options = new BitmapFactory.Options();

		// First decode with inJustDecodeBounds=true to check dimensions

		options.inJustDecodeBounds = true;

		/*
		 * Initialize isResultSet=false. It will be set to true when a result is set as a return value
		 */
		boolean isResultSet = false;

		try {
			/* Try to get the size of the image from stream */
			data.mark(8 * 1024 * 1024);
			BitmapFactory.decodeStream(data, null, options);

			/* Calculate inSampleSize */

			options.inSampleSize = calculateInSampleSize(options, w, h);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;

			// Rewinds to the mark so that the second decode sees the whole image again.
			data.reset();

			/* Get the bitmap from the stream with the calculated scale size */
			result = BitmapFactory.decodeStream(data, null, options);
			isResultSet = true;

		} catch (IOException ex) {
			// A failed reset yields null. The stream is still closed by the finally block.
			logWarning("getBitmapFromInputStreamOptimized.onPostExecute failed to reset stream Error:" + ex.getMessage());
		} catch (OutOfMemoryError ex) {

			// Flags low memory for other loaders before logging.
			BitmapDownloader.setMemoryLow();

			/* If the result is set but an OutOfMemory occured then set the result to null after recycle */
			if (isResultSet) {
				result.recycle();
				result = null;
			}

			/* Log the problem */
			logError("getBitmapFromInputStreamOptimized. Out of memory error while converting stream to bitmap, error:" + ex.getMessage());

		} finally {
			/* Make sure the stream is closed */
			try {
				// The stream is closed on every path, so callers must not reuse it.
				data.close();
			} catch (IOException ex) {

				logWarning("getBitmapFromInputStreamOptimized. Unable to close input stream error:" + ex.getMessage());
			}
		}

		return result;
	}

	/*
	 * Optimized method to get a bitmap from a file. The method will use the expected width and height to
	 * calculate the final bitmap size. In all failure situation this method will return null The /image loaded from
	 * the file can be null - if it's a corrupted image
	 */
	public static Bitmap getBitmapFromFileOptimized(String file, int w, int h) {

		Bitmap result = null;

		final BitmapFactory.Options options = new BitmapFactory.Options();

		// First decode with inJustDecodeBounds=true to check dimensions

		options.inJustDecodeBounds = true;

		/*
		 * Initialize isResultSet=false. It will be set to true when a result is set as a return value
		 */
		boolean isResultSet = false;

		try {
			/* Try to get the size of the image from the file */
			BitmapFactory.decodeFile(file, options);

			/* Calculate inSampleSize */

			options.inSampleSize = calculateInSampleSize(options, w, h);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;

			/* Get the bitmap from the file with the calculated scale size */
			result = BitmapFactory.decodeFile(file, options);
			isResultSet = true;

		} catch (OutOfMemoryError ex) {

			BitmapDownloader.setMemoryLow();

			/* If the result is set but an OutOfMemory occured then set the result to null after recycle */
			if (isResultSet) {
				result.recycle();
				result = null;
			}

			/* Log the problem */
			logError("getBitmapFromFileOptimized. Out of memory error while converting stream to bitmap, error:" + ex.getMessage());

		}

		return result;
	}

	public static Bitmap getBitmapFromInputStream(InputStream data) {

		// Default options decode at full size with no subsampling.
		BitmapFactory.Options options = new BitmapFactory.Options();

		return getBitmapFromInputStream(data, options);
	}

	public static Bitmap getBitmapFromInputStream(InputStream data, BitmapFactory.Options options) {

		/* Set the declaration of the result value */
		Bitmap result = null;

		try {
			/* Convert the result value to a bitmap object */

			result = BitmapFactory.decodeStream(data, null, options);

			// The stream is closed in the finally block, even on success.
			logMsg("getBitmapFromInputStream, Cancelled?=" + options.mCancel);
		} catch (OutOfMemoryError ex) {

			if (result != null) {
				result.recycle();
				result = null;
			}

			/* Let know other threads that the memory might be low */
			BitmapDownloader.setMemoryLow();

			/* Log the problem */
			logError("getBitmapFromInputStream. Out of memory error while converting stream to bitmap, error:" + ex.getMessage());

		} finally {

			/* Try to close the stream */
			try {
				data.close();
			} catch (IOException ex) {

				/* Log the problem */
				logWarning("getBitmapFromInputStream. Unable to close input stream error:" + ex.getMessage());
			}

		}

		return result;
	}

	public static void populateImageViewBundled(AppConfigurationBase configuration, ImageView imageView, String fileName, ABImage remoteImage) {
		// A copy bundled in the assets wins over the remote image. Either way the cache path is
		// the app files dir + "/" + the bundle-relative name.
		String fullFileName = ABFileUtils.getBundleFile(fileName, configuration.getAppId());

		ABImage image = null;

		if (ABFileUtils.assetFileExists(imageView.getContext(), fullFileName)) {

			image = new ABImage();

			image.setAssetFile(fullFileName);

			logMsg("populateImageViewBundled, found the image under assets, file:" + fileName);

		} else {

			image = remoteImage;

			logMsg("populateImageViewBundled, not found the image under assets, going to populate it using remoteImage, file:" + fileName);
		}
		// This overload uses FILE caching. The asset branch ignores the cache path.
		image.populateImageView(imageView, imageView.getContext().getFilesDir() + File.separator + fullFileName);
	}
	/**
	 * 
	 * @param context
	 * @param bitmapToResize
	 * @param maxWidthDp
	 * @param maxHeightDp
	 * @param onlyResizeIfLarger
	 * @return bitmap object. If no resize was needed then the same bitmap object is returned (not a copy)
	 */
	public static Bitmap resizeBitmap(Context context, Bitmap bitmapToResize, int maxWidthDp, int maxHeightDp,
			boolean onlyResizeIfLarger) {
		// Both limits are converted from dp to pixels first, so results depend on screen density.
		float maxWidthPx = Utils.convertDpToPixels(context, maxWidthDp);
		float maxHeightPx = Utils.convertDpToPixels(context, maxHeightDp);

		// The width and height are used unchanged only when no resize is needed.
		float aspectRatio = (float) bitmapToResize.getWidth() / bitmapToResize.getHeight();

		float dstWidth = bitmapToResize.getWidth();
		float dstHeight = bitmapToResize.getHeight();
		boolean needsResize = false;

		// Example in pixels: 400x200 with limits 100x100 is first cut to 100 wide, giving 50 high.
		// That already fits, so the result is 100x50.
		if (onlyResizeIfLarger && (dstWidth > maxWidthPx || dstHeight > maxHeightPx)) {

			if (dstWidth > maxWidthPx) {
				dstWidth = maxWidthPx;
				dstHeight = dstWidth / aspectRatio;
				needsResize = true;
			}

			// Runs after the width step, so when height still exceeds its limit it shrinks both
			// again and both limits end up honoured.
			if (dstHeight > maxHeightPx) {

				dstHeight = maxHeightPx;
				dstWidth = dstHeight * aspectRatio;
				needsResize = true;
			}
		} else if (!onlyResizeIfLarger) {
			// Use forced resize

			dstWidth = maxWidthPx;
			dstHeight = dstWidth / aspectRatio;
			needsResize = true;
		}

		Bitmap resultBmp;

		// Non-positive target sizes skip scaling and return the input bitmap itself.
		if (needsResize && dstWidth > 0 && dstHeight > 0) {
			// Resize the bitmap to match our maximum wanted size
			resultBmp = Bitmap.createScaledBitmap(bitmapToResize, (int) dstWidth, (int) dstHeight, true);
		} else {
			// This is the same object as the input, not a copy, so recycling one recycles both.
			resultBmp = bitmapToResize;
		}

		return resultBmp;
	}

}
