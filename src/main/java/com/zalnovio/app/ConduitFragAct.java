/*
 * Shows the app once AppEngine reports that it has loaded, and shows an error text if loading
 * fails. onAppLoaded wires the ad manager, builds the navigation in R.id.app_content and may open
 * the first page. onNavigationItemSelected and jumpToPage both end in showPage, which clears the
 * back stack, puts the page's fragment in place and rebuilds the contents strip.
 * onBackStackChanged then sets the strip's visibility and the title from the back stack depth.
 * mLoaded gates the notification actions, back handling and ad calls, and mResumed lets ads start
 * in whichever order loading and resuming happen.
 */
package com.zalnovio.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnovio.app.ads.IAdManager;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.fragments.nav.NavigationListener;
import com.zalnovio.app.gcm.Notification;
import com.zalnovio.app.gcm.NotificationDialogFragment;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.audio.AudioPanelFragment;
import com.zalnovio.app.pages.audio.AudioPlayer;
import com.zalnovio.app.pages.audio.AudioService;
import com.zalnovio.app.pages.coupons.data.ICouponsPageData;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.facebook.FacebookRequest;
import com.zalnovio.app.social.SocialProvider;
import com.zalnovio.app.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one screen. It waits for the app engine to load, then lets the navigation build
 * itself and shows the chosen pages in R.id.app_content (the first one at once, unless the
 * navigation has a home page). Back presses leave details first, then go to the navigation, which
 * may keep the app open. Above a shown page with several contents, a strip lets the user choose
 * among them; the action bar shows the app's header or the shown page's title.
 */
public class ConduitFragAct extends FragmentActivity implements NavigationListener, IAdManager.ManagerDelegate, AppEngine.LoadListener,
        FragmentManager.OnBackStackChangedListener {

    /** The in-app notification: its JSON in the preferences, its Notification.InApp in the intent. */
    public static final String EXTRA_NOTIFICATION = "notification_inapp";
    /**
     * The broadcast action and the extra key for the dialog's actions, registered only while the
     * activity is resumed.
     */
    private static final String NOTIFICATION_ACTIONS = "notificationActions";

    /** The social provider waiting for an activity result (LinkedInSocialProvider.login). */
    private static SocialProvider sLinkedInProvider;

    /**
     * Set only in onAppLoaded; until then ad calls, notification jumps and navigation back
     * handling are skipped.
     */
    private boolean mLoaded;
    /**
     * Lets onAppLoaded start ads when loading ends after onResume; onResume starts them itself
     * when loading ended earlier.
     */
    private boolean mResumed;

    /** The notification dialog's button actions: a JumpToPage opens its page, OpenApp needs nothing. */
    private final BroadcastReceiver mNotificationActions = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing list is skipped, and every JumpToPage in it opens its page in turn, so the
            // last one decides what is shown.
            ArrayList<Notification.Action> actions = intent.getParcelableArrayListExtra(NOTIFICATION_ACTIONS);
            for (int i = 0; mLoaded && actions != null && i < actions.size(); i++) {
                if (actions.get(i) instanceof Notification.Action.JumpToPage) {
                    jumpToPage((Notification.Action.JumpToPage) actions.get(i));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Registered in onCreate and removed when loading finishes, fails or the activity is
        // destroyed.
        AppEngine.getInstance().addLoadListener(this);
        // The audio bar, when opened from the "Now playing" notification or while music plays
        AudioService.LocalBinder audio = (AudioService.LocalBinder) AudioService.getBinder();
        // The audio panel is added either for an intent from the audio notification or when the
        // bound service reports music playing.
        if (getIntent().getBooleanExtra(AudioService.EXTRA_FROM_AUDIO_NOTIFICATION, false)
                || audio != null && audio.getState() == AudioPlayer.MEDIA_RUNNING) {
            getSupportFragmentManager().beginTransaction().replace(R.id.music_layout_container, new AudioPanelFragment()).commit();
        }
    }

    @Override
    public void onAppLoaded() {
        // Removed first so that one load calls this screen only once.
        AppEngine.getInstance().removeLoadListener(this);
        // An activity that is finishing stops here and never sets mLoaded, so its later lifecycle
        // calls skip every ad manager call.
        if (isFinishing()) {
            return;
        }
        mLoaded = true;
        findViewById(R.id.loading).setVisibility(View.GONE);
        LayoutApplier.getInstance().applyColors(findViewById(android.R.id.content));
        // Added before the first page is shown, so back stack changes from that page update the
        // strip and the title.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        IAdManager adManager = Injector.getInstance().inject(IAdManager.class);
        adManager.setAdsDelegate(this);
        INavigationProvider navigation = Injector.getInstance().inject(INavigationProvider.class);
        // The navigation receives this activity as its listener and R.id.app_content as the
        // container its pages replace.
        navigation.createNavigationLayout(this, this, R.id.app_content);
        navigation.applicationLoaded();
        // With no home page the first page opens at once; an app with no pages shows only the
        // navigation.
        if (!navigation.hasHomePage() && !Injector.getInstance().inject(IAppData.class).getPages().isEmpty()) {
            onNavigationItemSelected(0);
        }
        // Ads start here only if onResume ran before loading finished, because onResume starts
        // them only when mLoaded is already set.
        if (mResumed) {
            adManager.start();
        }
        navigation.applicationShown();
        // Called directly so the strip and title are correct even when no back stack change
        // happens.
        onBackStackChanged();
        // The image header types: the header's image is the bar's logo
        IAppData.IHeader header = Injector.getInstance().inject(IAppData.class).getApplicationHeader();
        // Loads only when the action bar's home view is an ImageView, so layouts without one keep
        // their default.
        if (header.getType() != IAppData.IHeader.HEADER_TYPE_TEXT && findViewById(android.R.id.home) instanceof ImageView) {
            ImageLoader.getInstance().loadImage((ImageView) findViewById(android.R.id.home), header.getImageUrl());
        }
        // A notification passed in the intent wins over the one kept in the preferences.
        Parcelable passed = getIntent().getParcelableExtra(EXTRA_NOTIFICATION);
        NotificationDialogFragment dialog = passed != null ? NotificationDialogFragment.newInstance(passed)
                : NotificationDialogFragment.newInstance(PreferencesWrapper.getStringValue(EXTRA_NOTIFICATION));
        // newInstance may return null, and then no dialog is shown.
        if (dialog != null) {
            dialog.show(getSupportFragmentManager(), EXTRA_NOTIFICATION);
        }
    }

    /** Opens the action's page on its content (tab) and, among the loaded coupons, its item. */
    private void jumpToPage(Notification.Action.JumpToPage action) {
        IAppData appData = Injector.getInstance().inject(IAppData.class);
        // A page id not found among the pages leaves the screen unchanged.
        int pageIndex = appData.getPageIndexWithPageId(action.getPageId());
        if (pageIndex == IPageData.INVALID_INDEX) {
            return;
        }
        IPageData<?> page = appData.getPageData(pageIndex);
        // Nothing breaks out of the loop, so if several contents share the tab id the last one
        // becomes current; a null tab id keeps the page's current content.
        for (int i = 0; action.getTabId() != null && i < page.getNumberOfContents(); i++) {
            if (action.getTabId().equals(page.getContent(i).getId())) {
                page.setCurrentContentIndex(i);
            }
        }
        // Items are searched only when the current content is a feed, and only coupon items are
        // matched by id; the last match is the one selected.
        if (action.getItemId() != null && page.getCurrentContent() instanceof IPageData.IPageFeedData) {
            IPageData.IPageFeedData<?, ?> feed = (IPageData.IPageFeedData<?, ?>) page.getCurrentContent();
            for (int i = 0; i < feed.getFeedItemsCount(); i++) {
                Object item = feed.getFeedItem(i);
                if (item instanceof ICouponsPageData.ICouponsFeedItemData
                        && action.getItemId().equals(((ICouponsPageData.ICouponsFeedItemData) item).getId())) {
                    feed.setCurrentItemIndex(i);
                }
            }
        }
        // Opens the page with the content and item chosen above, the same way a navigation choice
        // does.
        onNavigationItemSelected(pageIndex);
    }

    @Override
    public void onAppLoadFailed(String message) {
        // After a failure no listener remains, so a later load does not reach this activity.
        AppEngine.getInstance().removeLoadListener(this);
        findViewById(R.id.loading).setVisibility(View.GONE);
        TextView error = (TextView) findViewById(R.id.error);
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNavigationItemSelected(int pageIndex) {
        IAppData appData = Injector.getInstance().inject(IAppData.class);
        INavigationProvider navigation = Injector.getInstance().inject(INavigationProvider.class);
        // pageIndex is not checked here, so callers pass an index taken from the app data.
        IPageData page = appData.getPageData(pageIndex);
        BasePageController<?> controller = PagesRegistery.getInstance().getPageController(page);
        // Recorded before the page is shown, so onBackStackChanged can read this controller's
        // label for the title.
        appData.setCurrentPageControllerInFoucs(controller);
        showPage(page, controller);
        navigation.onPageRendered(pageIndex);
        // Tells the ad manager the page's type each time a page is shown.
        Injector.getInstance().inject(IAdManager.class).onPageChanged(page.getType());
    }

    /** Shows the page on its current content, with the strip of its contents. */
    private void showPage(final IPageData page, final BasePageController<?> controller) {
        INavigationProvider navigation = Injector.getInstance().inject(INavigationProvider.class);
        // A home page stays under the pages (back returns to it); otherwise a page replaces all.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Inclusive popping with a null name empties the back stack, removing detail entries too,
        // before the new page goes in.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A detail fragment left from the previous page is removed in the same transaction that
        // replaces the page.
        Fragment detail = fragmentManager.findFragmentById(R.id.detail_content);
        if (detail != null) {
            transaction.remove(detail);
        }
        findViewById(R.id.detail_content).setVisibility(View.GONE);
        transaction.replace(R.id.app_content, controller.getPageFragment());
        // With a home page each page is one back stack entry above it, which is why
        // onBackStackChanged counts a page at level 1.
        if (navigation.hasHomePage()) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        // The strip is rebuilt for the new page before the title and visibility are updated.
        fillContentsStrip(page, controller);
        onBackStackChanged();
    }

    /** The strip: a spinner or a row of tabs, nothing for one content or FEED_NAVIGATION_NONE. */
    private void fillContentsStrip(final IPageData page, final BasePageController<?> controller) {
        ViewGroup strip = (ViewGroup) findViewById(R.id.feed_selection_area);
        strip.removeAllViews();
        List<IPageData.IPageContent.IChannel> channels = page.getContentsTitle();
        // Fewer than two contents or navigation NONE leaves the strip empty, and
        // onBackStackChanged then hides it.
        if (channels == null || channels.size() < 2 || page.getContentsNavigation() == IPageData.FEED_NAVIGATION_NONE) {
            return;
        }
        List<String> titles = new ArrayList<String>();
        for (IPageData.IPageContent.IChannel channel : channels) {
            titles.add(channel.getTitle());
        }
        // Only the SPINNER value gives a spinner; every other value except NONE gives tabs.
        if (page.getContentsNavigation() == IPageData.FEED_NAVIGATION_SPINNER) {
            Spinner spinner = new Spinner(this);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.pager_tab_text, titles);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // Selection is set before the listener is attached; the spinner can still report it
            // later, and the check below keeps that from showing the page again.
            spinner.setSelection(page.getCurrentContentIndex());
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    LayoutApplier.getInstance().applyColors(view);
                    // Reselecting the shown content does nothing; a new choice rebuilds the page
                    // and the strip through showPage.
                    if (position != page.getCurrentContentIndex()) {
                        page.setCurrentContentIndex(position);
                        showPage(page, controller);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            strip.addView(spinner);
        } else {
            // Inflated with the strip as parent but not attached, so its layout parameters apply
            // when addView adds it.
            ViewGroup tabs = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.feed_view_tabs, strip, false);
            strip.addView(tabs);
            for (int i = 0; i < titles.size(); i++) {
                final int contentIndex = i;
                TextView tab = (TextView) LayoutInflater.from(this).inflate(R.layout.page_tab_item, tabs, false);
                tab.setText(titles.get(i));
                // Only the tab of the current content is shown as selected.
                tab.setSelected(i == page.getCurrentContentIndex());
                tab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tab keeps its own index in a final local, so a click always
                        // switches to that tab's content, even the current one.
                        page.setCurrentContentIndex(contentIndex);
                        showPage(page, controller);
                    }
                });
                tabs.addView(tab);
            }
        }
        LayoutApplier.getInstance().applyColors(strip);
    }

    /**
     * The shown screen changed: the strip shows while the page itself is shown (not its details),
     * and the action bar shows the header's content, or the page's label when the header's display
     * is the page title (the header's content on the home screen of a home-page navigation).
     */
    @Override
    public void onBackStackChanged() {
        IAppData appData = Injector.getInstance().inject(IAppData.class);
        boolean homePage = Injector.getInstance().inject(INavigationProvider.class).hasHomePage();
        // Back stack depth at which a page itself is shown: 0 without a home page, 1 with one.
        int pageLevel = homePage ? 1 : 0;
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        ViewGroup strip = (ViewGroup) findViewById(R.id.feed_selection_area);
        // Example with a home page: depth 0 is the home screen and 2 is a detail over a page, so
        // the strip shows only at depth 1.
        strip.setVisibility(strip.getChildCount() > 0 && backStackCount == pageLevel ? View.VISIBLE : View.GONE);

        IAppData.IHeader header = appData.getApplicationHeader();
        IController controller = appData.getCurrentPageControllerInFoucs();
        // With a home page, depth 0 (the home screen) gives the header's content; any depth from
        // the page level up, details included, gives the page's label.
        boolean pageTitle = header.getDisplay() == IAppData.IHeader.HEADER_DISPLAY_PAGE_TITLE && controller != null && backStackCount >= pageLevel;
        setTitle(pageTitle ? controller.getIPageData().getLabel() : header.getContent());
    }

    @Override
    public void onBackPressed() {
        // Back stack entries are popped first, so details and pages above a home page close before
        // the navigation is asked.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else if (!mLoaded || !Injector.getInstance().inject(INavigationProvider.class).handleBackPressed(this)) {
            // Before loading, back always finishes; after it, the navigation is asked only when
            // the back stack is empty and may keep the app open.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        // Registered here and removed in onPause, so notification actions arrive only while the
        // screen is in front.
        registerReceiver(mNotificationActions, new IntentFilter(NOTIFICATION_ACTIONS));
        if (mLoaded) {
            Injector.getInstance().inject(IAdManager.class).start();
        }
    }

    @Override
    protected void onPause() {
        mResumed = false;
        // mResumed is cleared first, so a load that finishes while paused does not start ads.
        unregisterReceiver(mNotificationActions);
        if (mLoaded) {
            Injector.getInstance().inject(IAdManager.class).pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Covers an activity destroyed before loading reported anything, so the engine keeps no
        // listener for it.
        AppEngine.getInstance().removeLoadListener(this);
        if (mLoaded) {
            Injector.getInstance().inject(IAdManager.class).stop();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Before loading, neither the ad manager nor the navigation is told of the change.
        if (mLoaded) {
            Injector.getInstance().inject(IAdManager.class).onConfigurationChanged(newConfig);
            Injector.getInstance().inject(INavigationProvider.class).onConfigurationChange(this, newConfig);
        }
    }

    public static void registerLinkedInProvider(SocialProvider provider) {
        // Kept in a static field, so the provider is reached even by another instance of this
        // activity.
        sLinkedInProvider = provider;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the registered provider first, then to the Facebook request,
        // whatever the request code.
        if (sLinkedInProvider != null) {
            sLinkedInProvider.onActivityResult(requestCode, resultCode, data);
        }
        FacebookRequest.getInstance().onAuthrizationDone(requestCode, resultCode, data);
    }

    @Override
    public Activity getActivityContext() {
        return this;
    }

    @Override
    public void displayBannerAd(View banner) {
        ViewGroup container = (ViewGroup) findViewById(R.id.ads_container);
        container.removeAllViews();
        // A view can have only one parent, so the banner is detached from its previous container
        // before it is added.
        if (banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        // Any earlier banner was removed above, so the container holds only this one.
        container.addView(banner);
        container.setVisibility(View.VISIBLE);
    }
}
