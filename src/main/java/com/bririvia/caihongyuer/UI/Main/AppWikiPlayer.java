/*
 * Shows one knowledge entry fetched by id: its HTML body goes into a WebView, and its numeric type
 * decides what else is attached. Type 3 attaches a video player, type 2 an audio player with a
 * custom seek bar and playlist, and anything else only an image. onCreate takes the id from the
 * "id" extra or a "cid" query parameter. refreshPages posts it to the content endpoint, and
 * setData fills the views and picks the media path; picking a playlist entry swaps cid and runs
 * refreshPages again. For audio, stopPlaying saves the position, disposes the one-second ticker
 * and releases the player.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;
import com.bririvia.caihongyuer.Utility.VideoPlayer;
import com.pnikosis.materialishprogress.ProgressWheel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements VideoPlayingView so the VideoPlayer.Video bound in attachVideoSupport can read and
 * store its playback state in this activity: video items, centre item, transfer id and full or
 * mini screen exit hooks.
 */
public class AppWikiPlayer extends AppCompatActivity implements VideoPlayer.VideoPlayingView {
    private AppController appController;
    private JSONObject wiki;
    private ProgressWheel spinner, webview_spinner;
    /**
     * cid is the entry on screen and is reassigned when a playlist item is chosen. playMusicId
     * gets that same id, so attachAudioSupport starts playback by itself once the new entry's data
     * arrives.
     */
    private String cid, playMusicId = null;
    private ImageView wiki_img, playAudio;
    private MediaPlayer player;
    private View rootLayout;
    private View post_media_layout_card, wiki_audio_player_layout;
    private BottomSheetBehavior postShareBottomSheet;
    View dim_view;
    BottomSheetBehavior wiki_playlist_bottomview;
    private CustomSeekBar seekBar;
    /**
     * pausedPosition is a millisecond offset saved by stopPlaying or set by a seek while stopped.
     * onPreparedMediaPlayer seeks to it and clears it, so null means play from the start.
     */
    private Integer totalDuration, pausedPosition;
    private TextView current_play_position, total_duration;
    private WebView wiki_webview;
    /**
     * 3 selects video, 2 audio, and any other value shows the image only; canGoBack, onStart and
     * onStop read it.
     */
    private int wiki_media_type;
    /**
     * The one-second progress ticker. At most one is live, because addPlayingTrackerDisposable and
     * stopPlaying dispose the previous one first.
     */
    private Disposable uiUpDateDisposable;
    private View wiki_custom_seekbar_layout;

    /**
     * Runs once prepareAsync finishes. Storing mp keeps player on the prepared instance before
     * onPreparedMediaPlayer starts it; the buffering spinner is hidden afterwards.
     */
    private MediaPlayer.OnPreparedListener onPreparedListener = mp -> {
        player = mp;
        onPreparedMediaPlayer();
        spinner.setVisibility(View.INVISIBLE);
        spinner.stopSpinning();
    };

    /**
     * Shows the spinner while the stream buffers and hides it when buffering ends or the first
     * video frame renders. Returning false leaves the event unhandled.
     */
    private MediaPlayer.OnInfoListener onInfoListener = (mp, what, extra) -> {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                spinner.spin();
                spinner.setVisibility(View.VISIBLE);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                spinner.setVisibility(View.INVISIBLE);
                spinner.stopSpinning();
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                spinner.setVisibility(View.INVISIBLE);
                spinner.stopSpinning();
                break;
        }
        return false;
    };

    /**
     * stopPlaying writes the end position into pausedPosition, so it is cleared afterwards; the
     * next play then starts at zero rather than at the end. The bar is emptied.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = mp -> {
        stopPlaying();
        pausedPosition = null;
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_wiki_player);
        try {
            // Any value but 3 makes canGoBack return true, so onBackPressed can close the screen
            // before data loads or when no id was given.
            wiki_media_type = 2;
            appController = (AppController) getApplication();
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            post_media_layout_card = findViewById(R.id.post_media_layout_card);
            wiki_audio_player_layout = findViewById(R.id.wiki_audio_player_layout);
            dim_view = findViewById(R.id.dim_view);
            findViewById(R.id.share_wiki).setOnClickListener(v -> openPostShareBottomSheet());
            // An "id" extra takes priority. Otherwise the id is the "cid" query parameter of the
            // launching URI, and with neither the screen closes at once.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("id")) {
                cid = getIntent().getExtras().getString("id");
            } else {
                Uri transferUri = getIntent().getData();
                if (transferUri == null) {
                    onBackPressed();
                    return;
                }
                cid = transferUri.getQueryParameter("cid");
            }
            rootLayout = findViewById(R.id.rootLayout);
            wiki_img = findViewById(R.id.wiki_img);
            webview_spinner = rootLayout.findViewById(R.id.webview_spinner);
            // Kept transparent until setData fades it in. If the load fails, setData is never
            // reached and it stays invisible.
            rootLayout.setAlpha(0);
            refreshPages();
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * Posts the current cid with the user token. On success the "data" object goes to setData; a
     * failure status toasts the server "msg", and a transport error shows a generic failure
     * string.
     */
    private void refreshPages() {
        try {
            JSONObject parms = new JSONObject()
                    .put("cid", cid);
            appController.getTokenUserAction(
                    "https://api.example/apijson/knowledge_content_v2",
                    parms,
                    apiResultStatus -> {
                        // spinner is only assigned in attachAudioSupport, so it is still null on
                        // the first load and this check skips it.
                        if (spinner != null) {
                            spinner.stopSpinning();
                            spinner.setVisibility(View.INVISIBLE);
                        }
                        if (apiResultStatus.succes) {
                            setData((apiResultStatus.data).getJSONObject("data"));
                        } else {
                            System.out.println(apiResultStatus.data);
                            Toast.makeText(AppWikiPlayer.this, (apiResultStatus.data).optString("msg"), Toast.LENGTH_LONG).show();
                        }
                    },
                    error -> {
                        error.printStackTrace();
                        Toast.makeText(AppWikiPlayer.this, R.string.failed_to_connect_to_server, Toast.LENGTH_SHORT).show();
                    }
            );
            // Blanks the previous article while the request is in flight, which matters when a
            // playlist pick reloads this same screen.
            if (wiki_webview != null) {
                wiki_webview.loadUrl("about:blank");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call first hides both media containers and shows the image, then reveals the one that
     * matches the type, so switching entries does not leave the old layout visible. Any exception,
     * such as a missing "type" or "playlist", skips every later step including the fade-in.
     */
    private void setData(JSONObject wiki) {
        try {
            this.wiki = wiki;
            wiki_media_type = wiki.getInt("type");
            appController.setTextOnTextView(rootLayout, R.id.wiki_title, wiki.optString("title", ""));
            appController.setTextOnTextView(rootLayout, R.id.wiki_title_1, wiki.optString("title", ""));
            String wiki_time = wiki.optString("updatetime");
            appController.setTextOnTextView(rootLayout, R.id.wiki_post_time, wiki_time);
            appController.setTextOnTextView(rootLayout, R.id.wiki_plays_amount, wiki.optString("readcount"));
            if (wiki.has("content")) {
                wiki_webview = rootLayout.findViewById(R.id.wiki_content_webview);
                // The spinner runs until the WebChromeClient reports progress 100, and reappears
                // whenever progress drops below it.
                webview_spinner.setVisibility(View.VISIBLE);
                webview_spinner.spin();
                wiki_webview.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        if (newProgress == 100) {
                            webview_spinner.setVisibility(View.GONE);
                            webview_spinner.stopSpinning();
                        } else {
                            webview_spinner.setVisibility(View.VISIBLE);
                        }
                    }
                });
                wiki_webview.loadDataWithBaseURL(null, wiki.getString("content"), "text/html", "utf-8", null);
            } else {
                webview_spinner.setVisibility(View.GONE);
                webview_spinner.stopSpinning();
            }
            wiki_audio_player_layout.setVisibility(View.GONE);
            post_media_layout_card.setVisibility(View.GONE);
            wiki_img.setVisibility(View.VISIBLE);
            if (wiki_media_type == 3) {
                post_media_layout_card.setVisibility(View.VISIBLE);
                wiki_img.setVisibility(View.GONE);
                //setting new pointer for video frame
                wiki_img = post_media_layout_card.findViewById(R.id.post_content_image);
                attachVideoSupport(wiki);
            } else if (wiki_media_type == 2) {
                wiki_audio_player_layout.setVisibility(View.VISIBLE);
                attachAudioSupport();
            } else {
                // This type has no audio, so a pending auto-play request is dropped.
                playMusicId = null;
            }

            // An absent or empty "img" shows the placeholder. Otherwise the image is loaded
            // centre-inside into a square bounded by the screen width.
            if ((wiki.optString("img", "")).isEmpty()) {
                wiki_img.setImageResource(R.drawable.image_placeholder);
            } else {
                appController.imageLoader.downloadCustomURLCenterInside(
                        wiki.getString("img"),
                        wiki_img,
                        DimensionManager.getScreenWidth(this),
                        DimensionManager.getScreenWidth(this));
            }
            // Fades in the root that onCreate made transparent, over 500 ms.
            rootLayout.animate().alpha(1).setDuration(500).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the video card to a 702:360 ratio, within the screen width and the screen height minus
     * 100 dp. It then binds the entry JSON as item 0 of a VideoPlayer.Video, with this activity as
     * its VideoPlayingView.
     */
    private void attachVideoSupport(JSONObject postObject) throws Exception {
        applyAspectRationDimensions(
                findViewById(R.id.post_media_layout_card),
                702,
                360d,
                DimensionManager.getScreenWidth(this),
                (DimensionManager.getScreenHeight(this) - appController.returnPixelFromDPI(100))
        );
        View thumbnailImage = post_media_layout_card.findViewById(R.id.user_post_item_media);
        VideoPlayer.Video video = new VideoPlayer.Video(
                this,
                post_media_layout_card,
                thumbnailImage,
                this, null
                , DimensionManager.getScreenWidth(this),
                DimensionManager.getScreenHeight(this) - appController.returnPixelFromDPI(250),
                (ViewGroup) rootLayout,
                null,
                true);
        video.setOnReceivedRealVideoDimen(() -> {
        });
        video.onBindView(0, postObject);
    }

    /**
     * Wires the play button, the previous and next buttons and the playlist sheet for the current
     * entry. Every control leads to startPlayingAudio or to startNextPlayingAudio.
     */
    private void attachAudioSupport() throws Exception {
        wiki_custom_seekbar_layout = rootLayout.findViewById(R.id.wiki_custom_seekbar_layout);
        spinner = rootLayout.findViewById(R.id.spinner);
        playAudio = rootLayout.findViewById(R.id.play_audio);
        playAudio.setImageResource(R.drawable.ic_play_audio_blue);
        current_play_position = rootLayout.findViewById(R.id.wiki_current_play_position);
        total_duration = rootLayout.findViewById(R.id.wiki_audio_duration);
        playAudio.setOnClickListener(v -> startPlayingAudio());
        current_play_position.setText("00:00");
        total_duration.setText("00:00");
        // getJSONArray throws when "playlist" is absent. That exception leaves this method and
        // ends setData early.
        JSONArray wiki_lists = wiki.getJSONArray("playlist");
        // Switching entries collapses the playlist sheet, stops the current audio, makes the
        // chosen id current, marks it for auto-play and drops any saved position. It then reloads;
        // the reload reaches attachAudioSupport again, whose final block starts playback.
        Consumer<String> startNextPlayingAudio = cid -> {
            try {
                if (wiki_playlist_bottomview != null) {
                    wiki_playlist_bottomview.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                stopPlaying();
                this.cid = cid;
                playMusicId = this.cid;
                pausedPosition = null;
                refreshPages();
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        View wiki_play_next = rootLayout.findViewById(R.id.wiki_play_next);
        View wiki_play_previous = rootLayout.findViewById(R.id.wiki_play_previous);
        // Finds cid in the playlist. The first entry gets a dimmed previous button that only shows
        // a toast, and the last entry gets the same on next. Otherwise each button loads its
        // neighbour: with three entries and cid at index 1, previous loads index 0 and next loads
        // index 2. If cid is not found, this loop changes neither button.
        try {
            for (int i = 0; i < wiki_lists.length(); i++) {
                // opt returns the raw value, so a numeric id is compared with cid by its text
                // form.
                if (wiki_lists.getJSONObject(i).opt("id").toString().equals(cid)) {
                    if (i == 0) {
                        wiki_play_previous.setAlpha(0.3f);
                        wiki_play_previous.setOnClickListener(v -> Toast.makeText(AppWikiPlayer.this, "当前已是首篇啦", Toast.LENGTH_LONG).show());
                    } else {
                        wiki_play_previous.setAlpha(1f);
                        // Copied into a final local because the lambda needs an effectively final
                        // index, which the loop counter is not.
                        final int wikiLastPosition = i - 1;
                        wiki_play_previous.setOnClickListener(v -> {
                            try {
                                startNextPlayingAudio.accept(wiki_lists.getJSONObject(wikiLastPosition).opt("id").toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                    if (i == wiki_lists.length() - 1) {
                        wiki_play_next.setAlpha(0.3f);
                        wiki_play_next.setOnClickListener(v -> Toast.makeText(AppWikiPlayer.this, "当前已是最后一篇啦", Toast.LENGTH_LONG).show());
                    } else {
                        wiki_play_next.setAlpha(1f);
                        final int wikiNextPosition = i + 1;
                        wiki_play_next.setOnClickListener(v -> {
                            try {
                                startNextPlayingAudio.accept(wiki_lists.getJSONObject(wikiNextPosition).opt("id").toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading the playlist dims both buttons and removes their
            // listeners.
            e.printStackTrace();
            wiki_play_next.setAlpha(0.3f);
            wiki_play_next.setOnClickListener(null);
            wiki_play_previous.setAlpha(0.3f);
            wiki_play_previous.setOnClickListener(null);
        }
        // The sheet and its rows are built on the first tap only. Later taps just re-point the dim
        // view and expand the sheet.
        findViewById(R.id.wiki_view_playlist).setOnClickListener((v) -> {
            try {
                if (wiki_playlist_bottomview == null) {
                    View wiki_playlist_bottomview_view = rootLayout.findViewById(R.id.wiki_play_list_bottom_sheet);

                    wiki_playlist_bottomview = CustomBottomSheetBehaviour.from(wiki_playlist_bottomview_view);
                    wiki_playlist_bottomview.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                        @Override
                        public void onStateChanged(@NonNull View bottomSheet, int newState) {
                            // Dragging is turned back into expanded. The sheet therefore closes
                            // only through the close button, a tap on the dim view or choosing an
                            // entry.
                            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                                dim_view.setVisibility(View.VISIBLE);
                            } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                                dim_view.setVisibility(View.GONE);
                            } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                                wiki_playlist_bottomview.setState(BottomSheetBehavior.STATE_EXPANDED);
                            }
                        }

                        @Override
                        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                        }
                    });
                    LinearLayout wiki_play_list_linear_layout = wiki_playlist_bottomview_view.findViewById(R.id.wiki_play_list_linear_layout);
                    View closePlaylist = wiki_playlist_bottomview_view.findViewById(R.id.close_play_list);
                    closePlaylist.setOnClickListener(v1 -> wiki_playlist_bottomview.setState(BottomSheetBehavior.STATE_COLLAPSED));
                    //fill the bottom sheet with the playlist entries
                    int padding = appController.returnPixelFromDPI(10);
                    for (int i = 0; i < wiki_lists.length(); i++) {
                        // A 1 px full-width divider is added above each title row.
                        View ruleView = new View(AppWikiPlayer.this);
                        ruleView.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                1));
                        int divideColor = AppController.colorLightGray_grayer;
                        ruleView.setBackgroundColor(divideColor);
                        wiki_play_list_linear_layout.addView(ruleView);
                        JSONObject wiki = wiki_lists.getJSONObject(i);
                        String title = wiki.optString("title");
                        TextView wiki_title = new TextView(AppWikiPlayer.this);
                        wiki_title.setText(title);
                        wiki_title.setTextSize(15);
                        wiki_title.setPadding(padding + padding / 2, padding, padding + padding / 2, padding);
                        wiki_title.setTextColor(AppController.colorGray);
                        wiki_play_list_linear_layout.addView(wiki_title, new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));

                        // Tapping any row, the current entry included, reloads that entry and
                        // auto-plays it through startNextPlayingAudio.
                        wiki_title.setOnClickListener(v12 -> {
                            try {
                                startNextPlayingAudio.accept(wiki.opt("id").toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });

                    }
                }
                // Re-set on every open because the share sheet also sets a listener on dim_view.
                // The sheet opened last owns the dim tap.
                dim_view.setOnClickListener(v1 -> wiki_playlist_bottomview.setState(BottomSheetBehavior.STATE_COLLAPSED));
                wiki_playlist_bottomview.setState(BottomSheetBehavior.STATE_EXPANDED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        System.out.println(wiki);

        // Auto-plays only when the entry just loaded is the one requested from the playlist.
        // Clearing the id keeps later refreshes of that entry from starting playback.
        if (playMusicId != null) {
            if (playMusicId.equals(cid)) {
                startPlayingAudio();
            }
            playMusicId = null;
        }
    }

    /**
     * Acts as pause. The position is saved in pausedPosition before stop, and the ticker is
     * disposed before release so no tick reads a released player. Release runs even if stop
     * throws. Nulling player makes the next startPlayingAudio call play instead of stop. Does
     * nothing while no player exists.
     */
    private void stopPlaying() {
        try {
            if (player != null) {
                try {
                    pausedPosition = player.getCurrentPosition();
                    player.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (uiUpDateDisposable != null) {
                        uiUpDateDisposable.dispose();
                        uiUpDateDisposable = null;
                    }
                    player.release();
                }
                player = null;
                playAudio.setImageResource(R.drawable.ic_play_audio_blue);
                current_play_position.setText("00:00");
                spinner.stopSpinning();
                spinner.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes from pausedPosition if one is set, starts playback and reads the duration. The seek
     * bar is rebuilt only when none exists or its stored duration differs, so resuming the same
     * track keeps the measured bar. The tracker then refreshes the texts, the progress and the
     * seek callback.
     */
    private void onPreparedMediaPlayer() {
        if (pausedPosition != null) {
            player.seekTo(pausedPosition);
            pausedPosition = null;
        }
        player.start();
        playAudio.setImageResource(R.drawable.ic_pause_blue);
        totalDuration = player.getDuration();

        //init the custom seekbar
        if (seekBar == null || seekBar.mediaDuration != totalDuration) {
            seekBar = new CustomSeekBar(
                    this,
                    wiki_custom_seekbar_layout,
                    wiki_custom_seekbar_layout.findViewById(R.id.wiki_custom_seekbar_seek_position_view),
                    wiki_custom_seekbar_layout.findViewById(R.id.wiki_custom_seekbar_seek_position_card),
                    totalDuration
            );
        }
        addPlayingTrackerDisposable();
    }

    /**
     * Toggles playback. With a player present it stops and keeps the position. Otherwise it
     * creates a player for the "audio" URL and prepares it asynchronously, showing the spinner
     * until onPreparedListener runs. Calls after onDestroy return at once.
     */
    private void startPlayingAudio() {
        try {
            if (activityIsDestroyed) {
                return;
            }
            if (player != null) {
                stopPlaying();
                return;
            }
            player = new MediaPlayer();
            player.setOnPreparedListener(onPreparedListener);
            player.setOnCompletionListener(onCompletionListener);
            player.setOnInfoListener(onInfoListener);
            player.setDataSource(wiki.getString("audio"));
            player.prepareAsync();
            spinner.setVisibility(View.VISIBLE);
            spinner.spin();
        } catch (Exception e) {
            e.printStackTrace();
            // Failures such as a missing "audio" value restore the play icon.
            playAudio.setImageResource(R.drawable.ic_play_audio_blue);
        }
    }


    /**
     * Releases the audio player and the WebView, then sets the flag that makes startPlayingAudio
     * return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            stopPlaying();
        }
        if (wiki_webview != null) {
            wiki_webview.destroy();
        }
        activityIsDestroyed = true;
    }

    @Override
    public void onBackPressed() {
        // When canGoBack returns false, the press only leaves full or mini screen video and the
        // activity stays open.
        if (canGoBack()) {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }

    /**
     * Set in onDestroy and checked by startPlayingAudio, which a seek callback can still reach.
     */
    private boolean activityIsDestroyed = false;

    /**
     * Draws playback progress by widening a progress card and moving a thumb card along a
     * background line. Touches on the layout become millisecond positions that are passed to the
     * seek callback.
     */
    class CustomSeekBar {
        /**
         * Width of the background line in pixels; 0 until the line has been laid out.
         */
        public float seekbar_width = 0;
        /**
         * Left edge of the background line in window coordinates, subtracted from each touch's raw
         * X.
         */
        private int absoluteXOrY;
        private View wiki_custom_seekbar_seek_full_background_line, current_playback_progress_card;
        private CardView currentSeekPoint;
        private Function<Integer, Boolean> onSeekBarSeeked;
        private int currentSeekPointWidth;
        private float mediaDuration;
        private Activity activity;

        /**
         * refreshCoordinates ends with reset, which clears any seek callback. The callback must
         * therefore be installed after construction, as addPlayingTrackerDisposable does.
         */
        public CustomSeekBar(Activity activity, View wiki_custom_seekbar_layout,
                             View current_playback_progress_card,
                             CardView currentSeekPoint,
                             int mediaDuration) {
            this.mediaDuration = mediaDuration;
            this.activity = activity;
            this.wiki_custom_seekbar_seek_full_background_line = wiki_custom_seekbar_layout.findViewById(R.id.wiki_custom_seekbar_seek_full_background_line);
            this.current_playback_progress_card = current_playback_progress_card;
            this.currentSeekPoint = currentSeekPoint;
            this.currentSeekPointWidth = appController.returnPixelFromDPI(18);
            refreshCoordinates();
            wiki_custom_seekbar_layout.setOnTouchListener((view, event) -> {
                if (this.onSeekBarSeeked != null) {
                    // Maps the touch to a fraction of the bar. With a 900 px line starting at x
                    // 90, a touch at raw X 540 gives 0.5, and a 200000 ms track seeks to 100000
                    // ms. The bar moves only when the callback returns true, and the event is
                    // never consumed.
                    float seekingPercent = (event.getRawX() - absoluteXOrY) / seekbar_width;
                    boolean update = false;
                    try {
                        update = this.onSeekBarSeeked.apply((int) (mediaDuration * seekingPercent));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (update) {
                        setProgress(seekingPercent);
                    }
                }
                return false;
            });
        }

        /**
         * Measures now if the line already has a width. Otherwise it waits for the next layout
         * pass and removes the listener after its first call, so it runs once.
         */
        public void refreshCoordinates() {
            if (wiki_custom_seekbar_seek_full_background_line.getWidth() > 0) {
                onDimensionsReady();
            } else {
                wiki_custom_seekbar_seek_full_background_line.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        onDimensionsReady();
                        wiki_custom_seekbar_seek_full_background_line.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
            reset();
        }

        private void onDimensionsReady() {
            seekbar_width = wiki_custom_seekbar_seek_full_background_line.getWidth();
            if (seekbar_width > 0) {
                int[] location = new int[2];
                wiki_custom_seekbar_seek_full_background_line.getLocationInWindow(location);
                absoluteXOrY = location[0];
            }
        }

        /**
         * The duration passed here replaces the constructor's value and scales every later touch.
         */
        public void onSeekBarSeeked(Function<Integer, Boolean> onSeekBarSeeked, float mediaDuration) {
            this.onSeekBarSeeked = onSeekBarSeeked;
            this.mediaDuration = mediaDuration;
        }

        public void setProgress(float progressPercent) {
            //conversion to progress view width
            int viewFullWidth = (int) (progressPercent * seekbar_width);
            ViewGroup.LayoutParams layoutParams = current_playback_progress_card.getLayoutParams();
            layoutParams.width = viewFullWidth;
            current_playback_progress_card.setLayoutParams(layoutParams);
            currentSeekPoint.setTranslationX(viewFullWidth);
        }

        public void reset() {
            setProgress(0);
            onSeekBarSeeked = null;
        }
    }

    /**
     * Shows the duration and position now, installs the seek callback and starts the ticker. Any
     * failure in these steps stops playback.
     */
    private void addPlayingTrackerDisposable() {
        try {
            totalDuration = player.getDuration();
            total_duration.setText(appController.getTime(totalDuration));
            float percent = player.getCurrentPosition() / (float) totalDuration;
            seekBar.setProgress(percent);
            String time = appController.getTime(player.getCurrentPosition());
            current_play_position.setText(time);
            // While stopped, the target becomes pausedPosition and playback starts, so
            // onPreparedMediaPlayer seeks there. While playing, the player pauses, seeks and
            // resumes. Returning true makes the bar jump to the touch at once.
            seekBar.onSeekBarSeeked(position -> {
                try {
                    if (player == null) {
                        pausedPosition = position;
                        startPlayingAudio();
                    } else {
                        player.pause();
                        player.seekTo(position);
                        player.start();
                        String time1 = appController.getTime(player.getCurrentPosition());
                        current_play_position.setText(time1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }, totalDuration);

            // Disposes an earlier ticker so two never update the views at the same time.
            if (uiUpDateDisposable != null) {
                uiUpDateDisposable.dispose();
            }
            // First emits after one second, then every second, with ticks delivered on the main
            // thread so the views can be updated directly.
            uiUpDateDisposable = Observable.interval(1000, 1000, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tick -> {
                        try {
                            // Skips updates while the player is not playing, so the bar and time
                            // hold still during a pause.
                            if (player.isPlaying()) {
                                float percent1 = player.getCurrentPosition() / (float) totalDuration;
                                seekBar.setProgress(percent1);
                                String time1 = appController.getTime(player.getCurrentPosition());
                                current_play_position.setText(time1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, Throwable::printStackTrace);
        } catch (Exception e) {
            e.printStackTrace();
            stopPlaying();
        }
    }


    ///////////////Media Player logic
    private boolean recyclerViewHasFocus = true,
            canPlayVideo = true,
            activityIsSeenByUser = true;

    /**
     * Shuts down full screen video
     */
    private Runnable exitFullScreen, exitMiniScreen;
    private View fullScreenView, miniScreenView;
    private View full_screen_player_duration_controls_layout, mini_screen_player_controls_layout;

    /**
     * Id of the transferred player this page has taken over, compared with
     * appController.transferMediaPlayer.transferPlayerID in tryPlayingAllVideoItems.
     */
    private String transferPlayerID;
    /**
     * Key of the item that plays first; tryPlayingAllVideoItems treats null as 1.
     */
    private Integer currentCenterItem = 0;

    /**
     * Video items by key, handed out through getVideoItems. The play, prepare and stop loops walk
     * it by index with keyAt.
     */
    private final SparseArray<VideoPlayer.VideoItem> videoItems = new SparseArray<>();


    /**
     * Leaves full screen, then mini screen, then stops every item. Each step has its own try, so
     * one failure does not skip the rest.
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
                int key = videoItems.keyAt(i);
                VideoPlayer.VideoItem obj = videoItems.get(key);
                obj.stopVideo();
                System.out.println("calling stop video .... ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Visibility is recorded before resetCanPlayVideo, so canPlayVideo becomes false; only the
        // video type then stops its items.
        activityIsSeenByUser = false;
        if (wiki_media_type == 3) {
            try {
                resetCanPlayVideo();
                stopPlayingAllItems();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Mirrors onStop: marks the page visible, recomputes canPlayVideo and, for video, tries to
        // resume the items.
        activityIsSeenByUser = true;
        if (wiki_media_type == 3) {
            try {
                resetCanPlayVideo();
                tryPlayingAllVideoItems();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When playback and auto-play are allowed and no transferred player exists, the centre item
     * plays and the others prepare. A transferred player is adopted only when its id matches
     * transferPlayerID. In that case the item whose post "id" matches continues from it, the rest
     * prepare, and the shared player is then cleared. A mismatch or missing local id just clears
     * it. When playback is not allowed, the focused list may still take the player over.
     */
    private void tryPlayingAllVideoItems() throws Exception {
        if (canPlayVideo && appController.checkIfCanAutoPlayVideo()) {
            if (appController.transferMediaPlayer == null) {
                if (currentCenterItem == null) {
                    currentCenterItem = 1;
                }
                for (int i = 0; i < videoItems.size(); i++) {
                    int key = videoItems.keyAt(i);
                    VideoPlayer.VideoItem obj = videoItems.get(key);
                    if (key == currentCenterItem) {

                        obj.playVideo();
                        continue;
                    }
                    obj.prepare();
                }
                return;
            }
            // clearLeakedTransferedMediaPlayer calls this method again. With the shared player now
            // null, that call takes the first branch, so recursion stops one level down.
            if (transferPlayerID == null) {
                clearLeakedTransferedMediaPlayer();
                return;
            }
            if (transferPlayerID.equals(appController.transferMediaPlayer.transferPlayerID)) {
                VideoPlayer.TransferMediaPlayer transferMediaPlayer = appController.transferMediaPlayer;
                for (int i = 0; i < videoItems.size(); i++) {
                    int key = videoItems.keyAt(i);
                    VideoPlayer.VideoItem obj = videoItems.get(key);
                    if (obj.getPostJson().optInt("id") == transferMediaPlayer
                            .videoPostJson
                            .optInt("id")) {
                        obj.continuePlayingFromTransferredPlayer();
                        continue;
                    }
                    obj.prepare();
                }
                // After releasing the shared player, the repeated call plays the centre item and
                // prepares the rest again.
                if (appController.transferMediaPlayer != null && (videoItems.size() > 0)) {
                    clearLeakedTransferedMediaPlayer();
                }
                return;
            }
            clearLeakedTransferedMediaPlayer();
            return;
        }
        // Without permission to play, a matching item still takes over a transferred player if the
        // list has focus, and its id is kept in transferPlayerID.
        if (recyclerViewHasFocus && appController.transferMediaPlayer != null) {
            VideoPlayer.TransferMediaPlayer transferMediaPlayer = appController.transferMediaPlayer;
            for (int i = 0; i < videoItems.size(); i++) {
                int key = videoItems.keyAt(i);
                VideoPlayer.VideoItem obj = videoItems.get(key);
                if (obj.getPostJson().optInt("id") == transferMediaPlayer.videoPostJson.optInt("id")) {
                    transferPlayerID = transferMediaPlayer.transferPlayerID;
                    obj.continuePlayingFromTransferredPlayer();
                }
            }
            if (appController.transferMediaPlayer != null && (videoItems.size() > 0)) {
                clearLeakedTransferedMediaPlayer();
            }
        }
    }

    /**
     * Stops and releases the shared player in separate tries, so release still runs if stop fails.
     * It then removes the player from appController and runs the item selection again.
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

    private void resetCanPlayVideo() {
        // Playback is allowed only while the page is visible and the list has focus.
        canPlayVideo = (activityIsSeenByUser && recyclerViewHasFocus);
    }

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
    public void currentCenterItem(int currentCenterItem) {
        this.currentCenterItem = currentCenterItem;
    }

    @Override
    public String transferPlayerID() {
        return transferPlayerID;
    }

    @Override
    public String transferPlayerID(String transferPlayerID) {
        // Stores the id and returns that same value.
        this.transferPlayerID = transferPlayerID;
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
    public void exitFullScreen(Runnable exitFullScreen) {
        this.exitFullScreen = exitFullScreen;
    }

    @Override
    public Runnable exitFullScreen() {
        return this.exitFullScreen;
    }

    @Override
    public void exitMiniScreen(Runnable exitMiniScreen) {
        this.exitMiniScreen = exitMiniScreen;
    }

    @Override
    public Runnable exitMiniScreen() {
        return this.exitMiniScreen;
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

    private TextView full_screen_video_duration;

    @Override
    public TextView full_screen_video_duration() {
        return full_screen_video_duration;
    }

    @Override
    public void full_screen_video_duration(TextView full_screen_video_duration) {
        this.full_screen_video_duration = full_screen_video_duration;
    }

    /**
     * Fits a view to an originalViewWidth:originalViewHeight ratio inside maxWidth by maxHeight;
     * scaledWidth actually holds a height. With 702:360, maxWidth 1080 and maxHeight 1620, full
     * width gives a height of 1080*360/702 = 553. That is under 1620, so the view becomes 1080 by
     * 553 and true is returned. Otherwise height is capped and width scaled: maxHeight 500 gives
     * width 975 and false.
     */
    private boolean applyAspectRationDimensions(View view, int originalViewWidth, double originalViewHeight, int maxWidth, int maxHeight) {
        try {
            // Get the Layout Parameters for resizing
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

            // Calculate scaled with original video width and height (w2)
            int scaledWidth = (int) (maxWidth * originalViewHeight / originalViewWidth);
            if (scaledWidth < maxHeight) {
                //set video view to be output width
                layoutParams.width = maxWidth;
                layoutParams.height = scaledWidth;
                view.setLayoutParams(layoutParams);
                return true;
            } else {
                // trying to see if the height fits
                layoutParams.height = maxHeight;
                layoutParams.width = (int) (maxHeight * originalViewWidth / originalViewHeight);
                view.setLayoutParams(layoutParams);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int getAllContentListSize() {
        // The page holds a single content item.
        return 1;
    }

    @Override
    public void onFinishedPlayingItem(VideoPlayer.VideoItem finishedVideoItem) {

    }


    //////////////share logic
    private void share(boolean wechat_chat, Bitmap loadedICon) {
        try {
            // The link is built from cid. Title, intro and icon go to the chat target when
            // wechat_chat is true, and to moments otherwise. A missing "title" throws before
            // anything is sent.
            String share_url = "https://share.example/app-web/share?from_origin=wiki&cid=" + cid;
            if (wechat_chat) {
                appController.shareTextOnWechat(share_url,
                        wiki.getString("title"),
                        wiki.optString("intro", ""),
                        loadedICon);
            } else {
                appController.shareMomentsOnWechat(share_url,
                        wiki.getString("title"),
                        wiki.optString("intro", ""),
                        loadedICon);
            }
            // The success hook is installed after the share call and logs the share with the entry
            // id and title.
            appController.onShareSuccess = () -> {
                appController.logUserEvent("2",
                        "article_detail_share_success",
                        wiki.opt("id").toString(),
                        wiki.optString("title",""));
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sharePostOnWechat(boolean wechat_chat) {
        // Collapses the share sheet, then fetches a 100 by 100 icon from "img" and shares once it
        // arrives. A failed download, or no "img" key, shares without an icon.
        postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        try {

            if (wiki.has("img")) {
                appController.imageLoader.downloadBitmapImageCustomUrl(
                        wiki.getString("img"),
                        100,
                        100,
                        loadedICon -> {
                            share(wechat_chat, loadedICon);
                        },
                        () -> share(wechat_chat, null));
            } else {
                share(wechat_chat, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the share sheet on first use, with the same drag-to-expanded rule as the playlist
     * sheet. Each open takes over the dim view tap, logs a share click and expands the sheet.
     * Before the entry loads, wiki is null, so the log call throws and the sheet is not expanded.
     */
    private void openPostShareBottomSheet() {
        try {
            if (postShareBottomSheet == null) {
                View share_bottom_sheet = findViewById(R.id.share_post_bottom_sheet);
                postShareBottomSheet = BottomSheetBehavior.from(share_bottom_sheet);
                postShareBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                            dim_view.setVisibility(View.VISIBLE);
                        } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                            dim_view.setVisibility(View.GONE);
                        } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                            postShareBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    }
                });
                share_bottom_sheet.findViewById(R.id.share_wechat_moments).setOnClickListener(v -> sharePostOnWechat(false));
                share_bottom_sheet.findViewById(R.id.share_wechat_chat).setOnClickListener(v -> sharePostOnWechat(true));
                share_bottom_sheet.findViewById(R.id.cancel).setOnClickListener((v) -> {
                    postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                });
            }
            dim_view.setOnClickListener(v -> postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));
            appController.logUserEvent("2",
                    "article_detail_share_click",
                    wiki.opt("id").toString(),
                    wiki.optString("title",""));
            postShareBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * For video, back first closes full screen if its exit hook is set, otherwise mini screen, and
     * returns false to keep the activity. Back only proceeds when neither hook is set or the type
     * is not video.
     */
    public boolean canGoBack() {
        if (wiki_media_type == 3) {
            if (exitFullScreen == null && exitMiniScreen == null) {
                return true;
            }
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
        return true;
    }

    /**
     * Bottom sheet behaviour that never intercepts touch events, so touches reach the sheet's
     * children. The (Context, AttributeSet) constructor is the one used when the behaviour is
     * named in layout XML.
     */
    public static class CustomBottomSheetBehaviour<V extends View> extends BottomSheetBehavior<V> {
        public CustomBottomSheetBehaviour() {
        }

        public CustomBottomSheetBehaviour(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
            return false;
        }
    }
}
