package com.dalrelio.puzzleprincess.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Short sound effects ("click", "chpok", "win") through one shared SoundPool. They play only
 * while MusicManager has sound enabled.
 */
public class Sound {

    private static SoundPool soundPool;
    private static final Map<String, Integer> map = new HashMap<>();
    private static int lastStreamId;

    public static void enableSoundPool() {
        if (soundPool == null) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // At most four effects play at once.
            soundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build();
        }
    }

    /**
     * Sound ids by name, filled by the level screen.
     */
    public static Map<String, Integer> getMap() {
        return map;
    }

    /**
     * Needs enableSoundPool first; before it soundPool is null.
     */
    public static int loadSound(int rawId, Context context) {
        return soundPool.load(context, rawId, 1);
    }

    /**
     * Returns the stream id, or 0 when nothing played (sound off, or no such sound).
     */
    public static int playSound(Integer soundId) {
        if (soundPool == null || soundId == null || !MusicManager.isSoundEnable()) {
            return 0;
        }
        // Full volume on both sides, priority 1, no loop, normal rate.
        lastStreamId = soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        return lastStreamId;
    }

    public static void stopSound() {
        // Only the last stream started is stopped.
        if (soundPool != null && lastStreamId != 0) {
            soundPool.stop(lastStreamId);
        }
    }
}
