/*
 * Lists every comment on one post and lets the user add one. onCreate requires a "cid" extra and
 * loads the list through loadComments, which fetches a single page of up to 500 comments and
 * replaces the whole adapter. The write button opens CreateCommentActivity for a result, and a
 * RESULT_OK return reloads the list. isMensesPost, passed in by the post screen, chooses which
 * comment endpoint is used, and the same flag is passed on to the comment editor.
 */
package com.bririvia.caihongyuer.UI.Social;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.ApiResultStatus;
import com.bririvia.caihongyuer.Utility.AppController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostCommentsActivity extends AppCompatActivity {

    private AppController appController;
    private RecyclerView recyclerView;
    private View no_results_ui;
    private String cid;
    private boolean isMensesPost = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_comments);
        try {
            appController = (AppController) getApplication();
            appController.setStatusBarColor(R.color.colorBlack, getWindow());
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // Without a content id there is nothing to load, so the screen closes before any view
            // setup or request.
            if (getIntent().getExtras() == null || !getIntent().getExtras().containsKey("cid")) {
                onBackPressed();
                return;
            }
            no_results_ui = findViewById(R.id.no_results_found_ui);
            ((TextView) no_results_ui.findViewById(R.id.no_result_text)).setText("还没有评论哦");
            cid = getIntent().getExtras().getString("cid");
            isMensesPost = getIntent().getExtras().getBoolean("isMensesPost", false);
            findViewById(R.id.write_a_comment).setOnClickListener(v -> {
                Bundle b = new Bundle();
                b.putString("cid", cid);
                b.putBoolean("isMensesPost", isMensesPost);
                appController.openActivityForResult(this, CreateCommentActivity.class, 0, b);
            });
            loadComments();
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * Requests page 1 with pagesize 500, so the list shows no more than 500 comments and has no
     * further paging. A success installs a new adapter and shows the empty view when "data" has no
     * items. An unsuccessful reply or a request error closes the screen.
     */
    private void loadComments() {
        try {
            String comment_url = isMensesPost ? "https://appapi.kidshealth.example/apijson/menses_commentlist" :
                    "https://appapi.kidshealth.example/apijson/org_content_commentlist";
            appController.serverDataHandler.performHTTPGETRequestCustomStatus(comment_url,
                    new JSONObject().put("cid", cid).put("page", 1).put("pagesize", 500)
            ).subscribe((ApiResultStatus result) -> {
                if (result.succes) {
                    System.out.println(result.data);
                    // A new adapter is built on every load, so a reload after posting redraws the
                    // list in full.
                    recyclerView.setAdapter(new CommentRecyclerViewAdapter(result.data.getJSONArray("data")));
                    if (result.data.getJSONArray("data").length() > 0) {
                        no_results_ui.setVisibility(View.GONE);
                    } else {
                        no_results_ui.setVisibility(View.VISIBLE);
                    }
                } else {
                    System.out.println(result.data);
                    onBackPressed();
                }
            }, error -> {
                error.printStackTrace();
                onBackPressed();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }


    /**
     * Only RESULT_OK from the editor triggers a reload. A cancelled editor leaves the current list
     * as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            loadComments();
        }
    }


    /**
     * Holds the comments as a list of JSONObject copied from the response array once, at
     * construction.
     */
    private class CommentRecyclerViewAdapter extends RecyclerView.Adapter<CommentRecyclerViewAdapter.CommentHolder> {
        public List<JSONObject> comments = new ArrayList<>();

        public class CommentHolder extends RecyclerView.ViewHolder {
            public ImageView user_profile_pic;
            public TextView comment_time, comment_text, comment_username;

            public CommentHolder(View itemView) {
                super(itemView);
                user_profile_pic = itemView.findViewById(R.id.user_profile_pic);
                comment_time = itemView.findViewById(R.id.comment_time);
                comment_text = itemView.findViewById(R.id.comment_text);
                comment_username = itemView.findViewById(R.id.comment_username);
            }
        }

        public CommentRecyclerViewAdapter(JSONArray jsonArray) {
            try {
                // A copy error is only printed; the adapter still shows whatever the list holds.
                AppController.copyJsonArrayToArrayList(jsonArray, comments);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CommentHolder(LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.comments_recycler_item, parent, false));
        }

        @Override
        public void onBindViewHolder(CommentHolder holder, int position) {
            try {
                JSONObject object = comments.get(position);
                holder.comment_username.setText(object.getString("nickname"));
                holder.comment_text.setText(object.getString("content"));
                appController.setTimeAndDateStamp(holder.comment_time, Long.parseLong(object.getString("addtime")) * 1000);
                appController.imageLoader.downloadCustomURL(object.getString("avatar"), holder.user_profile_pic);
                System.out.println(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

    }
}
