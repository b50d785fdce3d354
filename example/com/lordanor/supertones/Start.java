// The README's start example: the app under Robolectric, its host, from its launcher
// screen. It does the host's part only: it starts the stand-ins of stubs/, taps the
// first tone of MainActivity, prints what the player screen shows, and taps PLAY.
// Run it with: mvn test -Dtest=Start
package com.lordanor.supertones;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MediaServer.start(new File("stubs/tones"));
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView tones = main.findViewById(R.id.toneList);
        System.out.println("Tones: " + tones.getCount() + ", tapping " + tones.getItemAtPosition(0));
        tones.performItemClick(null, 0, 0);

        player screen = Robolectric.buildActivity(player.class, shadowOf(main).getNextStartedActivity()).setup().get();
        System.out.println("Tone page: " + shadowOf((WebView) screen.findViewById(R.id.mainWebView)).getLastLoadedUrl());
        for (int id : new int[]{R.id.button_play, R.id.button_set, R.id.button_set_one, R.id.button_share}) {
            System.out.println("Button: " + ((Button) screen.findViewById(id)).getText());
        }

        screen.findViewById(R.id.button_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PLAY: playing " + (screen.mp != null && screen.mp.isPlaying()));
    }
}
