/*
 * Each play builds a fresh MediaPlayer for the url and prepares it off the UI thread; playback and
 * a short info message with the title begin only in the prepared callback.
 */
package com.bralavik.core.audioPlayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utils.Utils;

import java.io.IOException;

/**
 * Plays one audio url at a time; a new play stops and releases the previous one.
 */
public class ABAudioPlayer extends ABBase {
	/**
	 * Logging here is always on, whatever the app's own logging setting is.
	 */
	private static final boolean DEBUG_LOGGING_ENABLED = true;

	public enum AudioType { STREAM, SONG }

	public enum AudioFormat { AAC, MP3 }

	private Context mContext;
	/**
	 * Null until the first play; after that it holds the latest player, even when opening its url
	 * failed.
	 */
	private MediaPlayer mMediaPlayer = null;

	public ABAudioPlayer(Context context) {
		mContext = context;
	}

	public void play(AudioType audioType, AudioFormat audioFormat, String url, final String title) {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		logMsg("play, " + audioType + " (" + audioFormat + "): " + url);

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// Uses the callback's player, which is the one that finished preparing.
				mediaPlayer.start();
				// the title tells the user what has started playing
				Utils.showInfo(mContext, title);
			}
		});
		try {
			mMediaPlayer.setDataSource(url);
			// prepareAsync keeps the UI thread free while a stream buffers
			mMediaPlayer.prepareAsync();
		} catch (IOException ex) {
			// On failure only a log entry is written; nothing plays and the user sees no message.
			logError("play, could not open " + url + ": " + ex.getMessage());
		}
	}

	@Override
	protected String getLogTag() {
		return "ABAudioPlayer";
	}

	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}
}
