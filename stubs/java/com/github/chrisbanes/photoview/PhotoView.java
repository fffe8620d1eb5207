// Replacement for PhotoView, written for this project from its call site (ImageSlideShowActivity,
// where it is inflated from a layout and used as an ImageView only).
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Plain ImageView here, without the pinch-zoom, panning and double-tap scaling the library's
 * PhotoView adds.
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
