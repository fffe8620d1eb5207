/*
 * Plays feed videos inline. Each Video binds one post, held as a JSON object, to a texture player
 * view, a spinner, a mute button and an optional seek bar, and plays, pauses, stops or preloads
 * that post when asked. Most playback state lives as keys on the post JSON itself (initialised,
 * prepared, paused, paused_pos, from_listener, width, height, duration), so a post bound again
 * later picks up where those flags left it. The host implements VideoPlayingView and owns the
 * state every item consults before starting, so that only the item at the centre position plays:
 * the registry of bound items by adapter position, the centre position, and the single full-screen
 * and mini-screen views. A player can be parked on the controller as a TransferMediaPlayer and
 * taken over by whichever item binds a post whose id matches. Full screen reuses one overlay kept
 * on the host, animating a container from the inline controls' place and rotating landscape video
 * by 90 degrees.
 */
package com.bririvia.caihongyuer.Utility;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.AppWikiPlayer;
import com.bririvia.caihongyuer.UI.SharedViews.CustomSeekBar;
import com.bririvia.caihongyuer.UI.SharedViews.TextureVideoViewWithCallBack;
import com.pnikosis.materialishprogress.ProgressWheel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.json.JSONObject;

/**
 * Holds only the controller passed in; the nested types are static, so they cannot read this field
 * and each Video takes its own controller from the activity.
 */
public class VideoPlayer {
    public AppController appController;

    public VideoPlayer(AppController appController) {
        this.appController = appController;
    }

    /**
     * One instance per list view holder. Its views and listeners are fixed at construction, while
     * onBindView repeatedly attaches it to a new post and position, and onViewRecycled unloads it
     * and drops its registry entry.
     */
    public static class Video implements VideoItem{
        /**
         * Position from the latest onBindView; it is the key in the shared registry and is
         * compared with the host's centre position to decide whether this item may start.
         */
        public int lastAdapterPosition;
        /**
         * Holder width and the height ceiling given to applyAspectRationDimensions when the card
         * is sized from the post's width and height.
         */
        private int view_holder_width, imageviewMaxHeight;
        private TextureVideoViewWithCallBack player;
        /**
         * Set by a prepared listener or by taking over a transferred player, and cleared by
         * stopVideo and transferMediaPlayer; while it is null, tryStartingVideo reloads instead of
         * resuming.
         */
        private MediaPlayer mediaPlayer;
        /**
         * Player bound to the full-screen overlay's surface; when it is the same object as
         * mediaPlayer, progress is tracked on the full-screen controls instead of the inline ones.
         */
        MediaPlayer otherScreenMediaPlayer;
        private TextView video_duration;
        private View  post_media_linear_layout, post_media_layout_card, player_duration_controls_layout;
        private CustomSeekBar seekBar, fullScreenSeekBar;
        /**
         * Duration in milliseconds, from the post's duration key or, when that is 0, from the
         * player inside addPlayingTrackerDisposable; the current position is divided by it to get
         * a 0 to 1 seek bar fraction.
         */
        private float video_duration_mills = 0;
        private ProgressWheel player_view_spinner;
        private ImageView mute_or_un_mute_video;
        private AppController appController;
        private Activity activity;
        public JSONObject videoPost;// JSON video object
        private RecyclerView recyclerView;

        private Boolean canSwitchToMiniScreen;
        /**
         * When set, this runnable takes over every tap on the inline controls overlay, and the
         * default reveal or play behaviour is skipped.
         */
        private Runnable onClickControlsView = null;
        private Integer gridNumber;
        /**
         * When false, seekBar and video_duration stay null; each use is guarded by this flag or by
         * the null check at the start of addPlayingTrackerDisposable.
         */
        private final boolean hasSeekBarAndDuration;
        /**
         * Host callbacks shared by the items of one list: the centre position, the full-screen and
         * mini-screen views, the exit runnables and the transfer id.
         */
        VideoPlayingView playingViewHolder;
        /**
         * Binder returned by switchToFullScreenMode when no player was prepared yet; the next
         * prepared listener hands it the player once and clears it.
         */
        private Consumer<MediaPlayer> onOtherScreenPreparedWaiting;
        /**
         * Only whether this is null is checked: prepared listeners resize the card only while it
         * is set, and the runnable itself is never run here.
         */
        private Runnable onReceivedRealVideoDimen;

        /**
         * Receives true after full screen is entered and false once the exit animation has handed
         * playback back to the inline view.
         */
        private Consumer<Boolean> onToggleFullScreen;
        /**
         * Registry of items by adapter position, taken from the host, so any item can pause
         * whichever item sits at the current centre position.
         */
        private final SparseArray<VideoItem> videoItems;

        /**
         * Keeps the spinner and mute button in step with rendering and buffering. It is set on the
         * view here, and on the MediaPlayer itself when leaving full screen, because full screen
         * replaces the player's info listener. It returns false, so the event is not reported as
         * handled.
         */
        private MediaPlayer.OnInfoListener infoListener = (mp, what, extra) -> {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                    player_view_spinner.setVisibility(View.GONE);
                    mute_or_un_mute_video.setVisibility(View.VISIBLE);
                    break;
                }
                case MediaPlayer.MEDIA_INFO_BUFFERING_START : {
                    player_view_spinner.spin();
                    player_view_spinner.setVisibility(View.VISIBLE);
                    mute_or_un_mute_video.setVisibility(View.INVISIBLE);
                    break;
                }
                case MediaPlayer.MEDIA_INFO_BUFFERING_END :{
                    player_view_spinner.setVisibility(View.GONE);
                    mute_or_un_mute_video.setVisibility(View.VISIBLE);
                    break;
                }
            }
            return false;
        };
        /**
         * One-second progress ticker; it is disposed before each new subscription and on pause, so
         * that only one ticker updates a bar at a time.
         */
        Disposable uiUpDateDisposable;
        /**
         * Marks the post paused at position 0, so the next play goes through the resume path and
         * starts from the beginning. The list then moves on if this item is still the centre.
         */
        private MediaPlayer.OnCompletionListener onCompletionListener = mp -> {
            try {
                // Or move to next item ...
                videoPost.put("paused_pos", 0).put("paused", true);
                showPlayViews();

                player_view_spinner.stopSpinning();
                player_view_spinner.setVisibility(View.INVISIBLE);

                // Scrolls one step only while this item is the centre and its position is below
                // the host's total count; at position 4 of 10 the list scrolls to 5.
                if (recyclerView != null && playingViewHolder.currentCenterItem() != null && playingViewHolder.currentCenterItem() == lastAdapterPosition && lastAdapterPosition < playingViewHolder.getAllContentListSize()) {
                    recyclerView.smoothScrollToPosition(lastAdapterPosition + 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };

        /**
         * Looks up the card's child views, builds the inline seek bar only when requested, and
         * wires the view and player listeners once; later binds change only videoPost,
         * lastAdapterPosition and the duration.
         */
        public Video(Activity activity, View view, View post_media_linear_layout, VideoPlayingView onFinishedPlayingItem, RecyclerView recyclerView, int view_holder_width, int imageviewMaxHeight, ViewGroup fullOrMiniScreenParentView, Integer gridNumber, boolean hasSeekBarAndDuration) {
            this.post_media_layout_card = view.findViewById(R.id.post_media_layout_card);
            this.hasSeekBarAndDuration = hasSeekBarAndDuration;
            this.gridNumber = gridNumber;
            this.recyclerView = recyclerView;
            this.activity = activity;
            this.fullOrMiniScreenParentView = fullOrMiniScreenParentView;
            // The cast requires the activity's Application to be an AppController; any other
            // application class makes the constructor throw ClassCastException.
            appController = (AppController) activity.getApplication();
            this.post_media_linear_layout = post_media_linear_layout;
            playingViewHolder = onFinishedPlayingItem;
            mute_or_un_mute_video = view.findViewById(R.id.mute_or_un_mute_video);
            player = view.findViewById(R.id.player_view);
            player_view_spinner = view.findViewById(R.id.player_view_spinner);

            // Taken from the host, so every Video built with the same host shares one registry.
            videoItems = onFinishedPlayingItem.getVideoItems();
            this.view_holder_width = view_holder_width;
            this.imageviewMaxHeight = imageviewMaxHeight;

            player_view_spinner.stopSpinning();
            player_view_spinner.setVisibility(View.INVISIBLE);
            mute_or_un_mute_video.setVisibility(View.VISIBLE);

            player_duration_controls_layout = view.findViewById(R.id.player_duration_controls_layout);
            if (hasSeekBarAndDuration) {
                seekBar = new CustomSeekBar(activity, player_duration_controls_layout.findViewById(R.id.playback_seekbar_layout), player_duration_controls_layout.findViewById(R.id.playback_seekbar_layout_container), R.color.colorAccent, R.color.colorAccent);

                video_duration = view.findViewById(R.id.video_duration);
                // An alpha of 90 out of 255 leaves the duration label's background mostly
                // transparent.
                video_duration.getBackground().setAlpha(90);
            }

            player.setOnCompletionListener(onCompletionListener);
            // On a playback error only the overlay, spinner and mute button are reset; the post's
            // flags are left untouched, and true is returned to report the error as handled.
            player.setOnErrorListener((mp, what, extra) -> {
                try {
                    System.out.println("Error " + what + "   extra " + extra);
                    player_view_spinner.setVisibility(View.INVISIBLE);
                    mute_or_un_mute_video.setVisibility(View.VISIBLE);
                    showPlayViews();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            });
            // The new sound setting is persisted synchronously and applied to the held player at
            // once; with no player yet, the tap also starts playback through playVideo. Turning
            // sound on also stops the controller's audio player.
            mute_or_un_mute_video.setOnClickListener((v) -> {
                try {
                    // toggle mic behaviour, sound will automatically come on if paused and resumed
                    AppController.shouldAutomaticallyPlayVideoFeedsWithVoice = !AppController.shouldAutomaticallyPlayVideoFeedsWithVoice;

                    appController.appDataStore.putBooleanInSharedPreferenceSync("auto_play_videos_with_sound", AppController.shouldAutomaticallyPlayVideoFeedsWithVoice);

                    if (mediaPlayer == null) {
                        playVideo();
                    } else {
                        if (AppController.shouldAutomaticallyPlayVideoFeedsWithVoice) {
                            mediaPlayer.setVolume(1f, 1f);
                            appController.audioPlayer.stop();
                        } else {
                            mediaPlayer.setVolume(0.0f, 0.0f);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The icon is set outside the try, so it follows the flipped setting even if
                // applying it to the player threw.
                mute_or_un_mute_video.setImageResource(AppController.shouldAutomaticallyPlayVideoFeedsWithVoice ? R.drawable.ic_speaker_white : R.drawable.ic_mute_white);
            });

            // Pauses when the view is playing. Otherwise it pauses any other item at the centre
            // and claims the centre for this position before calling playVideo, because
            // tryStartingVideo starts only the centre item; it then scrolls the list to this item.
            Runnable playStartOrPauseAction = () -> {
                try {
                    if (player.isPlaying()) {
                        pauseVideo();
                    } else {
                        // makes other view to be paused, if any
                        if (playingViewHolder.currentCenterItem() != null && playingViewHolder.currentCenterItem() != lastAdapterPosition && videoItems.get(playingViewHolder.currentCenterItem()) != null)
                            videoItems.get(playingViewHolder.currentCenterItem()).pauseVideo();

                        playingViewHolder.currentCenterItem(lastAdapterPosition);
                        playVideo();

                        if (recyclerView != null) {
                            // Scrolls smoothly when autoplay is allowed and jumps straight to the
                            // item otherwise.
                            if (appController.checkIfCanAutoPlayVideo()) {
                                recyclerView.smoothScrollToPosition(lastAdapterPosition);
                            } else {
                                recyclerView.scrollToPosition(lastAdapterPosition);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };


            player.setOnInfoListener(infoListener);

            // The play button acts only while the controls are fully shown; on a faded overlay the
            // tap goes to the overlay's own click handler, which reveals the controls or starts
            // playback.
            player_duration_controls_layout.findViewById(R.id.playStatus).setOnClickListener(v -> {
                if (player_duration_controls_layout.getAlpha() == 1f) {
                    playStartOrPauseAction.run();
                } else {
                    player_duration_controls_layout.callOnClick();
                }
            });

            // Entering full screen needs the post's width and height to size the overlay; a post
            // without them only logs.
            player_duration_controls_layout.findViewById(R.id.open_full_screen).setOnClickListener(v -> {
                try {
                    if (videoPost.has("width") && videoPost.has("height")) {
                        // Loading starts only when there is no player and the post has neither
                        // initialised nor prepared, so a load already under way is not restarted
                        // and the returned binder can attach the player once it is prepared.
                        if (mediaPlayer == null && !videoPost.has("initialised") && !videoPost.has("prepared"))
                            initializeVideo(true);

                        // makes other view to be paused, if any
                        if (playingViewHolder.currentCenterItem() != null && playingViewHolder.currentCenterItem() != lastAdapterPosition && videoItems.get(playingViewHolder.currentCenterItem()) != null)
                            videoItems.get(playingViewHolder.currentCenterItem()).pauseVideo();

                        playingViewHolder.currentCenterItem(lastAdapterPosition);
                        // The runnable passed here runs after the exit animation. It points the
                        // player back at the inline surface, restores the inline completion and
                        // info listeners that full screen replaced, moves progress tracking back
                        // to the inline bar and schedules the inline fade.
                        onOtherScreenPreparedWaiting = switchToFullScreenMode(player_duration_controls_layout, mediaPlayer, videoPost, () -> {
                            if (mediaPlayer != null) {
                                mediaPlayer.setSurface(player.mSurface);
                                addPlayingTrackerDisposable(seekBar, video_duration, player_duration_controls_layout);

                                mediaPlayer.setOnInfoListener(infoListener);
                                mediaPlayer.setOnCompletionListener(onCompletionListener);

                                if (mediaPlayer.isPlaying()) {
                                    hidePlayViews();
                                } else
                                    showPlayViews();
                            }
                            onOtherScreenPreparedWaiting = null;

                            player.setOnInfoListener(infoListener);
                            player.setOnCompletionListener(onCompletionListener);

                            hideDurationControls();

                            if (onToggleFullScreen != null) {
                                try {
                                    onToggleFullScreen.accept(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, videoPost, (bar) -> {
                            addPlayingTrackerDisposable(bar, playingViewHolder.full_screen_video_duration(), playingViewHolder.full_screen_player_duration_controls_layout());
                        });

                        // With a player present, tracking moves to the full-screen bar now instead
                        // of waiting for the animation to end.
                        if (mediaPlayer != null)
                            addPlayingTrackerDisposable(fullScreenSeekBar, playingViewHolder.full_screen_video_duration(), playingViewHolder.full_screen_player_duration_controls_layout());

                        // The click handler is installed again on each entry because the
                        // full-screen view belongs to the host and is reused by whichever item
                        // opens it.
                        playingViewHolder.full_screen_player_duration_controls_layout().setOnClickListener((v1) -> {
                            if (playingViewHolder.full_screen_player_duration_controls_layout().getAlpha() < 1f) {
                                playingViewHolder.full_screen_player_duration_controls_layout().animate().alpha(1f).setDuration(400).start();
                            }

                            hideDurationControls();
                        });

                        if (playingViewHolder.full_screen_player_duration_controls_layout().getAlpha() < 1f) {
                            playingViewHolder.full_screen_player_duration_controls_layout().animate().alpha(1f).setDuration(400).start();
                        }

                        // The fade is scheduled only when a player exists; hideDurationControls
                        // then picks the full-screen controls only if otherScreenMediaPlayer is
                        // this item's player.
                        if (mediaPlayer != null) {
                            hideDurationControls();
                        }

                        if (onToggleFullScreen != null) {
                            try {
                                onToggleFullScreen.accept(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        System.out.println("Video has no width or height " + videoPost);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // While the view is playing, a tap reveals the controls and schedules their fade;
            // while it is not playing, the tap plays or pauses through the shared action.
            player_duration_controls_layout.setOnClickListener(v -> {
                if (onClickControlsView == null) {

                    if (player.isPlaying()) {
                        if (player_duration_controls_layout.getAlpha() < 1f)
                            player_duration_controls_layout.animate().alpha(1f).setDuration(400).start();

                        hideDurationControls();
                    } else {
                        playStartOrPauseAction.run();
                    }

                } else onClickControlsView.run();
            });

            // Works with the destroyed callback below. A surface lost during playback pauses the
            // video and marks the post with from_listener, and only a pause marked that way
            // resumes when the surface returns, so a pause made by the user stays paused.
            player.addAnotherSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    try {
                        // if the player was paused by the surface being destroyed, resume it
                        if (!player.isPlaying() && videoPost.has("paused") && videoPost.getBoolean("paused") && videoPost.has("from_listener") && videoPost.getBoolean("from_listener")) {
                            playVideo();
                            // The marker is removed once playback resumes, so a later surface
                            // change does not start the video again.
                            videoPost.remove("from_listener");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    try {
                        if (player.isPlaying()) {
                            pauseVideo();
                            // Set after pauseVideo, which itself removes from_listener, so the
                            // marker survives this particular pause.
                            videoPost.put("from_listener", true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }

        /**
         * Schedules a fade-out of the controls on show: the mini-screen controls while the mini
         * screen is visible, the full-screen controls when this item's player is the one bound to
         * full screen, and otherwise the inline controls.
         */
        private void hideDurationControls() {

            View controls;

            // check if mini screen is displayed
            if (playingViewHolder.miniScreenView() != null && playingViewHolder.miniScreenView().getVisibility() == View.VISIBLE) {
                controls = playingViewHolder.mini_screen_player_controls_layout();
            } else {
                // check if full screen is showing,
                // only if this is the video item bound to that fullscreen hole
                if (this.otherScreenMediaPlayer != null && otherScreenMediaPlayer == mediaPlayer) {
                    controls = playingViewHolder.full_screen_player_duration_controls_layout();
                } else {
                    controls = player_duration_controls_layout;
                }
            }

            // fade the controls out after 3 seconds unless they were tagged again meanwhile
            Long now = System.currentTimeMillis();
            // Each call stores a new boxed time as the tag. The delayed check compares references,
            // so a newer call, or clearing the tag as stopVideo does for the inline controls,
            // cancels this fade; controls whose alpha is below 1 are left alone.
            controls.setTag(now);

            View tagged = controls;

            // new Handler() uses the calling thread's Looper, so this must be called on a thread
            // that has one; the fade then runs on that same thread after 3000 ms.
            new Handler().postDelayed(() -> {
                if (tagged.getTag() != null && tagged.getAlpha() == 1f && now == (Long) tagged.getTag()) {
                    tagged.setTag(null);
                    tagged.animate().alpha(0f).setDuration(400).start();
                }
            }, 3000);
        }

        /**
         * Attaches the holder to a post and position. It copies img_w and img_h into width and
         * height when the post lacks them, registers this item, sizes the card, and then either
         * schedules an autoplay preload or takes over a transferred player that holds this post.
         */
        public void onBindView(int position, JSONObject videoPost) {
            try {
                this.videoPost = videoPost;
                lastAdapterPosition = position;
                // A missing duration leaves 0, which addPlayingTrackerDisposable later replaces
                // with the player's duration.
                video_duration_mills = (videoPost.has("duration") ? videoPost.getInt("duration") : 0);

                if (!videoPost.has("width") && videoPost.has("img_w") && videoPost.has("img_h")) {
                    videoPost.put("width", videoPost.getInt("img_w"));
                    videoPost.put("height", videoPost.getInt("img_h"));
                }
                // Registering here lets the delayed load below make sure this item is still the
                // one at this position after 400 ms; if the slot changed meanwhile, nothing is
                // loaded.
                videoItems.put(position, this);

                if (videoPost.has("width") && videoPost.has("height")) {
                    refreshPlayerViewDimensions();
                } else {
                    // Without dimensions the controls overlay is hidden, except when the activity
                    // is an AppWikiPlayer.
                    if (!(activity instanceof AppWikiPlayer))
                        player_duration_controls_layout.setVisibility(View.INVISIBLE);
                }

                if (gridNumber != null && gridNumber > 1 && hasSeekBarAndDuration) {
                    seekBar.refreshCoordinates();
                }

                mute_or_un_mute_video.setImageResource(AppController.shouldAutomaticallyPlayVideoFeedsWithVoice ? R.drawable.ic_speaker_white : R.drawable.ic_mute_white);

                // Preloading is scheduled only when no player is parked on the controller, and
                // only if autoplay is allowed; the load starts playback only if this position is
                // already the centre and otherwise just prepares.
                if (appController.transferMediaPlayer == null) {
                    if (appController.checkIfCanAutoPlayVideo()) {
                        new Handler().postDelayed(() -> {
                            try {
                                if (videoItems.get(position) != null && videoItems.get(position) == this && !this.videoPost.has("initialised"))
                                    initializeVideo(playingViewHolder.currentCenterItem() != null && playingViewHolder.currentCenterItem() == position);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }, 400);
                    }
                } else {
                    if (checkIfThisItemIsTransferred()) {
                        continuePlayingFromTransferredPlayer();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sizes the card to the post's aspect ratio. When the result spans the full holder width,
         * the width becomes MATCH_PARENT so the card follows its parent instead of a fixed pixel
         * count. Example: a 1080 wide holder with a 1200 height limit and a 1920x1080 video gives
         * 1080x607, so the width switches to MATCH_PARENT.
         */
        private void refreshPlayerViewDimensions() {
            try {
                applyAspectRationDimensions(post_media_layout_card, videoPost.getInt("width"), videoPost.getInt("height"), view_holder_width, imageviewMaxHeight);
                player_duration_controls_layout.setVisibility(View.VISIBLE);

                if (post_media_layout_card.getLayoutParams().width == view_holder_width) {
                    ViewGroup.LayoutParams layoutParams = post_media_layout_card.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    post_media_layout_card.setLayoutParams(layoutParams);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * True only when the host has a transfer id, a player is parked on the controller, and
         * this post's id equals the parked post's post_id; optInt yields 0 for a missing key.
         */
        public boolean checkIfThisItemIsTransferred() {
            return playingViewHolder.transferPlayerID() != null && videoPost != null && appController.transferMediaPlayer != null && (videoPost.optInt("id") == appController.transferMediaPlayer.videoPostJson.optInt("post_id"));
        }

        /**
         * Steps the post through its loading flags. A fresh post, flagged neither initialised nor
         * prepared, gets its URI, is flagged initialised and waits for the prepared listener. Any
         * other post loses the initialised flag: a prepared one is started from its buffer, or
         * reloaded when no player is held, and one still loading only gets a new prepared listener
         * over the load in progress.
         */
        private void initializeVideo(boolean startWhenPrepared) throws Exception {
            if (!videoPost.has("initialised") && !videoPost.has("prepared")) {
                player.setVideoURI(getVideoUri());

                // The audio focus request follows the sound setting as it stands when loading
                // begins.
                if (AppController.shouldAutomaticallyPlayVideoFeedsWithVoice) {
                    player.setShouldRequestAudioFocus(true);
                } else {
                    player.setShouldRequestAudioFocus(false);
                }

                // Set before preparation completes, so a second call while loading takes the else
                // branch rather than setting the URI again.
                videoPost.put("initialised", true);
                player_view_spinner.spin();
                player_view_spinner.setVisibility(View.VISIBLE);
                mute_or_un_mute_video.setVisibility(View.INVISIBLE);

                // On preparation the player is kept, the real dimensions replace the stored ones,
                // the volume follows the sound setting and a waiting full-screen binder receives
                // the player. Then it either starts, or marks the post prepared and seeks to any
                // saved position so that a later play resumes there.
                player.setOnPreparedListener(mediaPlayer -> {
                    try {
                        player_view_spinner.stopSpinning();
                        player_view_spinner.setVisibility(View.INVISIBLE);
                        mute_or_un_mute_video.setVisibility(View.VISIBLE);
                        this.mediaPlayer = mediaPlayer;
                        // take the real video dimensions from the prepared player
                        if (mediaPlayer.getVideoHeight() > 0) {
                            int oldVideoWidth = videoPost.optInt("width", 0);
                            videoPost.put("width", mediaPlayer.getVideoWidth());
                            videoPost.put("height", mediaPlayer.getVideoHeight());

                            // The card is resized only for a width change above 50 pixels while
                            // onReceivedRealVideoDimen is set: a stored 1280 against a real 1920
                            // resizes, a stored 1900 against 1920 does not.
                            if (Math.abs(oldVideoWidth - mediaPlayer.getVideoWidth()) > 50 && onReceivedRealVideoDimen != null) {
                                refreshPlayerViewDimensions();
                            }
                        }

                        mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);

                        if (AppController.shouldAutomaticallyPlayVideoFeedsWithVoice) {
                            mediaPlayer.setVolume(1f, 1f);
                            appController.audioPlayer.stop();
                        } else {
                            mediaPlayer.setVolume(0.0f, 0.0f);
                        }

                        if (onOtherScreenPreparedWaiting != null) {
                            onOtherScreenPreparedWaiting.accept(mediaPlayer);
                            onOtherScreenPreparedWaiting = null;
                        }

                        if (startWhenPrepared) {
                            tryStartingVideo(() -> {
                            });
                        } else {
                            // The prepared flag is what lets a later playVideo take the buffered
                            // path in initializeVideo's second branch instead of loading again.
                            videoPost.put("prepared", true);

                            if (videoPost.has("paused_pos"))
                                player.seekTo(videoPost.getInt("paused_pos"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } else {
                videoPost.remove("initialised");
                // if buffered, then pull it out and start when can

                if (videoPost.has("prepared") && videoPost.getBoolean("prepared")) {
                    videoPost.remove("prepared");
                    // try starting what is in buffers...
                    if (mediaPlayer == null) {
                        // Both initialised and prepared were just removed, so this recursive call
                        // takes the fresh branch and loads from scratch.
                        initializeVideo(true);
                    } else {
                        tryStartingVideo(() -> {
                            hidePlayViews();
                        });
                    }
                } else {
                    // The load is still pending. The spinner is shown again and the prepared
                    // listener replaced, so the preparation now follows this call's
                    // startWhenPrepared value.
                    player_view_spinner.spin();
                    player_view_spinner.setVisibility(View.VISIBLE);
                    mute_or_un_mute_video.setVisibility(View.INVISIBLE);

                    player.setOnPreparedListener(mediaPlayer -> {
                        this.mediaPlayer = mediaPlayer;
                        try {
                            // take the real video dimensions from the prepared player
                            if (mediaPlayer.getVideoHeight() > 0) {
                                int oldVideoWidth = videoPost.optInt("width", 0);
                                videoPost.put("width", mediaPlayer.getVideoWidth());
                                videoPost.put("height", mediaPlayer.getVideoHeight());

                                if (Math.abs(oldVideoWidth - mediaPlayer.getVideoWidth()) > 50 && onReceivedRealVideoDimen != null) {
                                    refreshPlayerViewDimensions();
                                }
                            }

                            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                            player_view_spinner.stopSpinning();
                            player_view_spinner.setVisibility(View.INVISIBLE);
                            mute_or_un_mute_video.setVisibility(View.VISIBLE);

                            if (AppController.shouldAutomaticallyPlayVideoFeedsWithVoice) {
                                mediaPlayer.setVolume(1f, 1f);
                                appController.audioPlayer.stop();
                            } else {
                                mediaPlayer.setVolume(0.0f, 0.0f);
                            }

                            if (onOtherScreenPreparedWaiting != null) {
                                onOtherScreenPreparedWaiting.accept(mediaPlayer);
                                onOtherScreenPreparedWaiting = null;
                            }

                            if (startWhenPrepared) {
                                tryStartingVideo(() -> {
                                });
                            } else {
                                // Unlike the fresh branch, this listener does not seek to
                                // paused_pos when only preparing; tryStartingVideo seeks to it
                                // when playback starts.
                                videoPost.put("prepared", true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        }

        /**
         * Uses the video key when present and file otherwise; when the controller has a proxy, the
         * URL is rewritten through it before parsing.
         */
        private Uri getVideoUri() {
            String url = videoPost.has("video") ? videoPost.optString("video") : videoPost.optString("file");
            if (appController.getProxy() == null) {
                return Uri.parse(url);
            } else {
                return Uri.parse(appController.getProxy().getProxyUrl(url));
            }
        }

        /**
         * Binds a seek bar, a time label and a controls view to the held player. It draws the
         * current progress, wires seeking, and starts a ticker that refreshes both every second
         * while the view reports playing. An IllegalStateException, which MediaPlayer throws when
         * called in a state that does not allow the call, restarts loading.
         */
        private void addPlayingTrackerDisposable(CustomSeekBar bar, TextView view, View view1) {
            if (bar == null || view == null)
                return;

            try {
                if (video_duration_mills == 0) {
                    video_duration_mills = mediaPlayer.getDuration();
                }

                if (mediaPlayer == null)
                    return;

                if (uiUpDateDisposable != null)
                    uiUpDateDisposable.dispose();

                // Progress is a fraction; 30000 ms into a 120000 ms video sets the bar to 0.25.
                bar.setProgress((float) mediaPlayer.getCurrentPosition() / video_duration_mills);
                // The label reads current and total time, both formatted by the controller's
                // getTime.
                view.setText(appController.getTime(mediaPlayer.getCurrentPosition()) + " / " + appController.getTime((long) video_duration_mills));

                // The callback returns whether the seek was taken. It seeks only while the
                // controls view is fully shown; on a faded overlay it only brings the overlay
                // back. A seek made while the play overlay is showing also claims the centre and
                // pauses the previous centre item.
                bar.onSeekBarSeeked((seekPosition) -> {
                    boolean shouldContinuePlaying = false;
                    try {
                        shouldContinuePlaying = view1.getAlpha() == 1f;

                        if (shouldContinuePlaying) {
                            player.pause();
                            player.seekTo(seekPosition);
                            player.start();

                            view.setText(appController.getTime(mediaPlayer.getCurrentPosition()) + " / " + appController.getTime((long) video_duration_mills));

                            if (post_media_linear_layout.getAlpha() == 1f) {
                                Integer centerItem = playingViewHolder.currentCenterItem();
                                hidePlayViews();

                                if (centerItem != null && centerItem != lastAdapterPosition && videoItems.get(centerItem) != null)
                                    videoItems.get(centerItem).pauseVideo();

                                playingViewHolder.currentCenterItem(lastAdapterPosition);

                                view1.animate().alpha(1f).setDuration(400).start();
                                hideDurationControls();
                            }

                            // A position below 0, or more than 100 ms past the end, makes the bar
                            // recompute its coordinates; for a 60000 ms video, 60101 triggers this
                            // and 60100 does not.
                            if (seekPosition < 0 || (seekPosition > (video_duration_mills + 100))) {
                                // the position is out of range, so refresh the bar coordinates
                                bar.refreshCoordinates();
                            }
                        } else {
                            view1.animate().alpha(1f).start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The fade is rescheduled whether the seek succeeded, was refused or
                        // threw.
                        hideDurationControls();
                    }
                    return shouldContinuePlaying;
                }, video_duration_mills);

                if (uiUpDateDisposable != null)
                    uiUpDateDisposable.dispose();

                // The interval ticks every 1000 ms on the io scheduler, and each tick is delivered
                // on the main thread, where the views can be updated; ticks while the view is not
                // playing change nothing.
                uiUpDateDisposable = Observable.interval(1000, 1000, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
                    try {
                        if (player.isPlaying()) {
                            bar.setProgress((float) player.getCurrentPosition() / video_duration_mills);
                            view.setText(appController.getTime(player.getCurrentPosition()) + " / " + appController.getTime((long) video_duration_mills));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, Throwable::printStackTrace);
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof IllegalStateException) {
                    try {
                        initializeVideo(true);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

        /**
         * Resumes a post flagged paused through tryStartingVideo, which clears the flag once
         * playback runs. Any other post goes through initializeVideo(true). Nothing happens when
         * both the view and the held player already report playing.
         */
        public void playVideo() {
            try {
                // already playing, nothing to do
                if (player.isPlaying() && mediaPlayer != null && mediaPlayer.isPlaying()) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (videoPost.has("paused") && videoPost.getBoolean("paused")) {
                    // first check if resumable
                    tryStartingVideo(() -> {
                        videoPost.remove("paused");
                    });
                } else {
                    // reload and started
                    initializeVideo(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Starts only when the host allows playback and this item is the centre; otherwise the
         * item is paused if the list lacks focus, or stopped if the activity is not seen. With no
         * held player it clears the flags and reloads. With one, it records the duration, seeks to
         * any saved position, starts, attaches tracking to the surface in view, applies the volume
         * and hides the overlay.
         */
        private void tryStartingVideo(Action mediaStartedOrPlaying) {
            try {
                if (playingViewHolder.canPlayVideo() && playingViewHolder.currentCenterItem() != null && playingViewHolder.currentCenterItem() == lastAdapterPosition) {
                    // if buffered, then pull it out and start when can
                    if (mediaPlayer == null) {
                        videoPost.remove("paused");
                        videoPost.remove("prepared");
                        videoPost.remove("initialised");
                        showPlayViews();
                        initializeVideo(true);
                    } else {

                        // The duration is stored on the post once, so a later bind of the same
                        // post reads it without asking a player.
                        if (!videoPost.has("duration")) {
                            try {
                                videoPost.put("duration", mediaPlayer.getDuration());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // An already playing player needs only the callback; seeking and starting
                        // are skipped.
                        try {
                            if (mediaPlayer.isPlaying()) {
                                mediaStartedOrPlaying.run();
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (videoPost.has("paused_pos"))
                            player.seekTo(videoPost.getInt("paused_pos"));

                        player.start();

                        // With the mini screen visible no tracker is attached here. Otherwise
                        // tracking goes to full screen only when this item's player is the one
                        // bound there, and if a different player holds full screen, full screen is
                        // closed first.
                        if (playingViewHolder.miniScreenView() == null || playingViewHolder.miniScreenView().getVisibility() != View.VISIBLE) {
                            if (otherScreenMediaPlayer == null) {
                                addPlayingTrackerDisposable(seekBar, video_duration, player_duration_controls_layout);
                            } else {
                                if (otherScreenMediaPlayer == mediaPlayer)
                                    addPlayingTrackerDisposable(fullScreenSeekBar, playingViewHolder.full_screen_video_duration(), playingViewHolder.full_screen_player_duration_controls_layout());
                                else {

                                    if (playingViewHolder.exitFullScreen() != null) {
                                        playingViewHolder.exitFullScreen().run();// reset fullscreen view
                                    }

                                    addPlayingTrackerDisposable(seekBar, video_duration, player_duration_controls_layout);
                                }
                            }

                        }

                        mediaStartedOrPlaying.run();

                        if (AppController.shouldAutomaticallyPlayVideoFeedsWithVoice) {
                            mediaPlayer.setVolume(1f, 1f);
                            appController.audioPlayer.stop();
                            mute_or_un_mute_video.setImageResource(R.drawable.ic_speaker_white);
                        } else {
                            mediaPlayer.setVolume(0.0f, 0.0f);
                            mute_or_un_mute_video.setImageResource(R.drawable.ic_mute_white);
                        }

                        hidePlayViews();

                        // The saved position is used once and then removed, so the next resume
                        // does not jump back to it.
                        if (videoPost.has("paused_pos"))
                            videoPost.remove("paused_pos");

                    }
                } else {
                    if (!playingViewHolder.recyclerViewHasFocus()) {
                        pauseVideo();
                    } else if (!playingViewHolder.activityIsSeenByUser()) {
                        stopVideo();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                // The recovery path runs when the view is not playing or the player was in a
                // disallowed state. It clears every loading flag, stops the view's playback,
                // resets its URI and loads from scratch with the play overlay showing.
                if (!player.isPlaying() || e instanceof IllegalStateException) {
                    try {
                        videoPost.remove("paused");
                        videoPost.remove("prepared");
                        videoPost.remove("initialised");
                        videoPost.remove("from_listener");
                        player.stopPlayback();
                        player.setVideoURI(null);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    try {
                        showPlayViews();
                        initializeVideo(true);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                }
            }
        }

        /**
         * Stops the ticker, shows the play overlay and, if the view is playing, saves the position
         * and sets paused before pausing, so playVideo takes the resume path. If the view is not
         * playing, only the initialised flag is dropped, so the next play reloads.
         */
        public void pauseVideo() {
            if (uiUpDateDisposable != null) {
                uiUpDateDisposable.dispose();
                uiUpDateDisposable = null;
            }

            showPlayViews();

            try {
                if (player.isPlaying()) {
                    // savePlayProgress
                    if (player.getCurrentPosition() > 0)
                        videoPost.put("paused_pos", player.getCurrentPosition());

                    videoPost.put("paused", true);

                    //set to isPaused
                    player.pause();
                } else if (videoPost.has("initialised")) {
                    videoPost.remove("initialised");
                }

                player_view_spinner.stopSpinning();
                player_view_spinner.setVisibility(View.INVISIBLE);
                mute_or_un_mute_video.setVisibility(View.VISIBLE);
                videoPost.remove("from_listener");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Unloads completely. It pauses first so the position is saved, stops the view's playback
         * and clears its URI, resets the inline bar, and clears the held player, the pending
         * full-screen binder and the full-screen player; paused_pos stays on the post.
         */
        public void stopVideo() {
            try {
                if (videoPost.has("initialised"))
                    videoPost.remove("initialised");

                pauseVideo();

                player.stopPlayback();
                player.setVideoURI(null);

                if (hasSeekBarAndDuration)
                    seekBar.reset();

                // clears the post from transfer trials
                if (appController.transferMediaPlayer == null || appController.transferMediaPlayer.videoPostJson != videoPost) {
                    videoPost.remove("paused");
                }

                videoPost.remove("prepared");
                mediaPlayer = null;

                player_view_spinner.stopSpinning();
                player_view_spinner.setVisibility(View.INVISIBLE);
                mute_or_un_mute_video.setVisibility(View.VISIBLE);
                player_duration_controls_layout.setTag(null);// remove scheduled fade outs
                onOtherScreenPreparedWaiting = null;// prevent uninitialised player from exiting fullscreen when prepared
                otherScreenMediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Loads without starting; the prepared listener then flags the post prepared, so a later
         * playVideo starts from the buffer.
         */
        public void prepare() {
            try {
                initializeVideo(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Parks the view's current player on the controller for another screen. It records whether
         * the player was playing, loading (spinner visible) or paused, stops and releases any
         * player parked earlier, reuses the host's transfer id or gets a new one, and drops this
         * item's reference to the player.
         */
        public void transferMediaPlayer() {
            try {

                MediaPlayer oldMedia = player.getTransferedPlayer();
                if (oldMedia != null) {
                    // Playing wins over loading; a player that is not playing counts as loading
                    // only while the spinner is visible.
                    int state = oldMedia.isPlaying() ? TransferMediaPlayer.STATE_PLAYING : (player_view_spinner.getVisibility() == View.VISIBLE ? TransferMediaPlayer.STATE_LOADING : TransferMediaPlayer.STATE_PAUSED);
                    // dispose the old one to prevent excessive resource wastage and battery suck

                    if (appController.transferMediaPlayer != null) {
                        try {
                            appController.transferMediaPlayer.mediaPlayer.stop();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            appController.transferMediaPlayer.mediaPlayer.release();
                            appController.transferMediaPlayer.mediaPlayer = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The host's current transfer id is passed on; a null id makes the constructor
                    // generate a new UUID, which is then stored back on the host.
                    appController.transferMediaPlayer = new TransferMediaPlayer(oldMedia, videoPost, playingViewHolder.transferPlayerID(), state);

                    // set new ID
                    playingViewHolder.transferPlayerID(appController.transferMediaPlayer.transferPlayerID);
                }

                if (uiUpDateDisposable != null)
                    uiUpDateDisposable.dispose();

                mediaPlayer = null;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Takes over the parked player. It releases any player of its own, adopts the parked
         * player and its post JSON, claims the centre and restores the interface for the recorded
         * state; a loading player gets a prepared listener that starts it. On failure the parked
         * player is stopped and released and the item loads again, and in both cases the parking
         * slot is emptied at the end.
         */
        public void continuePlayingFromTransferredPlayer() {
            try {
                // stop the waiting video
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                mediaPlayer = appController.transferMediaPlayer.mediaPlayer;
                // The post object itself is replaced by the transferred one, so flags such as
                // paused_pos set on the other screen carry over.
                videoPost = appController.transferMediaPlayer.videoPostJson;

                player.acceptTransferedPlayer(getVideoUri(), mediaPlayer);

                playingViewHolder.currentCenterItem(lastAdapterPosition);

                int playerState = appController.transferMediaPlayer.playerState;
                // assign muted or unmuted instance ...
                if (AppController.shouldAutomaticallyPlayVideoFeedsWithVoice) {
                    mute_or_un_mute_video.setImageResource(R.drawable.ic_speaker_white);
                } else {
                    mute_or_un_mute_video.setImageResource(R.drawable.ic_mute_white);
                }

                // visualise correct state
                if (playerState == TransferMediaPlayer.STATE_PLAYING) {
                    //full playing
                    post_media_linear_layout.setAlpha(0f);
                    player_view_spinner.stopSpinning();
                    player_view_spinner.setVisibility(View.INVISIBLE);
                    mute_or_un_mute_video.setVisibility(View.VISIBLE);
                    //initialize ui
                    addPlayingTrackerDisposable(seekBar, video_duration, player_duration_controls_layout);
                } else if (playerState == TransferMediaPlayer.STATE_PAUSED) {
                    //full paused
                    post_media_linear_layout.setAlpha(1f);
                    player_duration_controls_layout.setAlpha(0f);
                    player_view_spinner.stopSpinning();
                    player_view_spinner.setVisibility(View.INVISIBLE);
                    mute_or_un_mute_video.setVisibility(View.VISIBLE);
                } else if (playerState == TransferMediaPlayer.STATE_LOADING) {
                    post_media_linear_layout.setAlpha(1f);
                    player_view_spinner.spin();
                    player_view_spinner.setVisibility(View.VISIBLE);
                    mute_or_un_mute_video.setVisibility(View.INVISIBLE);

                    player.setOnPreparedListener(mediaPlayer -> {
                        this.mediaPlayer = mediaPlayer;

                        try {
                            player_view_spinner.stopSpinning();
                            player_view_spinner.setVisibility(View.INVISIBLE);
                            mute_or_un_mute_video.setVisibility(View.VISIBLE);
                            hidePlayViews();

                            // take the real video dimensions from the prepared player
                            if (mediaPlayer.getVideoHeight() > 0) {
                                int oldVideoWidth = videoPost.optInt("width", 0);
                                videoPost.put("width", mediaPlayer.getVideoWidth());
                                videoPost.put("height", mediaPlayer.getVideoHeight());

                                if (Math.abs(oldVideoWidth - mediaPlayer.getVideoWidth()) > 50 && onReceivedRealVideoDimen != null) {
                                    refreshPlayerViewDimensions();
                                }
                            }

                            if (videoPost.has("paused_pos"))
                                player.seekTo(videoPost.getInt("paused_pos"));

                            player.start();

                            if (AppController.shouldAutomaticallyPlayVideoFeedsWithVoice) {
                                mediaPlayer.setVolume(1f, 1f);
                                appController.audioPlayer.stop();
                            } else {
                                mediaPlayer.setVolume(0.0f, 0.0f);
                            }

                            if (onOtherScreenPreparedWaiting != null) {
                                onOtherScreenPreparedWaiting.accept(mediaPlayer);
                                onOtherScreenPreparedWaiting = null;
                            }

                            addPlayingTrackerDisposable(seekBar, video_duration, player_duration_controls_layout);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();

                // clear transferred media player if anything went wrong
                try {
                    appController.transferMediaPlayer.mediaPlayer.stop();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                try {
                    appController.transferMediaPlayer.mediaPlayer.release();
                    mediaPlayer = null;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // play max buffer video then
                mediaPlayer = null;
                playVideo();
            }
            // so that old isnt rerun
            System.out.println("Accepting post .... ");
            appController.transferMediaPlayer = null;
        }

        public JSONObject getPostJson() {
            return videoPost;
        }

        public boolean canTransferVideo() {
            return player.canTransferPlayer();
        }

        /**
         * Fades the play overlay in and the controls out, each only when not already at its target
         * alpha, so repeated calls do not restart the animations.
         */
        private void showPlayViews() {
            if (post_media_linear_layout.getAlpha() < 1f)
                post_media_linear_layout.animate().alpha(1f).setDuration(400).start();

            if (player_duration_controls_layout.getAlpha() > 0f) {
                player_duration_controls_layout.animate().alpha(0f).setDuration(400).start();
            }
        }

        /**
         * Fades the play overlay out and clears the spinner; the controls layout is left as it is.
         */
        private void hidePlayViews() {
            if (post_media_linear_layout.getAlpha() > 0f)
                post_media_linear_layout.animate().alpha(0f).setDuration(400).start();

            player_view_spinner.stopSpinning();
            player_view_spinner.setVisibility(View.INVISIBLE);
            mute_or_un_mute_video.setVisibility(View.VISIBLE);
        }

        /**
         * The registry entry is removed after stopVideo, so other items can no longer reach this
         * holder through its old position.
         */
        public void onViewRecycled() {
            try {
                onReceivedRealVideoDimen = null;
                stopVideo();
                videoItems.remove(lastAdapterPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Fits the video into maxWidth by maxHeight and returns true when the width limit governs.
         * Example: 1920x1080 into 1080 by 1200 gives 1080x607 and true; 1080x1920 into the same
         * box gives a desired height of 1920, so the height becomes 1200, the width 1080*1200/1920
         * = 675, and the result is false.
         */
        private boolean applyAspectRationDimensions(View viewObject, int videoWidth, double videoHeight, int maxWidth, int maxHeight) {
            try {
                ViewGroup.LayoutParams imageParams = viewObject.getLayoutParams();
                double desiredHeight = (videoHeight * maxWidth) / videoWidth;

                if (desiredHeight < maxHeight) {
                    imageParams.width = maxWidth;
                    imageParams.height = (int) desiredHeight;
                    viewObject.setLayoutParams(imageParams);
                    return true;
                } else {
                    imageParams.height = maxHeight;
                    imageParams.width = (int) ((videoWidth * maxHeight) / videoHeight);
                    viewObject.setLayoutParams(imageParams);
                }

                return false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Parent that receives the full-screen overlay; while it is null, switchToFullScreenMode
         * adds nothing and returns null.
         */
        private ViewGroup fullOrMiniScreenParentView;
        /**
         * Closes any open full screen and adds the overlay to the parent on first use, then
         * animates a container from the inline controls' place and size to fill the screen. It
         * stores an exit runnable on the host. It returns a binder to call with the player once
         * one is prepared, or binds the given player at once and returns null.
         */
        private Consumer<MediaPlayer> switchToFullScreenMode(View playerControlLayout, MediaPlayer mediaPlayer, JSONObject videoObject, Runnable onSwitchedBackAction, JSONObject videoFile, Consumer<CustomSeekBar> call) {
            try {
                if (playingViewHolder.exitFullScreen() != null) {
                    playingViewHolder.exitFullScreen().run();// reset fullscreen view
                }

                if (fullOrMiniScreenParentView == null)
                    return null;

                if (playingViewHolder.fullScreenView() == null) {
                    View playView = activity.getLayoutInflater().inflate(R.layout.social_feeds_video_full_screen, null);
                    playingViewHolder.fullScreenView(playView);
                    playingViewHolder.fullScreenView().setId(R.id.social_feeds_video_full_screen);

                    // Layout params are set only for RelativeLayout and CoordinatorLayout parents;
                    // any other parent keeps the view's default params.
                    if (fullOrMiniScreenParentView instanceof RelativeLayout) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        playingViewHolder.fullScreenView().setLayoutParams(lp);
                    } else if (fullOrMiniScreenParentView instanceof CoordinatorLayout) {
                        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
                        playingViewHolder.fullScreenView().setLayoutParams(lp);
                    }

                    fullOrMiniScreenParentView.addView(playingViewHolder.fullScreenView());

                    // consume clicks so they do not reach the views below
                    playingViewHolder.fullScreenView().setOnClickListener(v -> {

                    });

                    // This mute handler changes the volume of otherScreenMediaPlayer only and
                    // persists the setting just as the inline button does.
                    playingViewHolder.fullScreenView().findViewById(R.id.mute_or_un_mute_video).setOnClickListener((view) -> {
                        try {
                            // toggle mic behaviour, sound will automatically come on if paused and resumed
                            AppController.shouldAutomaticallyPlayVideoFeedsWithVoice = !AppController.shouldAutomaticallyPlayVideoFeedsWithVoice;
                            appController.appDataStore.putBooleanInSharedPreferenceSync("auto_play_videos_with_sound", AppController.shouldAutomaticallyPlayVideoFeedsWithVoice);
                            if (AppController.shouldAutomaticallyPlayVideoFeedsWithVoice) {
                                if (otherScreenMediaPlayer != null)
                                    otherScreenMediaPlayer.setVolume(1f, 1f);
                                ((ImageView) view).setImageResource(R.drawable.ic_speaker_white);
                            } else {
                                if (otherScreenMediaPlayer != null)
                                    otherScreenMediaPlayer.setVolume(0.0f, 0.0f);
                                ((ImageView) view).setImageResource(R.drawable.ic_mute_white);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                    // The first seek bar is built when the overlay is created, so a player that is
                    // already running can be tracked before the entry animation ends.
                    fullScreenSeekBar = new CustomSeekBar(true, activity, playingViewHolder.fullScreenView().findViewById(R.id.playback_seekbar_layout), playingViewHolder.fullScreenView().findViewById(R.id.playback_seekbar_layout_container), R.color.colorAccent, R.color.colorAccent);

                    playingViewHolder.fullScreenView().findViewById(R.id.close_full_screen).setOnClickListener(v -> {
                        if (playingViewHolder.exitFullScreen() != null) {
                            playingViewHolder.exitFullScreen().run();// reset fullscreen view
                        }
                    });

                    playingViewHolder.full_screen_player_duration_controls_layout(playingViewHolder.fullScreenView().findViewById(R.id.player_duration_controls_layout));
                    playingViewHolder.full_screen_video_duration(playingViewHolder.fullScreenView().findViewById(R.id.video_duration));

                    playingViewHolder.full_screen_video_duration().getBackground().setAlpha(90);
                    // Elevation of 10 dp, converted to pixels by the controller, keeps the overlay
                    // drawn above the sibling views in the parent.
                    playingViewHolder.fullScreenView().setElevation(appController.returnPixelFromDPI(10));
                }

                // replace with the correct controls for this session
                ImageView playStatus = playingViewHolder.fullScreenView().findViewById(R.id.playStatus);
                // The controls are looked up on every entry because their listeners must capture
                // this session's post and callback.
                ProgressWheel spinner = playingViewHolder.fullScreenView().findViewById(R.id.player_view_spinner);
                ImageView muteButton = playingViewHolder.fullScreenView().findViewById(R.id.mute_or_un_mute_video);

                // run the pause or resume here
                playStatus.setOnClickListener((view) -> {
                    if (otherScreenMediaPlayer != null) {
                        try {
                            if (otherScreenMediaPlayer.isPlaying()) {
                                // savePlayProgress
                                videoFile.put("paused_pos", otherScreenMediaPlayer.getCurrentPosition());
                                otherScreenMediaPlayer.pause();
                            } else {
                                otherScreenMediaPlayer.start();
                                if (videoFile.has("paused_pos")) {
                                    otherScreenMediaPlayer.seekTo(videoFile.getInt("paused_pos"));
                                    videoFile.remove("paused_pos");
                                }
                                call.accept(fullScreenSeekBar);
                            }
                            playStatus.setImageResource(otherScreenMediaPlayer.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play_ugc_video);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                int playImageName = R.drawable.ic_pause;
                // The label is reset, so an earlier session's time is not shown before tracking
                // starts.
                playingViewHolder.full_screen_video_duration().setText("00:00 / 00:00");
                // show spinner or proper image
                if (mediaPlayer == null) {
                    playStatus.setVisibility(View.INVISIBLE);
                    spinner.setVisibility(View.VISIBLE);
                    muteButton.setVisibility(View.INVISIBLE);
                    playStatus.setImageResource(R.drawable.ic_pause);
                } else {
                    playStatus.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.INVISIBLE);
                    muteButton.setVisibility(View.VISIBLE);
                    playStatus.setImageResource(mediaPlayer.isPlaying() ? playImageName : R.drawable.ic_play_ugc_video);

                    if (AppController.shouldAutomaticallyPlayVideoFeedsWithVoice) {
                        mediaPlayer.setVolume(1f, 1f);
                        muteButton.setImageResource(R.drawable.ic_speaker_white);
                    } else {
                        mediaPlayer.setVolume(0.0f, 0.0f);
                        muteButton.setImageResource(R.drawable.ic_mute_white);
                    }
                }

                // now push full screen views...
                playingViewHolder.fullScreenView().setVisibility(View.VISIBLE);

                // setup animation
                float ryd;
                float rxd;
                TextureView targetPlayerView = playingViewHolder.fullScreenView().findViewById(R.id.player_view);

                int videoHeight;
                int videoWidth = 0;
                // Dimensions come from the player when it reports a video height, and from the
                // post otherwise.
                if (mediaPlayer != null && mediaPlayer.getVideoHeight() > 0) {
                    videoHeight = mediaPlayer.getVideoHeight();
                    videoWidth = mediaPlayer.getVideoWidth();
                } else {
                    videoWidth = videoObject.getInt("width");
                    videoHeight = videoObject.getInt("height");
                }

                int finalHeightToPlayVideo = videoHeight;
                int finalWidthToPlayVideo = videoWidth;

                View rotatingView = playingViewHolder.fullScreenView().findViewById(R.id.rotating_view);

                // The animation area is the screen height minus the action bar.
                int height = DimensionManager.getScreenHeight(activity) - appController.getActionBarHeight();
                int width = DimensionManager.getScreenWidth(activity);
                int[] pTranslations = new int[2];

                playerControlLayout.getLocationInWindow(pTranslations);
                rotatingView.setRotation(0f);

                playingViewHolder.fullScreenView().setBackgroundColor(Color.TRANSPARENT);
                // The container is centred on the screen, so these offsets move it back over the
                // inline controls. Controls at x 0, 1080 wide on a 1080 wide screen give initX 0;
                // controls at y 900, 600 high, with an 1800 area and a 100 navigation bar give
                // initY = 900 - 100 - (900 - 300) = 200.
                float initX = (float) pTranslations[0] - (((float) width / 2) - ((float) playerControlLayout.getWidth() / 2));
                float initY = (float) pTranslations[1] - DimensionManager.getNavBarHeight(activity) - (((float) height / 2) - ((float) playerControlLayout.getHeight() / 2));

                rotatingView.setTranslationX(initX);
                rotatingView.setTranslationY(initY);

                Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            playingViewHolder.fullScreenView().setBackgroundColor(Color.BLACK);
                            rotatingView.animate().setListener(null);

                            // The bar is rebuilt after the animation with a flag that is true for
                            // portrait or square video, which is the case that is not rotated.
                            boolean videoIsPortrait = finalHeightToPlayVideo >= finalWidthToPlayVideo;
                            fullScreenSeekBar = new CustomSeekBar(videoIsPortrait, activity, playingViewHolder.fullScreenView().findViewById(R.id.playback_seekbar_layout), playingViewHolder.fullScreenView().findViewById(R.id.playback_seekbar_layout_container), R.color.colorAccent, R.color.colorAccent);
                            call.accept(fullScreenSeekBar);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                };

                int rotatingViewHeight;
                int rotatingViewWidth;
                // Landscape video is turned 90 degrees, so it is fitted with the screen's height
                // as its width limit. For 1920x1080 with an 1800 high area and a 1080 wide screen,
                // the target is 1800x1012, and controls 1080x607 start at a scale of 0.6 on both
                // axes.
                if (finalWidthToPlayVideo > finalHeightToPlayVideo) {
                    // landscape video is rotated by 90 degrees, so width and height swap
                    applyAspectRationDimensions(targetPlayerView, finalWidthToPlayVideo, finalHeightToPlayVideo, height, width);

                    rxd = (float) playerControlLayout.getWidth() / targetPlayerView.getLayoutParams().width;
                    ryd = (float) playerControlLayout.getHeight() / targetPlayerView.getLayoutParams().height;

                    rotatingView.setScaleX(rxd);
                    rotatingView.setScaleY(ryd);
                    rotatingView.animate().rotation(90f).translationY(0f).translationX(0f).scaleX(1f).scaleY(1f).setDuration(300).setListener(animatorListener).start();

                    rotatingViewHeight = width;
                    rotatingViewWidth = height;
                } else {
                    // Portrait and square video are fitted to the full screen height, without
                    // removing the action bar.
                    int screenHeight = DimensionManager.getScreenHeight(activity);

                    applyAspectRationDimensions(targetPlayerView, finalWidthToPlayVideo, finalHeightToPlayVideo, width, screenHeight);

                    rxd = (float) playerControlLayout.getWidth() / targetPlayerView.getLayoutParams().width;
                    ryd = (float) playerControlLayout.getHeight() / targetPlayerView.getLayoutParams().height;

                    rotatingView.setScaleX(rxd);
                    rotatingView.setScaleY(ryd);
                    rotatingView.animate().translationY(0f).translationX(0f).scaleX(1f).scaleY(1f).setDuration(300).setListener(animatorListener).start();

                    rotatingViewHeight = height;
                    rotatingViewWidth = width;
                }

                // For landscape the container's width and height are swapped, so it fills the
                // screen after the turn; the cast requires the container's parent to be a
                // FrameLayout.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rotatingView.getLayoutParams();
                layoutParams.height = rotatingViewHeight;
                layoutParams.width = rotatingViewWidth;
                rotatingView.setLayoutParams(layoutParams);

                // The exit runnable captures this entry's start offset and scale, so closing
                // animates back to the same inline place.
                playingViewHolder.exitFullScreen(() -> restoreFromFullScreen(rotatingView, initY, initX, rxd, ryd, playerControlLayout, onSwitchedBackAction, targetPlayerView));

                // binds the prepared player to the full screen surface
                Consumer<MediaPlayer> onPlayerReady = (ome) -> {
                    ome.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    this.otherScreenMediaPlayer = ome;

                    spinner.setVisibility(View.GONE);
                    muteButton.setVisibility(View.VISIBLE);
                    playStatus.setVisibility(View.VISIBLE);

                    ome.setOnCompletionListener((MediaPlayer mp) -> {
                        try {
                            videoFile.put("paused_pos", 0).put("paused", true);

                            if (playingViewHolder.exitFullScreen() != null) {
                                playingViewHolder.exitFullScreen().run();// reset fullscreen view
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    ome.setOnInfoListener((mp, what, extra) -> {
                        switch (what) {
                            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                                spinner.setVisibility(View.GONE);
                                muteButton.setVisibility(View.VISIBLE);
                                break;
                            }
                            case MediaPlayer.MEDIA_INFO_BUFFERING_START : {
                                spinner.spin();
                                spinner.setVisibility(View.VISIBLE);
                                muteButton.setVisibility(View.INVISIBLE);
                                break;
                            }
                            case MediaPlayer.MEDIA_INFO_BUFFERING_END :{
                                spinner.setVisibility(View.GONE);
                                muteButton.setVisibility(View.VISIBLE);
                                playStatus.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                        return false;
                    });
                    // if surface not yet created, wait for listener and only bind when it is available
                    // if it is already available, then bind immediately
                    if (targetPlayerView.isAvailable()) {
                        Surface mSurface = new Surface(targetPlayerView.getSurfaceTexture());
                        ome.setSurface(mSurface);
                    } else {
                        // set a listener for the interim
                        targetPlayerView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                            @Override
                            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                                try {
                                    Surface mSurface = new Surface(surface);
                                    ome.setSurface(mSurface);
                                    // The listener removes itself after the first binding, so
                                    // later surface events on the shared view do nothing.
                                    targetPlayerView.setSurfaceTextureListener(null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                                // Returning false tells TextureView not to release the
                                // SurfaceTexture itself.
                                return false;
                            }

                            @Override
                            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                            }

                            @Override
                            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                            }
                        });
                    }
                };

                // without a player yet, the caller waits until it is prepared
                if (mediaPlayer == null) {
                    return onPlayerReady;
                }
                onPlayerReady.accept(mediaPlayer);
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * When playback is allowed, it reverses the entry animation to the recorded offset and
         * scale with zero rotation; otherwise it jumps to the end state. Both paths hide the
         * overlay, run the switch-back action, clear the host's exit runnable and blank the
         * full-screen surface.
         */
        public void restoreFromFullScreen(View rotatingView, float initY, float initX, float rxd, float ryd, View playerControlLayout, Runnable onSwitchedBackAction, TextureView targetPlayerView) {

            if (playingViewHolder.canPlayVideo()) {
                playingViewHolder.fullScreenView().setBackgroundColor(Color.TRANSPARENT);
                rotatingView.animate().translationY(initY).translationX(initX).scaleX(rxd).scaleY(ryd).rotation(0f).setDuration(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        playingViewHolder.fullScreenView().setBackgroundColor(Color.TRANSPARENT);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            playingViewHolder.fullScreenView().setVisibility(View.GONE);///Careful about this since we might have animations working partially

                            // otherScreenMediaPlayer is kept only when the controls being returned
                            // to are the host's mini-screen view.
                            if (playingViewHolder.miniScreenView() == null || playingViewHolder.miniScreenView() != playerControlLayout) {
                                otherScreenMediaPlayer = null;
                            }

                            onSwitchedBackAction.run();
                            playingViewHolder.exitFullScreen(null);
                            clearSurface(new Surface(targetPlayerView.getSurfaceTexture()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
            } else {
                playingViewHolder.fullScreenView().setVisibility(View.GONE);///Careful about this since we might have animations working partially

                if (playingViewHolder.miniScreenView() == null || playingViewHolder.miniScreenView() != playerControlLayout) {
                    otherScreenMediaPlayer = null;
                }

                onSwitchedBackAction.run();
                playingViewHolder.exitFullScreen(null);
                clearSurface(new Surface(targetPlayerView.getSurfaceTexture()));
            }

        }

        public void setOnClickControlsView(Runnable clickControlView) {
            this.onClickControlsView = clickControlView;
        }

        /**
         * Returns the mini screen's layout height while it is visible, and 0 when it is hidden or
         * absent.
         */
        public int getVisibleMiniScreenHeight() {
            if (playingViewHolder.miniScreenView() != null && playingViewHolder.miniScreenView().getVisibility() == View.VISIBLE) {
                return playingViewHolder.miniScreenView().getLayoutParams().height;
            } else {
                return 0;
            }
        }

        // paints the surface black so no stale frame remains on it
        void clearSurface(Surface w) {
            try {
                // Uses a temporary GLES 2 context to draw one frame on the given Surface: it picks
                // an 8-bit RGBA config, creates a context and a window surface, clears and swaps,
                // then destroys the surface and the context and terminates the display.
                EGL10 egl10 = (EGL10) EGLContext.getEGL();
                EGLDisplay dpy = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                egl10.eglInitialize(dpy, null);

                int[] configSpec = {
                        EGL10.EGL_RED_SIZE, 8,
                        EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_ALPHA_SIZE, 8,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_NONE, 0,
                        EGL10.EGL_NONE
                };

                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfigs = new int[1];
                // Only the first matching config is requested and used.
                egl10.eglChooseConfig(dpy, configSpec, configs, configs.length, numConfigs);
                EGLConfig config = configs[0];

                int[] encContextSpec = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
                EGLContext context = egl10.eglCreateContext(dpy, config, EGL10.EGL_NO_CONTEXT, encContextSpec);

                int[] surfaceAttribs = {
                        EGL10.EGL_NONE
                };
                EGLSurface eglSurface = egl10.eglCreateWindowSurface(dpy, config, w, surfaceAttribs);
                egl10.eglMakeCurrent(dpy, eglSurface, eglSurface, context);

                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                egl10.eglSwapBuffers(dpy, eglSurface);

                egl10.eglDestroySurface(dpy, eglSurface);
                egl10.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl10.eglDestroyContext(dpy, context);
                egl10.eglTerminate(dpy);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Removes the shared full-screen and mini-screen views from the parent and clears them on
         * the host, so the next full-screen entry inflates a new overlay.
         */
        public void onClearOtherPlayerViews() {
            try {
                if (this.fullOrMiniScreenParentView != null) {
                    if (playingViewHolder.fullScreenView() != null) {
                        this.fullOrMiniScreenParentView.removeView(playingViewHolder.fullScreenView());
                        playingViewHolder.fullScreenView(null);
                    }
                    if (playingViewHolder.miniScreenView() != null) {
                        this.fullOrMiniScreenParentView.removeView(playingViewHolder.miniScreenView());
                        playingViewHolder.miniScreenView(null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setOnReceivedRealVideoDimen(Runnable call) {
            this.onReceivedRealVideoDimen = call;
        }

        public void setOnToggleFullScreen(Consumer<Boolean> call) {
            this.onToggleFullScreen = call;
        }

        private void incrementViews(JSONObject videoObject) {
        }
    }
    /**
     * Calls the host and other items make on a bound item, which they reach through the registry
     * of items by position.
     */
    public interface VideoItem {
        void playVideo();

        void pauseVideo();

        void stopVideo();

        void prepare();

        void transferMediaPlayer();

        void continuePlayingFromTransferredPlayer();

        JSONObject getPostJson();

        boolean canTransferVideo();
    }

    /**
     * Parking slot for a player moving between screens; the controller holds one in a single
     * field, and transferMediaPlayer releases the old player before storing a new one.
     */
    public static class TransferMediaPlayer {
        public MediaPlayer mediaPlayer;

        /**
         * The three states only need distinct values; they are compared with == when a transferred
         * player is taken over.
         */
        public static int STATE_PLAYING = 0 ;
        public static int STATE_PAUSED = 10 ;
        public static int STATE_LOADING = 20 ;

        public JSONObject videoPostJson;
        private int playerState;
        public String transferPlayerID;

        public TransferMediaPlayer(MediaPlayer mediaPlayer, JSONObject videoPostJson, String transferPlayerID, int playerState) {
            this.videoPostJson = videoPostJson;
            this.playerState = playerState;

            // A null id gets a random UUID, so each new transfer chain has its own id.
            if (transferPlayerID == null)
                this.transferPlayerID = UUID.randomUUID().toString();
            else this.transferPlayerID = transferPlayerID;

            this.mediaPlayer = mediaPlayer;
        }
    }

    /**
     * Host contract. Its getter and setter pairs let every item of a list share the centre
     * position, the full-screen and mini-screen views and controls, the exit runnables and the
     * transfer id.
     */
    public interface VideoPlayingView {
        SparseArray<VideoItem> getVideoItems();
        void onFinishedPlayingItem(VideoItem playingItem);
        /**
         * Null means no item holds the centre; items compare it with their own position before
         * starting.
         */
        Integer currentCenterItem();
        void currentCenterItem(int position);
        boolean recyclerViewHasFocus();
        int getAllContentListSize();
        boolean activityIsSeenByUser();
        boolean canPlayVideo();
        String transferPlayerID();
        String transferPlayerID(String transferPlayerID);

        Runnable exitFullScreen();
        void exitFullScreen(Runnable exitFullScreen);

        Runnable exitMiniScreen();
        void exitMiniScreen(Runnable exitMiniScreen);

        View miniScreenView();
        void miniScreenView(View miniScreenView);

        View fullScreenView();
        void fullScreenView(View fullScreenView);

        View full_screen_player_duration_controls_layout();
        void full_screen_player_duration_controls_layout(View controlsLayout);

        View mini_screen_player_controls_layout();
        void mini_screen_player_controls_layout(View controlsLayout);

        TextView full_screen_video_duration();
        void full_screen_video_duration(TextView durationView);
    }
}
