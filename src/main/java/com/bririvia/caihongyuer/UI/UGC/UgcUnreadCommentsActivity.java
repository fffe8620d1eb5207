/*
 * onCreate wires the views and calls refresh, which is also the pull-to-refresh handler. On
 * success, refresh builds a new UgcComments adapter from the reply's data array and records the
 * current time under ugc_unread_comment_num. On failure it shows the server's msg, and on an error
 * it closes the screen if nothing was loaded. UgcComments binds one JSON entry per row, and each
 * row's avatar opens a profile for the entry at the row's current position.
 */
package com.bririvia.caihongyuer.UI.UGC;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.ExpertOnlineActivity;
import com.bririvia.caihongyuer.Utility.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one page of comment messages on my notes (page 1, up to 100 entries) from
 * ugc_msg_comment_list. Pull-to-refresh reloads the same page.
 */
public class UgcUnreadCommentsActivity extends AppCompatActivity {

    /**
     * Avatar size in pixels for 50dp, worked out once in onCreate and used for every row.
     */
    private int imageDimen;
    private AppController appController;
    private View no_results_found_ui;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ugc_unread_comments);

        // Any exception while setting up closes the screen.
        try {

            appController = (AppController) getApplication();

            findViewById(R.id.back).setOnClickListener(v -> {
                onBackPressed();
            });
            no_results_found_ui = findViewById(R.id.no_results_found_ui);

            imageDimen = appController.returnPixelFromDPI(50);

            swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);

            recyclerView = ((RecyclerView) findViewById(R.id.recycler_view));
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            swipeLayout.setOnRefreshListener(this::refresh);
            // The first load shows no spinner: refresh never turns it on, so it shows only during
            // a pull.
            refresh();
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    private void refresh() {
        try {
            // Hidden while loading. The UgcComments constructor shows it again when the reply
            // holds no entries.
            no_results_found_ui.setVisibility(View.GONE);
            // uid comes from the shared session. With no uid, JSONObject.put with null leaves the
            // key out.
            appController.serverDataHandler.postJsonObjectCustomStatus("https://api.healthapp.example/apijson/ugc_msg_comment_list",
                    new JSONObject()
                            .put("uid", AppController.uid)
                            .put("page", 1)
                            .put("pagesize", 100)
            ).subscribe(apiResultStatus -> {
                // Both callbacks stop the spinner started by a pull.
                swipeLayout.setRefreshing(false);
                if (apiResultStatus.succes) {
                    // Each success builds a new adapter, so the reply replaces the list as a
                    // whole.
                    recyclerView.setAdapter(new UgcComments(apiResultStatus.data.getJSONArray("data")));
                    // The conversation list counts unread comments from this time on.
                    appController.appDataStore.putLongInSharedPrefernce("ugc_unread_comment_num", System.currentTimeMillis());
                } else {
                    System.out.println(apiResultStatus.data);
                    // An absent msg gives an empty toast.
                    Toast.makeText(this, apiResultStatus.data.optString("msg"), Toast.LENGTH_LONG).show();
                }

            }, throwable -> {
                swipeLayout.setRefreshing(false);
                throwable.printStackTrace();
                // With a null message this shows the generic connection failure text.
                appController.onUniversalError(throwable, null);
                // The screen closes only if nothing was ever loaded.
                if (recyclerView.getAdapter() == null) {
                    onBackPressed();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed so the slide animation applies to this screen leaving.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }


    /**
     * An inner class, so rows can reach the activity's appController, imageDimen and empty view.
     */
    class UgcComments extends RecyclerView.Adapter<UgcComments.Item> {
        private JSONArray ugcCommentsArray;

        public UgcComments(JSONArray ugcCommentsArray) {
            this.ugcCommentsArray = ugcCommentsArray;
            // Building the adapter is what shows or hides the empty view, so refresh needs no
            // separate check.
            no_results_found_ui.setVisibility(ugcCommentsArray.length() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public Item onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new Item(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.message_center_ugc_unread_comments_recycler_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(Item item, int i) {
            try {
                // A non-object entry throws here, and the catch leaves a recycled row showing the
                // entry it last held.
                JSONObject jsonObject = ugcCommentsArray.getJSONObject(i);
                item.nickname.setText(jsonObject.optString("nickname"));
                item.comment_title_str.setText(jsonObject.optString("msg"));
                item.comment_content.setText(jsonObject.optString("content"));
                item.ugc_comment_time.setText(jsonObject.optString("addtime"));
                // Every row has a divider except the last one.
                item.bottomLine.setVisibility(i + 1 == ugcCommentsArray.length() ? View.INVISIBLE : View.VISIBLE);
                // Loaded as an imageDimen square, the same size for every row.
                appController.imageLoader.downloadCustomURL(jsonObject.optString("headimageurl"), item.user_profile_pic, imageDimen, imageDimen);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return ugcCommentsArray.length();
        }

        public class Item extends RecyclerView.ViewHolder {
            public TextView ugc_comment_time;
            private ImageView user_profile_pic;
            private View bottomLine;
            public TextView nickname, comment_title_str, comment_content;

            public Item(View itemView) {
                super(itemView);
                ugc_comment_time = (TextView) itemView.findViewById(R.id.ugc_comment_time);
                nickname = (TextView) itemView.findViewById(R.id.user_nickname);
                comment_title_str = (TextView) itemView.findViewById(R.id.ugc_comment_title_str);
                comment_content = (TextView) itemView.findViewById(R.id.ugc_comment_content);
                user_profile_pic = (ImageView) itemView.findViewById(R.id.user_profile_pic);
                bottomLine = itemView.findViewById(R.id.bottomLine);

                // As on the likes screen: a doctor's avatar opens the doctor page, anyone else's
                // the community profile, with the item's "uid" passed as "imuid".
                itemView.findViewById(R.id.user_profile_pic_card).setOnClickListener(view -> {
                    try {
                        // The position is read at click time, so it matches the row after inserts
                        // or moves. NO_POSITION (-1) makes getJSONObject throw, and the click then
                        // does nothing.
                        JSONObject jsonObject = ugcCommentsArray.getJSONObject(getAdapterPosition());

                        // A missing isdoctor counts as not a doctor.
                        if (jsonObject.optBoolean("isdoctor", false)) {
                            ExpertOnlineActivity.openUgcDoctor(UgcUnreadCommentsActivity.this, jsonObject);
                        } else {
                            // Only the three fields UgcUserProfileViewerActivity reads are passed;
                            // the signature is left to that screen's own load.
                            JSONObject user = new JSONObject().put("imuid", jsonObject.optString("uid")).put("nickname", jsonObject.optString("nickname")).put("headimageurl", jsonObject.optString("headimageurl"));
                            Bundle bundle = new Bundle();
                            bundle.putString("user", user.toString());
                            appController.openActivity(UgcUnreadCommentsActivity.this, UgcUserProfileViewerActivity.class, bundle);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                });
            }


        }
    }
}
