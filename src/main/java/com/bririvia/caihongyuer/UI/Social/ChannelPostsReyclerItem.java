/*
 * Adapts a fixed list of channel posts, held as JSON objects, into image or video rows, and
 * auto-plays video in the row nearest the top of the list. When the scroll state changes, the
 * linear or staggered layout manager is asked for the top fully visible position. That position
 * becomes currentCenterItem, which pauses the old video item and plays the new one, looked up in
 * the videoItems SparseArray. Activity visibility and recycler focus combine into canPlayVideo,
 * which gates playback. A media player parked on the application object is matched by
 * transferPlayerID and post "id", then resumed in the matching row or stopped and released.
 */
package com.bririvia.caihongyuer.UI.Social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.ApiResultStatus;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;
import com.bririvia.caihongyuer.Utility.EndlessNetworkLoader;
import com.bririvia.caihongyuer.Utility.VideoPlayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelPostsReyclerItem extends RecyclerView.Adapter<ChannelPostsReyclerItem.Holder>
        implements EndlessNetworkLoader, VideoPlayer.VideoPlayingView {

    /**
     * Views, exit callbacks and control layouts for full-screen and mini-screen playback; this
     * class only stores them and hands them out through the VideoPlayingView accessors, while
     * stopPlayingAllItems and canGoBack run the exit callbacks when they are set.
     */
    private View miniScreenView;
    private View fullScreenView;
    private Runnable exitFullScreen;
    private Runnable exitMiniScreen;
    private View full_screen_player_duration_controls_layout;
    private View mini_screen_player_controls_layout;
    private TextView full_screen_video_duration;
    /**
     * Read once in each VideoPostViewHolder constructor, so setFullOrMiniScreenParentView must be
     * called before the first video row is created, or those rows receive null.
     */
    private ViewGroup fullOrMiniScreenParentView;

    /**
     * Video controllers keyed by the positions that currentCenterItem is compared with; the
     * playback methods walk it with keyAt, and this class adds no entries itself but exposes it
     * through getVideoItems.
     */
    private final SparseArray<VideoPlayer.VideoItem> videoItems = new SparseArray<>();

    /**
     * Boxed on purpose: null means "ask each post", so the channel's own "subscribed" flag is
     * used; a non-null value overrides every post, and it becomes true once the subscribe dialog
     * succeeds.
     */
    private Boolean subscribed;
    /**
     * Run after the user subscribes from the dialog opened by the like button.
     */
    private Runnable onSubscribed;
    /**
     * Both flags start true; canPlayVideo is always recomputed as their AND by resetCanPlayVideo
     * whenever either one changes.
     */
    private boolean activityIsSeenByUser = true;
    private boolean recyclerViewHasFocus = true;
    private boolean canPlayVideo = true;

    /**
     * Kept so the listener can be removed on detach or before a new one is added, which keeps
     * repeated attachment from stacking listeners.
     */
    private RecyclerView.OnScrollListener onScrollListener;
    /**
     * Adapter position of the row chosen to play; null until a position is first chosen.
     */
    private Integer currentCenterItem;
    /**
     * Id of the transferred media player this adapter has claimed; while it is null, any
     * transferred player found on the app controller is treated as not owned here and is released.
     */
    private String transferPlayerID;

    private Activity activity;
    private AppController appController;
    private final List<JSONObject> socialFeedsList;
    /**
     * Screen height, used as the upper bound when sizing images and video players.
     */
    private int imageviewMaxHeight;
    private int gridNum;
    private RecyclerView recyclerView;
    /**
     * When non-null, overrides the per-post channel id in channelId.
     */
    private String channel_id;

    /**
     * Setting a value means the per-post "subscribed" flag is no longer consulted by the click and
     * like handlers.
     */
    public void setSubscribed(final boolean subscribed) {
        this.subscribed = subscribed;
    }

    /**
     * The JSON array is copied into a new list; a failure during the copy is only printed, so the
     * adapter may start with fewer posts than the array held.
     */
    public ChannelPostsReyclerItem(Activity activity, int gridNum, JSONArray array, String channel_id
            , Boolean subscribed, Runnable onSubscribed) {
        this.gridNum = gridNum;
        this.subscribed = subscribed;
        this.activity = activity;
        appController = ((AppController) activity.getApplication());
        this.onSubscribed = onSubscribed;

        socialFeedsList = new ArrayList<>();
        this.imageviewMaxHeight = DimensionManager.getScreenHeight(activity);
        // Column width is screen width divided by the column count; with more than one column,
        // gridNum times returnPixelFromDPI(5) is subtracted. Example: 1080 px across 2 columns
        // gives 540, and if returnPixelFromDPI(5) is 15, the result is 540 - 2*15 = 510.
        this.view_holder_width = (int) ((double) DimensionManager.getScreenWidth(activity)
                / (double) gridNum);
        if (gridNum > 1) {
            view_holder_width = view_holder_width - (gridNum * appController.returnPixelFromDPI(5));
        }

        this.channel_id = channel_id;
        try {
            AppController.copyJsonArrayToArrayList(array, socialFeedsList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set in the constructor and passed to every video player; image rows use it as their maximum
     * width.
     */
    private int view_holder_width;

    /**
     * Plays only when a center is set, the app controller allows auto-play and a video item is
     * registered at that position; a position with no entry in videoItems is skipped. Exceptions
     * are printed.
     */
    private void playCenterItem() {
        try {
            if (currentCenterItem != null) {
                if (appController.checkIfCanAutoPlayVideo()) {
                    VideoPlayer.VideoItem videoItem = videoItems.get(currentCenterItem);
                    if (videoItem != null) {
                        videoItem.playVideo();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike playCenterItem, there is no auto-play check, so the current center is paused whenever
     * it has a video item.
     */
    private void pauseCenterItem() {
        try {
            if (currentCenterItem != null) {
                VideoPlayer.VideoItem videoItem = videoItems.get(currentCenterItem);
                if (videoItem != null) {
                    videoItem.pauseVideo();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the playing row for a linear list. An unclaimed transferred player is released first
     * and the method returns, because clearLeakedTransferedMediaPlayer calls
     * tryPlayingAllVideoItems, which runs this selection again with the reference cleared. The
     * first fully visible position is preferred; when none exists, for example when one row is
     * taller than the screen, the first partly visible position is used. A change of position
     * pauses the old row before playing the new one, and the same position does nothing.
     */
    private void findNextPlayingItemForLinearLayoutManager(LinearLayoutManager linearLayoutManager) {
        if (appController.transferMediaPlayer != null && transferPlayerID == null) {
            try {
                clearLeakedTransferedMediaPlayer();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        int firstItem = linearLayoutManager
                .findFirstCompletelyVisibleItemPosition();
        if (firstItem != -1) {
            if (currentCenterItem == null) {
                currentCenterItem = firstItem;
                playCenterItem();
            } else if (currentCenterItem != firstItem) {
                pauseCenterItem();
                currentCenterItem = firstItem;
                playCenterItem();
            }
        } else {
            // The first fully visible position returned -1, so fall back to the first partly
            // visible one; if that is also -1 the current center is kept.
            if (linearLayoutManager.findFirstVisibleItemPosition() != -1) {
                firstItem = linearLayoutManager.findFirstVisibleItemPosition();
                if (currentCenterItem == null) {
                    currentCenterItem = firstItem;
                    playCenterItem();
                } else if (currentCenterItem != firstItem) {
                    pauseCenterItem();
                    currentCenterItem = firstItem;
                    playCenterItem();
                }
            }
        }
    }

    /**
     * Each span reports its first fully visible position, and the one whose view top is smallest
     * wins. Example: spans report [4, 5] with tops 120 and 80, so 5 is returned. Spans reporting
     * NO_POSITION and positions with no laid-out view are skipped, and null is returned when
     * nothing qualifies.
     */
    private Integer getFirstMostCenteredViewInGrid(StaggeredGridLayoutManager staggeredGridLayoutManager) {
        int[] firstVisiblePositions = staggeredGridLayoutManager.findFirstCompletelyVisibleItemPositions(null);

        Integer minTopShownItem = null;
        Integer topPos = null;
        for (int i : firstVisiblePositions) {
            if (i != RecyclerView.NO_POSITION) {
                View view = staggeredGridLayoutManager.findViewByPosition(i);
                if (view != null) {
                    Integer thisTop = view.getTop();
                    // topPos and minTopShownItem are always assigned together, so the first valid
                    // candidate sets both.
                    if (minTopShownItem == null || topPos == null) {
                        topPos = thisTop;
                        minTopShownItem = i;
                    } else {
                        if (thisTop < topPos) {
                            minTopShownItem = i;
                            topPos = thisTop;
                        }
                    }
                }
            }
        }
        return minTopShownItem;
    }

    /**
     * Same release-then-return rule as the linear version; when no candidate is found, the current
     * center keeps playing. intValue is used because comparing two Integer objects with != would
     * compare references.
     */
    private void findNextPlayingItemForStaggeredLayoutManager(StaggeredGridLayoutManager linearLayoutManager) {
        if (appController.transferMediaPlayer != null && transferPlayerID == null) {
            try {
                clearLeakedTransferedMediaPlayer();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        Integer firstItem = getFirstMostCenteredViewInGrid(linearLayoutManager);
        if (firstItem != null) {
            if (currentCenterItem == null) {
                currentCenterItem = firstItem;
                playCenterItem();
            } else if (currentCenterItem.intValue() != firstItem.intValue()) {
                pauseCenterItem();
                currentCenterItem = firstItem;
                playCenterItem();
            }
        }
    }

    /**
     * Removes the scroll listener and runs the focus-loss path, which pauses videos if the
     * activity is visible. It then drops the reference so that tryPlayingAllVideoItems cannot
     * reach a layout manager that is no longer shown.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (onScrollListener != null) {
            recyclerView.removeOnScrollListener(onScrollListener);
        }
        onRecyclerViewLoseFocus();
        this.recyclerView = null;
    }

    /**
     * The reference is stored first because the later steps read this.recyclerView. The listener
     * is installed and focus is regained; that is a no-op on the first attach, since focus starts
     * true. An initial center is chosen only if none exists. A RecyclerView without a layout
     * manager yet gets no listener and no selection.
     */
    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        try {
            this.recyclerView = recyclerView;
            super.onAttachedToRecyclerView(recyclerView);
            addSupportForAutomaticVideoPlayback(recyclerView);
            onRecyclerViewGainFocus();

            if (currentCenterItem == null) {
                // try to set the first center item if no item has been set
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    findNextPlayingItemForLinearLayoutManager(linearLayoutManager);
                } else {
                    if (layoutManager instanceof StaggeredGridLayoutManager) {
                        StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                        findNextPlayingItemForStaggeredLayoutManager(staggeredGridLayoutManager);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void addSupportForAutomaticVideoPlayback(RecyclerView recyclerView) {
        // Remove any earlier listener before building a new one, so reattaching never leaves two
        // listeners running selection.
        if (onScrollListener != null) {
            recyclerView.removeOnScrollListener(onScrollListener);
        }

        // The listener captures the layout manager present at this moment, and one is built only
        // for linear or staggered managers.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            onScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    try {
                        findNextPlayingItemForLinearLayoutManager(linearLayoutManager);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            };
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager gridLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            onScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    try {
                        findNextPlayingItemForStaggeredLayoutManager(gridLayoutManager);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            };
        }

        if (onScrollListener != null) {
            recyclerView.addOnScrollListener(onScrollListener);
        }
    }

    /**
     * Leaves full screen, then mini screen, each in its own try so a failure in one step does not
     * skip the next, then stops every registered video item. currentCenterItem is left unchanged,
     * so a later start resumes at the same position.
     */
    public void stopPlayingAllItems() {
        try {
            if (exitFullScreen != null) {
                exitFullScreen.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (exitMiniScreen != null) {
                exitMiniScreen.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            for (int i = 0; i < videoItems.size(); i++) {
                int keyAt = videoItems.keyAt(i);
                VideoPlayer.VideoItem videoItem = videoItems.get(keyAt);
                videoItem.stopVideo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the player back only when this adapter shows a single post, that post is the center at
     * position 0, a transfer id has been claimed and the item can transfer. It returns true so the
     * caller knows the player was handed off, and false otherwise.
     */
    public boolean onTransferBack() {
        // The null check must come before currentCenterItem == 0, because that comparison unboxes
        // the Integer.
        if (transferPlayerID != null && socialFeedsList.size() == 1 && currentCenterItem != null && currentCenterItem == 0) {
            VideoPlayer.VideoItem videoItem = videoItems.get(currentCenterItem);
            if (videoItem != null && videoItem.canTransferVideo()) {
                videoItem.transferMediaPlayer();
                return true;
            }
        }
        return false;
    }

    /**
     * Idempotent: a second call while the activity is already hidden returns before stopping
     * anything again. Otherwise canPlayVideo becomes false and every item is stopped.
     */
    public void onActivityStop() {
        try {
            if (!activityIsSeenByUser) {
                return;
            } else {
                activityIsSeenByUser = false;
                resetCanPlayVideo();
            }
            stopPlayingAllItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not guarded like onActivityStop, so each call retries playback.
     */
    public void onActivityStart() {
        try {
            activityIsSeenByUser = true;
            resetCanPlayVideo();
            tryPlayingAllVideoItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Three cases. If playback is allowed and no player is parked on the app controller, a center
     * is chosen when missing; the center item then plays and every other item is prepared. If
     * playback is allowed and a player is parked, the row with the same post id resumes it, but
     * only when this adapter's claimed id matches; otherwise the player is released. If playback
     * is not allowed, a focused list can still claim and resume a parked player whose post it
     * shows.
     */
    private void tryPlayingAllVideoItems() throws Exception {
        if (canPlayVideo && appController.checkIfCanAutoPlayVideo()) {
            if (appController.transferMediaPlayer == null) {
                if (currentCenterItem == null) {
                    if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                            findNextPlayingItemForLinearLayoutManager((LinearLayoutManager) recyclerView.getLayoutManager());
                        } else if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                            findNextPlayingItemForStaggeredLayoutManager((StaggeredGridLayoutManager) recyclerView.getLayoutManager());
                        }
                    }
                }

                // no transferred video player in record
                for (int i = 0; i < videoItems.size(); i++) {
                    int keyAt = videoItems.keyAt(i);
                    VideoPlayer.VideoItem videoItem = videoItems.get(keyAt);
                    // Only the center position plays; every other registered item is just prepared
                    // so it can start quickly when it becomes the center.
                    if (keyAt == currentCenterItem) {
                        videoItem.playVideo();
                    } else {
                        videoItem.prepare();
                    }
                }
            } else {
                // contains transferred player
                if (transferPlayerID == null) {
                    clearLeakedTransferedMediaPlayer();
                } else {
                    // The parked player carries the id this adapter claimed, so it is resumed in
                    // the row whose post has the same "id".
                    if (transferPlayerID.equals(appController.transferMediaPlayer.transferPlayerID)) {
                        VideoPlayer.TransferMediaPlayer transferMediaPlayer = appController.transferMediaPlayer;
                        for (int i = 0; i < videoItems.size(); i++) {
                            int keyAt = videoItems.keyAt(i);
                            VideoPlayer.VideoItem videoItem = videoItems.get(keyAt);
                            // optInt returns 0 for a missing "id", so a post without an id matches
                            // a parked player whose post also lacks one.
                            if (videoItem.getPostJson().optInt("id") == transferMediaPlayer.videoPostJson.optInt("id")) {
                                videoItem.continuePlayingFromTransferredPlayer();
                            } else {
                                videoItem.prepare();
                            }
                        }
                        // If the app-level reference is still set after the loop and there are
                        // items, clearLeakedTransferedMediaPlayer stops and releases it, then
                        // re-enters this method with no parked player.
                        if (appController.transferMediaPlayer != null && videoItems.size() > 0) {
                            clearLeakedTransferedMediaPlayer();
                        }
                    } else {
                        clearLeakedTransferedMediaPlayer();
                    }
                }
            }
        } else {
            // can not play video;
            if (recyclerViewHasFocus && appController.transferMediaPlayer != null) {
                VideoPlayer.TransferMediaPlayer transferMediaPlayer = appController.transferMediaPlayer;
                // check if this adapter contains that video item
                for (int i = 0; i < videoItems.size(); i++) {
                    int keyAt = videoItems.keyAt(i);
                    VideoPlayer.VideoItem videoItem = videoItems.get(keyAt);
                    if (videoItem.getPostJson().optInt("id") == transferMediaPlayer.videoPostJson.optInt("id")) {
                        // assign transfer object
                        transferPlayerID = transferMediaPlayer.transferPlayerID;
                        videoItem.continuePlayingFromTransferredPlayer();
                    }
                }
                if (appController.transferMediaPlayer != null && videoItems.size() > 0) {
                    clearLeakedTransferedMediaPlayer();
                }
            }
        }
    }

    /**
     * Stop and release each sit in their own try, so a failed stop still lets the release run. The
     * reference is then nulled and playback retried. The retry re-enters tryPlayingAllVideoItems
     * with the reference null, so it cannot reach this method again and the recursion ends.
     */
    private void clearLeakedTransferedMediaPlayer() throws Exception {
        System.out.println("Clearing leaked media player");
        try {
            appController.transferMediaPlayer.mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            appController.transferMediaPlayer.mediaPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        appController.transferMediaPlayer = null;
        tryPlayingAllVideoItems();
    }

    /**
     * Finishing a video does not advance to another row.
     */
    @Override
    public void onFinishedPlayingItem(VideoPlayer.VideoItem videoItem) {

    }

    /**
     * Both conditions must hold; losing either focus or activity visibility blocks playback.
     */
    private void resetCanPlayVideo() {
        canPlayVideo = activityIsSeenByUser && recyclerViewHasFocus;
    }

    /**
     * Handles a back press. If neither full screen nor mini screen is active it returns true, so
     * the caller may go back. Otherwise it runs one exit callback, full screen first, and returns
     * false so the caller keeps the press.
     */
    public boolean canGoBack() {
        if (exitFullScreen == null && exitMiniScreen == null) {
            return true;
        } else {
            if (exitFullScreen != null) {
                try {
                    exitFullScreen.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    exitMiniScreen.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    /**
     * Idempotent like onActivityStop. Videos are paused only while the activity is visible; if it
     * is hidden, onActivityStop has already stopped them.
     */
    public void onRecyclerViewLoseFocus() {
        try {
            if (!recyclerViewHasFocus) {
                return;
            } else {
                recyclerViewHasFocus = false;
                resetCanPlayVideo();
            }

            if (!activityIsSeenByUser) {
                return;
            }

            // pause videos when losing focus
            for (int i = 0; i < videoItems.size(); i++) {
                int keyAt = videoItems.keyAt(i);
                VideoPlayer.VideoItem videoItem = videoItems.get(keyAt);
                videoItem.pauseVideo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Idempotent; after regaining focus, only the center row is played, and nothing happens while
     * the activity is hidden.
     */
    public void onRecyclerViewGainFocus() {
        try {
            if (recyclerViewHasFocus) {
                return;
            } else {
                recyclerViewHasFocus = true;
                resetCanPlayVideo();
            }

            if (!canPlayVideo) {
                return;
            }

            if (appController.checkIfCanAutoPlayVideo()) {
                playCenterItem();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * View type 1 gets the image layout; every other value, including 0 for a post without "type",
     * gets the video layout.
     */
    public ChannelPostsReyclerItem.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        ChannelPostsReyclerItem.Holder holderItem;
        if (viewType == 1) {
            View view = layoutInflater.inflate(R.layout.channel_post_image_recycler_item, parent, false);
            holderItem = new ChannelPostsReyclerItem.ImagePostViewHolder(view);
        } else {
            View view = layoutInflater.inflate(R.layout.channel_post_video_recycler_item, parent, false);
            holderItem = new ChannelPostsReyclerItem.VideoPostViewHolder(view);
        }
        return holderItem;
    }

    @Override
    public void onBindViewHolder(ChannelPostsReyclerItem.Holder holder, int position) {
        try {
            holder.onBindView(position, socialFeedsList.get(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewRecycled(Holder holder) {
        try {
            holder.onViewRecycled();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefreshData(ApiResultStatus apiResultStatus, int pagination_page) {
    }

    @Override
    public void onRefreshError(Throwable e, int pagination_page) {
    }

    @Override
    public int getItemCount() {
        return socialFeedsList.size();
    }

    @Override
    public int getItemViewType(int position) {
        try {
            return socialFeedsList.get(position).optInt("type");
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Both methods may throw; the adapter wraps every call in a try so one broken post cannot
     * break the whole list.
     */
    public abstract class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }

        public abstract void onBindView(int position, JSONObject postJson) throws Exception;

        public abstract void onViewRecycled() throws Exception;
    }

    /**
     * The video controller is built when the holder is created. That constructor reads
     * recyclerView and fullOrMiniScreenParentView at that moment, so both must be set before rows
     * are created. A tap on the row or on its controls opens the video detail page.
     */
    public class VideoPostViewHolder extends PostItem {
        private VideoPlayer.Video videoItem;

        public VideoPostViewHolder(View itemView) {
            super(itemView);
            videoItem = new VideoPlayer.Video(activity, itemView, itemView.findViewById(R.id.user_post_item_media)
                    , ChannelPostsReyclerItem.this, recyclerView
                    , view_holder_width, imageviewMaxHeight
                    , fullOrMiniScreenParentView, gridNum, false);
            itemView.setOnClickListener(v -> {
                openVideoPostViewerPage();
            });
            videoItem.setOnClickControlsView(() -> {
                openVideoPostViewerPage();
            });
        }

        /**
         * If the tapped post is the playing center (same JSONObject instance), its player is
         * transferred before onActivityStop stops every item. The bundle carries the whole post,
         * the channel id and the subscribed state, with the adapter flag preferred, plus any
         * claimed transfer id, and the page starts with request code 10. getAdapterPosition
         * returns -1 while the row is detached, so get throws and only a stack trace results.
         */
        private void openVideoPostViewerPage() {
            try {
                JSONObject postJson = socialFeedsList.get(getAdapterPosition());

                if (currentCenterItem != null) {
                    VideoPlayer.VideoItem centeredItemShown = videoItems.get(currentCenterItem);
                    // Reference equality: the stored item must hold the very object from
                    // socialFeedsList, not an equal copy.
                    if (centeredItemShown != null && centeredItemShown.getPostJson() == postJson) {
                        if (centeredItemShown.canTransferVideo()) {
                            try {
                                videoItems.get(currentCenterItem).transferMediaPlayer();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                onActivityStop();

                Bundle bundle = new Bundle();
                bundle.putString("post", postJson.toString());
                if (postJson.has("channel")) {
                    bundle.putString("channel_id", postJson.getJSONObject("channel").getString("channel_id"));
                    bundle.putBoolean("subscribed", subscribed == null ? postJson.getJSONObject("channel").getBoolean("subscribed") : subscribed.booleanValue());
                } else {
                    bundle.putBoolean("subscribed", false);
                }
                Intent intent = new Intent(activity, VideoPostContentActivity.class);

                // Read after the transfer step above, so it reflects whatever id is claimed at
                // that point.
                if (transferPlayerID != null) {
                    bundle.putString("transferPlayerID", transferPlayerID);
                }

                intent.putExtras(bundle);
                activity.startActivityForResult(intent, 10);
                // The enter/exit animation is used only when no player is parked on the app
                // controller.
                if (appController.transferMediaPlayer == null) {
                    activity.overridePendingTransition(R.anim.enter, R.anim.exit);
                }

                //log user event
                appController.logUserEvent("2", "discover_article_click", postJson.opt("id").toString(), postJson.optString("title", ""));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBindView(int position, JSONObject postJson) throws Exception {
            // The callback is replaced on every bind so that, when real video dimensions arrive,
            // notifyItemChanged targets this holder's current position and the row is bound again
            // at its new size.
            videoItem.setOnReceivedRealVideoDimen(() -> {
                notifyItemChanged(getAdapterPosition());
            });
            super.onBindView(position, postJson);
            videoItem.onBindView(position, postJson);
        }

        @Override
        public void onViewRecycled() throws Exception {
            super.onViewRecycled();
            videoItem.onViewRecycled();
        }
    }

    /**
     * Shared base for image and video rows: title, like count and icon, content image and channel
     * avatar. Click listeners are set once and read the post at the adapter position current at
     * click time.
     */
    public class PostItem extends Holder {
        protected TextView post_title;
        protected TextView post_likes_amount;
        protected ImageView post_content_image, post_like_image;
        protected TextView post_org_name;
        protected ImageView post_org_img;
        private View post_likes_layout;

        public PostItem(View itemView) {
            super(itemView);
            post_title = (TextView) itemView.findViewById(R.id.post_title);
            post_likes_amount = (TextView) itemView.findViewById(R.id.post_likes_amount);
            post_content_image = (ImageView) itemView.findViewById(R.id.post_content_image);
            post_like_image = (ImageView) itemView.findViewById(R.id.post_like_image);

            post_org_name = (TextView) itemView.findViewById(R.id.post_org_name);
            post_org_img = (ImageView) itemView.findViewById(R.id.post_org_img);
            post_likes_layout = itemView.findViewById(R.id.post_likes);
            post_likes_layout.setOnClickListener(v -> {
                likeOrUnlikePost(v);
            });
            itemView.findViewById(R.id.post_org_layout)
                    .setOnClickListener(v -> {
                        try {
                            if (socialFeedsList.get(getAdapterPosition()).has("channel")) {
                                JSONObject channel = socialFeedsList.get(getAdapterPosition()).getJSONObject("channel");
                                Bundle bundle = new Bundle();
                                bundle.putString("channel_id", channel.getString("channel_id"));
                                appController.openActivity(activity, ChannelProfileViewer.class, bundle);

                                appController.logUserEvent("1", "discover_organization_click", channel.getString("channel_id"), channel.getString("channel_name"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    });
        }

        /**
         * Counts above 9999 are divided by 10000 and formatted with two decimals: 12345 becomes
         * "1.23" plus the suffix, and 10000 becomes "1.00". Counts from 1 to 9999 are shown as is,
         * and 0 or less keeps zeroString, which is the like label. A missing key throws to the
         * caller.
         */
        private void setNumData(JSONObject postJson, TextView txtView, String key, String zeroString) throws Exception {
            int likesAmount = postJson.getInt(key);
            // counts above 9999 are shown in units of ten thousand
            if (likesAmount > 9999) {
                double amount = likesAmount;
                amount = amount / 10000;
                DecimalFormat df = new DecimalFormat("#.00");
                zeroString = df.format(amount) + "万";
            } else if (likesAmount > 0) {
                zeroString = likesAmount + "";
            }
            txtView.setText(zeroString);
        }

        /**
         * The adapter-wide flag wins; otherwise the channel's flag is used. A post without
         * "channel" makes optJSONObject return null, and the resulting exception is caught and
         * returns false.
         */
        private boolean checkIfHasSubscribed(JSONObject postJson) {
            try {
                return subscribed == null ? postJson.optJSONObject("channel").optBoolean("subscribed") : subscribed;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Called only after has("channel") has been checked, so the optJSONObject result is not
         * null here.
         */
        private String channelId(JSONObject postJson) {
            return channel_id == null ? postJson.optJSONObject("channel").optString("channel_id") : channel_id;
        }

        /**
         * Does nothing for posts without a channel. Unsubscribed users get the subscribe dialog.
         * Subscribed users see the icon flip at once while the toggled flag is sent, and the
         * button stays unclickable until either callback runs. On success the flag and count are
         * updated; on failure the icon returns to the stored flag. Example: flag 0 with thumbcount
         * 9 shows blue, sends 1, and on success stores flag 1 and count 10.
         */
        private void likeOrUnlikePost(final View v) {
            JSONObject postJson = socialFeedsList.get(getAdapterPosition());
            if (postJson.has("channel")) {
                if (checkIfHasSubscribed(postJson)) {
                    try {
                        // The icon shows the state after the toggle before the server answers: a
                        // stored flag of 0 shows blue.
                        post_like_image.setImageResource(postJson.getInt("flag") == 0 ? R.drawable.ic_like_blue : R.drawable.ic_like_gray);
                        final int newClickThumbUpFlag = postJson.getInt("flag") == 0 ? 1 : 0;
                        appController.postJsonTokenUserAction("https://api.rainbow-app.example/apijson/org_content_thumb"
                                , new JSONObject()
                                        .put("cid", postJson.get("id").toString())
                                        .put("uid", AppController.uid)
                                        .put("flag", newClickThumbUpFlag)
                                , apiResultStatus -> {
                            v.setClickable(true);
                            if (apiResultStatus.succes) {
                                // post success
                                postJson.put("flag", newClickThumbUpFlag);
                                if (newClickThumbUpFlag == 0) {
                                    postJson.put("thumbcount", (postJson.getInt("thumbcount") - 1));
                                } else {
                                    postJson.put("thumbcount", (postJson.getInt("thumbcount") + 1));
                                }

                                setNumData(postJson, post_likes_amount, "thumbcount", activity.getString(R.string.like));
                            } else {
                                System.out.println(apiResultStatus.data);
                                // The stored flag is unchanged on failure, so this restores the
                                // icon that onBindView would show.
                                post_like_image.setImageResource(postJson.getInt("flag") == 0 ? R.drawable.ic_like_gray : R.drawable.ic_like_blue);
                            }
                        }, throwable -> {
                            throwable.printStackTrace();
                            post_like_image.setImageResource(postJson.getInt("flag") == 0 ? R.drawable.ic_like_gray : R.drawable.ic_like_blue);
                            v.setClickable(true);
                        });
                        // The like view stays disabled until the response or error callback
                        // re-enables it.
                        v.setClickable(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    appController.showSubscribeToChannelDialog(activity, channelId(postJson), hasSubscribed -> {
                        if (hasSubscribed) {
                            // Adapter-wide, so every post is treated as subscribed from now on;
                            // the rows are not rebound here.
                            subscribed = true;
                            if (onSubscribed != null) {
                                onSubscribed.run();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onBindView(int position, JSONObject postJson) throws Exception {
            post_title.setText(postJson.optString("title", ""));
            post_like_image.setImageResource(postJson.getInt("flag") == 0 ? R.drawable.ic_like_gray : R.drawable.ic_like_blue);
            setNumData(postJson, post_likes_amount, "thumbcount", activity.getString(R.string.like));

            post_title.setText(postJson.optString("title", ""));

            //load content image
            if (postJson.has("img_w")) {
                System.out.println(postJson.getString("img_w") + postJson.getString("img"));
            }
            if (postJson.has("img")) {
                if (postJson.has("width")) {
                    appController.imageLoader.downloadCustomURLCenterInside(postJson.getString("img")
                            , post_content_image, postJson.getInt("width")
                            , postJson.getInt("height"));
                } else if (postJson.has("img_w") && postJson.has("img_h")) {
                    appController.imageLoader.downloadCustomURLCenterInside(postJson.getString("img")
                            , post_content_image, postJson.getInt("img_w")
                            , postJson.getInt("img_h"));
                } else {
                    appController.imageLoader.downloadCustomURL(postJson.getString("img"), post_content_image);
                }
            } else {
                post_content_image.setImageResource(R.drawable.image_placeholder);
            }

            //load subscribed organization
            if (postJson.has("channel")) {
                post_likes_layout.setVisibility(View.VISIBLE);
                // Requires channel.organisation_info with "headImg"; without them this throws and
                // the avatar is not updated.
                JSONObject organisationJson = postJson.getJSONObject("channel").getJSONObject("organisation_info");
                post_org_name.setText(organisationJson.optString("organisationName"));
                appController.imageLoader.downloadCustomURL(organisationJson.getString("headImg"), post_org_img);
            } else {
                // Holders are reused, so a post without a channel must clear the name, avatar and
                // like area left by an earlier post.
                post_likes_layout.setVisibility(View.GONE);
                post_org_name.setText("");
                post_org_img.setImageBitmap(null);
            }
        }

        @Override
        public void onViewRecycled() throws Exception {

        }
    }

    /**
     * A tap opens the image detail page with request code 10. It sends only the post id as "cid",
     * plus the channel id and subscribed state when the post has a channel.
     */
    public class ImagePostViewHolder extends PostItem {

        public ImagePostViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(v -> {
                //move to post content page
                try {
                    JSONObject postObj = socialFeedsList.get(getAdapterPosition());
                    Bundle bundle = new Bundle();
                    bundle.putString("cid", postObj.get("id").toString());
                    if (postObj.has("channel")) {
                        bundle.putString("channel_id", postObj.getJSONObject("channel").getString("channel_id"));
                        bundle.putBoolean("subscribed", subscribed == null ? postObj.getJSONObject("channel").getBoolean("subscribed") : subscribed.booleanValue());

                    }
                    appController.openActivityForResult(activity, ImagePostContentActivity.class, 10, bundle);

                    //log user event
                    appController.logUserEvent("2", "discover_article_click", postObj.opt("id").toString(), postObj.optString("title", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        public void onBindView(int position, JSONObject postJson) throws Exception {
            // The image is sized before the base bind; a post without "img_w" or "img_h" throws
            // here, so nothing else in the row is updated.
            applyAspectRationDimensions(post_content_image, postJson.getInt("img_w"), postJson.getInt("img_h"), view_holder_width, imageviewMaxHeight);
            super.onBindView(position, postJson);
        }

        @Override
        public void onViewRecycled() throws Exception {
        }
    }

    /**
     * Accessors required by VideoPlayingView; they expose this adapter's playback flags, center
     * position, video items and full/mini-screen views so that video items can read and change
     * them.
     */
    @Override
    public boolean canPlayVideo() {
        return canPlayVideo;
    }

    @Override
    public Integer currentCenterItem() {
        return currentCenterItem;
    }

    @Override
    public SparseArray<VideoPlayer.VideoItem> getVideoItems() {
        return videoItems;
    }

    @Override
    public int getAllContentListSize() {
        return socialFeedsList.size();
    }

    @Override
    public void currentCenterItem(int currentCenterItem) {
        this.currentCenterItem = currentCenterItem;
    }

    @Override
    public String transferPlayerID(String transferPlayerID) {
        this.transferPlayerID = transferPlayerID;
        return transferPlayerID;
    }

    @Override
    public String transferPlayerID() {
        return transferPlayerID;
    }

    @Override
    public boolean recyclerViewHasFocus() {
        return recyclerViewHasFocus;
    }

    @Override
    public boolean activityIsSeenByUser() {
        return activityIsSeenByUser;
    }

    @Override
    public Runnable exitFullScreen() {
        return exitFullScreen;
    }

    @Override
    public Runnable exitMiniScreen() {
        return exitMiniScreen;
    }

    @Override
    public View fullScreenView() {
        return fullScreenView;
    }

    @Override
    public void fullScreenView(View fullScreenView) {
        this.fullScreenView = fullScreenView;
    }

    @Override
    public View full_screen_player_duration_controls_layout() {
        return full_screen_player_duration_controls_layout;
    }

    @Override
    public void full_screen_player_duration_controls_layout(View full_screen_player_duration_controls_layout) {
        this.full_screen_player_duration_controls_layout = full_screen_player_duration_controls_layout;
    }

    @Override
    public View mini_screen_player_controls_layout() {
        return mini_screen_player_controls_layout;
    }

    @Override
    public void mini_screen_player_controls_layout(View mini_screen_player_controls_layout) {
        this.mini_screen_player_controls_layout = mini_screen_player_controls_layout;
    }

    @Override
    public TextView full_screen_video_duration() {
        return full_screen_video_duration;
    }

    @Override
    public void full_screen_video_duration(TextView full_screen_video_duration) {
        this.full_screen_video_duration = full_screen_video_duration;
    }

    @Override
    public View miniScreenView() {
        return miniScreenView;
    }

    @Override
    public void miniScreenView(View miniScreenView) {
        this.miniScreenView = miniScreenView;
    }

    @Override
    public void exitFullScreen(Runnable exitFullScreen) {
        this.exitFullScreen = exitFullScreen;
    }

    @Override
    public void exitMiniScreen(Runnable exitMiniScreen) {
        this.exitMiniScreen = exitMiniScreen;
    }


    /**
     * Fits the media to maxWidth unless the resulting height reaches maxHeight, in which case it
     * fits to maxHeight. It returns true for the width fit. Example: 1920x1080 with 510 and 2000
     * gives 510*1080/1920 = 286.875, cut to 286, so 510x286 and true. A 1080x5000 image gives
     * 2361, at least 2000, so the height is 2000, the width 2000*1080/5000 = 432, and false.
     */
    private boolean applyAspectRationDimensions(View v, int mediaWidth, double mediaHeight, int maxWidth, int maxHeight) {
        try {
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

            // mediaHeight is a double, so this division is floating point; a mediaWidth of 0 gives
            // infinity, which is cast to Integer.MAX_VALUE and takes the height-fit branch.
            int heightComputedFromWidth = (int) (maxWidth * mediaHeight / mediaWidth);
            if (heightComputedFromWidth < maxHeight) {
                layoutParams.width = maxWidth;
                layoutParams.height = heightComputedFromWidth;
                v.setLayoutParams(layoutParams);
                return true;
            } else {
                layoutParams.height = maxHeight;
                layoutParams.width = (int) (maxHeight * mediaWidth / mediaHeight);
                v.setLayoutParams(layoutParams);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Must be called before video rows are created, because each VideoPostViewHolder reads this
     * value in its constructor.
     */
    public void setFullOrMiniScreenParentView(ViewGroup fullOrMiniScreenParentView) {
        this.fullOrMiniScreenParentView = fullOrMiniScreenParentView;
    }
}
