package net.obdefen.util.string;

import android.content.Context;
import android.content.SharedPreferences;

import net.obdefen.myojiWorld.R;

/**
 * The player's diamond balance, kept in the app's preferences and saved at once. The mine's
 * running balance (Harvest) is the same stored value: the mine reads it, spends from it through
 * getInePoints/setInePoints, and writes it back after each gem, so every screen sees one balance.
 */
public class IneCrypt {

    private static final String KEY_POINTS = "diaPoints";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
    }

    // ダイヤ残高を取得
    public static long getInePoints(Context context) {
        return prefs(context).getLong(KEY_POINTS, 0);
    }

    // ダイヤ残高を保存
    public static void setInePoints(Context context, long points) {
        prefs(context).edit().putLong(KEY_POINTS, points).commit();
    }

    // 採掘画面でのダイヤ残高を取得
    public static long getInePointsHarvest(Context context) {
        return getInePoints(context);
    }

    // 採掘画面でのダイヤ残高を保存
    public static void setInePointsHarvest(Context context, long points) {
        setInePoints(context, points);
    }
}
