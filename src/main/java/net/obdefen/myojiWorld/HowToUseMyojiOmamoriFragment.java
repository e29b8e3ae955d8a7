/*
 * Shows a bundled HTML page explaining name charms in a WebView; tapping a link to omamori.html
 * swaps in MyojiOmamoriSelectFragment, passing on the myojiKanji argument under the same key. On
 * start it reports the screen to Firebase Analytics, and once the activity exists it sets the
 * action bar title.
 */
package net.obdefen.myojiWorld;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

public class HowToUseMyojiOmamoriFragment extends Fragment {
    /**
     * The same key is used to read this fragment's argument and to pass it on to the selection
     * fragment.
     */
    private static final String ARG_PARAM1 = "myojiKanji";

    String myojiKanji = "";

    private OnFragmentInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getString gives null when the key is absent, which replaces the empty
            // default.
            myojiKanji   = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Opts this fragment into the host's options menu callbacks.
        setHasOptionsMenu(true);

        View root = inflater.inflate(R.layout.howtouse_myoji_omamori, container, false);

        WebView wv = (WebView) root.findViewById(R.id.howToUseWebView);
        wv.loadUrl("file:///android_asset/html/howToUseMyojiOmamori.html");
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient(){
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url==null) return true;
                // Link to the omamori page opens the selection fragment
                if(url.contains("omamori.html")) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    Bundle args = new Bundle();
                    args.putString(ARG_PARAM1, myojiKanji);
                    Fragment selectFragment = new MyojiOmamoriSelectFragment();
                    selectFragment.setArguments(args);
                    transaction.replace(R.id.container, selectFragment);
                    // Kept on the back stack so Back returns to this help page.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
                // The WebView never follows links itself; links not matching above do nothing.
                return true;
            }
        });

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The class's simple name is used both as screen name and class override; errors are
            // only printed so analytics cannot crash the screen.
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set title bar
        try{
            // getActionBar can return null under themes without an action bar; the resulting
            // exception is caught and printed.
            getActivity().getActionBar().setTitle("名前御守について");
        } catch(Exception e){
            e.printStackTrace();
        }
    }


}
