/*
 * Robolectric tests for StartActivity, which is launched from the manifest's launcher intent.
 * Static helpers here (launch, goOffline, startPlayer, click, assertChildDirectedG) are shared
 * with PlayerTest. The exit tests depend on the count that StartActivity keeps in its preferences
 * under "voit_me": Exit and Back both raise it, the fifth exit offers a rating dialog when online,
 * and -1 marks the rating as done. The ad tests read private fields of the Mobile Ads stubs by
 * reflection. StartActivity.keyID is static and outlives a single activity, so the test that
 * changes it restores it.
 */
package com.velvazo.skazka.sharlperro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * The store page of this package: the share text must end with it, and Rate must open it.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.velvazo.skazka.sharlperro";

    /** Starts the app the way the launcher does: the launch intent resolved from the manifest. */
    static StartActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Checks that the manifest's entry point is StartActivity before building it.
        assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    static void goOffline() {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network is the state the app treats as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /** Presses Start and brings up the Player that it asks for. */
    static ActivityController<Player> startPlayer(StartActivity start) {
        click(start, R.id.bt_start);
        // Builds Player from the intent that the Start click produced, so Player gets the same
        // extras the app sends.
        return Robolectric.buildActivity(Player.class, shadowOf(start).getNextStartedActivity()).setup();
    }

    static void click(StartActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertChildDirectedG(Object adRequest) {
        Bundle extras = ReflectionHelpers.getField(adRequest, "extras");
        // The stub AdRequest merges every network extras bundle into one, so the G rating is read
        // straight from it.
        assertEquals("G", extras.getString("max_ad_content_rating"));
        assertTrue((Boolean) ReflectionHelpers.getField(adRequest, "childDirected"));
    }

    @Test
    public void launcherOpensStartScreenAndShowsInterstitial() {
        StartActivity activity = launch();

        assertNotNull(activity.findViewById(R.id.bt_start));
        assertNotNull(activity.findViewById(R.id.bt_share));
        assertNotNull(activity.findViewById(R.id.bt_exit));
        // Initialization passes the app id, which the MobileAds stub keeps in a static field.
        assertEquals(activity.MY_APP_ID, ReflectionHelpers.getStaticField(
                com.google.android.gms.ads.MobileAds.class, "applicationCode"));
        Object interstitial = ReflectionHelpers.getField(activity, "interstitial");
        assertEquals(activity.MY_PUBLISHER_ID, ReflectionHelpers.getField(interstitial, "adUnitId"));
        assertChildDirectedG(ReflectionHelpers.getField(interstitial, "request"));
        // The stub reports loaded as soon as loadAd is called, so the interstitial is already
        // shown at launch.
        assertTrue((Boolean) ReflectionHelpers.getField(interstitial, "shown"));
    }

    @Test
    public void startOpensPlayer() {
        StartActivity activity = launch();
        click(activity, R.id.bt_start);
        assertEquals(Player.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareSendsStoreLinkOnlineAndOnlyWarnsOffline() {
        StartActivity activity = launch();
        click(activity, R.id.bt_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Поделиться ...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Большой сборник сказок Шарля Перро", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + STORE));

        goOffline();
        click(activity, R.id.bt_share);
        assertEquals("Необходимо подключение к интенету", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void exitAndBackCountTogetherAndOfferRatingFromTheFifth() {
        // Odd rounds press Back and even rounds press Exit; both finish the activity and raise the
        // same count to i.
        for (int i = 1; i <= 4; i++) {
            StartActivity activity = launch();
            if (i % 2 == 0) {
                click(activity, R.id.bt_exit);
            } else {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            assertTrue(activity.isFinishing());
            assertEquals(i, activity.getPreferences(Context.MODE_PRIVATE).getInt("voit_me", 0));
        }
        StartActivity fifth = launch();
        click(fifth, R.id.bt_exit);
        // Online, the fifth exit shows the rating dialog instead of finishing.
        assertFalse(fifth.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** The fifth counted exit: online it offers the rating dialog. */
    private static StartActivity fifthExit() {
        // A first launch seeds the count at 4, so the Exit press on the next launch is the fifth.
        launch().getPreferences(Context.MODE_PRIVATE).edit().putInt("voit_me", 4).commit();
        StartActivity activity = launch();
        click(activity, R.id.bt_exit);
        return activity;
    }

    @Test
    public void exitClosesOfflineAndAtOnceAfterRating() {
        goOffline();
        StartActivity activity = fifthExit();
        // Offline, the fifth exit finishes with no dialog, yet the count still moves to 5.
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(5, activity.getPreferences(Context.MODE_PRIVATE).getInt("voit_me", 0));

        // With -1 stored, Exit finishes at once and leaves the count unchanged.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("voit_me", -1).commit();
        activity = launch();
        click(activity, R.id.bt_exit);
        assertTrue(activity.isFinishing());
        assertEquals(-1, activity.getPreferences(Context.MODE_PRIVATE).getInt("voit_me", 0));
    }

    @Test
    public void ratingDialogRateOpensStoreAndLaterResets() {
        StartActivity activity = fifthExit();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Rate stores -1 and opens the store page with ACTION_VIEW.
        assertEquals(-1, activity.getPreferences(Context.MODE_PRIVATE).getInt("voit_me", 0));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());

        activity = fifthExit();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default of -5 proves that 0 was written, not merely left missing; Later then
        // finishes.
        assertEquals(0, activity.getPreferences(Context.MODE_PRIVATE).getInt("voit_me", -5));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adKeyIsReadBackOnNextLaunchAndUsedByBanner() {
        String stored = "ca-app-pub-1234567890123456/9876543210";
        // keyID is saved first because it is static and would otherwise leak the fake key into
        // later tests.
        String original = StartActivity.keyID;
        StartActivity activity = launch();
        StartActivity.keyID = stored;
        activity.putPrefKeyID();
        // putPrefKeyID also stores the activity's current_time under "time_pref".
        assertEquals((long) ReflectionHelpers.getField(activity, "current_time"),
                activity.getPreferences(Context.MODE_PRIVATE).getLong("time_pref", 0));
        StartActivity.keyID = original;

        // keyID was reset before this launch, so finding the stored key here shows it was read
        // back from preferences.
        StartActivity next = launch();
        assertEquals(stored, StartActivity.keyID);
        Player player = startPlayer(next).get();
        LinearLayout banner = player.findViewById(R.id.adMob);
        // Player's banner uses the key that was read back.
        assertEquals(stored, ReflectionHelpers.getField(banner.getChildAt(0), "adUnitId"));
        StartActivity.keyID = original;
    }
}
