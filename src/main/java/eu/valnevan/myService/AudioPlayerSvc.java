/*
 * Plays a looping sound each time the service is started with an intent, choosing the cancel sound
 * when the "status" extra is "cancel" in any letter case and the other sound otherwise. Each start
 * stops and releases the previous player before creating a new one, and onDestroy stops and
 * releases the current player.
 */
package eu.valnevan.myService;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import eu.valnevan.driver.R;
import eu.valnevan.utils.Log;

public class AudioPlayerSvc extends Service {

	private MediaPlayer mp;
	private String status;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("Audio Service", "On create");
	}

	@Override
	public void onDestroy() {
		try {
			if (mp != null) {
				mp.stop();
				mp.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("Audio Service", "On Destroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			try {
				status = intent.getStringExtra("status");
				Log.d("Audio Service", "On start command");

				try {
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					// The old player is freed before a new one takes its place.
					if (mp != null) {
						mp.release();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A status of "CANCEL" or "Cancel" also picks the cancel sound; a missing extra
				// picks the default sound.
				if (status != null && status.equalsIgnoreCase("cancel")) {
					mp = MediaPlayer.create(AudioPlayerSvc.this, R.raw.cancel);
				} else {
					mp = MediaPlayer.create(AudioPlayerSvc.this,
							R.raw.noti_foreground);
				}
				// Looping means the sound keeps playing until the next start command or until the
				// service is destroyed.
				mp.setLooping(true);
				mp.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
