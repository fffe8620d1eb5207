/*
 * Produces thumbnails for local media off the main thread: a video frame read through
 * MediaMetadataRetriever, or an audio file's embedded art. Decoding runs on the io scheduler. The
 * result is applied to the ImageView on the main thread, and one video overload also sets the
 * parent's height there. Scaling and sampling are delegated to appController helpers.
 */
package com.bririvia.caihongyuer.Utility;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import org.json.JSONObject;

public class MediaImageLoader {
    public AppController appController;

    public MediaImageLoader(AppController appController) {
        this.appController = appController;
    }

    /**
     * Grabs a frame and scales it to requestedWidth with appController.getResizedBitmap. When
     * videoData is given, it receives the scaled frame's width and height and the duration in
     * milliseconds, and it runs on the io thread, not the main thread. Any exception returns null,
     * which fromCallable turns into an error, so the thumbnail and the parent stay unchanged.
     */
    public void loadLocalVideoThumbnail(Uri localPathForUri, ImageView thumbnailImage, int requestedWidth, View videoParent, Consumer<JSONObject> videoData) {
        Single.fromCallable(() -> {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            try {
                media.setDataSource(appController, localPathForUri);
                Bitmap bmFrame = media.getFrameAtTime();
                bmFrame = appController.getResizedBitmap(bmFrame, requestedWidth);

                if (videoData != null) {
                    int height = bmFrame.getHeight();
                    int width = bmFrame.getWidth();
                    int duration = Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                    videoData.accept(new JSONObject().put("height", height).put("width", width).put("duration", duration));
                }
                media.release();
                return bmFrame;
            } catch (Exception e) {
                return null;
            } finally {
                media.release();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((bmFrame) -> {
                    thumbnailImage.setImageBitmap(bmFrame);
                    ViewGroup.LayoutParams layoutParams = videoParent.getLayoutParams();
                    // The parent's height follows the frame's aspect ratio at requestedWidth.
                    // Example: 720 wide with a 1280x720 frame gives 720*720/1280 = 405.
                    layoutParams.height = (int) (((double) requestedWidth * (double) bmFrame.getHeight()) / (double) bmFrame.getWidth());
                    videoParent.setLayoutParams(layoutParams);
                }, Throwable::printStackTrace);
    }


    /**
     * Same frame extraction, without metadata or parent resizing.
     */
    public void loadLocalVideoThumbnail(Uri localPathForUri, ImageView thumbnailImage, int requestedWidth) {
        Single.fromCallable(() -> {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            try {
                media.setDataSource(appController, localPathForUri);
                Bitmap bmFrame = media.getFrameAtTime();

                bmFrame = appController.getResizedBitmap(bmFrame, requestedWidth);

                media.release();

                return bmFrame;
            } catch (Exception e) {
                return null;
            } finally {
                media.release();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(thumbnailImage::setImageBitmap, Throwable::printStackTrace);
    }


    /**
     * Maybe separates three outcomes. Embedded art is decoded by
     * appController.decodeSampledBitmapFromResource at the requested size and shown. A file with
     * no art completes empty and shows defaultImage. An error is only printed and leaves the view
     * unchanged.
     */
    public void loadLocalAudioAlbumArt(int defaultImage, File filePath, ImageView albumImageView, int requestedWidth, int requestedHeight) {
        Maybe.create(emitter -> {
            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
            try {
                metaRetriver.setDataSource(filePath.getCanonicalPath());
                byte[] art = metaRetriver.getEmbeddedPicture();

                if (art == null) {
                    emitter.onComplete();
                } else {
                    emitter.onSuccess(appController.decodeSampledBitmapFromResource(art, requestedWidth, requestedHeight));
                }

            } catch (Exception e) {
                emitter.onError(e);
            } finally {
                // The retriever is released on every path, including errors.
                metaRetriver.release();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(art -> albumImageView.setImageBitmap((Bitmap) art), Throwable::printStackTrace, () -> albumImageView.setImageResource(defaultImage));
    }
}
