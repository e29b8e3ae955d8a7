/*
 * Checks the exchange screen that turns held items into diamonds, using MineTest's helpers for the
 * player, items and dialogs. Each tap asks for confirmation. A positive answer adds the price to
 * the stored balance, records a diamond use row and removes the sold units. Items held fewer than
 * fifty times are refused with a message. Opened with goTo "mine", the screen's menu button must
 * start the mine screen.
 */
package net.obdefen.myojiWorld;

import static net.obdefen.myojiWorld.MineTest.alertMessage;
import static net.obdefen.myojiWorld.MineTest.app;
import static net.obdefen.myojiWorld.MineTest.drag;
import static net.obdefen.myojiWorld.MineTest.item;
import static net.obdefen.myojiWorld.MineTest.player;
import static net.obdefen.myojiWorld.MineTest.press;
import static net.obdefen.myojiWorld.MineTest.tapItem;
import static net.obdefen.myojiWorld.MineTest.text;
import static net.obdefen.myojiWorld.MineTest.userData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import net.obdefen.util.string.IneCrypt;

@RunWith(RobolectricTestRunner.class)
public class ItemChangeTest {

    static ItemChangeActivity exchange() {
        return Robolectric.buildActivity(ItemChangeActivity.class, new Intent().putExtra("goTo", "mine")).setup().get();
    }

    @Test
    public void sharesAntiquesAndLotsOfFiftySellForTheirPrices() throws Exception {
        // Expected prices: item 346 sells for 1000, one of the two 333 for 10000, and 50 of item 2
        // for 5000, so the balance runs 100, 1100, 11100, 16100.
        player(100);
        userData().insertItem(item(346));
        userData().insertItem(item(333), 2);
        userData().insertItem(item(2), 50);
        ItemChangeActivity screen = exchange();
        ListView list = screen.findViewById(R.id.listView);

        tapItem(list, 346);
        assertEquals("1000ダイヤで売りますか？", alertMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        // The drag makes the list redraw after the sale, before its rows are checked.
        drag(list);
        assertEquals(1100, IneCrypt.getInePoints(app()));
        assertFalse(userData().isOwnedItem(346));

        tapItem(list, 333);
        assertEquals("10000ダイヤで売りますか？", alertMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(11100, IneCrypt.getInePoints(app()));

        tapItem(list, 2);
        assertEquals("50個を5000ダイヤで売りますか？", alertMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        drag(list);
        assertEquals(16100, IneCrypt.getInePoints(app()));
        assertEquals("16100ダイヤ", text(screen, R.id.diaTextView));
        // Only one row is left: the second unit of 333, held once.
        assertEquals(1, list.getCount());
        assertEquals(1, ((Map) userData().getChangeItems().get(0)).get("item_count"));
        // The row at index 0 is expected with use kind 11, and the three sales make three rows.
        Map sale = (Map) userData().getDiaUseHistory().get(0);
        assertEquals("11", sale.get("dia_use_kind"));
        assertEquals(3, userData().getDiaUseHistory().size());

        screen.findViewById(R.id.menuMainImageButton).performClick();
        assertEquals(MineActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void underFiftyNothingSellsAndOverFiftyTheRestIsKept() throws Exception {
        player(0);
        // 49 of item 50 is one short of a lot; 51 of item 54 sells one lot of 50 for 5000 and
        // keeps 1.
        userData().insertItem(item(50), 49);
        userData().insertItem(item(54), 51);
        ListView list = exchange().findViewById(R.id.listView);
        tapItem(list, 50);
        assertEquals("50個集めると交換できるようになります。", alertMessage());
        tapItem(list, 54);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(5000, IneCrypt.getInePoints(app()));
        assertEquals(49, ((Map) userData().getChangeItems().get(0)).get("item_count"));
        // Exchange rows come back with item 50 first, so index 0 is the untouched 49.
        assertEquals(1, ((Map) userData().getChangeItems().get(1)).get("item_count"));
    }
}
