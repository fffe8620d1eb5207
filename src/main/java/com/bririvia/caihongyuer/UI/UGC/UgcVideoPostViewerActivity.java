/*
 * Shows one user-posted video with its text, author, labels, like and comment counts, a comment
 * list, and bullet comments that slide across the screen. onCreate reads the post id from the
 * intent, wires the views and calls getPost, and setData binds the result to the header and to a
 * VideoPlayer.Video at position 0; any load failure closes the screen. The class also acts as the
 * VideoPlayer.VideoPlayingView, so player code reads and writes its playback state: the centred
 * item, the transferred-player id and the runnables that leave full or mini screen. onStart and
 * onStop resume and halt both playback and the bullet timer.
 */
package com.bririvia.caihongyuer.UI.UGC;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.ExpertOnlineActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;
import com.bririvia.caihongyuer.Utility.VideoPlayer;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class UgcVideoPostViewerActivity extends AppCompatActivity implements VideoPlayer.VideoPlayingView {
    private AppBarLayout appBarLayout;
    private View post_media_layout_card;
    private ImageView post_content_image;
    private String id;
    private JSONObject post;
    private EditText ugc_create_comment_edit_text;
    private UgcCommentRecyclerAdapter ugcCommentRecyclerAdapter;
    /**
     * Parent comment id sent with a new comment. "0" posts a top-level comment. The adapter's
     * reply callback overwrites it, and a successful post resets it to "0".
     */
    private String pid = "0";
    /**
     * Both stay null unless the user picked a comment to reply to. postComment adds them to the
     * request only when they are non-null.
     */
    private String reply_id, ppid;
    private TextView nickname_1, post_content_text, post_likes_amount, post_comments_amount, ugc_label_1, ugc_label_2, post_time, post_location;
    private ImageView post_like_icon, user_profile_pic_1;
    /**
     * Set when the activity object is built. onBackPressed ignores back presses for the first 1000
     * ms while a transferred player is in use.
     */
    public long createTime = System.currentTimeMillis();
    private AppController appController;
    /**
     * Non-null when playback continues from a media player handed over through
     * appController.transferMediaPlayer. onBackPressed and onTransferBack check it.
     */
    private String transferPlayerID;
    /**
     * The player side sets these through the interface setters. A non-null value means that
     * display mode is active, and canGoBack and stopPlayingAllItems run it to leave the mode.
     */
    private Runnable exitFullScreen, exitMiniScreen;
    private View miniScreenView, fullScreenView, full_screen_player_duration_controls_layout, mini_screen_player_controls_layout;
    private TextView full_screen_video_duration;
    /**
     * Starts at 0, the position setData binds the video to. onTransferBack only acts when it is 0,
     * and tryPlayingAllVideoItems replaces a null with 1.
     */
    private Integer currentCenterItem = 0;
    private BottomSheetBehavior postShareBottomSheet;
    /**
     * Player items keyed by adapter position. The activity never adds entries itself; it only
     * iterates them and hands the map out through getVideoItems.
     */
    private final SparseArray<VideoPlayer.VideoItem> videoItems = new SparseArray<>();
    /**
     * canPlayVideo is recomputed by resetCanPlayVideo as activityIsSeenByUser &&
     * recyclerViewHasFocus.
     */
    private boolean activityIsSeenByUser = true, recyclerViewHasFocus = true, canPlayVideo = true;
    /**
     * Stays null until the first successful bullet fetch; onStart uses null to decide whether to
     * fetch. The timer consumes entries from index 0.
     */
    private List<JSONObject> bulletList;
    private LinearLayout comment_animations_layout;
    /**
     * The 100 ms bullet timer. It is disposed and nulled when the list runs out, in onStop and
     * onDestroy, and before onStart starts a new one.
     */
    private Disposable animation;

    /**
     * On success, copies the "data" array into a fresh bulletList and starts the timer. On a
     * failed result it shows the server's "msg"; bulletList then stays null, so the next onStart
     * fetches again.
     */
    private void startCommentAnimations() throws Exception {
        appController.serverDataHandler.postJsonObjectCustomStatus("https://api.example/apijson/ugc_get_bullet", new JSONObject().put("id", id)).subscribe(result -> {
            if (result.succes) {
                JSONArray array = result.data.getJSONArray("data");
                bulletList = new ArrayList<>();
                AppController.copyJsonArrayToArrayList(array, bulletList);
                attachAnimatingComments();
            } else {
                Toast.makeText(this, result.data.getString("msg"), Toast.LENGTH_LONG).show();
                System.out.println(result.data);
            }
        }, Throwable::printStackTrace);
    }

    /**
     * Feeds queued comments into three horizontal lanes. Each bullet starts just past the right
     * edge and slides fully off the left over 10 seconds. For example, with a 1080 px screen and a
     * 300 px bullet, translationX goes from 1080 to -1380.
     */
    private void attachAnimatingComments() {
        int screenWidth = DimensionManager.getScreenWidth(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        BiConsumer<JSONObject, FrameLayout> attachComment = (jsonObject, frameLayout) -> {
            View vw = inflater.inflate(R.layout.comment_bullet_item, frameLayout, false);
            // An alpha of 155 out of 255 leaves the bullet background partly see-through.
            vw.getBackground().setAlpha(155);
            vw.setTranslationX(screenWidth);
            appController.setTextOnTextView(vw, R.id.bullet_nickname, jsonObject.optString("nickname") + " : ");
            TextView contentTV = appController.setTextOnTextView(vw, R.id.bullet_content, jsonObject.optString("content"));
            contentTV.setHorizontallyScrolling(true);
            ImageView profileImage=vw.findViewById(R.id.bullet_profile_pic);
            appController.imageLoader.downloadCustomURL(jsonObject.optString("headimageurl"),profileImage, appController.returnPixelFromDPI(20),appController.returnPixelFromDPI(20));
            frameLayout.addView(vw);
            // getWidth() is still 0 right after addView. Posting waits for layout, so the end
            // position uses the real width and the bullet clears the left edge completely.
            frameLayout.post(() -> vw.animate().translationX(-screenWidth - vw.getWidth()).setDuration(10000).setListener(new BulletAnimatorListener(this, frameLayout, vw)).start());
        };
        // The lanes are the first three children of comment_animations_layout, and each must be a
        // FrameLayout for these casts.
        FrameLayout cc1 = (FrameLayout) comment_animations_layout.getChildAt(0);
        FrameLayout cc2 = (FrameLayout) comment_animations_layout.getChildAt(1);
        FrameLayout cc3 = (FrameLayout) comment_animations_layout.getChildAt(2);
        // Each tick on the main thread places at most one comment. Empty lanes are filled first,
        // in the order cc1, cc2, cc3. After that, the first lane whose newest bullet has fully
        // entered the screen wins. If no lane qualifies, the comment stays at index 0 and is
        // retried on the next tick.
        animation = Observable.interval(100, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
            try {
                if (bulletList.size() > 0) {
                    JSONObject comment = bulletList.get(0);
                    if (cc1.getChildCount() == 0) {
                        attachComment.accept(comment, cc1);
                        bulletList.remove(0);
                    } else if (cc2.getChildCount() == 0) {
                        attachComment.accept(comment, cc2);
                        bulletList.remove(0);
                    } else if (cc3.getChildCount() == 0) {
                        attachComment.accept(comment, cc3);
                        bulletList.remove(0);
                    } else {
                        // Right edge = translationX + width. With a 1080 px screen and a 300 px
                        // bullet, translationX 700 gives 1000 < 1080, so the lane accepts another
                        // bullet; at 800 it gives 1100 and the lane waits, which prevents overlap.
                        if (cc1.getChildAt(cc1.getChildCount() - 1).getTranslationX() + cc1.getChildAt(cc1.getChildCount() - 1).getWidth() < screenWidth) {
                            attachComment.accept(comment, cc1);
                            bulletList.remove(0);
                        } else if (cc2.getChildAt(cc2.getChildCount() - 1).getTranslationX() + cc2.getChildAt(cc2.getChildCount() - 1).getWidth() < screenWidth) {
                            attachComment.accept(comment, cc2);
                            bulletList.remove(0);
                        } else if (cc3.getChildAt(cc3.getChildCount() - 1).getTranslationX() + cc3.getChildAt(cc3.getChildCount() - 1).getWidth() < screenWidth) {
                            attachComment.accept(comment, cc3);
                            bulletList.remove(0);
                        }
                    }
                } else {
                    // With the queue empty the timer stops itself. onStart only restarts it when
                    // bulletList still has entries.
                    animation.dispose();
                    animation = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, Throwable::printStackTrace);
    }

    /**
     * A doctor's post opens the doctor page with its "user" object. Otherwise a "doctor" object,
     * if present, opens that doctor. Failing both, the user profile screen opens with the user
     * JSON as a string extra. Any exception is only printed, including a tap before the post has
     * loaded.
     */
    private void openProfile() {
        try {
            if (post.optBoolean("isdoctor", false)) {
                ExpertOnlineActivity.openUgcDoctor(this, post.getJSONObject("user"));
            } else {
                if (post.has("doctor") && post.opt("doctor") instanceof JSONObject) {
                    ExpertOnlineActivity.openUgcDoctor(this, post.getJSONObject("doctor"));
                } else {
                    JSONObject user = post.getJSONObject("user");
                    Bundle bundle = new Bundle();
                    bundle.putString("user", user.toString());
                    appController.openActivity(UgcVideoPostViewerActivity.this, UgcUserProfileViewerActivity.class, bundle);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ugc_video_post_viewer);
        try {
            Bundle extras = getIntent().getExtras();
            appController = (AppController) getApplication();
            // The id comes from the "id" extra. Failing that, it comes from the "id" query
            // parameter of the intent's data URI. With neither, the screen closes.
            id = extras != null && extras.containsKey("id") ? extras.getString("id") : null;
            if (id == null) {
                Uri appLinkData = getIntent().getData();
                if (appLinkData == null) {
                    // This goes through the override below. With no bottom sheet, no transfer id
                    // and no full/mini mode, it ends in super.onBackPressed with the slide
                    // transition.
                    onBackPressed();
                    return;
                } else {
                    id = appLinkData.getQueryParameter("id");
                }
            }
            appBarLayout = findViewById(R.id.app_bar_layout);
            // The root stays invisible until setData fades it in, so a screen that fails to load
            // is never shown half-filled.
            findViewById(R.id.rootLayout).setAlpha(0);
            post_media_layout_card = findViewById(R.id.post_media_layout_card);
            post_content_image = post_media_layout_card.findViewById(R.id.post_content_image);

            appBarLayout.findViewById(R.id.back).setOnClickListener(view -> UgcVideoPostViewerActivity.this.onBackPressed());

            post_content_text = appBarLayout.findViewById(R.id.ugc_content_text);
            post_likes_amount = findViewById(R.id.ugc_like_amount);
            nickname_1 = appBarLayout.findViewById(R.id.nickname_1);
            user_profile_pic_1 = appBarLayout.findViewById(R.id.user_profile_pic_1);
            post_location = appBarLayout.findViewById(R.id.ugc_post_location);
            post_time = appBarLayout.findViewById(R.id.ugc_post_time);
            appBarLayout.findViewById(R.id.share).setOnClickListener(view -> {
                        openPostShareBottomSheet();
                    }
            );

            post_comments_amount = appBarLayout.findViewById(R.id.ugc_comment_amount);
            ugc_label_1 = appBarLayout.findViewById(R.id.ugc_label_1);
            ugc_label_2 = appBarLayout.findViewById(R.id.ugc_label_2);
            post_like_icon = findViewById(R.id.ugc_like_icon);
            appBarLayout.findViewById(R.id.user_profile_pic_layout).setOnClickListener(view -> openProfile());
            findViewById(R.id.ugc_like).setOnClickListener(view -> likeOrUnlike());

            ugc_create_comment_edit_text = findViewById(R.id.ugc_create_comment_edit_text);
            ugc_create_comment_edit_text.setImeOptions(EditorInfo.IME_ACTION_SEND);
            ugc_create_comment_edit_text.setRawInputType(InputType.TYPE_CLASS_TEXT);
            ugc_create_comment_edit_text.setImeActionLabel("发送", EditorInfo.IME_ACTION_SEND);
            // The send action returns true even for blank text, so the keyboard action is
            // consumed. Only non-blank text is posted, and the untrimmed text is what gets sent.
            ugc_create_comment_edit_text.setOnEditorActionListener((textView, i, keyEvent) -> {
                if (i == EditorInfo.IME_ACTION_SEND) {
                    if (ugc_create_comment_edit_text.getText().toString().trim().length() > 0)
                        postComment(ugc_create_comment_edit_text.getText().toString());
                    return true;
                }
                return false;
            });

            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeLayout);
            // Choosing a comment to reply to stores its pid, reply_id and ppid for the next
            // postComment and opens the keyboard.
            ugcCommentRecyclerAdapter = new UgcCommentRecyclerAdapter(this, swipeRefreshLayout, id, ugc_create_comment_edit_text, null, comment -> {
                pid = comment.pid;
                reply_id = comment.reply_id;
                ppid = comment.ppid;
                appController.showKeyBoardForEditText(ugc_create_comment_edit_text);
            });

            // Pull-to-refresh reloads both the comment list and the post. setData stops playback
            // before rebinding.
            swipeRefreshLayout.setOnRefreshListener(() -> {
                try {
                    ugcCommentRecyclerAdapter.refreshComments();
                    getPost();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            recyclerView.setAdapter(ugcCommentRecyclerAdapter);

            getPost();
            ImageView myProfilePic = (ImageView) findViewById(R.id.my_profile_pic);

            if (appController.user_data == null) {
                // With no cached user data, the avatar waits for refreshUserData and uses its
                // "heading" field at 50 dp.
                appController.refreshUserData(result -> appController.imageLoader.downloadCustomURL(result.optString("heading"), myProfilePic, appController.returnPixelFromDPI(50), appController.returnPixelFromDPI(50)), null);
            } else {
                appController.imageLoader.downloadCustomURL(appController.user_data.optString("heading"), myProfilePic, appController.returnPixelFromDPI(50), appController.returnPixelFromDPI(50));
            }
            // Assigned last, but onStart runs after onCreate returns, so the bullet code always
            // finds it set.
            comment_animations_layout = findViewById(R.id.comment_animations_layout);
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * Updates the icon and count before the request (optimistic). Example: islike true and
     * thumbcount 10 shows 9 and sends flag "0"; on success the post stores islike false and
     * thumbcount 9. The post JSON changes only on success. A network error restores the icon and
     * the stored count.
     */
    private void likeOrUnlike() {
        try {
            boolean isLike = post.optBoolean("islike");
            post_like_icon.setImageResource(isLike ? R.drawable.ic_ugc_like : R.drawable.ic_ugc_liked);
            int thumbCount = post.optInt("thumbcount");
            post_likes_amount.setText(Integer.toString(isLike ? thumbCount - 1 : thumbCount + 1));//点过赞了,点赞数量减1
            String flag = isLike ? "0" : "1";
            JSONObject json = new JSONObject().put("flag", flag).put("uid", AppController.uid).put("cid", id);
            appController.serverDataHandler.postJsonObjectCustomStatus("https://api.example/apijson/ugc_thumb", json).subscribe(result -> {
                if (result.succes) {//点赞成功
                    post.put("islike", !isLike);
                    post.put("thumbcount", isLike ? thumbCount - 1 : thumbCount + 1);
                } else {
                    Toast.makeText(UgcVideoPostViewerActivity.this, result.data.getString("msg"), Toast.LENGTH_LONG).show();
                    System.out.println(result.data);
                }
            }, e -> {
                e.printStackTrace();
                post_like_icon.setImageResource(isLike ? R.drawable.ic_ugc_liked : R.drawable.ic_ugc_like);
                post_likes_amount.setText(post.opt("thumbcount").toString());
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the text with the current reply target. On success it clears the input, reloads
     * comments, resets the target to top-level, raises commentcount by one and restores the hint.
     */
    public void postComment(String comment) {
        try {
            JSONObject json = new JSONObject().put("uid", AppController.uid).put("cid", id).put("pid", pid).put("content", comment);
            if (reply_id != null) json.put("reply_id", reply_id);
            if (ppid != null) json.put("ppid", ppid);
            appController.serverDataHandler.postJsonObjectCustomStatus("https://api.example/apijson/ugc_comment_v2", json).subscribe(result -> {
                if (result.succes) {
                    ugc_create_comment_edit_text.setText("");
                    ugcCommentRecyclerAdapter.refreshComments();
                    pid = "0";
                    reply_id = null;
                    ppid = null;
                    int replyCount = post.optInt("commentcount") + 1;
                    post.put("commentcount", replyCount);
                    post_comments_amount.setText("(" + replyCount + ")");
                    ugc_create_comment_edit_text.setHint("点赞都是套路，评论才叫真诚");
                } else {
                    Toast.makeText(UgcVideoPostViewerActivity.this, result.data.getString("msg"), Toast.LENGTH_LONG).show();
                    System.out.println(result.data);
                }
            }, e -> appController.onUniversalError(e, null));
            // Runs right after subscribing, so the keyboard hides before the server answers,
            // whatever the outcome.
            appController.hideKeyBoardForEditText(ugc_create_comment_edit_text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the post for the current id and uid. A failed result, a network error or an exception
     * in setData all close the screen through onBackPressed.
     */
    private void getPost() throws Exception {
        appController.serverDataHandler.postJsonObjectCustomStatus("https://api.example/apijson/ugc_detail_v2", new JSONObject().put("id", id).put("uid", AppController.uid)).subscribe(result -> {
            try {
                if (result.succes) {
                    try {
                        setData(result.data.optJSONObject("data"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        onBackPressed();
                    }
                } else {
                    Toast.makeText(UgcVideoPostViewerActivity.this, result.data.getString("msg"), Toast.LENGTH_LONG).show();
                    System.out.println(result.data);
                    onBackPressed();
                }
            } catch (Exception e) {
                e.printStackTrace();
                onBackPressed();
            }
        }, error -> {
            error.printStackTrace();
            onBackPressed();
        });
    }

    private void setData(JSONObject post) throws Exception {
        // Stops any running playback first, because a refresh binds a new player to the same card.
        stopPlayingAllItems();
        this.post = post;
        findViewById(R.id.rootLayout).animate().alpha(1).start();
        String text = post.optString("content");
        if (text.trim().isEmpty()) {
            post_content_text.setText("");
            post_content_text.setVisibility(View.GONE);
        } else {
            post_content_text.setText(text);
            post_content_text.setVisibility(View.VISIBLE);
        }
        // "user" and "plate" are required; a missing key throws, and getPost then closes the
        // screen. At least one plate entry is needed for the first label.
        JSONObject user = post.getJSONObject("user");
        nickname_1.setText(user.optString("nickname"));
        int max = appController.returnPixelFromDPI(50);
        appController.imageLoader.downloadCustomURL(user.optString("headimageurl"), user_profile_pic_1, max, max);

        JSONArray plate = post.getJSONArray("plate");
        ugc_label_1.setText(plate.getJSONObject(0).optString("name"));
        if (plate.length() > 1) {
            ugc_label_2.setVisibility(View.VISIBLE);
            ugc_label_2.setText(plate.getJSONObject(1).optString("name"));
        } else {
            ugc_label_2.setVisibility(View.GONE);
        }
        // opt(...).toString() throws when "thumbcount" or "commentcount" is missing, which also
        // closes the screen through getPost.
        post_likes_amount.setText(post.opt("thumbcount").toString());
        post_comments_amount.setText("(" + post.opt("commentcount").toString() + ")");
        post_time.setText(post.optString("addtime"));
        post_location.setText(post.optString("address"));
        post_like_icon.setImageResource(post.optBoolean("islike") ? R.drawable.ic_ugc_liked : R.drawable.ic_ugc_like);

        // Only the first entry of the "video" array is shown. The player is sized to the screen
        // width and to the screen height minus 50 dp.
        JSONObject videoPost = post.getJSONArray("video").getJSONObject(0);
        VideoPlayer.Video video = new VideoPlayer.Video(this, post_media_layout_card, post_media_layout_card.findViewById(R.id.user_post_item_media), this, null, DimensionManager.getScreenWidth(this), DimensionManager.getScreenHeight(this) - appController.returnPixelFromDPI(50), (ViewGroup) findViewById(R.id.rootLayout), null, true);
        video.setOnReceivedRealVideoDimen(() -> {

        });
        // Binds at position 0, the same index currentCenterItem starts at.
        video.onBindView(0, videoPost);
        // The still image is loaded from the video file URL with a query suffix, at the width and
        // height the post reports.
        appController.imageLoader.downloadCustomURLCenterInside(videoPost.getString("file") + "?vframe/jpg/offset/1", post_content_image, videoPost.getInt("width"), videoPost.getInt("height"));
    }

    /**
     * Sets up the share sheet only on first use and then expands it. The dim view is visible only
     * while the sheet is expanded, and a tap on it or on cancel collapses the sheet.
     */
    private void openPostShareBottomSheet() {
        if (postShareBottomSheet == null) {
            View bottomSheet = findViewById(R.id.share_post_bottom_sheet);
            postShareBottomSheet = BottomSheetBehavior.from(bottomSheet);
            View dim_view = findViewById(R.id.dim_view);
            dim_view.setOnClickListener(v -> {
                postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });
            postShareBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        dim_view.setVisibility(View.VISIBLE);
                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        dim_view.setVisibility(View.GONE);
                    } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        // A drag is snapped back to expanded, so the sheet can only be closed by a
                        // tap, by cancel or by back.
                        postShareBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
            // false selects Moments and true selects the chat share; see share().
            bottomSheet.findViewById(R.id.share_wechat_moments).setOnClickListener(v -> {
                sharePostOnWechat(false);
            });
            bottomSheet.findViewById(R.id.share_wechat_chat).setOnClickListener(v -> {
                sharePostOnWechat(true);
            });
            bottomSheet.findViewById(R.id.cancel).setOnClickListener(v -> postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));
        }
        postShareBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Builds the share link from the post id and the user's uid. An empty post text falls back to
     * a fixed title. onShareSuccess is replaced on each share, so only the latest share's post is
     * logged.
     */
    private void share(boolean isWechat, Bitmap thumb) {
        try {
            String title = post.optString("content");
            if (title.isEmpty()) title = "彩育发现里有我的笔记，是你感兴趣的";
            String url = "https://web.example/app-web/ugc/" + post.opt("id").toString() + "?uid=" + AppController.uid;
            if (isWechat) {
                appController.shareTextOnWechat(url, title, "彩育笔记，分享生活，一键提问", thumb);
            } else {
                appController.shareMomentsOnWechat(url, title, "彩育笔记，分享生活，一键提问", thumb);
            }
            appController.onShareSuccess = () -> {
                appController.logUserEvent("2", "article_detail_share_success", post.opt("id").toString(), post.optString("title", ""));
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collapses the sheet, then decodes the bundled share icon on an io thread and shares on the
     * main thread. If decoding fails, it still shares without a thumbnail.
     */
    private void sharePostOnWechat(boolean isWechat) {
        postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        try {
            Single.fromCallable(() -> {
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ugc_share_icon);
                return bm;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(viewImage -> {
                share(isWechat, viewImage);
            }, (throwable) -> {
                throwable.printStackTrace();
                share(isWechat, null);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back is handled in this order. First it collapses an open share sheet. Next it ignores
     * presses in the first second when a transferred player is in use. Then it leaves full or mini
     * screen. Only after that does it finish the screen.
     */
    @Override
    public void onBackPressed() {
        if (postShareBottomSheet != null && postShareBottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return;
        }

        if (transferPlayerID != null && (System.currentTimeMillis() - createTime) < 1000) {
            return;
        }


        try {
            if (canGoBack()) {
                // When the player was handed back, the screen finishes without the custom slide
                // transition; otherwise it slides out.
                if (onTransferBack()) {
                    super.onBackPressed();
                } else {
                    super.onBackPressed();
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the media player back only when this screen received one and the centred item is
     * position 0. It returns true once transferMediaPlayer has run.
     */
    public boolean onTransferBack() {
        if (transferPlayerID == null || currentCenterItem == null || currentCenterItem != 0) {
            return false;
        }
        VideoPlayer.VideoItem videoItem = videoItems.get(currentCenterItem);
        if (videoItem != null && videoItem.canTransferVideo()) {
            videoItem.transferMediaPlayer();
            return true;
        }
        return false;
    }

    /**
     * Each step has its own try, so a failure leaving full screen still lets mini screen exit and
     * every item stop.
     */
    public void stopPlayingAllItems() {
        try {
            if (exitFullScreen != null) {
                exitFullScreen.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (exitMiniScreen != null) {
                exitMiniScreen.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            int j;
            for (j = 0; j < videoItems.size(); j++) {
                int key = videoItems.keyAt(j);
                videoItems.get(key).stopVideo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the bullet timer so it cannot tick after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (animation != null) {
                animation.dispose();
                animation = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The activityIsSeenByUser guard makes a repeated stop a no-op. Clearing it makes canPlayVideo
     * false before playback stops. bulletList is kept, so onStart resumes the remaining bullets.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            if (!activityIsSeenByUser) return;
            activityIsSeenByUser = false;
            resetCanPlayVideo();
            stopPlayingAllItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (animation != null) {
                animation.dispose();
                animation = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any old timer is disposed first, so two timers never feed the lanes. A null list triggers a
     * fetch, a non-empty list resumes, and an empty list leaves bullets off.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            activityIsSeenByUser = true;
            resetCanPlayVideo();
            tryPlayingAllVideoItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (animation != null) {
                animation.dispose();
                animation = null;
            }
            if (bulletList == null) {
                startCommentAnimations();
            } else {
                if (bulletList.size() > 0)
                    attachAnimatingComments();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With playback allowed and no handed-over player, it plays the centred item and prepares the
     * rest. A handed-over player whose id matches transferPlayerID continues on the item with the
     * same post id. A mismatched or unexpected one is released and the method runs again. When
     * playback is not allowed, a handed-over player is still adopted if recyclerViewHasFocus is
     * true.
     */
    private void tryPlayingAllVideoItems() throws Exception {
        if (canPlayVideo && appController.checkIfCanAutoPlayVideo()) {
            if (appController.transferMediaPlayer == null) {//没有转移过来的播放器
                int i, j;
                if (currentCenterItem == null) currentCenterItem = 1;
                for (j = 0; j < videoItems.size(); j++) {
                    i = videoItems.keyAt(j);
                    VideoPlayer.VideoItem item = videoItems.get(i);
                    if (i == currentCenterItem) {
                        item.playVideo();
                    } else {
                        item.prepare();
                    }
                }
            } else {//在上一个页面有视频正在播放,从上面的视频继续播放
                // A player arrived that this screen did not expect. Clearing it nulls
                // appController.transferMediaPlayer, so the recursive call takes the plain branch
                // and returns.
                if (transferPlayerID == null) {
                    clearLeakedTransferedMediaPlayer();
                } else {
                    if (transferPlayerID.equals(appController.transferMediaPlayer.transferPlayerID)) {
                        int j, i;
                        VideoPlayer.TransferMediaPlayer player = appController.transferMediaPlayer;
                        for (j = 0; j < videoItems.size(); j++) {
                            i = videoItems.keyAt(j);
                            VideoPlayer.VideoItem item = videoItems.get(i);
                            if (item.getPostJson().optInt("id") == player.videoPostJson.optInt("id")) {
                                item.continuePlayingFromTransferredPlayer();
                            } else {
                                item.prepare();
                            }
                        }
                        // After the matching item takes over, the shared reference is cleared so
                        // the player is not treated as pending again.
                        if (appController.transferMediaPlayer != null && videoItems.size() > 0) {
                            clearLeakedTransferedMediaPlayer();
                        }
                    } else {
                        clearLeakedTransferedMediaPlayer();
                    }
                }
            }
        } else {
            if (recyclerViewHasFocus && appController.transferMediaPlayer != null) {
                int j, i;
                VideoPlayer.TransferMediaPlayer player = appController.transferMediaPlayer;
                for (j = 0; j < videoItems.size(); j++) {
                    i = videoItems.keyAt(j);
                    VideoPlayer.VideoItem item = videoItems.get(i);
                    if (item.getPostJson().optInt("id") == player.videoPostJson.optInt("id")) {
                        // Adopting the id here makes later back presses hand the player back
                        // through onTransferBack.
                        transferPlayerID = player.transferPlayerID;
                        item.continuePlayingFromTransferredPlayer();
                    }
                }
                if (appController.transferMediaPlayer != null && videoItems.size() > 0) {
                    clearLeakedTransferedMediaPlayer();
                }
            }
        }
    }

    /**
     * Stop and release each have their own try, so release is still attempted when stop fails. The
     * shared field is nulled before the retry, which ends the recursion.
     */
    private void clearLeakedTransferedMediaPlayer() throws Exception {
        System.out.println("Clearing leaked media player");
        try {
            appController.transferMediaPlayer.mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            appController.transferMediaPlayer.mediaPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        appController.transferMediaPlayer = null;
        tryPlayingAllVideoItems();
    }

    private void resetCanPlayVideo() {
        canPlayVideo = activityIsSeenByUser && recyclerViewHasFocus;
    }

    /**
     * Returns true only when neither display mode is active. Otherwise it leaves full screen, or
     * mini screen if full screen is not active, and returns false, so that back press only exits
     * the mode.
     */
    public boolean canGoBack() {
        if (exitFullScreen == null && exitMiniScreen == null)
            return true;

        if (exitFullScreen != null) {
            try {
                exitFullScreen.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                exitMiniScreen.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * These overrides expose the activity's playback state to VideoPlayer through plain getters
     * and setters.
     */
    @Override
    public boolean canPlayVideo() {
        return canPlayVideo;
    }

    @Override
    public Integer currentCenterItem() {
        return currentCenterItem;
    }

    @Override
    public SparseArray<VideoPlayer.VideoItem> getVideoItems() {
        return videoItems;
    }

    @Override
    public void currentCenterItem(int value) {
        currentCenterItem = value;
    }

    @Override
    public String transferPlayerID() {
        return transferPlayerID;
    }

    @Override
    public String transferPlayerID(String transferPlayerID) {
        this.transferPlayerID = transferPlayerID;
        return transferPlayerID;
    }

    @Override
    public boolean recyclerViewHasFocus() {
        return recyclerViewHasFocus;
    }

    @Override
    public boolean activityIsSeenByUser() {
        return activityIsSeenByUser;
    }

    @Override
    public void exitFullScreen(Runnable exitFullScreen) {
        this.exitFullScreen = exitFullScreen;
    }

    @Override
    public Runnable exitFullScreen() {
        return exitFullScreen;
    }

    @Override
    public void exitMiniScreen(Runnable exitMiniScreen) {
        this.exitMiniScreen = exitMiniScreen;
    }

    @Override
    public Runnable exitMiniScreen() {
        return exitMiniScreen;
    }

    @Override
    public View miniScreenView() {
        return miniScreenView;
    }

    @Override
    public void miniScreenView(View miniScreenView) {
        this.miniScreenView = miniScreenView;
    }

    @Override
    public View fullScreenView() {
        return fullScreenView;
    }

    @Override
    public void fullScreenView(View fullScreenView) {
        this.fullScreenView = fullScreenView;
    }

    @Override
    public View full_screen_player_duration_controls_layout() {
        return full_screen_player_duration_controls_layout;
    }

    @Override
    public void full_screen_player_duration_controls_layout(View full_screen_player_duration_controls_layout) {
        this.full_screen_player_duration_controls_layout = full_screen_player_duration_controls_layout;
    }

    @Override
    public View mini_screen_player_controls_layout() {
        return mini_screen_player_controls_layout;
    }

    @Override
    public void mini_screen_player_controls_layout(View mini_screen_player_controls_layout) {
        this.mini_screen_player_controls_layout = mini_screen_player_controls_layout;
    }

    @Override
    public TextView full_screen_video_duration() {
        return full_screen_video_duration;
    }

    @Override
    public void full_screen_video_duration(TextView full_screen_video_duration) {
        this.full_screen_video_duration = full_screen_video_duration;
    }

    /**
     * The screen holds a single post.
     */
    @Override
    public int getAllContentListSize() {
        return 1;
    }

    /**
     * Nothing happens after the video finishes.
     */
    @Override
    public void onFinishedPlayingItem(VideoPlayer.VideoItem videoItem) {

    }
}
