package com.zalnovio.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.ads.IAdManager;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.fragments.nav.NavigationListener;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;

/**
 * The app's one screen. It waits for the app engine to load, then lets the navigation build
 * itself and shows the chosen pages in R.id.app_content (the first one at once, unless the
 * navigation has a home page). Back presses leave details first, then go to the navigation, which
 * may keep the app open.
 */
public class ConduitFragAct extends FragmentActivity implements NavigationListener, IAdManager.ManagerDelegate, AppEngine.LoadListener {

    private boolean mLoaded;
    private boolean mResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        AppEngine.getInstance().addLoadListener(this);
    }

    @Override
    public void onAppLoaded() {
        AppEngine.getInstance().removeLoadListener(this);
        if (isFinishing()) {
            return;
        }
        mLoaded = true;
        findViewById(R.id.loading).setVisibility(View.GONE);
        LayoutApplier.getInstance().applyColors(findViewById(android.R.id.content));
        IAdManager adManager = Injector.getInstance().inject(IAdManager.class);
        adManager.setAdsDelegate(this);
        INavigationProvider navigation = Injector.getInstance().inject(INavigationProvider.class);
        navigation.createNavigationLayout(this, this, R.id.app_content);
        navigation.applicationLoaded();
        if (!navigation.hasHomePage() && !Injector.getInstance().inject(IAppData.class).getPages().isEmpty()) {
            onNavigationItemSelected(0);
        }
        if (mResumed) {
            adManager.start();
        }
        navigation.applicationShown();
    }

    @Override
    public void onAppLoadFailed(String message) {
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
        IPageData page = appData.getPageData(pageIndex);
        BasePageController<?> controller = PagesRegistery.getInstance().getPageController(page);
        appData.setCurrentPageControllerInFoucs(controller);

        // A home page stays under the pages (back returns to it); otherwise a page replaces all.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!navigation.hasHomePage()) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment detail = fragmentManager.findFragmentById(R.id.detail_content);
        if (detail != null) {
            transaction.remove(detail);
        }
        findViewById(R.id.detail_content).setVisibility(View.GONE);
        transaction.replace(R.id.app_content, controller.getPageFragment());
        if (navigation.hasHomePage()) {
            transaction.addToBackStack(null);
        }
        transaction.commit();

        navigation.onPageRendered(pageIndex);
        Injector.getInstance().inject(IAdManager.class).onPageChanged(page.getType());
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else if (!mLoaded || !Injector.getInstance().inject(INavigationProvider.class).handleBackPressed(this)) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        if (mLoaded) {
            Injector.getInstance().inject(IAdManager.class).start();
        }
    }

    @Override
    protected void onPause() {
        mResumed = false;
        if (mLoaded) {
            Injector.getInstance().inject(IAdManager.class).pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        AppEngine.getInstance().removeLoadListener(this);
        if (mLoaded) {
            Injector.getInstance().inject(IAdManager.class).stop();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mLoaded) {
            Injector.getInstance().inject(IAdManager.class).onConfigurationChanged(newConfig);
            Injector.getInstance().inject(INavigationProvider.class).onConfigurationChange(this, newConfig);
        }
    }

    @Override
    public Activity getActivityContext() {
        return this;
    }

    @Override
    public void displayBannerAd(View banner) {
        ViewGroup container = (ViewGroup) findViewById(R.id.ads_container);
        container.removeAllViews();
        if (banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        container.addView(banner);
        container.setVisibility(View.VISIBLE);
    }
}
