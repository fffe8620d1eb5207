/*
 * Runs a screen for composing a post: the user writes text, picks one or two topic labels loaded
 * from the server, optionally attaches an address, and adds either up to nine images (from the
 * gallery or the camera) or a single camera video, never both. Thumbnails go into a flex grid that
 * ends with an "add" tile, and lazily built bottom sheets handle attaching, image preview,
 * deletion and video preview. On submit it fetches an upload token, uploads the media through the
 * Qiniu UploadManager into uploadedFiles, and then posts one JSON payload. That payload holds
 * labels, address and media URLs, with sizes taken from mediaFileNameToMetaDataMap. While no
 * address is set, GPS updates feed a one-shot reverse lookup that fills the address field.
 */
package com.bririvia.caihongyuer.UI.UGC;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.CustomSeekBar;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.sprylab.android.widget.TextureVideoView;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the draft in fields that view listeners, the activity-result callback, the GPS callbacks
 * and the upload chain all read and write; background work reaches these lists only through
 * runOnUiThread or observeOn(mainThread).
 */
@SuppressWarnings("ConstantConditions")
public class CreatePostActivity extends AppCompatActivity {

    /**
     * Built again for every submit attempt inside the token callback, so it is null until the
     * first submit gets a token.
     */
    private UploadManager uploadManager;
    /**
     * Written by getToken just before uploads start; which endpoint issued it depends on whether a
     * video is attached at that moment.
     */
    private String token;
    /**
     * Address JSON from either the GPS lookup or the address search screen; finalizePost reads its
     * "city", "citycode", "name" and a comma-separated "location" string.
     */
    private JSONObject address;
    /**
     * Non-null means the draft is a video post: images are then refused, and the token endpoint,
     * upload path and payload key all switch to video.
     */
    private Pair<File, Uri> videoFile;
    /**
     * Holds at most nine entries in thumbnail order, which is also the preview pager's page order;
     * processAddedImages may swap an entry for a downscaled copy.
     */
    private List<Pair<File, Uri>> imageFiles = new ArrayList<>();
    /**
     * Holds at most two label objects, the same instances that getLabels captured in its click
     * closures.
     */
    private List<JSONObject> selectedLabels = new ArrayList<>();
    private TextView attach_address_name;
    private View addMoreImages;
    private FlexboxLayout post_media_items_flex_layout;
    private EditText ugc_content_edit_text;
    private View create_post_text;
    private ProgressWheel create_post_spinner;
    private FlexboxLayout labels_flex_layout;
    private AppController appController;
    /**
     * Side length in pixels of each square image tile, set once in onCreate; video tiles add 50dp
     * to it.
     */
    private int mediaItemDimen;
    private BottomSheetBehavior attachSomethingBottomSheet;
    private ViewPager image_preview_view_pager;
    private TextView current_image_pos;
    /**
     * Used as both the end margin and the bottom margin of every tile, which gives an even gap
     * across and down the grid.
     */
    private int mediaItemEndBottomMargins;
    private BottomSheetBehavior imagePreviewBottomSheet;
    private BottomSheetBehavior videoPreviewBottomSheet;
    private TextureVideoView previewVideoView;
    private CustomSeekBar seekBar;
    /**
     * The one-second ticker that moves the seek bar during video preview; disposing it also swaps
     * the seek handler (see addPlayingTrackerDisposable).
     */
    private Disposable uiUpDateDisposable;
    /**
     * Seek target kept while no live player is bound; onPrepared seeks to it once and then clears
     * it.
     */
    private Integer continuePos;
    private ImageView play_video_icon;
    private ImageView video_view_thumbnail;
    /**
     * Request codes for startActivityForResult and the location permission request;
     * onActivityResult and onRequestPermissionsResult branch on them.
     */
    public static final int ATTACH_IMAGE = 30;
    public static final int ATTACH_ADDRESS = 50;
    public static final int OPEN_CAMERA = 40;
    public static final int REQUEST_LOCATION_PERMISSION = 60;
    /**
     * One-shot reverse lookup of the current GPS fix. The field is set to null once the user picks
     * an address or after the final location callback, and registerLocationUpdates checks for null
     * so a later fix cannot overwrite a chosen address.
     */
    private Runnable onLocationChanged = () -> {
        try {
            // Coordinates are sent as strings taken from AppController's static location fields at
            // the moment the runnable runs.
            JSONObject data = new JSONObject()
                    .put("long", AppController.LOCATION_LONGITUDE.toString())
                    .put("lat", AppController.LOCATION_LATITUDE.toString());

            appController.serverDataHandler.postJsonObjectCustomStatus(
                    "https://api.example/apijson/map_get_location"
                    , data
            ).subscribe(
                    status -> {

                        // Overwrites any earlier address with the server's "data" object and shows
                        // its "name" on the attach-address row.
                        address = status.data.getJSONObject("data");
                        System.out.println(address);
                        attach_address_name.setText(address.optString("name"));
                    },
                    error -> {
                        error.printStackTrace();
                        appController.onUniversalError(error, null);
                    }
            );
        }catch (Exception e){
            e.printStackTrace();
        }
    };
    private BottomSheetBehavior delete_media_bottom_sheet;
    /**
     * Width and height (plus duration for video) keyed by File.getName(); finalizePost looks up
     * each uploaded file by name, and 512x512 is used when no entry exists.
     */
    private Map<String, JSONObject> mediaFileNameToMetaDataMap = new HashMap<>();
    /**
     * Returned by the UploadOptions cancellation check in uploadFile and set to true when an
     * upload Completable is disposed.
     */
    boolean isCancelled = false;
    /**
     * Filled by the uploadFile callbacks with the local file and the server's JSON response, whose
     * "key" becomes the public media URL in finalizePost.
     */
    private List<Pair<File, JSONObject>> uploadedFiles = new ArrayList<>();
    private View create_post;
    /**
     * Set when an upload chain is subscribed and cleared when it ends with an error or reaches
     * finalizePost.
     */
    private Disposable uploadingDisposable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);

        try{
            // Every server call, loader and dimension helper below goes through this application
            // object, so it must be set before anything else.
            appController = (AppController) getApplication();

            findViewById(R.id.back).setOnClickListener(view -> onBackPressed());

            post_media_items_flex_layout = findViewById(R.id.post_media_items_flex_layout);

            // At inflation the add tile is the grid's first child; later code removes and re-adds
            // it around new tiles so it always stays last.
            addMoreImages = post_media_items_flex_layout.getChildAt(0);
            labels_flex_layout = findViewById(R.id.post_labels_flex_layout);
            addMoreImages.setOnClickListener(view -> openAttachSomethingBottomSheet());

            create_post = findViewById(R.id.create_post);
            create_post_text = findViewById(R.id.create_post_text);
            create_post_spinner = findViewById(R.id.create_post_spinner);

            // Choosing an address by hand turns off the GPS lookup, so later location fixes leave
            // the user's choice alone.
            findViewById(R.id.attach_address).setOnClickListener(view -> {
                onLocationChanged = null;
                Bundle bundle = new Bundle();
                // Passes the current address, when there is one, to the search screen; the result
                // comes back to onAddressSelected.
                if(address != null){
                    bundle.putString("data", address.toString());
                }
                appController.openActivityForResult(
                        CreatePostActivity.this,
                        SearchUgcAddressActivity.class,
                        ATTACH_ADDRESS,
                        bundle
                );
            });

            // Width available to the grid: the screen width minus 30dp of padding.
            int cardCustomViewWidth = DimensionManager.getScreenWidth(this) - appController.returnPixelFromDPI(30);

            mediaItemEndBottomMargins = appController.returnPixelFromDPI(10);

            attach_address_name = findViewById(R.id.attach_address_name);

            ugc_content_edit_text = findViewById(R.id.ugc_content_edit_text);


            // Wide screens get fixed 100dp tiles with 10dp gaps. Otherwise, take a 1080px screen
            // at 3x density: 1080 - 90 = 990, which is not above 1110, so the tile is 990 / 3 =
            // 330, minus a 24px gap, giving 306px, and three tiles fit in each row.
            if(cardCustomViewWidth > appController.returnPixelFromDPI(370)) {
                mediaItemDimen = appController.returnPixelFromDPI(100);
                mediaItemEndBottomMargins = appController.returnPixelFromDPI(10);
            }else {
                mediaItemDimen = cardCustomViewWidth / 3;
                mediaItemEndBottomMargins = appController.returnPixelFromDPI(8);
                mediaItemDimen -= mediaItemEndBottomMargins;
            }

            // The add tile gets the same size and margins as media tiles so it lines up in the
            // grid.
            FlexboxLayout.LayoutParams params = (FlexboxLayout.LayoutParams) addMoreImages.getLayoutParams();

            params.height = mediaItemDimen;
            params.width = mediaItemDimen;

            params.setMarginEnd(mediaItemEndBottomMargins);

            params.bottomMargin = mediaItemEndBottomMargins;

            addMoreImages.setLayoutParams(params);

            // Without location permission, asks for it here; a grant arrives in
            // onRequestPermissionsResult, which then registers updates.
            if (!appController.gpsLocationResolver.checkIfCanGetLocationUpdates(this)) {
                appController.gpsLocationResolver.requestPermissions(this, REQUEST_LOCATION_PERMISSION);
            }

            getLabels();

            // Checks run in order: at least one label first, then at least one of images, a video
            // or non-blank text; only then does the upload start.
            create_post.setOnClickListener(view -> {
                if(selectedLabels.isEmpty()){
                    Toast.makeText(this, "请至少选择不超过2个话题", Toast.LENGTH_LONG).show();
                }else if(imageFiles.isEmpty()
                        && videoFile == null
                        &&  ugc_content_edit_text.getText().toString().trim().isEmpty()
                ){
                    Toast.makeText(this, "请至少发布文字、视频、图片中一种形式的笔记", Toast.LENGTH_LONG).show();
                }else{
                    startUploadingContent();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * Fetches the label list and rebuilds one toggle view per entry; each toggle adds or removes
     * its JSON object in selectedLabels and changes its colours to match.
     */
    private void getLabels(){
        appController.serverDataHandler.performHTTPGETRequestCustomStatus(
                "https://api.example/apijson/ugc_plates_list_v2"
                , null
                , null
        ).subscribe(
                status -> {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // Clearing first means a repeated call does not duplicate the labels.
                    labels_flex_layout.removeAllViews();
                    JSONArray jsonObject = status.data.optJSONArray("data");

                    for(int i = 0; i < jsonObject.length(); ++i){

                        JSONObject tempJsonObject = jsonObject.optJSONObject(i);

                        // Inflated with the parent for layout params but not attached, so it can
                        // be set up before addView.
                        TextView labelView = (TextView) inflater.inflate(R.layout.create_post_label, labels_flex_layout, false);
                        labelView.setText(tempJsonObject.optString("name"));
                        labelView.setOnClickListener(view -> {
                            // JSONObject does not override equals, so contains and remove match
                            // this exact captured instance.
                            if(selectedLabels.contains(tempJsonObject)){
                                selectedLabels.remove(tempJsonObject);
                                labelView.setBackgroundResource(R.drawable.light_gray_background_cornered_5);
                                labelView.setTextColor(AppController.colorLightGray_grayer);
                            }else if(selectedLabels.size() < 2){
                                selectedLabels.add(tempJsonObject);
                                labelView.setBackgroundResource(R.drawable.yellow_background_3dp);
                                labelView.setTextColor(AppController.colorAccent);
                            }
                        });

                        labels_flex_layout.addView(labelView);
                    }

                },
                error -> appController.onUniversalError(error, null)
        );
    }

    /**
     * Starts location updates only for the location request code and only when no entry in
     * grantResults is a denial; an empty array leaves permissionResult true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionResult = true;

        for (int permission : grantResults)
            if (permission != PackageManager.PERMISSION_GRANTED)
                permissionResult = false;

        if (requestCode == REQUEST_LOCATION_PERMISSION && permissionResult)
            registerLocationUpdates();
    }

    /**
     * Hands the resolver two wrappers that read onLocationChanged at call time, because the field
     * can become null after registration. The first wrapper runs the lookup on each call; the
     * second runs it once, clears the field and stops updates. If the field is already null, null
     * callbacks are passed.
     */
    private void registerLocationUpdates(){
        appController.gpsLocationResolver.onActivityStart(
                this,
                onLocationChanged == null ? null : () -> {
                    if(onLocationChanged != null){
                        onLocationChanged.run();
                    }
                },
                onLocationChanged == null ? null : () -> {
                    if(onLocationChanged != null){
                        onLocationChanged.run();
                        onLocationChanged = null;

                        appController.gpsLocationResolver.onActivityStop(this);
                    }
                },
                null
        );
    }

    /**
     * Stops location updates whenever the screen leaves view; onStart may register them again.
     */
    @Override
    public void onStop() {
        super.onStop();

        appController.gpsLocationResolver.onActivityStop(this);
    }

    /**
     * Registers updates again only while no address is set and permission is still held.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (address == null){
            if (appController.gpsLocationResolver.checkIfCanGetLocationUpdates(this))
                registerLocationUpdates();
        }
    }

    /**
     * On API 23 and up, if a checked permission is missing it asks for storage, camera and audio
     * with request code 0 and does not run the callback, so the user has to tap again after
     * granting. Otherwise the callback is posted to the UI thread.
     */
    protected void requestPermission(Runnable onPermissionsGranted) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    ||
                    ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED

                    ||
                    ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED
            ) {

                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                                , android.Manifest.permission.CAMERA,
                                Manifest.permission.RECORD_AUDIO,
                        }
                        , 0
                );
            } else {
                runOnUiThread(onPermissionsGranted);
            }
        } else {
            runOnUiThread(onPermissionsGranted);
        }
    }

    /**
     * Gallery picking is limited to JPEG and PNG.
     */
    private void attachImage(){
        Set<MimeType> types = new HashSet<>();
        types.add(MimeType.JPEG);
        types.add(MimeType.PNG);

        attach(types, ATTACH_IMAGE);
    }

    /**
     * Opens the Matisse picker with numbered selection and a limit of nine minus the images
     * already attached; with four attached, at most five more can be picked.
     */
    private void attach(Set<MimeType> types, int code){
        requestPermission(() -> Matisse.from(CreatePostActivity.this)
                .choose(types)
                .countable(true)
                .maxSelectable(9 - imageFiles.size())
                .theme(R.style.Matisse_Zhihu)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(code)
        );
    }

    /**
     * Handles three results: camera output, gallery picks and address search. Media is dropped
     * when it would mix images with a video.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{
            if (resultCode == RESULT_OK){
                if(requestCode == OPEN_CAMERA){
                    // The camera screen returns the File as a serializable extra and its Uri as
                    // the intent data; "is_image" defaults to true.
                    boolean isImage = data.getBooleanExtra("is_image", true);
                    File outputMediaFile = (File) data.getSerializableExtra("file");
                    Uri outputMediaFileUri = data.getData();

                    if(isImage){
                        // A camera photo is taken only while no video is attached, and then goes
                        // through addImage, which does no downscaling.
                        if(videoFile == null) {
                            addImage(outputMediaFile, outputMediaFileUri);
                            addMoreImages.setVisibility(imageFiles.size() < 9 ? View.VISIBLE : View.GONE);
                        }
                    }else{
                        // A camera video is taken only while no images are attached.
                        if(imageFiles.isEmpty()) {
                            addVideo(outputMediaFile, outputMediaFileUri);
                        }
                    }
                }else if(requestCode == ATTACH_IMAGE){
                    if(videoFile == null) {
                        List<Uri> mSelected =  Matisse.obtainResult(data);
                        onImagesAttached(mSelected);
                    }
                }else if(requestCode == ATTACH_ADDRESS){
                    onAddressSelected(data);
                }
            }

            // Collapses the attach sheet after any result, including a cancelled one.
            if(attachSomethingBottomSheet != null){
                attachSomethingBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the attach sheet on first use and then expands it; it does nothing once nine images
     * are attached.
     */
    private void openAttachSomethingBottomSheet(){

        if(imageFiles.size() >= 9){
            return;
        }

        if(attachSomethingBottomSheet == null){
            View bottomSheetView = findViewById(R.id.attach_something_ugc_bottom_sheet);

            attachSomethingBottomSheet = BottomSheetBehavior.from(bottomSheetView);

            // Tapping the dimmed area outside the panel closes the sheet.
            bottomSheetView.setOnClickListener(view -> {
                attachSomethingBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });

            // An empty listener on the inner panel takes its clicks so they do not reach the outer
            // view's close listener.
            bottomSheetView.findViewById(R.id.attach_something_ugc_bottom_sheet_view).setOnClickListener(view -> {

            });

            bottomSheetView.findViewById(R.id.open_camera).setOnClickListener(view -> {
                appController.openActivityForResult(CreatePostActivity.this, UgcCameraActivity.class, OPEN_CAMERA, null);
            });

            bottomSheetView.findViewById(R.id.cancel).setOnClickListener(view -> {
                attachSomethingBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });

            bottomSheetView.findViewById(R.id.open_gallery).setOnClickListener(view -> {
                attachImage();
            });
        }

        attachSomethingBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Handles the address search result: no "data" extra clears the address and puts back the
     * default label, otherwise the JSON string replaces it.
     */
    private void onAddressSelected(Intent data) throws Exception{

        if(data == null || !data.hasExtra("data")) {
            address = null;
            attach_address_name.setText("添加地址");
            return;
        }

        // A malformed string throws here; onActivityResult catches it and leaves the old address
        // in place.
        address = new JSONObject(data.getStringExtra("data"));

        attach_address_name.setText(
                address.optString("name")
        );
    }

    /**
     * Stores the single video and hides the add tile, since a video post takes no other media.
     */
    private void addVideo(File mediaFile, Uri mediaFileUri){
        videoFile = new Pair<>(mediaFile, mediaFileUri);
        addMoreImages.setVisibility(View.GONE);
        createAndAddMediaView(mediaFile, videoFile.second, true);
    }

    /**
     * Removing the add tile before adding the new tile and re-adding it afterwards keeps the add
     * tile at the end of the grid.
     */
    private void addImage(File mediaFile, Uri mediaFileUri){
        imageFiles.add(new Pair(mediaFile, mediaFileUri));
        post_media_items_flex_layout.removeView(addMoreImages);
        createAndAddMediaView(mediaFile, mediaFileUri, false);
        post_media_items_flex_layout.addView(addMoreImages);
    }

    /**
     * Matches by File.equals, which compares abstract paths, so the same gallery file picked twice
     * is caught.
     */
    private boolean imageFileAlreadyExists(File file){
        for(Pair<File, Uri> pair : imageFiles){
            if(pair.first.equals(file)){
                return true;
            }
        }

        return false;
    }

    /**
     * Turns picked Uris into files, skips any already attached, adds tiles for the rest, then
     * updates the add tile's visibility and sends only the new files off for downscaling.
     */
    private void onImagesAttached(List<Uri> mSelected){

        post_media_items_flex_layout.removeView(addMoreImages);

        List<Pair<File, Uri>> filesAttched = new ArrayList<>();

        for(Uri uri : mSelected){
            File file = appController.uriToFile(CreatePostActivity.this, uri);
            // The check also runs against files added earlier in this same loop, because each new
            // pair goes into imageFiles right away.
            if(!imageFileAlreadyExists(file)) {
                Pair<File, Uri> pair = new Pair<>(file, uri);
                imageFiles.add(pair);
                filesAttched.add(pair);
                createAndAddMediaView(file, uri, false);
            }
        }

        post_media_items_flex_layout.addView(addMoreImages);

        // With nine images the add tile is hidden, and it returns when an image is deleted.
        addMoreImages.setVisibility(imageFiles.size() >= 9 ? View.GONE : View.VISIBLE);

        if(filesAttched.size() > 0){
            processAddedImages(filesAttched);
        }
    }

    // Downscales images wider than 1000px into temporary JPEG files and records their dimensions
    private void processAddedImages(List<Pair<File, Uri>> filesAttched){
        // Decoding and scaling run on the io scheduler; entries are replaced on the main thread.
        Completable.fromAction(() -> {
            // Each file is handled in its own try block, so one bad image does not stop the
            // others.
            for(Pair<File, Uri> pair : filesAttched){
                Bitmap imageBitmap = null;
                try {
                    // decodeFile returns null for unreadable files; the getWidth call then throws,
                    // and the per-file catch skips that image.
                    imageBitmap = BitmapFactory.decodeFile(pair.first.getAbsolutePath());
                    // Only images wider than 1000px are rewritten; smaller ones keep their
                    // original file and the dimensions recorded by createAndAddMediaView.
                    if(imageBitmap.getWidth() > 1000){

                        File file = appController.appFileManager.createTemporarlyFile(pair.first.getName());

                        try (FileOutputStream out = new FileOutputStream(file)) {

                            Bitmap bitmap = appController.getResizedBitmap(imageBitmap, 1000);

                            // Writes at JPEG quality 100 into the temporary file that replaces the
                            // original for upload.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            // The size is read into ints now because the bitmap is recycled below,
                            // possibly before the posted runnable runs.
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            // The lists are changed on the main thread, where the UI changes them too.
                            runOnUiThread(() -> {
                                try {
                                    // Pair.equals compares both members, so this finds the entry
                                    // only if it has not been deleted or replaced in the meantime;
                                    // a miss throws into the local catch and no metadata is
                                    // stored.
                                    int pos = imageFiles.indexOf(pair);

                                    if(pos != -1){
                                        // Swaps in the downscaled file and a file Uri, so upload
                                        // and preview use the smaller copy while the tile keeps
                                        // the original's name as its tag.
                                        imageFiles.set(pos, new Pair<File, Uri>(file, Uri.fromFile(file)));
                                    }else{
                                        throw new RuntimeException("Invalid pair index ");
                                    }

                                    // Metadata is keyed by the original file's name;
                                    // createAndAddMediaView's loadImageDimensions callback writes
                                    // the same key.
                                    mediaFileNameToMetaDataMap.put(pair.first.getName(), new JSONObject()
                                            .put("width", width)
                                            .put("height", height)
                                    );
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });

                            bitmap.recycle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Frees the full-size decode on both paths, resized or not.
                    imageBitmap.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {

                }, Throwable::printStackTrace);
    }

    /**
     * Appends one rounded, flat tile to the grid and loads its thumbnail, tagged with the file
     * name; callers must remove the add tile first so the new tile goes before it.
     */
    private void createAndAddMediaView(File mediaFile, Uri mediaFileUri, boolean isVideo){

        int cardCustomViewWidth, cardCustomViewHeight;

        // Video tiles are 50dp larger on each side than image tiles.
        int mediaItemDimen = isVideo  ? (this.mediaItemDimen + appController.returnPixelFromDPI(50)) : this.mediaItemDimen;

        cardCustomViewWidth = cardCustomViewHeight = mediaItemDimen;

        CardView cardView = new CardView(CreatePostActivity.this);

        cardView.setElevation(0);

        cardView.setRadius(appController.returnPixelFromDPI(5));

        // The name tag is how the delete confirmation finds this tile again.
        cardView.setTag(mediaFile.getName());

        // Looks up the image's index at click time because earlier deletions shift positions; if
        // the name is not found the preview opens at page 0.
        cardView.setOnClickListener(view -> {
            try{
                if(!isVideo) {
                    int pos = 0;
                    for(int i = 0; i < imageFiles.size(); ++i){
                        if(imageFiles.get(i).first.getName().equals(mediaFile.getName())){
                            pos = i;
                            break;
                        }
                    }
                    openPhoto(pos);
                }else{
                    openVideo();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        });

        ImageView imageView = new ImageView(CreatePostActivity.this);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );

        cardView.addView(imageView, layoutParams1);

        FlexboxLayout.LayoutParams layoutParams2 = new FlexboxLayout.LayoutParams(cardCustomViewWidth, cardCustomViewHeight);

        layoutParams2.setMarginEnd(mediaItemEndBottomMargins);

        layoutParams2.bottomMargin = mediaItemEndBottomMargins;

        post_media_items_flex_layout.addView(cardView, layoutParams2);

        if(isVideo){
            // The loader reports the video's width, height and duration as JSON, which
            // finalizePost reads under this file name.
            appController.mediaImageLoader.loadLocalVideoThumbnail(
                    mediaFileUri,
                    imageView,
                    cardCustomViewWidth,
                    cardView,
                    jsonObjectContainingWidthAndHeight -> {
                        mediaFileNameToMetaDataMap.put(mediaFile.getName(), jsonObjectContainingWidthAndHeight);
                    }
            );

            // A 40dp play icon centred over the video thumbnail.
            ImageView playIcon = new ImageView(this);
            playIcon.setImageResource(R.drawable.ic_play_ugc_video);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    appController.returnPixelFromDPI(40),
                    appController.returnPixelFromDPI(40)
            );

            layoutParams.gravity = Gravity.CENTER;

            cardView.addView(playIcon, layoutParams);
        }else{
            // Decodes at the tile's size, not the image's full size.
            appController.imageLoader.loadLocalUriImageUsingPicasso(
                    imageView,
                    mediaFileUri,
                    cardCustomViewWidth,
                    cardCustomViewHeight
            );

            // Records the image's own pixel size for the payload; for large images
            // processAddedImages writes the same key.
            appController.imageLoader.loadImageDimensions(mediaFile, (imgWidth, imgHeight) -> {
                mediaFileNameToMetaDataMap.put(mediaFile.getName(), new JSONObject()
                        .put("width", imgWidth)
                        .put("height", imgHeight)
                );
            });
        }
    }

    /**
     * Stops preview playback and the progress ticker so neither keeps going after the screen is
     * gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        resetVideoView();
    }

    /**
     * Back closes the open sheets one at a time (delete, image preview, video preview, attach) and
     * leaves the screen only when all are collapsed. finalizePost relies on this to close the
     * screen after a successful post.
     */
    @Override
    public void onBackPressed() {

        if(delete_media_bottom_sheet != null
                && delete_media_bottom_sheet.getState() != BottomSheetBehavior.STATE_COLLAPSED){
            delete_media_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }else if(imagePreviewBottomSheet != null
            && imagePreviewBottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }else if(videoPreviewBottomSheet != null
                && videoPreviewBottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED){
            videoPreviewBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }else if(attachSomethingBottomSheet != null && attachSomethingBottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED){
            attachSomethingBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }else{
            super.onBackPressed();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }

    /**
     * Sets a new adapter that reads imageFiles live, so the pager matches the list after any
     * addition or deletion.
     */
    private void refreshImagePreviewViewPager(){

        // Pages decode to the screen width and to the screen height minus 100dp, which leaves room
        // for the sheet's controls.
        int width = DimensionManager.getScreenWidth(CreatePostActivity.this);
        int height = DimensionManager.getScreenHeight(CreatePostActivity.this)
                - appController.returnPixelFromDPI(100);

        image_preview_view_pager.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {

                container.removeView((View) object);
            }

            @NonNull
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The layout's root is the ImageView itself, inflated without a parent and
                // attached by hand below.
                View itemView = LayoutInflater.from(CreatePostActivity.this).inflate(R.layout.image_preview_item, null);
                ImageView imageView = (ImageView) itemView;

                try {
                    appController.setScaledBitmapFromUri(
                            imageFiles.get(position).second,
                            width,
                            height,
                            imageView
                    );
                }catch (Exception e){
                    e.printStackTrace();
                }

                container.addView(imageView);
                return imageView;
            }

            @Override
            public int getCount() {
                return imageFiles.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
    }

    /**
     * Builds the image preview sheet on first use, then rebuilds the pager, jumps to the given
     * page, sets the "n/total" counter and expands the sheet.
     */
    private void openPhoto(int pos){
        if(imagePreviewBottomSheet == null){
            View bottomSheetView = findViewById(R.id.image_preview_bottom_sheet);

            imagePreviewBottomSheet = BottomSheetBehavior.from(bottomSheetView);

            image_preview_view_pager = bottomSheetView.findViewById(R.id.image_preview_view_pager);

            // An empty listener stops taps on the sheet's background from passing through to the
            // screen behind it.
            bottomSheetView.setOnClickListener(view -> {

            });

            current_image_pos = bottomSheetView.findViewById(R.id.current_image_pos);

            bottomSheetView.findViewById(R.id.cancel).setOnClickListener(view -> {
                imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });

            bottomSheetView.findViewById(R.id.delete_image).setOnClickListener(view -> {
                try {
                    openDeleteMediaBottomSheet();
                }catch (Exception e){
                    e.printStackTrace();
                }
            });

            image_preview_view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    try{
                        // Page index 2 of 7 images shows "3/7".
                        String text = position+1 + "/" + imageFiles.size();
                        current_image_pos.setText(text);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            imagePreviewBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Snapping back to expanded whenever a drag starts means the sheet can be
                    // closed only with cancel or back.
                    if(newState == BottomSheetBehavior.STATE_DRAGGING){
                        imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }else if(newState == BottomSheetBehavior.STATE_COLLAPSED){
                        // Clearing the adapter on collapse drops the decoded page bitmaps until
                        // the sheet opens again.
                        image_preview_view_pager.setAdapter(null);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
        }

        // The adapter is rebuilt on every open, so pages added or deleted since the last open are
        // shown.
        refreshImagePreviewViewPager();
        image_preview_view_pager.setCurrentItem(pos);

        String text = pos+1 + "/" + imageFiles.size();
        current_image_pos.setText(text);

        imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Builds the confirmation sheet on first use. Confirming deletes the image on the preview
     * pager's current page: its tile is removed by name tag, its entry leaves imageFiles, and the
     * pager and counter are refreshed.
     */
    private void openDeleteMediaBottomSheet(){
        if(delete_media_bottom_sheet == null){
            View bottomSheetView = findViewById(R.id.delete_media_bottom_sheet);

            delete_media_bottom_sheet = BottomSheetBehavior.from(bottomSheetView);

            bottomSheetView.findViewById(R.id.delete_image_bottom_sheet_view).setOnClickListener(view -> {

            });

            bottomSheetView.findViewById(R.id.cancel).setOnClickListener(view -> {
                delete_media_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });

            bottomSheetView.setOnClickListener(view -> delete_media_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED));

            bottomSheetView.findViewById(R.id.confirm_delete).setOnClickListener(view -> {
                try{
                    delete_media_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

                    // The target is the pager's current page, so this sheet is only reachable from
                    // the image preview.
                    int pos = image_preview_view_pager.getCurrentItem();

                    // The name is read before removal because the tile search below needs it.
                    String imgName = imageFiles.get(pos).first.getName();

                    for(int i = 0; i < post_media_items_flex_layout.getChildCount(); ++i){
                        View v = post_media_items_flex_layout.getChildAt(i);
                        if(v.getTag() != null && v.getTag().toString().equals(imgName)){
                            post_media_items_flex_layout.removeView(v);
                            break;
                        }
                    }

                    imageFiles.remove(pos);

                    // Deleting the last of three (index 2) leaves two images; pos becomes 1 and
                    // the counter shows "2/2".
                    if(pos >= imageFiles.size()){
                        --pos;
                    }

                    // Deleting the only image collapses the preview; pos is then -1 and the hidden
                    // counter reads "0/0".
                    if(imageFiles.isEmpty()){
                        image_preview_view_pager.setAdapter(null);
                        imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }else{
                        refreshImagePreviewViewPager();
                        image_preview_view_pager.setCurrentItem(pos);
                    }

                    String text = pos+1 + "/" + imageFiles.size();
                    current_image_pos.setText(text);

                    // Shows the add tile again once fewer than nine images remain.
                    addMoreImages.setVisibility(imageFiles.size() >= 9 ? View.GONE : View.VISIBLE);
                }catch (Exception e){
                    e.printStackTrace();
                }
            });

            delete_media_bottom_sheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // The same drag lock as the image preview: it closes only through cancel, the
                    // background tap or back.
                    if(newState == BottomSheetBehavior.STATE_DRAGGING){
                        delete_media_bottom_sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
        }

        delete_media_bottom_sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Builds the video preview on first use, expands it, and presses play automatically one second
     * later if it is still open. The view's tag tracks state: null means no source is loaded, and
     * "" means the player is prepared.
     */
    private void openVideo(){

        if(videoPreviewBottomSheet == null) {
            View bottomSheetView = findViewById(R.id.video_preview_bottom_sheet);
            play_video_icon = bottomSheetView.findViewById(R.id.play_video_icon);
            videoPreviewBottomSheet = BottomSheetBehavior.from(bottomSheetView);

            previewVideoView =  bottomSheetView.findViewById(R.id.video_view);

            video_view_thumbnail = bottomSheetView.findViewById(R.id.video_view_thumbnail);

            bottomSheetView.findViewById(R.id.cancel).setOnClickListener(view -> {
                try{
                    videoPreviewBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }catch (Exception e){
                    e.printStackTrace();
                }
            });

            seekBar = new CustomSeekBar(
                    this,
                    bottomSheetView.findViewById(R.id.playback_seekbar_layout),
                    bottomSheetView.findViewById(R.id.playback_seekbar_layout_container),
                    R.color.colorAccent,
                    R.color.colorAccent
            );

            TextView video_duration = bottomSheetView.findViewById(R.id.video_duration);

            // Runs after each setVideoURI. It starts playback, applies any seek saved by the
            // reload handler, marks the view as prepared, hides the thumbnail and starts a new
            // progress ticker bound to this player.
            previewVideoView.setOnPreparedListener(mediaPlayer -> {
                try{
                    previewVideoView.start();
                    if(continuePos != null){
                        previewVideoView.seekTo(continuePos);
                        continuePos = null;
                    }
                    previewVideoView.setTag("");
                    play_video_icon.setImageResource(R.drawable.ic_pause);

                    video_view_thumbnail.setVisibility(View.INVISIBLE);

                    addPlayingTrackerDisposable(mediaPlayer, video_duration);
                }catch (Exception e){
                    e.printStackTrace();
                }
            });

            // On completion only the icon and thumbnail change; the tag stays "", so the next tap
            // calls start on the same source.
            previewVideoView.setOnCompletionListener(mediaPlayer -> {
                play_video_icon.setImageResource(R.drawable.ic_play_video);
                video_view_thumbnail.setVisibility(View.INVISIBLE);
            });

            play_video_icon = bottomSheetView.findViewById(R.id.play_video_icon);

            // Play has three cases: with no source loaded it sets the URI and playback starts in
            // onPrepared; while playing it pauses and shows the thumbnail; otherwise it resumes.
            play_video_icon.setOnClickListener(view -> {
                if(previewVideoView.getTag() == null) {
                    previewVideoView.setVideoURI(videoFile.second);
                }else if(previewVideoView.isPlaying()) {
                    previewVideoView.pause();
                    play_video_icon.setImageResource(R.drawable.ic_play_video);
                    video_view_thumbnail.setVisibility(View.VISIBLE);
                }else {
                    previewVideoView.start();
                    play_video_icon.setImageResource(R.drawable.ic_pause);
                    video_view_thumbnail.setVisibility(View.INVISIBLE);
                }
            });

            videoPreviewBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Collapsing fully resets the player, so the next open loads the source again.
                    if(newState == BottomSheetBehavior.STATE_COLLAPSED){
                        resetVideoView();
                    }else{
                        try{
                            if(newState == BottomSheetBehavior.STATE_EXPANDED){
                                // When expanded with no source loaded, shows a full-width
                                // thumbnail until playback begins.
                                if(previewVideoView.getTag() == null) {
                                    video_view_thumbnail.setVisibility(View.VISIBLE);
                                    appController.mediaImageLoader.loadLocalVideoThumbnail(
                                            videoFile.second,
                                            video_view_thumbnail,
                                            DimensionManager.getScreenWidth(CreatePostActivity.this)
                                    );
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
        }

        // The delayed auto-play checks the sheet's state so it does not start if the sheet was
        // closed within that second.
        videoPreviewBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

        new Handler().postDelayed(() -> {
            if(videoPreviewBottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED)
                play_video_icon.callOnClick();
        }, 1000);
    }

    /**
     * Stops playback, clears the source and disposes the ticker; the tag is cleared outside the
     * try so a failed stop still leaves the view marked as unloaded.
     */
    private void resetVideoView(){
        if(previewVideoView != null){
            try{
                play_video_icon.setImageResource(R.drawable.ic_play_video);
                previewVideoView.stopPlayback();
                previewVideoView.setVideoURI(null);
                if(uiUpDateDisposable != null)
                    uiUpDateDisposable.dispose();
            }catch (Exception e){
                e.printStackTrace();
            }
            previewVideoView.setTag(null);
        }
    }

    /**
     * Binds the seek bar and time label to this MediaPlayer and starts a one-second ticker. The
     * duration is a float, so progress is a fraction: 3000 ms into 15000 ms gives 0.2.
     */
    private void addPlayingTrackerDisposable(MediaPlayer mediaPlayer, TextView setProgressText){
        try{
            float videoDuration = mediaPlayer.getDuration();

            // Disposing the old ticker first runs its doOnDispose, which installs the reload seek
            // handler; the onSeekBarSeeked call just below replaces it with the live one, so this
            // order matters.
            if(uiUpDateDisposable != null){
                uiUpDateDisposable.dispose();
            }

            seekBar.setProgress(mediaPlayer.getCurrentPosition() / videoDuration);
            setProgressText.setText(
                    appController.getTime(mediaPlayer.getCurrentPosition())
                            + " / " + appController.getTime((long) videoDuration)
            );

            // While a player is bound, a seek passes progress straight to seekTo, resumes playback
            // and shows the pause icon; returning true accepts the seek.
            seekBar.onSeekBarSeeked((progress) -> {
                try{
                    mediaPlayer.pause();
                    mediaPlayer.seekTo(progress);
                    mediaPlayer.start();
                    setProgressText.setText(
                            appController.getTime(mediaPlayer.getCurrentPosition())
                                    + " / " + appController.getTime((long) videoDuration)
                    );
                    play_video_icon.setImageResource(R.drawable.ic_pause);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            }, videoDuration);

            if (uiUpDateDisposable != null) {
                uiUpDateDisposable.dispose();
            }

            // The first tick arrives one second after start; work runs off the main thread and
            // results land on it.
            uiUpDateDisposable = Observable.interval(1000, 1000, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnDispose(() -> {
                        seekBar.onSeekBarSeeked((progress) -> {
                            continuePos = progress;
                            previewVideoView.setVideoURI(videoFile.second);
                            return true;
                        }, videoDuration);
                    })
                    .subscribe(
                            (callback) -> {
                                try {
                                    // Progress is updated only while playing, so a paused seek bar
                                    // stays where the user left it.
                                    if (mediaPlayer.isPlaying()) {
                                        seekBar.setProgress(mediaPlayer.getCurrentPosition() / videoDuration);
                                        setProgressText.setText(
                                                appController.getTime(mediaPlayer.getCurrentPosition())
                                            + " / " + appController.getTime((long) videoDuration)
                                        );
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            },
                            throwable -> throwable.printStackTrace()
                    );

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks for an upload token from the image or video endpoint depending on the draft. On success
     * it stores the token and runs the callback; on a server refusal it shows the server's "msg"
     * and runs onError; on a request failure it runs onError.
     */
    private void getToken(Runnable onTokenCreatedCallback, Runnable onError){
        String url = "https://test-api.example/common/review" + (videoFile == null ? "/file/imgUpToken" : "/file/videoUpToken");

        try {

            JSONObject postData = new JSONObject();

            appController.getTokenUserAction(
                    url,
                    postData,
                    status -> {
                        if (status.succes) {
                            token = status.data.getJSONObject("data").getString("token");
                            onTokenCreatedCallback.run();
                        } else {
                            System.out.println(status.data);
                            Toast.makeText(CreatePostActivity.this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                            onError.run();
                        }
                    },
                    error ->{
                        onError.run();
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
            onError.run();
        }
    }

    /**
     * Swaps the button text for a spinner and turns off clicks so the post cannot be submitted
     * twice while a request is running.
     */
    private void startLoadingAnimation(){
        create_post_text.setVisibility(View.INVISIBLE);
        create_post_spinner.setVisibility(View.VISIBLE);
        create_post_spinner.spin();
        create_post.setClickable(false);
    }

    private void endLoadingAnimation(){
        create_post_text.setVisibility(View.VISIBLE);
        create_post_spinner.setVisibility(View.INVISIBLE);
        create_post_spinner.stopSpinning();
        create_post.setClickable(true);
    }

    /**
     * Text-only posts go straight to finalizePost; posts with media first get a token, upload
     * every file, and finalizePost runs only after all uploads complete.
     */
    private void startUploadingContent(){

        startLoadingAnimation();

        if(imageFiles.isEmpty() && videoFile == null){
            finalizePost();
        }else {
            getToken(() -> {
                // The upload client uses HTTPS, a 10-second connect timeout, a 60-second response
                // timeout and a fixed upload zone.
                Configuration config = new Configuration.Builder()
                        .connectTimeout(10) // 链接超时
                        .useHttps(true)               // 是否使用https上传域名
                        .responseTimeout(60)          // 服务器响应超时
                        .zone(FixedZone.zone2)       // 设置区域，指定不同区域的上传域名、备用域名、备用IP。
                        .build();
                uploadManager = new UploadManager(config);
                // A new attempt uploads every file again, so the keys of an earlier one go.
                uploadedFiles.clear();

                Completable uploadSingle;
                if(videoFile == null){
                    List<Completable> list = new ArrayList<>();

                    // Each image's remote name is an MD5 of a random UUID plus ".jpg", so the
                    // uploaded keys do not depend on local file names.
                    for(Pair<File, Uri> p : imageFiles){
                        list.add(uploadFile(p.first, AppController.md5(UUID.randomUUID().toString()) + ".jpg", "image/jpeg"));
                    }

                    // concat uploads the files one after another and stops at the first failure,
                    // so uploadedFiles ends up in imageFiles order.
                    uploadSingle = Completable.concat(list);
                }else{
                    uploadSingle = uploadFile(videoFile.first, AppController.md5(UUID.randomUUID().toString()) + ".mp4", "video/mp4");
                }

                // finalizePost and the error handler run on the main thread because uploadFile
                // observes on it; an error re-enables the button without posting.
                uploadingDisposable = uploadSingle.subscribe(
                        this::finalizePost
                        , throwable -> {
                            throwable.printStackTrace();
                            uploadingDisposable = null;
                            endLoadingAnimation();
                        }
                );
            }, this::endLoadingAnimation);
        }
    }

    /**
     * Builds and sends the post: text and user id, optional address fields, label ids, and the
     * media list with URLs and sizes. On success it returns RESULT_OK and leaves the screen; any
     * failure re-enables the button.
     */
    private void finalizePost(){
        try {

            uploadingDisposable = null;

            JSONObject data = new JSONObject()
                    .put("content", ugc_content_edit_text.getText().toString())
                    .put("uid", AppController.uid);

            if(address != null){
                // The location is split on commas into longitude then latitude, so "116.4,39.9"
                // gives longitude "116.4" and latitude "39.9"; a value with no comma throws here
                // and lands in the outer catch.
                String location[] = address.optString("location").split("[,]");

                // opt(...).toString throws on a missing "citycode" or "name", and that also lands
                // in the outer catch.
                data.put("city", address.optString("city"))
                        .put("citycode", address.opt("citycode").toString())
                        .put("address", address.opt("name").toString())
                        .put("longitude", location[0])
                        .put("latitude", location[1]);
            }

            JSONArray labels = new JSONArray();

            for(JSONObject js : selectedLabels){
                // Labels are sent as their "id" values turned into strings.
                labels.put(js.opt("id").toString());
            }

            data.put("plate", labels);

            // Text-only posts send neither "images" nor "video".
            if(uploadedFiles.size() > 0){
                if(videoFile == null) {
                    JSONArray images = new JSONArray();

                    for(Pair<File, JSONObject> p : uploadedFiles){
                        // Each URL is a fixed host plus the upload response's "key", with 512x512
                        // used when no metadata was recorded.
                        JSONObject jsonObject = new JSONObject()
                                .put("file", "https://" + "images.example/" + p.second.optString("key"))
                                .put("width", 512)
                                .put("height", 512);

                        JSONObject metaData = mediaFileNameToMetaDataMap.get(p.first.getName());

                        if(metaData != null){
                            jsonObject
                                    .put("width", metaData.getInt("width"))
                                    .put("height", metaData.getInt("height"));
                        }

                        images.put(jsonObject);
                    }

                    // The array is sent as a JSON string, not as a nested array.
                    data.put("images", images.toString());
                }else{
                    JSONArray videos = new JSONArray();

                    for(Pair<File, JSONObject> p : uploadedFiles){
                        JSONObject jsonObject = new JSONObject()
                                .put("file", "https://" + "videos.example/" + p.second.optString("key"))
                                .put("width", 512)
                                .put("height", 512)
                                .put("duration", 0);

                        // When video metadata exists it must hold all three keys; getInt throws if
                        // one is missing, and the post then fails in the outer catch.
                        JSONObject metaData = mediaFileNameToMetaDataMap.get(p.first.getName());

                        if(metaData != null){
                            jsonObject
                                    .put("width", metaData.getInt("width"))
                                    .put("height", metaData.getInt("height"))
                                    .put("duration", metaData.getInt("duration"));
                        }

                        videos.put(jsonObject);
                    }

                    data.put("video", videos.toString());
                }
            }

            appController.serverDataHandler.postJsonObjectCustomStatus(
                    "https://api.example/apijson/ugc_add_content_v2"
                    , data
            ).subscribe(
                    status -> {
                        Toast.makeText(CreatePostActivity.this, status.data.optString("msg"), Toast.LENGTH_LONG).show();

                        // On success the server's message is shown as a toast, then RESULT_OK is
                        // set before leaving so the calling screen can refresh.
                        if(status.succes){
                            setResult(RESULT_OK);
                            onBackPressed();
                        }else{
                            System.out.println(status.data);
                            endLoadingAnimation();
                        }
                    },
                    error -> {
                        error.printStackTrace();
                        endLoadingAnimation();
                        appController.onUniversalError(error, null);}
            );
        }catch (Exception e){
            e.printStackTrace();
            endLoadingAnimation();
        }
    }

    /**
     * Wraps one UploadManager.put in a Completable. A successful upload appends (file, response)
     * to uploadedFiles and completes; a failure emits info.error as a RuntimeException.
     */
    private Completable uploadFile(File file, String uploadFileName, String contentType){
        return Completable.create(
                completableEmitter -> {
                    // The token must already be set by getToken; uploadFileName becomes the
                    // object's key.
                    uploadManager.put(
                            file,
                            uploadFileName,
                            token,
                            (key, info, response) -> {
                                // The response JSON holds the "key" that finalizePost turns into
                                // the media URL.
                                if (info.isOK()) {
                                    System.out.println(response);
                                    uploadedFiles.add(new Pair(file, response));
                                    completableEmitter.onComplete();
                                } else {
                                    // The error ends the whole concat chain, and
                                    // startUploadingContent re-enables the button.
                                    completableEmitter.onError(new RuntimeException(info.error));
                                }
                            },
                            new UploadOptions(
                                    null
                                    , contentType
                                    , false
                                    , (key, percent) -> System.out.println(key + " " + percent)
                                    , () -> isCancelled
                            ));
                }
        )
        .doOnDispose(() -> isCancelled = true)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
    }
}
