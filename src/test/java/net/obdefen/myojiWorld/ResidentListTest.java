/*
 * Tests the resident list screen for a village that VillageHost registers in setUp. Tests add
 * residents straight into that village's user data, then open the list the way the village's 村人
 * button does. The menu helper taps a row and returns its menu dialog. The makeUp helper picks the
 * 家の構成 item and reads the first arrival row. The tests cover paging and the row menu items
 * (make-up, omamori, sister app), and a family whose row shows its country.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The residents' families, 100 to a page, each with its menu and its make-up. */
@RunWith(RobolectricTestRunner.class)
public class ResidentListTest {

    /**
     * Inserts go straight into this object, so they show on the next opening of the list.
     */
    MyojiWorldUserData userData;

    @Before
    public void setUp() throws Exception {
        VillageHost.register();
        userData = VillageHost.userData();
    }

    @Test
    public void listsTheFamiliesByPageWithTheirMenuAndMakeUp() {
        // 150 families of 1 plus the player's own family of 2 give 152 people in 151 houses.
        for (int i = 0; i < 150; i++) {
            userData.insertResident("村" + i, 1, "4", "1", "0");
        }
        ResidentListActivity list = open();
        assertEquals("人口:152人 家の種類:151", text(list.findViewById(R.id.populationTextView)));
        ListView rows = list.findViewById(R.id.listView);
        // The first page holds 100 of the 151 rows, so the second holds 151 - 100 = 51.
        assertEquals(100, rows.getAdapter().getCount());
        // Row 0 is the village's own family, 佐藤, with its rare mark shown.
        View own = rows.getAdapter().getView(0, null, rows);
        assertEquals("佐藤家 2人", text(own.findViewById(R.id.nameTextView)) + " " + text(own.findViewById(R.id.descriptionTextView)));
        assertEquals(View.VISIBLE, own.findViewById(R.id.rareImageView).getVisibility());

        list.findViewById(R.id.nextButton).performClick();
        assertEquals(51, rows.getAdapter().getCount());
        assertEquals("村人一覧(P.2) ※家をタップしてみて", text(list.findViewById(R.id.titleTextView)));
        // Going back restores the full first page, so paging works both ways.
        list.findViewById(R.id.previousButton).performClick();
        assertEquals(100, rows.getAdapter().getCount());

        assertEquals("2人：ゲームスタート", makeUp(list, 0)[0]);
        // The arrival date must follow the yyyy/MM/dd HH:mm pattern.
        assertTrue(makeUp(list, 0)[1].matches("日付:\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));

        // Menu item 3 passes the family's surname to the omamori screen as myojiKanji.
        menu(list, 0).clickOnItem(3);
        Intent omamori = shadowOf(list).getNextStartedActivity();
        assertEquals(MyojiOmamoriActivity.class.getName(), omamori.getComponent().getClassName());
        assertEquals("佐藤", omamori.getStringExtra("myojiKanji"));
    }

    @Test
    public void aFamilyFromACountryThePlayerNeverMetShowsItsCountry() {
        userData.insertResident("キム", 3, "104", "1", "0");  // a visitor from 韓国 (country 4)
        ResidentListActivity list = open();
        // Row 0 is the player's own family, so the inserted visitor is row 1.
        assertEquals("3人：韓国から", makeUp(list, 1)[0]);
    }

    @Test
    public void aSisterAppIsOfferedWhenAbsentAndStartedOnceWhenPresent() {
        ResidentListActivity list = open();
        // While the sister app is missing, item 1 offers it, and the positive button opens its
        // market page.
        menu(list, 0).clickOnItem(1);
        AlertDialog market = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("戦国ワールドがインストールされていません", shadowOf(market).getTitle().toString());
        market.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=net.obdefen.myojiSengoku", shadowOf(list).getNextStartedActivity().getDataString());

        // Once the package is installed, the same item starts it directly. The null that follows
        // shows that exactly one activity was started.
        VillageHost.install("net.obdefen.myojiSengoku");
        menu(list, 0).clickOnItem(1);
        assertEquals("net.obdefen.myojiSengoku", shadowOf(list).getNextStartedActivity().getPackage());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /** The list as the village's 村人 button opens it. */
    private ResidentListActivity open() {
        VillageActivity village = VillageHost.open(new Intent());
        village.findViewById(R.id.residentButton).performClick();
        // The list is built from the intent the village button started, so it gets the same extras
        // as in the app.
        return Robolectric.buildActivity(ResidentListActivity.class, shadowOf(village).getNextStartedActivity()).setup().get();
    }

    private static ShadowAlertDialog menu(ResidentListActivity list, int row) {
        ListView rows = list.findViewById(R.id.listView);
        // The row's view comes from the adapter, and position and id are both the row index.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The first row of the family's 家の構成 dialog: its reason and its date. */
    private static String[] makeUp(ResidentListActivity list, int row) {
        // Item 9 opens the make-up dialog; the first row's view is built before OK closes the
        // dialog, and its texts are read afterwards.
        menu(list, row).clickOnItem(9);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView arrivals = dialog.findViewById(R.id.listView);
        View first = arrivals.getAdapter().getView(0, null, arrivals);
        dialog.findViewById(R.id.okButton).performClick();
        return new String[] {text(first.findViewById(R.id.nameTextView)), text(first.findViewById(R.id.descriptionTextView))};
    }

    /**
     * This casts without checking, so a view that is not a TextView throws ClassCastException.
     */
    static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
