package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helpers of the conquest, God and ending tests: the player, taps, frames, dialogs and the next screen. */
final class Conquest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("myojiWorld", 0);
    }

    static MyojiWorldData data() {
        return MyojiWorldData.getInstance(app(), app().getAssets());
    }

    static MyojiWorldUserData user() {
        return MyojiWorldUserData.getInstance(app(), app().getAssets());
    }

    /** A registered player from 東京都 (13) with this office rank and diamond balance. */
    static void player(int officeRank, long diamonds) {
        prefs().edit().putString("uuid", "i8-player").putString("myoji", "佐藤").putString("sex", "0")
                .putString("prefecture", "13").putInt("officeRank", officeRank).putString("music", "0").commit();
        setDiamonds(diamonds);
    }

    static void setDiamonds(long diamonds) {
        IneCrypt.setInePoints(app(), diamonds);
    }

    static long diamonds() {
        return IneCrypt.getInePoints(app());
    }

    /** A tap (down and up) at (x, y) dp of the view. */
    static void tap(View view, int x, int y) {
        float d = view.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * d, y * d, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x * d, y * d, 0));
    }

    /** Taps the centre of a prefecture's or a country's rectangle. */
    static void tapCentre(View map, Map row) {
        tap(map, (number(row, "top_left_x") + number(row, "bottom_right_x")) / 2,
                (number(row, "top_left_y") + number(row, "bottom_right_y")) / 2);
    }

    static int number(Map row, String key) {
        return Integer.parseInt(row.get(key).toString());
    }

    /** Lets a few frames pass, so views added or resized since are laid out. */
    static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** What the view draws: its bitmaps and where (Robolectric's record of the canvas). */
    static String drawing(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return shadowOf(bitmap).getDescription();
    }

    /** Whether a map is drawn at its own size from the top left, where the data's dp corners and flags lie. */
    static boolean unscaled(View map) {
        return ((BitmapDrawable) map.getBackground()).getGravity() == (Gravity.TOP | Gravity.LEFT);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the activity started, which must be of this type, and its extras. */
    static Intent started(Activity from, Class<? extends Activity> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    /** Starts the screen that the activity started, which must be of this type. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
