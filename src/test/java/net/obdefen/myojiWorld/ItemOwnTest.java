/*
 * Checks the owned-item screen opened with goTo "mine", which acts on the kind of item tapped.
 * Consumables take a quantity and become active items. Equipment toggles its item_fit flag and the
 * title count. Gifts go to the spouse and raise satisfaction. Building, demolish, construction and
 * expel items hand off to other screens through intent extras. row looks up an owned item by id,
 * so tests can see counts and flags change or the row disappear. The last test seeds used-item
 * rows to reach satisfaction levels 2 and 3, and level 3 grants an antique.
 */
package net.obdefen.myojiWorld;

import static net.obdefen.myojiWorld.MineTest.alertMessage;
import static net.obdefen.myojiWorld.MineTest.enter;
import static net.obdefen.myojiWorld.MineTest.item;
import static net.obdefen.myojiWorld.MineTest.player;
import static net.obdefen.myojiWorld.MineTest.prefs;
import static net.obdefen.myojiWorld.MineTest.press;
import static net.obdefen.myojiWorld.MineTest.tapItem;
import static net.obdefen.myojiWorld.MineTest.text;
import static net.obdefen.myojiWorld.MineTest.userData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ItemOwnTest {

    static ItemOwnActivity owned() {
        return Robolectric.buildActivity(ItemOwnActivity.class, new Intent().putExtra("goTo", "mine")).setup().get();
    }

    /**
     * Returns the first held row with that item id, or null once the item is gone; equals compares
     * the column to a boxed Integer, so a row only matches when the column holds an Integer.
     */
    static Map row(int itemId) {
        for (Object item : userData().getItems()) {
            if (((Map) item).get("item_id").equals(itemId)) {
                return (Map) item;
            }
        }
        return null;
    }

    @Test
    public void itemsAreUsedEquippedAndGivenToTheSpouse() throws Exception {
        player(0);
        // Two units of item 1 plus one each of 51 and 120 give three list rows before any use.
        userData().insertItem(item(1), 2);
        userData().insertItem(item(51));
        userData().insertItem(item(120));
        ItemOwnActivity screen = owned();
        ListView list = screen.findViewById(R.id.listView);

        // Both picks used: two active items, and the row goes; a drag of the list at once re-lays it out
        tapItem(list, 1);
        enter("2");
        MineTest.drag(list);
        // Using both units makes two active-item rows, one per unit, and leaves two list rows.
        assertEquals(2, userData().getIncreaseItems().size());
        assertNull(row(1));
        assertEquals(2, list.getCount());

        tapItem(list, 51);
        assertEquals("アイテムを装備しますか？", alertMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        // item_fit is the string "1" while equipped and "0" once removed, and the title's equip
        // count follows it.
        assertEquals("1", row(51).get("item_fit"));
        assertEquals("所有アイテム(装備x 1 選挙x 0)", text(screen, R.id.titleTextView));
        tapItem(list, 51);
        assertEquals("装備を外しますか？", alertMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", row(51).get("item_fit"));
        assertEquals("所有アイテム(装備x 0 選挙x 0)", text(screen, R.id.titleTextView));

        tapItem(list, 120);
        assertEquals("伴侶にあげますか？", alertMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("伴侶はとても嬉しそうです。村人の満足度が上がりました！", alertMessage());
        // Giving item 120 raises the satisfaction item total to 5, writes a history row and
        // removes the gift from the list.
        assertEquals(5, userData().getSatisfactionItem());
        assertEquals("伴侶に花束をあげました", ((Map) userData().getVillageHistory().get(0)).get("message"));
        assertEquals(1, list.getCount());

        screen.findViewById(R.id.menuMainImageButton).performClick();
        assertEquals(MineActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moveDemolishBuildAndExpelItemsHandOnToTheirScreens() throws Exception {
        player(0);
        // Item 177 must open the village with moving, 592 with breaking, 352 after confirmation
        // must pass itself as purchaseBuilding, and 591 must open the expel list and finish this
        // screen.
        userData().insertBuilding(item(177), 1, 1);
        userData().insertItem(item(592));
        userData().insertItem(item(352));
        userData().insertItem(item(591));

        ItemOwnActivity screen = owned();
        tapItem(screen.findViewById(R.id.listView), 177);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(VillageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("moving", false));

        // Each tap gets a fresh screen, so each started intent is read from its own screen.
        screen = owned();
        tapItem(screen.findViewById(R.id.listView), 592);
        assertTrue(shadowOf(screen).getNextStartedActivity().getBooleanExtra("breaking", false));

        screen = owned();
        tapItem(screen.findViewById(R.id.listView), 352);
        assertEquals("建物を建てますか", alertMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        Map building = (Map) shadowOf(screen).getNextStartedActivity().getSerializableExtra("purchaseBuilding");
        assertEquals(352, building.get("item_id"));

        screen = owned();
        tapItem(screen.findViewById(R.id.listView), 591);
        assertEquals(ExpelResidentListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void useRefusesMoreThanHeldAndWhatIsNotANumber() throws Exception {
        player(0);
        userData().insertItem(item(1), 2);
        ListView list = owned().findViewById(R.id.listView);
        tapItem(list, 1);
        // Three is more than the two held and "x" is not a number; neither may change the count or
        // add active items.
        enter("3");
        assertEquals("持っている個数を超えています", alertMessage());
        tapItem(list, 1);
        enter("x");
        assertEquals("数値を入力してください", alertMessage());
        assertEquals(2, row(1).get("item_count"));
        assertEquals(0, userData().getIncreaseItems().size());
    }

    @Test
    public void everyThirdSatisfactionLevelBringsAnAntique() throws Exception {
        player(0);
        // 190: 指輪 three times and ケーキ four times already given
        for (int i = 0; i < 3; i++) {
            userData().insertUsedItem(item(122));
        }
        for (int i = 0; i < 4; i++) {
            userData().insertUsedItem(item(121));
        }
        // Two units of item 121 are held, so one can be given at each of the two level checks.
        userData().insertItem(item(121), 2);
        ItemOwnActivity screen = owned();
        ListView list = screen.findViewById(R.id.listView);

        // This gift is expected to lift the stored level from unset to 2 and to say so in a plain
        // alert.
        tapItem(list, 121);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("伴侶はとても嬉しそうです。村人の満足度レベルが2に上がりました！", alertMessage());
        assertEquals(2, prefs().getInt("satisfactionLevel", 0));

        // 290 to 300: level 3 brings one of the antiques 333-342
        userData().insertUsedItem(item(122));
        userData().insertUsedItem(item(121));
        userData().insertUsedItem(item(121));
        userData().insertUsedItem(item(121));
        userData().insertUsedItem(item(121));
        // This second gift crosses into level 3, so the reward dialog must name both the new level
        // and an antique.
        tapItem(list, 121);
        press(AlertDialog.BUTTON_POSITIVE);
        Dialog reward = ShadowDialog.getLatestDialog();
        String message = MineTest.text(reward, R.id.messageTextView);
        assertTrue(message, message.startsWith("伴侶はとても嬉しそうです。村人の満足度レベルが3に上がり、"));
        assertEquals(3, prefs().getInt("satisfactionLevel", 0));
        // With both gifts used up, the only held row is the antique, which must lie in 333..342
        // and be named at the end of the message.
        Map antique = (Map) userData().getItems().get(0);
        assertTrue((Integer) antique.get("item_id") >= 333 && (Integer) antique.get("item_id") <= 342);
        assertTrue(message.endsWith(antique.get("item_name") + "を手に入れました！"));
        // Both units of 121 must be gone.
        assertFalse(userData().isOwnedItem(121));
    }
}
