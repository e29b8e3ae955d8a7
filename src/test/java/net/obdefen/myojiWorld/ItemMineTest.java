/*
 * Checks the mine shop that sells for diamonds. Single items ask a yes/no question and pickaxes
 * ask for a quantity. Each accepted purchase lowers the stored balance, updates the balance text,
 * adds items or a ticket, and writes a diamond use row. Refused input and a short balance show an
 * alert whose neutral button opens the charge screen. Two purchases also leave two point records
 * on GameServer. The gold pick needs a smithy building, and a ticket already in use is not sold
 * again.
 */
package net.obdefen.myojiWorld;

import static net.obdefen.myojiWorld.MineTest.alertMessage;
import static net.obdefen.myojiWorld.MineTest.app;
import static net.obdefen.myojiWorld.MineTest.enter;
import static net.obdefen.myojiWorld.MineTest.item;
import static net.obdefen.myojiWorld.MineTest.player;
import static net.obdefen.myojiWorld.MineTest.press;
import static net.obdefen.myojiWorld.MineTest.tapItem;
import static net.obdefen.myojiWorld.MineTest.text;
import static net.obdefen.myojiWorld.MineTest.userData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import net.obdefen.util.string.IneCrypt;
import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ItemMineTest {

    static ItemMineActivity shop() {
        return Robolectric.buildActivity(ItemMineActivity.class).setup().get();
    }

    @Test
    public void theShopSellsTheMineTwoTicketAndPicksByQuantity() throws Exception {
        player(5800);
        ItemMineActivity shop = shop();
        ListView list = shop.findViewById(R.id.listView);
        assertEquals("5800ダイヤ", text(shop, R.id.diaTextView));

        // Item 33 costs 5000 and is stored as a second-harvest entry, not an owned item; 5800 -
        // 5000 = 800 left.
        tapItem(list, 33);
        assertEquals("5,000ダイヤで購入しますか？", alertMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, userData().getSecondHarvest().size());
        assertEquals(800, IneCrypt.getInePoints(app()));

        // Item 1 costs 300 each, so a quantity of 2 takes 600 and leaves 800 - 600 = 200.
        tapItem(list, 1);
        assertEquals("1つ300ダイヤで購入しますか？\n数量を入力してください", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageTextView)).getText().toString());
        enter("2");
        assertEquals(200, IneCrypt.getInePoints(app()));
        assertEquals("200ダイヤ", text(shop, R.id.diaTextView));
        Map picks = (Map) userData().getItems().get(0);
        assertEquals(1, picks.get("item_id"));
        assertEquals(2, picks.get("item_count"));
        boolean recorded = false;
        // The use row for the quantity purchase carries the name with its count and a negative
        // amount stored as a Long.
        for (Object use : userData().getDiaUseHistory()) {
            recorded |= ("鉄のつるはし2個".equals(((Map) use).get("item_name")) && Long.valueOf(-600).equals(((Map) use).get("dia")));
        }
        assertTrue(recorded);
        // The test waits until two point records exist, one per purchase, before asserting their
        // count.
        Start.waitFor(() -> GameServer.pointRecords().size() == 2);
        assertEquals(2, GameServer.pointRecords().size());

        shop.findViewById(R.id.menuMainImageButton).performClick();
        assertEquals(MineActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutItsCoinSoundAQuantityPurchaseIsStillRecorded() throws Exception {
        player(600);
        MineTest.prefs().edit().putString("music", "1").commit();
        ItemMineActivity shop = shop();
        shop.shortSound = null;
        tapItem(shop.findViewById(R.id.listView), 1);
        enter("2");
        assertEquals(0, IneCrypt.getInePoints(app()));
        assertEquals(1, userData().getDiaUseHistory().size());
    }

    @Test
    public void quantitiesOutsideOneTo99999AndBeyondTheBalanceAreRefused() throws Exception {
        player(1000);
        ItemMineActivity shop = shop();
        ListView list = shop.findViewById(R.id.listView);
        // Each pair is an input and the alert it must bring: six digits exceed five, a decimal,
        // empty text and 0 are below 1, and 4 picks at 300 cost 1200, over the 1000 held.
        String[][] refusals = {
            {"100000", "数値は5桁以内で入力してください"},
            {"1.5", "1以上の数値を入力してください"},
            {"", "1以上の数値を入力してください"},
            {"0", "1以上の数値を入力してください"},
            {"4", "ダイヤが足りません"},
        };
        for (String[] refusal : refusals) {
            tapItem(list, 1);
            enter(refusal[0]);
            assertEquals(refusal[0], refusal[1], alertMessage());
        }
        // No refused input may change the balance or give an item.
        assertEquals(1000, IneCrypt.getInePoints(app()));
        assertEquals(0, userData().getItems().size());
        // The latest alert is the short-balance one, and its neutral button opens the charge
        // screen.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(ChargeActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theGoldPickNeedsTheSmithyAndAHeldTicketIsNotSoldTwice() throws Exception {
        player(2500);
        ItemMineActivity shop = shop();
        ListView list = shop.findViewById(R.id.listView);
        // Item 4 is refused until building 186 is placed; after that it asks for a quantity at
        // 2000 each.
        tapItem(list, 4);
        assertEquals("このアイテムを手に入れるには鍛冶屋が必要です。", alertMessage());
        userData().insertBuilding(item(186), 0, 0);
        tapItem(list, 4);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageTextView)).getText().toString().startsWith("1つ2,000ダイヤで購入しますか？"));

        // A used-item row for 33 counts as already holding the ticket.
        userData().insertUsedItem(item(33));
        tapItem(list, 33);
        assertEquals("このアイテムはすでに持っています。", alertMessage());
        // A single unit over the balance goes to the charge
        userData().getWritableDatabase().execSQL("DELETE FROM used_item");
        // With that row deleted, the 5000 price against the 2500 balance is refused.
        tapItem(list, 33);
        assertEquals("ダイヤが足りません", alertMessage());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(ChargeActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
    }
}
