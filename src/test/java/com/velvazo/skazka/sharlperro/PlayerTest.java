/*
 * Robolectric tests for the Player screen, always opened through StartActivity's Start button so
 * Player receives the intent that the app really sends. setUp runs before every test and replaces
 * real decoding: each asset clip reports LENGTH ms, and its data source is named after its offset
 * in the APK. The helpers drive the screen by clicks, long presses and list picks. They then run
 * the paused main looper for a set number of milliseconds, which is what makes playback, the seek
 * bar and the sleep timer advance. Assertions read Player's private fields "mp" and "story_img" by
 * reflection.
 */
package com.velvazo.skazka.sharlperro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Each clip is 3000 ms long, so idle(LENGTH) plays one story to its end, and the seek bar's
     * maximum equals this value.
     */
    private static final int LENGTH = 3000;
    /**
     * The toast that the tests expect when a button that needs a long press gets only a short tap.
     */
    private static final String HINT = "Необходимо длительное нажатие кнопки";

    private ActivityController<Player> controller;
    private Player player;
    private String[] names;
    private String[] times;

    @Before
    public void setUp() {
        // The test stands in for the phone's decoder: every clip is LENGTH ms, keyed by where it lies.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // The second argument is a preparation delay of 0, so prepare finishes without the clock
        // moving.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        // The stars animate without end: frames are drawn only as the test moves the clock on.
        ShadowChoreographer.setPaused(true);
    }

    /** Opens the player from the app's start, as the Start button does. */
    private void open() {
        // The controller is kept so that the banner test can drive pause, stop and destroy.
        controller = StartActivityTest.startPlayer(StartActivityTest.launch());
        player = controller.get();
        // Both arrays are indexed like the list rows, so index 22 is the last of the 23 stories.
        names = player.getResources().getStringArray(R.array.story_name);
        times = player.getResources().getStringArray(R.array.story_time);
    }

    private <T extends View> T view(int id) {
        return player.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every task due in that window; the
        // shadow player's position follows this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        view(id).performClick();
        // idle(0) runs the work that the click posted without moving time.
        idle(0);
    }

    private void longClick(int id) {
        view(id).performLongClick();
        idle(0);
    }

    private void pick(int position) {
        ListView list = view(R.id.songsList);
        // performItemClick needs a row view, so the adapter builds a new one; the position also
        // serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(0);
    }

    private MediaPlayer mp() {
        // Read by reflection; the tests expect null once playback has been stopped.
        return ReflectionHelpers.getField(player, "mp");
    }

    private int resourceOf(Drawable drawable) {
        // Drawables are compared by the resource id they were inflated from.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private void assertPlays(int index) throws IOException {
        // The setUp transform turns the file descriptor into "asset at <offset>", so a matching
        // data source proves "<index>.aac" was loaded, for example 5.aac for pick(5).
        long offset = player.getAssets().openFd(index + ".aac").getStartOffset();
        assertEquals(DataSource.toDataSource("asset at " + offset), shadowOf(mp()).getDataSource());
        assertTrue(mp().isPlaying());
        assertShows(index);
    }

    private void assertShows(int index) {
        int[] images = ReflectionHelpers.getField(player, "story_img");
        // Titles are numbered from one, for example index 5 gives "6. " followed by names[5].
        assertEquals((index + 1) + ". " + names[index], text(R.id.storyName));
        assertEquals(images[index], resourceOf(((ImageView) view(R.id.songImg)).getDrawable()));
    }

    @Test
    public void storyListNumbersEveryStoryWithPanelHidden() {
        open();
        ListView list = view(R.id.songsList);
        int[] images = ReflectionHelpers.getField(player, "story_img");
        // There is one row per image, and the resources hold 23 stories.
        assertEquals(images.length, list.getAdapter().getCount());
        assertEquals(23, names.length);
        View last = list.getAdapter().getView(22, null, list);
        assertEquals("23", ((TextView) last.findViewById(R.id.story_number)).getText().toString());
        assertEquals(names[22], ((TextView) last.findViewById(R.id.story_name)).getText().toString());
        assertEquals(times[22], ((TextView) last.findViewById(R.id.story_time)).getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());
        // The player panel stays hidden until a row is picked.
        assertEquals(View.GONE, view(R.id.player).getVisibility());
    }

    @Test
    public void pickingARowShowsAndPlaysThatStory() throws IOException {
        open();
        pick(5);
        assertEquals(View.GONE, view(R.id.songsList).getVisibility());
        assertTrue(view(R.id.player).isShown());
        assertTrue(view(R.id.songImg).isShown());
        assertPlays(5);
    }

    @Test
    public void playPausesAndResumesFromTheSamePlace() {
        open();
        pick(0);
        // Plays one second before pausing, so the resume check compares against a position that is
        // not zero.
        idle(1000);
        MediaPlayer playing = mp();
        click(R.id.bt_play);
        int position = playing.getCurrentPosition();
        assertFalse(playing.isPlaying());
        assertEquals(R.drawable.mp_play, resourceOf(view(R.id.bt_play).getBackground()));
        assertEquals(View.GONE, view(R.id.stars_layout).getVisibility());

        idle(5000);
        click(R.id.bt_play);
        // The same MediaPlayer instance resumes at the same position five seconds later, so
        // pausing kept the player instead of releasing it.
        assertSame(playing, mp());
        assertTrue(playing.isPlaying());
        assertEquals(position, playing.getCurrentPosition());
        assertEquals(R.drawable.mp_pause, resourceOf(view(R.id.bt_play).getBackground()));
        assertTrue(view(R.id.stars_layout).isShown());
        // The stars get an animation again; with the choreographer paused it never advances.
        assertNotNull(view(R.id.stars_1).getAnimation());
    }

    @Test
    public void nextAndPreviousWrapAndStop() {
        open();
        pick(0);
        // From the first story, Previous wraps to index 22 and stops playback: mp is null and the
        // play icon is shown.
        click(R.id.bt_previous);
        assertNull(mp());
        assertEquals(R.drawable.mp_play, resourceOf(view(R.id.bt_play).getBackground()));
        assertShows(22);
        // While stopped, storyTime shows the story's listed length from the times array, not a
        // progress value.
        assertEquals(times[22], text(R.id.storyTime));
        // Next from index 22 wraps back to index 0, still without playing.
        click(R.id.bt_next);
        assertShows(0);
        assertEquals(times[0], text(R.id.storyTime));
    }

    @Test
    public void storyEndStartsTheNextAndTheFirstAfterTheLast() throws IOException {
        open();
        pick(21);
        // Once story 21 ends after LENGTH ms, story 22 starts by itself, and the end of 22 wraps
        // to story 0.
        idle(LENGTH);
        assertPlays(22);
        idle(LENGTH);
        assertPlays(0);
    }

    @Test
    public void seekBarFollowsPlaybackAndSeeks() {
        open();
        pick(0);
        SeekBar seekBar = view(R.id.seekBar);
        // Progress is in milliseconds, so 1000 ms of play gives 1000, and the label shows m:ss of
        // the position over the 3000 ms duration.
        assertEquals(LENGTH, seekBar.getMax());
        idle(1000);
        assertEquals(1000, seekBar.getProgress());
        assertEquals("0:01/0:03", text(R.id.storyTime));

        // A tap at 75% of the width asks for about 2250 ms, which is why the check is only ">
        // 2000".
        float x = seekBar.getWidth() * 0.75f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        // The 20 ms idle can move playback on by up to that much, hence the tolerance of 20.
        idle(20);
        assertTrue(seekBar.getProgress() > 2000);
        assertEquals(seekBar.getProgress(), mp().getCurrentPosition(), 20);
    }

    @Test
    public void sleepTimerCountsDownByTheMinuteAndStopsPlayback() {
        open();
        pick(0);
        // A short tap only shows the hint; the long press opens the time picker, preset to 0 hours
        // 20 minutes.
        click(R.id.bt_time);
        assertEquals(HINT, ShadowToast.getTextOfLatestToast());

        longClick(R.id.bt_time);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals("Время до остановки", shadowOf(dialog).getTitle().toString());
        assertEquals(0, shadowOf(dialog).getHourOfDay());
        assertEquals(20, shadowOf(dialog).getMinute());
        // Zero starts no countdown, and a later time still starts one.
        dialog.updateTime(0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("00:00", text(R.id.tvTime));
        longClick(R.id.bt_time);
        dialog.updateTime(10, 45);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("10:45", text(R.id.tvTime));
        // The countdown text uses a font loaded from an asset whose name ends in lcd.ttf.
        assertTrue(shadowOf(((TextView) view(R.id.tvTime)).getTypeface()).getFontDescription().getFamilyName().endsWith("lcd.ttf"));

        // A new time set while counting down goes on from the new value.
        longClick(R.id.bt_time);
        // The value reads as hours:minutes, so 0:02 means two minutes, ticking down once per 60000
        // ms.
        dialog.updateTime(0, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("00:02", text(R.id.tvTime));
        idle(60000);
        assertEquals("00:01", text(R.id.tvTime));
        // After the first minute playback goes on; the second minute shows "--:--" and releases
        // the player.
        assertTrue(mp().isPlaying());
        idle(60000);
        assertEquals("--:--", text(R.id.tvTime));
        assertNull(mp());
        // A third minute checks that nothing starts again once the timer has expired.
        idle(60000);
        assertNull(mp());
    }

    @Test
    public void panelAndListTogglesStayReachable() {
        open();
        pick(0);
        // The first short tap hides the panel, but with the panel hidden a short tap only shows
        // the hint; long presses show it and hide it again.
        click(R.id.bt_hide_show_player);
        assertEquals(View.GONE, view(R.id.player).getVisibility());
        click(R.id.bt_hide_show_player);
        assertEquals(HINT, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.player).getVisibility());
        longClick(R.id.bt_hide_show_player);
        assertTrue(view(R.id.player).isShown());
        longClick(R.id.bt_hide_show_player);
        assertEquals(View.GONE, view(R.id.player).getVisibility());
        // The toggle button stays on screen while the panel is hidden, so the panel can always be
        // brought back.
        assertTrue(view(R.id.bt_hide_show_player).isShown());

        // Clears the earlier hint so that the next toast check cannot pass on stale text.
        ShadowToast.reset();
        click(R.id.bt_songs_list_text);
        assertEquals(HINT, ShadowToast.getTextOfLatestToast());
        longClick(R.id.bt_songs_list_text);
        assertTrue(view(R.id.songsList).isShown());
        // The list replaces the combined list-and-player area, but its toggle button stays
        // visible.
        assertEquals(View.GONE, view(R.id.songlist_and_player).getVisibility());
        assertTrue(view(R.id.bt_songs_list_text).isShown());
        longClick(R.id.bt_songs_list_text);
        assertEquals(View.GONE, view(R.id.songsList).getVisibility());
        assertTrue(view(R.id.songImg).isShown());
    }

    @Test
    public void bannerOnlineIsReleasedOnLeavingAndAbsentOffline() {
        open();
        pick(0);
        // Online, the banner holds an AdView that has StartActivity's key, the smart size and a
        // G-rated, child-directed request.
        LinearLayout banner = view(R.id.adMob);
        assertEquals(View.VISIBLE, banner.getVisibility());
        View adView = banner.getChildAt(0);
        assertEquals(StartActivity.keyID, ReflectionHelpers.getField(adView, "adUnitId"));
        assertSame(AdSize.SMART_BANNER, ReflectionHelpers.getField(adView, "adSize"));
        StartActivityTest.assertChildDirectedG(ReflectionHelpers.getField(adView, "request"));

        MediaPlayer playing = mp();
        // Tearing down the activity must release the player (state END) and destroy the banner.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        assertTrue((Boolean) ReflectionHelpers.getField(adView, "destroyed"));

        // A new Player opened offline adds no AdView and hides the banner area.
        StartActivityTest.goOffline();
        open();
        assertEquals(0, ((LinearLayout) view(R.id.adMob)).getChildCount());
        assertEquals(View.GONE, view(R.id.adMob).getVisibility());
    }
}
