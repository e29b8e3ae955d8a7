/*
 * Tests the ranking detail screen opened from a row of the ranking list. Villages are uploaded to
 * the test server with `RankingTest.village`. `openFirstRow` picks a tab, taps row 0 and builds
 * the detail from the intent the list started. The tests check the formatted figures, the web page
 * chosen per tab, and the surname button's two paths depending on whether the companion app is
 * installed. They also cover recreation and an intent without a ranking.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RankingDetailTest {

    RankingListDetailActivity detail;

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
    }

    /** Opens the ranking on a tab and taps its first row. */
    void openFirstRow(int tab) throws Exception {
        RankingListActivity list = Robolectric.buildActivity(RankingListActivity.class).setup().get();
        RankingTest.settle();
        list.findViewById(tab).performClick();
        RankingTest.settle();
        ((ListView) list.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        detail = Robolectric.buildActivity(RankingListDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    String page() {
        return shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void showsTheVillageItsMapAndTheCompanionApp() throws Exception {
        // Figures follow `RankingTest.FIGURES`: population 1234, myojiKinds 6, officialRank 7,
        // itemCounts 3, points 56789, countries 2, satisfaction 347, diaCount 10, prefectures 5.
        // Satisfaction 347 is shown as level 3 at 47%.
        RankingTest.village("p1", "佐藤", 1234, 6, 7, 3, 56789, 2, 347, 10, 5);
        openFirstRow(R.id.tabPopulationButton);
        assertEquals("佐藤村", text(R.id.titleTextView));
        assertEquals("村人数1,234", text(R.id.populationTextView));
        assertEquals("官位 知事", text(R.id.officialRankTextView));
        assertEquals("56,789ダイヤ", text(R.id.pointsTextView));
        assertEquals("村人の名字6家", text(R.id.myojiKindsTextView));
        assertEquals("レアアイテム3", text(R.id.itemCountsTextView));
        assertEquals("都道府県制圧数5", text(R.id.prefecturesTextView));
        assertEquals("村人の満足度 レベル3 : 47%", text(R.id.satisfactionTextView));
        assertEquals("他国制圧数2", text(R.id.countriesTextView));
        assertTrue(page(), page().startsWith("https://www2.village-map.example/myojiWorldWeb/userMapsAndroid.htm?userId=1&q="));
        assertEquals("佐藤家の詳細", text(R.id.myojiYuraiButton));

        // Without the companion installed, the button shows a dialog whose positive button starts
        // a market intent for its package.
        detail.findViewById(R.id.myojiYuraiButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=net.obdefen.myojiAndroid", shadowOf(detail).getNextStartedActivity().getDataString());

        // Registering a package under that name in the shadow package manager makes the same
        // button start the companion's search screen directly. The surname is passed and `eval` is
        // false.
        PackageInfo companion = new PackageInfo();
        companion.packageName = "net.obdefen.myojiAndroid";
        companion.applicationInfo = new ApplicationInfo();
        companion.applicationInfo.packageName = companion.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(companion);
        detail.findViewById(R.id.myojiYuraiButton).performClick();
        Intent search = shadowOf(detail).getNextStartedActivity();
        assertEquals("net.obdefen.myojiAndroid.SearchResultActivity", search.getComponent().getClassName());
        assertEquals("佐藤", search.getStringExtra("myojiKanji"));
        assertFalse(search.getBooleanExtra("eval", true));

        detail.findViewById(R.id.closeButton).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void theConquestTabShowsThePrefecturePageAndRankZeroShowsNone() throws Exception {
        // Here officialRank is 0, which is shown as the no-rank text. The conquest tab loads the
        // prefecture detail page instead of the map page.
        RankingTest.village("p1", "佐藤", 10, 1, 0, 0, 0, 3, 0, 0, 4);
        openFirstRow(R.id.tabAroundVillagesButton);
        assertEquals("官位 なし", text(R.id.officialRankTextView));
        assertTrue(page(), page().startsWith("https://www2.village-map.example/myojiWorldWeb/userAroundPrefectureDetailAndroid.htm?userId=1&q="));
    }

    @Test
    public void theVillageStaysShownWhenTheScreenIsRecreated() throws Exception {
        RankingTest.village("p1", "佐藤", 1234, 6, 7, 3, 56789, 2, 347, 10, 5);
        openFirstRow(R.id.tabPopulationButton);
        // Rebuilt from the detail's own intent and then recreated, the screen still shows the
        // village.
        detail = Robolectric.buildActivity(RankingListDetailActivity.class, detail.getIntent()).setup().recreate().get();
        assertEquals("佐藤村", text(R.id.titleTextView));
    }

    @Test
    public void withoutARankingTheScreenCloses() {
        // The intent carries `kind` but no `rankingMap`, and the activity finishes during setup.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RankingListDetailActivity.class).putExtra("kind", 1);
        assertTrue(Robolectric.buildActivity(RankingListDetailActivity.class, intent).setup().get().isFinishing());
    }
}
