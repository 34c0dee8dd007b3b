/*
 * Stand-in for it.sephiroth.android.library.imagezoom.ImageViewTouch: a plain ImageView (no pinch
 * zoom) with the setImageBitmapReset call the image viewer uses.
 */
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView {
	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// With reset true the image is scaled back to fit the view, centered.
	public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
		setImageBitmap(bitmap);
		if(reset) {
			setScaleType(ScaleType.FIT_CENTER);
		}
	}
}
