/*
 * Drives MainActivity under Robolectric: each test builds the activity through its lifecycle,
 * presses views or menu items, and moves the main looper's clock itself with idle, so countdowns,
 * fades and ad callbacks run only when a test advances time. Every MediaPlayer the app creates is
 * captured into player, so assertions read the most recent track's player. The ad classes' static
 * shown list and failingAdUnits are cleared before each test because they outlive a single
 * activity. Small helpers read the clock text, the music stream volume, the play/stop visibility
 * and how often an ad unit was shown, and the tests check those against elapsed time.
 */
package com.ellanix.nightsleepsounds;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Store page link that the share text must end with and that rate-us falls back to when the
     * market intent cannot be resolved.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.ellanix.nightsleepsounds";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MediaPlayer player;
    private AudioManager audioManager;

    @Before
    public void startApp() {
        // A 100,000,000 ms duration outlasts every run here, so no track reaches its own end; the
        // second argument is a zero preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100_000_000, 0));
        // Keeps only the newest player; next and previous create a new one, so a test that needs
        // the old player must save it first, as the track-change test does.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        // Frames are drawn at once, so that only the test moves the clock.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        // Both collections are static, so without clearing, counts from earlier tests would leak
        // into shown() and earlier failures into loads.
        MaxInterstitialAd.shown.clear();
        MaxInterstitialAd.failingAdUnits.clear();
        // setup runs create, start, post-create, resume and visible, so the activity is fully on
        // screen before the posted SDK and ad callbacks run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        audioManager = activity.getSystemService(AudioManager.class);
        idle(0);
    }

    /**
     * idleFor advances the clock by millis, running every task that falls due; idle then runs
     * whatever those tasks posted for now, without moving the clock.
     */
    private void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The idle afterwards lets work posted by the click, such as ad display and hide callbacks,
     * finish before the test asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    private void clickDialogItem(int which) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle(0);
    }

    private String clock() {
        return ((TextView) activity.findViewById(R.id.txtTime)).getText().toString();
    }

    private int volume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private boolean showsPlay() {
        return activity.findViewById(R.id.bt_play).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.bt_stop).getVisibility() == View.GONE;
    }

    /**
     * Counts only entries equal to this unit's id, so app-open shows never count toward the
     * interstitial and the reverse.
     */
    private int shown(int adUnit) {
        return Collections.frequency(MaxInterstitialAd.shown, activity.getString(adUnit));
    }

    /**
     * getIdentifier returns 0 for an unknown name, which would then fail the equality checks in
     * assertPlaying.
     */
    private int resource(String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    /** The track of the given index plays on a loop over its background, and stop shows. */
    private void assertPlaying(int index) {
        // Indexes are 0-based while resources are numbered from 1, e.g. index 3 expects track4 and
        // snap4.
        assertEquals(resource("track" + (index + 1), "raw"), shadowOf(player).getSourceResId());
        assertTrue(player.isPlaying() && player.isLooping());
        assertEquals(resource("snap" + (index + 1), "mipmap"),
                shadowOf(activity.findViewById(R.id.activity_main).getBackground()).getCreatedFromResId());
        assertFalse(showsPlay());
    }

    @Test
    public void startShowsTitleUpPlayVolumeFiveAndTheBanner() {
        ActionBar actionBar = activity.getActionBar();
        assertEquals(activity.getString(R.string.app_name), actionBar.getTitle().toString());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(showsPlay());
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertEquals(5, volume());
        assertEquals(5, seekBar.getProgress());
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seekBar.getMax());
        MaxAdView banner = (MaxAdView) ((LinearLayout) activity.findViewById(R.id.adLayout)).getChildAt(0);
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.banner_height), banner.getLayoutParams().height);
        assertEquals(Color.WHITE, ((ColorDrawable) banner.getBackground()).getColor());
    }

    @Test
    public void playLoopsTheTrackStartsThirtyMinutesAndShowsAReadyInterstitial() {
        click(R.id.bt_play);
        assertPlaying(0);
        assertEquals("00:30:00", clock());
        assertEquals(1, shown(R.string.appInterstitial));
    }

    @Test
    public void playBeforeTheAdSdkIsInitializedPlaysWithoutAnInterstitial() {
        // Only create runs and the looper is never idled, so the SDK's posted initialization has
        // not arrived; playback must still start, with no interstitial shown.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        activity.findViewById(R.id.bt_play).performClick();
        assertPlaying(0);
        assertEquals(0, shown(R.string.appInterstitial));
    }

    @Test
    public void stopShowsPlayCancelsTheTimerAndKeepsTheTimeLeft() {
        click(R.id.bt_play);
        // Ten seconds of play, then stop: the clock must stay at 00:29:50 through a further
        // minute, and the next play goes on from there rather than from thirty minutes.
        idle(10_000);
        click(R.id.bt_stop);
        assertFalse(player.isPlaying());
        assertTrue(showsPlay());
        idle(60_000);
        assertEquals("00:29:50", clock());
        click(R.id.bt_play);
        assertEquals("00:29:50", clock());
    }

    @Test
    public void nextAndPreviousChangeTheTrackAndGoOnFromTheTimeLeft() {
        click(R.id.bt_play);
        idle(5_000);
        MediaPlayer first = player;
        click(R.id.bt_next);
        assertPlaying(1);
        // END means the previous player was released when the track changed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // Five seconds elapsed before the change, so the time left carries over to the new track;
        // five more give 00:29:50.
        assertEquals("00:29:55", clock());
        idle(5_000);
        click(R.id.bt_previous);
        assertPlaying(0);
        assertEquals("00:29:50", clock());
    }

    @Test
    public void arrowsStepThroughAllElevenTracksAndWrapBothWays() {
        // Eleven tracks, indexes 0 to 10: next from 10 wraps to 0, and previous from 0 wraps back
        // to 10.
        for (int index = 1; index <= 10; index++) {
            click(R.id.bt_next);
            assertPlaying(index);
        }
        click(R.id.bt_next);
        assertPlaying(0);
        click(R.id.bt_previous);
        assertPlaying(10);
    }

    @Test
    public void chooseTrackAndDurationThenArrowsGoOnFromTheChosenTrack() {
        click(R.id.bt_choose);
        // The first dialog picks the track at index 3; the second dialog's item 0 is the
        // ten-minute duration.
        clickDialogItem(3);
        clickDialogItem(0);
        assertPlaying(3);
        assertEquals("00:10:00", clock());
        click(R.id.bt_next);
        assertPlaying(4);
    }

    @Test
    public void timerCountsDownFadesAndResetsAtTheEnd() {
        click(R.id.bt_play);
        idle(1_000);
        assertEquals("00:29:59", clock());
        // 1,000 + 1,794,000 = 1,795,000 ms, five seconds before the end, where the volume has
        // dropped from 5 to 4; at 1,799,000 it is 0, and at 1,800,000 the timer ends.
        idle(1_794_000);
        assertEquals(4, volume());
        idle(4_000);
        assertEquals(0, volume());
        idle(1_000);
        assertEquals("", clock());
        assertFalse(player.isPlaying());
        assertTrue(showsPlay());
        // At the end the volume and slider return to 5, and the next play starts a fresh thirty
        // minutes.
        assertEquals(5, volume());
        assertEquals(5, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
        click(R.id.bt_play);
        assertEquals("00:30:00", clock());
    }

    @Test
    public void sliderSetsTheVolumeAndEachFadeStartsFromTheSlider() {
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(10);
        assertEquals(10, volume());
        click(R.id.bt_play);
        // Five seconds before the end the fade has taken 10 down to 9; after the end the volume is
        // back at 5, so the second fade starts from 5 and reads 4 at the same point.
        idle(1_795_000);
        assertEquals(9, volume());
        idle(5_000);
        assertEquals(5, volume());
        click(R.id.bt_play);
        idle(1_795_000);
        assertEquals(4, volume());
    }

    @Test
    public void shareOffersThePlainTextStoreLink() {
        shadowOf(activity).clickMenuItem(R.id.shareapp);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + STORE));
    }

    @Test
    public void rateUsOpensTheMarketOrElseTheWebPage() {
        shadowOf(activity).clickMenuItem(R.id.rateus);
        assertEquals("market://details?id=com.ellanix.nightsleepsounds",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checks on, starting an intent that no activity resolves throws; only the
        // web intent has a resolver, so the store page is what gets started.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.rateus);
        assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void backStopsTheTrackAndYesLeavesTheApp() {
        click(R.id.bt_play);
        // Back stops playback before the exit dialog is shown.
        activity.onBackPressed();
        assertFalse(player.isPlaying());
        AlertDialog exitDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exitDialog.isShowing());
        exitDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyAndUpTakeBacksPathAndNoKeepsTheAppOpen() {
        click(R.id.bt_play);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(player.isPlaying());
        AlertDialog exitDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exitDialog.isShowing());
        exitDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(exitDialog.isShowing());
        assertFalse(activity.isFinishing());

        click(R.id.bt_play);
        // The up button reopens the same dialog object, so the activity reuses one exit dialog for
        // back and up.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(player.isPlaying());
        assertTrue(exitDialog.isShowing());
    }

    @Test
    public void everyFifthArrowPressOfEitherAndEveryPlayShowAnInterstitial() {
        // Four arrow presses, mixing next and previous, show nothing; the fifth shows one. Each
        // play then shows one more, with the ad reloaded in between during idle, giving 3.
        click(R.id.bt_next);
        click(R.id.bt_next);
        click(R.id.bt_previous);
        click(R.id.bt_previous);
        assertEquals(0, shown(R.string.appInterstitial));
        click(R.id.bt_next);
        assertEquals(1, shown(R.string.appInterstitial));
        click(R.id.bt_play);
        click(R.id.bt_play);
        assertEquals(3, shown(R.string.appInterstitial));
    }

    @Test
    public void failedInterstitialLoadsAreRetriedWithAGrowingDelayUntilOneLoads() {
        // A new screen whose first interstitial load fails.
        MaxInterstitialAd.failingAdUnits.add(activity.getString(R.string.appInterstitial));
        // recreate builds a new activity, whose first interstitial load now fails.
        activity = controller.recreate().get();
        idle(0);
        // Each failed retry doubles the delay from 2 s until it reaches a cap of 64 s, which then
        // repeats.
        for (long seconds : new long[] {2, 4, 8, 16, 32, 64, 64}) {
            assertEquals(seconds * 1000, nextTaskDelay());
            idle(seconds * 1000);
        }
        MaxInterstitialAd.failingAdUnits.clear();
        // With failures cleared, the next 64 s retry loads the ad.
        idle(64_000);
        MaxInterstitialAd.failingAdUnits.add(activity.getString(R.string.appInterstitial));
        // Play shows the loaded ad; hiding it starts a reload, which fails during the click's
        // idle, and the next retry is back at 2 s, so the delay restarts after a successful load.
        click(R.id.bt_play);
        assertEquals(1, shown(R.string.appInterstitial));
        click(R.id.bt_stop);
        assertEquals(2_000, nextTaskDelay());
    }

    /**
     * Milliseconds from now to the next task queued on the main looper; it relies on a retry being
     * queued.
     */
    private long nextTaskDelay() {
        return shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void appOpenAdShowsWhenTheAppComesToTheForeground() {
        // Counted relative to startup, whatever startup itself showed; stopping the only activity
        // takes the app to the background, and restarting it brings the app to the foreground,
        // which shows one more app-open ad.
        int atStart = shown(R.string.appOpen);
        controller.pause().stop();
        controller.restart().resume();
        idle(0);
        assertEquals(atStart + 1, shown(R.string.appOpen));
    }
}
