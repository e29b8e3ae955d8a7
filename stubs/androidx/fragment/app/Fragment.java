// Stand-in for androidx's Fragment: shown through a platform android.app.Fragment (its Host), which
// hands the lifecycle calls on to it, so its onCreateView view appears in the container.
package androidx.fragment.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    private static final String KEY_CLASS = "androidx.fragment.app.Fragment.class";
    private static final String KEY_ARGS = "androidx.fragment.app.Fragment.args";

    private Bundle arguments;
    private Host host;

    /**
     * This stub always accepts new arguments; androidx throws IllegalStateException once the
     * fragment is added and its state has been saved.
     */
    public void setArguments(Bundle args) {
        arguments = args;
        if (host != null) {
            host.getArguments().putBundle(KEY_ARGS, args);
        }
    }

    public Bundle getArguments() {
        return arguments;
    }

    public FragmentActivity getActivity() {
        return host == null ? null : (FragmentActivity) host.getActivity();
    }

    public FragmentManager getFragmentManager() {
        android.app.FragmentManager platform = host == null ? null : host.getFragmentManager();
        return platform == null ? null : new FragmentManager(platform);
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        host().setHasOptionsMenu(hasMenu);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onDetach() {
    }

    /** The platform fragment that shows this one; its arguments name this class for recreation. */
    Host host() {
        if (host == null) {
            host = new Host();
            host.owner = this;
            Bundle state = new Bundle();
            state.putString(KEY_CLASS, getClass().getName());
            state.putBundle(KEY_ARGS, arguments);
            host.setArguments(state);
        }
        return host;
    }

    public static class Host extends android.app.Fragment {

        Fragment owner;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (owner == null) {
                // Made again by the platform after the activity was recreated.
                try {
                    owner = (Fragment) Class.forName(getArguments().getString(KEY_CLASS)).newInstance();
                } catch (ReflectiveOperationException e) {
                    // A class that cannot be created raises IllegalStateException in this stub,
                    // where androidx throws its Fragment.InstantiationException.
                    throw new IllegalStateException(e);
                }
                owner.arguments = getArguments().getBundle(KEY_ARGS);
                owner.host = this;
            }
            owner.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return owner.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            owner.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            owner.onStart();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            owner.onDetach();
        }
    }
}
