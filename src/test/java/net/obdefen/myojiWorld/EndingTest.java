/*
 * Drives the two ending screens through Robolectric and checks what each one writes before the
 * player moves on. Setup prepares the host and a player through Conquest's helpers. Each test
 * opens one screen and steps it with the next button. It then reads the shown drawable, the stored
 * office rank and its history name, the owned items and the village history. Both screens end by
 * starting the village screen.
 */
package net.obdefen.myojiWorld;

import static net.obdefen.myojiWorld.Conquest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EndingTest {

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
        player(7, 0);
    }

    /**
     * Reads the resource id the image view's drawable was created from, so scene changes are
     * compared by drawable id rather than by pixels.
     */
    private static int image(android.app.Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void unifiedJapanMakesThePrimeMinisterAndOpensTheWorld() {
        UnityJapanActivity unity = open(UnityJapanActivity.class, new Intent());
        // Opening the screen alone, before any tap, is expected to set office rank 8 and write its
        // named history entry.
        assertEquals(8, prefs().getInt("officeRank", 0));
        assertEquals("内閣総理大臣", user().getOfficeRankHistory(8).get("office_rank_name"));
        assertEquals(R.drawable.unity_japan1_man, image(unity));
        click(unity, R.id.nextButton);
        assertEquals(R.drawable.unity_japan2_man, image(unity));
        click(unity, R.id.nextButton);
        assertEquals(R.drawable.unity_japan3, image(unity));
        // By the third scene, item 351 must be owned and its result dialog must be the latest one
        // shown.
        assertTrue(user().isOwnedItem(351));
        assertEquals("日本統一記念碑を手に入れました！",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageTextView)).getText().toString());
        // The village opens the world stage ten days after this "35" row.
        assertEquals("内閣総理大臣に任命されました", ((Map) user().getVillageHistory("35").get(0)).get("message"));
        assertEquals(1, user().getVillageHistory("36").size());
        click(unity, R.id.nextButton);
        started(unity, VillageActivity.class);
    }

    @Test
    public void theEndingCrownsTheKingOfTheWorldAndReturnsToTheVillage() {
        GameOverActivity end = open(GameOverActivity.class, new Intent());
        // Rank 19 and its history name are also expected right after opening, before any tap.
        assertEquals(19, prefs().getInt("officeRank", 0));
        assertEquals("世界王", user().getOfficeRankHistory(19).get("office_rank_name"));
        int[] scenes = {R.drawable.game_over2_man, R.drawable.game_over3, R.drawable.game_over4};
        // Each tap advances one scene, so three taps must walk the three drawables in this order.
        for (int scene : scenes) {
            click(end, R.id.nextButton);
            assertEquals(scene, image(end));
        }
        // After the last scene the button reads OK and the table layout shows; the next tap leaves
        // for the village.
        assertEquals("OK", text(end, R.id.nextButton));
        assertEquals(View.VISIBLE, end.findViewById(R.id.tableLayout).getVisibility());
        assertEquals("佐藤家により世界に平和が訪れました", ((Map) user().getVillageHistory("42").get(0)).get("message"));
        click(end, R.id.nextButton);
        started(end, VillageActivity.class);
    }
}
