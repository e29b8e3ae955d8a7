/*
 * Tests the first gem mine and, where the two mines share behaviour, the second one too, and
 * supplies the helpers that Mine2Test imports. player resets the host and sets a balance. slots
 * reads the dia list of slot maps by status. swipe turns slot coordinates into touch events on the
 * field and sums the worth of the gems taken, using score. Timing is driven either by idling the
 * main looper or by calling update() by hand with lastCommingUpTime moved back. Each activity is
 * torn down before the next is built, so its state reaches preferences first.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import net.obdefen.util.string.IneCrypt;

@RunWith(RobolectricTestRunner.class)
public class MineTest {

    /**
     * Thirty characters, one per slot; the saved diaFace string is later checked to keep this
     * length of 30.
     */
    static final String FACES = "111111111111111111111111111111";

    /** A fresh host and a player with this balance. Music is off: the looping title music floods the paused looper once the clock moves. */
    static SharedPreferences player(long balance) throws Exception {
        Start.prepareHost();
        prefs().edit().putString("music", "0").commit();
        IneCrypt.setInePoints(app(), balance);
        return prefs();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // The file name comes from the prefs_name resource, and the keys the mines save on pause
        // are read back from here.
        return app().getSharedPreferences(app().getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    static MyojiWorldUserData userData() {
        return MyojiWorldUserData.getInstance(app(), app().getAssets());
    }

    static Map item(int id) {
        return MyojiWorldData.getInstance(app(), app().getAssets()).getItem(id);
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task that falls due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Taps the row of a list that shows this item id. */
    static void tapItem(ListView list, int itemId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Both sides are compared as strings, so a row matches whether its item_id is an
            // Integer or a String.
            if (((Map) list.getAdapter().getItem(i)).get("item_id").toString().equals(Integer.toString(itemId))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row for item " + itemId);
    }

    /** A finger put on a view and moved down it. */
    static void drag(View view) {
        // Down at (10,10), then a move 50 ms later to (10,60), so the finger travels 50 pixels
        // down the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 60, 0));
    }

    /** Enters a quantity in the latest item dialog and confirms it. */
    static void enter(String quantity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.numText)).setText(quantity);
        dialog.findViewById(R.id.okButton).performClick();
    }

    /** Presses a button of the latest alert; its listener runs from the looper, before the screen is next laid out. */
    static void press(int button) {
        // Idling first runs pending posts, so the alert being pressed is the latest one shown.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The slots of a mine in this state ("moving": fading in, "appear": ready, "damaging": flying to the box). */
    static List<Integer> slots(List<Map> dia, String status) {
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < dia.size(); i++) {
            if (dia.get(i).get("status").equals(status)) {
                found.add(i);
            }
        }
        return found;
    }

    /**
     * Face to worth, summed by swipe: for example, a dia8 is worth 100, and any face not listed is
     * worth 1.
     */
    static int score(Object face) {
        switch (face.toString()) {
            case "dia6": return 10;
            case "dia7": return 20;
            case "dia8": return 100;
            case "dia9": case "dia10": case "dia11": return 50;
            default: return 1;
        }
    }

    /**
     * Touches the field on the given gems, a tap on the first and a drag over the rest; lets the
     * flights end and returns what the gems taken were worth (neighbouring gems overlap, so one
     * touch may take more than one).
     */
    static int swipe(List<Map> dia, View field, Integer... gems) {
        // Faces are recorded from the slots that are ready before any touch; they are later looked
        // up by slot index for the gems taken.
        Map<Integer, Object> faces = new HashMap<>();
        for (int i : slots(dia, "appear")) {
            faces.put(i, dia.get(i).get("face"));
        }
        for (int k = 0; k < gems.length; k++) {
            Map slot = dia.get(gems[k]);
            // The first gem gets ACTION_DOWN and each later one ACTION_MOVE, aimed 2 pixels inside
            // the slot's x and y so that the touch lands on it.
            field.dispatchTouchEvent(MotionEvent.obtain(0, 0, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    Integer.parseInt(slot.get("x").toString()) + 2, Integer.parseInt(slot.get("y").toString()) + 2, 0));
        }
        // Every slot now in damaging counts, not only the ones asked for. For example, touching a
        // dia8 that overlaps a dia1 neighbour gives 100 + 1 = 101.
        List<Integer> taken = slots(dia, "damaging");
        assertTrue(taken.containsAll(Arrays.asList(gems)));
        int worth = 0;
        for (int i : taken) {
            worth += score(faces.get(i));
        }
        // 600 ms of looper time lets the flights to the box finish before the caller reads the
        // balance.
        idle(600);
        return worth;
    }

    @Test
    public void gemsFadeInAndAreCollectedAndTheMineIsKeptWhileAway() throws Exception {
        SharedPreferences prefs = player(100);
        // A clock one minute back makes the mine owe gems as soon as it runs.
        prefs.edit().putString("diaFace", FACES).putLong("lastCommingUpTime", System.currentTimeMillis() - 60_000).commit();
        ActivityController<MineActivity> controller = Robolectric.buildActivity(MineActivity.class).setup();
        MineActivity mine = controller.get();
        // A minute away: the clock's ticks bring gems at once, each fading in
        Start.waitFor(() -> slots(mine.dia, "appear").size() >= 2);
        List<Integer> shown = slots(mine.dia, "appear");
        // The first ready gem has fully faded in, with an alpha of exactly 1.
        assertEquals(1f, ((View) mine.dia.get(shown.get(0)).get("diaImageView")).getAlpha(), 0f);

        int worth = swipe(mine.dia, mine.findViewById(R.id.harvestFrameLayout), shown.get(0), shown.get(1));
        assertEquals(100 + worth, IneCrypt.getInePoints(mine));
        assertEquals((100 + worth) + "\nダイヤ", text(mine, R.id.diaTextView));
        assertEquals(View.INVISIBLE, ((View) mine.dia.get(shown.get(0)).get("diaImageView")).getVisibility());
        assertTrue(userData().getDiaHistoryCount() >= 2);

        // Paused, the gems left, the clock and the faces are saved; the next visit shows the same gems
        List<Integer> left = new ArrayList<>();
        // The dia flag of each of the 30 slots marks a gem still present. After pause these flags
        // are expected back as the booleans dia0 to dia29.
        for (int i = 0; i < 30; i++) {
            if ((Boolean) mine.dia.get(i).get("dia")) {
                left.add(i);
            }
        }
        controller.pause().stop().destroy();
        for (int i = 0; i < 30; i++) {
            assertEquals(left.contains(i), prefs.getBoolean("dia" + i, false));
        }
        assertEquals(30, prefs.getString("diaFace", "").length());
        long clock = prefs.getLong("lastCommingUpTime", 0);
        // The clock saved on pause equals the activity's own field.
        assertEquals(mine.lastCommingUpTime, clock);

        ActivityController<MineActivity> again = Robolectric.buildActivity(MineActivity.class).setup();
        assertEquals(clock, again.get().lastCommingUpTime);
        // The reopened mine reads the same clock and shows every saved gem as ready again.
        Start.waitFor(() -> slots(again.get().dia, "appear").containsAll(left));
        assertTrue(slots(again.get().dia, "appear").containsAll(left));
        again.pause().stop().destroy();
    }

    @Test
    public void satisfactionHistoryAndActiveItemDialogsOfBothMines() throws Exception {
        player(0);
        // Three copies of item 122, the pick (item 1) and item 33 are made active; the history
        // holds one dia1 and two dia9.
        for (int i = 0; i < 3; i++) {
            userData().insertUsedItem(item(122));
        }
        userData().insertUsedItem(item(1));
        userData().insertUsedItem(item(33));
        for (String face : new String[] {"dia1", "dia9", "dia9"}) {
            userData().insertDiaHistory(face);
        }
        for (Class<? extends Activity> kind : Arrays.asList(MineActivity.class, Mine2Activity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(kind).setup();
            Activity mine = controller.get();

            mine.findViewById(R.id.satisfactionImageButton).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The three copies of item 122 read as x1, with a gauge 100 wide.
            assertEquals("x1", text(dialog, R.id.countTextView));
            assertEquals(100, dialog.findViewById(R.id.gaugeView).getLayoutParams().width);
            dialog.findViewById(R.id.okButton).performClick();

            mine.findViewById(R.id.diaTextView).performClick();
            dialog = ShadowDialog.getLatestDialog();
            // The total counts all three history rows. The row at index 1 is the heart diamond,
            // backed by the two dia9 entries.
            assertEquals("これまでに採掘した数(計3個)", text(dialog, R.id.diaTextView));
            ListView list = dialog.findViewById(R.id.listView);
            View hearts = list.getAdapter().getView(1, null, list);
            assertEquals("ハートのダイヤ", ((TextView) hearts.findViewById(R.id.nameTextView)).getText().toString());
            assertEquals("2個", ((TextView) hearts.findViewById(R.id.descriptionTextView)).getText().toString());
            dialog.findViewById(R.id.okButton).performClick();

            mine.findViewById(R.id.itemImageView).performClick();
            dialog = ShadowDialog.getLatestDialog();
            list = dialog.findViewById(R.id.listView);
            // The item dialog lists two rows; the second shows item 33's name followed by its
            // validity suffix in brackets.
            assertEquals(2, list.getAdapter().getCount());
            String ticket = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.nameTextView)).getText().toString();
            assertTrue(ticket, ticket.startsWith(item(33).get("item_name") + " (") && ticket.endsWith("まで有効)"));
            controller.pause().stop().destroy();
        }
    }

    /** Runs the mine's update as its clock's ticks do, and counts the new gems. */
    static int ticks(MineActivity mine, int count) {
        // Counts slots in moving, the state a new gem starts in; gems already moving before the
        // call are subtracted.
        int before = slots(mine.dia, "moving").size();
        for (int i = 0; i < count; i++) {
            mine.update();
        }
        return slots(mine.dia, "moving").size() - before;
    }

    @Test
    public void aGemComesEverySixSecondsSoonerWithAPickAndOneFifteenSecondsAwayEach() throws Exception {
        player(0);
        prefs().edit().putString("diaFace", FACES).putLong("lastCommingUpTime", System.currentTimeMillis()).commit();
        ActivityController<MineActivity> controller = Robolectric.buildActivity(MineActivity.class).create();
        MineActivity mine = controller.get();
        mine.lastCommingUpTime = System.currentTimeMillis() - 5000;
        // 5 s back is under the six-second period, so no gem comes; 7 s back is over it, so one
        // comes.
        assertEquals(0, ticks(mine, 60));
        mine.lastCommingUpTime = System.currentTimeMillis() - 7000;
        assertEquals(1, ticks(mine, 60));
        // A minute away: three catch-up gems, then the one on time that restarts the clock
        mine.lastCommingUpTime = System.currentTimeMillis() - 60_000;
        assertEquals(4, ticks(mine, 60));
        controller.destroy();

        // 鉄のつるはし makes gems 1.5 times as frequent: one every four seconds
        userData().insertUsedItem(item(1));
        controller = Robolectric.buildActivity(MineActivity.class).create();
        mine = controller.get();
        // With the pick the period is 6 / 1.5 = 4 s, so 3 s back gives no gem and 5 s back gives
        // one.
        mine.lastCommingUpTime = System.currentTimeMillis() - 3000;
        assertEquals(0, ticks(mine, 60));
        mine.lastCommingUpTime = System.currentTimeMillis() - 5000;
        assertEquals(1, ticks(mine, 60));
        controller.destroy();
    }

    @Test
    public void newGemsTakeEveryFaceOfTheTableHeartsIncluded() throws Exception {
        player(0);
        for (String spouseKind : new String[] {"1", "2"}) {
            // Each spouseKind gets a fresh mine over all thirty slots.
            prefs().edit().putString("diaFace", FACES).putString("spouseKind", spouseKind).commit();
            ActivityController<MineActivity> controller = Robolectric.buildActivity(MineActivity.class).create();
            MineActivity mine = controller.get();
            // A clock of 0 keeps every update due, so each call can bring gems.
            mine.lastCommingUpTime = 0;
            Map<Object, Integer> faces = new HashMap<>();
            for (int gems = 0; gems < 2000; ) {
                mine.update();
                for (int i : slots(mine.dia, "moving")) {
                    // Each new gem's face is tallied, then its slot is reset to waiting with no
                    // gem so later updates can refill it. The loop ends once 2000 gems have been
                    // drawn.
                    faces.merge(mine.dia.get(i).get("face"), 1, Integer::sum);
                    mine.dia.get(i).put("status", "waiting");
                    mine.dia.get(i).put("dia", false);
                    gems++;
                }
            }
            // Eleven distinct faces must appear for both spouse kinds.
            assertEquals(faces.toString(), 11, faces.size());
            controller.destroy();
        }
    }

    /** Runs a mine's three-minute auto-save once, on a thread of its own as its timer does; its main-thread part waits for the main looper. */
    static void autoSave(Activity mine) throws Exception {
        for (int n = 1; ; n++) {
            // The mine's anonymous classes are named Outer$1, Outer$2 and so on, and they are
            // tried in order until one is a TimerTask. Class.forName throws when a number has no
            // class, which ends the search with an exception.
            Class<?> kind = Class.forName(mine.getClass().getName() + "$" + n, false, mine.getClass().getClassLoader());
            if (TimerTask.class.isAssignableFrom(kind)) {
                // The inner class's constructor takes the enclosing activity as its argument.
                Constructor<?> make = kind.getDeclaredConstructors()[0];
                make.setAccessible(true);
                // Running the task on a separate thread and joining it mirrors the timer. Work the
                // task posts to the main looper stays queued until the caller idles the looper.
                Thread timer = new Thread((Runnable) make.newInstance(mine));
                timer.start();
                timer.join();
                return;
            }
        }
    }

    static double itemEffect(Activity mine) {
        // Any activity that is not a MineActivity is cast to Mine2Activity.
        return mine instanceof MineActivity ? ((MineActivity) mine).itemEffect : ((Mine2Activity) mine).itemEffect;
    }

    @Test
    public void theAutoSaveOfBothMinesCountsTheActiveItemsAndCommits() throws Exception {
        player(0);
        for (Class<? extends Activity> kind : Arrays.asList(MineActivity.class, Mine2Activity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(kind).setup();
            TemplateActivity mine = (TemplateActivity) controller.get();
            double before = itemEffect(mine);
            // Item 1 is added after setup, so the effect read at start leaves it out.
            userData().insertUsedItem(item(1));
            // The marker is put in the mine's own editor; if it later shows up in preferences, the
            // auto-save committed that editor.
            mine.editor.putString("autoSaved", kind.getName());
            autoSave(mine);
            // update() reads the effects on the main thread: the new sum reaches them there, whole
            assertEquals(before, itemEffect(mine), 0);
            shadowOf(Looper.getMainLooper()).idle();
            // After idling, the effect has grown by exactly item 1's item_effect_percent, and the
            // count view matches the number of increase items.
            assertEquals(before + Double.parseDouble(item(1).get("item_effect_percent").toString()), itemEffect(mine), 0);
            assertEquals(Integer.toString(userData().getIncreaseItems().size()), text(mine, R.id.itemCountTextView));
            assertEquals(kind.getName(), prefs().getString("autoSaved", ""));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void withoutAStorehouseGemsStopScoringAtAThousand() throws Exception {
        SharedPreferences prefs = player(999);
        // Slots 0 and 29 hold saved gems and the clock is current, so exactly these two appear.
        prefs.edit().putString("diaFace", FACES).putLong("lastCommingUpTime", System.currentTimeMillis())
                .putBoolean("dia0", true).putBoolean("dia29", true).commit();
        ActivityController<MineActivity> controller = Robolectric.buildActivity(MineActivity.class).setup();
        MineActivity mine = controller.get();
        // No alert is shown at start while the balance is 999.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Start.waitFor(() -> slots(mine.dia, "appear").size() == 2);
        View field = mine.findViewById(R.id.harvestFrameLayout);
        // 999 is under the cap: the gem scores in full, even past 1000
        long scored = 999 + swipe(mine.dia, field, 0);
        assertEquals(scored, IneCrypt.getInePoints(mine));
        // At 1000 or more the next gem vanishes unscored and unrecorded
        swipe(mine.dia, field, 29);
        assertEquals(scored, IneCrypt.getInePoints(mine));
        assertEquals(1, userData().getDiaHistoryCount());
        assertFalse((Boolean) mine.dia.get(29).get("dia"));
        controller.pause().stop().destroy();

        // Another mine, run through its whole lifecycle with the balance now at 1000 or more,
        // leaves an alert with this title.
        Robolectric.buildActivity(MineActivity.class).setup().pause().stop().destroy();
        assertEquals("ダイヤ保管庫がありません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // With ダイヤ保管庫 the balance grows past 1000
        userData().insertBuilding(item(100), 0, 0);
        // Slot 0 is given a gem again so that the new mine has one to take.
        prefs.edit().putBoolean("dia0", true).commit();
        ActivityController<MineActivity> stored = Robolectric.buildActivity(MineActivity.class).setup();
        Start.waitFor(() -> slots(stored.get().dia, "appear").size() == 1);
        long more = scored + swipe(stored.get().dia, stored.get().findViewById(R.id.harvestFrameLayout), 0);
        assertEquals(more, IneCrypt.getInePoints(stored.get()));
        assertTrue(more > scored);
        stored.pause().stop().destroy();
    }
}
