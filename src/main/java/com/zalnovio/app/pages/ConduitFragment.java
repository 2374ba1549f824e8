package com.zalnovio.app.pages;

import android.support.v4.app.Fragment;

/**
 * Base of the app's page fragments.
 */
public class ConduitFragment extends Fragment {
}
