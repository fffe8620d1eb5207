/*
 * Loads images into ImageViews, Picasso Targets or Bitmap callbacks, mostly through Picasso with
 * resize and crop rules, and also sizes video views. Many methods take a JSON image map whose
 * numeric keys are widths and whose "org" key holds the full-size path;
 * returnSmallestImageForImageSize picks one path, and the caller appends it to imageUrl.
 * downloadImageAndSaveInFolder adds a disk cache: downloadPicture checks appFileManager first,
 * otherwise fetches the file with the shared OkHttpClient and writes it, and the caller then loads
 * the file on the main thread. The Bitmap-callback methods keep their Targets in heldTargets until
 * Picasso reports back.
 */
package com.bririvia.caihongyuer.Utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sprylab.android.widget.TextureVideoView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ImageLoader {
    /**
     * Base address that every JSON-derived path is appended to. The path is appended as stored, so
     * any separator must be part of it, except in downloadPicture and its fallback, which insert
     * "/" themselves.
     */
    public final String imageUrl;
    final AppController appController;
    private final ArrayList<ImageView> tasksToBeExecuted;
    private final HashMap<ImageView, String> imageViewURLHashMap;
    // Picasso holds Targets weakly; internal Targets stay here until a callback fires.
    private final Set<Target> heldTargets = new HashSet<>();
    /**
     * Used by both downloadPicture and downloadImageBytes. The 10-second connect and read timeouts
     * mean a stalled server ends up as an IOException in onFailure.
     */
    private OkHttpClient okHttpClient;

    /**
     * Each instance builds its own OkHttpClient, so loaders don't share a connection pool.
     */
    public ImageLoader(AppController appController, String imageUrl) {
        this.appController = appController;
        tasksToBeExecuted = new ArrayList<>();
        imageViewURLHashMap = new HashMap<>();
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        this.imageUrl = imageUrl;
    }

    /**
     * Loads an absolute URL without the imageUrl prefix, scales it to exactly x by y, and crops
     * the overflow from the center.
     */
    public void downloadCustomURL(String url, final ImageView ans, int x, int y) {
        Picasso.get()
                .load(url)
                .resize(x, y)
                .centerCrop()
                .into(ans);
    }

    /**
     * Same absolute-URL load, but centerInside scales the whole image to fit within x by y, so one
     * side may come out smaller than requested.
     */
    public void downloadCustomURLCenterInside(String url, final ImageView ans, int x, int y) {
        Picasso.get()
                .load(url)
                .resize(x, y)
                .centerInside()
                .into(ans);
    }

    /**
     * fit() waits for the ImageView to be measured and sizes the image to its bounds. The try only
     * catches exceptions thrown while building the request; load failures happen later,
     * asynchronously.
     */
    public void downloadCustomURL(String url, final ImageView ans) {
        try {
            Picasso.get()
                    .load(url)
                    .fit()
                    .into(ans);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a Uri directly, so local content or file Uris load without the imageUrl prefix.
     */
    public void loadLocalUriImageUsingPicasso(ImageView imageView, Uri imageUri, int x, int y) {
        Picasso.get()
                .load(imageUri)
                .resize(x, y)
                .centerCrop()
                .into(imageView);
    }

    /**
     * Reads only the file header: with inJustDecodeBounds set, decodeFile returns no bitmap and
     * just fills outWidth and outHeight, which are -1 if the file can't be decoded. The decode
     * runs on the io scheduler, and onResult receives width then height on the main thread. Decode
     * errors are only printed.
     */
    public void loadImageDimensions(File filePath, BiConsumer<Integer, Integer> onResult) {
        Single.fromCallable(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath.getAbsolutePath(), options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            return new Pair<>(imageWidth, imageHeight);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((pair) -> onResult.accept(pair.first, pair.second), Throwable::printStackTrace);
    }

    /**
     * Picks the smallest stored width that is at least requestedWidth, then centre-crops to the
     * requested box. The callback receives Picasso's success or error for this ImageView.
     */
    public void downloadImageUsingPicassoWithCallacks(ImageView imageView, JSONObject image, int requestedWidth, int requestedHeight, final Callback callback) {
        String url = returnSmallestImageForImageSize(requestedWidth, image);
        Picasso.get()
                .load(imageUrl + url)
                .resize(requestedWidth, requestedHeight)
                .centerCrop()
                .into(imageView, callback);
    }

    /**
     * Delegates to the overload below with fading on.
     */
    public void downloadImageUsingPicassoCenterInside(ImageView imageView, JSONObject image, int requestedWidth, int requestedHeight) {
        downloadImageUsingPicassoCenterInside(imageView, image, true, requestedWidth, requestedHeight);
    }

    /**
     * Only requestedWidth chooses the stored size; height plays no part in that choice. After the
     * choice the image is fitted inside the box, and noFade skips Picasso's fade-in.
     */
    public void downloadImageUsingPicassoCenterInside(ImageView imageView, JSONObject image, boolean usefade, int requestedWidth, int requestedHeight) {
        String url = returnSmallestImageForImageSize(requestedWidth, image);
        RequestCreator requestCreator = Picasso.get()
                .load(imageUrl + url)
                .resize(requestedWidth, requestedHeight)
                .centerInside();

        if (!usefade)
            requestCreator.noFade();

        requestCreator.into(imageView);
    }

    /**
     * Chooses a source by key precedence: a "user_type" key wins, then "heading", then
     * "profile_pic"; if none is present the view is left as it is. "crm" users load profile_pic
     * through the image-map path, "customer" users load heading as a complete URL, and any other
     * type gets the fallback. Both loads use requestedWidth for both sides, and requestedHeight is
     * passed to setImageResource as the fallback drawable id.
     */
    public void loadUserDataProfilePic(ImageView imageView, JSONObject userData, int requestedWidth, int requestedHeight) {
        try {

            if (userData.has("user_type")) {
                String userType = userData.getString("user_type");
                switch (userType) {
                    case "crm":
                        if (userData.has("profile_pic")) {
                            downloadImageUsingPicasso(imageView, userData.getJSONObject("profile_pic"), requestedWidth, requestedWidth);
                        } else {
                            imageView.setImageResource(requestedHeight);
                        }
                        break;
                    case "customer":
                        if (userData.has("heading")) {
                            downloadCustomURL(userData.getString("heading"), imageView, requestedWidth, requestedWidth);
                        } else {
                            imageView.setImageResource(requestedHeight);
                        }
                        break;
                    default:
                        imageView.setImageResource(requestedHeight);
                        break;
                }
            } else if (userData.has("heading")) {
                if (userData.has("heading")) {
                    downloadCustomURL(userData.getString("heading"), imageView, requestedWidth, requestedWidth);
                } else {
                    imageView.setImageResource(requestedHeight);
                }
            } else if (userData.has("profile_pic")) {
                if (userData.has("profile_pic")) {
                    downloadImageUsingPicasso(imageView, userData.getJSONObject("profile_pic"), requestedWidth, requestedWidth);
                } else {
                    imageView.setImageResource(requestedHeight);
                }
            }
        } catch (Exception e) {
            // A failed JSON lookup, such as a profile_pic that isn't an object, is printed and
            // leaves the view unchanged.
            e.printStackTrace();
        }
    }


    /**
     * Centre-crop variant of the image-map load, with no callback.
     */
    public void downloadImageUsingPicasso(ImageView imageView, JSONObject image, int requestedWidth, int requestedHeight) {
        String url = returnSmallestImageForImageSize(requestedWidth, image);
        Picasso.get()
                .load(imageUrl + url)
                .resize(requestedWidth, requestedHeight)
                .centerCrop()
                .into(imageView);
    }

    /**
     * Loads into a Target owned by the caller. Unlike the internal Targets, this one is not added
     * to heldTargets, so the caller must keep a reference until a callback arrives. A non-null
     * policy is passed as both the first and the additional network policy; null keeps Picasso's
     * defaults.
     */
    public void downloadImageUsingPicassoWitProperties(NetworkPolicy diskCache, boolean useFade, Target target, JSONObject image, int requestedWidth, int requestedHeight) {
        String url = returnSmallestImageForImageSize(requestedWidth, image);

        RequestCreator requestCreator = Picasso.get()
                .load(imageUrl + url)
                .resize(requestedWidth, requestedHeight)
                .centerInside();

        if (diskCache != null)
            requestCreator.networkPolicy(diskCache, diskCache);

        if (!useFade)
            requestCreator.noFade();

        requestCreator.into(target);
    }


    /**
     * Loads a drawable resource by id and scales it to fit within the box.
     */
    public void downloadResourceImageUsingPicasso(ImageView imageView, int imageId, int requestedWidth, int requestedHeight) {
        Picasso.get()
                .load(imageId)
                .resize(requestedWidth, requestedHeight)
                .centerInside()
                .into(imageView);
    }

    /**
     * Appends url to imageUrl exactly as given and fits the image inside the box. Unlike the JSON
     * overloads, it does no size selection.
     */
    public void downloadImageUsingPicasso(ImageView imageView, String url, int requestedWidth, int requestedHeight) {
        Picasso.get()
                .load(imageUrl + url)
                .resize(requestedWidth, requestedHeight)
                .centerInside()
                .into(imageView);
    }

    /**
     * Resolves a local File for name in this order: a cached copy of name, then a cached copy of
     * originalName when it differs, then a download of imageUrl/name saved under name. For a
     * download the Single finishes on OkHttp's callback thread; for a cache hit it finishes at
     * once. subscribeOn only moves the cache lookup and request setup off the caller.
     */
    private Single<File> downloadPicture(String name, String originalName) {
        return Single.create(emitter -> {
            try {
                File imageObject = appController.appFileManager.getFile(name);

                // Falling back to the original lets a cached full-size file serve a request for a
                // smaller size.
                if (imageObject == null && !originalName.equals(name))
                    imageObject = appController.appFileManager.getFile(originalName);

                if (imageObject == null) {
                    Request request = new Request.Builder()
                            .url(imageUrl + "/" + name)
                            .build();

                    okHttpClient.newCall(request)
                            .enqueue(new okhttp3.Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // Skips the error once the subscriber is disposed, so a
                                    // failure that arrives late is dropped instead of signalled.
                                    if (!emitter.isDisposed()) {
                                        emitter.onError(e);
                                    }
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    try {
                                        // A non-2xx response becomes an IOException carrying the
                                        // status code, for example "HTTP 404", and nothing is
                                        // written to disk.
                                        if (!response.isSuccessful()) {
                                            response.close();
                                            emitter.onError(new IOException("HTTP " + response.code()));
                                            return;
                                        }
                                        File imageObject = appController.appFileManager.createFileInDirectory(name);
                                        FileOutputStream fos = new FileOutputStream(imageObject);
                                        // The whole body is read into memory before it is written,
                                        // so memory use grows with the file size.
                                        fos.write(response.body().bytes());
                                        fos.close();
                                        // Success is emitted before the file manager is notified,
                                        // so the subscriber may start loading the file while
                                        // onFileDownloaded is still running.
                                        emitter.onSuccess(imageObject);

                                        appController.appFileManager.onFileDownloaded(imageObject);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        emitter.onError(e);
                                    }
                                }
                            });
                } else {
                    emitter.onSuccess(imageObject);
                }
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }


    /**
     * Uses the disk cache only when appFileManager reports permissions. Otherwise, or if setup
     * throws (for example on a map without "org"), it falls back to a plain network load with
     * fade.
     */
    public void downloadImageAndSaveInFolder(JSONObject image, ImageView imageView, int requestedWidth, int requestedHeight) {
        try {
            if (appController.appFileManager.hasPermissions()) {

                String url = returnSmallestImageForImageSize(requestedWidth, image);
                String orginalURL = image.getString("org");

                // subscribeOn moves the cache lookup to io, and observeOn delivers the File or the
                // error on the main thread, where Picasso and the view are touched.
                downloadPicture(url, orginalURL)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(filePath -> {
                            // 10 * 1024 * 1024 = 10,485,760 bytes. Files below this size go
                            // through Picasso; larger ones are handed to
                            // appController.setScaledBitmapFromUri instead.
                            if (filePath.length() < 10 * 1024 * 1024) {
                                Picasso.get()
                                        .load(filePath)
                                        .resize(requestedWidth, requestedHeight)
                                        .centerInside()
                                        .into(imageView);
                            } else {
                                appController.setScaledBitmapFromUri(Uri.fromFile(filePath), requestedWidth, requestedHeight, imageView);
                            }
                        }, e -> {
                            // On any cache or download failure, Picasso fetches the same chosen
                            // path directly from the network, with the same "/" separator that
                            // downloadPicture adds.
                            e.printStackTrace();
                            Picasso.get()
                                    .load(imageUrl + "/" + url)
                                    .resize(requestedWidth, requestedHeight)
                                    .centerInside()
                                    .into(imageView);
                        });

            } else {
                downloadImageUsingPicassoCenterInside(imageView, image, requestedWidth, requestedHeight);
            }

        } catch (Exception e) {
            e.printStackTrace();
            downloadImageUsingPicassoCenterInside(imageView, image, requestedWidth, requestedHeight);
        }
    }


    /**
     * Loads any Uri, local or remote, without the imageUrl prefix.
     */
    public void loadImageFromUrl(ImageView imageView, Uri uri, int requestedWidth, int requestedHeight) {
        Picasso.get()
                .load(uri)
                .resize(requestedWidth, requestedHeight)
                .centerInside()
                .into(imageView);
    }

    /**
     * Delivers a centre-cropped Bitmap to onResult, or runs onFailed, on Picasso's main-thread
     * callback. The anonymous Target adds itself to heldTargets in its initializer, which runs
     * before into() is called, and removes itself in whichever callback fires. Exceptions from
     * onResult or onFailed are printed, not rethrown.
     */
    public void downloadBitmapImageCustomUrl(String url, int x, int y, Consumer<Bitmap> onResult, Action onFailed) {
        Picasso.get()
                .load(url)
                .resize(x, y)
                .centerCrop()
                .into(new Target() {
                    {
                        heldTargets.add(this);
                    }

                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
                        heldTargets.remove(this);
                        try {
                            onResult.accept(bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onBitmapFailed(Exception e, final Drawable errorDrawable) {
                        heldTargets.remove(this);
                        try {
                            onFailed.run();
                            // The load error is printed only after onFailed returns; if onFailed
                            // throws, its own exception is printed instead.
                            e.printStackTrace();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onPrepareLoad(final Drawable placeHolderDrawable) {

                    }
                });
    }

    /**
     * Same self-holding Target, but without resize, so the Bitmap arrives at its decoded size.
     */
    public void downloadBitmapImageCustomUrl(String url, Consumer<Bitmap> onResult, Action onFailed) {
        Picasso.get()
                .load(url)
                .into(new Target() {
                    {
                        heldTargets.add(this);
                    }

                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
                        heldTargets.remove(this);
                        try {
                            onResult.accept(bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onBitmapFailed(Exception e, final Drawable errorDrawable) {
                        heldTargets.remove(this);
                        try {
                            onFailed.run();
                            e.printStackTrace();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onPrepareLoad(final Drawable placeHolderDrawable) {

                    }
                });
    }


    /**
     * Fetches url as raw bytes with the shared client. onResult and onFailed run on OkHttp's
     * background thread, not the main thread. onFailed covers only transport failures such as
     * timeouts; a response with any HTTP status, including an error status, passes its body to
     * onResult.
     */
    public void downloadImageBytes(String url, Consumer<byte[]> onResult, Action onFailed) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        okHttpClient.newCall(request)
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        try {
                            onFailed.run();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            onResult.accept(response.body().bytes());
                            // Closing after the read releases the connection. If reading or
                            // onResult throws first, the catch closes the response instead.
                            response.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                response.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Bitmap variant of the image-map load: it chooses the stored width as
     * downloadImageUsingPicasso does, centre-crops, and reports through the same self-holding
     * Target pattern.
     */
    public void downloadBitmapImage(JSONObject imageObject, int requestedWidth, int requestedHeight, Consumer<Bitmap> onResult, Action onFailed) {
        String url = returnSmallestImageForImageSize(requestedWidth, imageObject);

        Picasso.get()
                .load(imageUrl + url)
                .resize(requestedWidth, requestedHeight)
                .centerCrop()
                .into(new Target() {
                    {
                        heldTargets.add(this);
                    }

                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
                        heldTargets.remove(this);
                        try {
                            onResult.accept(bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onBitmapFailed(Exception e, final Drawable errorDrawable) {
                        heldTargets.remove(this);
                        try {
                            onFailed.run();
                            e.printStackTrace();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onPrepareLoad(final Drawable placeHolderDrawable) {

                    }
                });
    }


    /**
     * A "channel" page passes pageData itself as the image map. Any other type loads the author's
     * picture through loadUserDataProfilePic, and does nothing when authorData is null.
     */
    public void loadIntentProfilePic(String type, JSONObject pageData, ImageView profileImage, int profileImageSize, JSONObject authorData) {
        switch (type) {
            case "channel":
                downloadImageUsingPicasso(profileImage, pageData, profileImageSize, profileImageSize);
                break;
            default:
                if (authorData != null) {
                    loadUserDataProfilePic(profileImage, authorData, profileImageSize, profileImageSize);
                }
                break;
        }
    }

    /**
     * Returns the path under the smallest numeric key that is at least requestedSize, or else the
     * "org" path. Example: with keys org, 200, 400 and 800 and requestedSize 300, 200 is too
     * small, 400 and 800 qualify, and the "400" path is returned; with 1000 nothing qualifies and
     * the "org" path is returned. A missing "org" key gives null, and a non-numeric key stops the
     * scan and leaves the "org" path.
     */
    public static String returnSmallestImageForImageSize(int requestedSize, JSONObject imageObject) {
        String url = null;
        try {
            url = imageObject.getString("org");
            int smallestPixelSize = 0;
            Iterator<?> keys = imageObject.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                if (!key.equals("org")) {
                    int imageSize = Integer.parseInt(key);
                    if (imageSize >= requestedSize) {
                        // Zero marks that nothing has been found yet, which is why the first
                        // qualifying size is taken unconditionally.
                        if (smallestPixelSize == 0 || imageSize < smallestPixelSize) {
                            smallestPixelSize = imageSize;
                        }
                    }
                }
            }
            if (smallestPixelSize != 0) {
                url = imageObject.getString(Integer.toString(smallestPixelSize));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Fixes the view width at appController.returnPixelFromDPI(200) and derives the height from
     * the video's aspect ratio. Example: a 1920x1080 video gives a ratio of about 1.78, so a
     * 600-pixel width yields a 337-pixel height. A zero video height makes the ratio infinite, and
     * the height becomes 0.
     */
    private void setVideoViewSize(TextureVideoView videoView, MediaPlayer mediaPlayer) {
        try {
            int videoWidth = appController.returnPixelFromDPI(200);

            double videoProportion = (double) mediaPlayer.getVideoWidth() / (double) mediaPlayer.getVideoHeight();
            int videoHeight = (int) ((double) videoWidth / (double) videoProportion);

            videoView.setLayoutParams(new FrameLayout.LayoutParams(videoWidth, videoHeight));
            videoView.invalidate();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the parent's width and scales the height by the video's aspect ratio, truncating the
     * result. Example: parentWidth 1080 with a 1920x1080 video gives 1080*1080/1920 = 607.5,
     * stored as 607. The given layoutParams object is modified and then reapplied to view.
     */
    public void resizeViewToFitParentVideoAspectRationByMainitainingWidth(ViewGroup.LayoutParams layoutParams, View view, int parentWidth, double videoWidth, double videoHeight) {
        layoutParams.width = parentWidth;
        layoutParams.height = (int) (((double) parentWidth * videoHeight) / videoWidth);

        view.setLayoutParams(layoutParams);
        view.invalidate();
    }
}
