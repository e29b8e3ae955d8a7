package net.obdefen.myojiWorld;

import androidx.fragment.app.Fragment;

public class MyojiOmamoriSelectFragment extends Fragment {
}
