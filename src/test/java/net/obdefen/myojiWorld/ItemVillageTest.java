/*
 * Drives the village shop screen through its item list and purchase dialogs, and checks what each
 * purchase charges and stores. setUp registers a player, gives the village 1000 diamonds and opens
 * the shop from the seller button. tap then picks a row by item id, and each test confirms through
 * the latest alert or quantity dialog. A building is charged only once it is placed back in the
 * village, while wares are charged at once and refused when the balance falls short.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ItemVillageTest {

    ItemVillageActivity shop;

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
        VillageDetailTest.registered();
        VillageActivity village = VillageDetailTest.village();
        IneCrypt.setInePoints(village, 1000);
        village.findViewById(R.id.sellerImageButton).performClick();
        shop = VillageDetailTest.next(village, ItemVillageActivity.class);
    }

    void tap(int itemId) {
        ListView list = shop.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // equals compares with the boxed int, so only a row whose item_id is stored as an
            // Integer matches; a String id would fall through to the AssertionError.
            if (((Map) list.getAdapter().getItem(i)).get("item_id").equals(itemId)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("not sold: " + itemId);
    }

    @Test
    public void buildingIsPaidWhenPlacedInTheVillage() {
        tap(90);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VillageActivity village = VillageDetailTest.next(shop, VillageActivity.class);
        // Confirming the building alone spends nothing: the balance stays 1000, and the 500 price
        // travels on purchaseBuilding to the village.
        assertEquals(1000, IneCrypt.getInePoints(shop));
        assertEquals(500, Integer.parseInt(village.purchaseBuilding.get("item_price").toString()));

        village.purchaseBuilding.put("buildingX", 0);
        village.purchaseBuilding.put("buildingY", 0);
        village.findViewById(R.id.putButton).performClick();

        // Placing the building at (0,0) charges its price: 1000 - 500 = 500.
        assertEquals(500, IneCrypt.getInePoints(village));
        assertEquals(2, VillageDetailTest.userData().getBuildingCount(90));
    }

    @Test
    public void waresCostPriceTimesQuantityAndNeedTheDiamonds() {
        tap(120);
        buy("2");
        // Two units took 600 of the 1000, so each costs 300. The second order of two needs another
        // 600 against the 400 left, so it is refused and nothing changes.
        assertEquals(400, IneCrypt.getInePoints(shop));
        assertEquals(2, count(120));

        tap(120);
        buy("2");
        assertEquals("ダイヤが足りません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(400, IneCrypt.getInePoints(shop));
        assertEquals(2, count(120));
    }

    void buy(String quantity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.numText)).setText(quantity);
        dialog.findViewById(R.id.okButton).performClick();
    }

    int count(int itemId) {
        for (Map item : (List<Map>) VillageDetailTest.userData().getItems()) {
            if (item.get("item_id").equals(itemId)) {
                return (Integer) item.get("item_count");
            }
        }
        // Zero when the player holds no row for the item.
        return 0;
    }
}
