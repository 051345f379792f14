/*
 * Robolectric tests of the app's helpers: mapping a tracking number to a code, creating storage
 * folders, a queued media player, a sound pool, and a scan view that wraps one image. The media
 * tests register shadow media info for resource URIs so the shadow player can prepare and finish
 * them, then advance the main looper's clock to move playback along.
 */
package com.github;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private final Context context = AppApplication.getContext();

    @Test
    public void companyFollowsRulesInOrder() {
        // Each row is a number and the code getCompany must return for it; a short number that
        // fits no rule must give an empty string.
        String[][] table = {{"sf1234567890", "SF"}, {"JD0012345678901", "JD"}, {"SN123456789", "SNWL"},
                {"YT1234567890123", "YTO"}, {"TT6600123456789", "TTKDEX"}, {"773012345678901", "STO"},
                {"Y123456789012", "YTO"}, {"A123456789012", "HTKY"}, {"STO1234567890", "STO"},
                {"3112345678901", "YUNDA"}, {"6606123456789", "STO"}, {"JT1234567890123", "JT"},
                {"75123456789012", "ZTO"}, {"531234567890", "ZTO"},
                {"9912345678901", "EMS"}, {"12345", ""}};
        for (String[] row : table) {
            assertEquals(row[0], row[1], ScanUtils.getCompany(row[0]));
        }
    }

    @Test
    public void basicFilePathCreatesFolders() {
        File folder = new File(FileHelper.getBasicFilePath("ck"));
        assertTrue(folder.isDirectory());
        // getBasicFilePath with a type must return an existing directory directly under the base
        // path.
        assertEquals(FileHelper.getBasicFilePath(), folder.getParent());
    }

    @Test
    public void mediaPlayerPlaysQueueOnce() {
        // A one-element array lets the listener lambda store the shadow, since a lambda can
        // capture only effectively final locals.
        ShadowMediaPlayer[] shadow = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, s) -> shadow[0] = s);
        for (int id = 1; id <= 2; id++) {
            // MediaInfo(100, 0) gives each sound a 100 ms duration and no prepare delay, so one
            // idleFor of 100 ms finishes one sound.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound(id)), new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        MediaPlayerUtil.addResource(1);
        MediaPlayerUtil.addResource(2);
        // After 1, 2, 2, 1 the player must finish after just two sounds, so repeats added while a
        // sound is still queued do not play again.
        MediaPlayerUtil.addResource(2);
        MediaPlayerUtil.addResource(1);
        assertEquals(sound(1), shadow[0].getSourceUri());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(sound(2), shadow[0].getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow[0].getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadow[0].getState());
        MediaPlayerUtil.addResource(1);
        MediaPlayerUtil.release();
        assertEquals(ShadowMediaPlayer.State.END, shadow[0].getState());
    }

    @Test
    public void soundLeavesTheQueuePlaying() {
        ShadowMediaPlayer[] queue = new ShadowMediaPlayer[1];
        // Only the first player created is kept, so a player made by playSound cannot replace the
        // queue's player in the array.
        ShadowMediaPlayer.setCreateListener((player, s) -> queue[0] = queue[0] == null ? s : queue[0]);
        for (int id = 1; id <= 3; id++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound(id)), new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        MediaPlayerUtil.addResource(1);
        MediaPlayerUtil.addResource(2);
        MediaPlayerUtil.playSound(context, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After 100 ms the queue has moved from sound 1 to sound 2, so playing sound 3 on the side
        // did not stop or reset it.
        assertEquals(sound(2), queue[0].getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, queue[0].getState());
        MediaPlayerUtil.release();
    }

    private Uri sound(int id) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
    }

    @Test
    public void soundIsLoadedOncePlayedEachTime() {
        SoundPoolHelper.getInstance().play(7);
        SoundPoolHelper.getInstance().play(7);
        SoundPool pool = ReflectionHelpers.getStaticField(SoundPoolHelper.class, "mSoundPool");
        assertEquals(2, shadowOf(pool).getResourcePlaybacks(7).size());
        // Both plays must use the same loaded sample, so the resource is loaded once and played
        // twice.
        assertEquals(shadowOf(pool).getResourcePlaybacks(7).get(0), shadowOf(pool).getResourcePlaybacks(7).get(1));
    }

    @Test
    public void scanCodeViewHoldsItsImage() {
        ScanCodeView view = new ScanCodeView(context, Robolectric.buildAttributeSet().build());
        // The view, built from an empty attribute set, must hold exactly one child: the one
        // getImageView returns.
        assertEquals(1, view.getChildCount());
        assertSame(view.getChildAt(0), view.getImageView());
    }
}
