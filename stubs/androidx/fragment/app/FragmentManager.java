// Stand-in for androidx's FragmentManager: hands on to the activity's android.app.FragmentManager.
package androidx.fragment.app;

public class FragmentManager {

    private final android.app.FragmentManager platform;

    FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(platform.beginTransaction());
    }
}
