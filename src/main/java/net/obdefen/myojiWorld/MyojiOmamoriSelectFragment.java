/*
 * Lists the three omamori for the surname passed in as an argument, and starts an in-app purchase
 * when the player taps one. The BillingManager is created in onCreate with an UpdateListener, and
 * purchase results come back to that listener. The listener maps each product ID back to its
 * index, consumes the purchase, and writes a history row. It then asks the hosting
 * MyojiOmamoriActivity to refresh its history. The three arrays are parallel, because one list
 * position indexes all of them.
 */
package net.obdefen.myojiWorld;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.billing.BillingManager;

/**
 * 名前御守を選ぶ。選んだ御守は購入されたときだけ、その名字の御守として履歴(SqliteUserData)に残す。
 */
public class MyojiOmamoriSelectFragment extends Fragment {
    /**
     * Argument key under which the caller passes the surname in kanji.
     */
    private static final String ARG_PARAM1 = "myojiKanji";

    // 御守の種類。御守IDは並び順+1、画像は omamori<御守ID>.png
    static final String[] OMAMORI_NAMES = {"家内安全", "商売繁盛", "開運招福"};
    /**
     * Product IDs sent to billing, in the same order as OMAMORI_NAMES; onPurchasesUpdated finds
     * the omamori by its index here.
     */
    static final String[] OMAMORI_PRODUCT_IDS = {"omamori1", "omamori2", "omamori3"};
    static final String[] OMAMORI_DESCRIPTIONS = {"家族みんなが健やかに過ごせますように", "商売がますます栄えますように", "幸運が訪れますように"};

    /**
     * Stays empty when the fragment is created without arguments; it is used in the title and as
     * the key of each history row.
     */
    String myojiKanji = "";

    private BillingManager mBillingManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            myojiKanji = getArguments().getString(ARG_PARAM1);
        }
        // Created before the view exists, so the click listener can always reach it; onDetach
        // releases it.
        mBillingManager = new BillingManager(getActivity(), new UpdateListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.myoji_omamori_select, container, false);
        ((TextView) root.findViewById(R.id.titleTextView)).setText(myojiKanji + "家の名前御守");

        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < OMAMORI_NAMES.length; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            // Resolves the drawable by name at run time; for i = 0 it looks up "omamori1", and
            // getIdentifier gives 0 when no such drawable exists.
            item.put("image", getActivity().getResources().getIdentifier("omamori" + (i + 1), "drawable", getActivity().getPackageName()));
            item.put("name", OMAMORI_NAMES[i] + "御守");
            item.put("description", OMAMORI_DESCRIPTIONS[i]);
            data.add(item);
        }
        ListView listView = (ListView) root.findViewById(R.id.omamoriListView);
        listView.setAdapter(new SimpleAdapter(getActivity(), data, R.layout.item_list,
                new String[] {"image", "name", "description"}, new int[] {R.id.itemImageView, R.id.nameTextView, R.id.descriptionTextView}));
        // 御守を作る(購入)
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes the product IDs directly, so tapping the second row
                // (position 1) buys "omamori2".
                mBillingManager.initiatePurchaseFlow(OMAMORI_PRODUCT_IDS[position], "inapp");
            }
        });
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The null check and the reset mean a second onDetach does nothing, and the next onCreate
        // builds a fresh manager.
        if (mBillingManager != null) {
            mBillingManager.destroy();
            mBillingManager = null;
        }
    }

    // ※課金用内部クラス
    private class UpdateListener implements BillingManager.BillingUpdatesListener {

        @Override
        public void onBillingClientSetupFinished() {
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {
            for (Purchase purchase : purchaseList) {
                // Only the first SKU of each purchase is matched, and a product that is not in the
                // array gives -1 and is skipped. For example, "omamori3" gives index 2, which
                // becomes omamori ID 3 with image "omamori3.png".
                int index = Arrays.asList(OMAMORI_PRODUCT_IDS).indexOf(purchase.getSkus().get(0));
                if (index < 0) {
                    continue;
                }
                // 何度でも作れるようにコンシュームする
                mBillingManager.consumeAsync(purchase.getPurchaseToken());
                // The row stores the surname, the omamori ID (index + 1), the product ID, the
                // image file name and the purchase time.
                SqliteUserData.getInstance(getActivity(), getActivity().getAssets())
                        .insertOmamoriHistory(myojiKanji, index + 1, OMAMORI_PRODUCT_IDS[index], "omamori" + (index + 1) + ".png", purchase.getPurchaseTime());
                ((MyojiOmamoriActivity) getActivity()).showOmamoriHistory();
            }
        }

        @Override
        public void onConsumeFinished(String token, int result) {
        }
    }
}
