/*
 * Checks two routes into help. The title screen's help button opens the index, and picking item 1
 * there opens the page. Picking item 3 in the settings list opens the index, which forwards
 * straight to the page and finishes. Both routes land on faq_restore: the first as a fragment of
 * the URL the web view loads, the second as the page's name extra.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HowToUseTopTest {

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
    }

    @Test
    public void titleHelpIndexOpensTheChosenPartOfTheHelp() throws Exception {
        Activity top = Start.launch();
        top.findViewById(R.id.howToUseButton).performClick();
        // Each screen is built from the intent the previous one started, so extras travel as the
        // app sends them.
        HowToUseTopActivity index = Robolectric.buildActivity(HowToUseTopActivity.class, shadowOf(top).getNextStartedActivity()).setup().get();
        ((ListView) index.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        HowToUseActivity page = Robolectric.buildActivity(HowToUseActivity.class, shadowOf(index).getNextStartedActivity()).setup().get();

        assertTrue(shadowOf((WebView) page.findViewById(R.id.howToUseWebView)).getLastLoadedUrl().endsWith("/howToUse.html#faq_restore"));
    }

    @Test
    public void settingsFaqGoesStraightToItsPart() throws Exception {
        PreferenceActivity preference = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        ((ListView) preference.findViewById(R.id.preferenceListView)).performItemClick(null, 3, 3);
        HowToUseTopActivity index = Robolectric.buildActivity(HowToUseTopActivity.class, shadowOf(preference).getNextStartedActivity()).setup().get();

        // Opened from settings, the index is expected to finish at once instead of staying on its
        // list.
        assertTrue(index.isFinishing());
        Intent page = shadowOf(index).getNextStartedActivity();
        assertEquals(HowToUseActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("faq_restore", page.getStringExtra("name"));
    }
}
