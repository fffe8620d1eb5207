/*
 * Lets a user compose a question post from text, exactly one category label fetched from the
 * server, camera or gallery images, and an optional address taken from a GPS lookup or a search
 * screen. Selected images live in imageFiles as File/Uri pairs, mirrored by square cards in the
 * media flex layout that always sit before the add tile, with pixel sizes kept in
 * mediaFileMetaData. Tapping post checks the label and text, then asks the server whether
 * pregnancy info exists; if it does not, a dialog collects it, otherwise uploadContent fetches an
 * upload token, uploads the images one after another with Qiniu and hands the collected results to
 * finalizePost, which builds and sends the post JSON. Location lookups run between onStart and
 * onStop until an address is known, and clearing onLocationChanged switches them off for good.
 */
package com.bririvia.caihongyuer.UI.UGC;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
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
import com.bririvia.caihongyuer.UI.SharedViews.SimpleDialog;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateQuestionPostActivity extends AppCompatActivity {

    /**
     * The media layout holds one card per image followed by the add tile; the labels layout is
     * rebuilt from the server list by getLabels.
     */
    private FlexboxLayout post_media_items_flex_layout, labels_flex_layout;
    private View create_post, create_post_text, addMoreImages;
    private AppController appController;
    /**
     * All three sheets are created lazily on first use and stay null until then, which is why
     * onBackPressed checks each for null.
     */
    private BottomSheetBehavior imagePreviewBottomSheet, attachSomethingBottomSheet, delete_media_bottom_sheet;
    private ViewPager image_preview_view_pager;
    /**
     * lastSelectedLabelTextView is the label chip that is highlighted right now, kept so it can be
     * reset to gray when another chip is picked.
     */
    private TextView current_image_pos, attach_address_name, lastSelectedLabelTextView;
    private UploadManager uploadManager;
    private ProgressWheel create_post_spinner;
    /**
     * Upload token written by getToken before its success callback runs and read by every
     * uploadFile call.
     */
    private String token;
    /**
     * Side length in pixels of each square media tile, computed once in onCreate and reused for
     * every card and its thumbnail load.
     */
    private int mediaItemDimen;
    private int mediaItemEndBottomMargins;
    private EditText ugc_content_edit_text;
    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult;
     * REQUEST_LOCATION_PERMISSION is also passed to gpsLocationResolver.requestPermissions.
     */
    public static final int ATTACH_IMAGE = 30, OPEN_CAMERA = 40, ATTACH_ADDRESS = 50, REQUEST_LOCATION_PERMISSION = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_question_post);

        // Any exception during setup is printed and the screen is left through onBackPressed; the
        // sheets are still null at that point, so it goes straight to finishing.
        try {
            appController = (AppController) getApplication();
            findViewById(R.id.back).setOnClickListener((v) -> onBackPressed());
            post_media_items_flex_layout = findViewById(R.id.post_media_items_flex_layout);
            // The add tile is the layout's first child from XML; addImage and onImagesAttached
            // remove it and add it back so it always stays last.
            addMoreImages = post_media_items_flex_layout.getChildAt(0);
            labels_flex_layout = findViewById(R.id.post_labels_flex_layout);
            addMoreImages.setOnClickListener((v) -> openAttachSomethingBottomSheet());
            create_post = findViewById(R.id.create_post);
            create_post_text = findViewById(R.id.create_post_text);
            create_post_spinner = findViewById(R.id.create_post_spinner);
            // Opening the address search nulls onLocationChanged so that a GPS fix arriving later
            // cannot overwrite the address the user picks; the registered wrappers check for null
            // and then do nothing.
            findViewById(R.id.attach_address).setOnClickListener(v -> {
                onLocationChanged = null;
                Bundle bd = new Bundle();
                if (this.address != null) {
                    // The current address is handed to the search screen as a JSON string under
                    // the "data" key.
                    bd.putString("data", this.address.toString());
                }
                appController.openActivityForResult(this, SearchUgcAddressActivity.class, ATTACH_ADDRESS, bd);
            });

            // Tile sizing: the usable width is the screen width minus 30dp. For example, if that
            // leaves 990px and 370dp converts to 1110px, the else branch runs and gives 990 / 3 =
            // 330, minus an 8dp margin of 24px, for a 306px tile.
            int screenWidth = DimensionManager.getScreenWidth(this), dimen;
            FlexboxLayout.LayoutParams layoutParams;
            // Both branches below overwrite this margin value.
            mediaItemEndBottomMargins = appController.returnPixelFromDPI(10);
            screenWidth -= appController.returnPixelFromDPI(30);
            attach_address_name = findViewById(R.id.attach_address_name);
            ugc_content_edit_text = findViewById(R.id.ugc_content_edit_text);

            // Wide screens get fixed 100dp tiles with 10dp margins; narrower screens split the
            // usable width into three and take the margin out of each tile so three fit on a row.
            if (screenWidth > appController.returnPixelFromDPI(370)) {
                dimen = appController.returnPixelFromDPI(100);
                mediaItemEndBottomMargins = appController.returnPixelFromDPI(10);

            } else {
                dimen = screenWidth / 3;
                mediaItemEndBottomMargins = appController.returnPixelFromDPI(8);
                dimen -= mediaItemEndBottomMargins;
            }

            mediaItemDimen = dimen;

            // The add tile gets the same size and margins as the image cards so that the grid
            // lines up.
            layoutParams = (FlexboxLayout.LayoutParams) addMoreImages.getLayoutParams();
            layoutParams.height = dimen;
            layoutParams.width = dimen;
            layoutParams.setMarginEnd(mediaItemEndBottomMargins);
            layoutParams.bottomMargin = mediaItemEndBottomMargins;
            addMoreImages.setLayoutParams(layoutParams);
            // Asks for location permission when updates are not yet possible; a grant is handled
            // in onRequestPermissionsResult, which then starts the updates.
            if (!appController.gpsLocationResolver.checkIfCanGetLocationUpdates(this)) {
                appController.gpsLocationResolver.requestPermissions(this, REQUEST_LOCATION_PERMISSION);
            }
            getLabels();
            // Posting needs a selected label and non-blank text; images and address are optional.
            // Failing either check shows a toast and returns before anything is sent.
            create_post.setOnClickListener(v -> {
                if (selectedLabel == null) {
                    Toast.makeText(CreateQuestionPostActivity.this, "请准确选择你提问的类型", Toast.LENGTH_LONG).show();
                    return;
                }

                if ((ugc_content_edit_text.getText().toString().trim()).isEmpty()) {
                    Toast.makeText(CreateQuestionPostActivity.this, "请清晰的描述你当前需要专家解答的问题", Toast.LENGTH_LONG).show();
                    return;
                }
                startUploadingContent();
            });
            // When the caller sets fromMensCalendar, finalizePost adds "referer": 1 to the post.
            if (getIntent().getExtras() != null) {
                fromMensCalendar = getIntent().getExtras().getBoolean("fromMensCalendar", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * JSON of the chosen label. Selection is compared by reference to the JSONObject, and null
     * means nothing is chosen, which blocks posting.
     */
    private JSONObject selectedLabel;

    /**
     * Downloads the label list and builds one chip per entry. The chip click handlers keep the
     * choice single: a new pick resets the previous chip through lastSelectedLabelTextView, and
     * tapping the current pick again clears it.
     */
    private void getLabels() {
        appController.serverDataHandler.performHTTPGETRequestCustomStatus("https://appapi.sample-app.example/apijson/ugc_plates_list_v2", null, null)
                .subscribe(result -> {
                    LayoutInflater layoutInflater = LayoutInflater.from(CreateQuestionPostActivity.this);
                    // Clearing first means a second fetch replaces the chips instead of adding
                    // duplicates.
                    labels_flex_layout.removeAllViews();
                    JSONArray jsonArray = result.data.optJSONArray("data");

                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject singleLabel = jsonArray.optJSONObject(index);

                        TextView textView = (TextView) layoutInflater.inflate(R.layout.create_post_label, labels_flex_layout, false);
                        textView.setText(singleLabel.optString("name"));
                        textView.setOnClickListener(v -> {
                            // Reference equality with the captured singleLabel tells whether this
                            // chip is the one already chosen.
                            if (selectedLabel == singleLabel) {
                                selectedLabel = null;
                                textView.setBackgroundResource(R.drawable.light_gray_background_cornered_5);
                                textView.setTextColor(AppController.colorLightGray_grayer);
                                lastSelectedLabelTextView = null;
                            } else {
                                // The previously highlighted chip is reset before the new one is
                                // highlighted, so at most one chip looks selected.
                                if (lastSelectedLabelTextView != null) {
                                    lastSelectedLabelTextView.setBackgroundResource(R.drawable.light_gray_background_cornered_5);
                                    lastSelectedLabelTextView.setTextColor(AppController.colorLightGray_grayer);
                                }

                                selectedLabel = singleLabel;
                                textView.setBackgroundResource(R.drawable.yellow_background_3dp);
                                textView.setTextColor(AppController.colorAccent);
                                lastSelectedLabelTextView = textView;
                            }
                        });
                        labels_flex_layout.addView(textView);
                    }
                }, e -> appController.onUniversalError(e, null));
    }

    /**
     * Sets allPermissionsGranted to false as soon as any entry is denied. Only the location
     * request code is acted on; the storage and camera request sent with code 0 gets no follow-up
     * here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean allPermissionsGranted = true;

        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }

        if (requestCode == REQUEST_LOCATION_PERMISSION && allPermissionsGranted) {
            registerLocationUpdates();
        }
    }

    /**
     * Address JSON from the reverse lookup or the search screen. finalizePost reads its "name",
     * "city", "citycode" and "location" fields; null means no address is attached.
     */
    private JSONObject address;
    /**
     * Sends the coordinates stored in AppController to the server, then stores the returned
     * address and shows its name. Setting this field to null disables all later lookups from the
     * registered callbacks.
     */
    private Runnable onLocationChanged = () -> {

        try {
            // Coordinates are sent as strings. If either static value is null, toString throws,
            // the catch below prints it, and no request is made.
            JSONObject body = new JSONObject()
                    .put("long", AppController.LOCATION_LONGITUDE.toString())
                    .put("lat", AppController.LOCATION_LATITUDE.toString());
            appController.serverDataHandler.postJsonObjectCustomStatus("https://appapi.sample-app.example/apijson/map_get_location", body)
                    .subscribe(result -> {
                        address = result.data.getJSONObject("data");
                        System.out.println(address);
                        attach_address_name.setText(address.optString("name"));
                    }, e -> {
                        e.printStackTrace();
                        appController.onUniversalError(e, null);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * Hands two callbacks to the location resolver, or nulls if lookups are already disabled. The
     * first wrapper runs the lookup each time it fires. The second runs it once, then clears
     * onLocationChanged and stops updates, so any later call to either wrapper does nothing. Each
     * wrapper re-reads the field because it can be cleared after registration.
     */
    private void registerLocationUpdates() {
        appController.gpsLocationResolver.onActivityStart(this, onLocationChanged == null ? null : () -> {
            if (onLocationChanged != null) {
                onLocationChanged.run();
            }
        }, onLocationChanged == null ? null : () -> {
            if (onLocationChanged != null) {
                onLocationChanged.run();
                onLocationChanged = null;
                appController.gpsLocationResolver.onActivityStop(this);

            }
        }, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Updates are always stopped here; onStart registers them again only while no address is
        // known.
        appController.gpsLocationResolver.onActivityStop(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Once an address exists, whether looked up or chosen by hand, returning to the screen
        // does not start location updates again.
        if (address == null && appController.gpsLocationResolver.checkIfCanGetLocationUpdates(this)) {
            registerLocationUpdates();
        }
    }

    /**
     * Runs r on the UI thread only when storage and camera access are already granted, or on
     * Android versions below M. Otherwise it requests storage, camera and audio with code 0 and
     * does not run r; the user has to tap again after granting.
     */
    protected void requestPermission(Runnable r) {
        boolean isSuccess = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(CreateQuestionPostActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(CreateQuestionPostActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(CreateQuestionPostActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                isSuccess = true;

            } else {
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO}, 0);
            }
        } else {
            isSuccess = true;
        }

        if (isSuccess) {
            runOnUiThread(r);
        }
    }

    /**
     * Opens the Matisse picker for JPEG and PNG images, limited to what is left of nine. For
     * example, with 4 images attached, 5 more can be picked. The result comes back to
     * onActivityResult under ATTACH_IMAGE.
     */
    private void attachImage() {
        if (imageFiles.size() >= 10) {
            return;
        }
        Set<MimeType> mTypes = new HashSet<>();
        mTypes.add(MimeType.JPEG);
        mTypes.add(MimeType.PNG);

        requestPermission(() -> {
            Matisse.from(CreateQuestionPostActivity.this)
                    .choose(mTypes)
                    .countable(true)
                    .maxSelectable(9 - imageFiles.size())
                    .theme(R.style.Matisse_Zhihu)
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .thumbnailScale(0.85f)
                    .imageEngine(new GlideEngine())
                    .forResult(ATTACH_IMAGE);
        });
    }

    /**
     * Acts only on RESULT_OK and dispatches by request code. A cancelled address search therefore
     * leaves the current address unchanged. Whatever the result, the attach sheet is collapsed
     * afterwards so the user returns to the form.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (resultCode == RESULT_OK) {

                if (requestCode == OPEN_CAMERA) {
                    // The camera screen reports a File and a Uri; is_image defaults to true, and
                    // results that are not images are ignored.
                    boolean isImage = data.getBooleanExtra("is_image", true);
                    File f = (File) data.getSerializableExtra("file");
                    Uri uri = data.getData();

                    if (isImage) {
                        addImage(f, uri);
                        // The add tile is hidden once nine images are attached.
                        addMoreImages.setVisibility(imageFiles.size() < 9 ? View.VISIBLE : View.GONE);
                    }
                } else if (requestCode == ATTACH_IMAGE) {
                    onImagesAttached(Matisse.obtainResult(data));
                } else if (requestCode == ATTACH_ADDRESS) {
                    onAddressSelected(data);
                }
            }

            if (attachSomethingBottomSheet != null) {
                attachSomethingBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A result without a "data" extra clears the address and resets the label to its default
     * prompt. Malformed JSON throws, and onActivityResult's catch prints it.
     */
    private void onAddressSelected(Intent data) throws Exception {
        if (data == null || !data.hasExtra("data")) {
            this.address = null;
            attach_address_name.setText("添加地址");
        } else {
            String string = data.getStringExtra("data");
            this.address = new JSONObject(string);
            attach_address_name.setText(address.optString("name"));
        }
    }

    /**
     * Ordered list of attached images. Its order sets the preview pager pages and the upload
     * order. processAddedImages can replace an entry with a resized copy.
     */
    private List<Pair<File, Uri>> imageFiles = new ArrayList<>();

    /**
     * Adds a single camera image. Unlike gallery images, it goes through neither the duplicate
     * check nor processAddedImages.
     */
    private void addImage(File file, Uri uri) {
        imageFiles.add(new Pair<>(file, uri));
        // The add tile is removed and re-added so the new card lands before it.
        post_media_items_flex_layout.removeView(addMoreImages);
        createAndAddMediaView(file, uri);
        post_media_items_flex_layout.addView(addMoreImages);
    }

    /**
     * Matches by File.equals, which compares path names, so the same picture reached through two
     * different paths counts as two images.
     */
    private boolean imageFileAlreadyExists(File imageFile) {
        for (Pair<File, Uri> p : imageFiles) {

            if (p.first.equals(imageFile)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Converts each picked Uri to a File, skips files already attached, and appends a card for
     * each new one. Only the new pairs are passed to processAddedImages for background resizing.
     */
    private void onImagesAttached(List<Uri> uris) {
        post_media_items_flex_layout.removeView(addMoreImages);
        Pair<File, Uri> p;
        List<Pair<File, Uri>> pairs = new ArrayList<>();

        for (Uri u : uris) {
            File f = appController.uriToFile(CreateQuestionPostActivity.this, u);

            // Picking an already attached picture again is ignored instead of adding a second
            // card.
            if (!imageFileAlreadyExists(f)) {
                p = new Pair<>(f, u);
                imageFiles.add(p);
                pairs.add(p);
                createAndAddMediaView(f, u);
            }
        }

        post_media_items_flex_layout.addView(addMoreImages);
        // The add tile is hidden once nine images are attached.
        addMoreImages.setVisibility(imageFiles.size() < 9 ? View.VISIBLE : View.GONE);

        if (pairs.size() > 0) {
            processAddedImages(pairs);
        }
    }

    /**
     * On an IO thread, decodes each new image. Any image wider than 1000px is written as a
     * downscaled JPEG into a temporary file, which is then swapped into imageFiles on the main
     * thread and its size recorded in mediaFileMetaData. Narrower images are left as they are. A
     * failure on one image is printed and only skips that image.
     */
    private void processAddedImages(List<Pair<File, Uri>> pairs) {
        Completable.fromAction(() -> {
            for (Pair<File, Uri> pair : pairs) {
                try {
                    // BitmapFactory.decodeFile returns null for a file it cannot decode; the
                    // getWidth call then throws, and the outer catch skips that image.
                    Bitmap bitmap = BitmapFactory.decodeFile(pair.first.getAbsolutePath());

                    // Images wider than 1000px are replaced by a downscaled copy
                    if (bitmap.getWidth() > 1000) {
                        // The temporary copy is created under the original file's name.
                        File f = appController.appFileManager.createTemporarlyFile(pair.first.getName());

                        try (FileOutputStream out = new FileOutputStream(f)) {
                            Bitmap bitmap2 = appController.getResizedBitmap(bitmap, 1000);
                            // The copy is always written as JPEG at quality 100, even when the
                            // source was a PNG.
                            bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            // Width and height are copied into locals because the UI runnable runs
                            // later, after bitmap2 has been recycled below.
                            int width = bitmap2.getWidth();
                            int height = bitmap2.getHeight();
                            // The lists are changed on the main thread, where the UI changes them too.
                            runOnUiThread(() -> {
                                try {
                                    // The list is searched again because it may have changed since this
                                    // batch started. Pair equality compares both the File and the Uri. If
                                    // the pair is gone, the exception thrown here is swallowed by the
                                    // catch and the resized copy is not used.
                                    int position = imageFiles.indexOf(pair);
                                    if (position == -1) {
                                        throw new RuntimeException("Invalid pair index ");
                                    } else {
                                        // The new pair points at the resized temp file, so both
                                        // upload and preview use the smaller copy; its metadata is
                                        // keyed by that file, which is what finalizePost looks up.
                                        Pair<File, Uri> newPair = new Pair<>(f, Uri.fromFile(f));
                                        mediaFileMetaData.put(f, new JSONObject().put("width", width).put("height", height));
                                        imageFiles.set(position, newPair);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                            // The posted runnable uses only the primitive width and height, so
                            // recycling here does not affect it.
                            bitmap2.recycle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Decoded bitmaps are recycled right away because only their width is needed
                    // here.
                    bitmap.recycle();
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
     * Builds one square rounded card for an image, tagged with the file name. The delete sheet
     * finds the card by that tag, and a tap finds the preview position by the same name. If no
     * entry matches, position stays 0 and the preview opens at the first image.
     */
    private void createAndAddMediaView(File file, Uri uri) {
        int imageDimen = mediaItemDimen;

        CardView cardView = new CardView(CreateQuestionPostActivity.this);
        cardView.setElevation(0f);
        cardView.setRadius(appController.returnPixelFromDPI(5));
        cardView.setTag(file.getName());
        cardView.setOnClickListener((v) -> {
            int position = 0;

            try {
                for (int i = 0; i < imageFiles.size(); i++) {
                    if (imageFiles.get(i).first.getName().equals(file.getName())) {
                        position = i;
                        break;
                    }
                }
                openPhoto(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        ImageView imageView = new ImageView(CreateQuestionPostActivity.this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cardView.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(imageDimen, imageDimen);
        lp.setMarginEnd(mediaItemEndBottomMargins);
        lp.bottomMargin = mediaItemEndBottomMargins;
        post_media_items_flex_layout.addView(cardView, lp);
        // The thumbnail is loaded at tile size. The real width and height are read asynchronously
        // into mediaFileMetaData; when no entry exists, finalizePost falls back to 512 by 512.
        appController.imageLoader.loadLocalUriImageUsingPicasso(imageView, uri, imageDimen, imageDimen);
        appController.imageLoader.loadImageDimensions(file, (w, h) -> {
            mediaFileMetaData.put(file, new JSONObject().put("width", w).put("height", h));
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back closes the topmost open sheet first, in the order delete, preview, attach. Only when
     * none is open does it leave the screen with a slide transition.
     */
    @Override
    public void onBackPressed() {
        if (delete_media_bottom_sheet != null && delete_media_bottom_sheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            delete_media_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (imagePreviewBottomSheet != null && imagePreviewBottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {

            imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (attachSomethingBottomSheet != null && attachSomethingBottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            attachSomethingBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }

    /**
     * Does nothing at nine or more images. On first use it creates the sheet and wires it up: a
     * tap on the dim area or on cancel collapses it, while the empty listener on the inner view
     * keeps taps on the content from collapsing it.
     */
    private void openAttachSomethingBottomSheet() {
        if (imageFiles.size() >= 9) {
            return;
        }

        if (attachSomethingBottomSheet == null) {
            View bottomSheetView = findViewById(R.id.attach_something_ugc_bottom_sheet);
            attachSomethingBottomSheet = BottomSheetBehavior.from(bottomSheetView);
            bottomSheetView.setOnClickListener(view -> {
                attachSomethingBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });
            bottomSheetView.findViewById(R.id.attach_something_ugc_bottom_sheet_view).setOnClickListener(v -> {
            });
            bottomSheetView.findViewById(R.id.open_camera).setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                // The camera is opened for still photos only, and its result returns under
                // OPEN_CAMERA.
                bundle.putBoolean("support_video", false);
                appController.openActivityForResult(CreateQuestionPostActivity.this, UgcCameraActivity.class, OPEN_CAMERA, bundle);
            });

            bottomSheetView.findViewById(R.id.cancel).setOnClickListener(v -> {
                attachSomethingBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });
            bottomSheetView.findViewById(R.id.open_gallery).setOnClickListener(v -> {
                attachImage();
            });
        }

        attachSomethingBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Installs a new adapter that reads imageFiles live: page count is the list size, and each
     * page is scaled to the screen width and to the screen height minus 100dp. A fresh adapter is
     * needed after a deletion because PagerAdapter's default getItemPosition keeps existing pages,
     * so notifyDataSetChanged alone would not drop them.
     */
    private void refreshImagePreviewViewPager() {
        int screenWidth = DimensionManager.getScreenWidth(CreateQuestionPostActivity.this),
                screenHeight = DimensionManager.getScreenHeight(CreateQuestionPostActivity.this) - appController.returnPixelFromDPI(100);

        image_preview_view_pager.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = (ImageView) LayoutInflater.from(CreateQuestionPostActivity.this).inflate(R.layout.image_preview_item, null);

                try {
                    // Loads from the Uri side of the pair, which points at the temp copy for
                    // resized images.
                    appController.setScaledBitmapFromUri(imageFiles.get(position).second, screenWidth, screenHeight, imageView);
                } catch (Exception e) {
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
     * Creates the preview sheet on first use. Each call then rebuilds the pager, jumps to the
     * tapped image, shows a one-based counter such as "2/5" for index 1 of five, and expands the
     * sheet.
     */
    private void openPhoto(int pagerPosition) {
        if (imagePreviewBottomSheet == null) {
            View view = findViewById(R.id.image_preview_bottom_sheet);
            imagePreviewBottomSheet = BottomSheetBehavior.from(view);
            image_preview_view_pager = view.findViewById(R.id.image_preview_view_pager);
            view.setOnClickListener(v -> {
            });
            current_image_pos = view.findViewById(R.id.current_image_pos);
            view.findViewById(R.id.cancel).setOnClickListener(v -> {
                imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });
            view.findViewById(R.id.delete_image).setOnClickListener(v -> {
                try {
                    openDeleteMediaBottomSheet();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            image_preview_view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    try {
                        int index = position + 1;
                        current_image_pos.setText(index + "/" + imageFiles.size());
                    } catch (Exception e) {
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
                    // A drag is forced back to expanded, so the preview can only be closed by
                    // cancel or back. Collapsing removes the adapter so its page views are
                    // dropped.
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        image_preview_view_pager.setAdapter(null);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
        }

        refreshImagePreviewViewPager();
        image_preview_view_pager.setCurrentItem(pagerPosition);
        int index = pagerPosition + 1;
        current_image_pos.setText(index + "/" + imageFiles.size());
        imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Creates the delete confirmation sheet on first use, then expands it. Confirming deletes the
     * image shown in the pager: its card (found by the file-name tag), its imageFiles entry, and
     * its pager page. For example, deleting index 2 of three images leaves two, moves to index 1,
     * and shows "2/2". Deleting the only image closes the preview.
     */
    private void openDeleteMediaBottomSheet() {

        if (delete_media_bottom_sheet == null) {
            View view = findViewById(R.id.delete_media_bottom_sheet);
            delete_media_bottom_sheet = BottomSheetBehavior.from(view);
            view.findViewById(R.id.delete_image_bottom_sheet_view).setOnClickListener(v -> {
            });
            view.findViewById(R.id.cancel).setOnClickListener(v -> {
                delete_media_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });
            view.setOnClickListener(v -> {
                delete_media_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });

            view.findViewById(R.id.confirm_delete).setOnClickListener(v -> {
                try {
                    delete_media_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    int selectedItemPosition = image_preview_view_pager.getCurrentItem();
                    String filename = imageFiles.get(selectedItemPosition).first.getName();
                    View itemToRemove;

                    for (int i = 0; i < post_media_items_flex_layout.getChildCount(); i++) {
                        itemToRemove = post_media_items_flex_layout.getChildAt(i);

                        // Untagged children are skipped, and the loop stops after the first card
                        // whose tag equals the file name.
                        if (itemToRemove.getTag() != null && itemToRemove.getTag().toString().equals(filename)) {
                            post_media_items_flex_layout.removeView(itemToRemove);
                            break;
                        }
                    }

                    imageFiles.remove(selectedItemPosition);

                    // When the deleted image was the last page, the selection moves back one so it
                    // stays in range.
                    if (selectedItemPosition >= imageFiles.size()) {
                        selectedItemPosition--;
                    }

                    if (imageFiles.isEmpty()) {
                        image_preview_view_pager.setAdapter(null);
                        imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    } else {
                        refreshImagePreviewViewPager();
                        image_preview_view_pager.setCurrentItem(selectedItemPosition);
                    }
                    int index = selectedItemPosition + 1;
                    current_image_pos.setText(index + "/" + imageFiles.size());
                    // Removing an image below nine makes the add tile visible again.
                    addMoreImages.setVisibility(imageFiles.size() >= 9 ? View.GONE : View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            delete_media_bottom_sheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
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
     * Fetches an upload token and stores it in token before running onSuccess. An unsuccessful
     * response shows the server's message, and both that case and a request error run onFailure.
     */
    private void getToken(Runnable onSuccess, Runnable onFailure) {
        String url = "https://test-api.sample-app.example/common/review/file/imgUpToken";

        try {
            appController.getTokenUserAction(url, new JSONObject(), result -> {
                if (result.succes) {
                    this.token = result.data.getJSONObject("data").getString("token");
                    onSuccess.run();
                } else {
                    System.out.println(result.data);
                    Toast.makeText(CreateQuestionPostActivity.this, result.data.optString("msg"), Toast.LENGTH_LONG).show();
                    onFailure.run();
                }
            }, e -> onFailure.run());
        } catch (Exception e) {
            e.printStackTrace();
            onFailure.run();
        }
    }

    /**
     * Swaps the button label for a spinner and disables the button, so a second tap cannot start
     * another submission while one is running; endLoadingAnimation restores it.
     */
    private void startLoadingAnimation() {
        create_post_text.setVisibility(View.INVISIBLE);
        create_post_spinner.setVisibility(View.VISIBLE);
        create_post_spinner.spin();
        create_post.setClickable(false);
    }

    private void endLoadingAnimation() {
        create_post_text.setVisibility(View.VISIBLE);
        create_post_spinner.setVisibility(View.INVISIBLE);
        create_post_spinner.stopSpinning();
        create_post.setClickable(true);
    }

    /**
     * Asks the server whether the user has pregnancy info. If so, it continues to uploadContent.
     * If not, or if the check fails, it stops the spinner, and in the first case opens the info
     * dialog. The user then has to tap post again.
     */
    private void startUploadingContent() {
        try {
            String url = "https://test-api.sample-app.example/common/user/userDepthInfo/checkPregnancyInfo";

            appController.getTokenUserAction(url, new JSONObject(), result -> {
                try {
                    if (result.data.getJSONObject("data").optBoolean("hasPregnancyInfo")) {
                        uploadContent();

                    } else {
                        endLoadingAnimation();
                        showEnterBabyInfoDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    endLoadingAnimation();
                }
            }, e -> {
                e.printStackTrace();
                endLoadingAnimation();
            });
            // The spinner starts right after the request is issued; every failing branch above
            // stops it again.
            startLoadingAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats epoch milliseconds as year-month-day in the device's default time zone.
     */
    private String getFormattedDate(long d) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(d));
    }

    /**
     * Dialog that collects the mother's birthday, which is required, plus an optional baby
     * birthday and gender into babyInfo. checkValues enables confirm only once userBirthday is
     * set. Confirming posts babyInfo with type 1 when only the mother's birthday is given, or type
     * 3 when a baby birthday or gender is also set.
     */
    private void showEnterBabyInfoDialog() {
        SimpleDialog.showDialogForLayout(this, R.layout.attach_baby_info_dialog, (dialog, layout) -> {
            View confirm_baby_details = layout.findViewById(R.id.confirm);
            JSONObject babyInfo = new JSONObject();
            Runnable checkValues = () -> {

                if (babyInfo.has("userBirthday")) {
                    confirm_baby_details.setClickable(true);
                    confirm_baby_details.setAlpha(1);
                } else {
                    confirm_baby_details.setClickable(false);
                    confirm_baby_details.setAlpha(0.3f);
                }
            };

            layout.findViewById(R.id.baby_birthday_layout).setOnClickListener(v -> {
                appController.getDate(this, date -> {
                    String d = getFormattedDate(date);
                    TextView textView = v.findViewById(R.id.baby_birthday);
                    textView.setText(d);
                    textView.setAlpha(1);
                    babyInfo.put("babyBirthday", d);
                    checkValues.run();
                });
            });

            layout.findViewById(R.id.mums_birthday_layout).setOnClickListener(v -> {
                appController.getDate(this, date -> {
                    String d = getFormattedDate(date);
                    TextView textView = v.findViewById(R.id.mums_birthday);
                    textView.setText(d);
                    textView.setAlpha(1);
                    babyInfo.put("userBirthday", d);
                    checkValues.run();
                });
            });

            ImageView female_checkbox_icon = layout.findViewById(R.id.female_checkbox_icon);
            ImageView male_checkbox_icon = layout.findViewById(R.id.male_checkbox_icon);

            layout.findViewById(R.id.female_checkbox).setOnClickListener(v -> {
                try {
                    // Gender is stored as an Integer (2 here, 1 for male), and opt returns it
                    // boxed. Tapping the gender that is already selected changes nothing, so a
                    // gender cannot be unset once chosen.
                    Object gender = babyInfo.opt("babyGender");
                    if (gender == null || ((int) gender) != 2) {
                        female_checkbox_icon.setImageResource(R.drawable.ic_checkbox_red_checked);
                        male_checkbox_icon.setImageResource(R.drawable.checkbox_gray_unchecked);
                        babyInfo.put("babyGender", 2);
                        checkValues.run();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            layout.findViewById(R.id.male_checkbox).setOnClickListener(v -> {
                try {
                    Object gender = babyInfo.opt("babyGender");
                    if (gender == null || ((int) gender) != 1) {
                        male_checkbox_icon.setImageResource(R.drawable.ic_checkbox_red_checked);
                        female_checkbox_icon.setImageResource(R.drawable.checkbox_gray_unchecked);
                        babyInfo.put("babyGender", 1);
                        checkValues.run();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            layout.findViewById(R.id.confirm).setOnClickListener(v -> {
                try {
                    int type = 1;
                    if (babyInfo.has("babyBirthday") || babyInfo.has("babyGender")) {
                        type = 3;
                    }
                    babyInfo.put("type", type);
                    String url = "https://test-api.sample-app.example/common/user/userDepthInfo/updatePregnancyInfo";
                    appController.postJsonTokenUserAction(url, babyInfo, result -> {
                        if (result.succes) {
                            dialog.dismiss();
                        } else {
                            confirm_baby_details.setClickable(true);
                            confirm_baby_details.setAlpha(1);
                            System.out.println(result.data);
                            Toast.makeText(CreateQuestionPostActivity.this, result.data.optString("msg"), Toast.LENGTH_LONG).show();
                        }
                    }, e -> {
                        e.printStackTrace();
                        appController.onUniversalError(e, null);
                        confirm_baby_details.setClickable(true);
                        confirm_baby_details.setAlpha(1);
                    });
                    // Confirm is disabled while the request is running; both failure paths enable
                    // it again, and success dismisses the dialog without posting the question.
                    confirm_baby_details.setClickable(false);
                    confirm_baby_details.setAlpha(0.3f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            layout.findViewById(R.id.close_dialog).setOnClickListener(view -> dialog.dismiss());
            // Confirm starts disabled until checkValues sees the mother's birthday.
            confirm_baby_details.setClickable(false);
            confirm_baby_details.setAlpha(0.3f);
        });
    }

    /**
     * Without images, the post is sent directly. Otherwise it gets a token, builds a Qiniu upload
     * manager with fixed timeouts in seconds, HTTPS and a fixed zone, clears uploadedFiles, and
     * creates one upload Completable per image. All finishing runs finalizePost; the first failure
     * stops the chain and re-enables the button.
     */
    private void uploadContent() {

        if (imageFiles.isEmpty()) {
            finalizePost();
        } else {
            getToken(() -> {
                Configuration config = new Configuration.Builder()
                        .connectTimeout(10)           // 链接超时
                        .useHttps(true)               // 是否使用https上传域名
                        .responseTimeout(60)          // 服务器响应超时
                        .zone(FixedZone.zone2)
                        .build();

                uploadManager = new UploadManager(config);
                uploadedFiles.clear();
                List<Completable> uploadMediaRxJava = new ArrayList<>();

                for (Pair<File, Uri> p : imageFiles) {
                    // Each object key is the MD5 of a random UUID plus ".jpg", and every file is
                    // sent as image/jpeg, including PNGs that were not resized.
                    uploadMediaRxJava.add(uploadFile(p.first, AppController.md5(UUID.randomUUID().toString()) + ".jpg", "image/jpeg"));
                }

                // concat subscribes to the uploads one after another, so each upload starts only
                // when the previous one completes, and uploadedFiles ends up in imageFiles order.
                uploadingDisposable = Completable.concat(uploadMediaRxJava).subscribe(() -> {
                    finalizePost();
                }, e -> {
                    e.printStackTrace();
                    uploadingDisposable = null;
                    endLoadingAnimation();
                });
            }, () -> endLoadingAnimation());
        }
        startLoadingAnimation();
    }

    /**
     * Builds the post body from the question flag, text, user id, optional address fields, referer
     * flag, a one-element plate array holding the label id, and the uploaded image list. On
     * success it sets RESULT_OK and leaves through onBackPressed; on failure it re-enables the
     * button. A JSON or parsing error before sending is caught and also re-enables the button.
     */
    private void finalizePost() {
        try {
            uploadingDisposable = null;
            JSONObject finalData = new JSONObject()
                    .put("isquestion", 1)
                    .put("content", ugc_content_edit_text.getText().toString())
                    .put("uid", AppController.uid);

            if (address != null) {

                // location holds "longitude,latitude". For an input like "a,b", "a" becomes
                // longitude and "b" latitude. A value without a comma makes location_info[1]
                // throw, and the catch aborts the post.
                String[] location_info = address.optString("location").split("[,]");
                finalData.put("city", address.optString("city"))
                        .put("citycode", address.opt("citycode").toString())
                        .put("address", address.opt("name").toString())
                        .put("longitude", location_info[0])
                        .put("latitude", location_info[1]);
            }

            if (fromMensCalendar) {
                finalData.put("referer", 1);
            }
            // selectedLabel is non-null here because the post button refuses to start without it.
            finalData.put("plate", new JSONArray()
                    .put(selectedLabel.opt("id").toString()));

            if (imageFiles.size() > 0) {
                JSONArray images = new JSONArray();

                // One entry per uploaded file: the public URL is built from the response's "key".
                // Width and height default to 512 and are replaced when mediaFileMetaData has a
                // recorded size for that same File.
                for (Pair<File, JSONObject> pair : uploadedFiles) {

                    JSONObject metaData = new JSONObject()
                            .put("file", "https://img.sample-app.example/" + pair.second.optString("key"))
                            .put("width", 512)
                            .put("height", 512);

                    JSONObject metaDataObjectHeight = mediaFileMetaData.get(pair.first);

                    if (metaDataObjectHeight != null) {
                        metaData.put("width", metaDataObjectHeight.getInt("width")).put("height", metaDataObjectHeight.getInt("height"));
                    }

                    images.put(metaData);
                }

                // The image list is sent as a JSON string, not as a nested array.
                finalData.put("images", images.toString());
            }

            appController.serverDataHandler.postJsonObjectCustomStatus("https://appapi.sample-app.example/apijson/ugc_add_content_v3", finalData).subscribe(result -> {
                Toast.makeText(CreateQuestionPostActivity.this, result.data.optString("msg"), Toast.LENGTH_LONG).show();

                if (result.succes) {
                    setResult(RESULT_OK);
                    onBackPressed();
                } else {
                    System.out.println(result.data);
                    endLoadingAnimation();
                }
            }, e -> {
                e.printStackTrace();
                endLoadingAnimation();
                appController.onUniversalError(e, null);
            });
        } catch (Exception e) {
            e.printStackTrace();
            endLoadingAnimation();
        }
    }

    /**
     * Width and height per File, filled by the thumbnail size loader or the resize step; entries
     * are not removed on delete.
     */
    private Map<File, JSONObject> mediaFileMetaData = new HashMap<>();
    /**
     * Polled by the upload's cancellation signal and set to true when an upload Completable is
     * disposed, so an in-flight transfer can stop.
     */
    boolean isCancelled = false;

    /**
     * Wraps one UploadManager.put call in a Completable. On success it appends the file and the
     * server response to uploadedFiles and then completes; otherwise it fails with the reported
     * error. The work is subscribed on an IO thread and observed on the main thread, so
     * finalizePost and the UI updates downstream run on the main thread.
     */
    private Completable uploadFile(File file, String key, String mimeType) {
        return Completable.create(emitter -> {
            uploadManager.put(file, key, token, (s, info, jsonObject) -> {
                if (info.isOK()) {
                    // The response JSON carries the "key" that finalizePost turns into the image
                    // URL.
                    System.out.println(jsonObject);
                    uploadedFiles.add(new Pair<>(file, jsonObject));
                    emitter.onComplete();
                } else {
                    emitter.onError(new RuntimeException(info.error));
                }
            }, new UploadOptions(null, mimeType, false, (s, v) -> {
                // progress

                System.out.println(s + " " + v);
            }, () -> {
                // cancellation signal

                return isCancelled;
            }));
        }).doOnDispose(() -> {
            isCancelled = true;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Pairs of source File and upload response, in upload order; uploadContent clears this list at
     * the start of each run.
     */
    private List<Pair<File, JSONObject>> uploadedFiles = new ArrayList<>();
    /**
     * Subscription to the running upload chain; it is set to null on failure and when finalizePost
     * begins.
     */
    private Disposable uploadingDisposable;
    private boolean fromMensCalendar;
}
