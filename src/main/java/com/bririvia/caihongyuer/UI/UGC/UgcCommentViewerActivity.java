/*
 * Shows one comment, passed as a JSON string in the comment extra, together with its full reply
 * list, and lets the user post a reply to it or to one of its replies. The reply target lives in
 * pid, reply_id and ppid: it starts at the root comment, is replaced by the reply adapter's
 * callback when a reply is tapped, and is reset to the root after each successful post.
 * postComment sends the target with the text, then refreshes the adapter so the new reply appears.
 */
package com.bririvia.caihongyuer.UI.UGC;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import org.json.JSONObject;

public class UgcCommentViewerActivity extends AppCompatActivity {
    private UgcReplyCommentRecyclerAdapter ugcCommentRecyclerAdapter;
    private JSONObject comment;
    private String pid;
    private String reply_id, ppid;
    private AppController appController;
    public TextView comment_time;
    public TextView nickname, comment_text;
    private ImageView user_profile_pic;
    public EditText ugc_create_comment_edit_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ugc_comment_viewer);
        try {
            Bundle intent = getIntent().getExtras();
            // Without extras there is no comment to show, so the screen closes at once.
            if (intent == null) {
                onBackPressed();
                return;
            }
            appController = (AppController) getApplication();
            comment = new JSONObject(intent.getString("comment"));
            // pid defaults to the root comment's id, so a post made without tapping any reply
            // answers the root comment.
            pid = comment.get("id").toString();
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            comment_time = (TextView) findViewById(R.id.ugc_comment_time);
            nickname = (TextView) findViewById(R.id.user_nickname);
            comment_text = (TextView) findViewById(R.id.ugc_comment_text);
            user_profile_pic = (ImageView) findViewById(R.id.user_profile_pic);
            //加载评论内容
            comment_text.setText(comment.getString("content"));
            //加载时间
            comment_time.setText(comment.getString("addtime"));
            //载入用户姓名
            nickname.setText(comment.getString("nickname"));
            //加载用户图片
            appController.imageLoader.downloadCustomURL(comment.optString("headimageurl"), user_profile_pic, appController.returnPixelFromDPI(59), appController.returnPixelFromDPI(59));
            ugc_create_comment_edit_text = findViewById(R.id.ugc_create_comment_edit_text);
            ugc_create_comment_edit_text.setHint("回复" + comment.getString("nickname") + ":");
            ugc_create_comment_edit_text.setImeOptions(EditorInfo.IME_ACTION_SEND);
            ugc_create_comment_edit_text.setRawInputType(InputType.TYPE_CLASS_TEXT);
            ugc_create_comment_edit_text.setImeActionLabel("发送", EditorInfo.IME_ACTION_SEND);
            // The keyboard's send action posts the text untrimmed; blank or whitespace-only input
            // is ignored, though the action is still consumed.
            ugc_create_comment_edit_text.setOnEditorActionListener((textV, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (ugc_create_comment_edit_text.getText().toString().trim().length() > 0) {
                        postComment(ugc_create_comment_edit_text.getText().toString());
                    }
                    return true;
                }
                return false;
            });
            findViewById(R.id.user_profile_pic_card).setOnClickListener(v -> {
                try {
                    JSONObject user_array = new JSONObject().put("imuid", comment.optString("uid")).put("nickname", comment.optString("nickname")).put("headimageurl", comment.optString("headimageurl"));
                    Bundle intentBundle = new Bundle();
                    intentBundle.putString("user", user_array.toString());
                    appController.openActivity(this, UgcUserProfileViewerActivity.class, intentBundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
            // Tapping a reply in the list stores its target fields and opens the keyboard, so the
            // next post answers that reply.
            ugcCommentRecyclerAdapter = new UgcReplyCommentRecyclerAdapter(this, refreshLayout, comment.get("id").toString(), ugc_create_comment_edit_text, comment -> {
                pid = comment.pid;
                ppid = comment.ppid;
                reply_id = comment.reply_id;
                appController.showKeyBoardForEditText(ugc_create_comment_edit_text);
            });
            refreshLayout.setOnRefreshListener(() -> {
                try {
                    ugcCommentRecyclerAdapter.refreshComments();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            recyclerView.setAdapter(ugcCommentRecyclerAdapter);
            ImageView my_profile_pic = (ImageView) findViewById(R.id.my_profile_pic);
            // When the signed-in user's data has not been loaded yet, it is fetched first and the
            // avatar drawn from its heading field once it arrives.
            if (appController.user_data == null) {
                appController.refreshUserData(user_data -> {
                    appController.imageLoader.downloadCustomURL(user_data.optString("heading"), my_profile_pic, appController.returnPixelFromDPI(50), appController.returnPixelFromDPI(50));
                }, null);
            } else {
                appController.imageLoader.downloadCustomURL(appController.user_data.optString("heading"), my_profile_pic, appController.returnPixelFromDPI(50), appController.returnPixelFromDPI(50));
            }
        } catch (Exception e) {
            // Any failure while reading the extras or building the screen, such as a malformed
            // comment string, closes the screen.
            e.printStackTrace();
            onBackPressed();
        }
    }

    public void postComment(String comment) {
        try {
            // The parameter shadows the comment field, hence this.comment for the root. cid comes
            // from the root comment; reply_id and ppid are added only when a reply was chosen as
            // target.
            JSONObject post_data = new JSONObject().put("uid", AppController.uid).put("cid", this.comment.opt("cid").toString()).put("pid", pid).put("content", comment);
            if (reply_id != null) {
                post_data.put("reply_id", reply_id);
            }
            if (ppid != null) {
                post_data.put("ppid", ppid);
            }

            // On success the input is cleared, the reply list reloaded, and the target and hint
            // reset to the root comment; on failure the target is kept so the same text can be
            // sent again.
            appController.serverDataHandler.postJsonObjectCustomStatus("https://api.app.example/apijson/ugc_comment_v2", post_data).subscribe(status -> {
                if (status.succes) {
                    ugc_create_comment_edit_text.setText("");
                    ugcCommentRecyclerAdapter.refreshComments();
                    pid = this.comment.get("id").toString();
                    reply_id = null;
                    ppid = null;
                    ugc_create_comment_edit_text.setHint("回复" + this.comment.getString("nickname") + ":");
                } else {
                    Toast.makeText(this, status.data.getString("msg"), Toast.LENGTH_LONG).show();
                    System.out.println(status.data);
                }
            }, error -> {
                appController.onUniversalError(error, null);
            });
            // The keyboard is hidden as soon as the request is sent, without waiting for the
            // response.
            appController.hideKeyBoardForEditText(ugc_create_comment_edit_text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
