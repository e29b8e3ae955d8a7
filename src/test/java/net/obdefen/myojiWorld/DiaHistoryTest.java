/*
 * Tests the diamond history screen opened from a mine's menu. fromMenu builds the mine activity,
 * opens its main menu dialog, picks the fourth entry, idles the looper so the start intent is
 * recorded, destroys the mine and builds DiaHistoryActivity from that intent. The player and the
 * user data come from MineTest's helpers. next reports which screen the history's menu button
 * starts.
 */
package net.obdefen.myojiWorld;

import static net.obdefen.myojiWorld.MineTest.player;
import static net.obdefen.myojiWorld.MineTest.userData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class DiaHistoryTest {

    /**
     * Returns the class name of the screen this one last asked to start; if none was started,
     * getComponent fails on null.
     */
    static String next(Activity screen) {
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    /** Opens the finance record from a mine's item menu, as the player does. */
    static DiaHistoryActivity fromMenu(Class<? extends Activity> kind) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(kind).setup();
        controller.get().findViewById(R.id.menuMainImageButton).performClick();
        // Index 3 is the fourth entry of the menu list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        // The mine is taken through pause, stop and destroy before the history screen is built
        // from its intent.
        controller.pause().stop().destroy();
        return Robolectric.buildActivity(DiaHistoryActivity.class, intent).setup().get();
    }

    @Test
    public void theFinanceRecordListsNewestFirstAndReturnsToTheMine() throws Exception {
        player(0);
        // A spend of 300 that left 700, followed by a sale of 10000 that left 10700.
        userData().insertDiaUseHistory("1", "鉄のつるはし", "1", "1.png", -300, 700);
        // The short pause makes the second row strictly newer, so the order of the list is fixed.
        Thread.sleep(5);
        userData().insertDiaUseHistory("11", "古伊万里の皿売却", "6", "333.png", 10000, 10700);
        DiaHistoryActivity record = fromMenu(MineActivity.class);
        ListView list = record.findViewById(R.id.listView);
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("古伊万里の皿売却(10000ダイヤ)", ((TextView) newest.findViewById(R.id.nameTextView)).getText().toString());
        // The description ends with the balance after the entry.
        assertTrue(((TextView) newest.findViewById(R.id.descriptionTextView)).getText().toString().endsWith(" 10700ダイヤ"));
        View oldest = list.getAdapter().getView(1, null, list);
        assertEquals("鉄のつるはし(-300ダイヤ)", ((TextView) oldest.findViewById(R.id.nameTextView)).getText().toString());

        record.findViewById(R.id.menuMainImageButton).performClick();
        assertEquals(MineActivity.class.getName(), next(record));
    }

    @Test
    public void fromMineTwoTooItReturnsToTheMineAndFromTheVillageToTheVillage() throws Exception {
        player(0);
        // A record opened from the second mine still returns to MineActivity.
        DiaHistoryActivity record = fromMenu(Mine2Activity.class);
        record.findViewById(R.id.menuMainImageButton).performClick();
        assertEquals(MineActivity.class.getName(), next(record));

        // Built with no intent from a mine, the record's menu button leads to the village instead.
        record = Robolectric.buildActivity(DiaHistoryActivity.class).setup().get();
        record.findViewById(R.id.menuMainImageButton).performClick();
        assertEquals(VillageActivity.class.getName(), next(record));
    }
}
