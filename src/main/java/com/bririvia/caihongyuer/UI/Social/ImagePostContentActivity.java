/*
 * Shows one image/article post: onCreate reads the content id and endpoint from the launching
 * intent or from an opened link, fetches the post, and hands the response to setData. setData
 * fills the title, time, counters and HTML body, wires the like, comment and share controls, and
 * then calls setOrgData to load the publishing channel's header. Video posts (type 2) are
 * forwarded to VideoPostContentActivity instead. The post JSON held in post is shared by the like
 * toggle, the share flow and onResume. The lazily built bottom sheet is also closed by the back
 * button before the activity itself is.
 */
package com.bririvia.caihongyuer.UI.Social;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.ApiResultStatus;
import com.bririvia.caihongyuer.Utility.AppController;

import org.json.JSONObject;

public class ImagePostContentActivity extends AppCompatActivity {

    private AppController appController;
    /**
     * Content id, taken from the "cid" extra or, for a link launch, from the link's query or path;
     * it is sent with the fetch and passed to the comments screen.
     */
    private String cid;
    /**
     * post stays null until setData succeeds, and code that reads it checks for null first or runs
     * only after setData. channel is filled by setOrgData and read by the subscribe click handler.
     */
    private JSONObject post, channel;
    private ImageView post_org_img;
    private TextView post_org_name;
    private BottomSheetBehavior postShareBottomSheet;
    /**
     * share_url comes only from extras; when it is null, share builds a link from cid and
     * channel_id. channel_id may come from extras and is later replaced by the server's channel
     * data.
     */
    private String share_url = null, channel_id;

    /**
     * Selects the alternate like endpoint, the timestamp format, the share link and the comment
     * endpoint passed to PostCommentsActivity.
     */
    private boolean isMensesPost = false;

    /**
     * Loads the channel header only when the post carries "orginazation_id". On a failed response,
     * a missing id or a thrown error, the subscribe row is hidden so no empty header stays on
     * screen. A network error only prints its trace.
     */
    private void setOrgData() throws Exception {
        try {
            if (post.has("orginazation_id")) {
                String id = post.opt("orginazation_id").toString();
                JSONObject data = new JSONObject().put("org_id", id);
                appController.getUidUserAction("/social/getOrgSubscriptionInfo", data, (ApiResultStatus status) -> {
                    if (status.succes) {
                        channel = status.data.getJSONObject("data");
                        post_org_name.setText(channel.optString("channel_name"));
                        // Overwrites any channel_id from the intent, so later shares and video
                        // forwarding use the server's value.
                        channel_id = channel.getString("channel_id");
                        appController.imageLoader.downloadCustomURL(channel.getJSONObject("organisation_info").getString("headImg"), post_org_img);
                    } else {
                        System.out.println(status.data);
                        findViewById(R.id.subscribe_layout).setVisibility(View.GONE);
                    }
                }, error -> {
                    error.printStackTrace();
                });
            } else {
                findViewById(R.id.subscribe_layout).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            findViewById(R.id.subscribe_layout).setVisibility(View.GONE);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_post_content);
        try {
            appController = (AppController) getApplication();
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());

            post_org_img = findViewById(R.id.post_org_img);
            post_org_name = findViewById(R.id.post_org_name);
            View share_top = findViewById(R.id.share_top);
            String api = "https://appapi.kidshealth.example/apijson/org_content";
            // A missing extras bundle and a missing key both leave cid null, which sends control
            // into the link-handling branch below.
            cid = getIntent().getExtras() != null && getIntent().getExtras().containsKey("cid") ?
                    getIntent().getExtras().getString("cid") : null;

            // the default api is requested with GET, a custom one with POST
            boolean isGet = true;
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("api")) {
                api = getIntent().getExtras().getString("api");
                isGet = false;
            }

            // Without the key, isMensesPost keeps its false default.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("isMensesPost") ) {
                isMensesPost = getIntent().getExtras().getBoolean("isMensesPost", false);
            }

            // Hidden by default and shown only when an explicit share_url is supplied.
            share_top.setVisibility(View.GONE);
            if (cid == null) {
                // opened from a link: cid comes from the query or the path
                Uri uri = getIntent().getData();
                // No id and no link leaves nothing to load, so the screen closes at once.
                if (uri == null) {
                    onBackPressed();
                    return;
                }
                cid = uri.getQueryParameter("cid");
                if (cid != null) {
                    // A link carrying ?cid= uses a different content endpoint and hides the
                    // content image block. isGet stays true, so this endpoint is fetched with GET.
                    api = "https://appapi.kidshealth.example/apijson/apphome_content";
                    findViewById(R.id.content_layout).setVisibility(View.GONE);
                }
                if (cid == null) {
                    // Path form such as /article/123 yields "123". A path with fewer than two
                    // segments throws, and the outer catch closes the screen.
                    cid = uri.getPathSegments().get(1);
                }
            } else {
                share_url = getIntent().getExtras().getString("share_url", null);
                if (share_url != null) {
                    share_top.setVisibility(View.VISIBLE);
                    share_top.setOnClickListener(v -> openPostShareBottomSheet());
                }
                if (getIntent().getExtras().getBoolean("hide_content_image", false)) {
                    findViewById(R.id.content_layout).setVisibility(View.GONE);
                }
                // Re-reads "api" with the current value as fallback. isGet was already set from
                // the same key above.
                api = getIntent().getExtras().getString("api", api);
            }
            // channel is null until setOrgData succeeds, so an early tap throws inside getString
            // and is only printed.
            findViewById(R.id.subscribe_layout).setOnClickListener(v -> {
                try {
                    Bundle b = new Bundle();
                    b.putString("channel_id", channel.getString("channel_id"));
                    appController.openActivity(this, ChannelProfileViewer.class, b);
                    appController.logUserEvent("1", "discover_organization_click", channel.getString("channel_id"), channel.getString("channel_name"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            channel_id = getIntent().getExtras() != null ? getIntent().getExtras().getString("channel_id") : null;
            // Copied into a final local so the request lambdas can capture it.
            final String api_url = api;
            if (isGet) {
                // Both branches send the same uid/cid body and both route the reply to setData.
                // Any request error closes the screen.
                appController.serverDataHandler.performHTTPGETRequestCustomStatus(api_url,
                        new JSONObject().put("uid", AppController.uid).put("cid", cid)).subscribe((ApiResultStatus status) -> {
                    setData(status.data);
                }, error -> {
                    error.printStackTrace();
                    onBackPressed();
                });

            } else {
                appController.serverDataHandler.postJsonObjectCustomStatus(api_url,
                        new JSONObject().put("uid", AppController.uid).put("cid", cid)).subscribe((ApiResultStatus status) -> {
                    setData(status.data);
                }, error -> {
                    error.printStackTrace();
                    onBackPressed();
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // post is still null on the first resume, before the fetch answers. Later resumes, for
        // example after returning from the channel profile, refresh the channel header.
        if (post != null) {
            try {
                setOrgData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Optimistic toggle: the icon flips before the request, and the server is asked for the
     * opposite of the current flag. Example: flag 0 with thumbcount 5 turns the icon red and sends
     * flag 1; on success post becomes flag 1 with thumbcount 6 and the counter is redrawn. On
     * failure, post still holds flag 0, so the icon goes back to black.
     */
    private void likeOrUnlikePost(View likesView, ImageView like_image) {
        try {


            like_image.setImageResource((post.getInt("flag") == 0) ?
                    R.drawable.ic_like_red_bold :
                    R.drawable.ic_like_black_bold);
            int flag = (post.getInt("flag") == 0) ? 1 : 0;


            // Menses posts and channel posts use different like endpoints; the body is the same.
            String url = isMensesPost ? "https://appapi.kidshealth.example/apijson/menses_thumb" :
                    "https://appapi.kidshealth.example/apijson/org_content_thumb";
            appController
                    .serverDataHandler
                    .postJsonObjectCustomStatus(url,
                            new JSONObject()
                                    .put("cid", post.get("id").toString())
                                    .put("uid", AppController.uid)
                                    .put("flag", flag)).subscribe(status -> {
                // Both callbacks re-enable taps, so a reply of either kind lets the user toggle
                // again.
                likesView.setClickable(true);
                if (status.succes) {
                    TextView likesAmount = likesView.findViewById(R.id.post_likes_amount);
                    post.put("flag", flag);
                    if (flag == 0) {
                        post.put("thumbcount", post.getInt("thumbcount") - 1);
                    } else {
                        post.put("thumbcount", post.getInt("thumbcount") + 1);
                    }
                    appController.setNumData(post, likesAmount, "thumbcount", getString(R.string.like));
                } else {
                    System.out.println(status.data);
                    like_image.setImageResource((post.getInt("flag") == 0) ?
                            R.drawable.ic_like_black_bold :
                            R.drawable.ic_like_red_bold);
                }
            }, error -> {
                error.printStackTrace();
                like_image.setImageResource((post.getInt("flag") == 0) ?
                        R.drawable.ic_like_black_bold :
                        R.drawable.ic_like_red_bold);
                likesView.setClickable(true);
            });
            // Blocks repeated taps while the request is pending.
            likesView.setClickable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null response closes the screen. Any parse or view error in the rest is caught, printed
     * and also closes it.
     */
    private void setData(JSONObject data) {
        try {
            if (data == null) {
                onBackPressed();
                return;
            }
            post = data.getJSONObject("data");
            // A missing "type" counts as 1, an image post. Type 2 passes the whole post JSON and
            // channel_id to the video screen and finishes this one, so the back button skips it.
            if (post.optInt("type", 1) == 2) {
                Bundle b = new Bundle();
                b.putString("post", post.toString());
                b.putString("channel_id", channel_id);
                Intent i = new Intent(this, VideoPostContentActivity.class);
                i.putExtras(b);
                startActivity(i);
                finish();
                return;
            }
            setTextOnTextView(R.id.post_title, post.getString("title"));
            setTextOnTextView(R.id.post_title_1, post.getString("title"));
            try {
                // Menses posts carry a preformatted time string; other posts carry "updatetime" in
                // seconds, converted to milliseconds (1500 → 1500000). A failure here is printed
                // without closing the screen.
                if (isMensesPost) {
                    setTextOnTextView(R.id.post_time, post.getString("timestring"));
                } else {
                    appController.setDateStamp(findViewById(R.id.post_time),
                            post.getLong("updatetime") * 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            appController.setNumData(post, findViewById(R.id.post_comments_amount), "commentcount", getString(R.string.comments));
            appController.setNumData(post, findViewById(R.id.post_likes_amount), "thumbcount", getString(R.string.like));
            appController.setNumData(post, findViewById(R.id.post_views_amount), "readcount", "0");

            WebView webView = findViewById(R.id.post_content_webview);
            // SINGLE_COLUMN makes the WebView lay the HTML out to the screen width.
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            // The HTML is loaded from the string with no base URL, so the body is rendered from
            // "content" alone.
            webView.loadDataWithBaseURL(null, post.getString("content"), "text/html", "utf-8", null);

            // Fades in the content block once it is filled.
            findViewById(R.id.post_content).animate().alpha(1f).start();

            View likesView = findViewById(R.id.post_likes);

            ImageView like_image = likesView.findViewById(R.id.post_like_image);
            // Initial icon: a missing "flag" counts as 0, not liked.
            like_image.setImageResource((post.optInt("flag", 0) == 0) ?
                    R.drawable.ic_like_black_bold :
                    R.drawable.ic_like_red_bold);

            likesView.setOnClickListener(v -> likeOrUnlikePost(v, like_image));

            findViewById(R.id.post_comments).setOnClickListener(v -> {
                try {
                    Bundle b = new Bundle();
                    b.putString("cid", cid);
                    b.putBoolean("isMensesPost", isMensesPost);
                    appController.openActivity(this, PostCommentsActivity.class, b);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            findViewById(R.id.post_share).setOnClickListener(v -> {
                openPostShareBottomSheet();
            });

            // Runs last, after the page is filled; its failures only hide the subscribe row.
            setOrgData();
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * The sheet behavior, its callback and its buttons are built on the first call only. Later
     * calls only log the click and expand.
     */
    private void openPostShareBottomSheet() {
        if (postShareBottomSheet == null) {
            View bottomSheet = findViewById(R.id.share_post_bottom_sheet);
            postShareBottomSheet = BottomSheetBehavior.from(bottomSheet);
            View dim_view = findViewById(R.id.dim_view);
            dim_view.setOnClickListener(v -> {
                postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });
            // The dim view is visible only while the sheet is expanded, and tapping it collapses
            // the sheet.
            postShareBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        dim_view.setVisibility(View.VISIBLE);
                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        dim_view.setVisibility(View.GONE);
                    } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        // A drag is turned back into expanded, so the sheet closes only through
                        // cancel, the dim view, the back button or a share button.
                        postShareBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                }
            });

            bottomSheet.findViewById(R.id.share_wechat_moments).setOnClickListener(v -> sharePostOnWechat(false));
            bottomSheet.findViewById(R.id.share_wechat_chat).setOnClickListener(v -> sharePostOnWechat(true));
            bottomSheet.findViewById(R.id.cancel).setOnClickListener(v -> postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));
        }
        // The share button in the header can be tapped before the post loads, so the event is
        // logged only once post exists.
        if (post != null) {
            appController.logUserEvent("2", "article_detail_share_click", post.opt("id").toString(), post.optString("title", ""));
        }
        postShareBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void setTextOnTextView(int id, String data) {
        TextView textView = findViewById(id);
        textView.setText(data);
    }

    /**
     * Link choice: menses posts use a fixed menses article base plus the post id. Other posts use
     * share_url when it was given, or else an article base plus cid and a channel_id query. A null
     * thumb is passed through unchanged.
     */
    private void share(boolean isChat, Bitmap thumb) {
        try {
            String link = isMensesPost ? "https://testapp.kidshealth.example/app-web/menses-article/" +
                    post.get("id").toString() :
                    (share_url == null ? "https://app.kidshealth.example/app-web/article/" + cid + "?channel_id=" + channel_id
                            : share_url);
            if (isChat) {
                appController.shareTextOnWechat(
                        link,
                        post.getString("title"),
                        post.getString("intro"),
                        thumb
                );
            } else {
                appController.shareMomentsOnWechat(
                        link,
                        post.getString("title"),
                        post.getString("intro"),
                        thumb
                );
            }
            // Stored on the shared AppController, so each share replaces the success logger set by
            // the previous one.
            appController.onShareSuccess = () -> {
                appController.logUserEvent("2", "article_detail_share_success", post.opt("id").toString(), post.optString("title", ""));
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The sheet collapses first. A post with "img" gets a 100×100 thumbnail downloaded before
     * sharing, and a failed download still shares without a thumbnail.
     */
    private void sharePostOnWechat(boolean isChat) {
        postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        try {
            if (post.has("img")) {
                appController.imageLoader.downloadBitmapImageCustomUrl(post.getString("img"), 100, 100, (Bitmap thumb)
                        -> {
                    share(isChat, thumb);
                }, () -> {
                    share(isChat, null);
                });
            } else {
                share(isChat, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onBackPressed() {
        if (postShareBottomSheet != null && postShareBottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }
}
