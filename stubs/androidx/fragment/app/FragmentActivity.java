// Stand-in for androidx's FragmentActivity: the base activity; fragments are shown through the
// platform fragment manager (see Fragment).
package androidx.fragment.app;

import androidx.activity.ComponentActivity;

public class FragmentActivity extends ComponentActivity {

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
