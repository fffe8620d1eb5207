/*
 * Surface callbacks run TextureVideoView's own handling and then each added listener, except on
 * destruction, where the listeners go first. Handing a player over takes two views.
 * getTransferedPlayer on the giving view detaches the player and parks its state in the static
 * map, with listeners that only update that entry. acceptTransferedPlayer on the receiving view
 * takes the entry out, loads the player into the view's fields, makes the view its listener again
 * and puts it on the view's surface. The map is shared by every instance and weakly keyed, so it
 * does not keep a player that no view takes alive.
 */
package com.bririvia.caihongyuer.UI.SharedViews;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.TextureView;

import com.sprylab.android.widget.TextureVideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * TextureVideoView with two additions for the video feeds: more surface texture listeners beside
 * the view's own, and handing a live MediaPlayer from one view to another (a feed row to a post
 * page and back) without stopping it.
 */
public class TextureVideoViewWithCallBack extends TextureVideoView {

    /**
     * Not a player state of its own: a player that finished preparing while no view held it.
     */
    private static final int STATE_PREPARED_WHILE_TRANSFERRED = -2;

    /**
     * Players handed out by getTransferedPlayer and not yet accepted, with their state.
     */
    private static final Map<MediaPlayer, Integer> transferredPlayerStates = new WeakHashMap<>();

    /**
     * Called in the order added. No method removes them, so each lasts as long as the view.
     */
    private final List<TextureView.SurfaceTextureListener> anotherSurfaceTextureListeners = new ArrayList<>();

    public TextureVideoViewWithCallBack(Context context) {
        super(context);
    }

    public TextureVideoViewWithCallBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextureVideoViewWithCallBack(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The listener is told after the view has taken the new surface, and before it gives a
     * destroyed one up, so it still sees the player as it was.
     */
    public void addAnotherSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        anotherSurfaceTextureListeners.add(listener);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        super.onSurfaceTextureAvailable(surfaceTexture, width, height);
        for (TextureView.SurfaceTextureListener listener : anotherSurfaceTextureListeners) {
            listener.onSurfaceTextureAvailable(surfaceTexture, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        super.onSurfaceTextureSizeChanged(surfaceTexture, width, height);
        for (TextureView.SurfaceTextureListener listener : anotherSurfaceTextureListeners) {
            listener.onSurfaceTextureSizeChanged(surfaceTexture, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        for (TextureView.SurfaceTextureListener listener : anotherSurfaceTextureListeners) {
            listener.onSurfaceTextureDestroyed(surfaceTexture);
        }
        return super.onSurfaceTextureDestroyed(surfaceTexture);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        super.onSurfaceTextureUpdated(surfaceTexture);
        for (TextureView.SurfaceTextureListener listener : anotherSurfaceTextureListeners) {
            listener.onSurfaceTextureUpdated(surfaceTexture);
        }
    }

    /**
     * A player can be handed over once it is preparing or further, and not failed.
     */
    public boolean canTransferPlayer() {
        // A view that gave its player away is back at STATE_IDLE with no player, so it cannot give
        // the player a second time.
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE;
    }

    /**
     * Gives this view's player away without stopping it, or null when there is none to give. The
     * view forgets the player, so stopping or releasing the view no longer touches it. Until a view
     * accepts it, its preparing, completion or failure is only remembered.
     */
    public MediaPlayer getTransferedPlayer() {
        if (!canTransferPlayer()) {
            return null;
        }
        MediaPlayer mediaPlayer = mMediaPlayer;
        // The state at handover is the starting entry, and the three listeners below overwrite it.
        // A player handed over while preparing that then finishes ends up as
        // STATE_PREPARED_WHILE_TRANSFERRED.
        transferredPlayerStates.put(mediaPlayer, mCurrentState);
        mediaPlayer.setOnPreparedListener(mp -> transferredPlayerStates.put(mp, STATE_PREPARED_WHILE_TRANSFERRED));
        mediaPlayer.setOnCompletionListener(mp -> transferredPlayerStates.put(mp, STATE_PLAYBACK_COMPLETED));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            transferredPlayerStates.put(mp, STATE_ERROR);
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        // Info events that arrive while no view holds the player are dropped.
        mediaPlayer.setOnInfoListener(null);

        mMediaPlayer = null;
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
        return mediaPlayer;
    }

    /**
     * Takes over a player handed out by getTransferedPlayer, playing uri, in the state it is in:
     * playing, paused or still preparing. A player that finished preparing on the way is reported
     * prepared once the caller has set its listeners.
     */
    public void acceptTransferedPlayer(Uri uri, MediaPlayer mediaPlayer) {
        // The view's own player gives way. Only release() is called on it: that is allowed in any
        // state, also when the caller has released it already.
        if (mMediaPlayer != null && mMediaPlayer != mediaPlayer) {
            mMediaPlayer.release();
        }
        // Removed here, so the map holds only players not yet taken. With no entry, the state
        // falls back to isPlaying: playing, or else paused.
        Integer state = transferredPlayerStates.remove(mediaPlayer);
        if (state == null) {
            state = mediaPlayer.isPlaying() ? STATE_PLAYING : STATE_PAUSED;
        }

        mUri = uri;
        mMediaPlayer = mediaPlayer;
        // Cleared so the adopted player is not moved to a position left over from this view's
        // earlier video.
        mSeekWhenPrepared = 0;
        // A player that finished preparing in transit is set back to preparing, so the onPrepared
        // posted below runs the view's usual prepared path. Any other parked state is kept as it
        // is.
        mCurrentState = state == STATE_PREPARED_WHILE_TRANSFERRED ? STATE_PREPARING : state;
        // The target follows the adopted state: playing stays playing and anything else is idle,
        // which leaves starting to the caller.
        mTargetState = mCurrentState == STATE_PLAYING ? STATE_PLAYING : STATE_IDLE;

        // From here the view handles the player's events again, replacing the listeners that wrote
        // to the map.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        if (mSurface != null) {
            mediaPlayer.setSurface(mSurface);
        }

        if (state == STATE_PREPARED_WHILE_TRANSFERRED) {
            // Posted so that it comes after the caller has set its listeners.
            new Handler(Looper.getMainLooper()).post(() -> {
                // The view may have given this player away, or taken another, before the post
                // runs; in that case nothing is reported.
                if (mMediaPlayer == mediaPlayer) {
                    onPrepared(mediaPlayer);
                }
            });
        }
    }
}
