/*
 * Fetches the comment list for one post from the server and binds each top-level comment, with up
 * to three of its replies, into a RecyclerView. refreshComments replaces the whole comments array,
 * notifies the list and then hands the array to the optional onCommentsLoaded callback;
 * getItemCount and binding read that same array. Taps on a comment or a reply report a Comment
 * target through onReplyCommentPidToReplyUid and set the hint of the shared edit text, so the
 * hosting screen knows whom the next post answers. A comment with more than three replies gets a
 * summary row that opens UgcCommentViewerActivity with the full comment.
 */
package com.bririvia.caihongyuer.UI.UGC;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.ExpertOnlineActivity;
import com.bririvia.caihongyuer.Utility.AppController;

import io.reactivex.functions.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class UgcCommentRecyclerAdapter extends RecyclerView.Adapter<UgcCommentRecyclerAdapter.Item> {
    private AppController appController;
    private String post_id;
    /**
     * Holds the data array from the last successful response; each element has a root object, the
     * comment shown in the row, and an optional children array, its replies. It stays null until
     * the first load succeeds, so getItemCount reports 0 until then.
     */
    private JSONArray comments;
    private int imageDimen;
    private SwipeRefreshLayout refreshLayout;
    private EditText ugc_comment_edit_text;
    private Activity activity;
    private Consumer<JSONArray> onCommentsLoaded;
    /**
     * Receives the reply target whenever the user taps a comment or a reply row; it is called
     * without a null check, so the constructor must be given a non-null consumer.
     */
    private Consumer<Comment> onReplyCommentPidToReplyUid;

    public UgcCommentRecyclerAdapter(Activity activity, SwipeRefreshLayout refreshLayout, String post_id, EditText ugc_comment_edit_text, Consumer<JSONArray> onCommentsLoaded, Consumer<Comment> onReplyCommentPidToReplyUid) {
        this.onCommentsLoaded = onCommentsLoaded;
        this.onReplyCommentPidToReplyUid = onReplyCommentPidToReplyUid;
        this.activity = activity;
        appController = ((AppController) activity.getApplication());
        this.post_id = post_id;
        // Avatars are requested at 50 dp converted to pixels, for both width and height.
        imageDimen = appController.returnPixelFromDPI(50);
        this.refreshLayout = refreshLayout;
        this.ugc_comment_edit_text = ugc_comment_edit_text;
        // Loading starts during construction, so refreshLayout and activity must already be set by
        // this point; the list shows nothing until the response arrives.
        refreshComments();
    }


    public void refreshComments() {
        try {
            // Sends the post id and subscribes; on success the array under data replaces comments
            // wholesale, and on a server-reported failure the msg text is shown in a toast while
            // the old list stays.
            appController.serverDataHandler.postJsonObjectCustomStatus("https://api.app.example/apijson/ugc_get_comment_list_v2", new JSONObject().put("id", post_id)).subscribe(status -> {
                try {
                    this.refreshLayout.setRefreshing(false);
                    if (status.succes) {
                        comments = status.data.getJSONArray("data");
                        notifyDataSetChanged();
                        if (onCommentsLoaded != null) {
                            onCommentsLoaded.accept(comments);
                        }
                    } else {
                        System.out.println(status.data);
                        Toast.makeText(activity, status.data.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception error) {
                    error.printStackTrace();
                    this.refreshLayout.setRefreshing(false);
                    appController.onUniversalError(error, null);
                }
            }, error -> {
                this.refreshLayout.setRefreshing(false);
                appController.onUniversalError(error, null);
            });
            // The spinner is switched on here; every outcome path in the callbacks, including a
            // JSON error while handling the response, switches it off again.
            refreshLayout.setRefreshing(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Item onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Item(LayoutInflater.from(parent.getContext()).inflate(R.layout.ugc_comment_recycler_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final Item holder, final int position) {
        try {
            JSONObject data = comments.getJSONObject(position);
            JSONObject json = data.getJSONObject("root");
            //加载评论内容
            holder.comment_text.setText(json.getString("content"));
            //加载时间
            holder.comment_time.setText(json.getString("addtime"));
            //载入用户姓名
            holder.nickname.setText(json.getString("nickname"));
            //加载用户图片
            appController.imageLoader.downloadCustomURL(json.optString("headimageurl"), holder.user_profile_pic, imageDimen, imageDimen);
            // Holders are recycled, so reply views, the click listener and clickability left from
            // a previous comment are cleared before rebuilding.
            holder.ugc_comment_replies.removeAllViews();
            holder.ugc_comment_replies.setOnClickListener(null);
            holder.ugc_comment_replies.setClickable(false);
            // A missing or empty children array hides the reply box entirely.
            if (!data.has("children") || data.optJSONArray("children").length() <= 0) {
                holder.ugc_comment_replies.setVisibility(View.GONE);

            } else {
                holder.ugc_comment_replies.setVisibility(View.VISIBLE);
                JSONArray children = data.getJSONArray("children");
                for (int i = 0; i < children.length(); i++) {
                    JSONObject child = children.getJSONObject(i);
                    TextView childView = new TextView(activity);
                    childView.setTextColor(AppController.colorGray);
                    childView.setTextSize(12);
                    // Tapping a reply targets it: pid is the root comment id, reply_id the reply
                    // author's uid and ppid the reply's own id; the hint names the reply author.
                    childView.setOnClickListener(v -> {
                        try {
                            onReplyCommentPidToReplyUid.accept(new Comment(json.get("id").toString(), child.optString("uid"), child.opt("id").toString()));
                            ugc_comment_edit_text.setHint("回复" + child.getString("nickname") + ":");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    LinearLayout.LayoutParams childViewLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    childViewLp.topMargin = appController.returnPixelFromDPI(7);
                    childViewLp.bottomMargin = appController.returnPixelFromDPI(7);
                    holder.ugc_comment_replies.setLayoutParams(childViewLp);
                    // With a non-blank re_nickname the row reads nickname回复re_nickname: content,
                    // otherwise nickname: content; the names are then colored blue.
                    String s = child.optString("re_nickname", "").trim().length() > 0 ? (child.optString("nickname") + "回复" + child.optString("re_nickname") + ": " + child.optString("content")) : (child.optString("nickname") + ": " + child.optString("content"));
                    SpannableString ss = new SpannableString(s);
                    setColorForPath(ss, child.optString("re_nickname", "").trim().length() > 0 ? new String[]{child.optString("nickname"), child.optString("re_nickname")} : new String[]{child.optString("nickname")}, AppController.colorBlue);
                    childView.setText(ss);
                    holder.ugc_comment_replies.addView(childView);
                    // At most three replies are listed. Once three rows exist, a summary row
                    // counting all replies is added only if more remain, and the loop stops. For
                    // example, 5 replies give 3 rows plus 共5条回复>, while exactly 3 replies give 3
                    // rows and no summary.
                    if (holder.ugc_comment_replies.getChildCount() >= 3) {
                        if (children.length() - holder.ugc_comment_replies.getChildCount() > 0) {
                            String s2 = "共" + children.length() + "条回复>";
                            TextView childView2 = new TextView(activity);
                            childView2.setTextColor(AppController.colorBlue);
                            childView2.setTextSize(12);
                            childView2.setText(s2);
                            LinearLayout.LayoutParams childViewLp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            childViewLp2.topMargin = appController.returnPixelFromDPI(7);
                            childViewLp2.bottomMargin = appController.returnPixelFromDPI(5);
                            holder.ugc_comment_replies.setLayoutParams(childViewLp2);
                            holder.ugc_comment_replies.addView(childView2);
                            // Only when replies are cut off does the box become clickable; it
                            // opens the viewer with the root comment serialized under the key
                            // comment.
                            holder.ugc_comment_replies.setOnClickListener(v -> {
                                try {
                                    Bundle intentBundle = new Bundle();
                                    intentBundle.putString("comment", json.toString());
                                    appController.openActivity(activity, UgcCommentViewerActivity.class, intentBundle);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any JSON error stops binding this row after logging the raw item, leaving whatever
            // was already set on the holder.
            e.printStackTrace();
            try {
                System.err.println(comments.get(position));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    public class Item extends RecyclerView.ViewHolder {
        public TextView comment_time;
        public TextView nickname, comment_text;
        private ImageView user_profile_pic;
        private LinearLayout ugc_comment_replies;

        /**
         * Click listeners are set once per holder and look up the current row through
         * getAdapterPosition at tap time, so they follow the holder as it is rebound.
         */
        public Item(View view) {
            super(view);
            ugc_comment_replies = view.findViewById(R.id.ugc_comment_replies);
            comment_time = view.findViewById(R.id.ugc_comment_time);
            nickname = view.findViewById(R.id.user_nickname);
            comment_text = view.findViewById(R.id.ugc_comment_text);
            user_profile_pic = view.findViewById(R.id.user_profile_pic);
            view.setOnClickListener(v -> {
                try {
                    // Tapping the comment body targets the root comment itself, so reply_id and
                    // ppid are null. If the holder has no position, the lookup throws and the tap
                    // is only logged.
                    JSONObject json = comments.getJSONObject(getAdapterPosition()).optJSONObject("root");
                    onReplyCommentPidToReplyUid.accept(new Comment(json.get("id").toString(), null, null));
                    ugc_comment_edit_text.setHint("回复" + json.getString("nickname") + ":");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            view.findViewById(R.id.user_profile_pic_card).setOnClickListener(v -> {
                try {
                    JSONObject json = comments.getJSONObject(getAdapterPosition()).getJSONObject("root");
                    // Doctors open the doctor page with the whole root object; other users open a
                    // profile screen, with uid passed under the key imuid.
                    if (json.optBoolean("isdoctor", false)) {
                        //Doctor card
                        ExpertOnlineActivity.openUgcDoctor(activity, json);
                    } else {
                        //User profile
                        JSONObject user_array = new JSONObject().put("imuid", json.optString("uid")).put("nickname", json.optString("nickname")).put("headimageurl", json.optString("headimageurl"));
                        Bundle intentBundle = new Bundle();
                        intentBundle.putString("user", user_array.toString());
                        appController.openActivity(activity, UgcUserProfileViewerActivity.class, intentBundle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Colors the first occurrence of each name in order; if a name is not found the method
     * returns, leaving any later names uncolored. Example: for A回复B: hi with names A and B, A is
     * colored over index 0 to 1 and B over 3 to 4, ends exclusive.
     */
    private void setColorForPath(Spannable s, String[] paths, int color) {
        for (int i = 0; i < paths.length; i++) {
            int index = s.toString().indexOf(paths[i]);
            if (index == -1)
                return;
            s.setSpan(new ForegroundColorSpan(color), index, index + paths[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

    }

    @Override
    public int getItemCount() {
        return comments == null ? 0 : comments.length();
    }

    /**
     * Reply target passed to the hosting screen: pid is always the root comment id; reply_id and
     * ppid are null when the root comment is tapped and hold the reply's uid and id when a reply
     * is tapped.
     */
    public static class Comment {
        public String pid;
        public String reply_id;
        public String ppid;

        Comment(String pid, String reply_id, String ppid) {
            this.pid = pid;
            this.reply_id = reply_id;
            this.ppid = ppid;
        }
    }
}
