package com.zalnovio.app.fragments.nav;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.utils.ImageLoader;

/**
 * The app's home screen for the list and grid navigations: one cell per page (R.id.title with the
 * label, R.id.icon with the icon) in the layout's R.id.adapter_view; a tapped cell opens its page.
 */
public class HomePageNavigationFragment extends Fragment {

    private final int mLayoutRes;
    private final int mItemRes;
    private final NavigationListener mListener;
    private AbsListView mAdapterView;
    private boolean mAnimationPending;

    /**
     * layoutRes must contain an AbsListView with id R.id.adapter_view; itemRes is inflated once
     * for each page's cell.
     */
    public HomePageNavigationFragment(int layoutRes, int itemRes, NavigationListener listener) {
        mLayoutRes = layoutRes;
        mItemRes = itemRes;
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(mLayoutRes, container, false);
        mAdapterView = (AbsListView) root.findViewById(R.id.adapter_view);
        // A cell's position is its page's index in getPages(), and that index is what the listener
        // receives.
        mAdapterView.setAdapter(new ArrayAdapter<IPageData>(inflater.getContext(), 0,
                Injector.getInstance().inject(IAppData.class).getPages()) {
            @Override
            public View getView(int position, View cell, ViewGroup parent) {
                if (cell == null) {
                    cell = LayoutInflater.from(getContext()).inflate(mItemRes, parent, false);
                    // Colours are applied only when a cell is inflated; recycled cells keep them.
                    LayoutApplier.getInstance().applyColors(cell);
                }
                // Runs for recycled cells too, so bindItem must overwrite every part of a cell it
                // sets.
                bindItem(cell, getItem(position));
                return cell;
            }
        });
        mAdapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mListener.onNavigationItemSelected(position);
            }
        });
        // Colours the root and its own views; the cells are coloured as they are inflated.
        LayoutApplier.getInstance().applyColors(root);
        // Plays an animation that was asked for before the view existed.
        if (mAnimationPending) {
            animate();
        }
        return root;
    }

    /** Fills a page's cell. */
    protected void bindItem(View cell, IPageData page) {
        ((TextView) cell.findViewById(R.id.title)).setText(page.getLabel());
        // The item layout must have R.id.title and R.id.icon.
        ImageLoader.getInstance().loadImage((ImageView) cell.findViewById(R.id.icon), page.getIcon());
    }

    /**
     * Lets the cells slide in one after another; before the view exists, it plays once the view is
     * created. Returns whether an animation was started or set to start.
     */
    public boolean animate() {
        // No view yet: the request is remembered and onCreateView plays it.
        if (mAdapterView == null) {
            mAnimationPending = true;
            return true;
        }
        mAnimationPending = false;
        // Each cell starts 0.15 of the animation's duration after the one before it. A 400 ms
        // slide, for example, would start cells 60 ms apart.
        mAdapterView.setLayoutAnimation(new LayoutAnimationController(
                AnimationUtils.loadAnimation(mAdapterView.getContext(), R.anim.slide_in_from_bottom), 0.15f));
        mAdapterView.startLayoutAnimation();
        return true;
    }
}
