/*
 * Shows a list of images and videos as swipeable pages in a ViewPager, building each page's view
 * on first request and caching it by position. Image pages download bytes, decode them and show
 * the bitmap; video pages get a VideoVideoHolder that drives a TextureVideoView through a small
 * state machine of an actual state plus a wanted target state. initialise attaches the adapter and
 * a page-change listener that pauses the video on the page being left and can auto-start the one
 * arriving. The host calls pauseVideos, onActivityStopped and playVideos from its lifecycle, and
 * activityIsStopped blocks auto-start until playVideos runs again.
 */
package com.bririvia.caihongyuer.Utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.CustomSeekBar;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.sprylab.android.widget.TextureVideoView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Instances come only from initialise, because the constructor is private; initialise also
 * installs the page listener the playback logic relies on.
 */
public class ImageAndVideoViewPagerAdapter extends PagerAdapter {

    /**
     * Video holders keyed by page position; image positions have no entry, so lookups for them
     * return null. Entries are only ever added, so a holder outlives removal of its page and is
     * reused with the cached view.
     */
    private final SparseArray<VideoVideoHolder> videoItemsArray = new SparseArray<>();
    private final int width;
    private final int height;
    private Activity activity;
    private AppController app;
    /**
     * Page the listener last selected; playVideos and onPageSelected use it to find the holder to
     * resume or pause.
     */
    private int currentViewPagerPosition = 0;
    private List<MediaItem> mediaList;
    /**
     * Set by onActivityStopped and cleared by playVideos; while true, tryToAutoStart does nothing.
     */
    private boolean activityIsStopped = false;
    /**
     * One slot per media item, sized from mediaList when the adapter is built, so the list must
     * not grow afterwards or instantiateItem would index past the end.
     */
    private final View[] cachedViews;
    private ImageAndVideoViewPagerAdapter(Activity activity, AppController app, int width, int height, List<MediaItem> mediaList){
        this.width = width;
        this.height = height;
        this.activity = activity;
        this.app = app;
        this.mediaList = mediaList;
        cachedViews = new View[mediaList.size()];
    }

    /**
     * The SparseArray holds only video positions, so it is walked by index with keyAt rather than
     * by position. tryPausingVideo acts only on holders that are playing, preparing or buffering.
     */
    public void pauseVideos(){
        for(int i = 0; i < videoItemsArray.size(); i++) {
            int key = videoItemsArray.keyAt(i);
            videoItemsArray.get(key).tryPausingVideo();
        }
    }

    /**
     * The flag is set before stopping so auto-start cannot restart anything meanwhile. stopVideo
     * saves the playback position of a playing or paused video and then resets its player.
     */
    public void onActivityStopped() {
        activityIsStopped = true;
        for(int i = 0; i < videoItemsArray.size(); i++) {
            int key = videoItemsArray.keyAt(i);
            videoItemsArray.get(key).stopVideo();
        }
    }

    /**
     * Only the current page's video is restarted, and only if it has a holder. Because the flag is
     * cleared first, tryToAutoStart then depends only on the Wi-Fi check.
     */
    public void playVideos(){
        activityIsStopped = false;
        if(videoItemsArray.get(currentViewPagerPosition) != null){
            videoItemsArray.get(currentViewPagerPosition).tryToAutoStart();
        }
    }

    /**
     * Bytes arrive in a callback, are decoded there, and the bitmap is applied inside
     * runOnUiThread because views may only be changed on the main thread. If applying the bitmap
     * throws, or the loader calls the second callback, the image is loaded instead through
     * downloadCustomURL with the same URL and view.
     */
    private void downloadImageForImageView(final ImageView imageView, final String imageUrl){
        app.imageLoader.downloadImageBytes(imageUrl, imageBytes -> {
            final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            System.out.println(imageBytes.length);
            activity.runOnUiThread(() -> {
                try{
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(bitmap);
                }catch (Exception e){
                    e.printStackTrace();
                    app.imageLoader.downloadCustomURL(imageUrl, imageView);
                }
            });
        }, () -> app.imageLoader.downloadCustomURL(imageUrl, imageView));
    }


    /**
     * Builds the adapter from the activity's AppController, attaches it, selects page 0 and
     * registers the page-change listener. page_number may be null, in which case no counter is
     * shown; tryToAutoStart controls whether videos start on selection.
     */
    public static ImageAndVideoViewPagerAdapter initialise(
            final Activity activity,
            final ViewPager pager,
            final TextView page_number,
            final int width,
            final int height,
            List<MediaItem> mediaList,
            boolean tryToAutoStart){
        final ImageAndVideoViewPagerAdapter videoViewPagerAdapter =
                new ImageAndVideoViewPagerAdapter(activity, (AppController) activity.getApplication(), width, height, mediaList);
        pager.setAdapter(videoViewPagerAdapter);
        pager.setCurrentItem(0);
        videoViewPagerAdapter.currentViewPagerPosition = 0;
        if(page_number != null) {
            // Counter is one-based: with 3 items it starts as "1/3".
            page_number.setText("1/" + mediaList.size());
        }
        // Page 0 auto-starts here only if its holder already exists when this line runs; otherwise
        // nothing is started at this point.
        if(tryToAutoStart && videoViewPagerAdapter.videoItemsArray.get(0) != null) {
            videoViewPagerAdapter.videoItemsArray.get(0).tryToAutoStart();
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The old page is paused before currentViewPagerPosition is overwritten, because
                // until then the field still names the page being left.
                if (videoViewPagerAdapter.videoItemsArray.get(videoViewPagerAdapter.currentViewPagerPosition) != null){
                    videoViewPagerAdapter.videoItemsArray.get(videoViewPagerAdapter.currentViewPagerPosition).tryPausingVideo();
                }
                videoViewPagerAdapter.currentViewPagerPosition = position;
                if(tryToAutoStart && videoViewPagerAdapter.videoItemsArray.get(position) != null) {
                    videoViewPagerAdapter.videoItemsArray.get(position).tryToAutoStart();
                }
                if(page_number != null) {
                    // Example: selecting position 2 of 3 items shows "3/3".
                    page_number.setText((position+1) + "/" + mediaList.size());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return videoViewPagerAdapter;
    }

    /**
     * A cached view is reused so a page keeps its downloaded image or its video holder and player
     * state when the pager recreates it. Only ImageItem and VideoItem are accepted; any exception
     * while creating the page is printed and nothing is cached for that position.
     */
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View item = cachedViews[position];
        if(item == null) {
            try{
                final MediaItem mediaItem = mediaList.get(position);
                if (mediaItem instanceof ImageItem){
                    ImageView imageView = new ImageView(activity);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    item = imageView;
                    item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // The ImageView is set to fill the page before the download so the bitmap is
                    // cropped to fill it once it arrives.
                    downloadImageForImageView((ImageView) item, mediaItem.getMediaUrl());
                }else if(mediaItem instanceof VideoItem){
                    item = LayoutInflater.from(activity).inflate(R.layout.video_player_view_pager_item, container, false);
                    // The holder is registered under the page position so the listener and the
                    // lifecycle methods can find it later.
                    videoItemsArray.put(position, new VideoVideoHolder(position, (VideoItem) mediaItem, item));
                } else {
                    throw new IllegalArgumentException("Invalid type : " + mediaItem.getClass().getName());
                }
                // Cached only after the view and its holder were built without error, so a failed
                // build is tried again on the next request.
                cachedViews[position] = item;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // A cached view has no parent again here, because destroyItem removed it from the
        // container.
        container.addView(item);
        return item;
    }

    @Override
    public int getCount() {
        return mediaList.size();
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // Stopping records the resume position and releases playback, but the view and holder stay
        // cached for the next instantiateItem.
        if (videoItemsArray.get(position) != null){
            videoItemsArray.get(position).stopVideo();
        }
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // Each page's key object is its own view, as returned by instantiateItem.
        return view == object;
    }

    /**
     * Player states of a holder. The values only need to be distinct; they are compared after
     * unboxing the Integer state fields.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PLAYING = 10;
    private static final int STATE_PAUSED = 20;
    private static final int STATE_PREPARING = 30;
    private static final int STATE_BUFFERING = 40;

    /**
     * Binds one inflated video page and runs its playback. playerState is what the player is doing
     * now, playerTargetState is what the user wants once preparing or buffering ends, and
     * continuePos is the millisecond position to resume from.
     */
    private class VideoVideoHolder {

        final int position;
        private final View videoLoadingLayout;
        private final ProgressWheel spinner;
        private ImageView play_video_icon;
        private final View player_duration_controls_layout;
        private final TextureVideoView previewVideoView;
        private final ImageView video_view_thumbnail;
        private final CustomSeekBar seekBar;
        private final TextView video_duration;
        private final TextView video_current_position;
        private final ImageView mute_or_un_mute_video;
        private VideoItem videoItem;
        private Disposable uiUpDateDisposable;
        private MediaPlayer mediaPlayer;

        private Integer playerState = STATE_IDLE;
        /**
         * Null means no pending wish; set while preparing or buffering.
         */
        private Integer playerTargetState = null;
        /**
         * Null means no resume position; completion sets it to 0 so the next play starts from the
         * beginning.
         */
        private Integer continuePos = null;

        public VideoVideoHolder(int position, VideoItem videoItem, View view) throws Exception {
            this.position = position;
            this.videoItem = videoItem;
            videoLoadingLayout = view.findViewById(R.id.video_loading_view);
            spinner = (ProgressWheel) videoLoadingLayout.findViewById(R.id.video_loading_view_spinner);
            play_video_icon = (ImageView) view.findViewById(R.id.play_video_icon);
            // Sets the icon background's alpha to 100 on the 0 to 255 scale, so it is drawn
            // translucent.
            play_video_icon.getBackground().setAlpha(100);
            player_duration_controls_layout = view.findViewById(R.id.video_playback_controls_layout);
            previewVideoView = (TextureVideoView) view.findViewById(R.id.video_view);
            video_view_thumbnail = (ImageView) view.findViewById(R.id.video_view_thumbnail);
            seekBar = new CustomSeekBar(activity, view.findViewById(R.id.playback_seekbar_layout), view.findViewById(R.id.playback_seekbar_layout_container), R.color.colorLightGray, R.color.colorAccent);
            video_duration = (TextView) view.findViewById(R.id.video_duration);
            video_current_position = ((TextView) view.findViewById(R.id.current_video_position));
            mute_or_un_mute_video = (ImageView) view.findViewById(R.id.mute_or_un_mute_video);
            // When the controls are faded below half opacity, a tap only brings them back.
            // Otherwise it flips the static AppController voice flag, which every holder reads;
            // with no prepared player yet, the tap starts playback instead of changing volume.
            mute_or_un_mute_video.setOnClickListener(view1 -> {
                try{
                    if(player_duration_controls_layout.getAlpha() < 0.5f){
                        player_duration_controls_layout.animate().alpha(1f).setDuration(400).start();
                    }else{
                        AppController.shouldAutomaticallyPlayVideoFeedsWithVoice = !AppController.shouldAutomaticallyPlayVideoFeedsWithVoice;
                        if(mediaPlayer == null){
                            playOrPauseVideo();
                        }else{
                            if(AppController.shouldAutomaticallyPlayVideoFeedsWithVoice){
                                mediaPlayer.setVolume(1,1);
                            }else{
                                mediaPlayer.setVolume(0,0);
                            }
                        }
                        mute_or_un_mute_video.setImageResource(AppController.shouldAutomaticallyPlayVideoFeedsWithVoice ? R.drawable.ic_speaker_white : R.drawable.ic_mute_white);
                    }
                    hideDurationControls();
                }catch (Exception e){
                    e.printStackTrace();
                }
            });
            // Tapping the controls area shows the time labels and seek bar, fades the controls
            // fully in and schedules them to fade out again.
            player_duration_controls_layout.setOnClickListener(view1 -> {
                video_duration.setVisibility(View.VISIBLE);
                video_current_position.setVisibility(View.VISIBLE);
                seekBar.playback_seekbar_layout.setVisibility(View.VISIBLE);
                if(player_duration_controls_layout.getAlpha() < 1){
                    player_duration_controls_layout.animate().alpha(1f).setDuration(400).start();
                }
                hideDurationControls();
            });
            video_duration.setVisibility(View.VISIBLE);
            video_current_position.setVisibility(View.VISIBLE);
            seekBar.playback_seekbar_layout.setVisibility(View.VISIBLE);
            // Runs when the player finishes preparing. It continues only if this holder was still
            // preparing and still wants to play or pause; otherwise preparation was for a request
            // that a reset or stop has since dropped, so the view is reset again.
            previewVideoView.setOnPreparedListener(mp -> {
                try{
                    if (this.playerState != STATE_PREPARING || (this.playerTargetState != STATE_PLAYING && this.playerTargetState != STATE_PAUSED)){
                        resetVideoView();
                        return;
                    }
                    mediaPlayer = mp;
                    // Volume and icon follow the shared voice flag: full volume 1,1 when on,
                    // silent 0,0 when off.
                    mute_or_un_mute_video.setImageResource(AppController.shouldAutomaticallyPlayVideoFeedsWithVoice ? R.drawable.ic_speaker_white : R.drawable.ic_mute_white);
                    if(AppController.shouldAutomaticallyPlayVideoFeedsWithVoice){
                        mediaPlayer.setVolume(1,1);
                    }else{
                        mediaPlayer.setVolume(0,0);
                    }
                    if(continuePos == null){
                        System.out.println("Continue pos is null");
                    }else {
                        System.out.println("Continue pos : "+continuePos);
                    }
                    // Buffering start saves the current state as the target and marks BUFFERING;
                    // buffering end restores it and pauses unless the restored state is PLAYING.
                    // Example: playing, buffering starts (target PLAYING), user taps pause (target
                    // PAUSED), buffering ends, so the state is PAUSED and pauseVideo runs.
                    // Returning false reports the event as not handled.
                    mp.setOnInfoListener((mediaPlayer, what, extra) -> {
                        switch (what) {
                            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                stopLoadingAnimation();
                                playerState = playerTargetState;
                                playerTargetState = null;
                                if(playerState == null || playerState == STATE_BUFFERING || playerState == STATE_PAUSED){
                                    pauseVideo();
                                }
                                break;
                            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                startLoadingAnimation();
                                playerTargetState = playerState;
                                playerState = STATE_BUFFERING;
                                break;
                        }
                        return false;
                    });
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                    stopLoadingAnimation();
                    video_view_thumbnail.animate().alpha(0.0f).setDuration(400).start();
                    // Playback starts here only if the target is still PLAYING; a user who paused
                    // during preparation gets the paused icon and visible controls instead.
                    if (playerTargetState == STATE_PLAYING){
                        previewVideoView.start();
                        play_video_icon.setImageResource(R.drawable.ic_pause);
                    } else{
                        play_video_icon.setImageResource(R.drawable.ic_play_video);
                        player_duration_controls_layout.animate().alpha(1f).start();
                    }
                    // The tracker is set up before the target is committed, and it reads the
                    // duration and position from the prepared player.
                    addPlayingTrackerDisposable(mp);
                    playerState = playerTargetState;
                    playerTargetState = null;
                    // The seek happens after start so a stopped or paused video resumes where it
                    // left off; the value is cleared so it is used only once.
                    if (continuePos != null){
                        previewVideoView.seekTo(continuePos);
                        continuePos = null;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            });
            // At the end of a video the thumbnail and controls come back and the time labels and
            // seek bar are hidden. The state becomes PAUSED with continuePos 0, so the next tap
            // restarts from the start.
            previewVideoView.setOnCompletionListener(mp -> {
                play_video_icon.setImageResource(R.drawable.ic_play_video);
                video_view_thumbnail.animate().alpha(1f).setDuration(400).start();
                player_duration_controls_layout.animate().alpha(1f).setDuration(400).start();
                video_duration.setVisibility(View.INVISIBLE);
                video_current_position.setVisibility(View.INVISIBLE);
                seekBar.playback_seekbar_layout.setVisibility(View.INVISIBLE);
                playerState = STATE_PAUSED;
                playerTargetState = null;
                continuePos = 0;
            });
            // Looks up the same view that the constructor already found near its start.
            play_video_icon = (ImageView) view.findViewById(R.id.play_video_icon);
            // As with the mute button, a tap on faded controls only reveals them; a tap on visible
            // controls toggles playback.
            play_video_icon.setOnClickListener(view12 -> {
                if(player_duration_controls_layout.getAlpha() < 0.5f){
                    player_duration_controls_layout.animate().alpha(1f).setDuration(400).start();
                }else{
                    playOrPauseVideo();
                }
            });
            video_current_position.setText("00:00");
            video_duration.setText("00:00");
            video_view_thumbnail.setVisibility(View.VISIBLE);
            downloadImageForImageView(video_view_thumbnail, videoItem.thumbnailUrl);
            view.setVisibility(View.VISIBLE);
            mute_or_un_mute_video.setImageResource(AppController.shouldAutomaticallyPlayVideoFeedsWithVoice ? R.drawable.ic_speaker_white : R.drawable.ic_mute_white);
        }

        /**
         * Each call tags the layout with a new boxed Long, and the delayed runnable compares that
         * exact object with ==. A later call replaces the tag, so only the runnable of the latest
         * call can fade the controls. The fade happens only after 2000 ms and only if the controls
         * are still fully opaque.
         */
        private void hideDurationControls(){
            final Long tag = System.currentTimeMillis();
            player_duration_controls_layout.setTag(tag);
            new Handler().postDelayed(() -> {
                if (player_duration_controls_layout.getTag() != null && player_duration_controls_layout.getAlpha() == 1f && tag == player_duration_controls_layout.getTag()){
                    player_duration_controls_layout.setTag(null);
                    player_duration_controls_layout.animate().alpha(0f).setDuration(400).start();
                }
            }, 2000);
        }

        private void stopLoadingAnimation(){
            videoLoadingLayout.setVisibility(View.GONE);
            spinner.stopSpinning();
        }

        private void startLoadingAnimation(){
            videoLoadingLayout.setVisibility(View.VISIBLE);
            spinner.spin();
        }

        /**
         * The position is saved only when the player had reached playing or paused; from other
         * states any earlier continuePos is kept. A failure is printed and the reset is skipped.
         */
        private void stopVideo(){
            try{
                if(playerState == STATE_PLAYING || playerState == STATE_PAUSED){
                    continuePos = previewVideoView.getCurrentPosition();
                }
                resetVideoView();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Dropping mediaPlayer makes the mute button treat the next tap as a play request.
         * Disposing the tracker runs its doOnDispose, which rebinds the seek bar to a handler that
         * restarts playback. The state fields and thumbnail are reset after the try block, so they
         * return to idle even if stopping the player throws.
         */
        private void resetVideoView(){
            try {
                mediaPlayer = null;
                play_video_icon.setImageResource(R.drawable.ic_play_video);
                previewVideoView.stopPlayback();
                previewVideoView.setVideoURI(null);
                seekBar.setProgress(0);
                if(uiUpDateDisposable != null){
                    uiUpDateDisposable.dispose();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            playerState = STATE_IDLE;
            playerTargetState = null;
            video_view_thumbnail.setVisibility(View.VISIBLE);
            video_view_thumbnail.setAlpha(1f);
            uiUpDateDisposable = null;
            stopLoadingAnimation();
        }

        /**
         * Duration is held as a float so position / duration gives a fraction: 5000 ms into a
         * 15000 ms video gives 0.333 for the seek bar.
         */
        private void addPlayingTrackerDisposable(final MediaPlayer mediaPlayer){
            try{
                final float duration = mediaPlayer.getDuration();
                video_duration.setText(app.getTime(mediaPlayer.getDuration()));
                // The old tracker is disposed before the new seek handler is set, because its
                // doOnDispose rebinds the seek bar and would otherwise replace the handler
                // installed next.
                if(uiUpDateDisposable != null){
                    uiUpDateDisposable.dispose();
                }
                seekBar.setProgress(mediaPlayer.getCurrentPosition()/duration);
                video_current_position.setText(app.getTime(mediaPlayer.getCurrentPosition()));
                video_duration.setText(app.getTime((long)duration));
                // The handler returns whether the seek was accepted. A seek made while the
                // controls are not fully opaque is refused and only fades them in.
                seekBar.onSeekBarSeeked(value -> {
                    // Seeking is only accepted while the controls are fully shown
                    boolean accepted = true;
                    try{
                        if(player_duration_controls_layout.getAlpha() != 1){
                            accepted = false;
                        }
                        if(accepted){
                            // Seeking a paused video resumes it, and continuePos is cleared so an
                            // old resume point is not applied later.
                            if(playerState == STATE_PAUSED){
                                playerState = STATE_PLAYING;
                                playerTargetState = null;
                                continuePos = null;
                            }
                            mediaPlayer.pause();
                            mediaPlayer.seekTo(value);
                            mediaPlayer.start();
                            video_current_position.setText(app.getTime(mediaPlayer.getCurrentPosition()));
                            play_video_icon.setImageResource(R.drawable.ic_pause);
                            if(video_view_thumbnail.getAlpha() > 0){
                                video_view_thumbnail.animate().alpha(0f).setDuration(400).start();
                            }
                        }else{
                            player_duration_controls_layout.animate().alpha(1f).start();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    return accepted;
                }, duration);
                if(uiUpDateDisposable != null){
                    uiUpDateDisposable.dispose();
                }
                // Every second after an initial 1000 ms delay, the main thread moves the seek bar
                // and position text, but only while the player is actually playing.
                uiUpDateDisposable = Observable.interval(1000, 1000 , TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnDispose(() -> seekBar.onSeekBarSeeked(value -> {
                            continuePos = value;
                            playOrPauseVideo();
                            return true;
                        }, duration))
                        .subscribe(ignored -> {
                            try{
                                if (mediaPlayer.isPlaying()) {
                                    seekBar.setProgress(mediaPlayer.getCurrentPosition()/duration);
                                    video_current_position.setText(app.getTime(mediaPlayer.getCurrentPosition()));
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }, Throwable::printStackTrace);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Starts only on Wi-Fi as reported by AppController and only while the activity is not
         * stopped; both the initial auto-start and page changes go through here.
         */
        void tryToAutoStart() {
            if (app.checkIfOnWifi() && !activityIsStopped){
                playOrPauseVideo();
            }
        }

        /**
         * When the app has a proxy, the video URL is rewritten through it; otherwise the raw URL
         * is used.
         */
        private Uri getVideoUri() throws Exception{
            if (app.getProxy() == null){
                return Uri.parse(videoItem.videoUrl);
            }else{
                return Uri.parse(app.getProxy().getProxyUrl(videoItem.videoUrl));
            }
        }

        /**
         * From IDLE it sets the URI and enters PREPARING with target PLAYING; the prepared
         * listener continues from there. During PREPARING or BUFFERING it only flips the target
         * between PLAYING and PAUSED. In PLAYING or PAUSED it pauses a running player or starts it
         * and seeks to any saved continuePos. Each path then schedules the controls to hide.
         */
        void playOrPauseVideo(){
            try {
                if (playerState == STATE_IDLE) {
                    if (continuePos == null) {
                        System.out.println("Continue pos is null");
                    } else {
                        System.out.println("Continue pos : " + continuePos);
                    }
                    previewVideoView.setVideoURI(getVideoUri());
                    playerState = STATE_PREPARING;
                    playerTargetState = STATE_PLAYING;
                    startLoadingAnimation();
                } else if (playerState == STATE_PREPARING || playerState == STATE_BUFFERING) {
                    if(playerTargetState == STATE_PLAYING){
                        playerTargetState = STATE_PAUSED;
                        play_video_icon.setImageResource(R.drawable.ic_play_video);
                    }else{
                        playerTargetState = STATE_PLAYING;
                        play_video_icon.setImageResource(R.drawable.ic_pause);
                    }
                } else {
                    playerTargetState = null;
                    if (previewVideoView.isPlaying()) {
                        pauseVideo();
                    } else {
                        previewVideoView.start();
                        if (continuePos != null) {
                            previewVideoView.seekTo(continuePos);
                            continuePos = null;
                        }
                        playerState = STATE_PLAYING;
                        play_video_icon.setImageResource(R.drawable.ic_pause);
                        video_view_thumbnail.animate().alpha(0.0f).start();
                    }
                }
                hideDurationControls();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * The position is saved so a later start, or a prepare after a stop, resumes from it.
         */
        private void pauseVideo() {
            previewVideoView.pause();
            play_video_icon.setImageResource(R.drawable.ic_play_video);
            video_view_thumbnail.animate().alpha(1f).setDuration(400).start();
            playerState = STATE_PAUSED;
            continuePos = previewVideoView.getCurrentPosition();
            playerTargetState = null;
        }

        /**
         * A playing video is paused at once. A preparing or buffering video gets PAUSED as its
         * target, so the prepared or buffering-end handler leaves it paused. In IDLE or PAUSED it
         * only logs.
         */
        void tryPausingVideo(){
            if (playerState == STATE_PLAYING){
                pauseVideo();
            }else if(playerState == STATE_PREPARING || playerState == STATE_BUFFERING){
                playerTargetState = STATE_PAUSED;
                play_video_icon.setImageResource(R.drawable.ic_play_video);
            }else{
                System.out.println("Player not pause as its in state : " + playerState);
            }
        }

    }

    /**
     * instantiateItem decides the page kind by the item's class, and it accepts only ImageItem and
     * VideoItem.
     */
    public interface MediaItem{
        String getMediaUrl();
    }

    /**
     * thumbnailUrl is loaded into the thumbnail view shown before playback and whenever the video
     * is paused or ends.
     */
    public static class VideoItem implements MediaItem{

        public final String videoUrl;
        public final String thumbnailUrl;
        public VideoItem(String videoUrl, String thumbnailUrl) {
            this.videoUrl = videoUrl;
            this.thumbnailUrl = thumbnailUrl;
        }

        @Override
        public String getMediaUrl() {
            return videoUrl;
        }
    }

    /**
     * Only the URL is stored; instantiateItem downloads it into a cropped full-size ImageView.
     */
    public static class ImageItem implements MediaItem{
        private String imageUrl;

        public ImageItem(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        @Override
        public String getMediaUrl() {
            return imageUrl;
        }
    }

}
