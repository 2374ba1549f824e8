package com.zalnovio.app.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalnovio.app.R;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.webmodule.data.IWebModulePageData.IWebModuleContent;

/**
 * The page of any type without a controller of its own: a WebView showing the URL of the page's
 * current content (blank when that content has none).
 */
public class WebPageController extends BasePageController<IPageData> {

    public WebPageController(IPageData pageData) {
        super(pageData);
    }

    @Override
    public Fragment getPageFragment() {
        Object content = mPageData.getCurrentContent();
        // Content that is not an IWebModuleContent, or no content at all, gives a null URL, which
        // shows as a blank page.
        return WebFragment.newInstance(content instanceof IWebModuleContent ? ((IWebModuleContent) content).getUrl() : null);
    }

    /**
     * A WebView loading the URL it was made with.
     */
    public static class WebFragment extends ConduitFragment {
        private static final String ARG_URL = "url";

        public static WebFragment newInstance(String url) {
            WebFragment fragment = new WebFragment();
            Bundle args = new Bundle();
            // The URL is kept in the arguments so that it survives the fragment being recreated.
            args.putString(ARG_URL, url);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.web_module_native, container, false);
            String url = getArguments().getString(ARG_URL);
            ((WebView) root.findViewById(R.id.web_module_web_view)).loadUrl(url == null ? "about:blank" : url);
            return root;
        }
    }
}
