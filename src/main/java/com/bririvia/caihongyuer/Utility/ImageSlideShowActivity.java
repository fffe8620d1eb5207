/*
 * Shows a list of JSON image descriptors as a swipeable, zoomable full-screen gallery and lets the
 * user save the visible image to the public Downloads directory. onCreate reads the intent extras
 * and takes one of two paths. It either copies a supplied "json" array into images and calls
 * initialise, or it chains page requests through loadMoreImages and the activity's onRefreshData
 * until enough pages are loaded, then calls initialise. Once the pager exists, the
 * MainActivityViewPager adapter fetches further pages itself as the user nears the end. Both
 * loaders share images and lastRequestedIndex, and the enter shared-element transition stays
 * postponed until an image or the loading screen is ready.
 */
package com.bririvia.caihongyuer.Utility;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;
import com.bririvia.caihongyuer.R;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageSlideShowActivity extends AppCompatActivity implements EndlessNetworkLoader {
    private    TextView slide_show_viewer_title;
    private ViewPager                                                          viewPager;
    /**
     * Maps each pager position to its PhotoView so the shared-element callback can hand the
     * currently shown image to the return transition.
     */
    private Map<Integer, View> transitionView = new HashMap<>();
    /**
     * Index of the page currently selected in the pager, updated in onPageSelected and used by the
     * download button, checkFile and the transition mapping.
     */
    private Integer           transitionIndex              = 0;
    /**
     * Its tag tracks animation state: "up" or "down" while an animation runs, and null when idle;
     * the animate methods read it to avoid starting the same direction twice.
     */
    private View top_part;
    private int top_part_height;
    ImageLoader imageLoader;
    private List<JSONObject> images   = new ArrayList<JSONObject>();
    /**
     * Index and size of the entry image, known only when the caller passed its dimensions;
     * instantiateItem uses them once to show the cached preview, then clears them.
     */
    private Integer currentImage,currentImageHeight,currentImageWidth;
    /**
     * Offset of the last page requested from the server; it moves by images_sent_amount per page
     * and is rolled back when a page fails.
     */
    private int lastRequestedIndex = 0;
    private View download_progress_view,load_more_spinner;
    private ProgressWheel spinner;
    private TextView spinner_textview;
    /**
     * When true, every entry is loaded from its own "url" field instead of through the image
     * loader's own lookups.
     */
    private boolean has_url = false;
    private AppController appController;
    /**
     * http_method 3 selects the plain endless request, and any other value selects the POST
     * variant; images_sent_amount is the page size used to advance offsets and to detect a full
     * page.
     */
    private int http_method,images_sent_amount;
    private File getDownloadDirectory;
    /**
     * When set, each item in a returned page is unwrapped to the nested object under this key
     * before it is added to images.
     */
    private String apiPath,image_data_field;
    private JSONObject requestJson;
    private Bundle extras;
    boolean saveInFolder;

    @Override protected void onResume() {
        super.onResume();
    }
    /**
     * With the "no_transition" extra, the activity closes with a plain slide animation; otherwise
     * it returns the visible page index as a result so the caller can align its list, then runs
     * the reverse shared-element transition.
     */
    @Override public void onBackPressed() {
        if (extras != null && extras.containsKey("no_transition")) {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        } else {
            // viewPager is only assigned in initialise, so a back press during initial page
            // loading throws here; the exception is caught and the activity finishes without
            // setting a result.
            try {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("index",viewPager.getCurrentItem());
                setResult(Activity.RESULT_OK,returnIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finishAfterTransition();
        }
    }

    /**
     * Slides the top bar back to its resting position. The guard rejects a call while a down
     * animation is already running, and onAnimationEnd clears the tag only if no up animation has
     * replaced it in the meantime.
     */
    void startAnimatingDown() {
        if(top_part != null && (top_part.getTag() == null || top_part.getTag().toString().equals("up"))) {
            top_part.animate().translationY(0).setListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {
                    top_part.setTag("down");
                }

                @Override public void onAnimationEnd(Animator animation) {
                    if (top_part.getTag() != null && top_part.getTag().toString().equals("down"))
                        top_part.setTag(null);
                }

                @Override public void onAnimationCancel(Animator animation) {

                }

                @Override public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }
    /**
     * Hides the top bar by moving it up by its height. translationYBy is relative, so the tag
     * guard is what stops a second up call from stacking while the first is still animating.
     */
    void startAnimatingUp() {
        if(top_part != null && (top_part.getTag() == null || top_part.getTag().toString().equals("down"))) {
            top_part.animate().translationYBy(-top_part_height).setListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {
                    top_part.setTag("up");
                }

                @Override public void onAnimationEnd(Animator animation) {
                    if (top_part.getTag() != null && top_part.getTag().toString().equals("up"))
                        top_part.setTag(null);
                }

                @Override public void onAnimationCancel(Animator animation) {

                }

                @Override public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }
    /**
     * Sets up the gallery from intent extras: either a ready "json" array, or an API path plus
     * request body to page through. Without extras, or without either source, it closes at once.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the shared-element enter transition waits until the
        // first image is shown, or until the loading screen appears.
        postponeEnterTransition();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_slide_show);
        appController = (AppController) getApplication();
        extras = getIntent().getExtras();
        findViewById(R.id.back).setOnClickListener(v -> {
            onBackPressed();
        });
        top_part = findViewById(R.id.top_part);


        if(extras == null) {
            onBackPressed();
        } else {
            // The bar is treated as exactly one action-bar height tall, which startAnimatingUp
            // uses as its hide distance.
            top_part_height = appController.getActionBarHeight();
            try {
                saveInFolder = extras.getBoolean("saveInFolder", false);
                if(extras.containsKey("more_images_request_json") && extras.containsKey("more_images_request_api_path")) {
                    apiPath = extras.getString("more_images_request_api_path");
                    requestJson = new JSONObject(extras.getString("more_images_request_json"));
                    // Defaults are method 4, which takes the POST branch, page size 20, and target
                    // offset 0.
                    http_method = extras.getInt("more_images_http_method",4);
                    images_sent_amount = extras.getInt("more_images_page_limit",20);
                    lastRequestedIndex = extras.getInt("more_images_last_request_index",0);
                    image_data_field = extras.getString("more_images_image_data_field",null);
                }
                download_progress_view = findViewById(R.id.download_progress_view);
                // An empty click listener makes the progress overlay clickable, so taps on it do
                // not fall through to the views underneath.
                download_progress_view.setOnClickListener(v->{

                });
                spinner = (ProgressWheel) download_progress_view.findViewById(R.id.spinner);
                spinner_textview = (TextView) download_progress_view.findViewById(R.id.spinner_textview);
                // The direct path: all images are already known, so the pager can be built at
                // once.
                if(extras.containsKey("json")) {
                    JSONArray jsonArray = new JSONArray(extras.getString("json"));
                    has_url = extras.getBoolean("has_url",false);
                    AppController.copyJsonArrayToArrayList(jsonArray,images);
                    initialise();
                } else if(apiPath == null || requestJson == null) {
                    onBackPressed();
                } else {
                    // The paging path: nothing is on screen to animate into yet, so the transition
                    // is released immediately, the bar is hidden and a progress overlay covers the
                    // screen while pages load.
                    startPostponedEnterTransition();
                    startAnimatingUp();
                    download_progress_view.setVisibility(View.VISIBLE);
                    spinner.spin();
                    lastRequestedIndex = 0;
                    loadMoreImages(null);

                }
            } catch (Exception e) {
                // Any failure while parsing the extras, such as malformed JSON, ends the activity
                // through the transition.
                finishAfterTransition();
                e.printStackTrace();
            }
        }
    }
    /**
     * Handles each page in the initial loading chain started from onCreate. It appends the page to
     * images, then either asks loadMoreImages for the next page or, on an empty page or a response
     * without "data", hides the overlay and builds the pager.
     */
    @Override public void onRefreshData(ApiResultStatus status,int resultCode) {
        try {
            if (status.data.has("data")) {
                JSONArray jsonArray = status.data.getJSONArray("data");
                if(image_data_field == null)
                    AppController.copyJsonArrayToArrayList(jsonArray, images);
                else {
                    for (int i = 0, len = jsonArray.length(); i < len; i++) {
                        images.add(jsonArray.getJSONObject(i).getJSONObject(image_data_field));
                    }
                }
                // An empty page means the server has no more items, so loading stops even if the
                // target offset from the extras was not reached.
                if (jsonArray.length() == 0) {
                    startAnimatingDown();
                    download_progress_view.setVisibility(View.GONE);
                    initialise();
                } else {
                    loadMoreImages(lastRequestedIndex);
                }
            } else {
                // A response with no "data" key ends the chain with whatever has been collected so
                // far.
                startAnimatingDown();
                download_progress_view.setVisibility(View.GONE);
                initialise();
            }
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }
    /**
     * Any network error during initial loading closes the gallery; the nested catch guards against
     * a second failure during the back handling itself.
     */
    @Override public void onRefreshError(Throwable error,int resultCode) {
        try {
            error.printStackTrace();
            onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }
    /**
     * Requests the next page, or stops once the target offset from the extras is reached. A null
     * argument starts at offset 0; otherwise the offset is the argument plus the page size.
     * Example with page size 20 and target 40: requests go out for 0, 20 and 40, and the reply to
     * 40 calls this with 40, which matches the target and calls initialise. The stop check applies
     * only to non-null arguments, so the very first request is always sent.
     */
    private void loadMoreImages(Integer last_request_index) throws Exception {
            if(last_request_index != null && lastRequestedIndex == extras.getInt("more_images_last_request_index")) {
                startAnimatingDown();
                download_progress_view.setVisibility(View.GONE);
                initialise();
            } else {
                // Status text such as "… 20/40" compares the offset already reached with the
                // target offset from the extras.
                String loading_status = getString(R.string.getting_images) + " "+(lastRequestedIndex)+"/"+extras.getInt("more_images_last_request_index");
                download_progress_view.setVisibility(View.VISIBLE);
                spinner.spin();
                spinner_textview.setText(loading_status);
                if(last_request_index == null)
                    last_request_index = lastRequestedIndex = 0;
                else
                    last_request_index = lastRequestedIndex = (last_request_index + images_sent_amount);
                    // Both variants receive this activity as the callback, so the reply arrives in
                    // the activity's onRefreshData, not the adapter's.
                    if(http_method == 3)
                        appController.serverDataHandler.getEndlessDataFromServer(apiPath, last_request_index, 0, appController.getCredentialHeaders(), requestJson,this, 3);
                    else
                        appController.serverDataHandler.getEndlessDataFromServerUsingHttpPost(apiPath, last_request_index, 0, appController.getCredentialHeaders(), new JSONObject(), requestJson, this,3);

                }


    }
    /**
     * Builds the viewer once images is filled: wires the download button, the page counter, the
     * pager and the shared-element mapping, then starts on the page given by the "index" extra. An
     * empty list or an out-of-range index throws at images.get, since nothing here catches it.
     */
    private void initialise() {
        imageLoader = appController.imageLoader;
        int index = extras.getInt("index",0);
        currentImage = index;
        if(extras.containsKey("index_height") && extras.containsKey("index_width")) {
            currentImageHeight = extras.getInt("index_height");
            currentImageWidth = extras.getInt("index_width");
        }

        // The cached-preview path in instantiateItem needs an "org" entry, so without one the
        // stored size is ignored.
        if(!images.get(index).has("org"))
            currentImage = null;

        load_more_spinner =  findViewById(R.id.load_more_spinner);
        load_more_spinner.setVisibility(View.GONE);
        View view = findViewById(R.id.download_image);
        // Saves the image on the current page. If storage permission is missing, the tap only
        // triggers the permission request, and the user must tap again after granting it.
        view.setOnClickListener(v -> {
            try {
                if(checkAndAskForPermissions()) {
                    JSONObject objectAt = images.get(transitionIndex);
                    String url;
                    final String filename;
                    if (objectAt.has("org")) {
                        filename = objectAt.getString("org");
                        url = imageLoader.imageUrl + filename;
                    } else if (objectAt.has("url")) {
                        // A direct URL carries no file name, so a timestamp-based name is used,
                        // and repeated saves of the same image produce separate files.
                        filename = System.currentTimeMillis() + ".jpg";
                        url = objectAt.optString("url");
                    } else
                        return;
                    // getDownloadFile returns null for names that resolve outside Downloads, in
                    // which case nothing is downloaded.
                    File downloadFile = getDownloadFile(filename);
                    if (downloadFile == null)
                        return;
                    spinner.spin();
                    spinner_textview.setText("0%");
                    download_progress_view.setVisibility(View.VISIBLE);
                    appController.serverDataHandler.performSingleCustomUrlFileDownloadWithProgress(url, downloadFile, progressInfo -> {
                        // percent_alpha is a fraction, for example 0.427 gives (int)42.7 = 42,
                        // shown as "42%", and the same fraction drives the progress wheel.
                        String progress = Integer.toString((int) (progressInfo.percent_alpha * 100f)) + "%";
                        spinner_textview.setText(progress);
                        spinner.setProgress(progressInfo.percent_alpha);
                    }).subscribe(() -> {
                        Toast.makeText(this, R.string.image_saved_in_download_directory, Toast.LENGTH_LONG).show();
                        download_progress_view.setVisibility(View.GONE);
                        // The file now exists, so the button is hidden, matching what checkFile
                        // would report for this page.
                        view.setVisibility(View.INVISIBLE);
                    }, t -> {
                        t.printStackTrace();
                        spinner_textview.setText("Failed ... ");
                        // The failure text stays visible for one second before the overlay is
                        // hidden.
                        new Handler().postDelayed(() -> {
                            download_progress_view.setVisibility(View.GONE);
                        }, 1000);
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                download_progress_view.setVisibility(View.GONE);
            }


        });




        slide_show_viewer_title =(TextView)findViewById(R.id.slide_show_viewer_title);
        if(images.size() == 1) {
            slide_show_viewer_title.setVisibility(View.INVISIBLE);
        }
        // Hides the download button when an "org" image is already present in Downloads. The disk
        // check runs on the io scheduler; the captured index is compared on the main thread so a
        // result that arrives after the user has swiped to another page is dropped. Items without
        // "org" always show the button.
        Runnable checkFile = ()-> {
            if(images.get(transitionIndex).has("org")) {
                int current = transitionIndex;
                Single.fromCallable(()->appController.appFileManager.hasPermissions()&&new File(getDownloadDirectory(),images.get(transitionIndex).getString("org")).exists()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(a->{
                    if(current == transitionIndex)
                        view.setVisibility(a?View.INVISIBLE:View.VISIBLE);

                },Throwable::printStackTrace);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        };
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new MainActivityViewPager());
        ViewPager.OnPageChangeListener changeListener = new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override public void onPageSelected(int position) {
                try {
                    // This has to be set before checkFile runs, since checkFile reads it to decide
                    // which image to check.
                    transitionIndex = position;
                    if (images.size() > 1) {
                        String pageNum = (position + 1) + "/" + images.size();
                        slide_show_viewer_title.setText(pageNum);
                        slide_show_viewer_title.setVisibility(View.VISIBLE);
                    } else {
                        slide_show_viewer_title.setVisibility(View.INVISIBLE);
                    }
                    checkFile.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override public void onPageScrollStateChanged(int state) {

            }
        };
        viewPager.addOnPageChangeListener(changeListener);
        // When index is 0 the selection does not change, but transitionIndex already starts at 0,
        // so both cases leave it pointing at the starting page.
        viewPager.setCurrentItem(index);


        // Call back to make viewpager take on the role of the running animation
        setEnterSharedElementCallback(new SharedElementCallback() {
            // Maps the transition name to the image on the currently shown page, so the return
            // animation starts from whichever page the user swiped to. The pager's own transition
            // name is cleared so that the pager is not used as the shared element in its place.
            @Override public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                viewPager.setTransitionName(null);
                sharedElements.put("transitionImage", transitionView.get(transitionIndex));
                super.onMapSharedElements(names, sharedElements);
            }
        });
        // Sets the counter and the download button state for the starting page here, alongside the
        // page-change listener registered above.
        String pageNum = (index + 1) + "/" + images.size();
        slide_show_viewer_title.setText(pageNum);
        checkFile.run();
    }
    protected void requestPermission(int permissionId, String... permission) {
        ActivityCompat.requestPermissions(this, permission, permissionId);
    }
    /**
     * Returns true when writing to external storage is already allowed. Before Android M the
     * permission is granted at install, so it returns true without checking.
     */
    private boolean checkAndAskForPermissions() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission =
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            // The request is asynchronous and its result is not handled here, so this call still
            // returns false for the current tap.
            if (!hasPermission) {
                requestPermission(0, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        return hasPermission;
    }
    /**
     * Resolves the public Downloads directory once and caches its canonical path for later calls.
     */
    private File getDownloadDirectory() throws Exception {
        if (getDownloadDirectory == null) {
            getDownloadDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath());

        }

        return getDownloadDirectory;
    }
    /**
     * Builds a File for the given name inside Downloads. It returns null if the name resolves
     * outside that directory, for example "../x", or if the directory cannot be resolved.
     */
    private File getDownloadFile(String file) {
        try {
            File directory = getDownloadDirectory();
            File downloadFile = new File(directory.getAbsolutePath() + File.separator + file);
            String directoryPath = directory.getCanonicalPath();
            // The trailing separator makes the prefix test exact: without it, a sibling such as
            // "Download2/x" would also match "Download".
            if (!directoryPath.endsWith(File.separator))
                directoryPath = directoryPath + File.separator;
            // The canonical path resolves ".." segments and symbolic links, so only names that
            // really stay inside Downloads pass this check.
            if (!downloadFile.getCanonicalPath().startsWith(directoryPath))
                throw new IllegalArgumentException("Invalid file name: " + file);
            return downloadFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Pager adapter over the shared images list. It also acts as the callback for later page
     * requests, which append to images and refresh the pager.
     */
    class MainActivityViewPager extends PagerAdapter implements EndlessNetworkLoader {
        private boolean showLoadingSpinner = true,hasRequestedForMoreData = false;
        Target target;
        /**
         * With paging configured, more pages are expected only if the initial list fills at least
         * one page; otherwise hasRequestedForMoreData is set to true so that tryLoadingMoreData
         * never fires.
         */
        public MainActivityViewPager() {
            if(apiPath != null && requestJson != null) {
                showLoadingSpinner = (images.size() >= images_sent_amount);
                hasRequestedForMoreData = !showLoadingSpinner;
            }

        }
        @Override public int getCount() {
            return images.size();
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Inflates one page, records its PhotoView for the transition, and starts loading the
         * image. A tap on the image toggles the top bar. Pages within the last two positions also
         * trigger a request for the next page.
         */
        @Override public Object instantiateItem(ViewGroup container, int position) {
            View imageLayout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.image_slide_view_pager, container, false);
            try {
                PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.zoomableImageView);
                View spinner = imageLayout.findViewById(R.id.spinner);
                transitionView.put(position, imageView);
                spinner.setVisibility(View.VISIBLE);
                final JSONObject picJson = images.get(position);
                // Unless this position is the entry image with a known size, the preview fields
                // are cleared, so the cached-preview path runs at most once, and only if the entry
                // page is the first page instantiated.
                if(currentImageWidth == null || currentImageHeight == null || currentImage == null || position != currentImage) {
                    currentImage = null;
                    currentImageWidth = null;
                    currentImageHeight = null;
                    spinner.setVisibility(View.VISIBLE);

                    // A normal load has no preview to wait for, so the postponed transition is
                    // released straight away.
                    startPostponedEnterTransition();
                    if (has_url) {

                        imageLoader.downloadCustomURLCenterInside(picJson.getString("url"), imageView,DimensionManager.getScreenWidth(ImageSlideShowActivity.this),DimensionManager.getScreenHeight(ImageSlideShowActivity.this));
                    } else if(saveInFolder) {
                        imageLoader.downloadImageAndSaveInFolder(picJson, imageView,DimensionManager.getScreenWidth(ImageSlideShowActivity.this),DimensionManager.getScreenHeight(ImageSlideShowActivity.this));
                    }
                    else {
                        imageLoader.downloadImageUsingPicassoCenterInside(imageView,picJson,false,DimensionManager.getScreenWidth(ImageSlideShowActivity.this),DimensionManager.getScreenHeight(ImageSlideShowActivity.this));
                    }
                } else {
                    // Preview path: it first loads the image from cache only, using the previous
                    // screen's size, so the shared element matches what the caller showed. The
                    // Target is kept in a field so it stays referenced until a callback arrives.
                    target = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            imageView.setImageBitmap(bitmap);
                            startPostponedEnterTransition();
                            // After the preview shows, a delayed second load replaces it with a
                            // screen-sized image, or, in saveInFolder mode, with the saved-folder
                            // loader.
                            target = null;
                            // Show the cached preview first, then load the full-size image
                            new Handler().postDelayed(() -> {
                                    if(saveInFolder) {
                                        imageLoader.downloadImageAndSaveInFolder(picJson, imageView, DimensionManager.getScreenWidth(ImageSlideShowActivity.this), DimensionManager.getScreenHeight(ImageSlideShowActivity.this));
                                    } else {
                                        target = new Target() {
                                            @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                imageView.setImageBitmap(bitmap);
                                                target = null;
                                            }

                                            @Override public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                                target = null;
                                                e.printStackTrace();
                                            }

                                            @Override public void onPrepareLoad(Drawable placeHolderDrawable) {

                                            }
                                        };
                                        imageLoader.downloadImageUsingPicassoWitProperties(null, false, target, picJson, DimensionManager.getScreenWidth(ImageSlideShowActivity.this), DimensionManager.getScreenHeight(ImageSlideShowActivity.this));
                                    }
                                }, 500L);

                        }
                        // If the offline cache misses, the transition still starts and the image
                        // falls back to the normal network load.
                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            startPostponedEnterTransition();
                            target = null;
                            if(saveInFolder)
                                imageLoader.downloadImageAndSaveInFolder(picJson, imageView,DimensionManager.getScreenWidth(ImageSlideShowActivity.this),DimensionManager.getScreenHeight(ImageSlideShowActivity.this));
                            else
                                imageLoader.downloadImageUsingPicassoCenterInside(imageView,picJson,false,DimensionManager.getScreenWidth(ImageSlideShowActivity.this),DimensionManager.getScreenHeight(ImageSlideShowActivity.this));
                        }
                        @Override
                        public void onPrepareLoad(Drawable drawable) {}
                    };
                    // NetworkPolicy.OFFLINE limits this load to cached data, which is why a
                    // separate failure fallback is needed.
                    imageLoader.downloadImageUsingPicassoWitProperties(NetworkPolicy.OFFLINE,false, target, picJson, currentImageWidth, currentImageHeight);
                    spinner.setVisibility(View.INVISIBLE);
                    // Cleared here as well, so pages created later never reuse the entry image's
                    // size.
                    currentImage = null;
                    currentImageWidth = null;
                    currentImageHeight = null;
                }



                // A negative translation means the bar is hidden, so a tap shows it; otherwise the
                // tap hides it.
                imageView.setOnClickListener(v -> {
                    try {
                        if (top_part.getTranslationY() < 0)
                            startAnimatingDown();
                        else
                            startAnimatingUp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            container.addView(imageLayout);
            // Requests more data when the page is one of the last two. Example: with 20 images,
            // positions 18 and 19 qualify, because both are greater than 17.
            if(requestJson != null && position > images.size()-3) {
                try {
                    tryLoadingMoreData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return imageLayout;
        }
        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
        /**
         * Sends at most one page request at a time. The offset is advanced before the request, and
         * onRefreshError rolls it back if the request fails.
         */
        public void tryLoadingMoreData() throws Exception {
            if(showLoadingSpinner && !hasRequestedForMoreData) {
                lastRequestedIndex = (lastRequestedIndex + images_sent_amount);
                hasRequestedForMoreData = true;
                load_more_spinner.setVisibility(View.VISIBLE);
                startAnimatingDown();
                if(http_method == 3)
                    appController.serverDataHandler.getEndlessDataFromServer(apiPath, lastRequestedIndex, 0, appController.getCredentialHeaders(), requestJson,this, 3);
                else
                    appController.serverDataHandler.getEndlessDataFromServerUsingHttpPost(apiPath, lastRequestedIndex, 0, appController.getCredentialHeaders(), new JSONObject(), requestJson, this,3);
            }
        }

        /**
         * Appends the new page, then refreshes the "n/total" counter, since the total has grown. A
         * failure while parsing is handled as a request error.
         */
        @Override public void onRefreshData(ApiResultStatus status,int resultCode) {
            try {
                refeshData(status.data.has("data")?status.data.getJSONArray("data"):new JSONArray());
                String pageNum = (transitionIndex + 1) + "/" + images.size();
                slide_show_viewer_title.setText(pageNum);
            } catch (Exception e) {
                onRefreshError(e,resultCode);
            }
        }

        /**
         * Undoes the offset advance, clamping it at 0, and re-arms both flags, so the next page
         * instantiated near the end retries the same offset.
         */
        @Override public void onRefreshError(Throwable error,int resultCode) {
            load_more_spinner.setVisibility(View.GONE);
            lastRequestedIndex = (lastRequestedIndex - images_sent_amount);
            if(lastRequestedIndex <0)
                lastRequestedIndex = 0;
            hasRequestedForMoreData = false;
            showLoadingSpinner = true;
            error.printStackTrace();
        }





        /**
         * Appends the page to images, unwrapped through image_data_field when that field is set,
         * and tells the pager the count changed.
         */
        private void refeshData(JSONArray jsonArray) throws Exception {
            if(image_data_field == null)
                AppController.copyJsonArrayToArrayList(jsonArray, images);
            else {
                for (int i = 0,l=jsonArray.length(); i < l; i++) {
                    images.add(jsonArray.getJSONObject(i).getJSONObject(image_data_field));
                }
            }
            // Only an exactly full page suggests more data, for example 20 of 20. A short or empty
            // page sets hasRequestedForMoreData to true, which stops all further requests.
            showLoadingSpinner = (jsonArray.length() == images_sent_amount);
            hasRequestedForMoreData = !showLoadingSpinner;

            notifyDataSetChanged();
            load_more_spinner.setVisibility(View.GONE);
        }
    }
}
