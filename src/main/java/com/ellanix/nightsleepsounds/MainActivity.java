/*
 * Plays one of eleven looping sleep tracks with a matching background image, stops it when a
 * chosen countdown ends, and shows AppLovin banner and interstitial ads. The play, next, previous
 * and stop handlers and the two chained dialogs all lead into playCurrentTrack, startTimer and the
 * play/stop button toggle. The dialogs and the next/previous buttons share trackIndex,
 * nextBackgroundIndex and previousBackgroundIndex. While a countdown runs, selectedDuration holds
 * the time left as well as the chosen length. Ads load only after SDK initialization calls
 * onSdkInitialized, so interstitialAd stays null until then and is checked for null before each
 * use.
 */
package com.ellanix.nightsleepsounds;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.multidex.MultiDex;

import settings.AdSettings;

import dialog.ExitDialog;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {

    /**
     * Counts next/previous taps; at five it resets to zero and shows an interstitial only if one
     * is ready, so a tap that finds none ready skips that turn.
     */
    private int adCounter = 0;
    /**
     * Counts consecutive interstitial load failures; a successful load resets it to zero, and it
     * serves as the backoff exponent.
     */
    private int adRetryCount;
    private RelativeLayout rootLayout;
    /**
     * Background images indexed in step with tracks: backgrounds[i] pairs with tracks[i], so both
     * arrays must keep the same eleven entries.
     */
    final private Integer[] backgrounds = {
            R.mipmap.snap1,
            R.mipmap.snap2,
            R.mipmap.snap3,
            R.mipmap.snap4,
            R.mipmap.snap5,
            R.mipmap.snap6,
            R.mipmap.snap7,
            R.mipmap.snap8,
            R.mipmap.snap9,
            R.mipmap.snap10,
            R.mipmap.snap11
    };
    private MediaPlayer mediaPlayer;
    private ImageView playButton;
    private ImageView stopButton;
    private TextView timeText;
    private CountDownTimer countDownTimer;
    private AudioManager audioManager;
    private ExitDialog exitDialog;
    private MaxAdView bannerAd;

    /**
     * In nextBackground, indexes 0 to 9 step up by one and index 10 wraps to 0, so this must stay
     * one below lastBackgroundIndex.
     */
    private final int lastIndexToStepUp = 9;
    /**
     * Last valid index of both backgrounds and tracks; previousBackground wraps from 0 to here.
     */
    private final int lastBackgroundIndex = 10;

    private MaxInterstitialAd interstitialAd;

    /**
     * Builds the banner at full width, with the banner_height dimension, at the bottom, adds it to
     * adLayout and starts loading.
     */
    private void loadBanner() {
        bannerAd = new MaxAdView(getResources().getString(R.string.appBanner), this);
        bannerAd.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
            }

            @Override
            public void onAdHidden(MaxAd ad) {
            }

            @Override
            public void onAdClicked(MaxAd ad) {
            }

            @Override
            public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                // A failed banner load is requested again straight away.
                bannerAd.loadAd();
            }

            @Override
            public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
            }
        });

        int heightPx = getResources().getDimensionPixelSize(R.dimen.banner_height);

        bannerAd.setLayoutParams(new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, heightPx, Gravity.BOTTOM ));
        bannerAd.setBackgroundColor(Color.WHITE);

        LinearLayout adLayout = findViewById( R.id.adLayout );
        adLayout.addView( bannerAd );

        // Load the ad
        bannerAd.loadAd();
    }

    /**
     * Each call makes a new interstitial and points interstitialAd at it; the listener keeps its
     * own instance in listenedAd, so callbacks from an older, already shown ad can tell they are
     * stale.
     */
    private void loadInterstitial() {
        interstitialAd = new MaxInterstitialAd(getResources().getString(R.string.appInterstitial), this);
        final MaxInterstitialAd listenedAd = interstitialAd;
        MaxAdListener adListener = new MaxAdListener() {
            @Override
            public void onAdLoaded(final MaxAd ad) {
                adRetryCount = 0;
            }
            @Override
            public void onAdDisplayed(final MaxAd ad) {}
            @Override
            public void onAdHidden(final MaxAd ad)
            {
                reloadAd();
            }

            @Override
            public void onAdClicked(final MaxAd ad) {}

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error)
            {
                adRetryCount++;
                // Exponential backoff capped at 2^6 seconds: retry 1 waits 2 s, retry 3 waits 8 s,
                // and retry 6 or later waits 64 s.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min( 6, adRetryCount )));
                // The retry goes through reloadAd, so if a newer instance replaced this one during
                // the wait, this one is destroyed instead of reloaded.
                new Handler().postDelayed(() -> reloadAd(), delayMillis);
            }

            private void reloadAd(){
                // A shown ad that loadInterstitial has replaced is destroyed, as its replacement
                // is already loading.
                if (listenedAd != interstitialAd) {
                    listenedAd.destroy();
                    return;
                }
                interstitialAd.loadAd();
            }

            @Override
            public void onAdDisplayFailed(final MaxAd ad, final MaxError error)
            {
                reloadAd();
            }
        };
        interstitialAd.setListener(adListener);
        // Load the first ad
        interstitialAd.loadAd();
    }

    /**
     * Passed to initializeSdk in onCreate; both ad loads wait for it.
     */
    private void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
        // AppLovin SDK is initialized, load ads at this point
        loadBanner();
        loadInterstitial();
    }
    /**
     * Countdown length in ms, 30 minutes at first; SleepTimer.onTick overwrites it with the time
     * left, so next/previous restart the countdown from the remaining time, not from the full
     * choice.
     */
    private long selectedDuration = 1_800_000;
    /**
     * Restored by SleepTimer.onFinish: 1_800_000 ms is 30 minutes.
     */
    private long defaultDuration = 1_800_000;
    public void setTrackIndex(int trackIndex){
        this.trackIndex = trackIndex;
    }

    public void setDuration(long duration){
        this.selectedDuration = duration;
    }
    /**
     * One trackIndex picks both the image and the sound, so they always match.
     */
    public void playCurrentTrack() {
        setBackground(getTrackIndex());
        playTrack(tracks[getTrackIndex()]);
    }
    /**
     * Stops without releasing; playTrack releases the stopped player before it creates the next
     * one.
     */
    public void stopMusic() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }
    /**
     * A new looping player is created on every call. stopMusic only stops the old one, so it is
     * released here before the field points at the latest player.
     */
    public void playTrack(final int track){
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = MediaPlayer.create(getApplicationContext(), track);
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(100, 100);
        try {
            mediaPlayer.prepare();
        } catch (IllegalStateException | IOException e) {
            // A failed prepare is only logged; start still runs on the player that create
            // returned.
            e.printStackTrace();
        }
        mediaPlayer.start();
    }
    /**
     * backgroundIndex must be 0 to 10, or the array access throws ArrayIndexOutOfBoundsException.
     */
    public void setBackground(int backgroundIndex) {rootLayout.setBackgroundResource(backgrounds[backgroundIndex]);}
    /**
     * Raw audio resources, in the same order as backgrounds.
     */
    private final Integer[] tracks = {
            R.raw.track1,
            R.raw.track2,
            R.raw.track3,
            R.raw.track4,
            R.raw.track5,
            R.raw.track6,
            R.raw.track7,
            R.raw.track8,
            R.raw.track9,
            R.raw.track10,
            R.raw.track11
    };
    private int trackIndex = 0;
    /**
     * The music stream level as this screen tracks it: the seek bar writes it on each change,
     * onTick lowers it in the last five seconds, and onFinish sets it back to 5.
     */
    private int volumeLevel = 5;
    /**
     * Cursors for next/previous; each method copies its result into the other, so alternating
     * presses move one step back and forth, and TimerSelectListener resets both to the chosen
     * track.
     */
    private int nextBackgroundIndex = 0;
    private int previousBackgroundIndex = 0;
    /**
     * From 9 the index becomes 10, and from 10 it wraps to 0; the index also becomes the track, so
     * the sound changes with the picture.
     */
    public void nextBackground() {
        if (nextBackgroundIndex <= lastIndexToStepUp)
            nextBackgroundIndex++;
        else nextBackgroundIndex = 0;
        setTrackIndex(nextBackgroundIndex);
        setBackground(nextBackgroundIndex);
        previousBackgroundIndex = nextBackgroundIndex;
    }
    /**
     * From 0 the index wraps to 10, and from 4 it goes to 3.
     */
    public void previousBackground() {
        if (previousBackgroundIndex == 0)
            previousBackgroundIndex = lastBackgroundIndex;
        else previousBackgroundIndex--;
        setTrackIndex(previousBackgroundIndex);
        setBackground(previousBackgroundIndex);
        nextBackgroundIndex = previousBackgroundIndex;
    }
    public void showPlayButton(){
        playButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
    }
    public void showStopButton(){
        playButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
    }
    public void resetVolume(){
        // Sets a fixed level of 5 on the music stream with no flags, so no system volume UI
        // appears; how loud 5 is depends on the device's maximum.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    }

    /**
     * Starts the two-step choice: picking a track opens the timer dialog, and picking a time
     * starts playback.
     */
    public void methodChoose(View view) {
        this.showTrackDialog();
    }

    /**
     * The order matters: the index moves first, the old player stops, then the new index's track
     * and image start, and the countdown restarts from getDuration, which holds the time left if a
     * countdown already ran.
     */
    public void methodNext(View view) {
        adCounter++;
        if(adCounter == 5){
            adCounter = 0;
            if (interstitialAd != null && interstitialAd.isReady()) {
                interstitialAd.showAd();
                // Showing uses up this instance, so a fresh one is created and loaded; the shown
                // one is destroyed through reloadAd when it closes.
                loadInterstitial();
            }
        }
        this.nextBackground();
        this.stopMusic();
        this.playCurrentTrack();
        this.showStopButton();
        this.startTimer(getDuration());
    }

    public void methodPlay(View view) {
        // Unlike next/previous, play shows an interstitial on every press when one is ready.
        if (interstitialAd != null && interstitialAd.isReady()) {
            interstitialAd.showAd();
            loadInterstitial();
        }
        this.showStopButton();
        this.playCurrentTrack();
        this.startTimer(getDuration());
    }

    public void methodPrevious(View view) {
        adCounter++;
        if(adCounter == 5){
            adCounter = 0;
            if (interstitialAd != null && interstitialAd.isReady()) {
                interstitialAd.showAd();
                loadInterstitial();
            }
        }
        this.previousBackground();
        this.stopMusic();
        this.playCurrentTrack();
        this.showStopButton();
        this.startTimer(getDuration());
    }

    /**
     * Stops sound and countdown but leaves selectedDuration at the time that was left, so the next
     * play resumes from there.
     */
    public void methodStop(View view) {
        this.showPlayButton();
        this.stopMusic();
        this.cancelTimer();
    }

    @Override
    public void onBackPressed() {
        // The music stops before the exit dialog opens.
        this.stopMusic();
        this.exitDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MultiDex.install(this);
        setContentView(R.layout.activity_main);
        // Initialize the AppLovin SDK
        AppLovinSdk.getInstance( getApplicationContext() ).setMediationProvider( "max" );
        AppLovinSdk.initializeSdk( getApplicationContext(), this::onSdkInitialized );

        exitDialog = new ExitDialog(this);
        final AdSettings.AdSettingsParams adSettingsParams = new AdSettings.AdSettingsParams(5,10);
        AdSettings.configure(adSettingsParams);

        Objects.requireNonNull(getSupportActionBar()).setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bg)));
        // The title is wrapped in an HTML font tag so it renders white on the action_bg color.
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getString(R.string.app_name) + "</font>"));

        // Fetched, and the views looked up, before resetVolume and initVolumeBar below, which both
        // use them.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        rootLayout = findViewById(R.id.activity_main);
        playButton = findViewById(R.id.bt_play);
        stopButton = findViewById(R.id.bt_stop);
        timeText = findViewById(R.id.txtTime);
        this.resetVolume();
        this.initVolumeBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returning true consumes the back key here, so onBackPressed does not run for it; both paths
     * stop the music and show the exit dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event )
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.stopMusic();
            this.exitDialog.show();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Sends plain text with a store link built from the package name through a chooser;
            // any failure is only logged, and the item still counts as handled.
            case R.id.shareapp: //Compartir App
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");

                    String shareBody = "Let me recommend you this application";
                    shareBody += "\nhttps://play.google.com/store/apps/details?id=" + getPackageName();

                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(shareIntent, "choose one"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;

            case R.id.rateus: //Valorar App

                try {
                    // Tries the store app scheme first; if no activity handles it, falls back to
                    // the web page for the same package.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }

                return true;

            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Items come from select_dialog_music, and the clicked position becomes trackIndex, so the
     * array must list tracks in the order of tracks.
     */
    public void showTrackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.music_icon);
        builder.setTitle(R.string.tituloDialogoMusica);
        builder.setItems(R.array.select_dialog_music, new TrackSelectListener());
        builder.setInverseBackgroundForced(true);
        builder.create();
        builder.show();
    }

    /**
     * TimerSelectListener maps item positions to durations, so select_dialog_time must keep that
     * order.
     */
    public void showTimerDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ampulheta_mini);
        builder.setTitle(R.string.tituloDialogoTempo);
        builder.setItems(R.array.select_dialog_time, new TimerSelectListener());
        builder.setInverseBackgroundForced(true);
        builder.create();
        builder.show();
    }

    /**
     * Runs again after each change the code makes to the volume, so the bar matches the stream;
     * changing the progress can fire VolumeSeekListener, which writes the same value back.
     */
    public void initVolumeBar() {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        SeekBar volControl = findViewById(R.id.seekBar);
        volControl.setMax(maxVolume);
        volControl.setProgress(currentVolume);
        volControl.setOnSeekBarChangeListener(new VolumeSeekListener());
    }

    /**
     * Leaves the field set; startTimer cancels it again and replaces it.
     */
    public void cancelTimer() {
        if (countDownTimer!=null) {
            countDownTimer.cancel();
        }
    }

    class TrackSelectListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The clicked row is used directly as the track index.
            setTrackIndex(which);
            showTimerDialog();
        }
    }

    class TimerSelectListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Minutes for each position: 0=10, 1=20, 2=30, 3=40, 4=50, 5=60, 6=120, 7=180, 8=360,
            // 9=720, 10=1440; any other position keeps the previous duration.
            switch (which) {
                case 0: setDuration(600_000); break;
                case 1: setDuration(1_200_000); break;
                case 2: setDuration(1_800_000); break;
                case 3: setDuration(2_400_000); break;
                case 4: setDuration(3_000_000); break;
                case 5: setDuration(3_600_000); break;
                case 6: setDuration(7_200_000); break;
                case 7: setDuration(10_800_000); break;
                case 8: setDuration(21_600_000); break;
                case 9: setDuration(43_200_000); break;
                case 10: setDuration(86_400_000); break;
            }
            stopMusic();
            playCurrentTrack();
            showStopButton();
            startTimer(getDuration());
            // Both cursors move to the chosen track, so the next/previous buttons step from it.
            previousBackgroundIndex = getTrackIndex();
            nextBackgroundIndex= getTrackIndex();
        }

    }

    /**
     * Ticks once per second from startTimer; each tick updates the clock text and
     * selectedDuration, and the last ticks fade the volume.
     */
    class SleepTimer extends CountDownTimer {
        SleepTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            setDuration(millisUntilFinished);
            // For 3_723_000 ms this gives 1 hour, 62-60 = 2 minutes and 3723-3720 = 3 seconds,
            // shown as 01:02:03.
            @SuppressLint("DefaultLocale") String hms = String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                    timeText.setText(hms);

            // Within the last 5000 ms, each tick lowers the stream by one step and refreshes the
            // seek bar.
            if (millisUntilFinished <= 5000) {
                volumeLevel = volumeLevel-1;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);
                initVolumeBar();
            }
        }

        /**
         * Resets all countdown state: clears the clock, restores volume level 5 and the 30-minute
         * default, and shows the play button.
         */
        @Override
        public void onFinish() {
            timeText.setText("");
            volumeLevel=5;
            stopMusic();
            showPlayButton();
            setDuration(defaultDuration);
            resetVolume();
            initVolumeBar();
        }
    }

    class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Keeps volumeLevel in step, so the end-of-timer fade starts from the level the user
            // set.
            volumeLevel = progress;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {  }

    }

    public int getTrackIndex() {return trackIndex;}
    public long getDuration(){return selectedDuration;}
    public long getDefaultDuration() {
        return defaultDuration;
    }

    /**
     * Any running countdown is cancelled and its text cleared before a new timer with a one-second
     * interval replaces it, so one SleepTimer runs at a time.
     */
    public void startTimer(long selectedDuration){
        if (countDownTimer != null){
            timeText.setText("");
            countDownTimer.cancel();
        }

        countDownTimer = new SleepTimer(selectedDuration,1000);
        countDownTimer.start();

    }

    /**
     * The timer and the player belong to this screen, so they end with it.
     */
    @Override
    protected void onDestroy() {
        cancelTimer();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }
}
