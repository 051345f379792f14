/*
 * Lazily created singleton holding one static SoundPool. play loads each raw resource into the
 * pool once, caches the pool's sample id under the resource id, and plays that sample.
 */
package com.github;

import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.HashMap;

public class SoundPoolHelper {
    private static SoundPoolHelper soundPoolHelper;
    private static SoundPool mSoundPool;
    private HashMap<Integer, Integer> soundIds = new HashMap<>();
    private static ArrayList<Integer> resources;

    private SoundPoolHelper() {
        initSP();
    }

    private void initSP() {
        // At most 50 streams play at once, on the system audio stream.
        mSoundPool = new SoundPool(50, AudioManager.STREAM_SYSTEM, 5);
    }

    public static SoundPoolHelper getInstance() {
        if (mSoundPool == null) {
            synchronized (SoundPoolHelper.class) {
                if (soundPoolHelper == null) {
                    soundPoolHelper = new SoundPoolHelper();
                }
            }
        }
        return soundPoolHelper;
    }

    public void play(int soundResId) {
        int soundId;
        if (soundIds.containsKey(soundResId)) {
            soundId = soundIds.get(soundResId);
        } else {
            // Loaded only on the first request; later calls for the same resource reuse the cached
            // sample id.
            soundId = mSoundPool.load(AppApplication.getContext(), soundResId, 1);
            soundIds.put(soundResId, soundId);
        }
        // Both volumes 1, priority 0, no loop and normal rate 1.
        mSoundPool.play(soundId, 1, 1, 0, 0, 1);
    }
}
