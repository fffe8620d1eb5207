/*
 * Plays one audio item at a time through a single MediaPlayer and keeps a list row's views in step
 * with it: a TextView showing elapsed seconds and three bar views that pulse in turn. playAudio
 * works as a toggle. Calling it with the UID that is already loaded stops that item. Otherwise it
 * picks a source (the local file when its size matches, a download-then-play path when isExpert
 * and write permission is granted, or else a remote URL), prepares and starts on an io thread,
 * then starts the bars and a 200 ms position ticker. onBindViewHolder and onViewRecycled move
 * those views between recycled rows, keyed on currentPlayedFile and on the bound TextView.
 */
package com.bririvia.caihongyuer.Utility;

import android.Manifest;
import android.animation.Animator;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AudioPlayer {

    /**
     * Source of file lookup, the download call, the application context and the permission check.
     */
    private AppController appController;
    /**
     * Null when nothing is loaded; it is released and nulled on stop, on the toggle-off, on
     * completion, and on a prepare failure of the current player.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Bars of the running animation; clearPlayBackAnimation nulls them, and animateView and the
     * looping runnable stop as soon as any of them is null.
     */
    private View voice_bar_1, voice_bar_2, voice_bar_3;
    /**
     * The one fade in flight; starting a fade cancels the previous one, so at most one bar is
     * mid-fade, and onAnimationEnd compares against this field to detect being superseded.
     */
    private ViewPropertyAnimator propertyAnimator;
    /**
     * Token of the current animation chain; each addVoicePlayBackAnimation call replaces it with a
     * new UUID, so callbacks still queued from an older chain see a mismatch and stop.
     */
    private String animationId;
    public AudioPlayer(AppController appController){
        this.appController = appController;
    }
    /**
     * Resets any previous bars, stores the new ones under a fresh id, then runs a runnable that
     * dims all three bars and chains fades 3 -> 2 -> 1 before queuing itself again; one cycle is
     * three 100 ms fades plus 100 + 100 + 500 ms waits, about one second.
     */
    private void addVoicePlayBackAnimation(View voice_bar_1, View voice_bar_2, View voice_bar_3) {
        clearPlayBackAnimation();
        this.voice_bar_1 = voice_bar_1;
        this.voice_bar_2 = voice_bar_2;
        this.voice_bar_3 = voice_bar_3;
        String animationId = UUID.randomUUID().toString();
        this.animationId = animationId;
        // The id is replaced before this check, so even when a bar is missing any older chain is
        // cut off; no new loop starts.
        if (voice_bar_1 == null || voice_bar_2 == null || voice_bar_3 == null) return;
        new Runnable() {
            @Override
            public void run() {
                // Reads the fields rather than the captured parameters, so the loop ends once
                // clearPlayBackAnimation nulls the fields.
                if (AudioPlayer.this.voice_bar_1 == null || AudioPlayer.this.voice_bar_2 == null || AudioPlayer.this.voice_bar_3 == null)
                    return;
                voice_bar_1.setAlpha(.3f);
                voice_bar_1.setBackgroundColor(AppController.colorGray);
                voice_bar_2.setAlpha(.3f);
                voice_bar_2.setBackgroundColor(AppController.colorGray);
                voice_bar_3.setAlpha(.3f);
                voice_bar_3.setBackgroundColor(AppController.colorGray);

                // Passing the runnable itself as the last step makes the cycle repeat until the
                // bars are cleared or the id changes.
                Runnable finalRunnable = this;
                animateView(voice_bar_3, ()->{
                    animateView(voice_bar_2, ()->{
                        animateView(voice_bar_1, finalRunnable, 500, animationId);
                    }, 100, animationId);
                }, 100, animationId);
            }
        }.run();
    }

    /**
     * Makes the view invisible and accent-coloured, fades it to full alpha over 100 ms, and only
     * if this fade is still the current one for the current chain posts onFinished after
     * delayTime.
     */
    private void animateView(View view, Runnable onFinished, long delayTime, String thisAnimationId){
        if (voice_bar_1 == null || voice_bar_2 == null || voice_bar_3 == null || animationId == null || !thisAnimationId.equals(animationId)) return;
        view.setAlpha(0);
        view.setBackgroundColor(AppController.colorAccent);
        // Cancelling the previous fade dims its bar again through that fade's onAnimationCancel.
        if (propertyAnimator != null) {
            propertyAnimator.cancel();
            propertyAnimator = null;
        }
        // This local shadows the field on purpose; the listener compares it with the field to know
        // whether a newer fade has started.
        ViewPropertyAnimator propertyAnimator = view.animate().alpha(1).setDuration(100);
        propertyAnimator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}
            @Override
            public void onAnimationEnd(Animator animator) {
                if (animationId == null || voice_bar_1 == null || voice_bar_2 == null || voice_bar_3 == null || AudioPlayer.this.propertyAnimator == null)
                    return;
                // A fade that was replaced by a newer one, or that belongs to a replaced chain,
                // ends dimmed instead of continuing the chain.
                if (AudioPlayer.this.propertyAnimator != propertyAnimator || !thisAnimationId.equals(animationId)) {
                    view.setAlpha(.3f);
                    view.setBackgroundColor(AppController.colorGray);
                    return;
                }
                // The Handler binds to the looper of the thread delivering onAnimationEnd, so the
                // next step runs on that same thread.
                new Handler().postDelayed(onFinished, delayTime);
            }
            @Override
            public void onAnimationCancel(Animator animator) {
                view.setAlpha(.3f);
                view.setBackgroundColor(AppController.colorGray);
            }
            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
        propertyAnimator.start();
        // Stored only after start so the cancel at the top of the next call targets this fade.
        this.propertyAnimator = propertyAnimator;
    }

    /**
     * Does nothing when no bars are attached; otherwise cancels the fade, dims all bars and
     * detaches them, which ends the loop. animationId is left as it is.
     */
    private void clearPlayBackAnimation() {
        if (voice_bar_1 == null || voice_bar_2 == null || voice_bar_3 == null) return;
        stopPlayBackAnimation();
        voice_bar_1.setAlpha(.3f);
        voice_bar_1.setBackgroundColor(AppController.colorGray);
        voice_bar_2.setAlpha(.3f);
        voice_bar_2.setBackgroundColor(AppController.colorGray);
        voice_bar_3.setAlpha(.3f);
        voice_bar_3.setBackgroundColor(AppController.colorGray);
        voice_bar_3 = null;
        voice_bar_2 = null;
        voice_bar_1 = null;
    }
    private void stopPlayBackAnimation() {
        if (propertyAnimator != null) {
            propertyAnimator.cancel();
            propertyAnimator = null;
        }
    }
    /**
     * Length in ms supplied by the caller, used to put the full length back on the label when it
     * is detached, e.g. 65400 -> "65`".
     */
    private long currentPlayingAudioFileDuration = 0;
    /**
     * UID loaded in mediaPlayer, or null when idle; playAudio uses it to decide whether a call is
     * a toggle-off, and onBindViewHolder uses it to find the playing row.
     */
    private String currentPlayedFile;
    /**
     * The 200 ms position ticker; disposing it stops label updates.
     */
    private Disposable uiUpDateDisposable;
    /**
     * Label of the row currently showing progress; null when no row is attached.
     */
    private TextView playDurationStatus;
    /**
     * Detaches the UI from playback without touching the player: stops the ticker, resets the
     * label to the total length, drops the info listener and dims the bars.
     */
    private void clearPreviousPlayingViews(){
        // first clear views of previous animation if there was any
        if (uiUpDateDisposable != null) {
            uiUpDateDisposable.dispose();
            uiUpDateDisposable = null;
        }
        if (playDurationStatus != null) {
            // Integer division truncates, so 65999 ms shows as "65`".
            String durationIfy = currentPlayingAudioFileDuration / 1000 + "`";
            playDurationStatus.setText(durationIfy);
            playDurationStatus = null;
        }
        if (mediaPlayer != null) mediaPlayer.setOnInfoListener(null);
        clearPlayBackAnimation();
    }
    /**
     * Called when a list row is bound; it acts only for the row whose UID is loaded, detaches the
     * old views and, if audio is still playing, re-attaches label and bars to this row. Exceptions
     * are printed and ignored.
     */
    public void onBindViewHolder(String audioUID, TextView playDurationStatus, View voice_bar_1, View voice_bar_2, View voice_bar_3){
        try {
            if (currentPlayedFile == null || !audioUID.equals(currentPlayedFile)) return;
            clearPreviousPlayingViews();
            if (mediaPlayer.isPlaying()) {
                this.playDurationStatus = playDurationStatus;
                addPlayingTrackerDisposable(voice_bar_1, voice_bar_2, voice_bar_3);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void addPlayingTrackerDisposable(View voice_bar_1, View voice_bar_2, View voice_bar_3){
        addVoicePlayBackAnimation(voice_bar_1, voice_bar_2, voice_bar_3);
        // Shows the position at once so the label doesn't wait for the first tick, e.g. 12850 ms
        // -> "12`".
        String durationIfy = Integer.toString(mediaPlayer.getCurrentPosition() / 1000) + "`";
        if (playDurationStatus != null) playDurationStatus.setText(durationIfy);
        // Ticks are observed on the main thread so the TextView can be updated; every 200 ms keeps
        // the whole-second label near the real position.
        uiUpDateDisposable = Observable.interval(200, 200, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((interval) -> {
                    try {
                        String durationIfy1 = Integer.toString(mediaPlayer.getCurrentPosition() / 1000) + "`";
                        if (playDurationStatus != null) playDurationStatus.setText(durationIfy1);
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                });
    }

    /**
     * onSucess runs when the toggle-off completes or when the new item is prepared; onError runs
     * when resolving the source or preparing fails. Any exception thrown synchronously here is
     * printed and swallowed.
     */
    public void playAudio(String audioUID, long durationInMillis, TextView playDurationStatus, Long expectedSize,
                          boolean isExpert, View voice_bar_1, View voice_bar_2, View voice_bar_3, Runnable onSucess, Runnable onError){
        try{
            // Old views are detached first so the previous row stops updating before the player
            // changes.
            clearPreviousPlayingViews();
            // check if previous file was playing, stop it
            if (currentPlayedFile != null) {
                // Stopping and releasing before deciding the toggle means the previous item always
                // ends, whether or not it is the same UID.
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                // check if previous file was same as this file, we stopped the file so we are done here.
                if (currentPlayedFile.equals(audioUID)) {
                    // Same UID as the one playing: this call is a stop, so it reports success
                    // without starting anything.
                    currentPlayedFile = null;
                    onSucess.run();
                    return;
                }
                currentPlayedFile = null;
            }
            int fileLength = (int) durationInMillis;
            currentPlayingAudioFileDuration = fileLength;
            currentPlayedFile = audioUID;
            this.playDurationStatus = playDurationStatus;
            // Whenever an item was loaded, the branch above has already nulled the player; the
            // else covers a player left over with no current UID, which is stopped and reused.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            } else {
                mediaPlayer.stop();
            }
            File downloadedFile = appController.appFileManager.getFile(audioUID);
            // a local copy is only used when its size matches the expected size
            boolean isCached = expectedSize != null && downloadedFile != null && downloadedFile.length() == expectedSize;
            // Only this branch downloads and stores the file before playing; without the
            // permission or for non-expert callers, the remote URL is streamed directly below.
            if (!isCached && isExpert && ContextCompat.checkSelfPermission(appController, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // write permission is granted, so download and save the file before playing it
                Runnable finalRunnable1 = onSucess;
                Runnable finalRunnable2 = onError;
                File finalLocalFile1 = downloadedFile;
                // Resolves to the saved file's Uri after the download, or to the remote URL if the
                // file still cannot be found locally.
                Single.create((emitter)->{
                    try {
                        // Saves under the saving directory with the UID as its file name, so later
                        // getFile(audioUID) lookups find it.
                        appController.serverDataHandler.performSingleApiFileDownloadWithProgress("/files/" + audioUID, new File(appController.appFileManager.getSavingDirectory(), audioUID), null)
                                .subscribe(() -> {
                                    File downloadedFile1 = appController.appFileManager.getFile(audioUID);
                                    if (downloadedFile1 == null) {
                                        emitter.onSuccess(Uri.parse("https://" + ServerDataHandler.API_IP + ":8080/files/" + audioUID));
                                    }else {
                                        emitter.onSuccess(Uri.fromFile(downloadedFile1));
                                    }
                                }, error -> {
                                    emitter.onError(error);
                                });
                    }catch (Exception ex){
                        ex.printStackTrace();
                        emitter.onError(ex);
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((uri)->{
                            try {
                                // The source is set on the main thread; only the blocking
                                // prepare/start is moved off it.
                                mediaPlayer.setDataSource(appController.getApplicationContext(), (Uri)uri);
                                // The prepared callback replaces any running animation with a
                                // fresh chain plus ticker and then reports success.
                                mediaPlayer.setOnPreparedListener((mediaPlayer) -> {
                                    try{
                                        stopPlayBackAnimation();
                                        addPlayingTrackerDisposable(voice_bar_1, voice_bar_2, voice_bar_3);
                                        if (finalRunnable1 != null) finalRunnable1.run();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                });
                                // Captured so the error handler can tell whether a newer playAudio
                                // has replaced mediaPlayer in the meantime.
                                MediaPlayer preparingPlayer = mediaPlayer;
                                // prepare() blocks until the source is ready, so it runs on an io
                                // thread.
                                Completable.fromAction(()->{
                                    preparingPlayer.prepare();
                                    preparingPlayer.start();
                                })
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(()->{
                                            // Listeners are attached only once start succeeded; a
                                            // playback error deletes the local copy so a later
                                            // call fetches it again, and returning false lets
                                            // MediaPlayer go on to the completion listener.
                                            mediaPlayer.setOnErrorListener((player, what, extra) -> {
                                                if (finalLocalFile1 != null) finalLocalFile1.delete();
                                                return false;
                                            });
                                            mediaPlayer.setOnCompletionListener((player) -> {
                                                try {
                                                    // Ignores completion from a player whose item is no
                                                    // longer the current one.
                                                    if (currentPlayedFile == null || !currentPlayedFile.equals(audioUID)) return;
                                                    mediaPlayer.release();
                                                    mediaPlayer = null;
                                                    currentPlayedFile = null;
                                                    clearPreviousPlayingViews();
                                                }catch (Exception ex){
                                                    ex.printStackTrace();
                                                }
                                            });
                                        }, (error)->{
                                            error.printStackTrace();
                                            // Tears down only if the failing player is still the
                                            // current one, so a newer item started meanwhile is
                                            // not released.
                                            if (preparingPlayer == mediaPlayer) {
                                                clearPreviousPlayingViews();
                                                preparingPlayer.release();
                                                mediaPlayer = null;
                                                currentPlayedFile = null;
                                            }
                                            // onError runs even when the failed player had already
                                            // been replaced.
                                            if (finalRunnable2 != null) finalRunnable2.run();
                                        });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                clearPlayBackAnimation();
                            }
                        }, (error)->{
                            error.printStackTrace();
                            if (finalRunnable2 != null) finalRunnable2.run();
                        });
                // Returning keeps the direct path below from also loading a source.
                return;
            }
            Runnable finalRunnable1 = onSucess;

            Runnable finalRunnable2 = onError;
            File finalLocalFile = downloadedFile;
            // Direct path: the cached file when sizes matched, otherwise the remote URL streamed
            // without saving.
            Single.just(isCached ?
                            Uri.fromFile(finalLocalFile) :
                            Uri.parse("https://" + ServerDataHandler.API_IP + ":8080/files/" + audioUID))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((uri)->{
                        try {
                            mediaPlayer.setDataSource(appController.getApplicationContext(), (Uri)uri);
                            mediaPlayer.setOnPreparedListener((mediaPlayer) -> {
                                try{
                                    stopPlayBackAnimation();
                                    addPlayingTrackerDisposable(voice_bar_1, voice_bar_2, voice_bar_3);
                                    if (finalRunnable1 != null) finalRunnable1.run();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            });
                            MediaPlayer preparingPlayer = mediaPlayer;
                            Completable.fromAction(()->{
                                preparingPlayer.prepare();
                                preparingPlayer.start();
                            })
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(()->{
                                        mediaPlayer.setOnErrorListener((player, what, extra) -> {
                                            // finalLocalFile can be set even when sizes didn't
                                            // match, so a playback error also deletes that
                                            // mismatched copy.
                                            if (finalLocalFile != null) finalLocalFile.delete();
                                            return false;
                                        });
                                        mediaPlayer.setOnCompletionListener((player) -> {
                                            try {
                                                if (currentPlayedFile == null || !currentPlayedFile.equals(audioUID)) return;
                                                mediaPlayer.release();
                                                mediaPlayer = null;
                                                currentPlayedFile = null;
                                                clearPreviousPlayingViews();
                                            }catch (Exception ex){
                                                ex.printStackTrace();
                                            }
                                        });
                                    }, (error)->{
                                        error.printStackTrace();
                                        if (preparingPlayer == mediaPlayer) {
                                            clearPreviousPlayingViews();
                                            preparingPlayer.release();
                                            mediaPlayer = null;
                                            currentPlayedFile = null;
                                        }
                                        if (finalRunnable2 != null) finalRunnable2.run();
                                    });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            clearPlayBackAnimation();
                        }
                    }, (error)->{
                        error.printStackTrace();
                        if (finalRunnable2 != null) finalRunnable2.run();
                    });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Only the row that holds the bound label detaches, and playback carries on; another row being
     * recycled is ignored.
     */
    public void onViewRecycled(TextView playDurationStatus){
        if (this.playDurationStatus == null || playDurationStatus != this.playDurationStatus) return;
        clearPreviousPlayingViews();
    }
    /**
     * Full stop: detaches views, forgets the current UID, stops if playing and releases the
     * player.
     */
    public void stop(){
        try {
            clearPreviousPlayingViews();
            currentPlayedFile = null;
            if (mediaPlayer == null) return;
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
