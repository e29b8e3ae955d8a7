/*
 * Starts the app through the launcher path and checks that the screen reached after the splash is
 * TopActivity.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsTheTitleAfterTheSplash() throws Exception {
        assertTrue(Start.launch() instanceof TopActivity);
    }
}
