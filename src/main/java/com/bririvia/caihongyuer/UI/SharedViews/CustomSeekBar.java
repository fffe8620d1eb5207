/*
 * Draws a progress bar from two CardViews: a full-length track, and a fill whose width is set to a
 * fraction of the track. Touches on a separate view become seek requests. refreshCoordinates
 * records the track's length and on-screen start once layout settles. The touch listener maps a
 * raw touch coordinate against those values to a fraction of mediaDuration, and the seek callback
 * decides whether the fill moves. refreshCoordinates ends by calling reset, which clears the
 * callback, so onSeekBarSeeked must be called after construction and after every
 * refreshCoordinates.
 */
package com.bririvia.caihongyuer.UI.SharedViews;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import io.reactivex.functions.Function;

public class CustomSeekBar
{
    /**
     * Track length in pixels. It stays 0 until a layout pass measures the track, and while it is 0
     * setProgress gives the fill a width of 0.
     */
    public float seekbar_width = 0;
    private float mediaDuration;
    /**
     * Window position of the bar's start: the x coordinate when horizontal, the y coordinate
     * otherwise.
     */
    private int absoluteXOrY;
    private Activity activity;
    public boolean orientationIsHorizontal;
    public View playback_seekbar_layout;
    private CardView total_playback_progress_card;
    private CardView current_playback_progress_card;
    /**
     * Receives the seek target and returns whether to accept it. While it is null, touches are
     * ignored.
     */
    private Function<Integer, Boolean> onSeekBarSeeked;
    public CustomSeekBar(boolean orientationIsHorizontal, Activity activity, View playback_seekbar_layout, View action_area_to_detect_touch, int total_playback_progress_card_color, int current_playback_progress_card_color)
    {
        this.orientationIsHorizontal = orientationIsHorizontal;
        this.activity = activity;
        this.playback_seekbar_layout = playback_seekbar_layout;
        total_playback_progress_card = (CardView) playback_seekbar_layout.findViewById(R.id.total_playback_progress_card);
        current_playback_progress_card = (CardView) playback_seekbar_layout.findViewById(R.id.current_playback_progress_card);
        refreshCoordinates();
        action_area_to_detect_touch.setOnTouchListener((View.OnTouchListener) (v, event) -> {
            if(onSeekBarSeeked != null) {
                // Distance of the touch from the bar's start. For example, with the start at 100,
                // a width of 400 and a touch at 300, progress is 0.5, and a duration of 60000
                // passes 30000. Progress is clamped, so touches past either end give values
                // of 0 or 1.
                float finalLength = orientationIsHorizontal ? event.getRawX() - absoluteXOrY : event.getRawY() - absoluteXOrY;
                float progress = Math.max(0f, Math.min(1f, finalLength / seekbar_width));
                // Only a true result moves the fill. A false result, or an exception thrown by the
                // callback, leaves the fill where it was.
                boolean result = false;
                try
                {
                    result = onSeekBarSeeked.apply((int)(mediaDuration * progress));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if(result)
                {
                    setProgress(progress);
                }
            }
            // The touch is not consumed, so the touched view still receives it too.
            return false;
        });

        // The color arguments are color resource ids, resolved through the layout's context.
        total_playback_progress_card.setCardBackgroundColor(ContextCompat.getColor(playback_seekbar_layout.getContext(),  total_playback_progress_card_color));
        current_playback_progress_card.setCardBackgroundColor(ContextCompat.getColor(playback_seekbar_layout.getContext(), current_playback_progress_card_color));
    }
    public void refreshCoordinates()
    {
        // Keeps listening to layout passes until the track has a width and its start lies strictly
        // inside the screen along the bar's axis, then removes itself. Positions outside that
        // range are printed and the next pass is tried.
        playback_seekbar_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A vertical bar is the horizontal one turned by 90 degrees (VideoPlayer rotates
                // landscape full screen), so its width still runs along the bar.
                seekbar_width = total_playback_progress_card.getWidth();
                if(seekbar_width > 0)
                {
                    int[] coordinates = new int[2];
                    playback_seekbar_layout.getLocationInWindow(coordinates);
                    absoluteXOrY = orientationIsHorizontal ? coordinates[0] : coordinates[1] ;
                    if(orientationIsHorizontal) {
                        if(absoluteXOrY > 0 && absoluteXOrY < DimensionManager.getScreenWidth(activity))
                        {
                            playback_seekbar_layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            System.out.println("Wrong absolute x " + absoluteXOrY);
                        }
                    } else {
                        if(absoluteXOrY > 0 && absoluteXOrY < DimensionManager.getScreenHeight(activity))
                        {
                            playback_seekbar_layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            System.out.println("Wrong absolute y " + absoluteXOrY);
                        }
                    }
                }
            }
        });
        // Clears the fill and the callback at once, before the layout listener has run.
        reset();
    }
    public CustomSeekBar(Activity activity, View playback_seekbar_layout, View action_area_to_detect_touch, int total_playback_progress_card_color, int current_playback_progress_card_color)
    {
        this(true, activity, playback_seekbar_layout, action_area_to_detect_touch, total_playback_progress_card_color, current_playback_progress_card_color);
    }
    public void onSeekBarSeeked(Function<Integer, Boolean> onSeekBarSeeked, float mediaDuration)
    {
        this.onSeekBarSeeked = onSeekBarSeeked;
        this.mediaDuration = mediaDuration;
    }
    /**
     * For example, a track of 400 with progress 0.25 gives a fill 100 pixels wide. The product is
     * truncated to an int.
     */
    public void setProgress(float progress)
    {
        ViewGroup.LayoutParams layoutParams = current_playback_progress_card.getLayoutParams();
        layoutParams.width = (int)(seekbar_width * progress);
        current_playback_progress_card.setLayoutParams(layoutParams);
    }
    public void reset()
    {
        // Also drops the callback and the duration, so touches do nothing until onSeekBarSeeked is
        // called again.
        setProgress(0);
        onSeekBarSeeked = null;
        mediaDuration = 0;
    }
}
