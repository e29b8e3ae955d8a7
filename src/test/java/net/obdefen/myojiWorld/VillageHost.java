/*
 * Fixture shared by the village tests: register() writes a complete player into the app's
 * SharedPreferences, the diamond store and the user database, and the other helpers return those
 * same preferences, the objects MyojiWorldUserData.getInstance and MyojiWorldData.getInstance give
 * for the application, a started VillageActivity, or a fake installed app. Tests call register()
 * in @Before and then read and change state through prefs() and userData(). All helpers go through
 * RuntimeEnvironment.getApplication(), so values a test commits before open() are what the opened
 * activity reads.
 */
package net.obdefen.myojiWorld;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.obdefen.util.string.IneCrypt;

/** The village tests' player: what registration and the first office rank leave behind, with no timed event due. */
class VillageHost {

    /**
     * Stored under the key named by R.string.uuid.
     */
    static final String UUID = "village-test-uuid";

    /** A registered 佐藤 player of rank 1 in 東京都 with 500 diamonds, and every event clock of update() at now. */
    static SharedPreferences register() throws Exception {
        Start.prepareHost();
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = prefs();
        long now = System.currentTimeMillis();
        // Today as an eight-digit yyyyMMdd integer.
        int date = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date(now)));
        // loginBonusDateAP adds one digit to the date: for a date D it is D*10+1 from 14:00 on and
        // D*10+0 before.
        SharedPreferences.Editor e = prefs.edit().putString(app.getText(R.string.uuid).toString(), UUID)
                .putString("sex", "0").putString("nickname", "たろう").putString("myoji", "佐藤")
                .putString("spouseKind", "4").putString("spouseName", "はな").putInt("officeRank", 1)
                .putString("prefecture", "13").putInt("loginBonusDate", date)
                .putInt("loginBonusDateAP", date * 10 + (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 14 ? 1 : 0));
        // A test that wants a timed event rewinds just one of these clocks.
        for (String clock : new String[] {"lastBootTime", "battleTime", "visitTime", "godTime", "governmentTime",
                "comeOverTime", "evalDialogTime", "lastCommingUpTime"}) {
            e.putLong(clock, now);
        }
        e.commit();
        // 500 diamonds, read back through IneCrypt.getInePoints.
        IneCrypt.setInePoints(app, 500);
        // This call gives the 2 residents that VillageGrowthTest's population counts start from.
        MyojiWorldUserData.getInstance(app, app.getAssets()).insertResident("佐藤", 2, "1", "0", "1");
        return prefs;
    }

    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        // The same file and mode for every caller, so tests and the activity see the same keys.
        return app.getSharedPreferences(app.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
    }

    static MyojiWorldUserData userData() {
        Context app = RuntimeEnvironment.getApplication();
        return MyojiWorldUserData.getInstance(app, app.getAssets());
    }

    static MyojiWorldData data() {
        Context app = RuntimeEnvironment.getApplication();
        return MyojiWorldData.getInstance(app, app.getAssets());
    }

    /** The village as TopActivity opens it, or as another screen opens it with extras. */
    static VillageActivity open(Intent intent) {
        // setClass overwrites any component, so callers pass only extras; setup() takes the
        // activity through create, start, resume and visible before it is returned.
        return Robolectric.buildActivity(VillageActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), VillageActivity.class)).setup().get();
    }

    /** Another app on the device, with its launcher activity. */
    static void install(String pkg) {
        // Registers the package with the shadow package manager so lookups by package name find
        // it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // A MAIN/LAUNCHER intent limited to the package now resolves to pkg + ".TopActivity", so
        // code that asks for the app's launch intent gets one.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".TopActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
    }
}
