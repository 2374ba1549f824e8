/*
 * Menu page controller whose page fragment lists the titles of the page's contents in a plain
 * ListView built in code. Tapping a title first makes that content current in the page data. It
 * then opens a WebFragment for the current content's URL as a details fragment through the
 * controller. The titles are read from the page data again each time the view is created.
 */
package com.zalnovio.app.pages.webmodule;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.WebPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.webmodule.data.IWebModulePageData;

import java.util.ArrayList;

/**
 * A menu page of links: lists its contents' titles and opens the chosen one's URL in a WebView,
 * with back returning to the list.
 */
public class WebModuleController extends BasePageController<IWebModulePageData> {

    public WebModuleController(IPageData pageData) {
        super(pageData);
    }

    @Override
    public Fragment getPageFragment() {
        return new LinksFragment(this);
    }

    public static class LinksFragment extends ConduitFragment {
        private final WebModuleController mController;

        public LinksFragment(WebModuleController controller) {
            mController = controller;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final IWebModulePageData page = mController.getIPageData();
            ArrayList<String> titles = new ArrayList<String>();
            // Titles are added in content order, so list position i is content index i; the click
            // handler relies on this.
            for (int i = 0; i < page.getNumberOfContents(); i++) {
                titles.add(page.getContent(i).getTitle());
            }
            ListView list = new ListView(inflater.getContext());
            list.setAdapter(new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, titles));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The index must be set first because the URL on the next line is read from
                    // getCurrentContent, not from position.
                    page.setCurrentContentIndex(position);
                    mController.openDetailsFragment(getActivity(),
                            WebPageController.WebFragment.newInstance(page.getCurrentContent().getUrl()), true);
                }
            });
            return list;
        }
    }
}
