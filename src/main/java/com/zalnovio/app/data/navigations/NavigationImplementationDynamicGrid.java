/*
 * Builds a home-screen grid fragment whose cells first show each page's label and icon. Each icon
 * is then swapped for the first image that the channel of the page's first content returns
 * asynchronously. The nested fragment reuses HomePageNavigationFragment's adapter and tap handling
 * and overrides only how a cell is bound. The image view's view_holder tag ties a recyclable cell
 * to the page it shows at the moment, so a late image result can tell whether it still applies.
 */
package com.zalnovio.app.data.navigations;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.data.NavigationProviderImpl;
import com.zalnovio.app.fragments.nav.HomePageNavigationFragment;
import com.zalnovio.app.fragments.nav.NavigationListener;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.utils.ImageLoader;

import org.json.JSONObject;

/**
 * A home screen grid whose cells show a picture of each page's content: the first picture that
 * the channel of the page's first content gives, the page's icon until then.
 */
public class NavigationImplementationDynamicGrid extends NavigationProviderImpl.NavigationImplementationHomePage {

    public NavigationImplementationDynamicGrid(int navType, JSONObject content) {
        super(navType, content);
    }

    @Override
    protected HomePageNavigationFragment getHomeFragment(FragmentActivity context, NavigationListener listener) {
        return new DynamicGridFragment(listener);
    }

    public static class DynamicGridFragment extends HomePageNavigationFragment {

        public DynamicGridFragment(NavigationListener listener) {
            super(R.layout.navigation_dynamic_grid, R.layout.navigation_dynamic_grid_item, listener);
        }

        @Override
        protected void bindItem(View cell, final IPageData page) {
            ((TextView) cell.findViewById(R.id.title)).setText(page.getLabel());
            // Final so the callback and the posted Runnable can reach it. The icon is loaded first
            // so the cell is never blank while the channel answers.
            final ImageView image = (ImageView) cell.findViewById(R.id.image);
            ImageLoader.getInstance().loadImage(image, page.getIcon());
            // Records which page this cell now shows. If the adapter rebinds the cell to another
            // page, this tag is overwritten, and the identity check in run() then drops the stale
            // image.
            image.setTag(R.id.view_holder, page);
            // A page with no contents, or whose first content has no channel, keeps its icon and
            // gets no callback.
            IPageData.IPageContent content = page.getNumberOfContents() > 0 ? page.getContent(0) : null;
            if (content == null || content.getChannel() == null) {
                return;
            }
            content.getChannel().getImage(new IPageData.IPageContent.IChannel.ImageCallback() {
                @Override
                public void success(final String[] images) {
                    // post runs the load on the view's UI thread, whichever thread calls success.
                    image.post(new Runnable() {
                        @Override
                        public void run() {
                            // the cell may show another page by now
                            if (images != null && images.length > 0 && image.getTag(R.id.view_holder) == page) {
                                // Only the first image is used; the rest of the array is ignored.
                                ImageLoader.getInstance().loadImage(image, images[0]);
                            }
                        }
                    });
                }
            });
        }
    }
}
