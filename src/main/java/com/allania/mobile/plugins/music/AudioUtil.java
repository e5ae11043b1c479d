/*
 * Plays one audio Uri through a MediaPlayer. In analysis mode it attaches an Equalizer and a
 * Visualizer to the player's audio session and turns each FFT capture into a level from 0 to 20,
 * sent through MyListener. The same listener gets -1 when the track ends. startAnalysisMusic must
 * run before the continue call reaches the visualizer, and plain play and pause need a prepared
 * player. The per-band FFT history lives in static arrays shared by every instance.
 */
package com.allania.mobile.plugins.music;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;

import java.util.Arrays;

public class AudioUtil{
	private static final String TAG = "AudioUtil";
	private Activity activity;
	private Uri mAudioPath;
	private boolean mIsPlaying;
	/**
	 * Null before the first prepare and again after stop, a failed prepare or track completion.
	 */
	public MediaPlayer mPlayer;
	private Visualizer visualizer;
	private Equalizer equalizer;
	
	public AudioUtil(Activity activity){
		this.activity=activity;
	}
	public void play(){
		mIsPlaying = true;
		mPlayer.start();
	}
	
	public void pause(){
		mIsPlaying = false;
		mPlayer.pause();
	}
	

	public void stop(){
		mIsPlaying = false;
		if(mPlayer!=null){
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	public boolean isPlaying(){
		return  mIsPlaying;
	}
	
	
	
	
	/**
	 * Prepares synchronously. A failure releases the player, nulls it and reports (false, null);
	 * completion releases the player, nulls it, then reports (true, -1).
	 */
	public void initMediaPlay(Uri audioPath,final MyListener listener) {
			mAudioPath = audioPath;
			mPlayer = new MediaPlayer();
			try {
				mPlayer.setDataSource(activity, mAudioPath);
				mPlayer.prepare();
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mIsPlaying = false;
						mp.release();
						mPlayer = null;
						listener.callback(true, -1);
					}
					
				});
			} catch (Exception e) {
				e.printStackTrace();
				// the player can't play this track
				mPlayer.release();
				mPlayer = null;
				listener.callback(false, null);
			}
	}
	

		
		
		//visualizer的方法
	public void startAnalysisMusic(final Uri audioPath,final MyListener listener) {
		initMediaPlay(audioPath, listener);
		if (mPlayer == null) {
			return;
		}
		// Both effects bind to this session id, so they act on this player only.
		final int mediaId = mPlayer.getAudioSessionId();
		
		// The effects of the track before are let go first.
		if (equalizer != null) {
			equalizer.release();
		}
		if (visualizer != null) {
			visualizer.release();
		}
		// Priority 0, bound to the new player's session.
		equalizer = new Equalizer(0,mediaId);
		equalizer.setEnabled(true);
		
		visualizer = new Visualizer(mediaId);
		// Uses the largest capture size the device allows.
		visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
		//接下去设置OnDataCaptureListener，主要有2个回调函数，一个是快速傅里叶变换，一个是波形捕获
		visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener(){
			@Override
			public void onWaveFormDataCapture(Visualizer visualizer,byte[] waveform, int samplingRate) {
			}	
			@Override
			public void onFftDataCapture(Visualizer visualizer,byte[] fft, int samplingRate) {
				// Each band's level is pushed into its 20-entry history and divided by that
				// history's mean, which now includes the new value. The largest ratio over the 16
				// bands sets the level.
				double[]  bandLevels=divideAverage(fft);
				double maxAve=0;
				double ratio=0;
				for (int i = 0; i < divide; i++) {
					shift(fftAverage[i],bandLevels[i]);
					ratio=bandLevels[i]/average(fftAverage[i]);

					maxAve=Math.max(maxAve,ratio);
					
				}
				
				int order=0;
				// Above 2.2 gives 20. Above 1.1, the excess is times 21, mod 20, floored at 3: 1.5
				// gives 0.4*21=8.4, so 8, and 2.15 gives 22.05 mod 20, so 3. Above 0.8 gives 2,
				// and anything else gives 0.
				if(maxAve>2.2) {
					order=20;
				}else if(maxAve>1.1){
					maxAve=Math.abs(maxAve-1.1);
					order=(int) (21 * maxAve%20);
					if(order<3) {
						order=3;
					}
				}else if(maxAve>0.8){
					order=2;
				}
				listener.callback(true, order);
				System.err.println(order+"---------maxAve:---- "+maxAve);
			}	 
		 	}
		 	, 20000, false, true);
		visualizer.setEnabled(true);

		mIsPlaying = true;
		mPlayer.start();
	}
	
	/**
	 * fftAverage keeps the last 20 levels of each of the 16 bands and is never reset, so a new
	 * track starts against the previous track's history.
	 */
	public static int divide=16;
	public static double[][] fftAverage=new double[divide][20];
	public static double[] divideAverage(byte[]fft) {
		double[] result=new double[divide];
		// Bytes past divide*each are dropped; a 1024-byte capture gives 64 bytes per band.
		int each=fft.length/divide;
		for (int i=0 ;i<divide;i++) {
			result[i]=average(Arrays.copyOfRange(fft, i*each, (i+1)*each));
		}
		return result;
	}
	/**
	 * Averages the magnitudes of the signed bytes; an empty array gives NaN.
	 */
	public static double average(byte[]  fft) {
		int total=0;
		for (int b : fft){
			b = Math.abs(b);
			total += b;
		}
		return (total*1.0)/fft.length;
	}

	public static double average(double[]  fft) {
		double total=0;
		for (double b : fft){
			b = Math.abs(b);
			total += b;
		}
		return total/fft.length;
	}

	
	/**
	 * Shifts in place, dropping the oldest entry and putting temp at index 0.
	 */
	public static double[] shift(double[] arr, double temp) {
		for (int i = arr.length - 1; i > 0; i--) {
			arr[i] = arr[i - 1];
		}
		arr[0] = temp;
		return arr;
	}
	
	/**
	 * Expects startAnalysisMusic to have run, as visualizer is used here without a null check.
	 */
	public void continueAnalysisMusic() {
		visualizer.setEnabled(true);
		play();
	}
		
		
		
	public void pauseAnalysisMusic() {
		if(visualizer!=null) {
			visualizer.setEnabled(false);
		}
		pause();
	}
		
	public void stopAnalysisMusic() {
		if(visualizer!=null) {
			visualizer.setEnabled(false);
		}

		stop();
	}
			

		
	public static boolean isEmpty(String str){
		return str == null || str.trim().equals("") || str.trim().equals("null");
	}
}
