/*
 * Robolectric tests of VillageActivity's map: placing a building from the inventory or from a
 * purchase, moving and demolishing one, paying diamonds, and the satisfaction-level dialogs that a
 * placement can bring. Taps are sent to villageView as single ACTION_UP events. pixel() checks
 * what the map draws by handing the view a Canvas that samples each drawBitmap call at one point,
 * so results are checked by colour rather than by comparing images. Stored state is read through
 * MyojiWorldUserData with buildings() and owned(), through IneCrypt's diamond balance and through
 * GameServer's point records.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;
import server.GameServer;

/** The village map draws, places, moves and demolishes; diamonds and satisfaction follow the code's rules. */
@RunWith(RobolectricTestRunner.class)
public class VillageMapTest {

    // The placeholder colours of item/5/0.png (empty plot), 90.png (小さな家) and 177.png (大工小屋).
    static final int PLOT = 0xFF9BD27A, HOUSE = 0xFF8B5A2B, CARPENTER = 0xFF8E44AD;
    // Points (dp = px here) on the 5x5 map: the middle of cell (2,2), (3,1) and (1,3).
    static final int[] MIDDLE = {160, 112}, CELL_3_1 = {224, 112}, CELL_1_3 = {96, 112};

    MyojiWorldUserData userData;
    MyojiWorldData data;

    @Before
    public void setUp() throws Exception {
        VillageHost.register();
        userData = VillageHost.userData();
        data = VillageHost.data();
    }

    @Test
    public void drawsTheFirstHouseAndPlacesABuildingFromTheInventoryWhereTapped() {
        // Puts 177 in the inventory, so the purchaseBuilding extra below is an owned row.
        userData.insertItem(data.getItem(177));
        // The extra is the inventory row found by owned(), and placing it removes that row, as
        // checked below.
        VillageActivity village = VillageHost.open(new Intent().putExtra("purchaseBuilding", (HashMap) owned(177)));

        // With no building inserted, the village opens with just the first house, item 90 at cell
        // (2,2).
        assertEquals("[90@2,2]", buildings());
        assertEquals(HOUSE, pixel(village, MIDDLE));
        assertEquals("※空き地をタップして建てる場所を選んで！", text(village, R.id.putTextView));
        assertEquals(PLOT, pixel(village, CELL_3_1));

        // A tap only previews the building at (3,1); it is stored after putButton is clicked.
        tap(village, CELL_3_1);
        assertEquals(CARPENTER, pixel(village, CELL_3_1));
        village.findViewById(R.id.putButton).performClick();

        assertEquals("[90@2,2, 177@3,1]", buildings());
        assertNull(owned(177));
        assertNull(village.purchaseBuilding);
        assertEquals(View.INVISIBLE, village.findViewById(R.id.putButton).getVisibility());
        assertEquals(View.VISIBLE, village.findViewById(R.id.carpenterImageButton).getVisibility());
        assertEquals(CARPENTER, pixel(village, CELL_3_1));
        // Placing an owned item costs nothing, so the 500 from registration remain.
        assertEquals("500\nダイヤ", text(village, R.id.diaTextView));
    }

    @Test
    public void movesABuildingThenDemolishesIt() {
        // Item 592 is owned before the demolition and not after it, so demolishing takes it.
        userData.insertBuilding(data.getItem(90), 2, 2);
        userData.insertBuilding(data.getItem(178), 0, 4);
        userData.insertItem(data.getItem(592));
        // The moving extra starts the map in move mode, where a building must be picked first.
        VillageActivity village = VillageHost.open(new Intent().putExtra("moving", true));
        assertEquals("移動したい建物をタップして！", text(village, R.id.putTextView));

        // The first tap picks the house at (2,2) and shows backButton.
        tap(village, MIDDLE);
        assertEquals(View.VISIBLE, village.findViewById(R.id.backButton).getVisibility());
        // The second tap picks the target cell (1,3), and putButton stores the move.
        tap(village, CELL_1_3);
        village.findViewById(R.id.putButton).performClick();
        // The moved house is now listed after 178 with its new cell, and (2,2) is drawn as a plot
        // again.
        assertEquals("[178@0,4, 90@1,3]", buildings());
        assertEquals(HOUSE, pixel(village, CELL_1_3));
        assertEquals(PLOT, pixel(village, MIDDLE));

        village.findViewById(R.id.breakImageButton).performClick();
        tap(village, CELL_1_3);
        // The building is removed only after the confirmation's positive button.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("小さな家を壊しますか？", shadow(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted on the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[178@0,4]", buildings());
        assertFalse(userData.isOwnedItem(592));
        assertEquals(PLOT, pixel(village, CELL_1_3));
        assertEquals(View.INVISIBLE, village.findViewById(R.id.putTextView).getVisibility());
    }

    @Test
    public void aBoughtBuildingCostsItsDiamondsAndTheThirdSatisfactionLevelGivesAnAntique() throws Exception {
        // Satisfaction 280 is level 2, and adding item 105 lifts it to level 3.
        satisfaction280();
        // 5000 - 3000 for item 105 leaves the 2000 checked below.
        IneCrypt.setInePoints(RuntimeEnvironment.getApplication(), 5000);
        // A catalogue row from MyojiWorldData rather than an inventory row, so placing it is a
        // purchase and costs diamonds.
        VillageActivity village = VillageHost.open(new Intent().putExtra("purchaseBuilding", (HashMap) data.getItem(105)));

        tap(village, CELL_3_1);
        village.findViewById(R.id.putButton).performClick();

        assertEquals(2000, IneCrypt.getInePoints(village));
        assertEquals("2000\nダイヤ", text(village, R.id.diaTextView));
        // The first diamond-use row holds the name, the change and the balance after it.
        Map use = (Map) userData.getDiaUseHistory().get(0);
        assertEquals("病院 -3000 2000", use.get("item_name") + " " + use.get("dia") + " " + use.get("current_dia"));
        // waitFor polls until GameServer holds a record, because the report is not there yet when
        // the click returns.
        Start.waitFor(() -> !GameServer.pointRecords().isEmpty());
        assertEquals("-3000 03 105", GameServer.pointRecords().get(0).get("addPoints") + " "
                + GameServer.pointRecords().get(0).get("kind") + " " + GameServer.pointRecords().get(0).get("itemId"));

        Dialog reward = ShadowDialog.getLatestDialog();
        String antique = null;
        // The reward is one of items 333 to 342; the loop finds which one is owned so the expected
        // message can name it.
        for (int id = 333; id <= 342; id++) {
            if (userData.isOwnedItem(id)) antique = data.getItem(id).get("item_name").toString();
        }
        assertEquals("村人の満足度レベルが3に上がり、" + antique + "を手に入れました！", text(reward, R.id.messageTextView));
        assertEquals(3, VillageHost.prefs().getInt("satisfactionLevel", 0));
        // The first history row has kind "20".
        assertEquals("20", ((Map) userData.getVillageHistory().get(0)).get("history_kind"));
        reward.findViewById(R.id.okButton).performClick();
        // OK on the reward ends the placement and clears purchaseBuilding.
        assertNull(village.purchaseBuilding);
    }

    @Test
    public void anOccupiedCellTakesNothingAndARewardedLevelIsNotRewardedAgain() throws Exception {
        satisfaction280();
        IneCrypt.setInePoints(RuntimeEnvironment.getApplication(), 5000);
        // Level 3 already stored means it counts as rewarded, so reaching it again gives only a
        // plain message.
        VillageHost.prefs().edit().putInt("satisfactionLevel", 3).commit();
        VillageActivity village = VillageHost.open(new Intent().putExtra("purchaseBuilding", (HashMap) data.getItem(105)));

        // MIDDLE holds the house, so putButton there places nothing and the 5000 diamonds stay.
        tap(village, MIDDLE);
        village.findViewById(R.id.putButton).performClick();
        assertEquals(5000, IneCrypt.getInePoints(village));
        assertEquals(HOUSE, pixel(village, MIDDLE));

        tap(village, CELL_3_1);
        village.findViewById(R.id.putButton).performClick();
        AlertDialog level = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("村人の満足度レベルが3に上がりました！", shadow(level).getMessage().toString());
        // No antique from 333 to 342 is given for a level already rewarded.
        for (int id = 333; id <= 342; id++) {
            assertFalse(userData.isOwnedItem(id));
        }
    }

    @Test
    public void backLeavesTheSatisfactionLevelDialogUpUntilOk() throws Exception {
        satisfaction280();
        VillageHost.prefs().edit().putInt("satisfactionLevel", 3).commit();
        // A third item 351 also ends at level 3, which is already stored, so the plain AlertDialog
        // appears.
        VillageActivity village = VillageHost.open(new Intent().putExtra("purchaseBuilding", (HashMap) data.getItem(351)));
        tap(village, CELL_3_1);
        village.findViewById(R.id.putButton).performClick();
        AlertDialog level = ShadowAlertDialog.getLatestAlertDialog();
        // Back must leave the dialog up; only its negative button closes it and ends the
        // placement.
        level.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(level.isShowing());
        level.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(village.purchaseBuilding);
    }

    @Test
    public void aVisitorsHouseOutsideTheImageCacheIsDrawnWhereTapped() {
        // 1000 is exactly the price of item 94, as the balance of 0 below shows.
        IneCrypt.setInePoints(RuntimeEnvironment.getApplication(), 1000);
        userData.insertBuilding(data.getItem(90), 2, 2);  // a village that has its house caches only the images of what it owns
        VillageActivity village = VillageHost.open(new Intent());
        // 94 has no cached bitmap yet, so placing it must load its image.
        assertNull(village.buildingBitmapMap.get(94));
        village.purchaseBuilding = data.getItem(94);  // as visitEvent's 「建てる」 sets it

        tap(village, CELL_3_1);
        // Item 94's image shows the HOUSE colour at this point.
        assertEquals(HOUSE, pixel(village, CELL_3_1));
        village.findViewById(R.id.putButton).performClick();
        assertEquals("[90@2,2, 94@3,1]", buildings());
        assertEquals(HOUSE, pixel(village, CELL_3_1));
        assertEquals(0, IneCrypt.getInePoints(village));
    }

    /** The first house, then two 日本統一記念碑 (100 each) and two 温泉 (40 each) in the left column: satisfaction 280, level 2. */
    private void satisfaction280() {
        userData.insertBuilding(data.getItem(90), 2, 2);
        // y 0 and 1 get item 351 and y 2 and 3 get item 103, all in column x = 0, away from the
        // house at (2,2).
        for (int y = 0; y < 4; y++) {
            userData.insertBuilding(data.getItem(y < 2 ? 351 : 103), 0, y);
        }
    }

    /**
     * The inventory row whose item_id equals the boxed int, or null when that item is not owned.
     */
    private Map owned(int id) {
        for (Map item : (List<Map>) userData.getItems()) {
            if (item.get("item_id").equals(id)) return item;
        }
        return null;
    }

    private String buildings() {
        // Gives the id@x,y form in getBuilding's order, e.g. "[90@2,2, 177@3,1]".
        StringBuilder s = new StringBuilder();
        for (Map b : (List<Map>) userData.getBuilding()) {
            s.append(s.length() == 0 ? "" : ", ").append(b.get("item_id")).append('@').append(b.get("position_x")).append(',').append(b.get("position_y"));
        }
        return "[" + s + "]";
    }

    static void tap(VillageActivity village, int[] point) {
        // Only an ACTION_UP at time 0 is sent; the tests rely on the map acting on it alone.
        village.villageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point[0], point[1], 0));
    }

    /** The colour the player sees at that point of the map: that of the last sprite drawn there that is not clear there. */
    static int pixel(VillageActivity village, int[] point) {
        // Stays 0 when nothing opaque is drawn at the point.
        int[] seen = {0};
        // The canvas has no bitmap, and only the drawBitmap overload taking Rect and RectF is
        // sampled; sprites drawn by other calls are not seen.
        village.villageView.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap sprite, Rect src, RectF dst, Paint paint) {
                if (dst.contains(point[0], point[1])) {
                    // Scales the point into the source rectangle: with dst from 192 to 256 and a
                    // 32-wide src, x 224 gives (224-192)*32/64 = 16.
                    int colour = sprite.getPixel(src.left + (int) ((point[0] - dst.left) * src.width() / dst.width()),
                            src.top + (int) ((point[1] - dst.top) * src.height() / dst.height()));
                    // A fully clear pixel keeps the earlier colour, so a sprite's clear area does
                    // not hide what is under it.
                    seen[0] = Color.alpha(colour) == 0 ? seen[0] : colour;
                }
            }
        });
        return seen[0];
    }

    static String text(VillageActivity village, int id) {
        return ((TextView) village.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static ShadowAlertDialog shadow(AlertDialog dialog) {
        return shadowOf(dialog);
    }
}
