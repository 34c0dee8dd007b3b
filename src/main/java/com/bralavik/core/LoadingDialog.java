package com.bralavik.core;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import com.bralavik.core.utilType.ABBase;

/**
 * LoadingDialog is the loading progress dialog that will be shown during various operations
 * 
 */
@SuppressLint("NewApi")
public class LoadingDialog extends ABBase
{
	static private final boolean mDebugLoggingEnabled = false;

	@Override
		protected boolean isLoggingEnabled()
		{
		return mDebugLoggingEnabled;
	}

	// Context of the host activity
	private Context mContext;

	private int mCurrentProgress = 0;
	
	// The dialog itself
	private ProgressDialog dialog;
	
	public LoadingDialog(Context context)
	{
		mContext = context;
	}

	/**
	 * Shows the loading dialog with default message
	 */
	public void showProgressDialog()
	{
		showProgressDialog(mContext.getResources().getString(R.string.loadingDlgMsg));
	}
	
	/**
	 * Shows the loading dialog
	 */
	public void showProgressDialog(String msg)
	{
		showProgressDialog(msg, false, null);
	}

	/**
	 * Shows the loading dialog
	 */
	public void showProgressDialog(String msg, boolean cancelable, DialogInterface.OnCancelListener lsnr)
	{
		// If a dialog is already showing, only its message changes. Its cancelable flag and
		// listener stay as first set.
		if (dialog == null || !dialog.isShowing())
		{
			// only show new one if one isn't showing
			dialog = ProgressDialog.show(mContext, "", msg, true, cancelable, lsnr);
		}
		else
		{
			// set the message in the current if one is showing
			setMessage(msg);
		}
	}

	/**
	 * Sets the message on the current dialog
	 * @param msg - Message to set to 
	 */
	public void setMessage(String msg)
	{
		// Does nothing when no dialog exists or it has been dismissed.
		if (dialog != null && dialog.isShowing())
		{
			// set the current message on the dialog
			dialog.setMessage(msg);
		}
	}
	
	/**
	 * Shows the loading dialog with the progress bar
	 */
	public void showProgressDialogWithProgress()
	{
		showProgressDialogWithProgress(100);
	}

	/**
	 * Shows the loading dialog with the progress bar
	 */
	public void showProgressDialogWithProgress(int max)
	{
		showProgressDialogWithProgress(max, false, null);
	}

	/**
	 * Shows the loading dialog with the progress bar
	 */
	public void showProgressDialogWithProgress(boolean cancelable, DialogInterface.OnCancelListener lsnr)
	{
		showProgressDialogWithProgress(100, cancelable, lsnr);
	}

	/**
	 * Shows the loading dialog with the progress bar
	 */
	public void showProgressDialogWithProgress(int max, boolean cancelable, DialogInterface.OnCancelListener lsnr)
	{
		logMsg("showProgressDialogWithProgress.1");
		// Any showing dialog, including a spinner from showProgressDialog, is kept as is. The max,
		// cancelable and listener arguments are then ignored.
		if (dialog != null && dialog.isShowing())
		{
			// already showing, nop
		}
		else
		{
			// not showing, show
			logMsg("showProgressDialogWithProgress.2");
			// The first time starting dialog set progress to 0
			dialog = new ProgressDialog(mContext);
			dialog.setMessage(mContext.getResources().getText(R.string.loadingDlgMsg));
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setProgress(0);
			// Reset together with the bar so addProgress counts from zero for each new dialog.
			mCurrentProgress = 0;
			dialog.setMax(max);

			// change the vertical location of the dialog for the loading dialog with progress, must
			// be a better way?!
			if (mContext.getResources().getString(R.string.loading_dlg_with_progress_valign).equalsIgnoreCase("TOP"))
			{
				// A resource value of "TOP", in any case, pins the dialog to the top. Any other
				// value pins it to the bottom.
				dialog.getWindow().setGravity(Gravity.TOP);
			}
			else
			{
				dialog.getWindow().setGravity(Gravity.BOTTOM);
			}
			
			int vPadding = mContext.getResources().getDimensionPixelSize(R.dimen.loading_dlg_with_progress_vmargin);
			// With TOP or BOTTOM gravity, y is the pixel offset from that edge. Zero or a negative
			// value keeps the default position.
			if (vPadding > 0)
			{
				WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
				wmlp.y = vPadding;   //y position
				dialog.getWindow().setAttributes(wmlp);
			}
			
			// Additional properties
			dialog.setCancelable(cancelable);
			// The listener is attached only when the dialog is cancelable.
			if(cancelable && lsnr != null)
			{
				dialog.setOnCancelListener(lsnr);
			}

			// A dim amount of 0 leaves the screen behind the dialog undimmed. It is applied only
			// from API 14.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				// In order to show background, we must set the dimAmount
				dialog.getWindow().setDimAmount(0.0f);
			}
			
			dialog.show();

		}
	}

	/**
	 * Adds a progress increment based on the current progress and pct
	 *            parameter value
	 * @param pct 
	 *            This is the percent value which is added to the actual
	 *            progress
	 */
	public void addProgress(int pct)
	{
		// Increments build on the last value passed to updateProgressDialog, not on the bar's
		// clamped value.
		updateProgressDialog(mCurrentProgress + pct);
	}

	/**
	 * Updates the progress bar based on the value of the pct
	 * @param pct - parcent value of the bar to be checked
	 */
	public void updateProgressDialog(int pct)
	{
		if (dialog != null && dialog.isShowing())
		{
			// save the current progress
			mCurrentProgress = pct;
			dialog.setProgress(pct);
			// The bar clamps to its max, so with max 100 any value of 100 or more hides the
			// dialog. For example, 90 plus addProgress(20) stores 110 and hides it.
			if (dialog.getProgress() == dialog.getMax())
			{
				// hide the dialog
				hideProgressDialog();
			}
		}
	}

	/**
	 * Hides progress dialogs
	 */
	public void hideProgressDialog()
	{
		logMsg("hideProgressDialog.1");
		if(dialog != null)
		{
			dialog.dismiss();
			// Cleared so the next show call builds a new dialog.
			dialog = null;
		}
	}

	@Override
	protected String getLogTag()
	{
		return "LoadingDialog";
	}

}
