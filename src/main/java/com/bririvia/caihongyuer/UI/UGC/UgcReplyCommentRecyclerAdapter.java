/*
 * Lists the child replies under the comment identified by comment_id, fetched from the server as a
 * JSONArray. The constructor stores its collaborators and then calls refreshComments.
 * refreshComments turns on the given SwipeRefreshLayout, replaces childComments on success and
 * notifies the RecyclerView. Each row shows the reply text, with the replied-to nickname colored
 * when present, plus the time, nickname and avatar. Tapping a row hands a
 * UgcCommentRecyclerAdapter.Comment to the supplied consumer and sets the input field's hint;
 * tapping the avatar opens the author's profile.
 */
package com.bririvia.caihongyuer.UI.UGC;

import android.app.Activity;
import android.os.Bundle;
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
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import io.reactivex.functions.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class UgcReplyCommentRecyclerAdapter extends RecyclerView.Adapter<UgcReplyCommentRecyclerAdapter.Item> {
    private AppController appController;
    private String comment_id;
    private int imageDimen;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Null until the first successful load; getItemCount reports 0 until then.
     */
    private JSONArray childComments;
    private EditText ugc_comment_edit_text;
    private Consumer<UgcCommentRecyclerAdapter.Comment> commentConsumer;
    private Activity activity;

    public UgcReplyCommentRecyclerAdapter(Activity activity, SwipeRefreshLayout refreshLayout, String comment_id, EditText ugc_comment_edit_text, Consumer<UgcCommentRecyclerAdapter.Comment> commentConsumer) {
        this.commentConsumer = commentConsumer;

        this.activity = activity;
        this.appController = (AppController) activity.getApplication();
        this.comment_id = comment_id;
        this.imageDimen = appController.returnPixelFromDPI(50);
        this.refreshLayout = refreshLayout;
        this.ugc_comment_edit_text = ugc_comment_edit_text;
        // Called last because the request and its callbacks use every field assigned above.
        refreshComments();
    }

    public void refreshComments() {
        try {
            appController.serverDataHandler.postJsonObjectCustomStatus("https://api.healthapp.example/apijson/ugc_get_comment_children",
                    new JSONObject()
                            .put("id", comment_id))
                    .subscribe(apiResultStatus -> {
                        try {
                            refreshLayout.setRefreshing(false);

                            if (apiResultStatus.succes) {
                                // The whole array is replaced and a full data-set change is
                                // signalled, so no per-item diff is kept.
                                childComments = apiResultStatus.data.getJSONArray("data");
                                notifyDataSetChanged();
                            } else {
                                System.out.println(apiResultStatus.data);
                                // getString throws when "msg" is absent; the catch below then
                                // routes it to onUniversalError.
                                Toast.makeText(activity, apiResultStatus.data.getString("msg"), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            refreshLayout.setRefreshing(false);
                            appController.onUniversalError(e, null);
                        }
                    }, throwable -> {
                        refreshLayout.setRefreshing(false);
                        appController.onUniversalError(throwable, null);
                    });
            // The spinner is turned on right after subscribing and is cleared by whichever
            // callback runs.
            refreshLayout.setRefreshing(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Item onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new Item(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ugc_comment_reply_recycler_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(Item item, int i) {
        try {
            JSONObject jsonObject = childComments.getJSONObject(i);
            // A blank or whitespace-only "re_nickname" falls through to the plain content.
            if (jsonObject.optString("re_nickname", "").trim().length() > 0) {
                String[] children = new String[]{jsonObject.optString("re_nickname")};
                // For example, re_nickname "Ann" and content "hi" give the reply prefix followed
                // by "Ann: hi", and the span then colors "Ann".
                String allstring = "回复" + jsonObject.optString("re_nickname") + ": " + jsonObject.optString("content");
                Spannable wordtoSpan = new SpannableString(allstring);
                setColorForPath(wordtoSpan, children, AppController.colorBlue);
                item.comment_text.setText(wordtoSpan);
            } else {
                item.comment_text.setText(jsonObject.optString("content"));
            }
            // getString throws when "addtime" or "nickname" is absent; the catch then ends binding
            // for that row, so the remaining fields are not set.
            item.comment_time.setText(jsonObject.getString("addtime"));
            item.nickname.setText(jsonObject.getString("nickname"));
            appController.imageLoader.downloadCustomURL(jsonObject.optString("headimageurl"), item.user_profile_pic, imageDimen, imageDimen);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Colors the first occurrence of each word in the sequence. It stops at the first word that is
     * not found, so any later words stay uncolored.
     */
    private void setColorForPath(Spannable sequence, String[] wordList, int color) {

        for (int i = 0; i < wordList.length; i++) {
            // indexOf finds the first match, so a nickname that also occurs inside the prefix
            // would be colored there instead.
            int index = sequence.toString().indexOf(wordList[i]);
            if (index == -1) {
                return;
            }
            int wordLen = wordList[i].length();
            // With EXCLUSIVE_EXCLUSIVE, text inserted at either edge of the span is not colored.
            sequence.setSpan(new ForegroundColorSpan(color), index, index + wordLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public int getItemCount() {
        return childComments == null ? 0 : childComments.length();
    }


    public class Item extends RecyclerView.ViewHolder {
        public TextView comment_time, nickname, comment_text;
        private ImageView user_profile_pic;


        public Item(View itemView) {
            super(itemView);
            comment_time = (TextView) itemView.findViewById(R.id.ugc_comment_time);
            nickname = (TextView) itemView.findViewById(R.id.user_nickname);
            comment_text = (TextView) itemView.findViewById(R.id.ugc_comment_text);
            user_profile_pic = (ImageView) itemView.findViewById(R.id.user_profile_pic);


            itemView.setOnClickListener(view -> {
                try {
                    // The position is read at click time; NO_POSITION (-1) makes getJSONObject
                    // throw, which is caught and logged.
                    JSONObject jsonObject = childComments.getJSONObject(getAdapterPosition());
                    // Passes the parent comment_id, the reply author's "uid" and the reply's "id",
                    // in that order; get throws if either key is missing.
                    commentConsumer.accept(new UgcCommentRecyclerAdapter.Comment(comment_id, jsonObject.get("uid").toString(), jsonObject.get("id").toString()));
                    // Sets the hint to the reply prefix, the author's nickname and a colon, so the
                    // user can see who the next comment will answer.
                    ugc_comment_edit_text.setHint("回复" + jsonObject.getString("nickname") + ":");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });


            itemView.findViewById(R.id.user_profile_pic_card).setOnClickListener(v -> {
                try {
                    JSONObject jsonObject = childComments.getJSONObject(getAdapterPosition());
                    // The author's "uid" is passed under the key "imuid", in the same shape the
                    // likes screen uses to open a profile.
                    JSONObject user = new JSONObject().put("imuid", jsonObject.optString("uid")).put("nickname", jsonObject.optString("nickname")).put("headimageurl", jsonObject.optString("headimageurl"));
                    Bundle bundle = new Bundle();
                    bundle.putString("user", user.toString());
                    appController.openActivity(activity, UgcUserProfileViewerActivity.class, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            });
        }
    }


}
