package com.ellanix.nightsleepsounds;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app on its host, Robolectric, as the platform does (the manifest's MyApplication,
 * then MainActivity through its lifecycle) and prints what the screen shows. Run it with
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Media info for the placeholder tracks, longer than any run.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100_000_000, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        LinearLayout adLayout = activity.findViewById(R.id.adLayout);
        System.out.println("Title:   " + activity.getActionBar().getTitle());
        System.out.println("Button:  " + (activity.findViewById(R.id.bt_play).getVisibility() == View.VISIBLE ? "play" : "stop"));
        System.out.println("Volume:  " + seekBar.getProgress() + " of " + seekBar.getMax());
        System.out.println("Clock:   '" + ((TextView) activity.findViewById(R.id.txtTime)).getText() + "'");
        System.out.println("Banner:  " + (adLayout.getChildCount() > 0 ? "shown in adLayout" : "none"));
    }
}
