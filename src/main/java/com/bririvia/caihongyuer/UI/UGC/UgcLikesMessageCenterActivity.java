/*
 * Shows the current user's list of "like" messages, fetched in a single server request and
 * rendered by the inner UgcLikes adapter. onCreate wires the views and then calls refresh, which
 * is also the swipe-to-refresh callback. On success, refresh swaps in a new adapter built from the
 * response's "data" array and stores the current time in shared preferences. The adapter shows or
 * hides the empty-state view from its item count and binds a nickname, message, time and avatar to
 * each row. Tapping an avatar opens either a doctor page or a user profile, and a failed load
 * closes the screen if nothing has been shown yet.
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

public class UgcLikesMessageCenterActivity extends AppCompatActivity {

    /**
     * Avatar size in pixels for 50dp, computed once and used as both the width and the height for
     * every avatar load.
     */
    private int imageDimen;
    private AppController appController;
    private View no_results_found_ui;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ugc_likes_message_center);

        // Any exception during setup, such as a missing view, is logged and the screen is left
        // through onBackPressed.
        try {

            appController = (AppController) getApplication();

            findViewById(R.id.back).setOnClickListener(v -> {
                onBackPressed();
            });
            no_results_found_ui = findViewById(R.id.no_results_found_ui);

            // Needs appController, so it must come after getApplication above.
            imageDimen = appController.returnPixelFromDPI(50);

            swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);

            recyclerView = ((RecyclerView) findViewById(R.id.recycler_view));
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            swipeLayout.setOnRefreshListener(this::refresh);
            // refresh reads swipeLayout, recyclerView and no_results_found_ui, so it must run only
            // after all three are assigned.
            refresh();
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * Hides the empty-state view before each request; the new adapter's constructor shows it again
     * when the array is empty. Only page 1, with a page size of 100, is requested.
     */
    private void refresh() {
        try {
            no_results_found_ui.setVisibility(View.GONE);
            appController.serverDataHandler.postJsonObjectCustomStatus("https://api.healthapp.example/apijson/ugc_msg_thumb_list",
                    new JSONObject()
                            .put("uid", AppController.uid)
                            .put("page", 1)
                            .put("pagesize", 100)
            ).subscribe(apiResultStatus -> {
                // The spinner is stopped on both success and server failure.
                swipeLayout.setRefreshing(false);
                if (apiResultStatus.succes) {
                    // A fresh adapter replaces the old one on every successful refresh, so rows
                    // always reflect the latest response.
                    recyclerView.setAdapter(new UgcLikes(apiResultStatus.data.getJSONArray("data")));
                    // Saves the current time in milliseconds under this key, after the list has
                    // been set.
                    appController.appDataStore.putLongInSharedPrefernce("ugc_unread_thumb_num", System.currentTimeMillis());
                } else {
                    System.out.println(apiResultStatus.data);
                    Toast.makeText(this, apiResultStatus.data.optString("msg"), Toast.LENGTH_LONG).show();
                }

            }, throwable -> {
                swipeLayout.setRefreshing(false);
                throwable.printStackTrace();
                appController.onUniversalError(throwable, null);
                // If an earlier load already set an adapter, the old list stays on screen; only a
                // failure on the first load closes the activity.
                if (recyclerView.getAdapter()==null){
                    onBackPressed();
                }
            });
        } catch (Exception e) {
            // JSONObject.put declares a checked JSONException, which is why the request is built
            // inside this try; failures are only logged.
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the slide animation applies to the finishing activity.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }


    /**
     * Reads rows directly from the given JSONArray. Creating it also updates the outer activity's
     * empty-state view.
     */
    class UgcLikes extends RecyclerView.Adapter<UgcLikes.Item> {
        private JSONArray ugcLikesArray;

        public UgcLikes(JSONArray ugcLikesArray) {
            this.ugcLikesArray = ugcLikesArray;
            // For example, an empty array gives VISIBLE and three items give GONE.
            no_results_found_ui.setVisibility(ugcLikesArray.length() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public Item onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new Item(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.message_center_ugc_likes_recycler_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(Item item, int i) {
            try {
                JSONObject jsonObject = ugcLikesArray.getJSONObject(i);
                item.nickname.setText(jsonObject.optString("nickname"));
                item.like_title_str.setText(jsonObject.optString("msg"));
                item.ugc_like_time.setText(jsonObject.optString("addtime"));
                // With three items, positions 0 and 1 show the divider and position 2 hides it;
                // INVISIBLE keeps its space.
                item.bottomLine.setVisibility(i + 1 == ugcLikesArray.length() ? View.INVISIBLE : View.VISIBLE);
                appController.imageLoader.downloadCustomURL(jsonObject.optString("headimageurl"), item.user_profile_pic, imageDimen, imageDimen);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return ugcLikesArray.length();
        }

        public class Item extends RecyclerView.ViewHolder {
            public TextView ugc_like_time;
            private ImageView user_profile_pic;
            private View bottomLine;
            public TextView nickname, like_title_str;

            public Item(View itemView) {
                super(itemView);
                ugc_like_time = (TextView) itemView.findViewById(R.id.ugc_like_time);
                nickname = (TextView) itemView.findViewById(R.id.user_nickname);
                like_title_str = (TextView) itemView.findViewById(R.id.ugc_like_title_str);
                user_profile_pic = (ImageView) itemView.findViewById(R.id.user_profile_pic);
                bottomLine = itemView.findViewById(R.id.bottomLine);

                // The position is read at click time, so a recycled holder resolves its current
                // row; NO_POSITION (-1) makes getJSONObject throw, which is caught and logged.
                itemView.findViewById(R.id.user_profile_pic_card).setOnClickListener(view -> {
                    try {
                        JSONObject jsonObject = ugcLikesArray.getJSONObject(getAdapterPosition());

                        // A missing "isdoctor" flag counts as false, so such rows open the user
                        // profile.
                        if (jsonObject.optBoolean("isdoctor",false)){
                            ExpertOnlineActivity.openUgcDoctor(UgcLikesMessageCenterActivity.this,jsonObject);
                        }else{
                            // The row's "uid" is passed under the key "imuid" in the JSON string
                            // put into the bundle's "user" entry.
                            JSONObject user = new JSONObject().put("imuid",jsonObject.optString("uid")).put("nickname",jsonObject.optString("nickname")).put("headimageurl",jsonObject.optString("headimageurl"));
                            Bundle bundle = new Bundle();
                            bundle.putString("user", user.toString());
                            appController.openActivity(UgcLikesMessageCenterActivity.this, UgcUserProfileViewerActivity.class, bundle);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                });
            }


        }
    }
}
