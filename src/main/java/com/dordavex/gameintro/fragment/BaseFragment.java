/*
 * Abstract base for the app's fragments; it adds nothing to Fragment.
 */
package com.dordavex.gameintro.fragment;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
