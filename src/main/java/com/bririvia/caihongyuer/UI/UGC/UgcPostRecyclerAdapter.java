/*
 * Shows a feed of user posts in a RecyclerView, where each post is a JSONObject held in one shared
 * list. When both an endpoint and a request body are given, the constructor sets page 1 and page
 * size 100 (plus location when known), hooks swipe-to-refresh to refreshPosts and fetches at once.
 * Each response replaces the whole list through setPostsData, which redraws the rows and passes
 * the list to the onPostsLoaded callback. getItemViewType sorts each post, by its images and video
 * arrays and its question flag, into one of five holder classes. PostItem binds the fields every
 * post shares, and its subclasses add a sized single image, a video frame, an image grid or a
 * doctor's reply block, while onViewRecycled undoes per-bind state.
 */
package com.bririvia.caihongyuer.UI.UGC;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.blogc.android.views.ExpandableTextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.ExpertOnlineActivity;
import com.bririvia.caihongyuer.UI.SharedViews.IosConfirmDialog;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;
import com.bririvia.caihongyuer.Utility.ImageSlideShowActivity;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter whose holders all extend RecyclerItem, so binding and recycling reach every row type
 * through the same two abstract hooks.
 */
public class UgcPostRecyclerAdapter extends RecyclerView.Adapter<UgcPostRecyclerAdapter.RecyclerItem>
{
    /**
     * Distinct view-type codes that only need to differ from each other; onCreateViewHolder maps
     * each code to a layout, and any unmatched code falls back to the single-image layout.
     */
    private final int TYPE_SINGLE_IMAGE = 10, TYPE_MULTIPLE_IMAGE = 20, TYPE_SINGLE_IMAGE_QUESTION = 30,
            TYPE_MULTIPLE_IMAGE_QUESTION = 40, TYPE_VIDEO = 50;
    private AppController appController;
    /**
     * Backing list that holders index by adapter position; it is replaced in full by setPostsData
     * and shrunk by one entry after a confirmed delete.
     */
    private final List<JSONObject> ugcPosts;
    private Activity activity;
    /**
     * pageWidth is the given width minus 20dp, maxPageHeight is the screen width minus 20dp and
     * caps image and video heights, and profilePicImageDimen (46dp) is the size requested for
     * avatar downloads.
     */
    private final int pageWidth, maxPageHeight, profilePicImageDimen;
    /**
     * Optional callback that receives the current list after each load and after each successful
     * delete; when null, both steps skip it.
     */
    private final Consumer<List<JSONObject>> onPostsLoaded;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean showMarginOnFirstItem;
    private int marginTop;
    /**
     * userProfileUid picks the mode: null means a general feed that shows authors and no delete
     * button, while a uid means one user's profile, which hides author details and offers delete
     * only when the uid is AppController.uid.
     */
    private String api, userProfileUid;
    /**
     * Request body for refreshPosts; it is set only when the constructor receives both a body and
     * an endpoint.
     */
    private JSONObject postJson;

    /**
     * Builds a display-only adapter: with no endpoint and no body the constructor skips fetching
     * and refresh wiring, so rows appear only through setPostsData.
     */
    public UgcPostRecyclerAdapter(Activity activity, int width) throws Exception
    {
        this(activity, null, null, width, null, null, null);
    }

    public UgcPostRecyclerAdapter(Activity activity, String userProfileUid, SwipeRefreshLayout swipeRefreshLayout,
            int pageWidth, String api, JSONObject postJson, Consumer<List<JSONObject>> onPostsLoaded)
                    throws Exception
    {
        appController = (AppController) activity.getApplication();
        this.userProfileUid = userProfileUid;
        // The height cap comes from the screen width rather than the screen height. For example, a
        // 1080px screen at 3x density gives 1080 - 60 = 1020px.
        maxPageHeight = DimensionManager.getScreenWidth(activity) - appController.returnPixelFromDPI(20);
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.activity = activity;
        this.api = api;
        this.onPostsLoaded = onPostsLoaded;
        ugcPosts = new ArrayList<>();
        profilePicImageDimen = appController.returnPixelFromDPI(46);
        // Content width used for image sizing and grid cells, reduced by the same 20dp of side
        // space as maxPageHeight.
        this.pageWidth = pageWidth - appController.returnPixelFromDPI(20);
        showMarginOnFirstItem = true;
        marginTop = appController.returnPixelFromDPI(10);
        // Fetching needs both an endpoint and a body; in that case swipeRefreshLayout must also be
        // non-null, because a listener is attached to it right away.
        if (postJson != null && api != null)
        {
            // JSONObject.put returns the same object, so the caller's body is changed in place and
            // stored. A single request asks for page 1 with up to 100 posts, and no later page is
            // requested.
            this.postJson = postJson.put("page", 1).put("pagesize", 100);
            // Location is sent only when both coordinates are known, so the server never gets just
            // one of them.
            if (AppController.LOCATION_LATITUDE != null && AppController.LOCATION_LONGITUDE != null)
            {
                this.postJson.put("lat", AppController.LOCATION_LATITUDE).put("long",
                        AppController.LOCATION_LONGITUDE);
            }
            // Pulling down to refresh repeats the same request with the same stored body.
            swipeRefreshLayout.setOnRefreshListener(this::refreshPosts);
            // Initial load, started during construction so the list fills without the caller
            // asking.
            refreshPosts();
        }
    }

    /**
     * Replaces every post with the given array, redraws all rows, then reports the new list. An
     * exception from copying the array propagates to the caller before the redraw happens.
     */
    public void setPostsData(JSONArray ugcPostsJson) throws Exception
    {
        ugcPosts.clear();
        AppController.copyJsonArrayToArrayList(ugcPostsJson, ugcPosts);
        notifyDataSetChanged();
        if (onPostsLoaded != null)
        {
            onPostsLoaded.accept(ugcPosts);
        }
    }

    /**
     * Posts the stored body to the endpoint through serverDataHandler. The response handler always
     * stops the spinner, then either loads the returned posts or shows the server message, while
     * any exception thrown while building the request is only printed.
     */
    public void refreshPosts()
    {
        try
        {
            appController.serverDataHandler
                    .postJsonObjectCustomStatus(api, postJson)
                    .subscribe(
                            status ->
                            {
                                // The spinner stops before the status is checked, so both the
                                // success path and the failure path leave it off.
                                swipeRefreshLayout.setRefreshing(false);
                                if (status.succes)
                                {
                                    // On success the response data must hold its posts under a
                                    // "data" array.
                                    setPostsData(status.data.getJSONArray("data"));
                                }
                                else
                                {
                                    // On failure the server's "msg" text is shown in a toast;
                                    // optString yields an empty string when the key is missing.
                                    Toast.makeText(activity,
                                            status.data.optString("msg"),
                                            Toast.LENGTH_LONG)
                                            .show();
                                    // Prints the raw failure response to standard output.
                                    System.out.println(status.data);
                                }
                            },
                            e ->
                            {
                                // Transport or handler errors are only printed, and the spinner is
                                // stopped so it does not stay on.
                                e.printStackTrace();
                                swipeRefreshLayout.setRefreshing(false);
                            });
            // Shows the spinner while the request is in flight; this also covers the initial load
            // started from the constructor.
            swipeRefreshLayout.setRefreshing(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Picks the row type from the post arrays. Empty images and empty video gives the single-image
     * type (a text-only row whose image is hidden on bind). One image gives single, two or more
     * gives multiple, and each switches to its question variant when isquestion is true. Only
     * empty images with a non-empty video gives TYPE_VIDEO, and the video type has no question
     * variant.
     */
    @Override
    public int getItemViewType(int position)
    {
        try
        {
            JSONObject ugcPost = ugcPosts.get(position);
            // If "images" or "video" is absent, optJSONArray returns null and calling length
            // throws, which the catch below turns into TYPE_SINGLE_IMAGE.
            if (ugcPost.optJSONArray("images").length() == 0 && ugcPost.optJSONArray("video").length() == 0)
            {
                return ugcPost.optBoolean("isquestion", false) ? TYPE_SINGLE_IMAGE_QUESTION : TYPE_SINGLE_IMAGE;
            }
            else if (ugcPost.optJSONArray("images").length() > 0)
            {
                // A post with both images and a video lands in this branch, so it is drawn as an
                // image post.
                if (ugcPost.optJSONArray("images").length() == 1)
                {
                    return ugcPost.optBoolean("isquestion", false) ? TYPE_SINGLE_IMAGE_QUESTION : TYPE_SINGLE_IMAGE;
                }
                else
                {
                    return ugcPost.optBoolean("isquestion", false) ? TYPE_MULTIPLE_IMAGE_QUESTION : TYPE_MULTIPLE_IMAGE;
                }
            }
            else if (ugcPost.optJSONArray("video").length() > 0)
            {
                return TYPE_VIDEO;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Fallback when a post fits no branch or its classification threw.
        return TYPE_SINGLE_IMAGE;
    }

    /**
     * Inflates the layout that matches each type code into the holder class that binds that
     * layout's views; inflating without attaching lets RecyclerView attach the row.
     */
    @Override
    public RecyclerItem onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == TYPE_SINGLE_IMAGE)
        {
            return new SingleImagePost(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ugc_single_image_post, parent, false));
        }
        else if (viewType == TYPE_MULTIPLE_IMAGE)
        {
            return new MultipleImagePost(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ugc_multiple_image_post, parent, false));
        }
        else if (viewType == TYPE_SINGLE_IMAGE_QUESTION)
        {
            return new SingleImagePostQuestion(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ugc_single_image_question_post, parent, false));
        }
        else if (viewType == TYPE_MULTIPLE_IMAGE_QUESTION)
        {
            return new MultipleImagePostQuestion(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ugc_multiple_image_question_post, parent, false));
        }
        else if (viewType == TYPE_VIDEO)
        {
            return new VideoPost(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.ugc_video_post, parent, false));
        }
        // Unknown type codes get the single-image holder, the same fallback getItemViewType uses.
        return new SingleImagePost(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ugc_single_image_post, parent, false));
    }

    /**
     * Opens the slideshow at the tapped image. It rebuilds the list as objects holding only a
     * "url" key copied from each entry's "file", and sends that list as a JSON string together
     * with the start index and fixed display flags.
     */
    private void openImage(final JSONArray imagesJsonArray, final int currentIndex) throws Exception
    {
        JSONArray finalImagesJsonArray = new JSONArray();
        for (int i = 0; i < imagesJsonArray.length(); ++i)
        {
            // getJSONObject and getString throw if an entry is not an object or lacks "file"; the
            // click listeners catch this, so nothing opens.
            finalImagesJsonArray.put(new JSONObject().put("url", imagesJsonArray.getJSONObject(i).getString("file")));
        }
        Bundle args = new Bundle();
        args.putString("title", "");
        args.putInt("index", currentIndex);
        args.putBoolean("no_transition", true);
        args.putBoolean("saveInFolder", false);
        args.putBoolean("user", false);
        args.putString("json", finalImagesJsonArray.toString());
        args.putBoolean("has_url", true);
        Intent i = new Intent(activity, ImageSlideShowActivity.class);
        i.putExtras(args);
        activity.startActivity(i);
        // Called right after startActivity so the custom enter and exit animations apply to this
        // transition.
        activity.overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    /**
     * Delegates to the holder's own binding. A missing JSON key throws partway through, is printed
     * here, and leaves the row only partly updated.
     */
    @Override
    public void onBindViewHolder(final RecyclerItem recyclerItem, int position)
    {
        try
        {
            recyclerItem.onBind(position);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount()
    {
        return ugcPosts.size();
    }

    /**
     * Lets each holder clear text, collapse expanded views, drop layout listeners and, for grids,
     * remove the image views it added.
     */
    @Override
    public void onViewRecycled(RecyclerItem recyclerItem)
    {
        try
        {
            recyclerItem.onRecycleView();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the top margin of position 0 for rows bound afterwards; nothing is re-notified,
     * so a row already on screen keeps its margin until it is rebound.
     */
    public void setShowMarginOnFirstItem(boolean showMarginOnFirstItem)
    {
        this.showMarginOnFirstItem = showMarginOnFirstItem;
    }

    /**
     * Common holder base, so the adapter can bind and recycle all five row types without knowing
     * which one it holds.
     */
    public abstract class RecyclerItem extends RecyclerView.ViewHolder
    {
        public RecyclerItem(View itemView)
        {
            super(itemView);
        }

        public abstract void onBind(int position) throws Exception;

        public abstract void onRecycleView() throws Exception;
    }

    /**
     * Binds the parts every post shares: content text with an expand toggle, author, labels,
     * counts, time, location, the like toggle and, on one's own profile, delete. Click handlers
     * read the post field, so they always act on the post bound most recently.
     */
    public class PostItem extends RecyclerItem
    {
        /**
         * Set on every bind and read by click handlers and subclasses; subclasses call
         * super.onBind first so it is set before they use it.
         */
        protected JSONObject post;
        private final TextView nickname, post_likes_amount, post_comments_amount, post_location, post_time,
                ugc_label_1, ugc_label_2, post_content_text_expand;
        private final ExpandableTextView post_content_text;
        private final ImageView user_profile_pic, post_like_icon;
        /**
         * Some layouts lack these author and badge views, which is why the code checks them for
         * null before use.
         */
        private final View ugc_post_user_details_linear_layout, doctor_post_verifier_1, doctor_post_verifier_2;
        // Shows the expand toggle only when the laid-out text is truncated
        private ViewTreeObserver.OnGlobalLayoutListener content_lines_listener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // A global layout callback fires on every layout pass, so this one waits until the
                // text has a Layout and then decides once. If the laid-out lines span the whole
                // text, the toggle appears only when the last line is ellipsized; if they span
                // less, text was cut off and the toggle shows.
                Layout l = post_content_text.getLayout();
                if (l != null)
                {
                    // Example: a 120-character text laid out in 3 lines ending at 120 gives a
                    // 120-character substring, so the ellipsis test decides. If the last laid-out
                    // line ends at 80, the substring has 80 characters and the toggle shows.
                    int lines = post_content_text.getLayout().getLineStart(0);
                    int lines2 = post_content_text.getLayout()
                            .getLineEnd(post_content_text.getLineCount() - 1);
                    String lines3 = post_content_text.getText().toString().substring(lines, lines2);
                    if (lines3.length() == post_content_text.getText().length())
                    {
                        post_content_text_expand.setVisibility(View.GONE);

                        int lines4 = l.getLineCount();
                        if (lines4 > 0)
                        {
                            int ellipsisCount = l.getEllipsisCount(lines4 - 1);
                            if (ellipsisCount > 0)
                            {
                                post_content_text_expand.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                post_content_text_expand.setVisibility(View.GONE);
                            }
                        }
                    }
                    else
                    {
                        post_content_text_expand.setVisibility(View.VISIBLE);
                    }
                    // The listener removes itself after the first usable layout, so it runs once
                    // per bind; onBind adds it again for the next post.
                    post_content_text.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(content_lines_listener);
                }
            }
        };

        /**
         * One-time wiring per holder: it finds the views and sets listeners that read the post
         * bound later. It also sets author and delete visibility, which depends only on the
         * adapter-wide userProfileUid.
         */
        public PostItem(View itemView)
        {
            super(itemView);
            nickname = itemView.findViewById(R.id.user_nickname);
            post_content_text = itemView.findViewById(R.id.ugc_content_text);
            post_likes_amount = itemView.findViewById(R.id.ugc_like_amount);
            // The comment control is hidden on every row in this list.
            itemView.findViewById(R.id.ugc_comment).setVisibility(View.GONE);
            post_comments_amount = itemView.findViewById(R.id.ugc_comment_amount);
            user_profile_pic = itemView.findViewById(R.id.user_profile_pic);
            post_location = itemView.findViewById(R.id.ugc_post_location);
            post_time = itemView.findViewById(R.id.ugc_post_time);
            ugc_label_1 = itemView.findViewById(R.id.ugc_label_1);
            ugc_label_2 = itemView.findViewById(R.id.ugc_label_2);
            post_like_icon = itemView.findViewById(R.id.ugc_like_icon);
            itemView.findViewById(R.id.ugc_like).setOnClickListener(v -> likeOrUnlike());
            // A tap on the row opens the note by its id: video notes in the video viewer, the
            // rest in the image/question viewer.
            itemView.setOnClickListener(v ->
            {
                Bundle args = new Bundle();
                // The viewer receives only the post id, taken as a string.
                args.putString("id", post.opt("id").toString());
                // Inside a holder, getItemViewType() is the ViewHolder's own type recorded at
                // creation, not the adapter method that takes a position.
                appController.openActivity(activity, getItemViewType() == TYPE_VIDEO
                        ? UgcVideoPostViewerActivity.class : UgcImagePostQuestionViewerActivity.class, args);
            });
            post_content_text_expand = itemView.findViewById(R.id.ugc_content_text_expand);
            View profilePicCard = itemView.findViewById(R.id.user_profile_pic_card);
            View deleteButton = itemView.findViewById(R.id.ugc_delete);
            ugc_post_user_details_linear_layout = itemView
                    .findViewById(R.id.ugc_post_user_details_linear_layout);
            doctor_post_verifier_1 = itemView.findViewById(R.id.doctor_ugc_post_verifier);
            doctor_post_verifier_2 = itemView.findViewById(R.id.doctor_ugc_post_verifier_1);
            // Collapsing keeps the toggle visible so the text can be expanded again, while
            // expanding hides the toggle.
            post_content_text_expand.setOnClickListener(v ->
            {
                if (post_content_text.isExpanded())
                {
                    post_content_text.collapse();
                    post_content_text_expand.setVisibility(View.VISIBLE);
                }
                else
                {
                    post_content_text.expand();
                    post_content_text_expand.setVisibility(View.GONE);
                }
            });
            // userProfileUid is only assigned in the constructor, so this branch is the same for
            // every holder of one adapter.
            if (userProfileUid == null)
            {
                deleteButton.setVisibility(View.GONE);
                if (profilePicCard != null && nickname != null)
                {
                    profilePicCard.setVisibility(View.VISIBLE);
                    nickname.setVisibility(View.VISIBLE);
                    profilePicCard.setOnClickListener(v ->
                    {
                        try
                        {
                            // Avatar routing: an author flagged isdoctor opens the doctor page
                            // with the author object, otherwise an attached doctor object opens
                            // that doctor's page, and otherwise the user profile viewer gets the
                            // author object as a JSON string.
                            if (post.optBoolean("isdoctor", false))
                            {
                                ExpertOnlineActivity.openUgcDoctor(activity, post.getJSONObject("user"));
                            }
                            else if (post.has("doctor") && post.opt("doctor") instanceof JSONObject)
                            {
                                ExpertOnlineActivity.openUgcDoctor(activity, post.getJSONObject("doctor"));
                            }
                            else
                            {
                                JSONObject user = post.getJSONObject("user");
                                Bundle args = new Bundle();
                                args.putString("user", user.toString());
                                appController.openActivity(activity, UgcUserProfileViewerActivity.class, args);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    });
                }
            }
            else
            {
                // On a profile page every row belongs to the same user, so avatar and nickname are
                // hidden.
                if (profilePicCard != null && nickname != null)
                {
                    profilePicCard.setVisibility(View.GONE);
                    nickname.setVisibility(View.GONE);
                }
                // Delete appears only when the viewed profile belongs to the signed-in user.
                if (userProfileUid.equals(AppController.uid))
                {
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setOnClickListener(v ->
                    {
                        try
                        {
                            // Runs only after the user confirms. It looks up the post by the row's
                            // position at that moment, sends its id to the delete endpoint, and
                            // keeps the button unclickable until a response or error re-enables
                            // it.
                            Action clickOkay = () ->
                            {
                                JSONObject ugcPost = ugcPosts.get(getAdapterPosition());
                                // The delete request carries only the post id.
                                appController.serverDataHandler
                                        .postJsonObjectCustomStatus(
                                                "https://app.example/apijson/del_ugc",
                                                new JSONObject()
                                                        .put("id", ugcPost.opt("id")))
                                        .subscribe(
                                                status ->
                                                {
                                                    v.setClickable(true);
                                                    if (status.succes)
                                                    {
                                                        // JSONObject does not override equals, so this
                                                        // removes the exact object fetched above, even if
                                                        // the list order changed while the request was
                                                        // pending.
                                                        ugcPosts.remove(ugcPost);
                                                        // The holder's position is read after the list
                                                        // removal but before any notify, so it still names
                                                        // the removed row's slot.
                                                        notifyItemRemoved(getAdapterPosition());
                                                        if (onPostsLoaded != null)
                                                        {
                                                            // The callback sees the list without the deleted
                                                            // post.
                                                            onPostsLoaded.accept(ugcPosts);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        System.out.println(status.data);
                                                        Toast
                                                                .makeText(activity,
                                                                        status.data.getString("msg"),
                                                                        Toast.LENGTH_LONG)
                                                                .show();
                                                    }
                                                },
                                                e ->
                                                {
                                                    e.printStackTrace();
                                                    v.setClickable(true);
                                                });
                                // Blocks repeat taps while the delete request is pending.
                                v.setClickable(false);
                            };

                            // Confirmation dialog asking whether to delete, warning that the
                            // post's comments go too; only the confirm button has an action.
                            IosConfirmDialog.showDialog((FragmentActivity) activity, false, "确认删除", "评论也将一起删除，确认删除？", "确认",
                                    "取消",
                                    clickOkay, null);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    });
                }
                else
                {
                    deleteButton.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Binds shared fields in order: content text, doctor badge, the truncation listener,
         * author, labels, counts and margin. A missing "user" or "plate" throws and stops binding
         * at that point.
         */
        @Override
        public void onBind(int position) throws Exception
        {
            post = ugcPosts.get(position);
            // The toggle starts hidden for each bind; the layout listener shows it again if the
            // new text is truncated.
            post_content_text_expand.setVisibility(View.GONE);
            String content = post.optString("content");
            // Whitespace-only content hides the text view entirely.
            if (content.trim().isEmpty())
            {
                post_content_text.setText("");
                post_content_text.setVisibility(View.GONE);
            }
            else if (post.optBoolean("isquestion", false))
            {
                // The question prefix is 6 characters (two characters, a space, a colon and two
                // spaces) at the start of the text, so the span covers indices 0 to 6.
                String contentQuestion = "问题 :  " + content;
                SpannableString questionSpan = new SpannableString(contentQuestion);
                int firstIndex = questionSpan.toString().indexOf("问题 :  ");
                if (firstIndex == -1)
                {
                    post_content_text.setText(content);
                    return;
                }
                questionSpan.setSpan(new ForegroundColorSpan(AppController.colorYellow_ugc), firstIndex, firstIndex + 6,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                post_content_text.setText(questionSpan);
                // Visibility is set again here because a recycled view may have been hidden by an
                // earlier empty post.
                post_content_text.setVisibility(View.VISIBLE);
            }
            else
            {
                post_content_text.setText(content);
                post_content_text.setVisibility(View.VISIBLE);
            }

            // The doctor badge appears only in feed mode for posts whose author is flagged
            // isdoctor; the author row then gets 30dp right padding, which is reset to zero
            // otherwise so recycled views don't keep it.
            if (post.optBoolean("isdoctor", false) && userProfileUid == null)
            {
                if (doctor_post_verifier_1 != null && doctor_post_verifier_2 != null)
                {
                    doctor_post_verifier_1.setVisibility(View.VISIBLE);
                    doctor_post_verifier_2.setVisibility(View.VISIBLE);
                }
                if (ugc_post_user_details_linear_layout != null)
                {
                    ugc_post_user_details_linear_layout.setPadding(0, 0, appController.returnPixelFromDPI(30), 0);
                }
            }
            else
            {
                if (doctor_post_verifier_1 != null && doctor_post_verifier_2 != null)
                {
                    doctor_post_verifier_1.setVisibility(View.GONE);
                    doctor_post_verifier_2.setVisibility(View.GONE);
                }
                if (ugc_post_user_details_linear_layout != null)
                {
                    ugc_post_user_details_linear_layout.setPadding(0, 0, 0, 0);
                }
            }
            // Added on every bind; it is removed either by itself after one usable layout or in
            // onRecycleView.
            post_content_text.getViewTreeObserver().addOnGlobalLayoutListener(content_lines_listener);
            // getJSONObject throws when "user" is missing, so labels, counts and margin stay as
            // the previous post left them.
            JSONObject user = post.getJSONObject("user");
            // Author name and avatar are filled only in feed mode, and the avatar is requested at
            // the 46dp avatar size.
            if (user_profile_pic != null && nickname != null && userProfileUid == null)
            {
                nickname.setText(user.optString("nickname"));
                appController.imageLoader.downloadCustomURL(user.optString("headimageurl"),
                        user_profile_pic,
                        profilePicImageDimen, profilePicImageDimen);
            }
            // The first label always reads index 0, so an empty "plate" array throws here. The
            // second label shows only with two or more entries, and entries after the second are
            // not shown.
            JSONArray plates = post.getJSONArray("plate");
            ugc_label_1.setText(plates.getJSONObject(0).optString("name"));

            if (plates.length() > 1)
            {
                ugc_label_2.setVisibility(View.VISIBLE);
                ugc_label_2.setText(plates.getJSONObject(1).optString("name"));
            }
            else
            {
                ugc_label_2.setVisibility(View.GONE);
            }

            // opt returns null for a missing key, so a post without thumbcount or commentcount
            // throws here.
            post_likes_amount.setText(post.opt("thumbcount").toString());
            post_comments_amount.setText(post.opt("commentcount").toString());
            post_time.setText(post.optString("addtime"));
            post_location.setText(post.optString("address"));
            post_like_icon
                    .setImageResource(post.optBoolean("islike") ? R.drawable.ic_ugc_liked : R.drawable.ic_ugc_like);

            // The layout params are changed and set back on every bind, because a recycled row may
            // carry the margin chosen for another position.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (position == 0)
            {
                // Only the first row can drop its top margin, depending on showMarginOnFirstItem;
                // every other row gets 10dp.
                layoutParams.topMargin = showMarginOnFirstItem ? marginTop : 0;
            }
            else
            {
                layoutParams.topMargin = marginTop;
            }
            itemView.setLayoutParams(layoutParams);
        }

        /**
         * Optimistic like toggle: the icon and count change before the request is sent. Example:
         * islike false and thumbcount 5 shows liked and 6 and sends flag "1", and success stores
         * true and 6 in the post. A non-success status leaves the post values unchanged, so the
         * next bind redraws them from the post.
         */
        private void likeOrUnlike()
        {
            try
            {
                // Read once and captured, so the request flag, the stored result and the rollback
                // all use the state from before the tap.
                boolean isLiked = post.optBoolean("islike");
                post_like_icon.setImageResource(isLiked ? R.drawable.ic_ugc_like : R.drawable.ic_ugc_liked);
                int thumbAmount = post.optInt("thumbcount");
                post_likes_amount.setText(Integer.toString(isLiked ? thumbAmount - 1 : thumbAmount + 1));
                // "1" asks the server to like and "0" to unlike; cid is the post id as a string.
                String toggle = isLiked ? "0" : "1";
                JSONObject jsonContent = new JSONObject()
                        .put("flag", toggle)
                        .put("uid", AppController.uid)
                        .put("cid", post.opt("id").toString());
                appController.serverDataHandler
                        .postJsonObjectCustomStatus("https://app.example/apijson/ugc_thumb",
                                jsonContent)
                        .subscribe(status ->
                        {
                            if (status.succes)
                            {
                                // The post is updated only after the server confirms, so later
                                // binds show the confirmed state.
                                post.put("islike", !isLiked);
                                post.put("thumbcount", isLiked ? thumbAmount - 1 : thumbAmount + 1);
                            }
                            else
                            {
                                Toast.makeText(activity,
                                        status.data.getString("msg"),
                                        Toast.LENGTH_LONG)
                                        .show();
                                System.out.println(status.data);
                            }
                        }, e ->
                        {
                            e.printStackTrace();
                            // On error the icon returns to the pre-tap state and the count is
                            // redrawn from the unchanged post.
                            post_like_icon.setImageResource(isLiked ? R.drawable.ic_ugc_liked : R.drawable.ic_ugc_like);
                            post_likes_amount.setText(post.opt("thumbcount").toString());
                        });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Clears and collapses the text and drops a pending layout listener, so a listener
         * registered for the old post cannot change the toggle for the next one.
         */
        @Override
        public void onRecycleView()
        {
            post_content_text.setText("");
            post_content_text.collapse();
            post_content_text.getViewTreeObserver().removeOnGlobalLayoutListener(content_lines_listener);
        }
    }

    /**
     * Shows a preview frame of the post's first video, sized to keep its aspect ratio within a
     * 220dp-wide box no taller than maxPageHeight.
     */
    public class VideoPost extends PostItem
    {
        private ImageView ugc_post_image;
        private int maxImageWidth;

        public VideoPost(View itemView)
        {
            super(itemView);
            ugc_post_image = itemView.findViewById(R.id.ugc_content_pic);
            // Width cap is the smaller of pageWidth and 220dp; for example, with pageWidth 1020px
            // at 3x density the cap is 660px.
            maxImageWidth = pageWidth > appController.returnPixelFromDPI(220) ? appController.returnPixelFromDPI(220)
                    : pageWidth;
        }

        @Override
        public void onBind(int position) throws Exception
        {
            super.onBind(position);
            // Only entry 0 of "video" is used, and it must carry width, height and file or binding
            // throws.
            JSONArray images = post.getJSONArray("video");
            JSONObject imageJson = images.getJSONObject(0);

            // The view is sized from the reported video dimensions before the frame loads, so the
            // row height is known up front.
            applyAspectRationDimensions(ugc_post_image, imageJson.getInt("width"),
                    imageJson.getInt("height"), maxImageWidth, maxPageHeight);

            // Loads a frame of the video as its preview image
            appController.imageLoader.downloadCustomURLCenterInside(
                    imageJson.getString("file") + "?vframe/jpg/offset/1",
                    ugc_post_image,
                    imageJson.getInt("width"),
                    imageJson.getInt("height"));
        }
    }

    /**
     * Shows the first image at its aspect ratio; it also serves text-only posts, whose empty image
     * array hides the view. A tap opens the slideshow at index 0.
     */
    public class SingleImagePost extends PostItem
    {
        private ImageView ugc_post_image;
        private int maxImageWidth;

        public SingleImagePost(View itemView)
        {
            super(itemView);
            ugc_post_image = itemView.findViewById(R.id.ugc_content_pic);
            ugc_post_image.setOnClickListener((v) ->
            {
                try
                {
                    openImage(post.getJSONArray("images"), 0);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            });
            // Same width cap as the video row: the smaller of pageWidth and 220dp.
            maxImageWidth = pageWidth > appController.returnPixelFromDPI(220) ? appController.returnPixelFromDPI(220)
                    : pageWidth;
        }

        @Override
        public void onBind(int position) throws Exception
        {
            super.onBind(position);
            // Text-only posts land here from getItemViewType, so the image view must be hidden and
            // shown again per bind.
            if (post.getJSONArray("images").length() == 0)
            {
                ugc_post_image.setVisibility(View.GONE);
            }
            else
            {
                ugc_post_image.setVisibility(View.VISIBLE);
                JSONArray images = post.getJSONArray("images");
                JSONObject imageJson = images.getJSONObject(0);

                applyAspectRationDimensions(ugc_post_image, imageJson.getInt("width"),
                        imageJson.getInt("height"), maxImageWidth, maxPageHeight);

                // The download is requested at the image's own reported size, while the view keeps
                // the box computed above.
                appController.imageLoader.downloadCustomURLCenterInside(imageJson.getString("file"), ugc_post_image,
                        imageJson.getInt("width"),
                        imageJson.getInt("height"));
            }
        }

    }

    /**
     * Fits the view into maxWidth by maxHeight while keeping the source ratio. Example: 800x600
     * into 660 wide gives a height of 495, under a 1020 cap, so 660x495. For 600x1200, the
     * width-based height 1320 reaches the cap, so the height becomes 1020 and the width
     * 1020*600/1200 = 510.
     */
    private void applyAspectRationDimensions(View imageView, int originalWidth,
            double originalHeight, int maxWidth, int maxHeight)
    {
        try
        {
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // originalHeight is a double, so this product is computed in floating point and cannot
            // overflow int. A zero originalWidth gives infinity, which casts to Integer.MAX_VALUE
            // and takes the height-capped branch with width 0.
            int calculatedHeight = (int) (maxWidth * originalHeight / originalWidth);
            if (calculatedHeight < maxHeight)
            {
                layoutParams.width = maxWidth;
                layoutParams.height = calculatedHeight;
                imageView.setLayoutParams(layoutParams);
            }
            else
            {
                layoutParams.height = maxHeight;
                layoutParams.width = (int) (maxHeight * originalWidth / originalHeight);
                imageView.setLayoutParams(layoutParams);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows all images in a three-column grid of square-ish cells, each of which opens the
     * slideshow at its own index. Cells are added on every bind and removed in onRecycleView.
     */
    public class MultipleImagePost extends PostItem
    {
        private GridLayout ugc_post_image_grid;

        public MultipleImagePost(View itemView)
        {
            super(itemView);
            ugc_post_image_grid = itemView.findViewById(R.id.ugc_content_pic_grid);
        }

        @Override
        public void onBind(int position) throws Exception
        {
            super.onBind(position);
            JSONArray images = post.getJSONArray("images");
            ugc_post_image_grid.setColumnCount(3);
            // Each cell is a third of pageWidth tall and a third minus 2.5dp wide, whatever the
            // image count. For example, pageWidth 1020px gives cells 340px tall and about 332px
            // wide at 3x density.
            int imageViewHeight = images.length() == 2 ? pageWidth / 3 : pageWidth / 3;
            int imageViewWidth = (images.length() == 2 ? pageWidth / 3 : pageWidth / 3)
                    - appController.returnPixelFromDPI(2.5f);
            int margin = appController.returnPixelFromDPI(2.5f);
            for (int i = 0; i < images.length(); ++i)
            {
                // Copied into its own variable so each click lambda captures its own index.
                int currentIndex = i;
                JSONObject imageJson = images.getJSONObject(currentIndex);
                ImageView ugc_post_image = new ImageView(activity);
                ugc_post_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                layoutParams.height = imageViewHeight;
                if (images.length() == 2)
                {
                    layoutParams.width = imageViewWidth;
                }
                else
                {
                    layoutParams.width = imageViewWidth;
                }
                // The grid index is the current child count, which includes spacer views. With
                // four images, the children run img0, img1, spacer, img2, img3, spacer, so each
                // row holds two images and a blank.
                setDimensionsInGrid(layoutParams, margin, ugc_post_image_grid.getChildCount(), 3);

                ugc_post_image_grid.addView(ugc_post_image, layoutParams);

                // Each thumbnail is requested at its cell size and shown center-cropped.
                appController.imageLoader.downloadCustomURL(imageJson.getString("file"), ugc_post_image,
                        imageViewWidth, imageViewHeight);

                ugc_post_image.setOnClickListener(v ->
                {
                    try
                    {
                        openImage(images, currentIndex);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                });

                // With four images, empty cells keep them in a 2x2 arrangement
                if (images.length() == 4 && (i == 1 || i == 3))
                {
                    GridLayout.LayoutParams layoutParams2 = new GridLayout.LayoutParams();
                    layoutParams2.height = imageViewHeight;
                    layoutParams2.width = imageViewWidth;
                    setDimensionsInGrid(layoutParams2, margin, ugc_post_image_grid.getChildCount(), 3);

                    View view = new View(activity);
                    ugc_post_image_grid.addView(view, layoutParams2);
                }
            }
        }

        /**
         * Sets margins from the column, found as index modulo column count: the first column has
         * no start margin, the last column has no end margin, and middle cells have both. Every
         * cell gets top and bottom margins. With 3 columns, indexes 0 and 3 are first, 2 and 5 are
         * last, and 1 and 4 are middle.
         */
        private void setDimensionsInGrid(GridLayout.LayoutParams layoutParams,
                int margin, int currentIndex, int gridLayoutColumnCount)
        {
            if (currentIndex == 0 || (currentIndex % gridLayoutColumnCount == 0))
            {
                layoutParams.setMarginStart(0);
                layoutParams.setMarginEnd(margin);
            }
            else if ((currentIndex >= gridLayoutColumnCount - 1 && currentIndex + 1 == gridLayoutColumnCount)
                    || (currentIndex + 1) % gridLayoutColumnCount == 0)
            {
                layoutParams.setMarginStart(margin);
                layoutParams.setMarginEnd(0);
            }
            else
            {
                layoutParams.setMarginEnd(margin);
                layoutParams.setMarginStart(margin);
            }
            layoutParams.topMargin = margin;
            layoutParams.bottomMargin = margin;
        }

        /**
         * Removes the image and spacer views added on bind, so the next bind starts from an empty
         * grid.
         */
        @Override
        public void onRecycleView()
        {
            super.onRecycleView();
            ugc_post_image_grid.removeAllViews();
        }
    }

    /**
     * Single-image post with a doctor's reply block under it. The block shows only when "doctor"
     * is a JSON object and has its own expand toggle, truncation listener and doctor-page avatar
     * link.
     */
    public class SingleImagePostQuestion extends SingleImagePost
    {
        private final View doctor_post_content_text_expand, ugc_post_doctor_layout;
        private final ImageView doctor_profile_pic;
        private final TextView doctor_nickname, doctor_post_time;
        private final ExpandableTextView doctor_post_content_text;
        /**
         * Same truncation check as the content listener in PostItem, applied to the reply text: it
         * shows the reply toggle when lines are cut or the last line is ellipsized, then removes
         * itself.
         */
        private ViewTreeObserver.OnGlobalLayoutListener doctor_post_content_lines_listener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Layout l = doctor_post_content_text.getLayout();
                if (l != null)
                {
                    int lines = doctor_post_content_text.getLayout().getLineStart(0);
                    int lines2 = doctor_post_content_text.getLayout()
                            .getLineEnd(doctor_post_content_text.getLineCount() - 1);
                    String lines3 = doctor_post_content_text.getText().toString().substring(lines, lines2);
                    if (lines3.length() == doctor_post_content_text.getText().length())
                    {
                        doctor_post_content_text_expand.setVisibility(View.GONE);

                        int lines4 = l.getLineCount();
                        if (lines4 > 0)
                        {
                            int ellipsisCount = l.getEllipsisCount(lines4 - 1);
                            if (ellipsisCount > 0)
                            {
                                doctor_post_content_text_expand.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                doctor_post_content_text_expand.setVisibility(View.GONE);
                            }
                        }
                    }
                    else
                    {
                        doctor_post_content_text_expand.setVisibility(View.VISIBLE);
                    }
                    doctor_post_content_text.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(doctor_post_content_lines_listener);
                }
            }
        };

        /**
         * Finds the reply views and wires the reply toggle and doctor avatar once per holder; both
         * read the post bound later.
         */
        public SingleImagePostQuestion(View itemView)
        {
            super(itemView);
            doctor_profile_pic = itemView.findViewById(R.id.doctor_profile_pic);
            doctor_post_content_text = itemView.findViewById(R.id.doctor_ugc_content_text);
            doctor_post_content_text_expand = itemView.findViewById(R.id.doctor_ugc_content_text_expand);
            doctor_nickname = itemView.findViewById(R.id.doctor_nickname);
            doctor_post_time = itemView.findViewById(R.id.doctor_ugc_post_time);
            ugc_post_doctor_layout = itemView.findViewById(R.id.ugc_post_doctor_layout);
            // Same toggle rule as the content text: collapsing keeps the toggle, expanding hides
            // it.
            doctor_post_content_text_expand.setOnClickListener(v ->
            {
                if (doctor_post_content_text.isExpanded())
                {
                    doctor_post_content_text.collapse();
                    doctor_post_content_text_expand.setVisibility(View.VISIBLE);
                }
                else
                {
                    doctor_post_content_text.expand();
                    doctor_post_content_text_expand.setVisibility(View.GONE);
                }
            });
            // A post without a "doctor" object makes getJSONObject throw; the error is printed and
            // nothing opens.
            itemView.findViewById(R.id.doctor_profile_pic_card).setOnClickListener(v ->
            {
                try
                {
                    ExpertOnlineActivity.openUgcDoctor(activity, post.getJSONObject("doctor"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            });
        }

        /**
         * Calls super first so post and the shared fields are bound before the reply block reads
         * them.
         */
        @Override
        public void onBind(int position) throws Exception
        {
            super.onBind(position);
            // A missing key, a JSON null or a non-object "doctor" all hide the whole reply block.
            if (post.has("doctor") && post.opt("doctor") instanceof JSONObject)
            {
                ugc_post_doctor_layout.setVisibility(View.VISIBLE);
                // The reply toggle starts hidden each bind until its layout listener decides.
                doctor_post_content_text_expand.setVisibility(View.GONE);
                JSONObject doctor = post.getJSONObject("doctor");
                doctor_nickname.setText(doctor.optString("nickname"));
                appController.imageLoader.downloadCustomURL(doctor.optString("headimageurl"), doctor_profile_pic,
                        profilePicImageDimen, profilePicImageDimen);
                // The reply text and its time come from the post itself, not from the doctor
                // object.
                doctor_post_content_text.setText(post.optString("reply"));
                doctor_post_time.setText(post.optString("replytime"));
                doctor_post_content_text.getViewTreeObserver()
                        .addOnGlobalLayoutListener(doctor_post_content_lines_listener);
            }
            else
            {
                ugc_post_doctor_layout.setVisibility(View.GONE);
            }
        }

        /**
         * Clears the shared parts through super, then resets the reply text and drops its pending
         * listener.
         */
        @Override
        public void onRecycleView()
        {
            super.onRecycleView();
            doctor_post_content_text.setText("");
            doctor_post_content_text.collapse();
            doctor_post_content_text.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(doctor_post_content_lines_listener);
        }
    }

    /**
     * Image-grid post with the same doctor reply block and rules as SingleImagePostQuestion,
     * placed on top of the grid binding.
     */
    public class MultipleImagePostQuestion extends MultipleImagePost
    {
        private final View doctor_post_content_text_expand, ugc_post_doctor_layout;
        private final ImageView doctor_profile_pic;
        private final TextView doctor_nickname, doctor_post_time;
        private final ExpandableTextView doctor_post_content_text;
        /**
         * Truncation check for the reply text, identical to the one in SingleImagePostQuestion,
         * removing itself after its first usable layout.
         */
        private ViewTreeObserver.OnGlobalLayoutListener doctor_post_content_lines_listener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Layout l = doctor_post_content_text.getLayout();
                if (l != null)
                {
                    int lines = doctor_post_content_text.getLayout().getLineStart(0);
                    int lines2 = doctor_post_content_text.getLayout()
                            .getLineEnd(doctor_post_content_text.getLineCount() - 1);
                    String lines3 = doctor_post_content_text.getText().toString().substring(lines, lines2);
                    if (lines3.length() == doctor_post_content_text.getText().length())
                    {
                        doctor_post_content_text_expand.setVisibility(View.GONE);

                        int lines4 = l.getLineCount();
                        if (lines4 > 0)
                        {
                            int ellipsisCount = l.getEllipsisCount(lines4 - 1);
                            if (ellipsisCount > 0)
                            {
                                doctor_post_content_text_expand.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                doctor_post_content_text_expand.setVisibility(View.GONE);
                            }
                        }
                    }
                    else
                    {
                        doctor_post_content_text_expand.setVisibility(View.VISIBLE);
                    }
                    doctor_post_content_text.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(doctor_post_content_lines_listener);
                }
            }
        };

        /**
         * Wires the reply toggle and doctor avatar once; both read the post set by the next bind.
         */
        public MultipleImagePostQuestion(View itemView)
        {
            super(itemView);
            doctor_profile_pic = itemView.findViewById(R.id.doctor_profile_pic);
            doctor_post_content_text = itemView.findViewById(R.id.doctor_ugc_content_text);
            doctor_post_content_text_expand = itemView.findViewById(R.id.doctor_ugc_content_text_expand);
            doctor_nickname = itemView.findViewById(R.id.doctor_nickname);
            doctor_post_time = itemView.findViewById(R.id.doctor_ugc_post_time);
            ugc_post_doctor_layout = itemView.findViewById(R.id.ugc_post_doctor_layout);
            doctor_post_content_text_expand.setOnClickListener(v ->
            {
                if (doctor_post_content_text.isExpanded())
                {
                    doctor_post_content_text.collapse();
                    doctor_post_content_text_expand.setVisibility(View.VISIBLE);
                }
                else
                {
                    doctor_post_content_text.expand();
                    doctor_post_content_text_expand.setVisibility(View.GONE);
                }
            });
            // Opens the attached doctor's page; a missing "doctor" object throws, and the error is
            // only printed.
            itemView.findViewById(R.id.doctor_profile_pic_card).setOnClickListener(v ->
            {
                try
                {
                    ExpertOnlineActivity.openUgcDoctor(activity, post.getJSONObject("doctor"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            });
        }

        /**
         * Grid binding runs first through super, then the reply block is shown or hidden based on
         * the "doctor" entry.
         */
        @Override
        public void onBind(int position) throws Exception
        {
            super.onBind(position);
            // Only a JSON object under "doctor" shows the block; anything else hides it so a
            // recycled row doesn't show a stale reply.
            if (post.has("doctor") && post.opt("doctor") instanceof JSONObject)
            {
                ugc_post_doctor_layout.setVisibility(View.VISIBLE);
                doctor_post_content_text_expand.setVisibility(View.GONE);
                JSONObject doctor = post.getJSONObject("doctor");
                doctor_nickname.setText(doctor.optString("nickname"));
                appController.imageLoader.downloadCustomURL(doctor.optString("headimageurl"), doctor_profile_pic,
                        profilePicImageDimen, profilePicImageDimen);
                doctor_post_content_text.setText(post.optString("reply"));
                doctor_post_time.setText(post.optString("replytime"));
                doctor_post_content_text.getViewTreeObserver()
                        .addOnGlobalLayoutListener(doctor_post_content_lines_listener);
            }
            else
            {
                ugc_post_doctor_layout.setVisibility(View.GONE);
            }
        }

        /**
         * Runs the grid cleanup through super (which also clears the content text), then clears
         * the reply text and its listener.
         */
        @Override
        public void onRecycleView()
        {
            super.onRecycleView();
            doctor_post_content_text.setText("");
            doctor_post_content_text.collapse();
            doctor_post_content_text.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(doctor_post_content_lines_listener);
        }
    }
}
