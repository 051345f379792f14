package com.github;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.ArrayList;

public class MediaPlayerUtil {
    private static MediaPlayer player;
    private static MediaPlayer soundPlayer; // playSound's own, so the queue's player is left alone
    private static ArrayList<Integer> resources;
    /**
     * Id of the clip taken most recently from the queue, or 0 once the queue has run dry;
     * addResource compares new ids against it.
     */
    private static int lastMedia;
    private static MyOnCompletionListener myOnCompletionListener;

    public static void init() {
        if (player != null) {
            return;
        }
        player = new MediaPlayer();
        resources = new ArrayList<>();
        myOnCompletionListener = new MyOnCompletionListener();
        player.setOnCompletionListener(myOnCompletionListener);
    }

    public static void release() {
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(null);
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
        player = null;
        myOnCompletionListener = null;
        resources.clear();
        resources = null;
    }

    public static void addResource(int resource) {
        if (player == null) {
            init();
        }
        // Skips an id that is either playing now or already waiting. For example, with A playing
        // and B queued, adding A or B again does nothing, while adding C queues it behind B.
        if (player.isPlaying() && lastMedia == resource) {
            return;
        }
        if (resources.contains(resource)) {
            return;
        }
        resources.add(resource);
        readyPlayer();
    }

    /**
     * Unlike addResource, this neither initialises the player nor skips duplicates, so init must
     * have run first.
     */
    public static void addResources(ArrayList<Integer> resources) {
        MediaPlayerUtil.resources.addAll(resources);
        readyPlayer();
    }

    static class MyOnCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer player) {
            playAndSetData();
        }
    }

    private static void readyPlayer() {
        if (!player.isPlaying()) {
            playAndSetData();
        }
    }

    private static void playAndSetData() {
        try {
            if (resources.size() == 0) {
                lastMedia = 0;
                return;
            }
            lastMedia = resources.get(0);
            // The id is removed before loading, so a resource that fails to load or prepare is
            // dropped rather than retried, and the next one is played instead.
            resources.remove(0);
            player.reset();
            player.setDataSource(AppApplication.getContext(), Uri.parse("android.resource://" + AppApplication.getContext().getPackageName() + "/" + lastMedia));
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Moves on to the next id. Each pass removes one id, so the recursion ends when the
            // queue is empty.
            playAndSetData();
        }
    }

    /**
     * 用MediaPlayer播放音效
     *
     * @param context 用于获取Resources
     * @param srcId   资源ID
     */
    static void playSound(final Context context, final int srcId) {
        try {
            // Each call drops the previous effect, so only one effect plays at a time.
            // MediaPlayer.create returns null on failure, and the catch block absorbs the
            // exception that follows.
            if (soundPlayer != null) {
                soundPlayer.release();
            }
            soundPlayer = MediaPlayer.create(context, srcId);
            soundPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) { // 发生错误时释放播放器
                    if (mp != null) {
                        mp.release();
                    }
                    return false;
                }
            });
            soundPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (soundPlayer != null) {
                soundPlayer.release();
            }
        }
    }
}
