/*
 * Checks the game's data and the user database. The first test loads MyojiWorldData and, on one
 * worker thread, collects every rank, prefecture, country and item id the game relies on that the
 * data does not answer; it expects an empty list. The second checks that writes which fail leave
 * no transaction open, and that a delete of a temp link row reports success.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Item ids (single ids and from-to ranges) that the code fetches with getItem or tests as owned
     * buildings: mine and God rewards, houses, gifts, the seller's building 118, producers, villager
     * gifts, prefecture specialties and landmarks, antiques, harvests, monuments, research.
     */
    private static final int[][] ITEMS = {{1, 2}, {33}, {50}, {54}, {90}, {94}, {96}, {98}, {118}, {163, 164}, {174},
            {176, 178}, {183, 184}, {188, 189}, {195, 227}, {236, 329}, {333, 371}, {592}, {594, 598}};

    @Test
    public void everyIdTheCodeNamesIsAnsweredAfterAFreshLoad() throws Exception {
        Start.prepareHost();
        Application app = RuntimeEnvironment.getApplication();
        MyojiWorldData data = MyojiWorldData.getInstance(app, app.getAssets());
        // A malformed line leaves ids missing; the time limit keeps a stuck load from hanging the test.
        assertEquals("[]", Executors.newSingleThreadExecutor().submit(() -> missing(data)).get(60, TimeUnit.SECONDS));
    }

    @Test
    public void aWriteThatThrowsEndsItsTransactionAndADeleteReportsSuccess() throws Exception {
        Start.prepareHost();
        Application app = RuntimeEnvironment.getApplication();
        MyojiWorldUserData user = MyojiWorldUserData.getInstance(app, app.getAssets());
        // The row is copied into a new HashMap, so the removal below changes only this copy.
        Map<Object, Object> item = new HashMap<>(MyojiWorldData.getInstance(app, app.getAssets()).getItem(1));
        // The item lacks item_rare; whatever insertBuilding and insertItem do with it, the
        // writable database must not be left inside a transaction.
        item.remove("item_rare");
        user.insertBuilding(item, 0, 0);
        assertFalse(user.getWritableDatabase().inTransaction());
        user.insertItem(item);
        assertFalse(user.getWritableDatabase().inTransaction());
        user.insertButtonLinkAccessTemp("news", 2026, 1, 1);
        // Deleting by 1 right after a single insert must report true.
        assertTrue(user.deleteButtonLinkAccessTemp(1));
    }

    private static String missing(MyojiWorldData data) {
        List<String> missing = new ArrayList<>();
        List<Integer> items = new ArrayList<>();
        for (int[] range : ITEMS) {
            // The first and last entries of each range are inclusive: {33} gives only 33, and
            // {195, 227} gives 33 ids.
            for (int id = range[0]; id <= range[range.length - 1]; id++) {
                items.add(id);
            }
        }
        // Each mine item's item_need must also be an existing item.
        for (Object mineItem : data.getMineItem()) {
            items.add(Integer.parseInt(((Map<?, ?>) mineItem).get("item_need").toString()));
        }
        // Every rank from 1 to 19 must have at least one entry.
        for (int rank = 1; rank <= 19; rank++) {
            if (data.getByRank(rank).isEmpty()) {
                missing.add("rank " + rank);
            }
        }
        for (int id = 1; id <= 47; id++) {
            Map<?, ?> prefecture = data.getAroundPrefecture(id);
            if (prefecture.isEmpty()) {
                missing.add("prefecture " + id);
                continue;
            }
            // Neighbours are comma-separated ids; with "12,14", prefectures 12 and 14 must both
            // exist.
            for (String neighbour : prefecture.get("attack_prefecture_id").toString().split(",")) {
                if (data.getAroundPrefecture(Integer.parseInt(neighbour)).isEmpty()) {
                    missing.add("prefecture " + neighbour + " next to " + id);
                }
            }
        }
        // Countries 1 to 94 are checked in the same way as prefectures.
        for (int id = 1; id <= 94; id++) {
            Map<?, ?> country = data.getCountry(id);
            if (country.isEmpty()) {
                missing.add("country " + id);
                continue;
            }
            for (String neighbour : country.get("attack_country_id").toString().split(",")) {
                if (data.getCountry(Integer.parseInt(neighbour)).isEmpty()) {
                    missing.add("country " + neighbour + " next to " + id);
                }
            }
            // Each country's treasure and tourist item ids join the item checks.
            items.add(Integer.parseInt(country.get("treasure_item_id").toString()));
            items.add(Integer.parseInt(country.get("tourist_item_id").toString()));
        }
        for (int id : items) {
            // Id 0 is skipped and never looked up.
            if (id != 0 && data.getItem(id).isEmpty()) {
                missing.add("item " + id);
            }
        }
        // An empty list prints as "[]", which is the value the test expects.
        return missing.toString();
    }
}
