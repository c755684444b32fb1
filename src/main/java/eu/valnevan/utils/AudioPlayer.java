package eu.valnevan.utils;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one raw sound at a time in this process; a new play stops the previous one.
 */
public class AudioPlayer {

    private MediaPlayer mediaPlayer;

    public void play(Context context, int rawResId, boolean loop) {
        stop();
        mediaPlayer = MediaPlayer.create(context, rawResId);
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(loop);
            mediaPlayer.start();
        }
    }

    /**
     * Safe to call when nothing plays.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
