/*
 * Keeps one shared looping background-music player that switches tracks only when a different
 * resource id is requested, and plays nothing while the music preference is not "1". setMode
 * records a state and then, five seconds later on the handler's thread, stops playback if the mode
 * is still STOP_REQUESTED. Because playSound sets PLAYING whenever it plays or keeps a track, a
 * new screen calling it within that window cancels the pending stop.
 */
package net.obdefen.myojiWorld;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;

public class BgmManager{
	public  enum BgmManagerState{
		PLAYING, STOP_REQUESTED, STOPPED
	}
	/**
	 * The single instance keeps the Context from the first getInstance call; later arguments are
	 * ignored.
	 */
	static BgmManager bgmManager = null;
	BgmManagerState mode;
	MediaPlayer soundPlayer = new MediaPlayer();
	Context c;
	Handler handler = new Handler();
	/**
	 * Starts at 0 and is reset to -1 on stop, so the next request for a valid id always builds a
	 * fresh player.
	 */
	int idBefore;
	public BgmManager(Context c){
		this.c = c;
	}
	public static BgmManager getInstance(Context c){
		if(bgmManager == null){
			bgmManager = new BgmManager(c);
		}
		return bgmManager;
	}
	
	/*
	 * resIdのBGMをループ再生する。-1の場合は再生を停止する
	 */
	public void playSound(int resId){
		if(resId != -1){
			AudioManager audioManager = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
			audioManager.getRingerMode();
			SharedPreferences sharedPreferences = c.getSharedPreferences(
					c.getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
			if(sharedPreferences.getString("music", "1").equals("1")){
				// Asking again for the current track leaves playback untouched, so screens can
				// call this on every start without restarting the music.
				if(idBefore != resId){
					if(soundPlayer != null){
						soundPlayer.pause();
						soundPlayer.release();
						soundPlayer = null;
					}
					soundPlayer = MediaPlayer.create(c, resId);
					soundPlayer.setLooping(true);
					soundPlayer.seekTo(0);
					try {
						soundPlayer.prepare();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					soundPlayer.start();
					idBefore = resId;
				}
				mode = BgmManagerState.PLAYING;
			}
		}else{
			// Stopping when no player exists leaves both mode and idBefore unchanged.
			if(soundPlayer != null){
				soundPlayer.pause();
				soundPlayer.release();
				soundPlayer = null;
				this.mode = BgmManagerState.STOPPED;
				idBefore = -1;
			}
		}
	}
	public BgmManagerState getMode() {
		return mode;
	}
	public void setMode(final BgmManagerState mode) {
		this.mode = mode;
		
		// The wait runs on its own thread so the caller is not blocked, and the check is posted
		// back through handler to the thread that created it.
		new Thread(new Runnable(){
			public void run(){
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				//5秒後も停止要求のままならメインスレッドで停止する
				handler.post(
					new Runnable(){
						public void run(){
							if(getMode() == BgmManagerState.STOP_REQUESTED){
								playSound(-1);
							}
						}
					}
				);
			}
		}).start();
	}
}
