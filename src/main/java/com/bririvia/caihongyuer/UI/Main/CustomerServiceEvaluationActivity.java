/*
 * Shows one customer-service agent's rating summary in a header and that agent's customer comments
 * in a list below it. onCreate reads the "uid" extra into cussImuid and then starts two
 * independent requests through AppController. getCusData stores the statistics in cusData and
 * hands them to setData, which fills the header. getCusCommentList builds a new
 * CrmReviewCommentsRecyclerAdapter from the returned comments. Neither response waits for the
 * other, so they may arrive in either order; pull-to-refresh reruns only the comment request.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import io.reactivex.functions.BiConsumer;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerServiceEvaluationActivity extends AppCompatActivity {
    private AppController appController;
    /**
     * Statistics from the last successful stat request; stays null until then, and the failure
     * paths in getCusData use that null to decide whether to close the screen.
     */
    private JSONObject cusData;
    /**
     * Sent as "cussImuid" in both requests; set once from the "uid" extra before either request
     * starts.
     */
    private String cussImuid;
    private AppBarLayout app_bar_layout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private TextView crm_comment_amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_service_evaluation);
        // Any exception during setup lands in the catch below and closes the screen, including one
        // thrown by getCusData while it builds its request body.
        try {
            appController = (AppController) this.getApplication();
            findViewById(R.id.back).setOnClickListener(v -> {
                onBackPressed();
            });

            recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            app_bar_layout = findViewById(R.id.app_bar_layout);
            swipeRefreshLayout = findViewById(R.id.swipeLayout);
            crm_comment_amount = app_bar_layout.findViewById(R.id.crm_comment_amount);

            // 获取 uid
            String uid = getIntent().getExtras().getString("uid");
            // A missing extras bundle throws on the line above and exits through the catch; a
            // bundle without "uid" gives null here and leaves before any listener or request is
            // set up.
            if (uid == null) {
                onBackPressed();
                return;
            }

            // Refreshing reloads only the comments; the header statistics are fetched once per
            // screen.
            swipeRefreshLayout.setOnRefreshListener(this::getCusCommentList);
            cussImuid = uid;
            getCusData();
            getCusCommentList();
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * On success the "data" object is stored and bound by setData. On a failed status the server's
     * "msg" is toasted. On either failure path the screen closes only when cusData is still null.
     */
    private void getCusData() throws Exception {
        appController.getTokenUserAction("https://test-api.caregroup.example/serve/cuss/cussComment/statData", new JSONObject()
                .put("cussImuid", cussImuid), status -> {
            if (status.succes) {
                cusData = status.data.getJSONObject("data");
                setData();
            } else {
                Toast.makeText(this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                System.out.println(status.data);

                if (cusData == null) {
                    onBackPressed();
                }
            }
        }, e -> {
            e.printStackTrace();
            appController.onUniversalError(e, null);

            if (cusData == null) {
                onBackPressed();
            }
        });
    }

    /**
     * Rebuilds the adapter from scratch on each call, so a refresh replaces rows rather than
     * appending them. Both callbacks stop the refresh spinner, and a failed status leaves the old
     * list on screen. Exceptions thrown while building the request are only printed.
     */
    private void getCusCommentList() {
        try {
            appController.getTokenUserAction("https://test-api.caregroup.example/serve/cuss/cussComment/getListByCussImuid", new JSONObject().put("cussImuid", cussImuid), status -> {
                swipeRefreshLayout.setRefreshing(false);
                if (status.succes) {
                    JSONArray commentList = status.data.getJSONObject("data").getJSONArray("commentList");
                    // The label ends with the array length in full-width parentheses, e.g. 12
                    // comments give （12）.
                    crm_comment_amount.setText("客户评价（" + commentList.length() + "）");
                    recyclerView.setAdapter(new CrmReviewCommentsRecyclerAdapter(commentList));
                } else {
                    Toast.makeText(this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                    System.out.println(status.data);
                }
            }, e -> {
                e.printStackTrace();
                appController.onUniversalError(e, null);
                swipeRefreshLayout.setRefreshing(false);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getInt, getJSONArray and getDouble throw when "cussUserLevel", "tags" or "avgScore" is
     * absent, which stops binding partway through.
     */
    private void setData() throws Exception {
        System.out.println(cusData);
        // 顾问昵称/头像/标签
        appController.setTextOnTextView(app_bar_layout, R.id.crm_nickname, cusData.optString("cussNickname"));
        appController.imageLoader.downloadCustomURL(cusData.optString("headimg"), app_bar_layout.findViewById(R.id.crm_head_img), appController.returnPixelFromDPI(96), appController.returnPixelFromDPI(96));
        ImageView crm_level_icon = app_bar_layout.findViewById(R.id.crm_level_icon);
        int cussUserLevel = cusData.getInt("cussUserLevel");
        // Levels 1, 2 and 3 each pick a badge; any other value hides it with INVISIBLE, so it
        // still takes up its space.
        crm_level_icon.setVisibility(View.VISIBLE);
        if (cussUserLevel == 1) crm_level_icon.setImageResource(R.drawable.crm_level_gold);
        else if (cussUserLevel == 2) crm_level_icon.setImageResource(R.drawable.crm_level_silver);
        else if (cussUserLevel == 3) crm_level_icon.setImageResource(R.drawable.crm_level_pink);
        else crm_level_icon.setVisibility(View.INVISIBLE);
        FlexboxLayout crmTagsFlexLayout = app_bar_layout.findViewById(R.id.crmTagsFlexLayout);
        // Cleared first so that binding again never stacks tags from an earlier call.
        crmTagsFlexLayout.removeAllViews();
        LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) crmTagsFlexLayout.getLayoutParams();
        JSONArray tags = cusData.getJSONArray("tags");
        // With no tags the row keeps a fixed height of returnPixelFromDPI(30) instead of wrapping
        // empty content; otherwise it wraps its tags.
        if (tags.length() == 0)
            l.height = appController.returnPixelFromDPI(30);
        else {
            l.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            LayoutInflater inflater = LayoutInflater.from(this);
            // Only the first three tags are shown, coloured yellow, orange and purple by position;
            // any further tags are dropped.
            for (int t = 0; t < tags.length() && t < 3; t++) {
                TextView tv = (TextView) inflater.inflate(R.layout.title_text_view, crmTagsFlexLayout, false);
                tv.setText(tags.getString(t));
                if (t == 0) tv.setBackgroundResource(R.drawable.cus_tag_yellow_background);
                else if (t == 1) tv.setBackgroundResource(R.drawable.cus_tag_orange_background);
                else if (t == 2) tv.setBackgroundResource(R.drawable.cus_tag_purple_background);
                crmTagsFlexLayout.addView(tv);
            }
        }
        crmTagsFlexLayout.setLayoutParams(l);
        appController.setTextOnTextView(app_bar_layout, R.id.crm_description, cusData.optString("description"));
        // #.# 格式化输出
        appController.setTextOnTextView(app_bar_layout, R.id.rankingRateText, cusData.optString("rankingRateText"));
        double avgScore = cusData.getDouble("avgScore");
        // "#.#" keeps at most one decimal and drops a trailing zero, e.g. 4.0 shows as "4" and
        // 4.67 as "4.7"; the rating bar gets the unrounded value.
        appController.setTextOnTextView(app_bar_layout, R.id.avgScore, new DecimalFormat("#.#").format(avgScore));
        RatingBar avgScoreRatingBar = app_bar_layout.findViewById(R.id.avgScore_rating_bar);
        avgScoreRatingBar.setRating((float) avgScore);
        // Needs "orderCount" to be present, because opt returns null for a missing key and
        // toString would then throw.
        appController.setTextOnTextView(app_bar_layout, R.id.orderCount, cusData.opt("orderCount").toString());
        // The width a 100% bar gets: screen width less returnPixelFromDPI(250).
        final int barMaxWidth = DimensionManager.getScreenWidth(this) - appController.returnPixelFromDPI(250);
        // Sets a bar's width to rate percent of barMaxWidth, truncated to an int; e.g. with
        // barMaxWidth 330 and rate 80 the width is 264.
        BiConsumer<Integer, Integer> barChanger = (barId, rate) -> {
            View bar = app_bar_layout.findViewById(barId);
            ViewGroup.LayoutParams l2 = bar.getLayoutParams();
            l2.width = (int) (rate / 100.0 * barMaxWidth);
            bar.setLayoutParams(l2);
        };
        appController.setTextOnTextView(app_bar_layout, R.id.crm_comment_rate, cusData.opt("commentRate").toString() + "%");
        appController.setTextOnTextView(app_bar_layout, R.id.crm_comment_rate_text, cusData.optString("commentRateText"));
        // optInt gives 0 for a missing or non-numeric rate, which means a zero-width bar, while
        // the label above shows the raw value.
        barChanger.accept(R.id.crm_comment_rate_bar, cusData.optInt("commentRate"));
        appController.setTextOnTextView(app_bar_layout, R.id.crm_reply_rate, cusData.opt("replyRate").toString() + "%");
        appController.setTextOnTextView(app_bar_layout, R.id.crm_reply_rate_txt, cusData.optString("replyRateText"));
        barChanger.accept(R.id.crm_reply_rate_bar, cusData.optInt("replyRate"));
        // Unlike the other two rows, the serve row's number label comes from the text field
        // "serveRateText", while its bar uses "serveRate".
        appController.setTextOnTextView(app_bar_layout, R.id.crm_serve_rate, cusData.optString("serveRateText"));
        appController.setTextOnTextView(app_bar_layout, R.id.crm_serve_rate_txt, cusData.optString("serveRateRankingText"));
        barChanger.accept(R.id.crm_serve_rate_bar, cusData.optInt("serveRate"));

        // Both areas fade to full opacity over 400 ms, and only once the statistics have been
        // bound.
        app_bar_layout.animate().alpha(1).setDuration(400);
        swipeRefreshLayout.animate().alpha(1).setDuration(400);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Makes one row per element of the given JSONArray and reads the array again on every bind.
     */
    private class CrmReviewCommentsRecyclerAdapter extends RecyclerView.Adapter<CrmReviewCommentsRecyclerAdapter.Item> {
        private int dimen = 0;
        private JSONArray comments;

        {
            // Instance initializers run before the constructor body and read the outer activity's
            // appController, so the adapter can only be built once onCreate has assigned it; the
            // value sizes each avatar download.
            dimen = appController.returnPixelFromDPI(46);
        }

        private CrmReviewCommentsRecyclerAdapter(JSONArray comments) {
            this.comments = comments;
        }

        @Override
        public Item onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Item(LayoutInflater.from(parent.getContext()).inflate(R.layout.crm_review_comment_recycler_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Item holder, int position) {
            try {
                JSONObject comment = comments.getJSONObject(position);
                holder.user_nickname.setText(comment.optString("nickname"));
                holder.crm_comment_time.setText(comment.optString("createDate"));
                // Removes ".0", so a whole score such as "5.0" shows as "5".
                holder.avgRate.setText("综合评分" + comment.optString("avgRate").replace(".0", ""));
                holder.productName.setText(comment.optString("productName"));
                holder.content.setText(comment.optString("content"));
                appController.imageLoader.downloadCustomURL(comment.optString("headImg"), holder.user_profile_pic, dimen, dimen);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return comments.length();
        }

        /**
         * Holds a row's views, looked up once per inflated row and reused whenever the row is
         * recycled.
         */
        public class Item extends RecyclerView.ViewHolder {
            private ImageView user_profile_pic;
            private TextView user_nickname, crm_comment_time, avgRate, productName, content;

            public Item(View itemView) {
                super(itemView);
                user_profile_pic = itemView.findViewById(R.id.user_profile_pic);
                user_nickname = itemView.findViewById(R.id.user_nickname);
                crm_comment_time = itemView.findViewById(R.id.crm_comment_time);
                avgRate = itemView.findViewById(R.id.avgRate);
                productName = itemView.findViewById(R.id.productName);
                content = itemView.findViewById(R.id.content);
            }
        }
    }
}
