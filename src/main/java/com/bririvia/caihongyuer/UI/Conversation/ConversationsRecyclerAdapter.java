package com.bririvia.caihongyuer.UI.Conversation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.MessageCenterNotificationActivity;
import com.bririvia.caihongyuer.UI.UGC.UgcLikesMessageCenterActivity;
import com.bririvia.caihongyuer.UI.UGC.UgcUnreadCommentsActivity;
import com.bririvia.caihongyuer.Utility.AppController;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationsRecyclerAdapter extends RecyclerView.Adapter<ConversationsRecyclerAdapter.Holder>{

    private Activity activity;
    private AppController appController;
    private JSONArray conversations;

    private Runnable onResume;

    private int imageDimen;

    public ConversationsRecyclerAdapter(Activity activity1, JSONArray conversations1){
        activity= activity1;
        appController=(AppController) activity.getApplication();
        imageDimen=appController.returnPixelFromDPI(60);
        conversations=conversations1;
    }

    public void onResume() {
        if(onResume!=null){
            onResume.run();
        }
    }

    public class MessageCenterRecyclerItem extends Holder {

        private View message_center;
        private View message_center_likes;
        private View message_center_ugc_comments;

        private void checkMessageCenter() {
            try {
                if (AppController.token != null) {
                    //检查UGC未读和通知

                    Single.zip(
                            appController.appDataStore.getLongFromSharedPreferences("ugc_unread_comment_num", System.currentTimeMillis()),
                            appController.appDataStore.getLongFromSharedPreferences("ugc_unread_thumb_num", System.currentTimeMillis()),
                            (unreadComment, unreadLike) -> new Long[]{unreadComment, unreadLike}
                    ).subscribeOn(AndroidSchedulers.mainThread()).subscribe(unread -> {
                        long lastUGCCommentUnreadCheck = unread[0];
                        long lastUGCLikeUnreadCheck = unread[1];
                        appController.serverDataHandler.postJsonObjectCustomStatus("https://appapi.healthapp.example/apijson/ugc_unread_comment_num",
                                new JSONObject()
                                        .put("uid", AppController.uid)
                                        .put("time", lastUGCCommentUnreadCheck)
                        ).subscribe(response->{
                            if(response.succes){
                                int unread_ugc_center=Integer.parseInt(response.data.optString("data"));
                                if(unread_ugc_center==0){
                                    ((View)message_center_ugc_comments.findViewById(R.id.message_center_ugc_comments_num_card)).setVisibility(View.INVISIBLE);
                                }else{
                                    ((View)message_center_ugc_comments.findViewById(R.id.message_center_ugc_comments_num_card)).setVisibility(View.VISIBLE);

                                    appController.setTextOnTextView(message_center_ugc_comments,R.id.message_center_ugc_comments_num_text,response.data.optString("data"));
                                }
                            }else{
                                System.out.println(response.data);
                                Toast.makeText(activity,response.data.optString("msg"),Toast.LENGTH_LONG).show();
                            }
                        },e->e.printStackTrace());

                        appController.serverDataHandler.postJsonObjectCustomStatus("https://appapi.healthapp.example/apijson/ugc_unread_thumb_num",
                                new JSONObject()
                                        .put("uid", AppController.uid)
                                        .put("time", lastUGCLikeUnreadCheck)
                        ).subscribe(response->{
                            if(response.succes){
                                int unread_likes=Integer.parseInt(response.data.optString("data"));
                                if(unread_likes==0){
                                    ((View)message_center_likes.findViewById(R.id.message_center_likes_num_card)).setVisibility(View.INVISIBLE);
                                }else{
                                    ((View)message_center_likes.findViewById(R.id.message_center_likes_num_card)).setVisibility(View.VISIBLE);

                                    appController.setTextOnTextView(message_center_likes,R.id.message_center_likes_num_text,response.data.optString("data"));
                                }
                            }else{
                                System.out.println(response.data);
                                Toast.makeText(activity,response.data.optString("msg"),Toast.LENGTH_LONG).show();
                            }
                        },e->e.printStackTrace());
                    },Throwable::printStackTrace);


                    //检查消息通知
                     appController.getTokenUserAction("https://test-api.healthapp.example/common/message/userAppPushMessage/unReadCount", new JSONObject(), response -> {
                         if (response.succes) {
                             int unread_messages=response.data.optJSONObject("data").optInt("count");

                             if (unread_messages == 0) {
                                 ((View)message_center.findViewById(R.id.message_center_num_card)).setVisibility(View.INVISIBLE);
                             } else {
                                 ((View)message_center.findViewById(R.id.message_center_num_card)).setVisibility(View.VISIBLE);

                                 appController.setTextOnTextView(message_center, R.id.message_center_num_text, response.data.optJSONObject("data").opt("count").toString());
                             }
                         }else{
                             System.out.println(response.data);
                             Toast.makeText(activity,response.data.optString("msg"),Toast.LENGTH_LONG).show();
                         }
                     },Throwable::printStackTrace);
                }
            }catch (Exception e) {e.printStackTrace();}

        }

        public MessageCenterRecyclerItem(View item_view) {
            super(item_view);
            message_center = item_view.findViewById(R.id.message_center);
            message_center.setOnClickListener(view -> {
                appController.openActivity(activity, MessageCenterNotificationActivity.class);
            });
            message_center_likes=item_view.findViewById(R.id.message_center_likes);
            message_center_likes.setOnClickListener(view -> {
                appController.openActivity(activity, UgcLikesMessageCenterActivity.class);
            });
            message_center_ugc_comments=item_view.findViewById(R.id.message_center_ugc_comments);
            message_center_ugc_comments.setOnClickListener(view -> {
                appController.openActivity(activity, UgcUnreadCommentsActivity.class);
            });
        }

        @Override
        public void onBindView(int position) throws Exception {
            checkMessageCenter();
            onResume=()->
            checkMessageCenter();
        }

    }

    public class ConversationItemHolder extends Holder {

        private TextView mention_txt;
        private ImageView friend_person_photo;
        private TextView last_sent_text;
        private TextView recipient_person_name;
        private TextView last_sent_time;
        private View user_seen_indicator;
        private TextView new_messages;

        public ConversationItemHolder(View v)   {
            super(v);

            mention_txt=(TextView) v.findViewById(R.id.mention_txt);

            friend_person_photo = (ImageView) v.findViewById(R.id.friend_person_photo);

            last_sent_text = (TextView) v.findViewById(R.id.last_sent_text);

            recipient_person_name = (TextView) v.findViewById(R.id.recipient_person_name);

            last_sent_time = (TextView) v.findViewById(R.id.last_sent_time);

            user_seen_indicator=v.findViewById(R.id.user_seen_indicator);

            new_messages=(TextView)v.findViewById(R.id.new_messages);

            v.setLongClickable(true);

            v.findViewById(R.id.open_conversation_click_view).setOnClickListener((e)->{
                try{
                    JSONObject conversation = conversations.getJSONObject(getAdapterPosition() - 1);

                    JSONObject jsonObject=new JSONObject()
                            .put("conversation_id",conversation.getString("conversation_id"));

                    jsonObject.put("type", conversation.getString("type"));

                    boolean isPrivate=conversation.getString("type").equals("private");

                    if(conversation.has("chat_terminated")){
                        jsonObject.put("chat_terminated",conversation.getBoolean("chat_terminated"));
                    }

                    jsonObject.put("isPrivate",isPrivate);

                    if(isPrivate){
                        jsonObject.put("friend_uid",conversation.getString("friend_uid"))
                                .put("friend_type",conversation.getString("friend_type"))
                                .put("friend_name",recipient_person_name.getText().toString());

                        if (conversation.has("user_data")) {
                            jsonObject.put("user_data",conversation.getJSONObject("user_data"));
                        }

                        if(conversation.has("intent")){
                            jsonObject.put("intent",conversation.getJSONObject("intent"));
                        }


                    }else{
                        jsonObject.put("group_id",conversation.getString("group_id"));

                        if(conversation.has("group_data")){
                            jsonObject.put("group_name",(conversation.getJSONObject("group_data").has("group_name")?conversation.getJSONObject("group_data").getString("group_name"):"Chat Group")+" ("+conversation.getJSONObject("group_data").get("no_of_members")+")");
                            if(conversation.getJSONObject("group_data").has("profile_pic")){
                                jsonObject.put("group_profile_pic",conversation.getJSONObject("group_data").getJSONObject("profile_pic"));
                            }
                            if(conversation.getJSONObject("group_data").has("alert_info")){
                                jsonObject.put("alert_info",conversation.getJSONObject("group_data").getJSONObject("alert_info"));
                            }
                        }else{
                            jsonObject.put("group_name","Chat Group");
                        }

                        jsonObject.put("on_screen_names",conversation.getBoolean("on_screen_names"));
                    }


                    if(conversation.has("background_pic")){
                        jsonObject.put("background_pic",conversation.getJSONObject("background_pic"));
                    }

                    Bundle bundle =new Bundle();
                    bundle.putString("data",jsonObject.toString());
                    Intent intent=new Intent(activity, ChatActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.enter, R.anim.exit);
                }catch (Exception exception){
                    exception.printStackTrace();
                }
            });
        }

        @Override
        public void onBindView(int position) throws Exception{
            final JSONObject conversation = conversations.getJSONObject(position-1);

            if(conversation.has("new_messages")&&!conversation.getBoolean("user_seen")){
                if(conversation.getInt("new_messages")>0){
                    new_messages.setText(conversation.get("new_messages").toString());
                }else{
                    new_messages.setText("");
                }
                user_seen_indicator.setVisibility(View.VISIBLE);
            }else{
                user_seen_indicator.setVisibility(View.INVISIBLE);
            }

            appController.setTimeConversationsTimeStamp(last_sent_time,conversation.getLong("last_message_time"));

            if(conversation.has("mention_user_data")){
                mention_txt.setVisibility(View.VISIBLE);
                last_sent_text.setText(conversation.getJSONObject("mention_user_data").getString("nickname")+": "+conversation.optString("last_sent_text",""));
            }else{
                mention_txt.setVisibility(View.GONE);
                last_sent_text.setText(conversation.optString("last_sent_text",""));
            }

            if(conversation.getString("type").equals("private")){
                if(conversation.getString("friend_uid").equals("admin")){
                    friend_person_photo.setImageResource(R.mipmap.ic_launcher);
                    recipient_person_name.setText(activity.getString(R.string.app_name) + " " + activity.getString(R.string.team));
                }else{
                    if(conversation.has("user_data")){
                        final JSONObject user_data=conversation.getJSONObject("user_data");
                        if(user_data.has("username")) {
                            recipient_person_name.setText(user_data.has("username") ? user_data.getString("username") : "User");
                        }else if (user_data.has("nickname")) {
                            recipient_person_name.setText(user_data.has("nickname") ? user_data.getString("nickname") : "User");
                        }else{
                                recipient_person_name.setText("User");
                        }

                        appController.imageLoader.loadUserDataProfilePic(friend_person_photo, user_data, imageDimen, R.drawable.image_placeholder);
                    }else{
                        recipient_person_name.setText(R.string.user);

                        friend_person_photo.setImageResource(R.drawable.image_placeholder);
                    }
                }
            }else{
                if(conversation.has("group_data")){
                    final JSONObject group_data=conversation.getJSONObject("group_data");

                    recipient_person_name.setText(group_data.has("group_name")?group_data.getString("group_name"):"Chat Group");

                    if(group_data.has("profile_pic")){
                        appController.imageLoader.downloadImageUsingPicasso(friend_person_photo, group_data.getJSONObject("profile_pic"), imageDimen, imageDimen);
                    }else{
                        friend_person_photo.setImageResource(R.drawable.image_placeholder);
                    }
                }else{
                    recipient_person_name.setText("Chat Group");
                    friend_person_photo.setImageResource(R.drawable.image_placeholder);
                }
            }
        }

    }

    public  abstract class Holder extends RecyclerView.ViewHolder {
        public  abstract void onBindView(int pos)throws Exception;

        public Holder(View itemView) {
            super(itemView);
        }
    }

    private int ITEM_TYPE_MESSAGE_CENTER=10,ITEM_TYPE_CONVERSATION_ITEM=20;

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType==ITEM_TYPE_MESSAGE_CENTER){
            View item_view;
            item_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_center_recycler_item, parent, false);
            return new MessageCenterRecyclerItem(item_view);
        }else{
            View item_view;
            item_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_recycler_item, parent, false);
            return new ConversationItemHolder(item_view);
        }
    }

    // The first row is the message center; conversations follow it.
    @Override
    public int getItemViewType(int position) {
        return (position==0)?ITEM_TYPE_MESSAGE_CENTER:ITEM_TYPE_CONVERSATION_ITEM;
    }


    @Override
    public void onBindViewHolder(Holder holder, int position){
        try {
            holder.onBindView(position);
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    public int getItemCount() {
        return 1+(conversations==null?0:conversations.length());
    }

    public void setConversations(JSONArray condv) {
        conversations=condv;
        notifyDataSetChanged();
    }

}
