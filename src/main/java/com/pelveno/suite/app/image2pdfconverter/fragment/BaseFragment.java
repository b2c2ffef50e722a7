package com.pelveno.suite.app.image2pdfconverter.fragment;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdSize;

/**
 * Base of the tab fragments: the size of their bottom banners.
 */
public class BaseFragment extends Fragment {

    public AdSize getAdSize() {
        return AdSize.BANNER;
    }
}
