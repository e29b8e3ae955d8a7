/*
 * Checks that the About screen opened from the top screen shows the game's title and version.
 * Start prepares the host and launches the top activity, the about button's click is followed
 * through the intent it started, and the two text views of the resulting AboutActivity are
 * compared.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
    }

    @Test
    public void titleAboutShowsTheGamesNameAndVersion() throws Exception {
        Activity top = Start.launch();
        top.findViewById(R.id.aboutButton).performClick();
        // The click only records an intent; Robolectric builds the About screen from it here.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(top).getNextStartedActivity()).setup().get();

        assertEquals("世界村を作ろう！", ((TextView) about.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("バージョン 1.0", ((TextView) about.findViewById(R.id.versionTextView)).getText().toString());
    }
}
