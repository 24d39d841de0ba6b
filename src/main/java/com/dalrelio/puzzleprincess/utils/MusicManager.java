package com.dalrelio.puzzleprincess.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.dalrelio.puzzleprincess.R;

/**
 * The game's music through one shared MediaPlayer, looping. Sound is on until the player turns it
 * off; while it is off no music plays.
 */
public class MusicManager {

    /**
     * Tracks by number; track 0 is the game's music.
     */
    private static final int[] TRACKS = {R.raw.music};

    private static MediaPlayer player;
    private static int currentMusic = -1;
    private static boolean soundEnable = true;

    public static void start(Context context, int track) {
        if (!soundEnable) {
            return;
        }
        // A new player is made only when there is none or the track differs; the same track
        // resumes where it paused.
        if (player == null || currentMusic != track) {
            if (player != null) {
                player.release();
            }
            // The application context keeps the shared player from holding an activity.
            player = MediaPlayer.create(context.getApplicationContext(), TRACKS[track]);
            // create fails with null; music stays off until a later start succeeds.
            if (player == null) {
                return;
            }
            player.setLooping(true);
        }
        // track must index TRACKS, so 0 is the only valid value.
        currentMusic = track;
        if (!player.isPlaying()) {
            player.start();
        }
    }

    public static void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public static void setSoundEnable(boolean enable) {
        soundEnable = enable;
        // Turning sound back on does not resume music; the next start does.
        if (!enable) {
            pause();
        }
    }

    public static boolean isSoundEnable() {
        return soundEnable;
    }

    /**
     * The track last started, or -1 before any.
     */
    public static int getCurrentMusic() {
        return currentMusic;
    }
}
