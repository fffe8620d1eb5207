/*
 * Shows one user post by id, with its text, topic labels, like and comment counts, an optional
 * doctor reply and an image grid, and lets the user like it, comment or reply, and share it.
 * onCreate resolves the id, binds views, wires listeners and the comment list, then getPost
 * fetches the detail and setData fills the views and stores the JSON in post. likeOrUnlike, share
 * and postComment later read and update that stored JSON. The root layout stays transparent until
 * setData fades it in, and a failed load leaves the screen through onBackPressed. The reply target
 * (pid, reply_id, ppid) is set by the comment adapter's callback and cleared after a successful
 * comment.
 */
package com.bririvia.caihongyuer.UI.UGC;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.ExpertOnlineActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;
import com.bririvia.caihongyuer.Utility.ImageSlideShowActivity;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONObject;

public class UgcImagePostQuestionViewerActivity extends AppCompatActivity {

    private AppBarLayout appBarLayout;
    private View ugc_post_doctor_layout;
    private ImageView doctor_profile_pic;
    private ImageView post_like_icon;
    private TextView doctor_post_content_text;
    private TextView post_content_text;
    private TextView post_likes_amount;
    private TextView post_location;
    private TextView post_time;
    private TextView post_comments_amount;
    private TextView doctor_post_time;
    private TextView doctor_nickname;
    private TextView ugc_label_1;
    private TextView ugc_label_2;
    private EditText ugc_create_comment_edit_text;
    private GridLayout ugc_post_image_grid;
    private AppController appController;
    /**
     * Parent comment id sent with each new comment. "0" marks a top-level comment, and it returns
     * to "0" after every successful post.
     */
    private String pid = "0";
    /**
     * Set together with pid and reply_id when the user picks a comment to answer. It is sent only
     * when non-null.
     */
    private String ppid;
    private UgcCommentRecyclerAdapter ugcCommentRecyclerAdapter;
    /**
     * Post id, taken from the launch extras or the link's query parameter. It is sent as cid for
     * likes and comments and is passed to the comment adapter.
     */
    private String id;
    /**
     * Created on first use by openPostShareBottomSheet and null until then, which is why
     * onBackPressed checks it before reading its state.
     */
    private BottomSheetBehavior postShareBottomSheet;
    private String reply_id;
    /**
     * Latest post detail from the server, null until the first getPost succeeds. likeOrUnlike and
     * share read it inside try blocks, so a tap before loading only logs.
     */
    private JSONObject post;

    private void openProfile() {
        try {
            if (post.optBoolean("isdoctor", false)) {
                ExpertOnlineActivity.openUgcDoctor(this, post.getJSONObject("user"));
            } else if (post.has("doctor") && (post.opt("doctor") instanceof JSONObject)) {
                ExpertOnlineActivity.openUgcDoctor(this, post.getJSONObject("doctor"));
            } else {
                JSONObject user = post.getJSONObject("user");
                Bundle bundle = new Bundle();
                bundle.putString("user", user.toString());
                appController.openActivity(this, UgcUserProfileViewerActivity.class, bundle);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ugc_image_post_question_viewer);

        try {
            Bundle intentData = getIntent().getExtras();
            // Extras take priority. Only when they lack "id" does the code fall back to the
            // intent's data URI, so a link whose query holds id=123 yields id "123".
            id = (intentData != null && intentData.containsKey("id")) ? intentData.getString("id") : null;

            if (id == null) {
                Uri uri = getIntent().getData();
                if (uri == null) {
                    // The return stops view binding and the detail request for a screen that is
                    // already closing.
                    onBackPressed();
                    return;
                } else {
                    id = uri.getQueryParameter("id");
                }
            }
            // The application object supplies the server handler, image loader, keyboard helpers
            // and dp-to-pixel conversion used throughout.
            appController = (AppController) getApplication();
            appBarLayout = findViewById(R.id.app_bar_layout);
            // Kept invisible until setData animates alpha to 1, so half-filled views are not shown
            // while the detail loads.
            findViewById(R.id.rootLayout).setAlpha(0f);
            appBarLayout.findViewById(R.id.back).setOnClickListener(view -> onBackPressed());
            ugc_post_image_grid = appBarLayout.findViewById(R.id.ugc_content_pic_grid);
            post_content_text = appBarLayout.findViewById(R.id.ugc_content_text);
            post_likes_amount = findViewById(R.id.ugc_like_amount);
            post_location = appBarLayout.findViewById(R.id.ugc_post_location);
            post_time = appBarLayout.findViewById(R.id.ugc_post_time);
            post_comments_amount = appBarLayout.findViewById(R.id.ugc_comment_amount);
            ugc_label_1 = appBarLayout.findViewById(R.id.ugc_label_1);
            ugc_label_2 = appBarLayout.findViewById(R.id.ugc_label_2);
            post_like_icon = findViewById(R.id.ugc_like_icon);
            appBarLayout.findViewById(R.id.share).setOnClickListener(view -> openPostShareBottomSheet());
            doctor_profile_pic = appBarLayout.findViewById(R.id.doctor_profile_pic);
            doctor_post_content_text = appBarLayout.findViewById(R.id.doctor_ugc_content_text);
            doctor_nickname = appBarLayout.findViewById(R.id.doctor_nickname);
            doctor_post_time = appBarLayout.findViewById(R.id.doctor_ugc_post_time);
            ugc_post_doctor_layout = appBarLayout.findViewById(R.id.ugc_post_doctor_layout);
            appBarLayout.findViewById(R.id.doctor_profile_pic_card).setOnClickListener(view -> {
            });
            findViewById(R.id.ugc_like).setOnClickListener(view -> likeOrUnlike());
            ugc_create_comment_edit_text = findViewById(R.id.ugc_create_comment_edit_text);
            // The send action and its label make the keyboard's action key submit the comment
            // instead of inserting a newline.
            ugc_create_comment_edit_text.setImeOptions(EditorInfo.IME_ACTION_SEND);
            ugc_create_comment_edit_text.setRawInputType(InputType.TYPE_CLASS_TEXT);
            ugc_create_comment_edit_text.setImeActionLabel("发送", EditorInfo.IME_ACTION_SEND);
            // A send with blank or whitespace-only text is consumed (returns true) but posts
            // nothing. Otherwise the untrimmed text is sent. Other actions return false so default
            // handling still runs.
            ugc_create_comment_edit_text.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (ugc_create_comment_edit_text.getText().toString().trim().length() > 0) {
                        postComment(ugc_create_comment_edit_text.getText().toString());
                    }
                    return true;
                }
                return false;
            });
            // A view keeps a single click listener, so this one replaces the empty listener set
            // above. It reads post at tap time and only logs if the post or its doctor object is
            // absent.
            appBarLayout.findViewById(R.id.doctor_profile_pic_card).setOnClickListener(view -> {
                try {
                    ExpertOnlineActivity.openUgcDoctor(this, post.getJSONObject("doctor"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayoutManager);
            SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeLayout);
            // The adapter loads comments for id into the list and drives the swipe layout. Its
            // callback stores the tapped comment's pid, reply_id and ppid so the next postComment
            // answers that comment, then raises the keyboard.
            ugcCommentRecyclerAdapter = new UgcCommentRecyclerAdapter(this, swipeRefreshLayout, id, ugc_create_comment_edit_text, null, comment -> {
                pid = comment.pid;
                reply_id = comment.reply_id;
                ppid = comment.ppid;
                appController.showKeyBoardForEditText(ugc_create_comment_edit_text);
            });
            // Pull-to-refresh reloads both the comment list and the post detail. A failed detail
            // reload still closes the screen through getPost.
            swipeRefreshLayout.setOnRefreshListener(() -> {
                try {
                    ugcCommentRecyclerAdapter.refreshComments();
                    getPost();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            recyclerView.setAdapter(ugcCommentRecyclerAdapter);
            // Runs after the adapter is attached. The setData reached from here is what makes the
            // root layout visible.
            getPost();
            ImageView my_profile_pic = findViewById(R.id.my_profile_pic);
            // When user data is not cached yet, the avatar loads in the refresh callback. Either
            // path loads it at 50 dp converted to pixels.
            if (appController.user_data == null) {
                appController.refreshUserData(user_data -> appController.imageLoader.downloadCustomURL(user_data.optString("heading"), my_profile_pic, appController.returnPixelFromDPI(50), appController.returnPixelFromDPI(50)), null);
            } else {
                appController.imageLoader.downloadCustomURL(appController.user_data.optString("heading"), my_profile_pic, appController.returnPixelFromDPI(50), appController.returnPixelFromDPI(50));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception during setup closes the activity rather than leaving a partly wired
            // screen.
            onBackPressed();
        }
    }

    private void likeOrUnlike() {
        try {
            // The UI changes before the server answers. For example, with islike false and
            // thumbcount 5, the icon turns liked, the count shows 6 and flag is "1".
            boolean isLike = post.optBoolean("islike");
            // The icon shows the state after the tap, so a currently liked post gets the unliked
            // icon.
            post_like_icon.setImageResource(isLike ? R.drawable.ic_ugc_like : R.drawable.ic_ugc_liked);
            int likes = post.optInt("thumbcount");
            post_likes_amount.setText(Integer.toString(isLike ? likes - 1 : likes + 1));
            // "1" requests a like and "0" removes one, always the opposite of the current state.
            String flag = isLike ? "0" : "1";

            JSONObject jsonObject = new JSONObject()
                    .put("flag", flag)
                    .put("uid", AppController.uid)
                    .put("cid", id);
            appController.serverDataHandler
                    .postJsonObjectCustomStatus("https://appapi.ugc-health.example/apijson/ugc_thumb", jsonObject)
                    .subscribe(serverMsg -> {
                        // post changes only on success, so it keeps the last confirmed state,
                        // which the error branch restores from.
                        if (serverMsg.succes) {
                            post.put("islike", !isLike);
                            post.put("thumbcount", isLike ? likes - 1 : likes + 1);
                        } else {
                            Toast.makeText(this, serverMsg.data.getString("msg"), Toast.LENGTH_LONG).show();
                            System.out.println(serverMsg.data);
                        }
                    }, throwable -> {
                        throwable.printStackTrace();
                        // Resets the icon to the pre-tap state and the count from post, which
                        // still holds the old thumbcount because only the success branch writes
                        // it.
                        post_like_icon.setImageResource(isLike ? R.drawable.ic_ugc_liked : R.drawable.ic_ugc_like);
                        post_likes_amount.setText(post.opt("thumbcount").toString());
                    });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Builds the behavior, dim view and button listeners on the first call only. Later calls just
     * expand the sheet.
     */
    private void openPostShareBottomSheet() {
        if (postShareBottomSheet == null) {
            View sheet = findViewById(R.id.share_post_bottom_sheet);
            postShareBottomSheet = BottomSheetBehavior.from(sheet);
            View dim_view = findViewById(R.id.dim_view);
            dim_view.setOnClickListener(view -> postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));
            postShareBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // The dim view is shown only while the sheet is fully expanded. Tapping it
                    // collapses the sheet, which hides it again.
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        dim_view.setVisibility(View.VISIBLE);
                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        dim_view.setVisibility(View.GONE);
                    } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        // A drag snaps back to expanded, so the user cannot swipe the sheet shut.
                        // Only the dim view, cancel, back or a share choice collapse it.
                        postShareBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                }
            });
            sheet.findViewById(R.id.share_wechat_moments).setOnClickListener(view -> sharePostOnWechat(false));
            sheet.findViewById(R.id.share_wechat_chat).setOnClickListener(view -> sharePostOnWechat(true));
            sheet.findViewById(R.id.cancel).setOnClickListener(view -> postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));
        }
        postShareBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Empty post content is replaced by a default text. The link is built from the post id and the
     * current uid, and isChat picks the chat helper over the moments helper.
     */
    private void share(boolean isChat, Bitmap bitmap) {
        try {
            String content = post.optString("content");
            if (content.isEmpty()) {
                content = "小芽发现里有我的笔记，是你感兴趣的";
            }
            String url = "https://testapp.ugc-health.example/app-web/ugc/" + post.opt("id").toString() + "?uid=" + AppController.uid;
            if (isChat) {
                appController.shareTextOnWechat(url, content, "小芽笔记，分享生活，一键提问", bitmap);
            } else {
                appController.shareMomentsOnWechat(url, content, "小芽笔记，分享生活，一键提问", bitmap);
            }
            // The success callback is stored on the shared application object after the share
            // call. It logs a share event with the post id and its title, or "" when there is no
            // title.
            appController.onShareSuccess = () -> appController.logUserEvent("2", "article_detail_share_success", post.opt("id").toString(), post.optString("title", ""));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Collapses the sheet first, then decodes the share icon on the io scheduler and delivers it
     * on the main thread. If decoding fails, the post is still shared with a null bitmap.
     */
    private void sharePostOnWechat(boolean isChat) {
        postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        try {
            Single.fromCallable(() -> BitmapFactory.decodeResource(getResources(), R.drawable.ugc_share_icon))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bitmap -> share(isChat, bitmap), throwable -> {
                        throwable.printStackTrace();
                        share(isChat, null);
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Sends uid, post id, content and the current reply target. pid "0" with null reply_id and
     * ppid makes a top-level comment, while values set by the adapter callback make a reply.
     */
    public void postComment(String content) {
        try {
            JSONObject jsonObject = new JSONObject()
                    .put("uid", AppController.uid)
                    .put("cid", id)
                    .put("pid", pid)
                    .put("content", content);
            if (reply_id != null) {
                jsonObject.put("reply_id", reply_id);
            }
            if (ppid != null) {
                jsonObject.put("ppid", ppid);
            }
            appController.serverDataHandler
                    .postJsonObjectCustomStatus("https://appapi.ugc-health.example/apijson/ugc_comment_v2", jsonObject)
                    .subscribe(serverMsg -> {
                        // On success the input is cleared and the list reloaded. The reply target
                        // is reset so the next comment is top-level. The local count goes up by
                        // one, so 7 becomes 8 and shows as "(8)", and the hint is restored.
                        if (serverMsg.succes) {
                            ugc_create_comment_edit_text.setText("");
                            ugcCommentRecyclerAdapter.refreshComments();
                            pid = "0";
                            reply_id = null;
                            ppid = null;
                            int comments = post.optInt("commentcount") + 1;
                            post.put("commentcount", comments);
                            post_comments_amount.setText("(" + comments + ")");
                            ugc_create_comment_edit_text.setHint("点赞都是套路，评论才叫真诚");

                        } else {
                            Toast.makeText(UgcImagePostQuestionViewerActivity.this, serverMsg.data.getString("msg"), Toast.LENGTH_LONG).show();
                            System.out.println(serverMsg.data);
                        }
                    }, throwable -> appController.onUniversalError(throwable, null));

            // The keyboard is hidden as soon as the request starts, before any reply arrives, and
            // also when the server later rejects the comment.
            appController.hideKeyBoardForEditText(ugc_create_comment_edit_text);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // A back press first collapses an expanded share sheet and only a second one leaves.
        // onCreate and getPost call this method to close the screen, so an expanded sheet absorbs
        // that call.
        if (postShareBottomSheet != null && postShareBottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
            // Applies a custom exit animation for leaving the screen.
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }

    /**
     * Requests the detail for id and uid. A server rejection, an exception while filling views, or
     * a transport error all close the screen.
     */
    private void getPost() throws Exception {
        JSONObject jsonObject = new JSONObject()
                .put("id", id)
                .put("uid", AppController.uid);
        appController.serverDataHandler
                .postJsonObjectCustomStatus("https://appapi.ugc-health.example/apijson/ugc_detail_v2", jsonObject)
                .subscribe(serverMsg -> {
                    try {
                        if (serverMsg.succes) {
                            // The detail sits under the "data" key. If it is missing,
                            // optJSONObject gives null, setData throws on it, and the catch below
                            // closes the screen.
                            setData(serverMsg.data.optJSONObject("data"));
                        } else {
                            Toast.makeText(UgcImagePostQuestionViewerActivity.this, serverMsg.data.getString("msg"), Toast.LENGTH_LONG).show();
                            System.out.println(serverMsg.data);
                            onBackPressed();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        onBackPressed();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    onBackPressed();
                });
    }


    private void setData(JSONObject post) throws Exception {
        // Stored before any view work, so other handlers see the new post even when a later step
        // here throws.
        this.post = post;
        findViewById(R.id.rootLayout).animate().alpha(1f).start();
        String content = post.optString("content");
        // Blank or whitespace-only content hides the text view entirely.
        if (content.trim().isEmpty()) {
            post_content_text.setText("");
            post_content_text.setVisibility(View.GONE);
        } else if (post.optBoolean("isquestion", false)) {
            // Question posts get a fixed prefix, and the span colors exactly the prefix's
            // characters, leaving the user's content in the default color.
            String question = "问题 :  " + content;
            SpannableString spannableString = new SpannableString(question);
            int index = spannableString.toString().indexOf("问题 :  ");
            if (index == -1) {
                post_content_text.setText(content);
                return;
            } else {
                spannableString.setSpan(new ForegroundColorSpan(AppController.colorYellow_ugc), index, index + "问题 :  ".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                post_content_text.setText(spannableString);
            }
        } else {
            post_content_text.setText(content);
            post_content_text.setVisibility(View.VISIBLE);
        }
        // Doctor avatar size: 50 dp converted to pixels.
        int size = appController.returnPixelFromDPI(50);
        // "plate" must hold at least one entry, or getJSONObject(0) throws and getPost closes the
        // screen. The second label shows only when there are two or more entries, and entries past
        // the second are not shown.
        JSONArray plateJsonArray = post.getJSONArray("plate");
        ugc_label_1.setText(plateJsonArray.getJSONObject(0).optString("name"));
        if (plateJsonArray.length() > 1) {
            ugc_label_2.setVisibility(View.VISIBLE);
            ugc_label_2.setText(plateJsonArray.getJSONObject(1).optString("name"));
        } else {
            ugc_label_2.setVisibility(View.GONE);
        }
        // opt(...).toString() throws when thumbcount or commentcount is absent, which again ends
        // in getPost's catch.
        post_likes_amount.setText(post.opt("thumbcount").toString());
        post_comments_amount.setText("(" + post.opt("commentcount").toString() + ")");
        post_time.setText(post.optString("addtime"));
        post_location.setText(post.optString("address"));
        post_like_icon.setImageResource(post.optBoolean("islike") ? R.drawable.ic_ugc_liked : R.drawable.ic_ugc_like);
        // The doctor block appears only when "doctor" is a JSON object. A JSON null or any other
        // value hides it.
        if (post.has("doctor") && (post.opt("doctor") instanceof JSONObject)) {
            ugc_post_doctor_layout.setVisibility(View.VISIBLE);
            JSONObject doctorJSON = post.getJSONObject("doctor");
            doctor_nickname.setText(doctorJSON.optString("nickname"));
            appController.imageLoader.downloadCustomURL(doctorJSON.optString("headimageurl"), doctor_profile_pic, size, size);
            doctor_post_content_text.setText(post.optString("reply"));
            doctor_post_time.setText(post.optString("replytime"));
        } else {
            ugc_post_doctor_layout.setVisibility(View.GONE);
        }
        // "images" is required. The grid is cleared first so a refresh does not append to the
        // previous images.
        JSONArray imageJsonArray = post.getJSONArray("images");
        ugc_post_image_grid.removeAllViews();
        // Each tap rebuilds the full list of image URLs and opens the slideshow at the tapped
        // index, so the user can page through every image.
        Consumer<Integer> onImageClick = position -> {
            try {
                JSONArray urls = new JSONArray();
                for (int k = 0; k < imageJsonArray.length(); k++) {
                    JSONObject item = imageJsonArray.getJSONObject(k);
                    JSONObject url = new JSONObject().put("url", item.optString("file"));
                    urls.put(url);
                }
                Bundle bundle = new Bundle();
                bundle.putString("title", "");
                bundle.putInt("index", position);
                bundle.putBoolean("no_transition", true);
                bundle.putBoolean("saveInFolder", false);
                bundle.putBoolean("user", false);
                bundle.putString("json", urls.toString());
                bundle.putBoolean("has_url", true);
                Intent intent = new Intent(UgcImagePostQuestionViewerActivity.this, ImageSlideShowActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        };
        if (imageJsonArray.length() == 0) {
            ugc_post_image_grid.setVisibility(View.GONE);
        } else {
            // Width available to the grid: screen width minus 20 dp.
            int screenWidth = DimensionManager.getScreenWidth(this) - appController.returnPixelFromDPI(20);
            if (imageJsonArray.length() == 1) {
                ugc_post_image_grid.setColumnCount(1);
                JSONObject item = imageJsonArray.getJSONObject(0);
                ImageView image = new ImageView(UgcImagePostQuestionViewerActivity.this);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                // A single image is boxed to its aspect ratio, with width capped at 220 dp. At
                // density 3 on a 1080 px screen, the available width is 1020 px and the cap is 660
                // px, so a 1000x500 image gets 660x330 unless that height exceeds the screen minus
                // 100 dp.
                int maxWidth = screenWidth > appController.returnPixelFromDPI(220) ? appController.returnPixelFromDPI(220) : screenWidth;
                int maxHeight = DimensionManager.getScreenHeight(this) - appController.returnPixelFromDPI(100);
                // The fresh GridLayout params give applyAspectRationDimensions non-null params to
                // modify.
                image.setLayoutParams(new GridLayout.LayoutParams());
                // Both the grid and the image get the same box, so the grid wraps the single image
                // exactly.
                applyAspectRationDimensions(ugc_post_image_grid, item.getInt("width"), item.getInt("height"), maxWidth, maxHeight);
                applyAspectRationDimensions(image, item.getInt("width"), item.getInt("height"), maxWidth, maxHeight);
                appController.imageLoader.downloadCustomURLCenterInside(item.getString("file"), image, item.getInt("width"), item.getInt("height"));
                ugc_post_image_grid.addView(image);
                image.setOnClickListener(view -> {
                    try {
                        onImageClick.accept(0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            } else {
                // Several images use three columns. Each tile is a third of the available width
                // high, so 1020 px gives 340 px tiles, and tiles are 2.5 dp narrower than high so
                // the margins fit.
                ugc_post_image_grid.setColumnCount(3);
                int imageHeight;
                if (imageJsonArray.length() == 2) {
                    imageHeight = screenWidth / 3;
                } else {
                    imageHeight = screenWidth / 3;
                }
                int imageWidth = imageHeight - appController.returnPixelFromDPI(2.5f);
                int imageMargin = appController.returnPixelFromDPI(2.50f);
                for (int k = 0; k < imageJsonArray.length(); k++) {
                    JSONObject item = imageJsonArray.getJSONObject(k);
                    ImageView image = new ImageView(UgcImagePostQuestionViewerActivity.this);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams();
                    gridLayoutParams.height = imageHeight;
                    if (imageJsonArray.length() == 2) {
                        gridLayoutParams.width = imageWidth;
                    } else {
                        gridLayoutParams.width = imageWidth;
                    }
                    // A per-iteration copy, because the lambda needs an effectively final index.
                    int pos = k;
                    image.setOnClickListener(view -> {
                        try {
                            onImageClick.accept(pos);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                    // The child count is passed instead of k, so margins follow the real cell
                    // position, including the blank cells added for four images.
                    setDimensionsInGrid(gridLayoutParams, imageMargin, ugc_post_image_grid.getChildCount(), 3);
                    ugc_post_image_grid.addView(image, gridLayoutParams);
                    // Each download is requested at tile size.
                    appController.imageLoader.downloadCustomURL(item.getString("file"), image, imageWidth, imageHeight);
                    // With four images, a blank cell after the 2nd and 4th keeps them in a 2x2 layout
                    if (imageJsonArray.length() == 4 && (k == 1 || k == 3)) {
                        GridLayout.LayoutParams gridLayoutParams2 = new GridLayout.LayoutParams();
                        gridLayoutParams2.height = imageHeight;
                        gridLayoutParams2.width = imageWidth;
                        setDimensionsInGrid(gridLayoutParams2, imageMargin, ugc_post_image_grid.getChildCount(), 3);
                        ugc_post_image_grid.addView(new View(UgcImagePostQuestionViewerActivity.this), gridLayoutParams2);
                    }

                }

            }
        }


    }

    /**
     * Fits a width:height ratio into maxWidth, falling back to maxHeight when too tall. For
     * example, 1000x1500 with maxWidth 660 needs height 990. If maxHeight is 800, the height
     * becomes 800 and the width 800*1000/1500 = 533. Because height is a double, a zero width
     * gives an infinite ratio instead of a division error. That casts to the largest int, takes
     * the height-capped branch and sets the width to 0.
     */
    private void applyAspectRationDimensions(View view, int width, double height, int maxWidth, int maxHeight) {
        try {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            int requiredHeight = (int) ((maxWidth * height) / (width));
            if (requiredHeight < maxHeight) {
                layoutParams.width = maxWidth;
                layoutParams.height = requiredHeight;
                view.setLayoutParams(layoutParams);
            } else {
                layoutParams.height = maxHeight;
                layoutParams.width = (int) (maxHeight * width / height);
                view.setLayoutParams(layoutParams);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    // First column gets no start margin, last column no end margin
    private void setDimensionsInGrid(GridLayout.LayoutParams gridLayoutParams, int imageMargin, int imageCount, int columnCount) {
        // Column 0 of a row gets only an end margin. With three columns, index 2 or 5 matches the
        // second test and gets only a start margin, while indexes 1 and 4 get both.
        if (imageCount == 0 || imageCount % columnCount == 0) {
            gridLayoutParams.setMarginStart(0);
            gridLayoutParams.setMarginEnd(imageMargin);
        } else {
            if ((imageCount >= columnCount - 1 && 1 + imageCount == columnCount) || (imageCount + 1) % columnCount == 0) {
                gridLayoutParams.setMarginStart(imageMargin);
                gridLayoutParams.setMarginEnd(0);
            } else {
                gridLayoutParams.setMarginEnd(imageMargin);
                gridLayoutParams.setMarginStart(imageMargin);
            }
        }
        // Every cell gets the same top and bottom margin, so rows are separated by twice
        // imageMargin.
        gridLayoutParams.topMargin = imageMargin;
        gridLayoutParams.bottomMargin = imageMargin;
    }


}
