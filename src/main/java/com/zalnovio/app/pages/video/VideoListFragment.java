/*
 * Lists a video feed through BaseListFragment. It uses a single row type with the same layout for
 * both text directions, caches a four-view holder on each new row, and binds the image, title,
 * duration and uploader. A tap looks the video up in the controller's active feed by list position
 * and opens its URL in the in-app browser.
 */
package com.zalnovio.app.pages.video;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.video.data.IVideoPageData;
import com.zalnovio.app.utils.ImageLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * The feed's videos, each with its image, title, duration and uploader; a tapped video opens its
 * URL in the in-app browser.
 */
public class VideoListFragment extends BaseListFragment<IVideoPageData.IVideoFeedData, IVideoPageData.IVideoFeedItemData> {

    public VideoListFragment(VideoController controller) {
        super(controller);
    }

    @Override
    public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
        // One layout for both directions.
        Map<Integer, Pair<Integer, Integer>> result = new HashMap<Integer, Pair<Integer, Integer>>();
        // The same layout sits in both halves of the pair, so right-to-left rows look like
        // left-to-right ones.
        result.put(0, new Pair<Integer, Integer>(R.layout.video_page_grid_item, R.layout.video_page_grid_item));
        return result;
    }

    @Override
    public void processNewRowType(View rowView, int rowType) {
        // The holder order (image, title, duration, sub_title) matches indices 0 to 3 in bindRow;
        // the uploader's name goes into the sub_title view.
        rowView.setTag(VIEW_HOLDER_TAG, new View[] {rowView.findViewById(R.id.image), rowView.findViewById(R.id.title),
                rowView.findViewById(R.id.duration), rowView.findViewById(R.id.sub_title)});
    }

    @Override
    public void bindRow(View rowView, int rowType, IVideoPageData.IVideoFeedItemData video, int position, ViewGroup parent) {
        View[] holder = (View[]) rowView.getTag(VIEW_HOLDER_TAG);
        // A blank image URL shows the empty-picture drawable instead of loading.
        ImageLoader.getInstance().loadImage((ImageView) holder[0], video.getVideoImage());
        ((TextView) holder[1]).setText(video.getVideoTitle());
        ((TextView) holder[2]).setText(video.getVideoDuration());
        ((TextView) holder[3]).setText(video.getVideoUploader());
    }

    @Override
    public void onItemClicked(int feedIndex, AdapterView<?> adapterView, View view, int position, long itemId) {
        // Rows match feed items one to one here, so the list position is used as the feed item
        // index.
        Utils.Navigation.openInternalBrowser(getActivity(), mController.getActiveFeed().getFeedItem(position).getVideoUrl(), true);
    }
}
