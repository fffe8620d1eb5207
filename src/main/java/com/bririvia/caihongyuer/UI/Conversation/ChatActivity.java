/*
 * Runs the chat screen for one private or group conversation, set up from a JSON string passed as
 * the "data" intent extra and displayed through a MessagesRecyclerAdapter that does the loading
 * and sending. Input comes from a text field, a hold-to-record voice label with swipe-up cancel, a
 * slide-up panel for gallery and camera picks, and, in group chats, an "@" member picker whose
 * result is merged back into the text. The attach panel's open or closed state is read from
 * chat_center_part's vertical translation, 0 when closed and minus 150dp in pixels when open, by
 * several methods. onResume registers push consumers keyed by the current conversation_id and
 * onPause removes them, and transferConversation moves that registration when the screen switches
 * to another conversation. For a bot partner, extra request buttons are shown and their requests
 * are posted through AppController.
 */
package com.bririvia.caihongyuer.UI.Conversation;

import android.Manifest;
import android.animation.Animator;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.ExpertOnlineActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.AudioRecorder;
import com.bririvia.caihongyuer.Utility.CameraActivity;
import com.bririvia.caihongyuer.Utility.DimensionManager;
import com.bririvia.caihongyuer.Utility.ImageLoader;
import com.bririvia.caihongyuer.Utility.ProgressNotifier;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * View references are found once in onCreate; conversation_id and messagesRecyclerAdapter are
 * replaced together only when transferConversation succeeds.
 */
public class ChatActivity extends AppCompatActivity{

    private EditText chat_text_message;
    private RecyclerView recyclerView;
    private View top_part;
    private View chat_center_part;
    private TextView chat_title;
    private ProgressWheel spinner;
    private MessagesRecyclerAdapter messagesRecyclerAdapter;
    private AppController appController;
    private ProgressNotifier progressNotifier;
    private View voice_recording_view;
    /**
     * Stays true until onCreate reads the "isPrivate" flag; while it is true, typing "@" never
     * opens the member picker.
     */
    private boolean isPrivate = true;
    private View voice_recording_animation_view;
    private View voice_recording_cancel_view;
    private TextView start_recording_text_view;
    private View record_bar_1;
    private View record_bar_2;
    private View record_bar_3;
    private View record_bar_4;
    private View record_bar_5;
    private Disposable voiceRecordingAnimation;
    private View attach_to_chat_layout;
    private ImageView attach_media;
    private HashMap<String,String> atWordUidMap;
    private String conversation_id;
    /**
     * The three request codes, 0, 10 and 20, tell onActivityResult which screen returned.
     */
    private final int OPEN_GALLERY_REQUEST_CODE = 0;
    private final int OPEN_CAMERA_REQUEST_CODE = 10;
    private final int MENTION_USER = 20;
    private AudioRecorder audioRecorder;
    /**
     * Y of the latest ACTION_DOWN on the record label, in that view's coordinates, used as the
     * origin for the swipe-up cancel distance.
     */
    private float touchStartY = 0;
    /**
     * Set only for private chats; the adapter calls it to ask this screen to switch conversations,
     * and the same callback is handed to the replacement adapter after a transfer.
     */
    private BiConsumer<String,String> transfer_conversation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // All setup sits in one try, so an exception such as a missing JSON key is printed and the
        // remaining steps are skipped, leaving later fields unset.
        try {
            AppController.setLightStatusBar_White(ChatActivity.this,R.id.rootLayout);
            appController = (AppController) getApplication();
            top_part = findViewById(R.id.top_part);
            chat_center_part = findViewById(R.id.chat_center_part);
            attach_to_chat_layout = findViewById(R.id.attach_to_chat_layout);
            chat_text_message = (EditText) chat_center_part.findViewById(R.id.text_message_edit_text);
            recyclerView = (RecyclerView) chat_center_part.findViewById(R.id.recycler_view);
            // Taps on the list or the center area either close an open attach panel or hide the
            // keyboard, through onClickedChat.
            recyclerView.setOnClickListener(view -> onClickedChat());

            chat_center_part.setOnClickListener(view -> onClickedChat());
            top_part.findViewById(R.id.back).setOnClickListener(view -> onBackPressed());
            spinner = (ProgressWheel) top_part.findViewById(R.id.spinner);
            //上錄音區塊配置
            voice_recording_view = findViewById(R.id.voice_recording_animation_view);
            voice_recording_animation_view = voice_recording_view.findViewById(R.id.animation_voice_layout);
            voice_recording_cancel_view = voice_recording_view.findViewById(R.id.cancel_voice_recording);
            //上錄音區塊配置結束
            View send_message_button = chat_center_part.findViewById(R.id.send_message_button);
            start_recording_text_view = chat_center_part.findViewById(R.id.start_recording_text_view);
            // Drawable alpha runs from 0 to 255, so 80 leaves the background mostly transparent.
            voice_recording_view.findViewById(R.id.release_to_cancel_text).getBackground().setAlpha(80);
            // A plain tap only reveals the record label if it is hidden, and does nothing while
            // the recording overlay is up.
            start_recording_text_view.setOnClickListener(view -> {
                if (voice_recording_view.getVisibility() == View.VISIBLE) return;
                if(start_recording_text_view.getVisibility() != View.VISIBLE)
                    start_recording_text_view.setVisibility(View.VISIBLE);
            });
            // The handler and runnable form the long press: recording starts only if the finger
            // stays down for the system long-press timeout, and an early ACTION_UP removes the
            // pending runnable.
            Handler handler = new Handler();
            Runnable runnable = ()-> startRecordingVoice();
            start_recording_text_view.getBackground().setAlpha(80);
            // Returning true consumes every event, so the whole press, drag and release gesture is
            // handled in this listener.
            start_recording_text_view.setOnTouchListener((view,event)->{
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    handler.postDelayed(runnable, ViewConfiguration.getLongPressTimeout());
                    touchStartY = event.getY();
                }
                if(event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP){
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        handler.removeCallbacks(runnable);
                        // A release before the long press fired finds the overlay hidden, so there
                        // is no recording to stop.
                        if(voice_recording_view.getVisibility() != View.VISIBLE) return true;
                        // The file is sent only when the animation view, not the cancel view, is
                        // showing at release, meaning the finger was not past the cancel distance.
                        stopRecordingVoice(voice_recording_animation_view.getVisibility() == View.VISIBLE);
                    }else{
                        float currentY =  event.getY();
                        // Cancel state starts once the finger is more than 150 px above its start,
                        // e.g. down at y=400 and moved to y=240 gives 160 and shows the cancel
                        // view; moving back to y=300 gives 100 and restores the recording view.
                        if(touchStartY - currentY > 150){
                            // The visibility checks make each state switch happen once rather than
                            // on every move event.
                            if(voice_recording_cancel_view.getVisibility() != View.VISIBLE){
                                voice_recording_animation_view.setVisibility(View.INVISIBLE);
                                voice_recording_cancel_view.setVisibility(View.VISIBLE);
                                start_recording_text_view.setText(R.string.release_to_cancel);
                            }
                        }else{
                            if(voice_recording_animation_view.getVisibility() !=View.VISIBLE){
                                start_recording_text_view.setText(R.string.swipe_up_to_cancel);
                                voice_recording_animation_view.setVisibility(View.VISIBLE);
                                voice_recording_cancel_view.setVisibility(View.INVISIBLE);
                            }

                        }
                    }

                }
                return true;
            });
            // Toggles the input row between the text field and the hold-to-record label, only once
            // permissions are held and never while recording.
            chat_center_part.findViewById(R.id.attach_voice).setOnClickListener(view->{
                requestPermission(()->{
                    if(voice_recording_view.getVisibility() == View.VISIBLE) return;
                    if(start_recording_text_view.getVisibility() == View.VISIBLE) {
                        start_recording_text_view.setVisibility(View.INVISIBLE);
                        chat_text_message.setVisibility(View.VISIBLE);
                    }else {
                        start_recording_text_view.setVisibility(View.VISIBLE);
                        chat_text_message.setVisibility(View.INVISIBLE);
                    }
                });

            });
//錄音區塊結束
            send_message_button.setOnClickListener((View view) -> {
                try {
                    // Whitespace-only text is not sent; non-blank text is sent untrimmed together
                    // with the mention map.
                    if(chat_text_message.getText().toString().trim().isEmpty()) return;
                    messagesRecyclerAdapter.sendTextMessage(chat_text_message, chat_text_message.getText().toString(),
                            view, atWordUidMap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            attach_media = (ImageView) chat_center_part.findViewById(R.id.attach_media);
            attach_media.setOnClickListener(view->{

                // Acts only when the center part rests at one of its two end positions, so taps
                // during the 300 ms slide are ignored.
                float y = chat_center_part.getTranslationY();
                if(y == (float)0 || y == -(float) appController.returnPixelFromDPI(150))
                    showOrHideAttachLayout();

            });
            Bundle extras = getIntent().getExtras();
            // Without extras the screen leaves at once and the return skips the rest of setup.
            if(extras == null){
                onBackPressed();
                return;
            }
            // Shared with the adapter so its loads drive the spinner in the top bar; errors hide
            // it the same way as a normal end.
            progressNotifier = new ProgressNotifier() {
                @Override
                public void onLoadingstart() {
                    spinner.setVisibility(View.VISIBLE);
                    spinner.spin();
                }

                @Override
                public void onLoadingEnd() {
                    spinner.setVisibility(View.GONE);
                    spinner.stopSpinning();
                }

                @Override
                public void onLoadingError(Throwable e) {
                    e.printStackTrace();
                    spinner.setVisibility(View.GONE);
                    spinner.stopSpinning();
                }
            };
            // The "data" extra must be a JSON object string; a parse failure lands in the outer
            // catch.
            JSONObject data = new JSONObject(extras.getString("data"));
            chat_text_message.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Empty or blank text shows the attach button and hides send; any other text
                    // does the reverse.
                    if(charSequence.toString().trim().isEmpty()){
                        attach_media.setVisibility(View.VISIBLE);
                        send_message_button.setVisibility(View.INVISIBLE);
                    }
                    else {
                        if(isPrivate == false){
                            // In group chats, text ending in "@" opens the member picker for this
                            // group_id, and its result comes back under MENTION_USER to
                            // addMentionedUser.
                            if(charSequence.toString().endsWith("@")){
                                Bundle selectGroupMemberArgs = new Bundle();
                                selectGroupMemberArgs.putString("group_id",data.optString("group_id"));
                                //開出活動選取群員ID，再回傳data到onActivityResult

                                appController.openActivityForResult(ChatActivity.this,SelectGroupMemberActivity.class,MENTION_USER,selectGroupMemberArgs);
                            }
                        }
                        attach_media.setVisibility(View.INVISIBLE);
                        send_message_button.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            // A terminated chat hides the whole send area, so no text, voice or media can be sent.
            if(data.optBoolean("chat_terminated",false) == true){
                findViewById(R.id.send_message_layout).setVisibility(View.GONE);
            }
            conversation_id = data.getString("conversation_id");
            isPrivate = data.getBoolean("isPrivate");
            View groupAlertLayout = findViewById(R.id.group_alert_layout);

            // The alert banner appears only in group chats whose data holds "alert_info" as a JSON
            // object; any other value hides it.
            if(isPrivate == true || data.has("alert_info") == false || data.opt("alert_info") instanceof JSONObject == false){
                groupAlertLayout.setVisibility(View.GONE);
            }else {
                groupAlertLayout.setVisibility(View.VISIBLE);
                JSONObject jsonObject = data.getJSONObject("alert_info");
                appController.setTextOnTextView(groupAlertLayout, R.id.group_alert_text, jsonObject.optString("alert",""));
                groupAlertLayout.setOnClickListener(view->{
                    try {
                        // On tap, picks the image from alert_action_data that suits the screen
                        // width, builds its server URL under "/files/" and opens
                        // ExpertOnlineActivity with it as "detailImg".
                        String detailImgUrl = ImageLoader.returnSmallestImageForImageSize(DimensionManager.getScreenWidth(ChatActivity.this),jsonObject.getJSONObject("alert_action_data"));
                        String imgUrl = appController.serverDataHandler.createCustomServerUrl("/files/"+detailImgUrl,null);
                        Bundle detailImgBundle = new Bundle();
                        detailImgBundle.putString("detailImg",imgUrl);
                        appController.openActivity(ChatActivity.this, ExpertOnlineActivity.class,detailImgBundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            chat_title = (TextView) top_part.findViewById(R.id.chat_title);
            // Private chats need friend_type and friend_uid, take an optional intent object and
            // the transfer callback; group chats need only group_id.
            if(data.getBoolean("isPrivate")){
                transfer_conversation = (String conversation_id,String messages_id)->{
                    transferConversation(conversation_id,messages_id);
                };
                messagesRecyclerAdapter = new MessagesRecyclerAdapter(this,recyclerView,conversation_id,data.getString("friend_type"),data.getString("friend_uid"),
                        data.optJSONObject("intent"),progressNotifier,transfer_conversation);

                chat_title.setText(data.getString("friend_name"));
            }else {
                messagesRecyclerAdapter = new MessagesRecyclerAdapter(this,recyclerView,conversation_id,data.getString("group_id"),progressNotifier);
                chat_title.setText(data.getString("group_name"));

            }
            messagesRecyclerAdapter.onClickedMessage(view->onClickedChat());
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            // Reverse layout places adapter position 0 at the bottom of the list.
            linearLayoutManager.setReverseLayout(true);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(messagesRecyclerAdapter);

            //上面那層layout
            attach_to_chat_layout.findViewById(R.id.open_gallery).setOnClickListener((View view)->{
                // The gallery picker allows one JPEG, PNG or MPEG item and returns under code 0.
                Set<MimeType> mimeTypes = new HashSet<>();
                mimeTypes.add(MimeType.JPEG);
                mimeTypes.add(MimeType.PNG);
                mimeTypes.add(MimeType.MPEG);
                requestPermission(()-> {
                    Matisse.from(ChatActivity.this).
                            choose(mimeTypes).
                            countable(true)
                            .maxSelectable(1)
                            .theme(R.style.Matisse_Zhihu)
                            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                            .thumbnailScale(0.85f)
                            .imageEngine(new GlideEngine())
                            .forResult(OPEN_GALLERY_REQUEST_CODE);
                });

            });
            attach_to_chat_layout.findViewById(R.id.open_camera).setOnClickListener(view->{
                requestPermission(()->{
                    CameraActivity.open(ChatActivity.this, OPEN_CAMERA_REQUEST_CODE);
                });
            });
            // Runs last because its request buttons post the conversation_id read above.
            hideOrShowChatBotUIs(data);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * When friend_uid is "chat_bot" the three request buttons are shown and the list is anchored
     * above the question row; otherwise they are hidden and the list sits above the send layout.
     * It runs again after a transfer, and addRule replaces the earlier ABOVE anchor.
     */
    private void hideOrShowChatBotUIs(JSONObject data)throws Exception{
        TextView request_bot_question_list = chat_center_part.findViewById(R.id.request_bot_question_list);
        TextView request_bot_product_list = chat_center_part.findViewById(R.id.request_bot_product_list);
        View request_real_crm_btn = chat_center_part.findViewById(R.id.request_real_crm_btn);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)recyclerView.getLayoutParams();

        if(data.optString("friend_uid","").equals("chat_bot")){
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.request_bot_question_list);
            request_bot_question_list.setVisibility(View.VISIBLE);
            // Posting marks the button selected and unclickable right away; success and error both
            // restore the default look and clickability, so one request at a time is allowed.
            request_bot_question_list.setOnClickListener(view->{
                try{

                    JSONObject json = new JSONObject()
                            .put("uid",AppController.uid)
                            .put("conversation_id",conversation_id);
                    appController.postUidUserAction("/chatbot/request_user_question_list", json, status ->{
                        request_bot_question_list.setBackgroundResource(R.drawable.light_purple_gray_background_16_blue_outline);
                        request_bot_question_list.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_question_default,0,0,0);
                        request_bot_question_list.setTypeface(Typeface.DEFAULT);
                        request_bot_question_list.setTextColor(AppController.colorGray);
                        request_bot_question_list.setClickable(true);

                    }, error ->{
                        error.printStackTrace();
                        request_bot_question_list.setBackgroundResource(R.drawable.light_purple_gray_background_16_blue_outline);
                        request_bot_question_list.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_question_default,0,0,0);
                        request_bot_question_list.setTypeface(Typeface.DEFAULT);
                        request_bot_question_list.setTextColor(AppController.colorGray);
                        request_bot_question_list.setClickable(true);
                    });

                    request_bot_question_list.setBackgroundResource(R.drawable.blue_background_cornered_16);
                    request_bot_question_list.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_question_selected,0,0,0);
                    request_bot_question_list.setTypeface(Typeface.DEFAULT_BOLD);
                    request_bot_question_list.setTextColor(AppController.colorAccent);
                    request_bot_question_list.setClickable(false);
                }catch (Exception e){
                    e.printStackTrace();
                }


            });

            request_bot_product_list.setVisibility(View.VISIBLE);
            // Same pattern as the question button, with the product-list endpoint and icons.
            request_bot_product_list.setOnClickListener(view->{
                try{
                    JSONObject json = new JSONObject()
                            .put("uid",AppController.uid)
                            .put("conversation_id",conversation_id);
                    appController.postUidUserAction("/chatbot/request_user_product_list", json, status ->{
                        request_bot_product_list.setBackgroundResource(R.drawable.light_purple_gray_background_16_blue_outline);
                        request_bot_product_list.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_vaccine_default,0,0,0);
                        request_bot_product_list.setTypeface(Typeface.DEFAULT);
                        request_bot_product_list.setTextColor(AppController.colorGray);
                        request_bot_product_list.setClickable(true);

                    }, error ->{
                        error.printStackTrace();
                        request_bot_product_list.setBackgroundResource(R.drawable.light_purple_gray_background_16_blue_outline);
                        request_bot_product_list.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_vaccine_default,0,0,0);
                        request_bot_product_list.setTypeface(Typeface.DEFAULT);
                        request_bot_product_list.setTextColor(AppController.colorGray);
                        request_bot_product_list.setClickable(true);
                    });

                    request_bot_product_list.setBackgroundResource(R.drawable.blue_background_cornered_16);
                    request_bot_product_list.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_vaccine_selected,0,0,0);
                    request_bot_product_list.setTypeface(Typeface.DEFAULT_BOLD);
                    request_bot_product_list.setTextColor(AppController.colorAccent);
                    request_bot_product_list.setClickable(false);
                }catch (Exception e){
                    e.printStackTrace();
                }
            });

            request_real_crm_btn.setVisibility(View.VISIBLE);
            // After posting, the button is dimmed to 0.3 and disabled; success restores full
            // opacity but re-enables it only when the status reports failure, and an error keeps
            // it dimmed and disabled.
            request_real_crm_btn.setOnClickListener(view ->{
                try{
                    JSONObject json = new JSONObject()
                            .put("conversation_id",conversation_id);
                    appController.postUidUserAction("/conversation/request_real_crm", json, status ->{
                                    request_real_crm_btn.setAlpha(1f);
                        if(status.succes == false)request_real_crm_btn.setClickable(true);
                            },
                            error ->{
                                request_real_crm_btn.setClickable(false);
                                request_real_crm_btn.setAlpha(0.3f);
                                error.printStackTrace();
                            });
                    request_real_crm_btn.setClickable(false);
                    request_real_crm_btn.setAlpha(0.3f);
                }catch (Exception e){
                    e.printStackTrace();
                }

            });
        }else{
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.send_message_layout);
            request_bot_question_list.setVisibility(View.GONE);
            request_bot_product_list.setVisibility(View.GONE);
            request_real_crm_btn.setVisibility(View.GONE);
        }
        recyclerView.setLayoutParams(layoutParams);
    }
    /**
     * Switches this screen to another conversation: posts the old id, the target id and the
     * message id, and on success rebuilds the screen for the returned partner data; a failed
     * status or a request error leaves the screen through onBackPressed.
     */
    private void transferConversation(String new_conversation_id,String new_message_id)throws Exception{
        JSONObject postData = new JSONObject()
                .put("old_conversation_id",conversation_id)
                .put("transfer_conversation_id",new_conversation_id)
                .put("message_id",new_message_id);
        appController.postUidUserAction("/conversation/get_transfer_conversation_info", postData, status ->{
            if(status.succes == true){
                // The old key must be removed before conversation_id is reassigned, or the old
                // registration would stay behind.
                appController.pushNotificationRegister.newMessageConsumer.remove(this.conversation_id);
                // The consumer reads the messagesRecyclerAdapter field when a push arrives, so it
                // reaches the adapter created a few lines below.
                appController.pushNotificationRegister.newMessageConsumer.put(new_conversation_id,(Consumer<JSONObject>) request -> messagesRecyclerAdapter.refreshConversation());
                this.conversation_id = new_conversation_id;
                JSONObject newUserData = status.data.getJSONObject("data");
                String uid = newUserData.getString("friend_uid");

                hideOrShowChatBotUIs(newUserData);

                messagesRecyclerAdapter = new MessagesRecyclerAdapter(this,recyclerView,new_conversation_id,newUserData.getString("friend_type"),uid,
                        newUserData.optJSONObject("intent"),progressNotifier,transfer_conversation);
                // The title prefers user_data.nickname, then intent.intent_name; with neither, the
                // previous title stays.
                if(newUserData.has("user_data") && newUserData.getJSONObject("user_data").has("nickname"))
                    chat_title.setText(newUserData.getJSONObject("user_data").getString("nickname"));
                else if(newUserData.has("intent"))
                    chat_title.setText(newUserData.optJSONObject("intent").getString("intent_name"));
                messagesRecyclerAdapter.onClickedMessage(view->onClickedChat());
                recyclerView.setAdapter(messagesRecyclerAdapter);
                messagesRecyclerAdapter.refreshConversation();

            }else{
                System.out.println(status.data);
                onBackPressed();
            }
        },error ->{
            error.printStackTrace();
            onBackPressed();
        });

    }
    /**
     * Closes the attach panel when it is fully open; in any other position the tap only hides the
     * soft keyboard.
     */
    private void onClickedChat(){
        // 狀態一 如果attach 展開讓chat_center往上升，並收回attach layout
        try {
            if(chat_center_part.getTranslationY() == -appController.returnPixelFromDPI(150))showOrHideAttachLayout();
            else{
                InputMethodManager keyboardReceiver = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if(keyboardReceiver != null)
                    keyboardReceiver.hideSoftInputFromWindow(chat_text_message.getWindowToken(), 0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open attach panel; only a press with the panel not fully open
        // leaves, with the slide transition.
        if(chat_center_part.getTranslationY() == -appController.returnPixelFromDPI(150))showOrHideAttachLayout();
        else{
            super.onBackPressed();
            overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
        }
    }

    /**
     * Bars are looked up once and cached. Bar 1 always shows, bar 2 above 3276, bar 3 from 6552,
     * and bars 4 and 5 together from 9828: 3276 shows one bar, 7000 three, 10000 all five.
     */
    private void showAmplitudeLevels(int amplitude){
        if(record_bar_1 == null || record_bar_2 == null
                || record_bar_3 == null
                || record_bar_4 == null
                || record_bar_5 == null){
            record_bar_1 = voice_recording_view.findViewById(R.id.record_bar_1);
            record_bar_2 = voice_recording_view.findViewById(R.id.record_bar_2);
            record_bar_3 = voice_recording_view.findViewById(R.id.record_bar_3);
            record_bar_4 = voice_recording_view.findViewById(R.id.record_bar_4);
            record_bar_5 = voice_recording_view.findViewById(R.id.record_bar_5);
        }
        record_bar_1.setVisibility(View.INVISIBLE);
        record_bar_2.setVisibility(View.INVISIBLE);
        record_bar_3.setVisibility(View.INVISIBLE);
        record_bar_4.setVisibility(View.INVISIBLE);
        record_bar_5.setVisibility(View.INVISIBLE);
        record_bar_1.setVisibility(View.VISIBLE);
        if(amplitude > 3276){
            record_bar_2.setVisibility(View.VISIBLE);
            if(amplitude >= 6552){
                record_bar_3.setVisibility(View.VISIBLE);
            }
            if(amplitude >= 9828){
                record_bar_4.setVisibility(View.VISIBLE);
            }
            if(amplitude >= 9828){
                record_bar_5.setVisibility(View.VISIBLE);
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Stops at the first denied result; nothing here re-runs the action that asked for
        // permission.
        for(int i : grantResults){
            if(i != PackageManager.PERMISSION_GRANTED){
                return;
            }
        }
    }

    /**
     * Runs the action only when storage, camera and audio permissions are all granted, or always
     * below API 23; otherwise it requests all three with code 0 and drops the action, so the user
     * must tap again after granting.
     */
    protected void requestPermission(Runnable successfulPermissionRunnable){
        if (Build.VERSION.SDK_INT >= 23) {
            boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED;
            if(hasPermission){
                // runOnUiThread runs the action immediately when called on the UI thread, as the
                // click listeners are.
                runOnUiThread(successfulPermissionRunnable);
                return;
            }
            String[] permissionsArr = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO};
            requestPermissions(permissionsArr, 0);
        } else {
            runOnUiThread(successfulPermissionRunnable);
            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for all three request codes.
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == OPEN_CAMERA_REQUEST_CODE ||  requestCode == OPEN_GALLERY_REQUEST_CODE){
                    List<Uri> uriList = new ArrayList<>();
                    // Matisse returns its picks through obtainResult, while the camera returns a
                    // single uri as the intent data.
                    if(OPEN_GALLERY_REQUEST_CODE == requestCode)
                    uriList.addAll(Matisse.obtainResult(data));
                    else uriList.add(data.getData());
                    onUriReceivedFromCameraOrGallery(uriList);
                    // Media is picked from the open panel, so this toggle closes it.
                    showOrHideAttachLayout();
                } else if(requestCode ==MENTION_USER)addMentionedUser(new JSONObject(data.getStringExtra("data")));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private void addMentionedUser(JSONObject user_data_json){
        try {
            if(atWordUidMap == null) atWordUidMap = new HashMap<>();
            String nickname = user_data_json.getJSONObject("user_data").getString("nickname");
            String uid = user_data_json.getString("uid");

            String atWord = "@"+nickname;
            atWordUidMap.put(atWord,uid);
            String chatText = chat_text_message.getText().toString();
            chatText = chatText.substring(0,chatText.lastIndexOf("@"));
            String newText = chatText + (chatText.endsWith(" ")?"":" ")+atWord+" ";
            // The new text ends in a space, not "@", so the watcher does not reopen the picker.
            chat_text_message.setText(newText);
            chat_text_message.setSelection(newText.length());
            chat_text_message.requestFocus();

            // The keyboard is shown after a 400 ms delay, once focus has moved back to the field.
            Handler handler = new Handler();
            handler.postDelayed(()->{
                appController.showKeyBoardForEditText(chat_text_message);
            },400);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * True when the uri's content matches any of Matisse's video MIME types.
     */
    private boolean checkIfIsVideo(ContentResolver contentResolver, Uri uri) {
        Set<MimeType> supportedTypes = MimeType.ofVideo();
        for (MimeType type : supportedTypes) {
            if (type.checkType(contentResolver, uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Videos are filtered out and only the remaining uris go to the adapter; if none remain,
     * nothing is sent.
     */
    private void onUriReceivedFromCameraOrGallery(List<Uri> uriList){

        ContentResolver contentResolver = getContentResolver();
        List<Uri> imageUriList = new ArrayList<>();
        for(Uri uri : uriList){
            if(false == checkIfIsVideo(contentResolver, uri))imageUriList.add(uri);
        }
        if(imageUriList.size() > 0)messagesRecyclerAdapter.startSendingPicturesToFriend(imageUriList);
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            top_part.requestFocus();
            messagesRecyclerAdapter.refreshConversation();
            // Each resume refreshes the list and registers a consumer under the current id, which
            // onPause removes, so pushes refresh the list only while the screen is in front.
            appController.pushNotificationRegister.newMessageConsumer.put(conversation_id, new Consumer<JSONObject>() {
                @Override
                public void accept(JSONObject jsonObject) throws Exception {
                    messagesRecyclerAdapter.refreshConversation();
                }
            });
            appController.pushNotificationRegister.newNotificationConsumer.put("USER_CHAT_CLOSE", new Consumer<JSONObject>() {
                @Override
                public void accept(JSONObject jsonObject) throws Exception {
                    // Closes the screen only when the close notice names the conversation now
                    // shown.
                    if (jsonObject.getString("conversation_id").equals(conversation_id)) onBackPressed();
                }
            });
        }catch (Exception e){e.printStackTrace();}

    }
    /**
     * Stops the level animation, hides the overlay and resets the label before stopping the
     * recorder, then sends the file or deletes it.
     */
    private void stopRecordingVoice(boolean sendAudioFile){
        //flush recording data
        try {
            if(voiceRecordingAnimation != null) voiceRecordingAnimation.dispose();
            voice_recording_view.setVisibility(View.GONE);
            start_recording_text_view.setText(R.string.hold_to_record);
            audioRecorder.stopRecording();
            if(sendAudioFile == true){
                messagesRecyclerAdapter.startSendingVoiceMessage(audioRecorder.getOutputFile());
            }else{
                audioRecorder.getOutputFile().delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void vibratePhone(){
        try{
            //vibrate
            Vibrator mVibrator = (Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);

            if(mVibrator != null){
                if (Build.VERSION.SDK_INT >= 26) {
                    // API 26 and later use a 50 ms one-shot effect at default strength; older
                    // devices use the plain duration call.
                    mVibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                } else mVibrator.vibrate(50);

            }//end if
        }catch (Exception e){e.printStackTrace();}
    }

    private void startRecordingVoice(){
        // Guards against a second start while the overlay is already showing.
        if(voice_recording_view.getVisibility() == View.VISIBLE) {
            System.out.println("already shown");
            return;
        }
        vibratePhone();
        voice_recording_cancel_view.setVisibility(View.INVISIBLE);
        voice_recording_animation_view.setVisibility(View.VISIBLE);
        voice_recording_view.setVisibility(View.VISIBLE);
        try {
            // Any earlier recorder is stopped before a new one replaces it.
            if(audioRecorder != null)audioRecorder.stopRecording();
            audioRecorder = new AudioRecorder(appController,null);
            audioRecorder.startRecording();
            if(voiceRecordingAnimation != null) voiceRecordingAnimation.dispose();
            // Observable.interval emits on a background scheduler, so observeOn moves each 200 ms
            // tick to the main thread before the bars change; the returned Disposable is kept for
            // stopRecordingVoice and onPause.
            voiceRecordingAnimation = Observable.interval(200, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .forEach((tick)->{
                        try {
                            showAmplitudeLevels(audioRecorder.getRecorder().getMaxAmplitude());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
            start_recording_text_view.setText(R.string.swipe_up_to_cancel);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            // Unregisters both push consumers and halts any running recording and level animation
            // while the screen is not in front.
            appController.pushNotificationRegister.newMessageConsumer.remove(conversation_id);
            if(audioRecorder != null)audioRecorder.stopRecording();
            if(voiceRecordingAnimation != null) voiceRecordingAnimation.dispose();
            appController.pushNotificationRegister.newNotificationConsumer.remove("USER_CHAT_CLOSE");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * At translation 0 it slides the center part up by 150dp and the attach layout to 0, switching
     * the icon to cancel when that animation ends; any other translation slides both back and
     * restores the attach icon.
     */
    private void showOrHideAttachLayout(){
        // 開啟或收回attach layout
        int px = appController.returnPixelFromDPI(150);
        if(chat_center_part.getTranslationY() == 0){
            chat_center_part.animate().translationY(-px).setDuration(300).start();
            attach_to_chat_layout.animate().translationY(0).setDuration(300).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    attach_media.setImageResource(R.drawable.ic_cancel_gray);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
        }else{
            chat_center_part.animate().translationY(0).setDuration(300).start();
            attach_to_chat_layout.animate().translationY(px).setDuration(300).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    attach_media.setImageResource(R.drawable.ic_attach_media);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
        }
    }


}
