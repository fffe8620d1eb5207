/*
 * Shows a single video post on its own screen. The post JSON comes from the intent extras; the
 * screen fills in the title, intro, counts and cover image, binds one video player to the post,
 * then fetches the post again from the server and redraws the counts and like icon. Likes are sent
 * to the server with the icon flipped first, and shares go through a bottom sheet to WeChat chat
 * or moments with a small thumbnail. The activity also acts as the VideoPlayer host: it stores the
 * video items, the centre item, the transferred player id and the full- and mini-screen exit
 * runnables, which the player reads and writes. onStart and onStop switch playback through
 * canPlayVideo, and back presses first close the full or mini screen, then hand a transferred
 * player back.
 */
package com.bririvia.caihongyuer.UI.Social;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;
import com.bririvia.caihongyuer.Utility.VideoPlayer;

import io.reactivex.functions.Action;

import org.json.JSONObject;

public class VideoPostContentActivity extends AppCompatActivity implements VideoPlayer.VideoPlayingView {

    /**
     * Starts as the "post" extra and is replaced by the server's copy once the refresh succeeds.
     * The like, comment and share handlers read whatever copy is current.
     */
    private JSONObject post;
    /**
     * Stays null until setOrgData succeeds. Until then the subscribe click throws inside its try
     * and only prints the error.
     */
    private JSONObject channel;
    private ImageView post_org_img;
    private TextView post_org_name;
    /**
     * transferPlayerID is set only when a player was handed over from another screen. It turns on
     * the one-second back-press guard and the transfer-back path.
     */
    private String channel_id, transferPlayerID;
    private AppController appController;
    private BottomSheetBehavior postShareBottomSheet;
    private Activity activity;
    private boolean isMensesPost = false;
    /**
     * Time the activity was created, used by onBackPressed to ignore back presses in its first
     * second.
     */
    private long createTime;
    /**
     * Key into videoItems of the item that should play. tryPlayingAllVideoItems treats null as 1.
     */
    private Integer currentCenterItem = 0;

    /**
     * Video items keyed by list position. VideoPlayer fills this through getVideoItems, and the
     * stop and play loops walk it by keyAt.
     */
    private final SparseArray<VideoPlayer.VideoItem> videoItems = new SparseArray<>();
    /**
     * Set by VideoPlayer while the full or mini screen is showing, and cleared back to null when
     * it closes. canGoBack and stopPlayingAllItems run them to return the player to its normal
     * place.
     */
    private Runnable exitFullScreen, exitMiniScreen;

    private View miniScreenView, fullScreenView;

    private View full_screen_player_duration_controls_layout;
    private TextView full_screen_video_duration;
    private View mini_screen_player_controls_layout;

    private boolean activityIsSeenByUser = true;
    private boolean recyclerViewHasFocus = true;
    /**
     * Derived value, recomputed by resetCanPlayVideo as activityIsSeenByUser AND
     * recyclerViewHasFocus.
     */
    private boolean canPlayVideo = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_post_content);
        try {
            createTime = System.currentTimeMillis();
            activity = this;
            // The listeners are wired before the extras check, so back works even if the screen
            // exits early.
            findViewById(R.id.back).setOnClickListener(v->onBackPressed());
            appController = (AppController) getApplication();
            post_org_img = findViewById(R.id.post_org_img);
            post_org_name = findViewById(R.id.post_org_name);
            Bundle extras = getIntent().getExtras();
            // Without a "post" extra there is nothing to show, so the activity closes before any
            // view is filled.
            if(extras==null || !extras.containsKey("post")){
                onBackPressed();
                return;
            }
            post = new JSONObject(extras.getString("post"));
            isMensesPost = extras.getBoolean("isMensesPost", false);
            System.out.println(post);

            if (extras.containsKey("transferPlayerID")) {
                transferPlayerID = extras.getString("transferPlayerID");
            }
            channel_id = extras.getString("channel_id");
            // With no channel_id the subscribe row is hidden. setOrgData can also hide it later if
            // the organisation lookup fails.
            if (channel_id == null)
                findViewById(R.id.subscribe_layout).setVisibility(View.GONE);
            View postContentView = findViewById(R.id.post_content);
            if (post.has("commentcount"))
                appController.setNumData(post, (TextView) findViewById(R.id.post_comments_amount), "commentcount", getString(R.string.comments));
            if (post.has("thumbcount"))
                appController.setNumData(post, (TextView) findViewById(R.id.post_likes_amount), "thumbcount", getString(R.string.like));
            ImageView postContentImage = findViewById(R.id.post_content_image);
            setTextOnTextView(R.id.post_title, post.optString("title", ""));
            setTextOnTextView(R.id.post_intro, post.optString("intro", ""));
            // The media card is sized to a 702:360 shape that fits the screen width and the screen
            // height less 100dp. The arithmetic is traced at applyAspectRationDimensions.
            applyAspectRationDimensions(findViewById(R.id.post_media_layout_card), 702, 360,
                    DimensionManager.getScreenWidth(this), DimensionManager.getScreenHeight(this) - appController.returnPixelFromDPI(100));
            if (post.has("img")) {
                // When the post carries width and height, they are passed to the loader along with
                // the URL, and both keys must be present. Without "img", a local placeholder is
                // shown instead.
                if (post.has("width"))
                    appController.imageLoader.downloadCustomURL(post.getString("img"), postContentImage, post.getInt("width"), post.getInt("height"));
                else appController.imageLoader.downloadCustomURL(post.getString("img"), postContentImage);
            } else {
                postContentImage.setImageResource(R.drawable.image_placeholder);
            }
            findViewById(R.id.subscribe_layout).setOnClickListener(v -> {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("channel_id", channel.getString("channel_id"));
                    appController.openActivity(this, ChannelProfileViewer.class, bundle);
                    appController.logUserEvent("1", "discover_organization_click", channel.getString("channel_id"), channel.getString("channel_name"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            View likesView = findViewById(R.id.post_likes);
            ImageView likeImage = likesView.findViewById(R.id.post_like_image);
            likesView.setOnClickListener(v -> likeOrUnlikePost(v, likeImage));
            // A flag of 0 means not liked (grey icon); any other value shows the red icon.
            // likeOrUnlikePost uses the same rule.
            if (post.has("flag"))
                likeImage.setImageResource(post.getInt("flag") == 0 ? R.drawable.ic_like_gray_bold : R.drawable.ic_like_red_bold);
            findViewById(R.id.post_comments).setOnClickListener(v -> {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("cid", post.get("id").toString());
                    bundle.putBoolean("isMensesPost", isMensesPost);
                    appController.openActivity(this, PostCommentsActivity.class, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            findViewById(R.id.post_share).setOnClickListener(v -> openPostShareBottomSheet());
            setOrgData();
            // Binds the post as item 0 of a one-item list, matching getAllContentListSize. The
            // player gets this activity as host, the screen width, the screen height less 250dp,
            // and the root layout.
            new VideoPlayer.Video(activity, postContentView,
                    postContentView.findViewById(R.id.user_post_item_media),
                    this, null, DimensionManager.getScreenWidth(this),
                    DimensionManager.getScreenHeight(activity) - appController.returnPixelFromDPI(250), findViewById(R.id.rootLayout),
                    null, true).onBindView(0, post);
            // Redraws the counts and the like icon from the refreshed post. Unlike the first
            // render, it calls getInt("flag") with no has() check, so a missing flag throws into
            // the subscriber's catch.
            Action action = () -> {
                appController.setNumData(post, (TextView) findViewById(R.id.post_comments_amount), "commentcount", getString(R.string.comments));
                appController.setNumData(post, (TextView) findViewById(R.id.post_likes_amount), "thumbcount", getString(R.string.like));
                likeImage.setImageResource(post.getInt("flag") == 0 ? R.drawable.ic_like_gray_bold : R.drawable.ic_like_red_bold);
            };
            // Refresh the post details from the server
            if (!isMensesPost) {
                appController.serverDataHandler.performHTTPGETRequestCustomStatus(isMensesPost ? "https://api.clinic.example/apijson/menses" : "https://api.clinic.example/apijson/org_content", new JSONObject()
                        .put("uid", AppController.uid).put("cid", post.get("id").toString()))
                        .subscribe(status -> {
                            try {
                                post = status.data.getJSONObject("data");
                                action.run();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }, Throwable::printStackTrace);
            } else {
                appController.serverDataHandler.postJsonObjectCustomStatus(isMensesPost ? "https://api.clinic.example/apijson/menses" : "https://api.clinic.example/apijson/org_content", new JSONObject()
                        .put("uid", AppController.uid).put("cid", post.get("id").toString()))
                        .subscribe(status -> {
                            try {
                                post = status.data.getJSONObject("data");
                                action.run();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }, Throwable::printStackTrace);
            }
        } catch (Exception e) {
            // Any failure while building the screen, such as a malformed "post" JSON string, is
            // printed and the activity is closed.
            e.printStackTrace();
            onBackPressed();
        }
    }


    /**
     * Loads the organisation behind the post, keyed by "orginazation_id" spelled as it appears in
     * the post JSON. It runs from onCreate and again on every onStart, so the header refreshes
     * when the user comes back to the screen.
     */
    private void setOrgData() throws Exception {
        try {
            if (post == null)
                return;
            if (post.has("orginazation_id")) {
                String s = post.opt("orginazation_id").toString();
                appController.getUidUserAction("/social/getOrgSubscriptionInfo", new JSONObject().put("org_id", s),
                        status -> {
                            // On success the channel JSON is stored for the subscribe click, and
                            // the name and head image are shown. On failure the subscribe row is
                            // hidden.
                            if (status.succes) {
                                channel = status.data.getJSONObject("data");
                                post_org_name.setText(channel.optString("channel_name"));
                                appController.imageLoader.downloadCustomURL(channel.getJSONObject("organisation_info").getString("headImg"), post_org_img);
                            } else {
                                findViewById(R.id.subscribe_layout).setVisibility(View.GONE);
                                System.out.println(status.data);
                            }
                        }, error -> error.printStackTrace());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips the icon straight away, before the server answers, then sends the opposite flag.
     * Example: flag 0 sends 1 and the icon turns red.
     */
    private void likeOrUnlikePost(View view, ImageView likeImage) {
        try {
            likeImage.setImageResource(post.getInt("flag") == 0 ? R.drawable.ic_like_red_bold : R.drawable.ic_like_gray_bold);
            int newFlag = post.getInt("flag") == 0 ? 1 : 0;
            appController.serverDataHandler.postJsonObjectCustomStatus(
                    isMensesPost ? "https://api.clinic.example/apijson/menses_thumb" : "https://api.clinic.example/apijson/org_content_thumb", new JSONObject()
                            .put("cid", post.get("id").toString()).put("uid", AppController.uid)
                            .put("flag", newFlag))
                    .subscribe(status -> {
                        // The likes view is disabled after the request is subscribed and enabled
                        // again in both callbacks, so taps cannot stack while a request is in
                        // flight.
                        view.setClickable(true);
                        if (status.succes) {
                            // The count view is looked up inside the tapped likes view, so only
                            // that view's number is redrawn.
                            TextView likesAmountView = view.findViewById(R.id.post_likes_amount);
                            // The local post changes only after the server confirms. Example: flag
                            // 0 with thumbcount 5 becomes flag 1 with thumbcount 6, and unliking
                            // reverses it.
                            post.put("flag", newFlag);
                            if (newFlag == 0)
                                post.put("thumbcount", post.getInt("thumbcount") - 1);
                            else post.put("thumbcount", post.getInt("thumbcount") + 1);
                            appController.setNumData(post, likesAmountView, "thumbcount", getString(R.string.like));
                        } else {
                            System.out.println(status.data);
                            // The request failed, so the flag is unchanged and the icon is reset
                            // from the old flag, undoing the change made before the request.
                            likeImage.setImageResource(post.getInt("flag") == 0 ? R.drawable.ic_like_black_bold : R.drawable.ic_like_red_bold);
                        }
                    }, error -> {
                        error.printStackTrace();
                        likeImage.setImageResource(post.getInt("flag") == 0 ? R.drawable.ic_like_black_bold : R.drawable.ic_like_red_bold);
                        view.setClickable(true);
                    });
            view.setClickable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bottom sheet is wired only on first use and reused afterwards. The share-click event is
     * logged on every open.
     */
    private void openPostShareBottomSheet() {
        if (postShareBottomSheet == null) {
            View share_post_bottom_sheet = findViewById(R.id.share_post_bottom_sheet);
            postShareBottomSheet = BottomSheetBehavior.from(share_post_bottom_sheet);
            View dim_view = findViewById(R.id.dim_view);
            // Tapping the dim overlay collapses the sheet. The callback below shows the overlay
            // only while the sheet is expanded.
            dim_view.setOnClickListener(v -> postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));
            postShareBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        dim_view.setVisibility(View.VISIBLE);
                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        dim_view.setVisibility(View.GONE);
                    } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        postShareBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                }
            });
            share_post_bottom_sheet.findViewById(R.id.share_wechat_moments).setOnClickListener(v -> sharePostOnWechat(false));
            share_post_bottom_sheet.findViewById(R.id.share_wechat_chat).setOnClickListener(v -> sharePostOnWechat(true));
            share_post_bottom_sheet.findViewById(R.id.cancel).setOnClickListener(v -> postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));
        }
        appController.logUserEvent("2", "article_detail_share_click", post.opt("id").toString(), post.optString("title", ""));
        postShareBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void setTextOnTextView(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /**
     * Builds the public link from the post id, uses the article form for ordinary posts and adds
     * channel_id to it, then sends title, intro and thumbnail to the chat or moments call. Missing
     * "title" or "intro" throws here and is only printed.
     */
    private void share(boolean wechatChat, Bitmap bitmap) {
        try {
            String url = (isMensesPost ? "https://testapp.clinic.example/app-web/menses-article/" + post.get("id").toString() :
                    "https://app.clinic.example/app-web/article/" + post.get("id").toString() + "?channel_id=" +
                            channel_id);
            if (wechatChat) {
                appController.shareTextOnWechat(url, post.getString("title"), post.getString("intro"), bitmap);
            } else {
                appController.shareMomentsOnWechat(url, post.getString("title"), post.getString("intro"), bitmap);
            }
            // The success hook is set after the share call and records the share-success event for
            // this post when it fires.
            appController.onShareSuccess = () -> appController.logUserEvent("2", "article_detail_share_success", post.opt("id").toString(), post.optString("title", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collapses the sheet first, then shares with a 100x100 thumbnail of the cover image. If the
     * download fails, or there is no image, the share goes ahead with a null bitmap.
     */
    private void sharePostOnWechat(boolean wechatChat) {
        postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        try {
            if (post.has("img"))
                appController.imageLoader.downloadBitmapImageCustomUrl(post.getString("img"), 100, 100,
                        bitmap -> share(wechatChat, bitmap),
                        () -> share(wechatChat, null));
            else {
                share(wechatChat, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Ignore back presses shortly after opening with a transferred player
        if (transferPlayerID != null && System.currentTimeMillis() - createTime < 1000) {
            return;
        }
        try {
            // While the full or mini screen is showing, canGoBack closes it and returns false, so
            // a back press only leaves that mode. If the player can be handed back, the activity
            // finishes without the slide animation; otherwise it finishes with the left_to_right /
            // right_to_left transition.
            if (canGoBack())
                if (onTransferBack())
                    super.onBackPressed();
                else {
                    super.onBackPressed();
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies only to a transferred player whose centre item is key 0. It hands that item's media
     * player back and returns true, and returns false when there is no item at key 0 or
     * canTransferVideo refuses.
     */
    public boolean onTransferBack() {
        if (transferPlayerID != null && currentCenterItem != null && currentCenterItem == 0) {
            VideoPlayer.VideoItem item = videoItems.get(currentCenterItem);
            if (item != null && item.canTransferVideo()) {
                item.transferMediaPlayer();
                return true;
            }
        }
        return false;
    }


    /**
     * Each of the three steps has its own try, so a failure closing the full screen still lets the
     * mini screen close and the items stop.
     */
    public void stopPlayingAllItems() {
        try {

            //Make sure full screen player returns to grid and fulscreen player is detached.
            if (exitFullScreen != null) {
                exitFullScreen.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            //Make sure mini player returns to grid and mini player is detached.
            if (exitMiniScreen != null) {
                exitMiniScreen.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            for (int i = 0; i < videoItems.size(); i++) {
                int key = videoItems.keyAt(i);
                VideoPlayer.VideoItem value = videoItems.get(key);
                // Reads values through keyAt and get. A null value would throw here and stop the
                // remaining items, though that is caught and printed.
                value.stopVideo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // This guard means only the first onStop after the screen was shown does any work.
            if (!activityIsSeenByUser) {
                return;
            }
            // Clearing the flag before resetCanPlayVideo makes canPlayVideo false, which
            // VideoPlayer reads through canPlayVideo().
            activityIsSeenByUser = false;
            resetCanPlayVideo();
            stopPlayingAllItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Order matters here: the visibility flag is set first, then canPlayVideo is
            // recomputed, then items play with the new value. setOrgData refreshes the
            // organisation header each time the screen comes back.
            activityIsSeenByUser = true;
            resetCanPlayVideo();
            tryPlayingAllVideoItems();
            setOrgData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * There are three paths. When playback is not allowed, only a transferred player matching a
     * bound post keeps going. With no transferred player, the centre item plays and the others
     * only prepare. With a transferred player, it is used if its id matches this screen's
     * transferPlayerID and cleared otherwise.
     */
    private void tryPlayingAllVideoItems() throws Exception {
        if (!canPlayVideo || !appController.checkIfCanAutoPlayVideo()) {
            if (recyclerViewHasFocus && appController.transferMediaPlayer != null) {
                VideoPlayer.TransferMediaPlayer transferMediaPlayer = appController.transferMediaPlayer;
                for (int i = 0; i < videoItems.size(); i++) {
                    int key = videoItems.keyAt(i);
                    VideoPlayer.VideoItem value = videoItems.get(key);
                    // Posts are matched by "id", using optInt on both sides. On a match this
                    // screen takes over the transfer id and the item continues from the
                    // handed-over player.
                    if (value.getPostJson().optInt("id") == transferMediaPlayer.videoPostJson.optInt("id")) {
                        this.transferPlayerID = transferMediaPlayer.transferPlayerID;
                        value.continuePlayingFromTransferredPlayer();
                    }
                }
                // Once at least one item exists, any player still held by the app controller is
                // released. The recursive call then finds no player and returns quickly.
                if (appController.transferMediaPlayer != null && videoItems.size() > 0)
                    clearLeakedTransferedMediaPlayer();
            }
            return;
        }
        if (appController.transferMediaPlayer == null) {
            // A null centre falls back to key 1. Example: with only key 0 bound, key 0 would then
            // prepare and not play.
            if (currentCenterItem == null) {
                currentCenterItem = 1;
            }
            for (int i = 0; i < videoItems.size(); i++) {
                int key = videoItems.keyAt(i);
                VideoPlayer.VideoItem value = videoItems.get(key);
                if (key == currentCenterItem) {
                    value.playVideo();
                } else value.prepare();
            }
        } else {

            // A transferred player that was not handed to this screen, either because there is no
            // transferPlayerID or because the ids differ, is released, and clearing calls this
            // method again for the normal path.
            if (transferPlayerID == null) {
                clearLeakedTransferedMediaPlayer();
                return;
            } else if (!transferPlayerID.equals(appController.transferMediaPlayer.transferPlayerID)) {
                clearLeakedTransferedMediaPlayer();
                return;
            }
            VideoPlayer.TransferMediaPlayer transferMediaPlayer = appController.transferMediaPlayer;

            for (int i = 0; i < videoItems.size(); i++) {
                int key = videoItems.keyAt(i);
                VideoPlayer.VideoItem value = videoItems.get(key);
                if (value.getPostJson().optInt("id") == transferMediaPlayer.videoPostJson.optInt("id"))
                    value.continuePlayingFromTransferredPlayer();
                else value.prepare();
            }
            if (appController.transferMediaPlayer != null && videoItems.size() > 0)
                clearLeakedTransferedMediaPlayer();
        }
    }

    /**
     * Stops and then releases the shared player, each step in its own try, so a player that is not
     * playing still gets released. It then nulls the reference and runs tryPlayingAllVideoItems
     * again. That second pass takes the no-transfer branch, or returns early when playback is not
     * allowed.
     */
    private void clearLeakedTransferedMediaPlayer() throws Exception {
        System.out.println("Clearing leaked media player");
        try {
            appController.transferMediaPlayer.mediaPlayer.stop();
        } catch (Exception mediaPlayerException) { //If media is not in playing state.
            try {
                mediaPlayerException.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            appController.transferMediaPlayer.mediaPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        appController.transferMediaPlayer = null;
        tryPlayingAllVideoItems();
    }

    private void resetCanPlayVideo() {
        canPlayVideo = activityIsSeenByUser && recyclerViewHasFocus;
    }

    /**
     * Returns true only when neither exit runnable is set. Full screen is closed in preference to
     * mini screen, and a single call closes at most one of them.
     */
    public boolean canGoBack() {
        if (exitFullScreen == null && exitMiniScreen == null) {
            return true;
        } else if (exitFullScreen != null) {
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

    /**
     * Fits a box of shape originalWidth:aspectRatio into the allowed area. Example: width 1080
     * needs 1080*360/702 = 553. If that is below heightAllowed, the layout becomes 1080x553 and
     * the method returns true. Otherwise the height is fixed, for example 500, and the width
     * becomes 500*702/360 = 975, and the method returns false.
     */
    private boolean applyAspectRationDimensions(View layout, int originalWidth, double aspectRatio, int widthAllowed, int heightAllowed) {
        try {
            ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
            int heightNeeded = (int) ((widthAllowed * aspectRatio) / originalWidth);
            if (heightNeeded < heightAllowed) {
                layoutParams.width = widthAllowed;
                layoutParams.height = heightNeeded;
                layout.setLayoutParams(layoutParams);
                return true;
            } else {
                layoutParams.height = heightAllowed;
                layoutParams.width = (int) ((heightAllowed * originalWidth) / aspectRatio);
                layout.setLayoutParams(layoutParams);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    @Override
    public void onFinishedPlayingItem(VideoPlayer.VideoItem videoItem) {

    }

    /**
     * The screen holds a single post, so the player sees a one-item list.
     */
    @Override
    public int getAllContentListSize() {
        return 1;
    }

    @Override
    public boolean canPlayVideo() {
        return canPlayVideo;
    }

    /**
     * May return null, which tryPlayingAllVideoItems replaces with 1.
     */
    @Override
    public Integer currentCenterItem() {
        return currentCenterItem;
    }

    @Override
    public SparseArray<VideoPlayer.VideoItem> getVideoItems() {
        return videoItems;
    }

    @Override
    public void currentCenterItem(int currentCenterItem) {
        this.currentCenterItem = currentCenterItem;
    }

    @Override
    public String transferPlayerID() {
        return transferPlayerID;
    }

    /**
     * Stores the id and returns the same value, so the caller can set it and use it in one
     * expression.
     */
    @Override
    public String transferPlayerID(String s) {
        this.transferPlayerID = s;
        return s;
    }

    /**
     * This value is never changed by the activity itself, so it stays true for the screen's
     * lifetime.
     */
    @Override
    public boolean recyclerViewHasFocus() {
        return recyclerViewHasFocus;
    }

    @Override
    public boolean activityIsSeenByUser() {
        return activityIsSeenByUser;
    }

    /**
     * VideoPlayer sets this when it opens the full screen. canGoBack and stopPlayingAllItems read
     * the same field.
     */
    @Override
    public void exitFullScreen(Runnable runnable) {
        exitFullScreen = runnable;
    }

    @Override
    public Runnable exitFullScreen() {
        return exitFullScreen;
    }

    @Override
    public void exitMiniScreen(Runnable runnable) {
        exitMiniScreen = runnable;
    }

    @Override
    public Runnable exitMiniScreen() {
        return exitMiniScreen;
    }

    @Override
    public View miniScreenView() {
        return miniScreenView;
    }

    /**
     * Views the player attaches for its mini and full screens are kept here so it can find them
     * again later.
     */
    @Override
    public void miniScreenView(View miniScreenView) {
        this.miniScreenView = miniScreenView;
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
}
