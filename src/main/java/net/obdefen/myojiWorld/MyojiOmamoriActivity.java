package net.obdefen.myojiWorld;

import android.net.Uri;

public class MyojiOmamoriActivity extends TemplateActivity implements HowToUseMyojiOmamoriFragment.OnFragmentInteractionListener {

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
