package com.ralnovio.seabattleworld.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.ralnovio.seabattleworld.AppConstants;

import java.util.HashMap;

/**
 * init must run before loadSound or play, and again after release.
 */
public class SoundPlayer {

	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundIds;
	private AudioManager audioManager;
	private Context context;
	/**
	 * Passed as the priority argument of SoundPool.load.
	 */
	private int loadCount = 1;

	/**
	 * Stops and recycles all internal resources.
	 */
	public void release() {
		if (soundPool != null) {
			soundPool.release();
		}

		soundPool = null;

		if (soundIds != null) {
			soundIds.clear();
		}

		soundIds = null;
	}

	/**
	 * Plays a sound, with the original volume, and looping.
	 *
	 * @param resId the id of the localSound resource
	 */
	public void playLooping(final int resId) {
		final int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// resId must have been loaded with loadSound under this key; a missing id fails when
		// unboxed. A loop of -1 repeats until the stream is stopped.
		soundPool.play(soundIds.get(resId), volume, volume, 1, -1, 1f);
	}

	/**
	 * Loads the sound resource.
	 *
	 * @param key key to access sound resource with
	 * @param resID the resource id of the localSound to load
	 */
	public void loadSound(final int key, final int resID) {
		// SoundPool loads asynchronously, so playing before onLoadComplete may produce no sound.
		soundIds.put(key, soundPool.load(context, resID, loadCount));
	}

	/**
	 * Initializes the instance.
	 *
	 * @param ctx the context to load the localSound resources from
	 */
	public void init(final Context ctx) {
		context = ctx;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// Both branches allow at most 5 sounds at once on the music stream.
		if (Build.VERSION.SDK_INT >= 21) {

			AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
			soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(5).build();

			if (AppConstants.debugEnabled) {
				String audioProperty1 = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
				String audioProperty2 = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
				Log.d(SoundPlayer.class.getSimpleName(), "AudioManager " + audioProperty1 + " " + audioProperty2);
			}
		} else {
			soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		}

		soundIds = new HashMap<Integer, Integer>();

		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				if (AppConstants.debugEnabled) {
					Log.d(SoundPlayer.class.getSimpleName(), "onLoadComplete " + sampleId + " " + status);
				}
			}
		});
	}

	/**
	 * Plays a sound, with the original volume, without looping.
	 *
	 * @param resId the id of the localSound resource
	 */
	public void playOnce(final int resId) {
		final int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// A loop of 0 plays once. resOut is 0 when the pool could not start the sound.
		int resOut = soundPool.play(soundIds.get(resId), volume, volume, 1, 0, 1f);

		if (AppConstants.debugEnabled) {
			Log.d(SoundPlayer.class.getSimpleName(), "playSound " + resId + " " + resOut);
		}

		if (AppConstants.debugEnabled) {
			String audioProperty1 = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			String audioProperty2 = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			Log.d(SoundPlayer.class.getSimpleName(), "AudioManager " + audioProperty1 + " " + audioProperty2);
		}
	}
}
