/*
 * Covers the second mine, which is bought for 5000 diamonds from the first mine's tab and is then
 * opened from that tab while the purchase stays active. The tests use MineTest's shared helpers
 * for the player, alerts and gem swipes. Each activity is built with its own controller and torn
 * down before the next, so preferences are saved and read in order. The tests check the charge and
 * its records, the refusal and charge path when the player is short, and that the second mine
 * keeps its own gem clock.
 */
package net.obdefen.myojiWorld;

import static net.obdefen.myojiWorld.MineTest.alertMessage;
import static net.obdefen.myojiWorld.MineTest.app;
import static net.obdefen.myojiWorld.MineTest.player;
import static net.obdefen.myojiWorld.MineTest.press;
import static net.obdefen.myojiWorld.MineTest.slots;
import static net.obdefen.myojiWorld.MineTest.swipe;
import static net.obdefen.myojiWorld.MineTest.text;
import static net.obdefen.myojiWorld.MineTest.userData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import net.obdefen.util.string.IneCrypt;
import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class Mine2Test {

    @Test
    public void mineTwoIsBoughtWithDiamondsAndPlayedWhileItLasts() throws Exception {
        player(5500);
        ActivityController<MineActivity> first = Robolectric.buildActivity(MineActivity.class).setup();
        MineActivity mine = first.get();
        mine.findViewById(R.id.mineButton).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("採掘場2を手に入れました!", alertMessage());
        // 5500 - 5000 = 500 left. The use history keeps the change as a negative long, together
        // with the balance after it.
        assertEquals(500, IneCrypt.getInePoints(app()));
        assertEquals("500\nダイヤ", text(mine, R.id.diaTextView));
        assertEquals(1, userData().getSecondHarvest().size());
        Map spent = (Map) userData().getDiaUseHistory().get(0);
        assertEquals(-5000L, spent.get("dia"));
        assertEquals(500L, spent.get("current_dia"));
        // The server's point records are polled rather than read at once, so the test does not
        // depend on when the record arrives.
        Start.waitFor(() -> !GameServer.pointRecords().isEmpty());
        assertEquals("-5000", GameServer.pointRecords().get(0).get("addPoints"));
        assertEquals("33", GameServer.pointRecords().get(0).get("itemId"));

        // The mine tab now leads to Mine 2, where the first visit's gems come at once
        mine.findViewById(R.id.mineButton).performClick();
        Intent next = shadowOf(mine).getNextStartedActivity();
        assertEquals(Mine2Activity.class.getName(), next.getComponent().getClassName());
        // The first mine is torn down before the second is built, so the two never run side by
        // side.
        first.pause().stop().destroy();
        ActivityController<Mine2Activity> second = Robolectric.buildActivity(Mine2Activity.class, next).setup();
        Mine2Activity mine2 = second.get();
        Start.waitFor(() -> !slots(mine2.dia, "appear").isEmpty());
        int worth = swipe(mine2.dia, mine2.findViewById(R.id.harvestFrameLayout), slots(mine2.dia, "appear").get(0));
        assertEquals(500 + worth, IneCrypt.getInePoints(app()));
        assertEquals((500 + worth) + "\nダイヤ", text(mine2, R.id.diaTextView));
        second.pause().stop().destroy();

        // Thirty days on the ticket has run out: the tab offers it again
        userData().getWritableDatabase().execSQL("UPDATE used_item SET item_from = item_from - 2592000000");
        ActivityController<MineActivity> later = Robolectric.buildActivity(MineActivity.class).setup();
        later.get().findViewById(R.id.mineButton).performClick();
        // No activity was started: the tab shows the offer instead of opening Mine 2.
        assertNull(shadowOf(later.get()).getNextStartedActivity());
        assertEquals("採掘場2を手に入れると、行くことができるようになります。今すぐ入手しますか?(5,000ダイヤ)", alertMessage());
        later.pause().stop().destroy();
    }

    @Test
    public void withTooFewDiamondsTheOfferComesBackOrLeadsToTheCharge() throws Exception {
        // 4999 is one short of the 5000 price.
        player(4999);
        ActivityController<MineActivity> controller = Robolectric.buildActivity(MineActivity.class).setup();
        MineActivity mine = controller.get();
        mine.findViewById(R.id.mineButton).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("ダイヤが足りません", alertMessage());
        // The shortage alert's negative button returns to the offer with nothing charged; the
        // offer's neutral button then leads to ChargeActivity.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(alertMessage().startsWith("採掘場2を手に入れると"));
        assertEquals(4999, IneCrypt.getInePoints(app()));
        assertEquals(0, userData().getSecondHarvest().size());

        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(ChargeActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    @Test
    public void mineTwoKeepsItsOwnClockBetweenVisits() throws Exception {
        SharedPreferences prefs = player(0);
        long saved = System.currentTimeMillis() - 1000;
        // The first mine's clock is set to 0, so a mine that read that key would be long overdue
        // and bring gems on update. Only Mine 2's own key holds a recent time.
        prefs.edit().putString("diaFace2", MineTest.FACES).putLong("lastCommingUpTime2", saved).putLong("lastCommingUpTime", 0).commit();
        ActivityController<Mine2Activity> controller = Robolectric.buildActivity(Mine2Activity.class).create();
        Mine2Activity mine2 = controller.get();
        assertEquals(saved, mine2.lastCommingUpTime);
        for (int i = 0; i < 60; i++) {
            mine2.update();
        }
        // Sixty updates with a clock one second old bring no gem, which would not hold had the
        // first mine's zero clock been used.
        assertEquals(0, slots(mine2.dia, "moving").size());
        controller.start().resume().pause();
        // Pausing writes the clock back under lastCommingUpTime2, unchanged.
        assertEquals(saved, prefs.getLong("lastCommingUpTime2", 0));
        controller.stop().destroy();
    }
}
