/*
 * Builds the screen where a user writes a review for one order, passed as JSON in the "data"
 * extra. The user gives a star rating and text and may attach either up to six images, from the
 * gallery or camera, or one video, never both. Each attachment becomes a card in a flex layout,
 * and tapping a card opens a bottom-sheet preview: an image pager with delete, or a video player
 * with a seek bar. On submit the text and rating are checked and an upload token is fetched into
 * the token field. Each file is then uploaded with Qiniu's UploadManager, collecting server
 * responses in uploadedFiles. finalizePost then posts the review, adding width and height from
 * mediaFileNameToMetaDataMap, and opens the home screen.
 */
package com.bririvia.caihongyuer.UI.UGCProductReview;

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
import android.text.Editable;
import android.text.TextWatcher;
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
import com.idlestar.ratingstar.RatingStarView;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.UI.SharedViews.CustomSeekBar;
import com.bririvia.caihongyuer.UI.UGC.UgcCameraActivity;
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

public class CreateUGCProductReviewActivity extends AppCompatActivity {
    /**
     * Application object used throughout for dp-to-pixel conversion, image and thumbnail loaders,
     * file helpers and the token-authenticated network calls.
     */
    private AppController appController;
    /**
     * Add button taken as the first child of the flex layout at inflation; insert paths remove and
     * re-add it so it stays the last child, and it is hidden at six images or once a video is
     * attached.
     */
    private View addMoreImages;
    /**
     * Created lazily on the first openAttachSomethingBottomSheet call; null until then, which is
     * why onBackPressed and onActivityResult check it.
     */
    private BottomSheetBehavior attachSomethingBottomSheet;
    private FlexboxLayout product_review_media_items_flex_layout ;
    private UploadManager uploadManager;
    private String token;
    /**
     * Side length in pixels of each square image card, computed once in onCreate from the screen
     * width.
     */
    private int mediaItemDimen;
    private TextureVideoView previewVideoView;
    /**
     * Used both as end margin and bottom margin, so cards are spaced equally across and down.
     */
    private int mediaItemEndBottomMargins;
    /**
     * The single attached video as file and Uri; while it is non-null, camera and gallery images
     * are refused and uploads take the video path.
     */
    private Pair<File,Uri> videoFile;
    private TextView current_image_pos;
    /**
     * Attached images in display order; card order, preview pager positions and upload order all
     * follow this list, and the picker limit plus add-button visibility keep it at six or fewer.
     */
    private List<Pair<File,Uri>> imageFiles= new ArrayList<>();
    private ViewPager image_preview_view_pager;
    private BottomSheetBehavior imagePreviewBottomSheet;
    /**
     * Subscription to the running upload chain; set to null when finalizePost starts or an upload
     * fails.
     */
    private Disposable uploadingDisposable;
    private BottomSheetBehavior delete_media_bottom_sheet;
    private ImageView video_view_thumbnail;
    private CustomSeekBar seekBar;
    private ImageView play_video_icon;
    private BottomSheetBehavior videoPreviewBottomSheet;
    /**
     * Order data from the intent; supplies product name, quantity, image URL and the "id" sent as
     * vaccineOrderId.
     */
    private JSONObject orderJson;
    private RatingStarView product_ratings_view;
     private View create_product_review;
    /**
     * Once-a-second subscription that moves the seek bar during playback; disposed on reset or
     * when a new tracker starts, which also rebinds the seek handler.
     */
    private Disposable uiUpDateDisposable;
    /**
     * Millisecond position to seek to after the next prepare; set by a seek made while no tracker
     * is running and cleared once applied.
     */
    private Integer continuePos;
    private EditText ugc_content_edit_text;
    /**
     * File name (also the card tag) mapped to a JSON with width and height, plus duration for
     * video; loaders fill it asynchronously and finalizePost reads it when building the request.
     */
    private   Map<String, JSONObject> mediaFileNameToMetaDataMap = new HashMap<>();

    /**
     * Any exception here, such as a missing "data" extra or unparsable order JSON, is caught and
     * the screen closes itself through onBackPressed.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_ugc_product_review);
        try {
           orderJson = new JSONObject(getIntent().getExtras().getString("data"));
            appController = (AppController) getApplication();
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            product_review_media_items_flex_layout = (FlexboxLayout) findViewById(R.id.product_review_media_items_flex_layout );
            // Relies on the layout declaring the add button as the first child of the flex layout.
            addMoreImages = product_review_media_items_flex_layout.getChildAt(0);
            addMoreImages.setOnClickListener(v -> openAttachSomethingBottomSheet());
            create_product_review = findViewById(R.id.create_product_review);
            create_product_review_text = findViewById(R.id.create_product_review_text);
            create_product_review_spinner = (ProgressWheel)findViewById(R.id.create_product_review_spinner);
            // Usable width is the screen width minus 30dp and 25dp of horizontal padding.
            int availableWidth = DimensionManager.getScreenWidth(this) - (appController.returnPixelFromDPI(30) + appController.returnPixelFromDPI(25));
            mediaItemEndBottomMargins = appController.returnPixelFromDPI(10);
            ugc_content_edit_text = (EditText)findViewById(R.id.ugc_content_edit_text);
    // Wide screens get fixed 100dp cards with 10dp gaps; otherwise three per row. Example at 3px
    // per dp on a 1080px screen: available 1080-165=915, below 1110, so item 305, margin 24, card
    // 281, and 3*(281+24)=915 fills the row.
    if(availableWidth >appController.returnPixelFromDPI(370)){
                mediaItemDimen =appController.returnPixelFromDPI(100) ;
                mediaItemEndBottomMargins = appController.returnPixelFromDPI(10);
            }else{
                int itemDimen = availableWidth/3;
                mediaItemEndBottomMargins = appController.returnPixelFromDPI(8);
       mediaItemDimen = itemDimen - mediaItemEndBottomMargins;
            }



            // Gives the add button the same size and margins as the cards so it lines up with them
            // in the flex rows.
            FlexboxLayout.LayoutParams params = (FlexboxLayout.LayoutParams)addMoreImages.getLayoutParams();
            params.height = mediaItemDimen;
            params.width = mediaItemDimen;
            params.setMarginEnd(mediaItemEndBottomMargins);
            params.bottomMargin = mediaItemEndBottomMargins;
            addMoreImages.setLayoutParams(params);
            // Location permission is requested here when location updates cannot be obtained;
            // onRequestPermissionsResult only scans the grant results.
            if(!appController.gpsLocationResolver.checkIfCanGetLocationUpdates(this))
                appController.gpsLocationResolver.requestPermissions(this,REQUEST_LOCATION_PERMISSION);


            ugc_content_edit_text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {}

            });

          View order_item_in_parent_view = findViewById(R.id.product_info_layout  );

            product_ratings_view = (RatingStarView)findViewById(R.id.product_ratings_view);
            appController.setTextOnTextView(order_item_in_parent_view,R.id.productName,orderJson.optString("productName"));

            // Quantity label; for quantity 2 and num 5 it reads "数量：2（每套包含5针）", and when num is
            // absent or 0 the bracketed part is left off.
            appController.setTextOnTextView(order_item_in_parent_view,R.id.order_num_and_quantity,"数量："+orderJson.opt("quantity")+ ((orderJson.optInt("num",0)>0)?"（每套包含"+orderJson.optInt("num") +"针）":""));
           appController.imageLoader.downloadCustomURL(orderJson.optString("imageUrl"), (ImageView)order_item_in_parent_view.findViewById(R.id.product_face),appController.returnPixelFromDPI(80),appController.returnPixelFromDPI(80));


            // Falls back to the bundled default drawable when imageUrl is not a non-empty string.
            if(orderJson.opt("imageUrl") instanceof String && orderJson.optString("imageUrl").length()>0){

                    appController.imageLoader.downloadCustomURL(orderJson.optString("imageUrl"), (ImageView) order_item_in_parent_view.findViewById(R.id.product_face), appController.returnPixelFromDPI(80), appController.returnPixelFromDPI(80));
            }else{
                    ((ImageView)order_item_in_parent_view.findViewById(R.id.product_face)).setImageResource(R.drawable.product_default);
            }
            // Rating is checked first, then the text; the text is trimmed for the check only, so
            // whitespace-only input is rejected but the submitted content keeps its spaces.
            create_product_review.setOnClickListener(v -> {
   try {

       if (product_ratings_view.getRating() == 0) {
           Toast.makeText(this, "请选择综合评分", Toast.LENGTH_LONG).show();
       }else if (ugc_content_edit_text.getText().toString().trim().isEmpty()) {
           Toast.makeText(this, "请填写评论内容", Toast.LENGTH_LONG).show();
       }else{
           startUploadingContent();
       }
   }catch(Exception ex){
       ex.printStackTrace();
   }
            });



        }catch (Exception e){
            e.printStackTrace();
            onBackPressed();
        }


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Stops at the first denied result and takes no further action either way.
        for (int result : grantResults)
        {
            if (result != PackageManager.PERMISSION_GRANTED)
            {
                break;
            }
        }
    }

    /**
     * Request code for UgcCameraActivity, matched in onActivityResult.
     */
    public static final int OPEN_CAMERA = 40;

    /**
     * Request code passed to the location permission request in onCreate.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 60;


    /**
     * Runs the action on the UI thread when storage and camera permissions are already granted or
     * the API level is below 23; otherwise it only requests storage, camera and audio, and the
     * action does not run, so the user has to tap again after granting.
     */
    protected void requestPermission( Runnable runnable )
    {
        if( Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission( this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED || (ContextCompat.checkSelfPermission( this, android.Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission( this, android.Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED)) )
        {
            requestPermissions( new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO }, 0 );
        }
        else
        {
            runOnUiThread( runnable );
        }
    }

    /**
     * Restricts the gallery picker to JPEG and PNG images.
     */
    private void attachImage()
    {
        Set<MimeType> mimeTypes = new HashSet<>();

        mimeTypes.add( MimeType.JPEG );
        mimeTypes.add( MimeType.PNG );

        attach( mimeTypes, ATTACH_IMAGE );
    }

    /**
     * Request code for the gallery picker, matched in onActivityResult.
     */
    public static final int ATTACH_IMAGE = 30;
    private void attach(Set<MimeType> mimeTypes, int attachType)
    {
        requestPermission(() -> {

            // maxSelectable is the remaining slot count: with 4 images attached the picker allows
            // 2. The sheet never opens at six, so the limit is at least 1 here.
            Matisse.from(this).choose(mimeTypes).countable(true).maxSelectable(6-imageFiles.size()).theme(R.style.Matisse_Zhihu).restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED).thumbnailScale(0.85f).imageEngine(new GlideEngine()).forResult(attachType);

        });

    }


    /**
     * Routes camera and gallery results into the media lists. Results other than RESULT_OK are
     * ignored, and the attach sheet is collapsed after every result, including a cancel.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
try {


    if (resultCode == RESULT_OK) {

        if (requestCode==OPEN_CAMERA){
            // is_image defaults to true when the camera result does not say, so an unmarked result
            // is treated as an image.
            boolean is_image = data.getBooleanExtra("is_image",true);
            File file = (File)data.getSerializableExtra("file");
            Uri uri = data.getData();
            if(is_image){

                // Camera images are taken only while no video is attached; the add button stays
                // visible below six images.
                if(videoFile==null) {
              addImage(file,uri);
                addMoreImages.setVisibility((imageFiles.size()<6)?View.VISIBLE:View.GONE);
                }
            }else{
                // A camera video is taken only when no images are attached, keeping the two media
                // kinds exclusive.
                if(imageFiles.isEmpty())
                addVideo(file,uri);
            }

        }else{



        if (requestCode == ATTACH_IMAGE )
        {
            // Gallery picks are dropped entirely when a video is attached.
            if(videoFile==null)
           onImagesAttached(Matisse.obtainResult(data));

        }
    }
    }

if(attachSomethingBottomSheet !=null)
    attachSomethingBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
}catch(Exception e){
    e.printStackTrace();
}
    }


    /**
     * Opens the attach sheet, creating and wiring its behavior on the first call only; does
     * nothing once six images are attached.
     */
    private void openAttachSomethingBottomSheet(){
        if(imageFiles.size()>=6) return;
        if(attachSomethingBottomSheet == null){
            View attach_something_ugc_bottom_sheet = findViewById(R.id.attach_something_ugc_bottom_sheet);
            attachSomethingBottomSheet = BottomSheetBehavior.from(attach_something_ugc_bottom_sheet);
            // Tapping the dimmed area around the content collapses the sheet; the inner view's
            // empty listener below consumes taps so touching the content does not.
            attach_something_ugc_bottom_sheet.setOnClickListener(v -> {
                attachSomethingBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });
            attach_something_ugc_bottom_sheet.findViewById(R.id.attach_something_ugc_bottom_sheet_view).setOnClickListener(v -> {

            });

            attach_something_ugc_bottom_sheet.findViewById(R.id.open_camera).setOnClickListener(v -> {

                Bundle bundle = new Bundle();
                // Asks the camera screen for photo mode only.
                bundle.putBoolean("support_video",false);

appController.openActivityForResult(this, UgcCameraActivity.class,OPEN_CAMERA,bundle);

            });
            attach_something_ugc_bottom_sheet.findViewById(R.id.cancel).setOnClickListener(v -> {
                attachSomethingBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });

            attach_something_ugc_bottom_sheet.findViewById(R.id.open_gallery).setOnClickListener(v -> {
                attachImage();

            });



        }
        attachSomethingBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }


/**
 * Hiding the add button means nothing more can be attached after the video card is added.
 */
private void addVideo(File file,Uri uri){
    videoFile = new Pair<>(file,uri);
    addMoreImages.setVisibility(View.GONE);
    createAndAddMediaView(file,uri,true);
}

    /**
     * The add button is removed before the new card is added and re-added after it, so the button
     * stays last in the flex layout.
     */
    private void addImage(File file,Uri uri){

    imageFiles.add(new Pair<>(file,uri));
      product_review_media_items_flex_layout.removeView(addMoreImages);
    createAndAddMediaView(file,uri,false);

    product_review_media_items_flex_layout.addView(addMoreImages);



}

/**
 * Matches by File equality, so the same path picked twice counts as a duplicate.
 */
private boolean imageFileAlreadyExists(File f ){
        for(Pair<File,Uri> imageFile : imageFiles){
            if(imageFile.first.equals(f)){
                return  true;
            }
        }
    return false ;
}

    /**
     * Converts picked Uris to files, skips ones already attached and adds a card for each new one.
     * Then it hands only the new ones to processAddedImages for downscaling.
     */
    private void onImagesAttached(List<Uri> results0){

        product_review_media_items_flex_layout.removeView(addMoreImages);
     List<Pair<File,Uri>> newFiles = new ArrayList<>();
        for(Uri result : results0){
            File file = appController.uriToFile(this,result);
            // Because imageFiles grows inside this loop, a file repeated within the same pick is
            // also skipped.
            if(imageFileAlreadyExists(file) ){
                continue;
            }
           Pair<File,Uri> fileUriPair =  new Pair<>(file,result);
imageFiles.add(fileUriPair);
newFiles.add(fileUriPair);
            createAndAddMediaView(file,result,false);
        }

        product_review_media_items_flex_layout.addView(addMoreImages);

        // Evaluated after all new cards are in, e.g. 4 attached plus 2 picked hides the button.
        addMoreImages.setVisibility((imageFiles.size()>=6)?View.GONE:View.VISIBLE);
        if(newFiles.size()>0){
            processAddedImages(newFiles);
        }


    }

    /**
     * Runs on an IO thread. Images wider than 1000px are resized through getResizedBitmap, written
     * as quality-100 JPEG to a temporary file, and their imageFiles entry is replaced on the UI
     * thread so the upload sends the smaller file. An 800px-wide image is left as is.
     */
    private void processAddedImages(List<Pair<File,Uri>> files){
        Completable.fromAction(() -> {
            for (Pair<File,Uri> pair : files) {

                try {

                    // decodeFile gives null for an undecodable file; the getWidth call then
                    // throws, the outer catch takes it and only that file is skipped.
                    Bitmap bitmap = BitmapFactory.decodeFile(pair.first.getAbsolutePath());
                    if(bitmap.getWidth()>1000) {
                        File temp = appController.appFileManager.createTemporarlyFile(pair.first.getName());
                        try (FileOutputStream out = new FileOutputStream(temp)) {
                       Bitmap bitmap2 = appController.getResizedBitmap(bitmap, 1000);
                            bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        int width2 = bitmap2.getWidth();
                        int height2 = bitmap2.getHeight();
                        runOnUiThread(() -> {
                        try {
                        // indexOf uses Pair equality with the original entry; if the user deleted
                        // the image meanwhile it is -1, the exception is caught and the
                        // replacement is skipped.
                        int index = imageFiles.indexOf(pair);
                        if(index==-1) throw new RuntimeException("Invalid pair index ");
                          imageFiles.set(index,new Pair<>(temp,Uri.fromFile(temp))) ;
                    // Stores the resized dimensions under the original file's name;
                    // loadImageDimensions in createAndAddMediaView writes the same key, and
                    // whichever write lands last is kept.
                    mediaFileNameToMetaDataMap.put(pair.first.getName(),new JSONObject().put("width",width2).put("height",height2));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        });

                    // The posted runnable uses only the captured width2 and height2 ints, not the
                    // bitmap, so recycling here does not affect it.
                    bitmap2.recycle();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    bitmap.recycle();


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).subscribeOn(Schedulers.io()).subscribe(() -> {

        },Throwable::printStackTrace);
    }

    /**
     * Builds a rounded card sized mediaItemDimen square (video cards are 50dp wider) and tags it
     * with the file name. The tag lets the delete flow find the card, and the metadata map uses
     * the same name as its key.
     */
    private void createAndAddMediaView(File file,Uri uri,boolean isVideo){
    int w = mediaItemDimen;
    if(isVideo) w+=appController.returnPixelFromDPI(50);
    CardView cardView = new CardView(this);
    cardView.setElevation(0f);
    cardView.setRadius(appController.returnPixelFromDPI(5));

        cardView.setTag(file.getName());
    // The image index is looked up by name at click time, not captured at creation, so it stays
    // correct after earlier images are deleted.
    cardView.setOnClickListener(v -> {
       try {
           if (!isVideo) {
               int pos = 0;
               for (int i = 0; i < imageFiles.size(); i++) {
                   if (imageFiles.get(i).first.getName().equals(file.getName())) {
                       pos = i;
                       break;
                   }
               }
               openPhoto(pos);
           }else{
               openVideo();
           }
       }catch(Exception e){
           e.printStackTrace();
       }
    });

    ImageView imageView = new ImageView(this);
    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    cardView.addView(imageView,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(w,w);

    params.setMarginEnd(mediaItemEndBottomMargins);
    params.bottomMargin=mediaItemEndBottomMargins;
    product_review_media_items_flex_layout.addView(cardView,params);
    if(isVideo){

        // The thumbnail loader also reports the video's metadata, which finalizePost reads for
        // width, height and duration.
        appController.mediaImageLoader.loadLocalVideoThumbnail(uri,imageView,w,cardView,metadata -> {

          JSONObject previous = mediaFileNameToMetaDataMap.put(file.getName(),metadata);
        });
        // Centered 40dp play icon drawn over the video thumbnail.
        ImageView play_video_icon_ = new ImageView(this);

        play_video_icon_.setImageResource(R.drawable.ic_play_ugc_video);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(appController.returnPixelFromDPI(40),appController.returnPixelFromDPI(40));
        frameLayoutParams.gravity = Gravity.CENTER;
        cardView.addView(play_video_icon_,frameLayoutParams);

    }else{
        appController.imageLoader.loadLocalUriImageUsingPicasso(imageView,uri,w,w);
        // Records the image's dimensions under its file name for the submitted imgList entry.
        appController.imageLoader.loadImageDimensions(file,(width, height) -> {
            mediaFileNameToMetaDataMap.put(file.getName(),new JSONObject().put("width",width).put("height",height));
        });
    }
}


    @Override
    public void onDestroy() {
        super.onDestroy();
    // Stops playback and disposes the seek-bar ticker so nothing keeps running after the screen is
    // gone.
    resetVideoView();
    }

    /**
     * Back closes the topmost open sheet first, checking delete, image preview, video preview,
     * then attach. Only when all are collapsed does it leave the screen with the slide animation.
     */
    @Override
    public void onBackPressed() {
    if(delete_media_bottom_sheet!=null && delete_media_bottom_sheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
        delete_media_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        return;
    }

    if(imagePreviewBottomSheet!=null  && imagePreviewBottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return;
        }

        if(videoPreviewBottomSheet!=null  && videoPreviewBottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            videoPreviewBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return;
        }

    if(attachSomethingBottomSheet!=null  && attachSomethingBottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            attachSomethingBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return;
        }


    super.onBackPressed();
    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

/**
 * Rebuilds the pager adapter over imageFiles; it is called on each open and after each deletion
 * because pages index straight into that list. Each page decodes its image scaled to the screen
 * width and the screen height minus 100dp.
 */
private void refreshImagePreviewViewPager(){

    int width = DimensionManager.getScreenWidth(this);
    int height = DimensionManager.getScreenHeight(this)-appController.returnPixelFromDPI(100);
    image_preview_view_pager.setAdapter(new PagerAdapter() {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image_preview_item_p = (ImageView) LayoutInflater.from(CreateUGCProductReviewActivity.this)
                    .inflate(R.layout.image_preview_item, null);

            try {
                appController.setScaledBitmapFromUri(imageFiles.get(position).second,width,height, image_preview_item_p);
            } catch (Exception e) {
                e.printStackTrace();
            }

            container.addView(image_preview_item_p);
            return image_preview_item_p;
        }

        @Override
        public int getCount() {
            return imageFiles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the ImageViews themselves, so identity comparison is enough.
            return view == object;
        }
    });
}


    /**
     * Sets up the image preview sheet on first use, then shows the image at pos with a
     * "position/total" label, e.g. pos 1 of three images shows "2/3".
     */
    private void openPhoto(int pos ){

        if(imagePreviewBottomSheet == null ){


            View image_preview_bottom_sheet = findViewById(R.id.image_preview_bottom_sheet);
            imagePreviewBottomSheet = BottomSheetBehavior.from(image_preview_bottom_sheet);
            image_preview_view_pager = (ViewPager) image_preview_bottom_sheet.findViewById(R.id.image_preview_view_pager);
            // Empty listener consumes taps so they do not fall through to views behind the sheet.
            image_preview_bottom_sheet.setOnClickListener(v -> {

            });
            current_image_pos = ((TextView) image_preview_bottom_sheet.findViewById(R.id.current_image_pos));
            image_preview_bottom_sheet.findViewById(R.id.cancel).setOnClickListener(v -> {
                imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });
            image_preview_bottom_sheet.findViewById(R.id.delete_image).setOnClickListener(v -> {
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

                    try {
                        // Keeps the counter label in step with swipes, using the same 1-based
                        // format as openPhoto.
                        String text = (position + 1) + "/" + imageFiles.size();
                        current_image_pos.setText(text);
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // A drag is forced back to expanded so the sheet cannot be swiped away, and collapsing
            // clears the adapter so its pages are destroyed.
            imagePreviewBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
        imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    } else {

        if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
            image_preview_view_pager.setAdapter(null);
        }
    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
        }

    refreshImagePreviewViewPager();
    image_preview_view_pager.setCurrentItem(pos);

        String text = (pos + 1) + "/" + imageFiles.size();
        current_image_pos.setText(text);
        imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

    }


    /**
     * Sets up the confirm sheet on first use; confirming deletes the image currently shown in the
     * preview pager, so it relies on that pager being open.
     */
    private void openDeleteMediaBottomSheet(){
        if(delete_media_bottom_sheet==null){

            View delete_image_bottom_sheet = findViewById(R.id.delete_media_bottom_sheet);
            delete_media_bottom_sheet = BottomSheetBehavior.from(delete_image_bottom_sheet);
            delete_image_bottom_sheet.findViewById(R.id.delete_image_bottom_sheet_view).setOnClickListener(v -> {

            });
            delete_image_bottom_sheet.findViewById(R.id.cancel).setOnClickListener(v -> {
                delete_media_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });
            delete_image_bottom_sheet.setOnClickListener(v -> {
                delete_media_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });
            delete_image_bottom_sheet.findViewById(R.id.confirm_delete).setOnClickListener(v -> {
try {

    delete_media_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

    int currentImage = image_preview_view_pager.getCurrentItem();


    // The file name is read before removal because it is the tag that identifies the matching
    // card.
    String fileName = imageFiles.get(currentImage).first.getName();

    for (int i = 0; i < product_review_media_items_flex_layout.getChildCount(); i++) {
        View currentView = product_review_media_items_flex_layout.getChildAt(i);
        if (currentView.getTag() != null && currentView.getTag().toString().equals(fileName)) {
            product_review_media_items_flex_layout.removeView(currentView);
            break;
        }
    }
    // The list entry is removed after the card so the card search can still use its name.
    imageFiles.remove(currentImage);


    // Example: with three images, deleting index 2 leaves two, so the shown index becomes 1 and
    // the label reads "2/2". Deleting the only image gives -1 and a label of "0/0" while the
    // preview sheet collapses.
    if (currentImage >= imageFiles.size()) {
        currentImage -= 1;
    }



    if (imageFiles.isEmpty() ) {


        image_preview_view_pager.setAdapter(null);
        imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
    } else {
        refreshImagePreviewViewPager();
        image_preview_view_pager.setCurrentItem(currentImage);
    }


    String text = (currentImage + 1) + "/" + imageFiles.size();
    current_image_pos.setText(text);
    // Deleting below six brings the add button back.
    addMoreImages.setVisibility((imageFiles.size()>=6)?View.GONE:View.VISIBLE);


}catch(Exception e){
    e.printStackTrace();
}
            });
            delete_media_bottom_sheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Blocks swipe-to-dismiss in the same way as the image preview sheet.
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
     * Sets up the video preview sheet on first use. The first play tap sets the URI; the prepared
     * listener then starts playback, applies any saved position and starts the seek-bar tracker.
     * Later taps toggle pause and resume.
     */
    private void openVideo(){


        if(videoPreviewBottomSheet==null){

            View video_preview_bottom_sheet = findViewById(R.id.video_preview_bottom_sheet);

            play_video_icon = (ImageView)video_preview_bottom_sheet.findViewById(R.id.play_video_icon);
            videoPreviewBottomSheet = BottomSheetBehavior.from(video_preview_bottom_sheet);
            previewVideoView = (TextureVideoView)video_preview_bottom_sheet.findViewById(R.id.video_view);

            video_view_thumbnail=(ImageView) video_preview_bottom_sheet.findViewById(R.id.video_view_thumbnail);

            video_preview_bottom_sheet.findViewById(R.id.cancel).setOnClickListener(v -> {
              try{
                  videoPreviewBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
              }catch(Exception e){
                  e.printStackTrace();
              }
            });

            seekBar = new CustomSeekBar(this,
                    video_preview_bottom_sheet.findViewById(R.id.playback_seekbar_layout),
                    video_preview_bottom_sheet.findViewById(R.id.playback_seekbar_layout_container), R.color.colorAccent, R.color.colorAccent);
            TextView video_duration = (TextView)video_preview_bottom_sheet.findViewById(R.id.video_duration);

            previewVideoView.setOnPreparedListener(mediaPlayer -> {
try{
    previewVideoView.start();

    // A position saved by a seek made after the tracker was disposed is applied once the new
    // preparation is ready.
    if(continuePos!=null){
        previewVideoView.seekTo(continuePos);
        continuePos=null;
    }

    // a non-null tag marks the video as prepared
    previewVideoView.setTag("");
    play_video_icon.setImageResource(R.drawable.ic_pause);
    video_view_thumbnail.setVisibility(View.INVISIBLE);
    addPlayingTrackerDisposable(mediaPlayer,video_duration );

}
catch(Exception e){
    e.printStackTrace();
}
            });
            // The tag stays set after completion, so the next tap calls start() instead of
            // preparing the video again.
            previewVideoView.setOnCompletionListener(mediaPlayer -> {
                play_video_icon.setImageResource(R.drawable.ic_play_video);
                video_view_thumbnail.setVisibility(View.INVISIBLE);

            });

            play_video_icon = (ImageView) video_preview_bottom_sheet.findViewById(R.id.play_video_icon);
            play_video_icon.setOnClickListener(v -> {
                // A null tag means the video is not yet prepared, so the tap loads the URI and the
                // prepared listener does the rest.
                if(previewVideoView.getTag()==null){
                    previewVideoView.setVideoURI(videoFile.second);
                }else {
                    if (previewVideoView.isPlaying()) {
                        previewVideoView.pause();
                        play_video_icon.setImageResource(R.drawable.ic_play_video);
                        video_view_thumbnail.setVisibility(View.VISIBLE);
                    } else {
                        previewVideoView.start();
                        play_video_icon.setImageResource(R.drawable.ic_pause);
                        video_view_thumbnail.setVisibility(View.INVISIBLE);

                    }

                }
            });

            // Collapsing fully resets the player; expanding before preparation shows a screen-wide
            // thumbnail until playback starts.
            videoPreviewBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if(newState ==BottomSheetBehavior.STATE_COLLAPSED ){
                        resetVideoView();
                    }else{
                       try {
                           if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                               if (previewVideoView.getTag() == null) {

                                   video_view_thumbnail.setVisibility(View.VISIBLE);
                                   appController.mediaImageLoader.loadLocalVideoThumbnail(videoFile.second,video_view_thumbnail,DimensionManager.getScreenWidth(CreateUGCProductReviewActivity.this));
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
        videoPreviewBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        // One second after opening, the play tap is simulated automatically, but only if the sheet
        // is still expanded by then.
        new Handler().postDelayed(() -> {
            if(videoPreviewBottomSheet.getState()==BottomSheetBehavior.STATE_EXPANDED){
                play_video_icon.callOnClick();

            }
        },1000);

    }


    /**
     * Stops playback, clears the URI, disposes the ticker and clears the tag so the next play tap
     * prepares the video again. The tag is cleared outside the try so it resets even if an earlier
     * step throws.
     */
    private void resetVideoView(){

        if(previewVideoView!=null) {
            try {

                play_video_icon.setImageResource(R.drawable.ic_play_video);
                previewVideoView.stopPlayback();
                previewVideoView.setVideoURI(null);
                // Disposing also runs the ticker's doOnDispose, which rebinds the seek bar so a
                // later seek saves the position and prepares the video again.
                if (uiUpDateDisposable != null) uiUpDateDisposable.dispose();
            } catch (Exception e ){
                e.printStackTrace();
            }
            previewVideoView.setTag(null);
        }
    }



    /**
     * Binds the seek bar and duration label to the prepared player. Progress is a fraction of the
     * duration, e.g. 15000ms into a 60000ms video gives 0.25.
     */
    private void addPlayingTrackerDisposable(MediaPlayer mediaPlayer, TextView video_duration){
        try {

          float   maxProgress = mediaPlayer.getDuration();
            // The old ticker must be disposed before the live seek handler is set below, because
            // its doOnDispose replaces the seek handler and would otherwise overwrite the new one.
            if(uiUpDateDisposable !=null) uiUpDateDisposable.dispose();

            seekBar.setProgress(mediaPlayer.getCurrentPosition() /maxProgress);

            video_duration.setText(appController.getTime(mediaPlayer.getCurrentPosition())+" / "+appController.getTime((long)maxProgress));

            // A seek while prepared pauses, jumps to the chosen millisecond and resumes, then
            // refreshes the label and shows the pause icon.
            seekBar.onSeekBarSeeked(seek_seek_duration -> {
                try {
                    mediaPlayer.pause();
                    mediaPlayer.seekTo(seek_seek_duration.intValue());
                    mediaPlayer.start();
                    video_duration.setText(appController.getTime(mediaPlayer.getCurrentPosition()) + " / " + appController.getTime((long) maxProgress));
                    play_video_icon.setImageResource(R.drawable.ic_pause);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                return true;
            },maxProgress);
            if(uiUpDateDisposable !=null) uiUpDateDisposable.dispose();


            // Ticks every second on the main thread and updates the bar and label only while the
            // player is playing.
            uiUpDateDisposable =  Observable.interval(1000, 1000, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnDispose(() -> {
                // After disposal the player may be stopped, so a seek then saves the position in
                // continuePos and loads the video again; the prepared listener seeks there.
                seekBar.onSeekBarSeeked(integer -> {
                    continuePos = integer;
                    previewVideoView.setVideoURI(videoFile.second );
                    return true;
                },maxProgress);
            }).subscribe(aLong -> {
                try {
                    if (mediaPlayer.isPlaying()) {
                        seekBar.setProgress(mediaPlayer.getCurrentPosition()  / maxProgress);
                        video_duration.setText(appController.getTime(mediaPlayer.getCurrentPosition()) + " / " + appController.getTime((long) maxProgress));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, Throwable::printStackTrace);
        } catch (Exception ex) {

            ex.printStackTrace();

        }
    }

    /**
     * Submit button label, hidden while the spinner runs.
     */
    private View create_product_review_text;



    /**
     * Spinner shown in place of the submit label during upload and posting.
     */
    private ProgressWheel create_product_review_spinner;

/**
 * Fetches an upload token from the image or the video endpoint, chosen by whether a video is
 * attached. On success it stores the token field and runs onSuccess; a server failure shows its
 * "msg" in a toast, and every failure path runs onFailure.
 */
private void getToken(Runnable onSuccess, Runnable onFailure){
     String key ="https://test-api.reviews.example/common/review"+((videoFile==null)?"/file/imgUpToken":"/file/videoUpToken");
     try{
         appController.getTokenUserAction(key,new JSONObject(),apiResultStatus -> {

             if(apiResultStatus.succes){
                 token = apiResultStatus.data.getJSONObject("data").getString("token");
                 onSuccess.run();
             }else{
                 System.out.println(apiResultStatus.data);
                 Toast.makeText(this, apiResultStatus.data.optString("msg"), Toast.LENGTH_LONG).show();
                 onFailure.run();
             }

         },throwable->{
             onFailure.run();
         });

     }catch (Exception e ){
         e.printStackTrace();
         onFailure.run();
     }


}

    /**
     * Making the button unclickable while the spinner shows prevents a second submission during
     * upload.
     */
    private void startLoadingAnimation() {
        create_product_review_text.setVisibility(View.INVISIBLE);
        create_product_review_spinner.setVisibility(View.VISIBLE);
        create_product_review_spinner.spin();
        create_product_review.setClickable(false);
    }

    /**
     * Restores the submit button; called on every failure path so the user can retry.
     */
    private void endLoadingAnimation() {
        create_product_review_text.setVisibility(View.VISIBLE);
        create_product_review_spinner.setVisibility(View.INVISIBLE);
        create_product_review_spinner.stopSpinning();
        create_product_review.setClickable(true);
    }

    /**
     * Returned by the upload cancellation signal; set to true when an upload chain is disposed.
     */
    boolean isCancelled = false;

    /**
     * Without media the review is posted directly. Otherwise a token is fetched first, because
     * uploadFile reads the token field, and then the files are uploaded before finalizePost runs.
     */
    private void startUploadingContent(){

     startLoadingAnimation();
         if (imageFiles.isEmpty()&&videoFile==null){

            finalizePost();
        }else {
            getToken(() -> {
                // HTTPS uploads with a 10-second connect timeout and a 60-second response timeout
                // against fixed zone 2.
                Configuration config = new Configuration.Builder().connectTimeout(10).useHttps(true).responseTimeout(60).zone(FixedZone.zone2).build();

                uploadManager = new UploadManager(config);
                // A new attempt uploads every file again, so the keys of an earlier one go.
                uploadedFiles.clear();


                Completable completable = null;
           if(videoFile==null) {
               List<Completable> completableList = new ArrayList<>();
               for (Pair<File, Uri> pair : imageFiles) {
                   // Each file gets a random key made from the md5 of a fresh UUID plus the
                   // extension.
                   completableList.add(uploadFile(pair.first, AppController.md5(UUID.randomUUID().toString()) + ".jpg", "image/jpeg"));
               }

              // concat uploads the images one after another in list order, and the first failure
              // stops the rest and goes to the error handler.
              completable = Completable.concat(completableList);
           }else{
               completable = uploadFile(videoFile.first, AppController.md5(UUID.randomUUID().toString()) + ".mp4", "video/mp4");
           }

            uploadingDisposable = completable.subscribe(() -> {
                finalizePost();

            }, e -> {

               e.printStackTrace();
               uploadingDisposable = null;
                endLoadingAnimation();

            });
        },()->{
               endLoadingAnimation();
            });
        }


    }

    /**
     * Builds the review body with the order id, the untrimmed text and the star rating. Images go
     * in imgList as a JSON array; the video goes in "video" as that array serialized to a string.
     * Each entry carries the file URL built from the uploaded key plus width and height.
     */
    private void finalizePost(){
        try {
            uploadingDisposable = null;
            JSONObject jsonObject = new JSONObject().put("vaccineOrderId", orderJson.getInt("id"))
                    .put("content", ugc_content_edit_text.getText().toString())
                    .put("star", product_ratings_view.getRating());


            if (uploadedFiles.size() > 0) {

                if(videoFile==null) {
                    JSONArray files = new JSONArray();




                    for (Pair<File, JSONObject> pair : uploadedFiles) {
                        // Width and height start at 512 and are overwritten from the metadata
                        // recorded for the file.
                        JSONObject jsonObject2 = new JSONObject()
                                .put("file", "https://img.reviews.example/" + pair.second.optString("key"))
                                .put("width", 512)
                                .put("height", 512);
                        JSONObject metadata = mediaFileNameToMetaDataMap.get(pair.first.getName());
                        jsonObject2.put("width",metadata.getInt("width"));
                        jsonObject2.put("height",metadata.getInt("height"));
                        files.put(jsonObject2);

                    }
                    jsonObject.put("imgList",files);
                }else{
                    JSONArray files = new JSONArray();
                    for (Pair<File, JSONObject> pair : uploadedFiles) {
                        JSONObject jsonObject2 = new JSONObject()
                                .put("file", "https://video.reviews.example/" + pair.second.optString("key"))
                                .put("width", 512)
                                .put("height", 512)
                                .put("duration", 0);

                        // For video the metadata is optional; without it the 512x512 defaults and
                        // a duration of 0 are sent.
                        JSONObject metadata = mediaFileNameToMetaDataMap.get(pair.first.getName());

                       if(metadata!=null) { jsonObject2.put("width", metadata.getInt("width"));
                            jsonObject2.put("height", metadata.getInt("height")).put("duration", metadata.getInt("duration"));
                        }
                        files.put(jsonObject2);
                    }
                   jsonObject.put("video",files.toString());

                }
            }

            // On success it opens the home screen on the review tab and finishAffinity closes this
            // task's activities; on failure the toast and the restored button let the user submit
            // again.
            appController.postJsonTokenUserAction( "https://test-api.reviews.example/common/user/userComment/create" , jsonObject, apiResultStatus -> {

                if (apiResultStatus.succes) {

                    Bundle b = new Bundle();
                    b.putBoolean("openUGCReviewTab", true);

                    appController.openActivity(this, HomeActivity.class,  b );
                    finishAffinity();
                } else {

                    Toast.makeText(this, apiResultStatus.data.optString("msg"), Toast.LENGTH_LONG).show();
                    System.out.println(apiResultStatus.data);
                    endLoadingAnimation();
                }
            }, throwable -> {

                throwable.printStackTrace();

                endLoadingAnimation();

                appController.onUniversalError(throwable, null);
            });
        }catch (Exception E){
            E.printStackTrace();
            endLoadingAnimation();
        }
    }
    /**
     * Local file paired with the upload response JSON, whose "key" forms the submitted URL;
     * cleared at the start of each attempt and filled in upload order.
     */
    private List<Pair<File,JSONObject>> uploadedFiles = new ArrayList<>();


    /**
     * Wraps one UploadManager.put call. The completable completes after recording the file and
     * response, and fails with the upload's error text. Work is subscribed on IO and results are
     * observed on the main thread, so finalizePost and the error handler run there.
     */
    private Completable uploadFile(File file, String key,String mediaType)  {
        return Completable.create(emitter -> {
                    uploadManager.put(file, key, token,
                            (key2, info, res) -> {
                                if (info.isOK()) {

                                    System.out.println(res);

                                    uploadedFiles.add(new Pair(file, res));

                                    emitter.onComplete();

                                } else {


                                    emitter.onError(new RuntimeException(info.error));

                                }


                            }, new UploadOptions(null, mediaType, false, (key1, percent) -> {
                                System.out.println(key1 + " " + percent);
                            }, () -> {

                                // Polled by the uploader during the transfer; returning true asks
                                // it to stop.
                                return isCancelled;
                            })

                    );}).doOnDispose(()->{
            // Disposing the chain sets the flag that the cancellation signal above returns.
            isCancelled = true;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }


}
