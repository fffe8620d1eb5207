/*
 * A RecyclerView adapter that renders user review posts kept as JSONObjects. It has two modes. The
 * fetching constructor posts getParams to api through refreshPosts and loads the response's
 * data.dataList. The list constructor is given a JSONArray and never fetches. setPostsData
 * replaces the list, redraws it and passes the list to onPostsLoaded. getItemViewType picks the
 * single-image or multi-image row from the size of imgList. PostItem binds the shared fields, and
 * its subclasses add the images. The hosting activity's class decides which parts of a row are
 * shown.
 */
package com.bririvia.caihongyuer.UI.UGCProductReview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import at.blogc.android.views.ExpandableTextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Product.ShoppingCategoryPageActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;
import com.bririvia.caihongyuer.Utility.ImageSlideShowActivity;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UgcProductReviewPostRecyclerAdapter extends RecyclerView.Adapter<UgcProductReviewPostRecyclerAdapter.RecyclerItem> {

    /**
     * The width passed in, minus 20dp. It sizes the image grid and caps single-image width.
     */
    private final int pageWidth;
    private final int profilePicImageDimen;
    private final int productImageDimen;
    private final List<JSONObject> ugcReviewPosts;
    /**
     * The screen width minus 20dp, used as the height cap for single images, so a tall image is
     * never taller than about one screen width.
     */
    private final int maxPageHeight;
    /**
     * View type codes. Any other value falls back to the single-image layout in
     * onCreateViewHolder.
     */
    private final int TYPE_SINGLE_IMAGE = 10, TYPE_MULTIPLE_IMAGE = 20;
    private Activity activity;
    private AppController appController;
    private JSONObject getParams;
    private String api;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Called after each setPostsData with the adapter's own list instance, not a copy.
     */
    private Consumer<List<JSONObject>> onPostsLoaded;
    /**
     * Whether position 0 gets a top margin. It is true by default, and the list constructor turns
     * it off.
     */
    private boolean showMarginOnFirstItem;
    private int marginTop;

    /**
     * A fetch happens only when both getParams and api are non-null. Only then is the
     * pull-to-refresh listener attached. The first load starts here, and its result arrives later
     * through the callback.
     */
    public UgcProductReviewPostRecyclerAdapter(Activity activity, SwipeRefreshLayout swipeRefreshLayout, int pageWidth, String api, JSONObject getParams, Consumer<List<JSONObject>> onPostsLoaded) throws Exception {
        appController = (AppController) activity.getApplication();
        maxPageHeight = DimensionManager.getScreenWidth(activity) - appController.returnPixelFromDPI(20);
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.activity = activity;
        this.api = api;
        this.onPostsLoaded = onPostsLoaded;
        this.ugcReviewPosts = new ArrayList<>();
        this.profilePicImageDimen = appController.returnPixelFromDPI(46);
        this.pageWidth = pageWidth - appController.returnPixelFromDPI(20);
        this.productImageDimen = appController.returnPixelFromDPI(45);
        this.showMarginOnFirstItem = true;
        this.marginTop = appController.returnPixelFromDPI(10);
        this.getParams = getParams;
        if (getParams != null) {
            if (api != null) {
                if (swipeRefreshLayout != null) {
                    this.swipeRefreshLayout.setOnRefreshListener(this::refreshPosts);
                }
                refreshPosts();
            }
        }
    }

    /**
     * Delegates with null api and params, so nothing is fetched. A null posts array leaves the
     * list empty.
     */
    public UgcProductReviewPostRecyclerAdapter(Activity activity, int pageWidth, JSONArray posts) throws Exception {
        this(activity, null, pageWidth, null, null, null);
        showMarginOnFirstItem = false;
        if (posts != null) {
            setPostsData(posts);
        }
    }

    public void setPostsData(JSONArray posts) throws Exception {
        // Clearing before the copy makes each call a full replacement, not an append.
        ugcReviewPosts.clear();
        AppController.copyJsonArrayToArrayList(posts, ugcReviewPosts);
        notifyDataSetChanged();
        if (onPostsLoaded != null) {
            onPostsLoaded.accept(ugcReviewPosts);
        }
    }

    /**
     * Builds a {"url": file} object for every imgList entry. It passes them to
     * ImageSlideShowActivity as a JSON string under "json", with "index" choosing the first image
     * shown.
     */
    private void openImage(JSONArray imgList, int index) throws Exception {
        JSONArray imgJsonArray = new JSONArray();
        for (int i = 0; i < imgList.length(); i++) {
            imgJsonArray.put(new JSONObject().put("url", imgList.getJSONObject(i).getString("file")));
        }

        Bundle bundle = new Bundle();
        bundle.putString("title", "");
        bundle.putInt("index", index);
        bundle.putBoolean("no_transition", true);
        bundle.putBoolean("saveInFolder", false);
        bundle.putBoolean("user", false);
        bundle.putString("json", imgJsonArray.toString());
        bundle.putBoolean("has_url", true);
        Intent intent = new Intent(activity, ImageSlideShowActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.overridePendingTransition(
                R.anim.enter, R.anim.exit);
    }

    /**
     * Posts getParams to api. On success it replaces the list with data.dataList. On failure it
     * shows the server's "msg". Both callbacks stop the refresh spinner. Exceptions raised while
     * building the request are only printed.
     */
    public void refreshPosts() {
        try {
            appController.getTokenUserAction(api, getParams, result -> {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        if (result.succes) {
                            setPostsData(result.data.getJSONObject("data").getJSONArray("dataList"));
                        } else {
                            Toast.makeText(activity, result.data.optString("msg"), Toast.LENGTH_LONG).show();
                            System.out.println(result.data);
                        }
                    },
                    throwable -> {
                        throwable.printStackTrace();
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
            // The spinner is turned on only after the request has been issued.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No imgList, an empty imgList or one image gives the single layout, and two or more give the
     * grid. For example, 3 images give TYPE_MULTIPLE_IMAGE. If imgList exists but is not an array,
     * optJSONArray returns null. The length call then throws, and the catch falls back to the
     * single layout.
     */
    @Override
    public int getItemViewType(int position) {
        try {
            JSONObject post = ugcReviewPosts.get(position);
            if (!post.has("imgList") || post.optJSONArray("imgList").length() == 0 || post.optJSONArray("imgList").length() <= 0) {
                return TYPE_SINGLE_IMAGE;
            } else if (post.optJSONArray("imgList").length() == 1) {
                return TYPE_SINGLE_IMAGE;
            } else {
                return TYPE_MULTIPLE_IMAGE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return TYPE_SINGLE_IMAGE;
    }

    @Override
    public RecyclerItem onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SINGLE_IMAGE) {
            return new SingleImagePost(LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.ugc_product_review_single_image_post, parent, false));
        } else if (viewType == TYPE_MULTIPLE_IMAGE) {
            return new MultipleImagePost(LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.ugc_product_review_multiple_image_post, parent, false));
        } else {
            return new SingleImagePost(LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.ugc_product_review_single_image_post, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(UgcProductReviewPostRecyclerAdapter.RecyclerItem holder, int position) {
        // A bind that throws is only printed, so the row keeps whatever was set before the
        // failure.
        try {
            holder.onBind(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return ugcReviewPosts.size();
    }

    @Override
    public void onViewRecycled(RecyclerItem holder) {
        try {
            // Lets the holder drop its text, its layout listener and any grid children before
            // reuse.
            holder.onRecycleView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Row holder shared by both layouts. The constructor sets the row up once per host class. The
     * vaccine list hides the product block. The details screen also hides the expand toggle and
     * allows 20 lines. Any other host shows the product block and wires its button. productImage,
     * productName and saleCount are looked up only in that last case.
     */
    public class PostItem extends RecyclerItem {
        protected JSONObject post;
        private ImageView user_profile_pic, productImage;
        private TextView post_time, nickname, productName, saleCount, post_content_text_expand;
        private ExpandableTextView post_content_text;
        private RatingBar product_ratings_view;
        private View product_info_layout;
        private View ugc_post_user_details_linear_layout;

        public PostItem(View itemView) {
            super(itemView);
            nickname = (TextView) itemView.findViewById(R.id.user_nickname);
            post_content_text = (ExpandableTextView) itemView.findViewById(R.id.ugc_content_text);
            user_profile_pic = itemView.findViewById(R.id.user_profile_pic);
            post_time = itemView.findViewById(R.id.ugc_post_time);
            post_content_text_expand = itemView.findViewById(R.id.ugc_content_text_expand);
            ugc_post_user_details_linear_layout = itemView.findViewById(R.id.ugc_post_user_details_linear_layout);
            // Tapping the toggle expands the text and hides the toggle, or collapses the text and
            // shows the toggle again.
            post_content_text_expand.setOnClickListener(v -> {
                if (post_content_text.isExpanded()) {
                    post_content_text.collapse();
                    post_content_text_expand.setVisibility(View.VISIBLE);
                } else {
                    post_content_text.expand();
                    post_content_text_expand.setVisibility(View.GONE);
                }
            });
            product_ratings_view = itemView.findViewById(R.id.product_ratings_view);
            product_info_layout = itemView.findViewById(R.id.product_info_layout);
            if (activity instanceof VaccineProductUGCReviewListActivity) {
                product_info_layout.setVisibility(View.GONE);
            } else if (activity instanceof UGCReviewDetailsActivity) {
                product_info_layout.setVisibility(View.GONE);
                post_content_text_expand.setVisibility(View.GONE);
                post_content_text.setMaxLines(20);
            } else {
                product_info_layout.setVisibility(View.VISIBLE);
                productImage = product_info_layout.findViewById(R.id.productImage);
                productName = product_info_layout.findViewById(R.id.productName);
                saleCount = product_info_layout.findViewById(R.id.saleCount);
                product_info_layout.findViewById(R.id.open_product_info).setOnClickListener(v -> {
                    try {
                        // Reads the post at the row's current adapter position at click time, not
                        // at bind time.
                        JSONObject category = ugcReviewPosts.get(getAdapterPosition());
                        JSONObject data = new JSONObject();
                        data.put("name", category.optString("firstCatName"));
                        data.put("content1", category.optInt("firstCatId"));
                        // secCatId falls back to firstCatId. For example, a post with firstCatId 5
                        // and no secCatId opens the category page with content2 = 5.
                        data.put("content2", category.optInt("secCatId", category.optInt("firstCatId")));

                        Bundle bundle = new Bundle();
                        bundle.putString("data", data.toString());
                        appController.openActivity(activity, ShoppingCategoryPageActivity.class, bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }

        // Shows the expand toggle only when the laid-out text is cut off
        private ViewTreeObserver.OnGlobalLayoutListener content_lines_listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs after layout. It compares the text covered from the first line's start to
                // the last line's end with the full text. For example, if 300 characters of text
                // end at offset 120, the lengths differ and the toggle shows. If every character
                // is laid out, the toggle shows only when the last line is ellipsized.
                Layout layout = post_content_text.getLayout();
                if (layout != null) {
                    int start = post_content_text.getLayout().getLineStart(0);
                    int end = post_content_text.getLayout().getLineEnd(post_content_text.getLineCount() - 1);
                    String totalString = post_content_text.getText().toString().substring(start, end);
                    if (totalString.length() == post_content_text.getText().length()) {
                        post_content_text_expand.setVisibility(View.GONE);
                        int lines = layout.getLineCount();
                        if (lines > 0) {
                            if (layout.getEllipsisCount(lines - 1) > 0) {
                                post_content_text_expand.setVisibility(View.VISIBLE);
                            } else {
                                post_content_text_expand.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        post_content_text_expand.setVisibility(View.VISIBLE);
                    }
                    // The listener removes itself after the first layout that has a Layout, so it
                    // runs once per bind. onBind adds it again each time.
                    post_content_text.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        };

        @Override
        public void onBind(int position) throws Exception {
            post = ugcReviewPosts.get(position);

            // The toggle starts hidden, and the layout listener decides whether to show it once
            // the text has been measured.
            post_content_text_expand.setVisibility(View.GONE);
            String content = post.optString("content");
            // Blank or whitespace-only content hides the text view entirely.
            if (content.trim().isEmpty()) {
                post_content_text.setText("");
                post_content_text.setVisibility(View.GONE);
            } else {
                post_content_text.setText(content);
                post_content_text.setVisibility(View.VISIBLE);
            }
            if (ugc_post_user_details_linear_layout != null) {
                ugc_post_user_details_linear_layout.setPadding(0, 0, 0, 0);
            }
            post_content_text.getViewTreeObserver().addOnGlobalLayoutListener(content_lines_listener);

            // getInt throws when "star" is missing or not a number. The rest of this bind is then
            // skipped, and onBindViewHolder prints the exception.
            product_ratings_view.setRating(post.getInt("star"));
            nickname.setText(post.optString("nickname"));
            // The avatar comes from headImg when the key exists, otherwise from userHead.
            appController.imageLoader.downloadCustomURL(post.has("headImg") ? post.optString("headImg") : post.optString("userHead"), user_profile_pic, profilePicImageDimen, profilePicImageDimen);
            post_time.setText(post.optString("createDate"));
            // Only a visible product block had its views looked up in the constructor, so this
            // check also guards against null views.
            if (product_info_layout.getVisibility() == View.VISIBLE) {
                productName.setText(post.optString("productName"));
                saleCount.setText(post.optString("saleCount") + "个小伙伴已下单");
                appController.imageLoader.downloadCustomURL(post.optString("productImage"), productImage, productImageDimen, productImageDimen);
            }

            RecyclerView.LayoutParams linearParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // Position 0 gets marginTop only when showMarginOnFirstItem is set. Every other row
            // always gets 10dp.
            if (position == 0) {
                linearParams.topMargin = showMarginOnFirstItem ? marginTop : 0;
            } else {
                linearParams.topMargin = marginTop;
            }
            itemView.setLayoutParams(linearParams);
        }

        @Override
        public void onRecycleView() {
            // Resets the text and its expanded state, and detaches the listener so it cannot fire
            // for a row that has been recycled.
            post_content_text.setText("");
            post_content_text.collapse();
            post_content_text.getViewTreeObserver().removeOnGlobalLayoutListener(content_lines_listener);
        }
    }

    /**
     * Row with at most one picture. The first imgList entry is sized to fit both maxImageWidth and
     * maxPageHeight.
     */
    public class SingleImagePost extends PostItem {
        private ImageView ugc_post_image;
        private int maxImageWidth;

        public SingleImagePost(View itemView) {
            super(itemView);
            ugc_post_image = itemView.findViewById(R.id.ugc_content_pic);
            // Takes the smaller of pageWidth and 220dp. For example, at 3x density 220dp is 660px,
            // so a 1060px page gives 660.
            maxImageWidth = pageWidth > appController.returnPixelFromDPI(220) ? appController.returnPixelFromDPI(220) : pageWidth;
            ugc_post_image.setOnClickListener(v -> {
                        try {
                            // Always opens the slideshow at the first image.
                            openImage(post.getJSONArray("imgList"), 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            );
        }

        @Override
        public void onBind(int position) throws Exception {
            super.onBind(position);
            // A missing or empty imgList hides the image.
            if (post.optJSONArray("imgList") == null || post.optJSONArray("imgList").length() == 0) {
                ugc_post_image.setVisibility(View.GONE);
            } else {
                ugc_post_image.setVisibility(View.VISIBLE);
                JSONObject postImage = post.getJSONArray("imgList").getJSONObject(0);
                // Fits the view box to the image's own width and height. The download then uses
                // those same values as its target size.
                applyAspectRationDimensions(ugc_post_image, postImage.getInt("width"), postImage.getInt("height"), maxImageWidth, maxPageHeight);
                appController.imageLoader.downloadCustomURLCenterInside(postImage.getString("file"), ugc_post_image, postImage.getInt("width"), postImage.getInt("height"));
            }
        }
    }

    /**
     * Row for two or more pictures. Each bind adds one ImageView per image to a 3-column grid, and
     * onRecycleView removes them again.
     */
    public class MultipleImagePost extends PostItem {

        private GridLayout ugc_post_image_grid;

        public MultipleImagePost(View itemView) {
            super(itemView);
            ugc_post_image_grid = itemView.findViewById(R.id.ugc_content_pic_grid);
        }

        @Override
        public void onBind(int position) throws Exception {
            super.onBind(position);

            JSONArray array = post.getJSONArray("imgList");
            ugc_post_image_grid.setColumnCount(3);
            int maxImageWidth = array.length() == 2 ? pageWidth / 3 : pageWidth / 3;
            // For example, with pageWidth 1020 at 2x density, each cell is 340px tall and 335px
            // wide, with 5px margins.
            int imageDimen = maxImageWidth - appController.returnPixelFromDPI(2.5f);
            int margins = appController.returnPixelFromDPI(2.5f);
            for (int i = 0; i < array.length(); i++) {
                JSONObject postImage = array.getJSONObject(i);
                ImageView imageView = new ImageView(activity);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int finalI = i;
                // finalI is an effectively-final copy of i, so each thumbnail opens the slideshow
                // at its own index.
                imageView.setOnClickListener(v -> {
                            try {
                                openImage(post.getJSONArray("imgList"), finalI);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                );


                GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams();
                gridParams.height = maxImageWidth;
                if (array.length() == 2) {
                    gridParams.width = imageDimen;
                } else {
                    gridParams.width = imageDimen;
                }
                // Margins depend on the cell's column, which comes from the current child count,
                // spacers included.
                setDimensionsInGrid(gridParams, margins, ugc_post_image_grid.getChildCount(), 3);

                ugc_post_image_grid.addView(imageView, gridParams);
                appController.imageLoader.downloadCustomURL(postImage.getString("file"), imageView, imageDimen, maxImageWidth);

                // With four images, empty cells keep a 2x2 arrangement in the 3-column grid
                if (array.length() == 4) {
                    // Child indices run image 0, image 1, spacer, image 2, image 3, spacer. This
                    // fills cells 0–5 as two rows.
                    if (i == 1 || i == 3) {
                        GridLayout.LayoutParams gridParamsSpacer = new GridLayout.LayoutParams();
                        gridParamsSpacer.height = maxImageWidth;
                        gridParamsSpacer.width = imageDimen;
                        setDimensionsInGrid(gridParamsSpacer, margins, ugc_post_image_grid.getChildCount(), 3);

                        View spacer = new View(activity);
                        ugc_post_image_grid.addView(spacer, gridParamsSpacer);
                    }
                }
            }
        }

        /**
         * The column is childCount % columns. The first column gets only an end margin, the last
         * column only a start margin, and a middle column both. For example, with 3 columns, child
         * 4 is in the middle column and child 5 is in the last. Top and bottom margins are always
         * applied.
         */
        private void setDimensionsInGrid(GridLayout.LayoutParams gridParams, int margins, int childCount, int columns) {
            if (childCount == 0 || childCount % columns == 0) {
                gridParams.setMarginStart(0);
                gridParams.setMarginEnd(margins);
            } else if ((childCount >= columns - 1 && childCount + 1 == columns) || (childCount + 1) % columns == 0) {
                gridParams.setMarginStart(margins);
                gridParams.setMarginEnd(0);
            } else {
                gridParams.setMarginEnd(margins);
                gridParams.setMarginStart(margins);
            }
            gridParams.topMargin = margins;
            gridParams.bottomMargin = margins;
        }

        @Override
        public void onRecycleView() {
            super.onRecycleView();
            // Without this, the next bind would append its thumbnails to the old ones.
            ugc_post_image_grid.removeAllViews();
        }
    }

    /**
     * Base holder. onBind and onRecycleView may throw, and the adapter catches and prints both.
     */
    public abstract class RecyclerItem extends RecyclerView.ViewHolder {

        public RecyclerItem(View itemView) {
            super(itemView);
        }

        public abstract void onBind(int position) throws Exception;

        public abstract void onRecycleView() throws Exception;
    }

    /**
     * Affects only rows bound after the call, because nothing is redrawn here.
     */
    public void setShowMarginOnFirstItem(boolean showMarginOnFirstItem) {
        this.showMarginOnFirstItem = showMarginOnFirstItem;
    }

    /**
     * Computes the height that the full max width would need. If that is below the height cap it
     * is used, otherwise the height is capped and the width shrinks. For example, for 660 by 1020
     * limits and a 1000x2000 image, 1320 exceeds 1020, giving 510x1020. If aspectX is 0, the
     * double division gives infinity, so the view becomes maxYSize tall and 0 wide.
     */
    private void applyAspectRationDimensions(View view, int aspectX, double aspectY, int maxXSize, int maxYSize) {
        try {
            ViewGroup.LayoutParams imageSize = view.getLayoutParams();
            int realMaxYSize = (int) ((maxXSize * aspectY) / aspectX);
            if (realMaxYSize < maxYSize) {
                imageSize.width = maxXSize;
                imageSize.height = realMaxYSize;
                view.setLayoutParams(imageSize);
            } else {
                imageSize.height = maxYSize;
                imageSize.width = (int) ((maxYSize * aspectX) / aspectY);
                view.setLayoutParams(imageSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
