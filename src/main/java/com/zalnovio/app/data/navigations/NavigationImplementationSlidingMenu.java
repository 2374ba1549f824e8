/*
 * Wraps the activity's current screen in a layout that holds a page list, shown and hidden with a
 * slide animation. createNavigationLayout moves the existing content view into R.id.app_container,
 * fills the list from the app data's pages, and wires the menu button and row taps. mMenu is then
 * shared by showMenu, onPageRendered and handleBackPressed. createNavigationLayout must therefore
 * run before onPageRendered, which does not check for null. A row tap closes the menu and reports
 * the row position, which equals the index in getPages().
 */
package com.zalnovio.app.data.navigations;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.NavigationProviderImpl;
import com.zalnovio.app.fragments.nav.NavigationListener;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.utils.ImageLoader;

import org.json.JSONObject;

/**
 * A menu of the pages that slides in over the content from the side, opened by the menu button of
 * a bar above the content. Its layout takes the activity's whole screen into R.id.app_container.
 * Back closes an open menu.
 */
public class NavigationImplementationSlidingMenu extends NavigationProviderImpl.NavigationImplementationBase {

    /**
     * Set in createNavigationLayout. Its visibility (VISIBLE or GONE) is the menu's open or closed
     * state.
     */
    private ListView mMenu;

    public NavigationImplementationSlidingMenu(int navType, JSONObject content) {
        super(navType, content);
    }

    @Override
    public void createNavigationLayout(FragmentActivity context, final NavigationListener listener, int containerId) {
        // The first child of android.R.id.content is the activity's own screen. It is detached
        // before it is added under app_container, because a view can have only one parent.
        ViewGroup content = (ViewGroup) context.findViewById(android.R.id.content);
        View screen = content.getChildAt(0);
        content.removeView(screen);
        // Inflated without attaching so it gets content's layout params but joins the hierarchy
        // only after the old screen has moved into it.
        View layout = LayoutInflater.from(context).inflate(R.layout.sliding_menu_list_layout, content, false);
        ((ViewGroup) layout.findViewById(R.id.app_container)).addView(screen);
        content.addView(layout);

        mMenu = (ListView) layout.findViewById(R.id.list_view);
        // Resource 0 is never used because getView is overridden. Row positions follow the order
        // of getPages().
        mMenu.setAdapter(new ArrayAdapter<IPageData>(context, 0, Injector.getInstance().inject(IAppData.class).getPages()) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) {
                    // Colours are applied only when a row is first inflated; a reused row keeps
                    // the colouring it already has.
                    row = LayoutInflater.from(getContext()).inflate(R.layout.sliding_menu_list_item_view_ltr, parent, false);
                    LayoutApplier.getInstance().applyColors(row);
                }
                ((TextView) row.findViewById(R.id.title)).setText(getItem(position).getLabel());
                ImageLoader.getInstance().loadImage((ImageView) row.findViewById(R.id.icon), getItem(position).getIcon());
                return row;
            }
        });
        mMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The menu is closed before the listener is told, so the chosen page does not open
                // with the menu still over it.
                showMenu(false);
                listener.onNavigationItemSelected(position);
            }
        });
        TextView button = (TextView) layout.findViewById(R.id.more);
        button.setText(LocalizationManager.getInstance().getTranslatedString("NavigationMenu", null, null));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the menu: a visible menu is hidden, and a GONE one is shown.
                showMenu(mMenu.getVisibility() != View.VISIBLE);
            }
        });
        LayoutApplier.getInstance().applyColors(layout);
    }

    private void showMenu(boolean show) {
        mMenu.setVisibility(show ? View.VISIBLE : View.GONE);
        mMenu.startAnimation(AnimationUtils.loadAnimation(mMenu.getContext(), show ? R.anim.slide_in_left : R.anim.slide_out_left));
    }

    @Override
    public void onPageRendered(int pageIndex) {
        // Keeps the checked row in step with the shown page, including pages opened without this
        // menu.
        mMenu.setItemChecked(pageIndex, true);
    }

    @Override
    public boolean handleBackPressed(Context activityContext) {
        // mMenu is null before createNavigationLayout. An open menu consumes the back press;
        // otherwise the base class decides.
        if (mMenu != null && mMenu.getVisibility() == View.VISIBLE) {
            showMenu(false);
            return true;
        }
        return super.handleBackPressed(activityContext);
    }
}
