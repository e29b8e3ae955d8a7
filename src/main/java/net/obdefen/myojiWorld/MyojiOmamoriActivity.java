/*
 * Hosts the omamori usage fragment in the container and passes it a family name. The name comes
 * from the "myojiKanji" extra, or the saved "myoji" setting if the extra is absent. Below the
 * fragment, a list shows each omamori already made. It reads rows from SqliteUserData's history
 * and maps each one to an icon, a name line and a formatted date through a SimpleAdapter.
 */
package net.obdefen.myojiWorld;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 名前御守: 使い方(HowToUseMyojiOmamoriFragment)から御守選び(MyojiOmamoriSelectFragment)へ進む。
 * 作った御守の履歴を下に表示する。
 */
public class MyojiOmamoriActivity extends TemplateActivity implements HowToUseMyojiOmamoriFragment.OnFragmentInteractionListener {

    /**
     * FROM and TO are matched by index: image to itemImageView, name to nameTextView, description
     * to descriptionTextView.
     */
    private static final String[] FROM = {"image", "name", "description"};
    private static final int[] TO = {R.id.itemImageView, R.id.nameTextView, R.id.descriptionTextView};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myoji_omamori);

        // 名字の指定がなければ自分の村の名字
        String myojiKanji = getIntent().getStringExtra("myojiKanji");
        if (myojiKanji == null) {
            myojiKanji = settings.getString("myoji", "");
        }
        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // it, so no second copy is added.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("myojiKanji", myojiKanji);
            Fragment fragment = new HowToUseMyojiOmamoriFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
        showOmamoriHistory();
    }

    /**
     * 作った御守の一覧
     */
    void showOmamoriHistory() {
        List history = SqliteUserData.getInstance(this, getResources().getAssets()).getOmamoriHistory();
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (Object row : history) {
            Map map = (Map) row;
            // omamoriId is 1-based, so id 1 picks OMAMORI_NAMES[0].
            int index = (Integer) map.get("omamoriId") - 1;
            Map<String, Object> item = new HashMap<String, Object>();
            // Strips ".png" to find a drawable by name. getIdentifier returns 0 when no match
            // exists.
            item.put("image", getResources().getIdentifier(map.get("imageName").toString().replace(".png", ""), "drawable", getPackageName()));
            item.put("name", map.get("namae") + "家の" + MyojiOmamoriSelectFragment.OMAMORI_NAMES[index] + "御守");
            // createdDate is read as milliseconds since the epoch and shown in the default time
            // zone, for example "2020/01/05 14:30".
            item.put("description", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date((Long) map.get("createdDate"))));
            data.add(item);
        }
        ((ListView) findViewById(R.id.historyListView)).setAdapter(new SimpleAdapter(this, data, R.layout.item_list, FROM, TO));
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        /* BGMを再生します */
        BgmManager.getInstance(this).playSound(R.raw.kaze_ni_yurarete);
    }

    @Override
    protected void onPause() {
        super.onPause();
        /* BGMを停止します* */
        BgmManager.getInstance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
    }
}
