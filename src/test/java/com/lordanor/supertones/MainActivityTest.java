/*
 * Checks through Robolectric that the launcher list holds three tones, and that tapping one starts
 * player with that row's text as the "name" extra.
 */
package com.lordanor.supertones;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tappingAToneOpensThePlayerForIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView tones = main.findViewById(R.id.toneList);
        assertEquals(3, tones.getCount());

        // Position 1 is the second entry, so the intent must carry "Chimes"; the null view is
        // harmless because onItemClick never reads it.
        tones.performItemClick(null, 1, 1);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(player.class.getName(), started.getComponent().getClassName());
        assertEquals("Chimes", started.getStringExtra("name"));
    }
}
