/*
 * Runs a chat screen's message list. It keeps the conversation as JSON objects with the newest at
 * index 0, picks a view holder for each message type, and sends the user's text, image and voice
 * messages. Outgoing images and voice notes are first added as local pending entries, so they show
 * at once. Upload callbacks then move each entry through waiting, uploading, done or error.
 * refreshConversation reloads the newest page and rebuilds the list only when it differs. Binding
 * the oldest message asks for the next older page, which comes back through the
 * EndlessNetworkLoader callbacks. All holders share the adapter's lists, AppController and click
 * callbacks.
 */
package com.bririvia.caihongyuer.UI.Conversation;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Doctor.DoctorProductDetail;
import com.bririvia.caihongyuer.UI.Main.AppWikiActivity;
import com.bririvia.caihongyuer.UI.Main.CustomerServiceEvaluationActivity;
import com.bririvia.caihongyuer.UI.Product.ProductDetailsActivity;
import com.bririvia.caihongyuer.UI.Product.VaccineProductDetailsActivity;
import com.bririvia.caihongyuer.UI.Product.VaccineProductDetailsActivity_ChatPage;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.Utility.ApiResultStatus;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.BotFullQuestionViewer;
import com.bririvia.caihongyuer.Utility.CitySelectorView;
import com.bririvia.caihongyuer.Utility.EndlessNetworkLoader;
import com.bririvia.caihongyuer.Utility.ImageLoader;
import com.bririvia.caihongyuer.Utility.ImageSlideShowActivity;
import com.bririvia.caihongyuer.Utility.ProgressNotifier;
import com.bririvia.caihongyuer.Utility.PushReceiver;
import com.bririvia.caihongyuer.Utility.VaccineCategorySelectorView;
import com.pnikosis.materialishprogress.ProgressWheel;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.bririvia.caihongyuer.Utility.AppController.colorAccent;
import static com.bririvia.caihongyuer.Utility.AppController.colorBlue;
import static com.bririvia.caihongyuer.Utility.AppController.colorGray;
import static com.bririvia.caihongyuer.Utility.AppController.colorLightGray_grayer;
import static com.bririvia.caihongyuer.Utility.AppController.colorRed;
import static com.bririvia.caihongyuer.Utility.AppController.token;
import static com.bririvia.caihongyuer.Utility.AppController.uid;

/**
 * Follows the EndlessNetworkLoader contract: onBindViewHolder starts a paged request with this
 * adapter as the listener. The loader answers through onRefreshData or onRefreshError, and both
 * update the two paging flags declared below.
 */
public class MessagesRecyclerAdapter extends RecyclerView.Adapter<MessagesRecyclerAdapter.RecyelerItem> implements EndlessNetworkLoader {

    //UPLOADING,WAITING_UPLOADING,ERROR,DONE
    private final String STATUS_UPLOADING = "UPLOADING";
    /**
     * A pending entry starts as WAITING_UPLOADING. The first progress callback switches an image
     * to UPLOADING, and voice entries are set to it before upload. An entry becomes DONE when the
     * server reply carries a conversation_id and ERROR on any failure. Only WAITING_UPLOADING
     * entries are picked by getNextPendingMessageForType, and a batch refreshes only when every
     * entry of its type is DONE.
     */
    private final String STATUS_WAITING_UPLOADING = "WAITING_UPLOADING";
    private final String STATUS_ERROR = "ERROR";
    private final String STATUS_DONE = "DONE";
    /**
     * Attached to item views inside holder constructors, so it must be set through
     * onClickedMessage before the first holders are created. Holders that already exist never see
     * a later change.
     */
    private View.OnClickListener onClickListener;
    /**
     * Private chats set friend_uid and friend_type and leave group_id null, and group chats do the
     * reverse. isPrivate records which constructor ran; it decides which of these fields go into
     * every send request and which endpoint is used.
     */
    private final String friend_uid;
    private final String friend_type;
    private final String conversation_id;
    private final String group_id;
    private final RecyclerView recyclerView;
    /**
     * Local outgoing image and voice entries. The same JSONObject instances are also inserted into
     * messages, so a status change made here is what the bound view shows. refeshData drops
     * entries once they are DONE, and the cancel buttons remove an entry from both lists.
     */
    private final List<JSONObject> pendingSendingMessages;
    private final int user_profile_pic_dimen;
    private final LayoutInflater inflater;
    /**
     * Loaded messages, newest first: index 0 is the latest and the last index is the oldest
     * loaded. Older pages are appended at the end and new pending entries are inserted at 0.
     */
    private final List<JSONObject> messages;
    private final Activity activity;
    private final AppController appController;
    private final ProgressNotifier progressNotifier;
    /**
     * Base body for paging requests. onBindViewHolder copies it through toString before adding a
     * before key, so this object itself keeps only conversation_id.
     */
    private final JSONObject moreMessagesRequestPostJson;
    /**
     * True while the last page came back full. While it is true, getItemCount adds one loading row
     * after the messages.
     */
    private boolean showLoadingSpinner = true;
    /**
     * Makes the paging request fire once per page. It is set when a request starts, cleared by
     * refeshData only after a full page, and cleared by onRefreshError so the same page can be
     * asked for again.
     */
    private boolean hasRequestedForMoreData = false;
    /**
     * Read by MessageItem to choose between user_data pictures and an intent profile picture. Both
     * constructors leave it null.
     */
    private JSONObject intent = null;
    private final boolean isPrivate;
    /**
     * Page size the server is expected to return. refeshData treats exactly this many results as a
     * sign that older messages remain. checkIfRecycledViewUpdateNeeded uses it as the limit up to
     * which the whole list is compared.
     */
    private final int MESSAGE_SENT_AMOUNT = 20;
    private final int ITEM_TYPE_USER_TEXT_MESSAGE = 0;
    private final int ITEM_TYPE_FRIEND_TEXT_MESSAGE = 10;
    /**
     * Shares its value, 20, with MESSAGE_SENT_AMOUNT, so it stays distinct from the other view
     * types only while the page size matches none of them. With a page size of 30 it would equal
     * ITEM_TYPE_USER_IMAGE_MESSAGE. onCreateViewHolder tests the loading type first, so user
     * images would then get loading holders.
     */
    private final int ITEM_TYPE_LOADING_MORE_MESSAGES = MESSAGE_SENT_AMOUNT;
    private final int ITEM_TYPE_USER_IMAGE_MESSAGE = 30;
    private final int ITEM_TYPE_FRIEND_IMAGE_MESSAGE = 40;
    private final int ITEM_TYPE_FRIEND_PRODUCT_MESSAGE = 50;
    private final int ITEM_TYPE_INFO_MESSAGE = 60;
    private final int ITEM_TYPE_USER_VOICE_MESSAGE = 70;
    private final int ITEM_TYPE_FRIEND_VOICE_MESSAGE = 80;
    private final int ITEM_TYPE_FRIEND_COUPON_MESSAGE = 90;
    private final int ITEM_TYPE_FRIEND_GET_COUPON_MESSAGE = 100;
    private final int ITEM_TYPE_FRIEND_CANCEL_COUPON_MESSAGE = 120;
    private final int ITEM_TYPE_FRIEND_PAY_SUCCESS_MESSAGE = 130;
    private final int ITEM_TYPE_FRIEND_VACCINE_SERVICE_PROGRESS = 140;
    private final int ITEM_TYPE_FRIEND_INFO_TEXT_MESSAGE = 150;
    private final int ITEM_TYPE_FRIEND_RED_PRODUCT_COUPON_MESSAGE = 160;
    private final int ITEM_TYPE_FRIEND_PINK_PRODUCT_COUPON_MESSAGE = 170;
    private final int ITEM_TYPE_FRIEND_CRM_REVIEW_MESSAGE = 180;
    private final int ITEM_TYPE_FRIEND_CRM_REQUEST_REVIEW_MESSAGE = 190;
    private final int ITEM_TYPE_FRIEND_PRODUCT_SUGGESTION_LIST = 200;
    private final int ITEM_TYPE_FRIEND_VACCINE_REGISTRATION_SUCCESS_MESSAGE = 210;
    private final int ITEM_TYPE_FRIEND_BOT_QUESTION_LIST_MESSAGE = 220;
    private final int ITEM_TYPE_FRIEND_BOT_TEXT_MESSAGE = 230;
    private final int ITEM_TYPE_FRIEND_BOT_FULL_QUESTION_LIST_MESSAGE = 240;
    private final int ITEM_TYPE_FRIEND_BOT_DEFAULT_MESSAGE = 250;
    private final int ITEM_TYPE_FRIEND_REQUEST_BOT_PRODUCT_LIST_MESSAGE = 260;
    private final int ITEM_TYPE_FRIEND_BOT_PRODUCT_LIST_MESSAGE = 270;
    private final int ITEM_TYPE_FRIEND_REFUND_INFO_IMAGE_MESSAGE = 280;
    /**
     * Called by InfoMessageItem with an action_tag_value and the message_id when a
     * transfer_conversation info message is bound. Only the private constructor supplies it.
     */
    private BiConsumer<String,String> transfer_conversation;

    //group
    public MessagesRecyclerAdapter(Activity activity, RecyclerView recyclerView, String conversation_id, String group_id, ProgressNotifier progressNotifier) throws JSONException {
        // Group chat constructor: the friend fields stay null and transfer_conversation is not
        // set. The declared JSONException comes from building moreMessagesRequestPostJson.
        this.friend_uid = null;
        this.friend_type = null;
        this.isPrivate = false;
        this.group_id = group_id;
        this.conversation_id = conversation_id;
        messages = new ArrayList<>();
        this.activity = activity;
        this.appController = (AppController) activity.getApplication();
        this.progressNotifier = progressNotifier;
        this.recyclerView = recyclerView;
        pendingSendingMessages = new ArrayList<>();
        // 46 dp converted to pixels once and passed to every profile picture load.
        user_profile_pic_dimen = appController.returnPixelFromDPI(46);
        moreMessagesRequestPostJson = new JSONObject().put("conversation_id",conversation_id);
        inflater = LayoutInflater.from(activity);
    }

    //private
    public MessagesRecyclerAdapter(Activity activity, RecyclerView recyclerView, String conversation_id, String friend_type, String friend_uid, JSONObject intent, ProgressNotifier progressNotifier, BiConsumer<String,String> transfer_conversation) throws JSONException {
        // Private chat constructor. Besides the friend fields, it keeps the transfer_conversation
        // callback used by info messages.
        this.group_id = null;
        this.isPrivate = true;
        this.friend_uid = friend_uid;
        this.friend_type = friend_type;
        this.conversation_id = conversation_id;
        messages = new ArrayList<>();
        this.activity = activity;
        this.appController = (AppController) activity.getApplication();
        this.progressNotifier = progressNotifier;
        this.recyclerView = recyclerView;
        pendingSendingMessages = new ArrayList<>();
        this.intent = null;
        user_profile_pic_dimen = appController.returnPixelFromDPI(46);
        moreMessagesRequestPostJson = new JSONObject().put("conversation_id",conversation_id);
        this.transfer_conversation = transfer_conversation;
        inflater = LayoutInflater.from(activity);
    }

    /**
     * Decides whether the newest server page differs from what is shown, comparing JSON text
     * because JSONObject has no value equality. With up to 20 messages loaded it checks count,
     * newest and oldest. Beyond that it checks only the newest, since the page covers just part of
     * the list. Example: with 45 loaded and the server's newest matching messages[0], false is
     * returned and the two older pages stay. Pending entries carry local keys such as uri and
     * status, so while one sits at index 0 the comparison is made against it.
     */
    private boolean checkIfRecycledViewUpdateNeeded(JSONArray serverResult) throws Exception {

        if (this.messages.size() <= MESSAGE_SENT_AMOUNT) {

            // An empty list always needs the first page shown.
            if(messages.isEmpty()){
                return true;
            }

            // Example: 12 shown and the server returns 13 after a new message arrives, so the
            // counts differ and the list is rebuilt.
            if(serverResult.length() != messages.size()){
                return true;
            }

            if (!messages.get(0).toString().equals(serverResult.getJSONObject(0).toString())) {
                return true;
            }

            if(!messages.get(messages.size() - 1).toString().equals(serverResult.getJSONObject(serverResult.length()-1).toString())) {
                return true;
            }

            return false;

        }

        return !messages.get(0).toString().equals(serverResult.getJSONObject(0).toString());

    }

    //when new message.
    public void refreshConversation() {
        // Fetches the newest page, asking the server to update the new-message count, and rebuilds
        // the list when checkIfRecycledViewUpdateNeeded says it changed. It runs after every
        // successful send, after a finished image batch, and from retry buttons whose entry is no
        // longer pending.
        try {

            // onLoadingstart is paired with onLoadingEnd in the success callback and
            // onLoadingError in the error callback.
            progressNotifier.onLoadingstart();

            appController.postUidUserAction("/conversation/receive_message", new JSONObject().put("update_new_messages_count", true).put("conversation_id", conversation_id), status -> {

                progressNotifier.onLoadingEnd();

                if (status.succes) {

                    JSONArray serverResult = status.data.getJSONArray("data");

                    // The list must be cleared before refeshData. refeshData then re-adds
                    // unfinished pending entries at the top and appends the server page instead of
                    // duplicating it.
                    if (checkIfRecycledViewUpdateNeeded(serverResult)) {
                        messages.clear();
                        refeshData(serverResult);
                        // Position 0 holds the newest message, so scrolling there shows the latest
                        // end of the conversation.
                        scrollToTheEarliestNewMessage();
                    }
                }

                // Pending entries copy user_data when they are created, so a missing profile is
                // requested here for later sends.
                if(appController.user_data == null){
                    appController.refreshUserData();
                }

                // Clears any push notification for this conversation once its messages have been
                // loaded.
                PushReceiver.cancelNotification(conversation_id);

            }, error -> {
                progressNotifier.onLoadingError(error);
                appController.onUniversalError(error, "真不巧，当前客服不在线，可稍后再试");
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first pending entry of the given type still in WAITING_UPLOADING, in insertion
     * order. Returns null when none is left or when reading an entry's type or status throws.
     * Entries that are UPLOADING, DONE or ERROR are skipped, which keeps the image chain sending
     * one file at a time.
     */
    private JSONObject getNextPendingMessageForType(String type) {
        try {

            for (JSONObject pendingMessage : pendingSendingMessages) {

                if (pendingMessage.getString("type").equals(type)) {
                    if (pendingMessage.getString("status").equals(STATUS_WAITING_UPLOADING)) {
                        return pendingMessage;
                    }
                }

            }

            return null;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds one pending IMAGE entry per Uri on whichever scheduler subscribes. A Uri whose size
     * cannot be read is logged and left out, so the returned list can be shorter than the input.
     * An empty input gives an empty list, and sendImageMessage then receives null and does
     * nothing.
     */
    private Single<List<JSONObject>> convertImageURIsToPendingMessage(List<Uri> picsForUpload) {

        return Single.fromCallable(() -> {

            List<JSONObject> pendingMessages = new ArrayList<>();

            for (Uri uri : picsForUpload) {

                try {
                    int[] widthHeight = appController.getImageWidthHeight(uri);

                    // The Uri object itself is stored, not its string. getBytesOfUriOrFile,
                    // saveUriInCache and UserImageMsg cast it back to Uri. The two size values go
                    // under the keys UserImageMsg reads for setCardViewDimensionForRawImageSize.
                    JSONObject currentPendingMessage = new JSONObject()
                            .put("send_time", System.currentTimeMillis())
                            .put("uri", uri)
                            .put("sender_uid", uid)
                            .put("sender_type", "customer")
                            .put("status", STATUS_WAITING_UPLOADING)
                            .put("type", "IMAGE")
                            .put("image_width", widthHeight[1])
                            .put("image_height", widthHeight[0]);

                    // With user_data attached, the pending bubble can show the user's picture and
                    // name before a server copy exists.
                    if (appController.user_data != null) {
                        currentPendingMessage.put("user_data", appController.user_data);
                    }

                    pendingMessages.add(currentPendingMessage);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Asked once per batch when no profile is cached, so later pending entries can carry
            // one.
            if(appController.user_data == null){
                appController.refreshUserData();
            }

            return pendingMessages;
        });
    }

    /**
     * Only stores the listener. It reaches holders created after this call, because constructors
     * attach it.
     */
    public void onClickedMessage(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Entry point for sending images. Pending entries are built off the main thread. On the main
     * thread they are added to both lists and drawn, and then only the first waiting image is
     * sent. Each later image is started from the previous upload's reply through onMessageSent,
     * since tryNextMessage is true.
     */
    public void startSendingPicturesToFriend(List<Uri> uriList) {

        try {
            convertImageURIsToPendingMessage(uriList).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new_messages -> {
                        pendingSendingMessages.addAll(new_messages);
                        // addAll at index 0 keeps the batch's own order, so the first Uri ends up
                        // as row 0 above the rest of the batch.
                        messages.addAll(0, new_messages);
                        notifyDataSetChanged();
                        // Starts the chain with the first WAITING_UPLOADING image; with an empty
                        // batch the argument is null and sendImageMessage returns at once.
                        sendImageMessage(getNextPendingMessageForType("IMAGE"), true);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Reads the whole upload into memory. Image entries hold a Uri, read through the
     * ContentResolver; voice entries hold a File. Any other value under uri fails the File cast
     * and the exception goes to the caller.
     */
    private byte[] getBytesOfUriOrFile(JSONObject currentMessage) throws Exception {
        Object object = currentMessage.get("uri");

        if(object instanceof Uri){
            return IOUtils.toByteArray(activity.getContentResolver().openInputStream((Uri) object));
        }
        else{
            return IOUtils.toByteArray(new FileInputStream((File)object));
        }

    }

    /**
     * Marks the entry ERROR, which makes the user holders show retry and cancel, and redraws the
     * whole list. When chaining, it starts the next waiting entry of the same type, so one failed
     * image does not stop the rest. If starting that one also throws, it is marked ERROR in turn
     * and the chain moves on recursively until no waiting entry is left.
     */
    private void handleSendingMessageError(JSONObject postParams, JSONObject currentMessage, String message_type, boolean tryNextMessage, Consumer<JSONObject> consumer) {
        try {
            currentMessage.put("status", STATUS_ERROR);

            notifyDataSetChanged();

            if(tryNextMessage && consumer!=null) {

                JSONObject nextMess = getNextPendingMessageForType(message_type);

                if(nextMess!=null) {
                    try {
                        consumer.accept(nextMess);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handleSendingMessageError(postParams, nextMess, message_type, true, consumer);
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when every pending entry of the type is DONE. An ERROR or in-flight entry returns
     * false, and so does an exception while reading. Example: in three images where the second
     * failed, the last reply still gets false, so the batch never calls refreshConversation and
     * the error row stays visible.
     */
    private boolean checkIfAllPendingMessagesHaveFinishedForType(String message_type) {
        try {
            for (JSONObject currentMessage : pendingSendingMessages) {
                if (currentMessage.getString("type").equals(message_type) && !currentMessage.getString("status").equals(STATUS_DONE)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Treats a reply whose code is 0, which has a reason key and whose msg is user_blocked as a
     * block. It then calls notifyUserThatTheyAreBlocked and returns true. A reply without code
     * makes getInt throw to the caller.
     */
    private boolean checkIfUserHasBlockedOrDeletedOn_Operation_Failed(JSONObject response) throws Exception {

        boolean deleted = false;

        if(response.getInt("code") == 0){

            if(response.has("reason") && response.getString("msg").equals("user_blocked")){
                deleted = true;
            }

        }

        if(deleted){
            notifyUserThatTheyAreBlocked();
        }

        return deleted;

    }

    private void notifyUserThatTheyAreBlocked() {
    }

    /**
     * Handles one upload reply. A conversation_id in the reply counts as success and the entry
     * becomes DONE. When chaining, the next waiting entry goes to consumer. Once none wait and all
     * of the type are DONE, the conversation is refreshed so server copies replace the pending
     * ones. Single sends, used for voice and retries, refresh at once. Any other reply, or an
     * exception here, goes to handleSendingMessageError.
     */
    private void onMessageSent(JSONObject response, JSONObject currentMessage, JSONObject postParams, String message_type, boolean tryNextMessage, Consumer<JSONObject> consumer) {
        try {

            if (response.has("conversation_id")) {
                currentMessage.put("status", STATUS_DONE);

                if(tryNextMessage) {
                    JSONObject nextMess = getNextPendingMessageForType(message_type);

                    if(nextMess!=null) {

                        // Only this row is redrawn because the refresh that will replace it waits
                        // for the rest of the batch. indexOf compares by identity, since
                        // JSONObject does not override equals; -1 means the entry was cancelled or
                        // the list was rebuilt.
                        int position = messages.indexOf(currentMessage);

                        if (position != -1) {
                            notifyItemChanged(position);
                        }

                        try {
                            // If starting the next upload throws before its request is made, that
                            // entry is marked ERROR and the chain continues from it.
                            consumer.accept(nextMess);
                        } catch (Exception e) {
                            e.printStackTrace();
                            handleSendingMessageError(postParams, nextMess, message_type, true, consumer);
                        }
                    }
                    else if(checkIfAllPendingMessagesHaveFinishedForType(message_type)){
                        refreshConversation();
                    }
                }
                else {
                    int position = messages.indexOf(currentMessage);
                    if (position != -1) {
                        notifyItemChanged(position);
                    }

                    refreshConversation();
                }


            } else if(checkIfUserHasBlockedOrDeletedOn_Operation_Failed(response)) {
                // Both failure branches do the same handling; the block check only adds its own
                // notification call.
                handleSendingMessageError(postParams, currentMessage, message_type, tryNextMessage, consumer);
            } else {
                handleSendingMessageError(postParams, currentMessage, message_type, tryNextMessage, consumer);
                new RuntimeException("Server failed to send message").printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
            handleSendingMessageError(postParams, currentMessage, message_type, tryNextMessage, consumer);
        }

    }

    /**
     * Adds a recorded file as a pending VOICE entry at the top and starts its upload straight
     * away. Voice notes are sent one per call and never chained, so each success refreshes the
     * conversation by itself.
     */
    public void startSendingVoiceMessage(File file) throws Exception {

        JSONObject currentPendingMessage = new JSONObject()
                .put("send_time", System.currentTimeMillis())
                .put("uri", file)
                .put("sender_uid", uid)
                .put("sender_type", "customer")
                .put("status", STATUS_WAITING_UPLOADING)
                .put("type", "VOICE");

        if (appController.user_data != null) {
            currentPendingMessage.put("user_data", appController.user_data);
        }

        pendingSendingMessages.add(currentPendingMessage);
        messages.add(0, currentPendingMessage);
        notifyItemInserted(0);

        sendVoiceMessage(currentPendingMessage);

    }

    /**
     * Returns a copy of postParams with the recording's duration in milliseconds, read with
     * MediaMetadataRetriever from either a Uri or a File. Copying through toString leaves the
     * caller's object unchanged. A missing duration makes Long.parseLong throw, which turns into
     * onError. The retriever is released in every case.
     */
    private Single<JSONObject> getAudioParams(JSONObject postParams, Object object) {
        return Single.create(e -> {

            MediaMetadataRetriever retrieverx = new MediaMetadataRetriever();

            try {

                if (object instanceof Uri) {
                    retrieverx.setDataSource(activity.getApplicationContext(), (Uri) object);
                } else {
                    retrieverx.setDataSource(((File) object).getAbsolutePath());
                }

                JSONObject modifiedPostParams = new JSONObject(postParams.toString());

                String duration = retrieverx.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                modifiedPostParams.put("duration", Long.parseLong(duration));

                e.onSuccess(modifiedPostParams);

            } catch (Exception exception) {
                exception.printStackTrace();
                e.onError(exception);
            } finally {
                retrieverx.release();
            }

        });
    }

    /**
     * Uploads one voice entry: build the params, read the duration on io, upload the file bytes
     * with it, then handle the reply on the main thread. The uri entry must be a File here, unlike
     * images. conversation_id is added only when known, and conversation_type tells the shared
     * endpoint whether it is a private or group send.
     */
    private void sendVoiceMessage(JSONObject currentMessage) throws Exception {

        File file = (File) currentMessage.get("uri");

        JSONObject postParams = new JSONObject().put("conversation_type", isPrivate ? "private" : "group");

        if (conversation_id != null) {
            postParams.put("conversation_id", conversation_id);
        }

        if (isPrivate) {
            postParams.put("friend_uid", friend_uid).put("friend_type", friend_type);
        } else {
            postParams.put("group_id", group_id);
        }


        // Retries also arrive here, so the status is moved off ERROR before the async work starts;
        // UserVoiceMessage spins its wheel for this state.
        currentMessage.put("status", STATUS_UPLOADING);


        getAudioParams(postParams, file)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(postParmsModified -> {

                    // Runs on an io thread, so the file is read there. The reply is observed on
                    // the main thread because onMessageSent changes adapter data and redraws rows.
                    appController.serverDataHandler.performSingleFileUploadWithParams("/conversation/send_voice_message", IOUtils.toByteArray(new FileInputStream(file)), appController.getCredentialHeaders(), postParmsModified)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(response -> {
                                try {

                                    if (response.has("conversation_id")) {
                                        // Stores the local recording in the app cache under the
                                        // server's file_name before the entry is marked DONE.
                                        appController.appFileManager.saveFileInCache(file, response.getString("file_name"), null);
                                    }

                                    // tryNextMessage false and a null consumer: success refreshes
                                    // the conversation directly, and failure only marks this entry
                                    // ERROR.
                                    onMessageSent(response, currentMessage, postParmsModified, "VOICE", false, null);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    handleSendingMessageError(null, currentMessage, "VOICE", false, null);
                                }
                            }, e -> {
                                e.printStackTrace();
                                handleSendingMessageError(null, currentMessage, "VOICE", false, null);
                            });

                }, e -> {
                    e.printStackTrace();
                    handleSendingMessageError(null, currentMessage, "VOICE", false, null);
                });

    }


    /**
     * Uploads one image entry to the private or group endpoint with progress and hands the reply
     * to onMessageSent. A null entry ends the chain quietly. The Consumer passed along calls this
     * method again for the next entry with the same tryNextMessage, which forms the one-at-a-time
     * chain.
     */
    private void sendImageMessage(JSONObject currentMessage, boolean tryNextMessage) throws Exception {

        if(currentMessage==null){
            return;
        }

        JSONObject postParams = new JSONObject().put("conversation_id", conversation_id);

        if (isPrivate) {
            postParams.put("friend_uid", friend_uid).put("friend_type", friend_type);
        } else {
            postParams.put("group_id", group_id);
        }

        // Reset to waiting first, so a retried entry shows the indeterminate spinner until the
        // first progress report switches it to UPLOADING.
        currentMessage.put("status", STATUS_WAITING_UPLOADING);

        appController.serverDataHandler.performSingleFileUploadWithParamsAndProgress(isPrivate ? "/conversation/send_image_message" : "/conversation/send_group_image_message", getBytesOfUriOrFile(currentMessage), appController.getCredentialHeaders(), postParams, info -> {
            // Progress is kept on the entry so a holder bound later shows the right amount. The
            // spinner that UserImageMsg stored on the entry is updated directly, without a rebind.
            currentMessage.put("percent_alpha", info.percent_alpha);
            currentMessage.put("status", STATUS_UPLOADING);

            if(currentMessage.has("spinner")){
                ProgressWheel spinner = (ProgressWheel) currentMessage.get("spinner");
                spinner.setVisibility(View.VISIBLE);
                spinner.setInstantProgress(info.percent_alpha);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    try {
                        if (response.has("conversation_id")) {
                            // Copies the local image into the cache under the server's file_name.
                            appController.appFileManager.saveUriInCache((Uri) currentMessage.get("uri"), response.getString("file_name"), null);
                        }

                        onMessageSent(response, currentMessage, postParams, "IMAGE", tryNextMessage, new Consumer<JSONObject>() {
                            @Override
                            public void accept(JSONObject jsonObject) throws Exception {
                                sendImageMessage(jsonObject,tryNextMessage);
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        handleSendingMessageError(postParams, currentMessage, "IMAGE", tryNextMessage, new Consumer<JSONObject>() {
                            @Override
                            public void accept(JSONObject jsonObject) throws Exception {
                                sendImageMessage(jsonObject,tryNextMessage);
                            }
                        });
                    }
                }, e -> {
                    e.printStackTrace();
                    handleSendingMessageError(postParams, currentMessage, "IMAGE", tryNextMessage, new Consumer<JSONObject>() {
                        @Override
                        public void accept(JSONObject jsonObject) throws Exception {
                            sendImageMessage(jsonObject,tryNextMessage);
                        }
                    });
                });

    }

    /**
     * Receives each older page from the request started in onBindViewHolder. A reply with no data
     * key counts as an empty page, which turns the loading row off. A failure while appending goes
     * through onRefreshError.
     */
    @Override
    public void onRefreshData(ApiResultStatus status, int listTag) {
        try {
            JSONArray serverResult = status.data.has("data") ? status.data.getJSONArray("data") : new JSONArray();
            refeshData(serverResult);
        } catch (Exception e) {
            onRefreshError(e, listTag);
        }
    }

    /**
     * Resets both flags, so the next time the oldest message is bound the same page is requested
     * again. The loading row stays meanwhile.
     */
    @Override
    public void onRefreshError(Throwable error, int listTag) {
        hasRequestedForMoreData = false;
        showLoadingSpinner = true;
        error.printStackTrace();
    }


    /**
     * Posts one text message and, on success, clears the input and refreshes so the server copy
     * appears; text gets no pending entry. editText, sendButton and mentionedMembersList may each
     * be null, as bot question taps pass them. The send button is unclickable for the duration of
     * the request and is re-enabled in both callbacks.
     */
    public void sendTextMessage(EditText editText, String messageText, View sendButton, HashMap<String,String> mentionedMembersList) throws Exception {

        JSONObject message = new JSONObject();

        // Mentions are resolved only in group chats. mentionedMembersList maps each mention token,
        // as typed, to a member uid.
        if(!isPrivate && mentionedMembersList != null && !mentionedMembersList.isEmpty()) {

            String[] words = messageText.split("\\s+");

            List<String> mentionedUids = new ArrayList<>();

            for(String word : words){

                if(mentionedMembersList.containsKey(word.trim())){
                    mentionedUids.add(mentionedMembersList.get(word.trim()));
                    // Each matched token loses the space before it, and every occurrence of that
                    // space plus token is replaced. Example: text hi @x with key @x mapped to u1
                    // becomes hi@x and sends mention_uids [u1]. A token typed twice adds its uid
                    // twice.
                    messageText = messageText.replace(" "+word,word);
                }

            }

            if(mentionedUids.size() > 0) {
                message.put("mention_uids", new JSONArray(mentionedUids));
            }

        }

        message.put("message_text", messageText);

        // The recipient fields match those of the image upload, while the text and mentions are
        // nested under message.
        JSONObject postParams = new JSONObject().put("conversation_id", conversation_id).put("message", message);

        if (isPrivate) {
            postParams.put("friend_uid", friend_uid).put("friend_type", friend_type);
        } else {
            postParams.put("group_id", group_id);
        }

        progressNotifier.onLoadingstart();

        if(sendButton!=null) {
            sendButton.setClickable(false);
        }

        appController.postUidUserAction(isPrivate ? "/conversation/send_text_message" : "/conversation/send_group_text_message", postParams, status -> {

            progressNotifier.onLoadingEnd();

            if(sendButton!=null) {
                sendButton.setClickable(true);
            }

            if (status.succes) {

                if(editText!=null) {
                    editText.setText("");
                }

                // The sent text shows up only after this refresh brings back the server copy.
                refreshConversation();

                if (mentionedMembersList != null) {
                    // The caller's map is cleared in place, so the next message starts without
                    // mentions.
                    mentionedMembersList.clear();
                }
            } else {
                Toast.makeText(activity, R.string.failed_to_send_message, Toast.LENGTH_SHORT).show();
            }

        }, error -> {

            if(sendButton!=null) {
                sendButton.setClickable(true);
            }

            progressNotifier.onLoadingError(error);
        });

    }

    /**
     * Index 0 is the newest message, so this scrolls to the latest end of the conversation.
     */
    private void scrollToTheEarliestNewMessage() {
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Appends a server page to messages and sets the paging flags. When messages is empty, as on
     * the first page or after refreshConversation cleared it, pending entries go first. DONE ones
     * are dropped from pendingSendingMessages for good, and the rest stay above the page so
     * running or failed uploads remain visible. Example: a full page of 20 shows the loading row
     * and allows one more request, while 7 results hide it and stop paging.
     */
    private void refeshData(JSONArray serverResult) throws Exception {

        if (messages.isEmpty() && !pendingSendingMessages.isEmpty()) {

            Iterator<JSONObject> i = pendingSendingMessages.iterator();
            while (i.hasNext()) {
                JSONObject pendingmessage = i.next();
                if (pendingmessage.getString("status").equals(STATUS_DONE)) {
                    i.remove();
                } else {
                    messages.add(pendingmessage);
                }
            }

        }

        for (int i = 0; i < serverResult.length(); i++) {
            messages.add(serverResult.getJSONObject(i));
        }

        showLoadingSpinner = serverResult.length() == MESSAGE_SENT_AMOUNT;
        hasRequestedForMoreData = !showLoadingSpinner;

        // A full redraw, because the row contents and the extra loading row may both have changed.
        notifyDataSetChanged();
    }


    /**
     * Opens the slide show at the tapped image. It collects message_data of every loaded IMAGE
     * message, newest first, and finds the tapped one by identity. An index it cannot find falls
     * back to 0. The viewer also gets the endpoint, the page size and the current page count so it
     * can load more images itself.
     */
    private void opePicture(int position) {

        try {

            if (!messages.get(position).has("message_data")) {
                return;
            }

            JSONObject jsonObject_picture = messages.get(position).getJSONObject("message_data");

            List<JSONObject> image_objects = new ArrayList<>();

            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getString("type").equals("IMAGE")) {
                    image_objects.add(messages.get(i).getJSONObject("message_data"));
                }
            }

            if (image_objects.isEmpty()) {
                return;
            }

            int index = image_objects.indexOf(jsonObject_picture);
            index = index < 0 || index > image_objects.size() - 1 ? 0 : index;

            Bundle params = new Bundle();
            params.putString("more_images_request_api_path", "/conversation/receive_image_messages");
            params.putString("more_images_request_json", new JSONObject().put("conversation_id", conversation_id).toString());
            params.putInt("more_images_http_method", 4);
            params.putInt("more_images_page_limit", MESSAGE_SENT_AMOUNT);
            // Pages already covered, by integer division: 45 loaded images give 2.
            params.putInt("more_images_last_request_index", image_objects.size() / MESSAGE_SENT_AMOUNT);
            params.putString("more_images_image_data_field", "message_data");

            params.putString("title", "");
            params.putInt("index", index);
            params.putBoolean("no_transition", true);
            params.putBoolean("saveInFolder", true);
            params.putBoolean("user",true);

            Intent intent = new Intent(activity, ImageSlideShowActivity.class);
            intent.putExtras(params);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.enter, R.anim.exit);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps a position to a view type. The position just past the last message is the loading row.
     * Text, image and voice depend on whether sender_uid is the current uid; every other type is
     * drawn as incoming. Unknown types, and messages whose keys cannot be read, fall back to the
     * friend text type.
     */
    private int getTypeOfItem(int position)  {
        try{

            if (position == messages.size()) {
                return ITEM_TYPE_LOADING_MORE_MESSAGES;
            } else {

                JSONObject message = messages.get(position);

                switch (message.getString("type")) {
                    case "TEXT":
                        return message.getString("sender_uid").equals(uid) ? ITEM_TYPE_USER_TEXT_MESSAGE : ITEM_TYPE_FRIEND_TEXT_MESSAGE;
                    case "IMAGE":
                        return message.getString("sender_uid").equals(uid) ? ITEM_TYPE_USER_IMAGE_MESSAGE : ITEM_TYPE_FRIEND_IMAGE_MESSAGE;
                    case "PRODUCT":
                        return ITEM_TYPE_FRIEND_PRODUCT_MESSAGE;
                    case "INFO":
                        return ITEM_TYPE_INFO_MESSAGE;
                    case "VOICE":
                        return message.getString("sender_uid").equals(uid) ? ITEM_TYPE_USER_VOICE_MESSAGE : ITEM_TYPE_FRIEND_VOICE_MESSAGE;
                    case "COUPON":
                        return ITEM_TYPE_FRIEND_COUPON_MESSAGE;
                    case "GET_COUPON":
                        return ITEM_TYPE_FRIEND_GET_COUPON_MESSAGE;
                    case "COUPON_VALIDATION_FAILED":
                        return ITEM_TYPE_FRIEND_CANCEL_COUPON_MESSAGE;
                    case "PAY_SUCCESS":
                        return ITEM_TYPE_FRIEND_PAY_SUCCESS_MESSAGE;
                    case "VACCINE_REGISTRATION_SUCCESS":
                        return ITEM_TYPE_FRIEND_VACCINE_REGISTRATION_SUCCESS_MESSAGE;
                    case "VACCINE_SERVICE_PROGRESS":
                        return ITEM_TYPE_FRIEND_VACCINE_SERVICE_PROGRESS;
                    case "INFO_TEXT":
                        return ITEM_TYPE_FRIEND_INFO_TEXT_MESSAGE;
                    case "PRODUCT_COUPON":
                        JSONObject couponData = message.optJSONObject("message_data");
                        // type 1 selects the red layout and any other value the pink one. If
                        // message_data is missing, couponData is null; the resulting exception is
                        // caught below and the friend text type is returned.
                        if(couponData.optInt("type") == 1){
                            return ITEM_TYPE_FRIEND_RED_PRODUCT_COUPON_MESSAGE;
                        }
                        else{
                            return ITEM_TYPE_FRIEND_PINK_PRODUCT_COUPON_MESSAGE;
                        }
                    case "CRM_REVIEW":
                        return ITEM_TYPE_FRIEND_CRM_REVIEW_MESSAGE;
                    case "CRM_REQUEST_REVIEW":
                        return ITEM_TYPE_FRIEND_CRM_REQUEST_REVIEW_MESSAGE;
                    case "PRODUCT_SUGGESTION_LIST":
                        return ITEM_TYPE_FRIEND_PRODUCT_SUGGESTION_LIST;
                    case "BOT_QUESTION_LIST":
                        return ITEM_TYPE_FRIEND_BOT_QUESTION_LIST_MESSAGE;
                    case "BOT_FULL_QUESTION_LIST":
                        return ITEM_TYPE_FRIEND_BOT_FULL_QUESTION_LIST_MESSAGE;
                    case "BOT_TEXT":
                        return ITEM_TYPE_FRIEND_BOT_TEXT_MESSAGE;
                    case "BOT_DEFAULT_ANSWER":
                        return ITEM_TYPE_FRIEND_BOT_DEFAULT_MESSAGE;
                    case "REQUEST_BOT_PRODUCT_LIST":
                        return ITEM_TYPE_FRIEND_REQUEST_BOT_PRODUCT_LIST_MESSAGE;
                    case "BOT_PRODUCT_LIST":
                        return ITEM_TYPE_FRIEND_BOT_PRODUCT_LIST_MESSAGE;
                    case "REFUND_INFO_IMAGE":
                        return ITEM_TYPE_FRIEND_REFUND_INFO_IMAGE_MESSAGE;

                    default:
                        System.out.println("Message type unkwown");
                        return ITEM_TYPE_FRIEND_TEXT_MESSAGE;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ITEM_TYPE_FRIEND_TEXT_MESSAGE;
    }

    @Override
    public int getItemViewType(int position) {
        return getTypeOfItem(position);
    }

    /**
     * Each view type gets its own holder and layout, and INFO_TEXT reuses the friend text layout.
     * null is reached only for a type that getTypeOfItem can return without a branch here, so the
     * two must change together.
     */
    @Override
    public RecyelerItem onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_USER_TEXT_MESSAGE) {
            return new UserTextMsg(inflater.inflate(R.layout.chat_user_text_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_TEXT_MESSAGE) {
            return new FriendTextMsg(inflater.inflate(R.layout.chat_friend_text_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_LOADING_MORE_MESSAGES) {
            return new LoadingItem(inflater.inflate(R.layout.loading_spinner_layout, parent, false));
        } else if (viewType == ITEM_TYPE_USER_IMAGE_MESSAGE) {
            return new UserImageMsg(inflater.inflate(R.layout.chat_user_image_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_IMAGE_MESSAGE) {
            return new FriendImageMsg(inflater.inflate(R.layout.chat_friend_image_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_PRODUCT_MESSAGE) {
            return new ProductMessageItem(inflater.inflate(R.layout.chat_friend_product_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_INFO_MESSAGE) {
            return new InfoMessageItem(inflater.inflate(R.layout.chat_friend_info_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_USER_VOICE_MESSAGE) {
            return new UserVoiceMessage(inflater.inflate(R.layout.chat_user_voice_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_VOICE_MESSAGE) {
            return new FriendVoiceMessage(inflater.inflate(R.layout.chat_friend_voice_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_COUPON_MESSAGE) {
            return new FriendCouponMessage(inflater.inflate(R.layout.chat_friend_coupon_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_GET_COUPON_MESSAGE) {
            return new FriendGetCouponMessage(inflater.inflate(R.layout.chat_friend_get_coupon_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_CANCEL_COUPON_MESSAGE) {
            return new FriendCancelCouponMessage(inflater.inflate(R.layout.chat_friend_cancel_coupon_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_PAY_SUCCESS_MESSAGE) {
            return new FriendPaySuccessMessage(inflater.inflate(R.layout.chat_friend_pay_success_message, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_VACCINE_SERVICE_PROGRESS) {
            return new FriendVaccineServiceProgress(inflater.inflate(R.layout.chat_friend_vaccine_service_progress_message, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_INFO_TEXT_MESSAGE) {
            return new InfoTextMessageItem(inflater.inflate(R.layout.chat_friend_text_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_RED_PRODUCT_COUPON_MESSAGE) {
            return new RedProductCouponMessage(inflater.inflate(R.layout.chat_friend_product_coupon_red_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_PINK_PRODUCT_COUPON_MESSAGE) {
            return new PinkProductCouponMessage(inflater.inflate(R.layout.chat_friend_product_coupon_pink_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_CRM_REVIEW_MESSAGE) {
            return new FriendCrmReviewMessage(inflater.inflate(R.layout.chat_friend_crm_review_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_CRM_REQUEST_REVIEW_MESSAGE) {
            return new FriendCrmRequestReviewMessage(inflater.inflate(R.layout.chat_friend_crm_request_review_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_PRODUCT_SUGGESTION_LIST) {
            return new ProductSuggestionListMessage(inflater.inflate(R.layout.chat_friend_product_suggestion_list_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_VACCINE_REGISTRATION_SUCCESS_MESSAGE) {
            return new FriendVaccineRegistrationSuccessMessage(inflater.inflate(R.layout.chat_friend_vaccine_registration_success_message, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_BOT_QUESTION_LIST_MESSAGE) {
            return new FriendBotQuestionListMessage(inflater.inflate(R.layout.chat_friend_bot_question_list_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_BOT_TEXT_MESSAGE) {
            return new FriendBotTextMessage(inflater.inflate(R.layout.chat_friend_bot_text_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_BOT_FULL_QUESTION_LIST_MESSAGE) {
            return new BotFullQuestionListMessage(inflater.inflate(R.layout.chat_friend_bot_full_question_list_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_BOT_DEFAULT_MESSAGE) {
            return new DefaultBotMessage(inflater.inflate(R.layout.chat_friend_bot_default_list_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_REQUEST_BOT_PRODUCT_LIST_MESSAGE) {
            return new BotRequestProductListMessage(inflater.inflate(R.layout.chat_friend_bot_request_product_list_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_BOT_PRODUCT_LIST_MESSAGE) {
            return new BotProductListMessage(inflater.inflate(R.layout.chat_friend_bot_product_list_recycler_item, parent, false));
        } else if (viewType == ITEM_TYPE_FRIEND_REFUND_INFO_IMAGE_MESSAGE) {
            return new RefundInfoImageMessage(inflater.inflate(R.layout.chat_friend_refund_info_image_recycler_item, parent, false));
        }
        return null;
    }

    /**
     * Binds the message at position, skipping the loading row, and starts the next page when the
     * oldest message is bound. A bind that throws is logged and leaves the holder partly filled
     * rather than stopping the list.
     */
    @Override
    public void onBindViewHolder(RecyelerItem holder, int position) {
        try {
            if (position < messages.size()) {
                try {
                    holder.onBindView(messages.get(position), position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Fires at most once per page: hasRequestedForMoreData is set before the request, and
            // showLoadingSpinner is false once a short page has come back.
            if (position == messages.size() - 1 && !hasRequestedForMoreData && showLoadingSpinner && moreMessagesRequestPostJson != null) {
                hasRequestedForMoreData = true;

                // A fresh copy for each request, so the shared base body never gains a before key.
                JSONObject postParams = new JSONObject(moreMessagesRequestPostJson.toString());

                // before is the send time of the oldest loaded message, so the request covers
                // messages older than it; with no time found, the key is left out.
                Long timeStamp = getLastMessageSendTime();
                if(timeStamp!=null){
                    postParams.put("before", timeStamp);
                }

                // The reply comes back through onRefreshData or onRefreshError on this adapter.
                appController.serverDataHandler.getEndlessDataFromServerUsingHttpPost("/conversation/receive_message", null, 0, appController.getCredentialHeaders(), new JSONObject(), postParams, this, 3);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the send_time of the oldest loaded message. If that entry has none, optLong gives 0
     * and the list is scanned from the oldest toward the newest for the first entry that has one.
     * null means the list is empty or no entry has a send_time.
     */
    private Long getLastMessageSendTime(){

        if(messages.isEmpty()){
            return null;
        }

        Long timeStamp = messages.get(messages.size()-1).optLong("send_time");

        if(timeStamp==0){
            //loop till we find it
            for(int i=messages.size()-1;i>=0;i--){
                if(messages.get(i).has("send_time")){
                    return messages.get(i).optLong("send_time");
                }
            }

            return null;
        }

        return timeStamp;
    }

    /**
     * Lets each holder drop state tied to its last message, such as spinner links, audio bindings,
     * listeners and added rows. Exceptions are logged so recycling never stops.
     */
    @Override
    public void onViewRecycled(RecyelerItem holder) {
        try {
            holder.onViewRecycled();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty list shows nothing, not even the loading row. Otherwise one extra row follows the
     * messages while more pages may exist. Example: 20 messages after a full page give 21 rows,
     * and position 20 is the loading row.
     */
    @Override
    public int getItemCount() {
        return messages.isEmpty() ? 0 : showLoadingSpinner ? messages.size() + 1 : messages.size();
    }

    //joins the info parts into one text and colours the parts marked as coloured
    private void setInfoMessageText(TextView textView, JSONArray infoArray) {
        // Every part needs a value and a coloured flag. A part missing either throws, and the
        // catch leaves the text view as it was.
        try {
            StringBuilder builder = new StringBuilder("");
            List<String> colouredParts = new ArrayList<>();

            for (int i = 0; i < infoArray.length(); i++) {
                JSONObject infoPart = infoArray.getJSONObject(i);
                String value = infoPart.getString("value");
                builder.append(value);

                if (infoPart.getBoolean("coloured")) {
                    colouredParts.add(value);
                }
            }

            SpannableString spannableString = new SpannableString(builder.toString());
            setColorForPath(spannableString, colouredParts, ContextCompat.getColor(activity, R.color.colorBlue));
            textView.setText(spannableString);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Colours the first occurrence of each listed text. It stops at the first text that is not
     * found instead of skipping it, and a text that also appears earlier colours the earlier copy.
     * Example: with parts "Call " and "now", where now is coloured, the span covers characters 5
     * to 8.
     */
    private void setColorForPath(Spannable spannable, List<String> paths, int color) {
        for (int i = 0; i < paths.size(); i++) {
            int start = spannable.toString().indexOf(paths.get(i));

            if (start == -1) {
                return;
            }

            spannable.setSpan(new ForegroundColorSpan(color), start, start + paths.get(i).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Sizes an image card before the download. imageData maps width keys, plus org, to file names;
     * the last underscore part of a name, with .jpg removed, is read as the image height. The
     * height becomes targetWidth × that height ÷ the width key. Example: x_300_200.jpg under key
     * 300 with a 450 px target gives 300 px. A name without underscores wraps its content. A name
     * found under no numeric key, or an unreadable one, gets 100 dp.
     */
    private void setCardViewDimensionForJsonImageSize(JSONObject imageData, View view, int targetWidth) {

        String imageName = ImageLoader.returnSmallestImageForImageSize(targetWidth, imageData);

        try {
            //the original image has no size in its name, take another one
            if (imageData.has("org") && imageData.getString("org").equals(imageName)) {
                // Takes the first other name in key order, an order the JSON object does not fix.
                // If org is the only entry, the name stays org.
                Iterator<String> keys = imageData.keys();
                while (keys.hasNext()) {
                    String otherImageName = imageData.getString(keys.next());
                    if (!otherImageName.equals(imageName)) {
                        imageName = otherImageName;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] nameParts = imageName.split("[_]");

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        if (nameParts.length == 1) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            try {
                Iterator<String> keys = imageData.keys();

                double heightFromName = Double.parseDouble(nameParts[nameParts.length - 1].replace(".jpg", ""));

                int widthKey = 0;

                while (keys.hasNext()) {
                    String key = keys.next();
                    if (imageData.getString(key).equals(imageName)) {
                        widthKey = Integer.parseInt(key);
                        break;
                    }
                }

                // A zero width key means no numeric key held this name, so the fixed height is
                // used instead of dividing by zero.
                if (widthKey == 0) {
                    layoutParams.height = appController.returnPixelFromDPI(100);
                } else {
                    layoutParams.height = (int) (targetWidth * heightFromName / widthKey);
                }

            } catch (Exception e) {
                e.printStackTrace();
                layoutParams.height = appController.returnPixelFromDPI(100);
            }
        }

        view.setLayoutParams(layoutParams);
    }

    /**
     * Sizes a pending image's card from the numbers stored on its entry, using integer arithmetic.
     * Example: targetWidth 450, imageWidth 300 and imageHeight 600 give 225. A zero imageHeight
     * uses 100 dp instead of dividing by zero. The card's width is left as the layout sets it.
     */
    private void setCardViewDimensionForRawImageSize(int imageWidth, int imageHeight, View view, int targetWidth) {

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        try {
            if (imageHeight == 0) {
                layoutParams.height = appController.returnPixelFromDPI(100);
            } else {
                layoutParams.height = targetWidth * imageWidth / imageHeight;
            }
        } catch (Exception e) {
            e.printStackTrace();
            layoutParams.height = appController.returnPixelFromDPI(100);
        }

        view.setLayoutParams(layoutParams);
    }

    /**
     * Runs runnable on the UI thread only when storage, camera and audio permissions are all
     * granted; below Android 6.0 they are granted at install and it always runs. Otherwise it asks
     * for all three with request code 0 and does not run runnable, so the user has to repeat the
     * action after granting.
     */
    public void requestPermission(Runnable runnable) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean granted = ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;

            if (granted) {
                activity.runOnUiThread(runnable);
            } else {
                activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, 0);
            }

        } else {
            activity.runOnUiThread(runnable);
        }

    }

    /**
     * Opens ChatActivity for a conversation from getGroupConversationsForView, passing everything
     * as one JSON string in the data extra. Private conversations need friend_uid and friend_type;
     * group ones need group_id and on_screen_names. A missing required key throws, the catch logs
     * it and nothing opens.
     */
    private void openConversation(JSONObject conversation) {
        try {

            JSONObject chatData = new JSONObject().put("conversation_id", conversation.getString("conversation_id"));
            chatData.put("type", conversation.getString("type"));

            boolean isPrivateConversation = conversation.getString("type").equals("private");

            if (conversation.has("chat_terminated")) {
                chatData.put("chat_terminated", conversation.getBoolean("chat_terminated"));
            }

            chatData.put("isPrivate", isPrivateConversation);

            if (isPrivateConversation) {
                chatData.put("friend_uid", conversation.getString("friend_uid"));
                chatData.put("friend_type", conversation.getString("friend_type"));
                chatData.put("friend_name", "");

                if (conversation.has("user_data")) {
                    conversation.put("user_data", conversation.getJSONObject("user_data"));
                    chatData.put("friend_name", conversation.getJSONObject("user_data").optString("nickname", ""));
                }

                if (conversation.has("intent")) {
                    chatData.put("intent", conversation.getJSONObject("intent"));
                }
            } else {
                chatData.put("group_id", conversation.getString("group_id"));

                if (conversation.has("group_data")) {
                    JSONObject group_data = conversation.getJSONObject("group_data");

                    String group_name = group_data.has("group_name") ? group_data.getString("group_name") : "Chat Group";
                    // The member count follows the name in parentheses: a group named A with 5
                    // members shows A (5).
                    chatData.put("group_name", group_name + " (" + group_data.get("no_of_members") + ")");

                    if (group_data.has("profile_pic")) {
                        chatData.put("group_profile_pic", group_data.getJSONObject("profile_pic"));
                    }
                } else {
                    chatData.put("group_name", "Chat Group");
                }

                chatData.put("on_screen_names", conversation.getBoolean("on_screen_names"));
            }

            if (conversation.has("background_pic")) {
                chatData.put("background_pic", conversation.getJSONObject("background_pic"));
            }

            Bundle params = new Bundle();
            params.putString("data", chatData.toString());

            Intent intent = new Intent(activity, ChatActivity.class);
            intent.putExtras(params);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.enter, R.anim.exit);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //shows the customer care view of each organisation that has a group conversation
    private void getGroupConversationsForView(List<Pair<View,Integer>> viewList) {
        // Sends all organisation ids as strings in one request; the reply's data object is keyed
        // by the same strings. Each view with a matching conversation is shown and opens it on
        // tap, and every other view is hidden. On a failed reply the views keep the INVISIBLE
        // state that addVerificationsItems gave them.
        try {

            JSONArray organisationIds = new JSONArray();

            for (Pair<View,Integer> pair : viewList) {
                organisationIds.put(pair.second.toString());
            }

            appController.postUidUserAction("/conversation/get_user_private_group_for_organisation_ids", new JSONObject().put("organisation_ids", organisationIds), status -> {

                if (status.succes) {

                    JSONObject groupConversations = status.data.getJSONObject("data");

                    for (Pair<View,Integer> pair : viewList) {

                        if (groupConversations.has(pair.second.toString())) {
                            JSONObject conversation = groupConversations.getJSONObject(pair.second.toString());
                            pair.first.setVisibility(View.VISIBLE);
                            pair.first.setOnClickListener(v -> openConversation(conversation));
                            continue;
                        }

                        System.out.println("organisation_id not found " + pair.second);
                        pair.first.setVisibility(View.GONE);
                    }

                } else {
                    System.out.println(status.data);
                }

            }, error -> error.printStackTrace());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Base holder: onBindView receives a message and its adapter position, and onViewRecycled
     * undoes per-message state. Both may throw; the adapter catches and logs.
     */
    public abstract class RecyelerItem extends RecyclerView.ViewHolder {

        public RecyelerItem(View itemView) {
            super(itemView);
        }

        public abstract void onBindView(JSONObject currentMessage, int position) throws Exception;

        public abstract void onViewRecycled() throws Exception;

    }

    /**
     * Common part of every message bubble: time stamp, profile picture, an optional sender name
     * and the picture tap. Subclasses call super.onBindView first, which also stores
     * currentMessage for their click handlers.
     */
    public class MessageItem extends RecyelerItem {

        private ImageView user_profile_pic = null;
        private TextView chat_message_sent_time;
        /**
         * Replaced on each bind and read by click listeners, so a tap acts on the message last
         * bound to this holder.
         */
        JSONObject currentMessage;
        private TextView chat_message_username = null;

        MessageItem(View itemView) {
            super(itemView);

            if (onClickListener != null) {
                itemView.setOnClickListener(onClickListener);
            }

            user_profile_pic = itemView.findViewById(R.id.user_profile_pic);

            chat_message_sent_time = itemView.findViewById(R.id.chat_message_sent_time);
            // Alpha 60 out of 255 makes the time stamp background faint; the drawable is changed
            // in place.
            chat_message_sent_time.getBackground().setAlpha(60);

            chat_message_username = itemView.findViewById(R.id.chat_message_username);

            if(chat_message_username!=null){
                // Sender names show only in group chats. Layouts without the view skip this.
                chat_message_username.setVisibility(isPrivate ? View.GONE : View.VISIBLE);
            }

            if(user_profile_pic!=null){
                View user_profile_pic_card = itemView.findViewById(R.id.user_profile_pic_card);

                if(user_profile_pic_card!=null){
                    user_profile_pic_card.setOnClickListener(v->{
                        try{
                            // The message is read at tap time through getAdapterPosition, because
                            // the listener lasts across many binds.
                            JSONObject currentMessage = messages.get(getAdapterPosition());

                            String friend_uid = currentMessage.getString("sender_uid");

                            // Only customer-service senders (sender_type crm) open the evaluation
                            // screen. The chat_bot uid, other sender types and one fixed uid below
                            // are ignored.
                            if(friend_uid.equals("chat_bot") || !currentMessage.getString("sender_type").equals("crm")) return;

                            if(currentMessage.getString("sender_uid").equals("b389a1b962e821beae79c4d1d1941f66")){
                                return;
                            }

                            Bundle params = new Bundle();
                            params.putString("uid",friend_uid);
                            appController.openActivity(activity, CustomerServiceEvaluationActivity.class, params);

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    });
                }
            }

        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {

            this.currentMessage = currentMessage;

            //messages are stored in reverse i.e. pos 0 -> newest , pos = last -> oldest

            try {

                // The stamp shows when this message is more than 180000 ms newer than the next
                // older one, and always on the oldest loaded message. Example: 1,000,000 against
                // 800,000 differs by 200,000, so the stamp shows. A missing send_time throws and
                // skips the rest of this block, profile picture included.
                if (position < messages.size() - 1) {

                    if (currentMessage.getLong("send_time") - messages.get(position + 1).getLong("send_time") > 180000) {
                        appController.setTimeAndDateStamp(chat_message_sent_time, currentMessage.getLong("send_time"));
                        chat_message_sent_time.setVisibility(View.VISIBLE);
                    } else {
                        chat_message_sent_time.setVisibility(View.GONE);
                    }

                } else {
                    appController.setTimeAndDateStamp(chat_message_sent_time, currentMessage.getLong("send_time"));
                    chat_message_sent_time.setVisibility(View.VISIBLE);
                }

                // With no intent, the picture and name come from user_data. Without user_data they
                // fall back to the gray placeholder and the default user label, which reused
                // holders need.
                if (intent == null) {
                    //no intent information

                    if (currentMessage.has("user_data")) {
                        appController.imageLoader.loadUserDataProfilePic(user_profile_pic, currentMessage.getJSONObject("user_data"), user_profile_pic_dimen, R.drawable.ic_profile_gray);

                        if(chat_message_username!=null) {
                            appController.setUserNameFromUserData(currentMessage.getJSONObject("user_data"), chat_message_username, activity.getString(R.string.user));
                        }
                    } else {
                        user_profile_pic.setImageResource(R.drawable.ic_profile_gray);

                        if(chat_message_username!=null) {
                            chat_message_username.setText(R.string.user);
                        }
                    }

                } else if (!currentMessage.getString("sender_uid").equals(uid) && intent.has("intent_profile_pic")) {
                    //show freinds or service request profile pic when the intents profile pic is available

                    if (intent.has("intent_profile_pic")) {

                        // Reached for messages from the other side when intent has an
                        // intent_profile_pic. The intent picture is loaded, with user_data passed
                        // along when present.
                        JSONObject userData = null;

                        if(currentMessage.has("user_data") ){
                            userData = currentMessage.getJSONObject("user_data");
                        }

                        appController.imageLoader.loadIntentProfilePic(intent.getString("intent_type"), intent.getJSONObject("intent_profile_pic"), user_profile_pic, user_profile_pic_dimen,userData);

                    }

                }
                else if (currentMessage.has("user_data")) {
                    // The remaining cases: the user's own messages, or an intent without a
                    // picture.
                    appController.imageLoader.loadUserDataProfilePic(user_profile_pic, currentMessage.getJSONObject("user_data"), user_profile_pic_dimen, R.drawable.ic_profile_gray);
                } else {
                    user_profile_pic.setImageResource(R.drawable.ic_profile_gray);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onViewRecycled() throws Exception {
        }

    }

    //both friends and user message
    class TextMessageRecyelerItem extends MessageItem {
        protected TextView chat_message_text;


        @Override
        public void onViewRecycled() {
        }

        public TextMessageRecyelerItem(View itemView) {
            super(itemView);

            chat_message_text = itemView.findViewById(R.id.chat_message_text);

            chat_message_text.setLongClickable(true);
            // Long press copies the visible text to the clipboard and shows a centred toast.
            // InfoTextMessageItem and FriendBotTextMessage repeat the same pattern.
            chat_message_text.setOnLongClickListener(v -> {

                final String copied_message = chat_message_text.getText().toString();
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Message Text", copied_message);
                clipboard.setPrimaryClip(clip);

                Toast toast = Toast.makeText(activity.getApplicationContext(), "复制", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                return true;
            });

        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);

            // TEXT messages carry message_text at the top level, unlike bot text, which nests it
            // in message_data.
            chat_message_text.setText(currentMessage.getString("message_text"));
        }

    }

    //only user text message
    class UserTextMsg extends TextMessageRecyelerItem {

        UserTextMsg(View itemView) {
            super(itemView);
        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);
            // Both branches set a colour because recycled holders keep the previous one. An
            // invalid colour string makes Color.parseColor throw and the bind stops there.
            if(currentMessage.has("message_text_color")) {
                chat_message_text.setTextColor(Color.parseColor(currentMessage.getString("message_text_color")));
            }
            else{
                chat_message_text.setTextColor(AppController.colorAccent);
            }
        }
    }

    //friend text message
    class FriendTextMsg extends TextMessageRecyelerItem {

        FriendTextMsg(View itemView) {
            super(itemView);
        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);
            // Same rule as the user bubble, with gray as the default colour.
            if(currentMessage.has("message_text_color")) {
                chat_message_text.setTextColor(Color.parseColor(currentMessage.getString("message_text_color")));
            }
            else{
                chat_message_text.setTextColor(AppController.colorGray);
            }
        }
    }

    //both friend and user image message
    private class ImageMessageRecyclerItem extends MessageItem {

        ImageView image_message;
        CardView image_message_card;

        ImageMessageRecyclerItem(View itemView) {
            super(itemView);
            image_message = itemView.findViewById(R.id.chat_message_image);
            image_message_card = itemView.findViewById(R.id.chat_message_card);
            // Only server-stored images, which have message_data, open the viewer; a pending
            // upload has none.
            image_message_card.setOnClickListener(v -> {
                try {
                    if (currentMessage.has("message_data")) {
                        opePicture(getAdapterPosition());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        public void onViewRecycled() throws Exception {
            super.onViewRecycled();
        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);
            if (currentMessage.has("message_data")) {
                // 150 dp is the target width. The card height is set from the image sizes before
                // the download, and the download then uses the card's layout size.
                setCardViewDimensionForJsonImageSize(currentMessage.getJSONObject("message_data"), image_message_card, appController.returnPixelFromDPI(150));
                appController.imageLoader.downloadImageUsingPicasso(image_message, currentMessage.getJSONObject("message_data"), image_message_card.getLayoutParams().width, image_message_card.getLayoutParams().height);

            }

        }

    }

    //user image message
    class UserImageMsg extends ImageMessageRecyclerItem {

        private View dim_view;
        private ProgressWheel spinner;
        private View cancel_uploading_image;
        private View retry_uploading_image;
        private View image_progress_layout;

        public UserImageMsg(View itemView) {
            super(itemView);
            dim_view = itemView.findViewById(R.id.dim_view);

            spinner = itemView.findViewById(R.id.spinner);

            cancel_uploading_image = itemView.findViewById(R.id.cancel_uploading_image);
            retry_uploading_image = itemView.findViewById(R.id.retry_uploading_image);
            image_progress_layout = itemView.findViewById(R.id.image_progress_layout);

            spinner.setBarWidth(appController.returnPixelFromDPI(1));
            spinner.setBarColor(AppController.colorAccent);
        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);

            // Only pending entries carry status. Server images skip the overlay, as the else
            // branch shows.
            if (currentMessage.has("status")) {
                // Pending entries have no message_data, so the card is sized from the stored raw
                // sizes and the picture is read from the local Uri.
                setCardViewDimensionForRawImageSize(currentMessage.getInt("image_width"), currentMessage.getInt("image_height"), image_message_card, appController.returnPixelFromDPI(150));
                appController.imageLoader.loadLocalUriImageUsingPicasso(image_message, (Uri) currentMessage.get("uri"), image_message_card.getLayoutParams().width, image_message_card.getLayoutParams().height);

                currentMessage.put("position", position);

                //default

                spinner.setVisibility(View.GONE);
                // Every overlay view is reset before the status switch, because the holder may
                // last have shown another state.
                dim_view.setVisibility(View.VISIBLE);
                spinner.setBarColor(AppController.colorAccent);
                image_progress_layout.setVisibility(View.VISIBLE);
                retry_uploading_image.setVisibility(View.GONE);
                cancel_uploading_image.setVisibility(View.GONE);

                String status = currentMessage.getString("status");

                if (status.equals(STATUS_WAITING_UPLOADING)) {
                    spinner.setVisibility(View.VISIBLE);
                    // Stored on the entry so the progress callback in sendImageMessage can drive
                    // it directly; onViewRecycled removes it again.
                    currentMessage.put("spinner", spinner);
                    spinner.spin();
                } else if (status.equals(STATUS_UPLOADING)) {
                    spinner.setVisibility(View.VISIBLE);
                    // Restores the last reported progress when the row is bound again during an
                    // upload.
                    if(currentMessage.has("percent_alpha")){
                        double percent = currentMessage.getDouble("percent_alpha");
                        spinner.setInstantProgress((float) percent);
                    }
                    currentMessage.put("spinner", spinner);

                } else if (status.equals(STATUS_DONE)) {
                    image_progress_layout.setVisibility(View.GONE);
                } else if (status.equals(STATUS_ERROR)) {
                    retry_uploading_image.setVisibility(View.VISIBLE);
                    cancel_uploading_image.setVisibility(View.VISIBLE);

                    // Cancel removes the entry from both lists, so a later reply for it finds no
                    // row to redraw and the next batch check ignores it.
                    cancel_uploading_image.setOnClickListener(v -> {
                        pendingSendingMessages.remove(currentMessage);
                        messages.remove(currentMessage);
                        notifyItemRemoved(getAdapterPosition());
                    });

                    retry_uploading_image.setOnClickListener(v -> {
                        try {

                            // If the entry is no longer in pendingSendingMessages, the
                            // conversation is reloaded instead. Otherwise only this image is sent
                            // again, without chaining, so success refreshes at once.
                            if (pendingSendingMessages.indexOf(currentMessage) == -1) {
                                refreshConversation();
                            } else {
                                currentMessage.put("status", STATUS_UPLOADING);
                                sendImageMessage(currentMessage, false);
                                notifyItemChanged(getAdapterPosition());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                }

            } else {
                // Server images have no upload state, so the overlay is hidden on reused holders.
                image_progress_layout.setVisibility(View.GONE);
            }

        }

        @Override
        public void onViewRecycled() throws Exception {
            super.onViewRecycled();

            // Removes the view link, so later progress callbacks for this entry do not touch a
            // holder that may now show another message.
            if(currentMessage.has("spinner")){
                currentMessage.remove("spinner");
            }

        }

    }

    //friend image message
    class FriendImageMsg extends ImageMessageRecyclerItem {

        public FriendImageMsg(View itemView) {
            super(itemView);
        }

    }

    //friend product message
    public class ProductMessageItem extends MessageItem {

        private ImageView product_Face;
        private TextView product_price;
        private TextView product_name;

        public ProductMessageItem(View itemView) {
            super(itemView);
            product_Face = itemView.findViewById(R.id.product_face);
            product_price = itemView.findViewById(R.id.product_pay_price);
            product_name = itemView.findViewById(R.id.product_name);
            product_Face = itemView.findViewById(R.id.product_face);

            View view = itemView.findViewById(R.id.chat_message_card);
            // Routing depends on message_data. Type 7 opens the chat-page vaccine detail by
            // productId. A numeric productMirrorId opens the vaccine detail. Otherwise productId
            // opens the doctor detail for type 6 or the general product detail. The sender uid
            // goes along as crm_id.
            view.setOnClickListener(v -> {
                try {
                    Bundle bundle = new Bundle();

                    String crm_id = messages.get(getAdapterPosition()).getString("sender_uid");
                    bundle.putString("crm_id",crm_id);

                    JSONObject message_data = messages.get(getAdapterPosition()).getJSONObject("message_data");

                    if(message_data.optInt("type") == 7) {
                        bundle.putInt("productId", message_data.getInt("productId"));
                        appController.openActivity(activity, VaccineProductDetailsActivity_ChatPage.class, bundle);
                    }
                    else if(message_data.has("productMirrorId") && message_data.opt("productMirrorId") instanceof Number) {
                        bundle.putInt("productMirrorId", message_data.getInt("productMirrorId"));
                        appController.openActivity(activity, VaccineProductDetailsActivity.class, bundle);
                    }
                    else {
                        bundle.putInt("productId", message_data.getInt("productId"));
                        Class<?> targetClass = message_data.optInt("type") == 6 ? DoctorProductDetail.class : ProductDetailsActivity.class;
                        appController.openActivity(activity, targetClass, bundle);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        }

        @Override
        public void onViewRecycled() throws Exception {
            super.onViewRecycled();
        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);
            JSONObject product = currentMessage.getJSONObject("message_data");
            if (product.has("name")) {
                product_name.setText(product.getString("name"));
                // When minPayPrice and maxPayPrice are both numbers, the price is one value if
                // their text matches or a range otherwise, so 10 and 25 give ¥10-¥25. Without them
                // payPrice is used, with /unit added for a non-empty unit string, so 99 and box
                // give ¥99/box.
                String price = (product.has("minPayPrice") && product.opt("minPayPrice") instanceof Number && product.has("maxPayPrice") && product.opt("maxPayPrice") instanceof Number) ? (product.opt("minPayPrice").toString().equals(product.opt("maxPayPrice").toString()) ? ("¥" + product.get("minPayPrice")) : "¥" + product.get("minPayPrice") + "-¥" + product.get("maxPayPrice")) : "¥" + product.get("payPrice") + ((product.opt("unit") instanceof String && product.optString("unit").length()>0) ? ("/" + product.optString("unit")) : "");
                product_price.setText(price);
                // The cover image is loaded at 80 dp square.
                appController.imageLoader.downloadCustomURL(product.getString("coverImage"), product_Face, appController.returnPixelFromDPI(80), appController.returnPixelFromDPI(80));
            }
        }

    }

    //info text message
    public class InfoTextMessageItem extends MessageItem {

        private TextView info_text;

        public InfoTextMessageItem(View itemView) {
            super(itemView);
            if (onClickListener != null) {
                itemView.setOnClickListener(onClickListener);
            }
            info_text = itemView.findViewById(R.id.chat_message_text);

            info_text.setLongClickable(true);
            info_text.setOnLongClickListener(v -> {

                final String copied_message = info_text.getText().toString();
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Message Text", copied_message);
                clipboard.setPrimaryClip(clip);

                Toast toast = Toast.makeText(activity.getApplicationContext(), "复制", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                return true;
            });

            // Tapping the text runs message_data's click_action. open_wiki opens the wiki screen,
            // open_company_chat_page asks AppController to message the company, and anything else
            // falls back to the shared onClickListener.
            info_text.setOnClickListener(v->{
                try {

                    JSONObject message_data = messages.get(getAdapterPosition()).getJSONObject("message_data");

                    String click_action = message_data.optString("click_action", "");

                    if(click_action.equals("open_wiki")){
                        appController.openActivity(activity,AppWikiActivity.class);
                    }
                    else if(click_action.equals("open_company_chat_page")){
                        appController.tryMessagingCompany(activity,v);
                    }
                    else if (onClickListener != null) {
                        onClickListener.onClick(v);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            });

        }

        @Override
        public void onViewRecycled() throws Exception {
            super.onViewRecycled();
        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);
            // INFO_TEXT keeps its parts under message_data.info_array, while INFO messages use
            // message_data itself as the array.
            JSONArray info_array = currentMessage.getJSONObject("message_data").getJSONArray("info_array");
            setInfoMessageText(info_text, info_array);
        }

    }

    //both friend and user message
    public class VoiceMessageItem extends MessageItem {
        protected TextView voice_duration;
        private View voice_bar_1;
        private View voice_bar_2;
        private View voice_bar_3;
        protected ProgressWheel spinner;

        @Override
        public void onViewRecycled() throws Exception {
            super.onViewRecycled();
            // Hands the duration label to audioPlayer.onViewRecycled, the counterpart of the
            // onBindViewHolder call made while binding.
            appController.audioPlayer.onViewRecycled(voice_duration);
        }

        public VoiceMessageItem(View itemView) {
            super(itemView);

            voice_bar_1 = itemView.findViewById(R.id.voice_bar_1);
            voice_bar_2 = itemView.findViewById(R.id.voice_bar_2);
            voice_bar_3 = itemView.findViewById(R.id.voice_bar_3);

            spinner = itemView.findViewById(R.id.spinner);
            voice_duration = itemView.findViewById(R.id.voice_message_duration_seconds);

            View view = itemView.findViewById(R.id.voice_message_view);

            // A tap hides the duration and spins until playback finishes or fails, and both
            // callbacks restore the label. A pending voice entry has no message_data yet, so the
            // lookup throws and the tap does nothing.
            view.setOnClickListener(v -> {
                try {

                    JSONObject message_data = currentMessage.getJSONObject("message_data");

                    voice_duration.setVisibility(View.INVISIBLE);
                    spinner.setVisibility(View.VISIBLE);
                    spinner.spin();


                    Runnable onFailure = () -> {

                        voice_duration.setVisibility(View.VISIBLE);
                        spinner.setVisibility(View.INVISIBLE);
                        spinner.stopSpinning();

                        Toast.makeText(activity, R.string.failed_to_play_voice, Toast.LENGTH_LONG).show();
                    };

                    Runnable onFinish = () -> {

                        voice_duration.setVisibility(View.VISIBLE);
                        spinner.setVisibility(View.INVISIBLE);
                        spinner.stopSpinning();

                    };

                    // Passes the stored voice name, duration and size, plus the three bars, to the
                    // shared player.
                    appController.audioPlayer.playAudio(message_data.getString("voice"), message_data.getLong("duration"), voice_duration, message_data.getLong("voice_file_size"), true, voice_bar_1, voice_bar_2, voice_bar_3, onFinish, onFailure);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);

            // The bars are reset to faint gray on every bind, since recycled holders keep earlier
            // colours. They are then handed to audioPlayer.onBindViewHolder with the voice name.
            voice_bar_1.setAlpha(0.3f);
            voice_bar_1.setBackgroundColor(AppController.colorGray);

            voice_bar_2.setAlpha(0.3f);
            voice_bar_2.setBackgroundColor(AppController.colorGray);

            voice_bar_3.setAlpha(0.3f);
            voice_bar_3.setBackgroundColor(AppController.colorGray);

            if(currentMessage.has("message_data")){

                spinner.setVisibility(View.INVISIBLE);

                JSONObject message_data = currentMessage.getJSONObject("message_data");
                // Duration is stored in milliseconds and shown in whole seconds by integer
                // division: 7450 shows as 7'.
                String voice_duration_string = (message_data.getLong("duration") / 1000) + "'";
                voice_duration.setVisibility(View.VISIBLE);
                voice_duration.setText(voice_duration_string);

                appController.audioPlayer.onBindViewHolder(message_data.getString("voice"), voice_duration, voice_bar_1, voice_bar_2, voice_bar_3);

            }
            else{
                voice_duration.setVisibility(View.INVISIBLE);
            }

        }

    }

    public class FriendVoiceMessage extends VoiceMessageItem {

        public FriendVoiceMessage(View itemView) {
            super(itemView);
        }

    }

    public class UserVoiceMessage extends VoiceMessageItem {

        @Override
        public void onViewRecycled() throws Exception {
            super.onViewRecycled();

            // Cleared because the listeners capture the message bound last.
            retry.setOnClickListener(null);
            cancel.setOnClickListener(null);

        }

        private View cancel;
        private View retry;
        private View cancel_retry_layout;

        public UserVoiceMessage(View itemView) {
            super(itemView);

            cancel = itemView.findViewById(R.id.cancel);
            retry = itemView.findViewById(R.id.retry);
            cancel_retry_layout = itemView.findViewById(R.id.message_send_failed_layout);
        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);

            // Hidden first because only the ERROR state shows it.
            cancel_retry_layout.setVisibility(View.GONE);

            if (currentMessage.has("status")) {

                //default
                spinner.setVisibility(View.GONE);
                retry.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);

                String status = currentMessage.getString("status");

                // Waiting and uploading both spin, since voice uploads report no progress.
                if (status.equals(STATUS_WAITING_UPLOADING) || status.equals(STATUS_UPLOADING)) {
                    spinner.setVisibility(View.VISIBLE);
                    spinner.spin();
                } else if (status.equals(STATUS_DONE)) {

                } else if (status.equals(STATUS_ERROR)) {
                    cancel_retry_layout.setVisibility(View.VISIBLE);
                    retry.setVisibility(View.VISIBLE);
                    cancel.setVisibility(View.VISIBLE);

                    cancel.setOnClickListener(v -> {
                        pendingSendingMessages.remove(currentMessage);
                        messages.remove(currentMessage);
                        notifyItemRemoved(getAdapterPosition());
                    });

                    retry.setOnClickListener(v -> {
                        try {

                            // Same rule as the image retry: an entry no longer pending triggers a
                            // reload, and otherwise the voice is uploaded again on its own.
                            if (pendingSendingMessages.indexOf(currentMessage) == -1) {
                                refreshConversation();
                            } else {
                                currentMessage.put("status", STATUS_UPLOADING);
                                sendVoiceMessage(currentMessage);
                                notifyItemChanged(getAdapterPosition());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                }

            }

        }
    }

    public class LoadingItem extends RecyelerItem {


        public LoadingItem(View itemView) {
            super(itemView);

            // Configured once at creation. Binding has nothing to update because the row carries
            // no message.
            ProgressWheel spinner = itemView.findViewById(R.id.spinner);
            spinner.setBarColor(AppController.colorGray);
            spinner.spin();
            spinner.setBarWidth(appController.returnPixelFromDPI(1));
        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) {
        }

        @Override
        public void onViewRecycled() {

        }

    }

    public class InfoMessageItem extends RecyelerItem {

        private TextView info_text;

        public InfoMessageItem(View itemView) {
            super(itemView);

            info_text = itemView.findViewById(R.id.info_text);
            // Faint background, as on time stamps. This holder does not extend MessageItem, so it
            // shows no picture or time.
            info_text.getBackground().setAlpha(60);

            if (onClickListener != null) {
                itemView.setOnClickListener(onClickListener);
            }

        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {

            JSONArray content = currentMessage.getJSONArray("message_data");

            setInfoMessageText(info_text, content);

            // Fires the transfer callback with the target value and message_id, then removes both
            // tags from this object, so rebinding the same object does not fire it again.
            if(currentMessage.has("action_tag") && currentMessage.has("action_tag_value") && currentMessage.getString("action_tag").equals("transfer_conversation")){
                transfer_conversation.accept(currentMessage.getString("action_tag_value"), currentMessage.getString("message_id"));
                currentMessage.remove("action_tag");
                currentMessage.remove("action_tag_value");
            }

        }

        @Override
        public void onViewRecycled() throws Exception {

        }

    }

    public class FriendCouponMessage extends MessageItem {
        private TextView coupon_amount_text;
        private TextView coupon_valid_dates;
        private ImageView qr_code;
        private ImageView coupon_expire_used_image_view;

        FriendCouponMessage(View itemView) {
            super(itemView);

            qr_code = itemView.findViewById(R.id.coupon_qr_code);
            coupon_valid_dates = itemView.findViewById(R.id.coupon_valid_dates);
            coupon_amount_text = itemView.findViewById(R.id.coupon_amount_text);

            coupon_expire_used_image_view = itemView.findViewById(R.id.coupon_expire_used_image_view);

            View chat_layout_card = itemView.findViewById(R.id.chat_message_card);

            chat_layout_card.setLongClickable(true);
            // Long press saves a screenshot of the coupon card once permissions are granted.
            // Without them requestPermission only asks, and the user must press again.
            chat_layout_card.setOnLongClickListener(v -> {

                requestPermission(() -> {

                    appController.saveViewShotBitmapToFile(chat_layout_card).subscribe(file -> {

                                appController.appFileManager.onFileDownloaded(file);
                                Toast.makeText(activity, R.string.image_saved_in_download_directory, Toast.LENGTH_LONG).show();
                            },
                            Throwable::printStackTrace);

                });

                return true;
            });


        }

        /**
         * Converts the server date to the coupon's shorter form. Unparseable input is returned
         * unchanged, so the label still shows something.
         */
        private String getDateStr(String dateStr) {
            try {

                //yyyy-MM-dd kk:mm:ss -> yyyy/MM/dd
                SimpleDateFormat serverSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);

                Date date = serverSimpleDateFormat.parse(dateStr);

                SimpleDateFormat couponSimpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);

                return couponSimpleDateFormat.format(date);

            } catch (Exception e) {
                e.printStackTrace();
                return dateStr;
            }
        }

        @Override
        public void onViewRecycled() throws Exception {
            super.onViewRecycled();
        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);
            JSONObject coupon = currentMessage.getJSONObject("message_data");

            String date = getDateStr(coupon.getString("begin_date")) + "-" + getDateStr(coupon.getString("end_date"));
            coupon_valid_dates.setText(date);

            // The discount is truncated to a whole number: 12.9 shows as 12.
            String amount = "¥" + (int) coupon.getDouble("discount") + "补贴券";
            coupon_amount_text.setText(amount);
            appController.imageLoader.downloadCustomURL(coupon.getString("qr_code"), qr_code);

            // Status 0 hides the stamp, 1 shows the used stamp and -1 the expired stamp. Without a
            // status the stamp is hidden.
            if(coupon.has("status")){
                int status = coupon.getInt("status");

                if(status == 0){
                    //unused
                    coupon_expire_used_image_view.setVisibility(View.INVISIBLE);
                }
                else if(status == 1){
                    //used
                    coupon_expire_used_image_view.setVisibility(View.VISIBLE);
                    coupon_expire_used_image_view.setImageResource(R.drawable.used_coupon);
                }
                else if(status == -1){
                    //expired
                    coupon_expire_used_image_view.setVisibility(View.VISIBLE);
                    coupon_expire_used_image_view.setImageResource(R.drawable.expired_coupon);
                }

            }
            else{
                coupon_expire_used_image_view.setVisibility(View.INVISIBLE);
            }

        }
    }

    //recieve coupon from friend message
    public class FriendGetCouponMessage extends MessageItem {

        private ImageView coverImg = null;


        FriendGetCouponMessage(View itemView) {
            super(itemView);

            coverImg = itemView.findViewById(R.id.coverImage);

            View view = itemView.findViewById(R.id.chat_message_card);
            // The web page gets the coupon link plus uid, the sender as crm_id, message_id, the
            // user's nickname and the activity id as query parameters. With no cached user_data
            // the nickname lookup throws and the tap does nothing.
            view.setOnClickListener(v -> {
                try {
                    Bundle bundle = new Bundle();
                    String appLinkUrl = currentMessage.getJSONObject("message_data").getString("linkUrl")+"?uid="+uid+"&crm_id="+currentMessage.getString("sender_uid")+"&message_id="+currentMessage.getString("message_id")+"&nickname="+appController.user_data.getString("nickname")+"&activity_id="+currentMessage.getJSONObject("message_data").get("id").toString();
                    System.out.println(appLinkUrl);
                    bundle.putString("url", appLinkUrl);
                    appController.openActivity(activity, WebViewActivity.class, bundle);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        }

        @Override
        public void onViewRecycled() throws Exception {
            super.onViewRecycled();
            // Cleared so a reused holder does not keep the previous cover.
            coverImg.setImageBitmap(null);
        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);

            // Messages without coverUrl show the bundled coupon picture.
            if(currentMessage.getJSONObject("message_data").has("coverUrl")) {
                appController.imageLoader.downloadCustomURL(currentMessage.getJSONObject("message_data").getString("coverUrl"), coverImg);
            }
            else {
                coverImg.setImageResource(R.drawable.get_coupon);
            }

        }


    }

    public class FriendCancelCouponMessage extends MessageItem {

        TextView coupon_failed_validation_reason;

        FriendCancelCouponMessage(View itemView) {
            super(itemView);

            View view = itemView.findViewById(R.id.chat_message_card);

            // Builds the same web link as FriendGetCouponMessage, from the same fields.
            view.setOnClickListener(v -> {
                try {

                    Bundle bundle = new Bundle();

                    String appLinkUrl = currentMessage.getJSONObject("message_data").getString("linkUrl")+"?uid="+uid+"&crm_id="+currentMessage.getString("sender_uid")+"&message_id="+currentMessage.getString("message_id")+"&nickname="+ appController.user_data.getString("nickname")+"&activity_id="+currentMessage.getJSONObject("message_data").get("id").toString();
                    System.out.println(appLinkUrl);
                    bundle.putString("url", appLinkUrl);
                    appController.openActivity(activity, WebViewActivity.class, bundle);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            coupon_failed_validation_reason = itemView.findViewById(R.id.coupon_failed_validation_reason);

        }

        @Override
        public void onViewRecycled() throws Exception {
            super.onViewRecycled();
        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);
            // The server's reason is shown after a fixed label.
            String reason = currentMessage.getJSONObject("message_data").getString("reason");
            reason = "失败原因："+reason;

            coupon_failed_validation_reason.setText(reason);

        }


    }


    /**
     * The red and pink variants differ only by layout, chosen in getTypeOfItem from
     * message_data.type.
     */
    public class RedProductCouponMessage extends FriendProductCouponMessage {
        RedProductCouponMessage(View itemView) {
            super(itemView);
        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);
        }
    }

    public class PinkProductCouponMessage extends FriendProductCouponMessage {
        PinkProductCouponMessage(View itemView) {
            super(itemView);
        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);
        }
    }

    public class FriendProductCouponMessage extends MessageItem {

        private TextView coupon_description;
        private TextView coupon_name;
        private TextView coupon_typeName;
        private TextView coupon_priceCondition;
        private TextView coupon_discount;
        private TextView coupon_beginDate_endDate;

        FriendProductCouponMessage(View itemView) {
            super(itemView);
            coupon_name = itemView.findViewById(R.id.coupon_name);
            coupon_description = itemView.findViewById(R.id.coupon_description);
            coupon_typeName = itemView.findViewById(R.id.coupon_typeName);
            coupon_priceCondition = itemView.findViewById(R.id.coupon_priceCondition);
            coupon_discount = itemView.findViewById(R.id.coupon_discount);
            coupon_beginDate_endDate = itemView.findViewById(R.id.coupon_beginDate_endDate);

            View view = itemView.findViewById(R.id.chat_message_card);
            // Tapping claims the coupon by posting its id. The card becomes unclickable right
            // after the request is issued, and both callbacks make it clickable again. Success
            // shows a fixed confirmation toast and failure shows the server's msg.
            view.setOnClickListener(v -> {
                try {
                    JSONObject message_data = messages.get(getAdapterPosition()).getJSONObject("message_data");

                    JSONObject postParams = new JSONObject().put("couponId", message_data.opt("id"));

                    appController.postJsonTokenUserAction("https://api.example/serve/product/coupon/record/getCoupon", postParams, status -> {

                        v.setClickable(true);

                        if (status.succes) {

                            Toast.makeText(activity,"优惠券领取成功，可前往【我的】-【优惠券】中查看及使用",Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(activity, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                            System.out.println(status.data);
                        }

                    }, error -> {
                        error.printStackTrace();
                        v.setClickable(true);
                    });

                    v.setClickable(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        }

        @Override
        public void onViewRecycled() throws Exception {
            super.onViewRecycled();
        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);
            JSONObject couponData = currentMessage.getJSONObject("message_data");

            coupon_name.setText(couponData.optString("name"));

            coupon_description.setText(couponData.optString("description"));

            coupon_typeName.setText(couponData.optString("typeName"));

            coupon_priceCondition.setText(couponData.optString("priceCondition"));

            // correctPrice formats the discount, and the begin and end dates are joined with a
            // hyphen as received.
            coupon_discount.setText(appController.correctPrice(couponData.optString("discount")));

            coupon_beginDate_endDate.setText(couponData.optString("beginDate")+"-"+ couponData.optString("endDate"));

        }

    }

    public class FriendCrmReviewMessage extends MessageItem {

        private TextView crm_nickname;
        private FlexboxLayout tagsFlexLayout;
        private TextView avgScore;
        private TextView crm_description;
        private TextView rankingRateText;
        private RatingBar avgScoreRatingsBar;
        private TextView orderCount;
        private TextView crm_comment_rate;
        private TextView crm_serve_rate;
        private TextView crm_reply_rate;
        private View crm_comment_rate_bar;
        private View crm_serve_rate_bar;
        private View crm_reply_rate_bar;

        FriendCrmReviewMessage(View itemView) {
            super(itemView);
            crm_nickname = itemView.findViewById(R.id.crm_nickname);

            tagsFlexLayout = itemView.findViewById(R.id.crmTagsFlexLayout);
            avgScore = itemView.findViewById(R.id.avgScore);
            crm_description = itemView.findViewById(R.id.crm_description);
            rankingRateText = itemView.findViewById(R.id.rankingRateText);
            avgScoreRatingsBar = itemView.findViewById(R.id.avgScore_rating_bar);
            orderCount = itemView.findViewById(R.id.orderCount);

            crm_comment_rate = itemView.findViewById(R.id.crm_comment_rate);
            crm_reply_rate = itemView.findViewById(R.id.crm_reply_rate);
            crm_serve_rate = itemView.findViewById(R.id.crm_serve_rate);
            crm_comment_rate_bar = itemView.findViewById(R.id.crm_comment_rate_bar);
            crm_reply_rate_bar = itemView.findViewById(R.id.crm_reply_rate_bar);
            crm_serve_rate_bar = itemView.findViewById(R.id.crm_serve_rate_bar);

            View view = itemView.findViewById(R.id.chat_message_card);
            // Opens the evaluation screen for the sender, only when sender_type is crm.
            view.setOnClickListener(v -> {
                try {

                    JSONObject message_data = messages.get(getAdapterPosition());

                    String sender_type = message_data.getString("sender_type");

                    if(sender_type.equals("crm")){
                        Bundle bundle = new Bundle();
                        bundle.putString("uid",message_data.getString("sender_uid"));
                        appController.openActivity(activity, CustomerServiceEvaluationActivity.class, bundle);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        }

        @Override
        public void onViewRecycled() throws Exception {
            super.onViewRecycled();
        }

        /**
         * Scales a bar to a percentage of 150 dp: a rate of 80 gives 0.8 × 150 dp. A rate above
         * 100 makes the bar longer than that.
         */
        BiConsumer<View, Integer> setBarWidth = (view, rate) -> {
            int max = appController.returnPixelFromDPI(150);
            double percent = rate / 100.0;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = (int) (percent * max);
            view.setLayoutParams(params);
        };

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);

            JSONObject crm = currentMessage.getJSONObject("message_data");

            crm_nickname.setText(crm.optString("cussNickname"));

            JSONArray tags = crm.getJSONArray("tags");

            // Tag views are rebuilt on each bind. At most three show, coloured yellow, orange and
            // purple by position.
            tagsFlexLayout.removeAllViews();

            if (tags.length() > 0) {
                for (int i = 0; i < tags.length() && i < 3; i++) {
                    TextView tagTextView = (TextView) inflater.inflate(R.layout.title_text_view, tagsFlexLayout, false);
                    tagTextView.setTextSize(11);
                    tagTextView.setText(tags.getString(i));

                    if(i==0) {
                        tagTextView.setBackgroundResource(R.drawable.cus_tag_yellow_background);
                    }
                    else if(i==1){
                        tagTextView.setBackgroundResource(R.drawable.cus_tag_orange_background);
                    }
                    else if(i==2){
                        tagTextView.setBackgroundResource(R.drawable.cus_tag_purple_background);
                    }

                    tagsFlexLayout.addView(tagTextView);
                }
            }

            crm_description.setText(crm.optString("description"));

            rankingRateText.setText(crm.optString("rankingRateText"));

            double scorer = crm.getDouble("avgScore");

            // One decimal place: 4.66 shows as 4.7, while the rating bar gets the unrounded value.
            avgScore.setText(new DecimalFormat("#.#").format(scorer));

            avgScoreRatingsBar.setRating((float) scorer);

            orderCount.setText(crm.opt("orderCount").toString());

            crm_comment_rate.setText(crm.opt("commentRate").toString() + "%");

            setBarWidth.accept(crm_comment_rate_bar, crm.optInt("commentRate"));

            crm_reply_rate.setText(crm.opt("replyRate").toString() + "%");

            setBarWidth.accept(crm_reply_rate_bar, crm.optInt("replyRate"));

            // The serve rate label is server text, while its bar still uses the numeric serveRate.
            crm_serve_rate.setText(crm.optString("serveRateText"));

            setBarWidth.accept(crm_serve_rate_bar, crm.optInt("serveRate"));

        }

    }

    //friend crm request review message
    public class FriendCrmRequestReviewMessage extends MessageItem {

        FriendCrmRequestReviewMessage(View itemView) {
            super(itemView);

            View view = itemView.findViewById(R.id.chat_message_card);
            // Opens the review web page for this customer-service sender. Its parameters are the
            // user id, the message id, the sender id, the URL-encoded avatar and nickname from
            // user_data, and AppController.token. A missing user_data key throws and nothing
            // opens.
            view.setOnClickListener(v -> {
                try {

                    JSONObject message_data = messages.get(getAdapterPosition());

                    String crm_id = message_data.getString("sender_uid");

                    JSONObject crm_data = message_data.getJSONObject("user_data");

                    String crmAvatar = crm_data.getString("heading");
                    String crmNickname = crm_data.getString("nickname");

                    String appLinkUrl = "https://app.example/app-web/crm-review?jzUserId="+uid+"&messageId="+message_data.getString("message_id")+"&cussImuid="+crm_id+"&crmAvatar="+ URLEncoder.encode(crmAvatar,"UTF-8")+"&crmNickname="+URLEncoder.encode(crmNickname,"UTF-8")+"&token="+ token;

                    Bundle bundle = new Bundle();

                    bundle.putString("url", appLinkUrl);
                    bundle.putBoolean("show_top_part",true);
                    bundle.putString("static_top_part_title","发表评价");
                    appController.openActivity(activity, WebViewActivity.class, bundle);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        }

    }

    public class FriendVaccineServiceProgress extends MessageItem {
        private TextView vaccine_service_status_text;
        private ImageView pay_success_item_img;
        private TextView pay_success_item_name;
        private TextView pay_sucess_pay_amount;
        private LinearLayout verification_items_layout;

        FriendVaccineServiceProgress(View itemView) {
            super(itemView);
            vaccine_service_status_text = itemView.findViewById(R.id.vaccine_service_status_text);
            pay_success_item_img = itemView.findViewById(R.id.pay_success_item_img);
            pay_success_item_name = itemView.findViewById(R.id.pay_success_item_name);
            pay_sucess_pay_amount = itemView.findViewById(R.id.pay_success_pay_amount_server_num);

            verification_items_layout = itemView.findViewById(R.id.verification_items);

            // The company contact entry is wired once, at creation.
            itemView.findViewById(R.id.verification_item_message_company).setOnClickListener(v->{
                appController.tryMessagingCompany(activity,v);
            });

        }

        @Override
        public void onViewRecycled() throws Exception {
            super.onViewRecycled();
            // Verification rows are added on each bind and removed here when the holder is
            // recycled.
            verification_items_layout.removeAllViews();
        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);

            JSONObject paySuccessMessageData = currentMessage.getJSONObject("message_data");

            System.out.println(paySuccessMessageData);

            pay_success_item_name.setText(paySuccessMessageData.getString("item_name"));

            appController.imageLoader.downloadCustomURL(paySuccessMessageData.getString("item_img"), pay_success_item_img);

            String pay_amount = paySuccessMessageData.optString("item_price_info");
            pay_sucess_pay_amount.setText(pay_amount);

            System.out.println(paySuccessMessageData);

            // hightlight_index marks the open step shown at full strength; other open steps are
            // dimmed.
            addVerificationsItems(paySuccessMessageData.getJSONArray("verification_items"), paySuccessMessageData.getInt("hightlight_index"));

        }

        private TextView setTextOnTextView(View view, int resId, String str, int color) {
            TextView textView = view.findViewById(resId);
            textView.setTextColor(color);
            textView.setText(str);
            textView.setVisibility(View.VISIBLE);
            return textView;
        }

        /**
         * Adds one row per verification step and sets the card header from the statuses. Status 0
         * or 2 is an open step, blue and dimmed unless highlighted. Status 1 is a finished step
         * with a blue link and gray text, and anything else is all gray. Any open step makes the
         * header read in progress in blue; otherwise it reads completed in red. Organisation ids
         * are gathered for one group lookup at the end.
         */
        private void addVerificationsItems(JSONArray verification_items, int hightlight_index) throws Exception {

            boolean hightlight_index_found = false;

            List<Pair<View,Integer>> viewHashMap = new ArrayList<>();

            for (int i = 0; i < verification_items.length(); i++) {

                JSONObject currentItem = verification_items.getJSONObject(i);

                // Inflated without a parent, so the root's XML layout params are ignored; explicit
                // ones are given at addView.
                View child = inflater.inflate(R.layout.pay_progress_message_verification_item, null);

                int status = currentItem.getInt("status");

                int linkColor;
                int titleColor;
                int detailsColor;

                if (status == 0 || status == 2) {

                    linkColor = colorBlue;
                    titleColor = colorBlue;
                    detailsColor = colorGray;

                    if (hightlight_index != i) {
                        child.findViewById(R.id.verification_item_details_layout).setAlpha(0.4f);
                    }

                    hightlight_index_found = true;

                }
                else if (status == 1) {

                    linkColor = colorBlue;
                    titleColor = colorLightGray_grayer;
                    detailsColor = colorLightGray_grayer;

                }
                else{

                    linkColor = colorGray;
                    titleColor = colorLightGray_grayer;
                    detailsColor = colorLightGray_grayer;

                }

                //title
                setTextOnTextView(child, R.id.verification_item_title, currentItem.optString("title"), titleColor);

                // Tracks how much taller or shorter the row is than its base: 15 dp up or down
                // each for the organisation name and the appointment date.
                int heightModifier = 0;

                //org_name
                if (currentItem.opt("organization_name") != null && (currentItem.opt("organization_name") instanceof String)) {
                    setTextOnTextView(child, R.id.verification_item_org_name, "接种医院：" + currentItem.optString("organization_name"), detailsColor).setVisibility(View.VISIBLE);
                    heightModifier += appController.returnPixelFromDPI(15);
                } else {
                    child.findViewById(R.id.verification_item_org_name).setVisibility(View.GONE);
                    heightModifier -= appController.returnPixelFromDPI(15);
                }

                //default str
                TextView default_str = setTextOnTextView(child, R.id.verification_item_default_str, "接种时间供参考，具体以接种机构给您的时间为准。", colorLightGray_grayer);

                //customer care
                View verification_item_customer_care = child.findViewById(R.id.verification_item_customer_care);
                // Pairs the row's customer-care view with its organisation id. The view stays
                // invisible until the group lookup shows or hides it.
                viewHashMap.add(new Pair<View,Integer>(verification_item_customer_care,Integer.parseInt(currentItem.opt("organization_id").toString())));
                verification_item_customer_care.setVisibility(View.INVISIBLE);

                //appointment date
                if (currentItem.opt("appointment_date") != null && (currentItem.opt("appointment_date") instanceof String)) {

                    setTextOnTextView(child, R.id.verification_item_appointment_date, "接种时间：" + currentItem.optString("appointment_date"), detailsColor).setVisibility(View.VISIBLE);

                    //default_str visible
                    default_str.setVisibility(View.VISIBLE);

                    heightModifier += appController.returnPixelFromDPI(15);

                } else {
                    setTextOnTextView(child, R.id.verification_item_appointment_date, "接种时间：请联系客服做接种预约", detailsColor);

                    //default_str gone as well
                    default_str.setVisibility(View.GONE);
                    heightModifier -= appController.returnPixelFromDPI(15);
                }

                //num
                TextView num = setTextOnTextView(child, R.id.verification_item_num, Integer.toString(i + 2), colorAccent);

                //num background

                if (linkColor == colorBlue) {
                    // The step label set above is i + 2, so the first item shows 2. Only the blue
                    // link colour gets the blue circle, comparing the colours as ints.
                    num.setBackgroundResource(R.drawable.blue_background_13_dp);
                } else {
                    num.setBackgroundResource(R.drawable.light_gray_background_cornered_13_dp);
                }

                //dashed lines
                View dashed_line = child.findViewById(R.id.verification_item_num_line);

                // The dashed line height is 85 dp plus the modifier: with both lines present it is
                // 115 dp, and with both missing 55 dp. With one of each the modifier is 0 and the
                // layout's own height stays.
                if (heightModifier != 0) {
                    //every time a view changes its length we are adding or subtracting 15 pixels
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dashed_line.getLayoutParams();
                    layoutParams.height = heightModifier + appController.returnPixelFromDPI(85);
                    dashed_line.setLayoutParams(layoutParams);
                }

                //setAlpha for details
                if (status != 1 && (hightlight_index != i)) {
                    // Finished steps keep full alpha; any other step is dimmed unless it is the
                    // highlighted one.
                    num.setAlpha(0.4f);
                    dashed_line.setAlpha(0.4f);
                }

                // The last step has no line leading to a following one.
                if (i < verification_items.length() - 1) {
                    dashed_line.setVisibility(View.VISIBLE);
                    dashed_line.setBackgroundColor(linkColor);
                } else {
                    dashed_line.setVisibility(View.GONE);
                }

                verification_items_layout.addView(child, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            }

            if(hightlight_index_found){
                vaccine_service_status_text.setText("进行中");
                vaccine_service_status_text.setTextColor(colorBlue);
            }
            else{
                vaccine_service_status_text.setText("已完成");
                vaccine_service_status_text.setTextColor(colorRed);
            }

            //get groups
            if(viewHashMap.size() > 0){
                getGroupConversationsForView(viewHashMap);
            }

        }


    }

    //pay success message
    public class FriendPaySuccessMessage extends MessageItem {
        private TextView pay_success_order_date;
        private ImageView pay_success_item_img;
        private TextView pay_success_item_name;
        private TextView pay_sucess_pay_amount;
        private TextView pay_success_order_no;
        private TextView pay_success_skus;
        private View open_web_action_btn;

        FriendPaySuccessMessage(View itemView) {
            super(itemView);
            pay_success_order_date = itemView.findViewById(R.id.pay_success_order_date);
            pay_success_item_img = itemView.findViewById(R.id.pay_success_item_img);
            pay_success_item_name = itemView.findViewById(R.id.pay_success_item_name);
            pay_sucess_pay_amount = itemView.findViewById(R.id.pay_success_pay_amount_server_num);
            pay_success_order_no = itemView.findViewById(R.id.pay_success_order_no);
            pay_success_skus = itemView.findViewById(R.id.pay_success_skus);

            open_web_action_btn = itemView.findViewById(R.id.open_web_action_btn);
            // Opens the check-in page, choosing the health exam page when healthExam is true, with
            // source and order_no appended.
            open_web_action_btn.setOnClickListener(v -> {
                try {
                    JSONObject paySucess = currentMessage.getJSONObject("message_data");

                    String url = (paySucess.optBoolean("healthExam",false)) ? "https://app.example/vaccine-services-web/exam/check-in-step-01" : "https://app.example/vaccine-services-web/check-in-step-01";

                    url += "?source="+paySucess.optString("source");
                    url += "&orderNo="+paySucess.optString("order_no");

                    Bundle params = new Bundle();
                    params.putString("url", url);
                    appController.openActivity(activity, WebViewActivity.class, params);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        }

        @Override
        public void onViewRecycled() throws Exception {
            super.onViewRecycled();
        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);
            JSONObject paySuccessMessageData = currentMessage.getJSONObject("message_data");

            pay_success_item_name.setText(paySuccessMessageData.getString("item_name"));

            pay_success_order_no.setText("订单编号 ："+paySuccessMessageData.get("order_no").toString());

            pay_success_order_date.setText("下单时间 ："+paySuccessMessageData.get("order_date").toString());

            if(paySuccessMessageData.has("skus")) {
                pay_success_skus.setText(paySuccessMessageData.optString("skus"));
                pay_success_skus.setVisibility(View.VISIBLE);
            }
            else{
                pay_success_skus.setVisibility(View.GONE);
            }

            appController.imageLoader.downloadCustomURL(paySuccessMessageData.getString("item_img"), pay_success_item_img);

            // Shows the unit price times the quantity as text, for example 99 x 2.
            String pay_amount  = paySuccessMessageData.get("item_unit_price")+" x "+paySuccessMessageData.opt("quantity");

            pay_sucess_pay_amount.setText(pay_amount);

            // The action is enabled only for a non-zero source. A missing or zero source dims it
            // to 0.3 and makes it unclickable. optInt also parses numeric strings, so a source of
            // "3" as text enables it.
            if(paySuccessMessageData.opt("source") != null && paySuccessMessageData.optInt("source", 0) != 0){
                open_web_action_btn.setAlpha(1);
                open_web_action_btn.setClickable(true);
            }
            else{
                open_web_action_btn.setAlpha(0.3f);
                open_web_action_btn.setClickable(false);
            }

        }

    }

    public class FriendVaccineRegistrationSuccessMessage extends MessageItem {

        private final ImageView pay_success_item_img;
        private final TextView pay_success_item_name;
        private final TextView pay_sucess_pay_amount;
        private final TextView pay_success_server_num;

        private final TextView pay_success_skus;
        private final TextView pay_success_order_no;
        private final View open_web_action_btn;
        private final LinearLayout pay_success_user_info_layout;

        FriendVaccineRegistrationSuccessMessage(View itemView) {
            super(itemView);

            pay_success_item_img = itemView.findViewById(R.id.pay_success_item_img);
            pay_success_item_name = itemView.findViewById(R.id.pay_success_item_name);
            pay_sucess_pay_amount = itemView.findViewById(R.id.pay_success_pay_amount);
            pay_success_server_num = itemView.findViewById(R.id.pay_success_server_num);

            pay_success_skus = itemView.findViewById(R.id.pay_success_skus);
            pay_success_order_no = itemView.findViewById(R.id.pay_success_order_no);

            pay_success_user_info_layout = itemView.findViewById(R.id.pay_success_user_info_layout);

            open_web_action_btn = itemView.findViewById(R.id.open_web_action_btn);
            // Same check-in link rule as FriendPaySuccessMessage.
            open_web_action_btn.setOnClickListener(v -> {
                try {
                    JSONObject paySucess = currentMessage.getJSONObject("message_data");

                    String url = (paySucess.optBoolean("healthExam",false)) ? "https://app.example/vaccine-services-web/exam/check-in-step-01" : "https://app.example/vaccine-services-web/check-in-step-01";

                    url += "?source="+paySucess.optString("source");
                    url += "&orderNo="+paySucess.optString("order_no");

                    Bundle params = new Bundle();
                    params.putString("url", url);
                    appController.openActivity(activity, WebViewActivity.class, params);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);
            JSONObject paySuccessMessageData = currentMessage.getJSONObject("message_data");

            pay_success_item_name.setText(paySuccessMessageData.getString("item_name"));

            if(paySuccessMessageData.has("skus")) {
                pay_success_skus.setText(paySuccessMessageData.optString("skus"));
                pay_success_skus.setVisibility(View.VISIBLE);
            }
            else{
                pay_success_skus.setVisibility(View.GONE);
            }

            appController.imageLoader.downloadCustomURL(paySuccessMessageData.getString("item_img"), pay_success_item_img);

            String order_no = "订单编号 ："+paySuccessMessageData.get("order_no").toString();
            pay_success_order_no.setText(order_no);

            String pay_amount  = "合计: "+paySuccessMessageData.get("pay_amount");
            pay_sucess_pay_amount.setText(pay_amount);

            String server_num  = "数量: "+paySuccessMessageData.opt("quantity");
            pay_success_server_num.setText(server_num);

            // Person rows are cleared and rebuilt on each bind, one per personInfos entry, showing
            // name, gender, ID number, birthday, phone and city with fixed labels.
            pay_success_user_info_layout.removeAllViews();

            JSONArray personInfos = paySuccessMessageData.getJSONArray("personInfos");

            for(int i=0;i< personInfos.length();i++){
                JSONObject current = personInfos.getJSONObject(i);
                View personInfoSucess = inflater.inflate(R.layout.vaccination_pay_success_user_info_item,pay_success_user_info_layout,false);

                appController.setTextOnTextView(personInfoSucess,R.id.pay_success_user_info_name,"姓名 : "+current.optString("name"));
                appController.setTextOnTextView(personInfoSucess,R.id.pay_success_user_info_gender,"性别 : "+current.optString("gender"));
                appController.setTextOnTextView(personInfoSucess,R.id.pay_success_user_info_idCard,"证件号 : "+current.optString("idCard"));
                appController.setTextOnTextView(personInfoSucess,R.id.pay_success_user_info_birthday,"生日 : "+current.optString("birthday"));
                appController.setTextOnTextView(personInfoSucess,R.id.pay_success_user_info_mobile,"电话 : "+current.optString("mobile"));
                appController.setTextOnTextView(personInfoSucess,R.id.pay_success_user_info_appointArea,"预约城市 : "+current.optString("appointArea"));

                pay_success_user_info_layout.addView(personInfoSucess);

            }

            // Same enabling rule as FriendPaySuccessMessage: only a non-zero source makes the
            // action clickable.
            if(paySuccessMessageData.opt("source") != null && paySuccessMessageData.optInt("source", 0) != 0){
                open_web_action_btn.setAlpha(1);
                open_web_action_btn.setClickable(true);
            }
            else{
                open_web_action_btn.setAlpha(0.3f);
                open_web_action_btn.setClickable(false);
            }

        }

    }



    private class FriendBotTextMessage extends BotMessage {
        private final TextView chat_message_text;

        FriendBotTextMessage(View itemView) {
            super(itemView);
            chat_message_text = itemView.findViewById(R.id.chat_message_text);
            // Long press copies the bot text, as for plain text bubbles.
            chat_message_text.setOnLongClickListener(v -> {

                final String copied_message = chat_message_text.getText().toString();
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Message Text", copied_message);
                clipboard.setPrimaryClip(clip);

                Toast toast = Toast.makeText(activity.getApplicationContext(), "复制", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                return true;
            });
        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);
            // Bot text is nested in message_data, unlike plain TEXT messages.
            chat_message_text.setText(currentMessage.getJSONObject("message_data").getString("message_text"));
        }

    }

    private class FriendBotQuestionListMessage extends MessageItem {
        private final TextView question_title;
        private final LinearLayout questions_list_layout;

        FriendBotQuestionListMessage(View itemView) {
            super(itemView);

            question_title = itemView.findViewById(R.id.question_title);
            questions_list_layout = itemView.findViewById(R.id.questions_list_layout);

        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);

            JSONObject message_data = currentMessage.getJSONObject("message_data");

            question_title.setText(message_data.optString("title"));

            JSONArray questions = message_data.getJSONArray("questions");

            questions_list_layout.removeAllViews();

            int padding = appController.returnPixelFromDPI(3.0f);

            int drawablePadding = appController.returnPixelFromDPI(10);

            // Each question is shown numbered from 1, but a tap sends the plain question text.
            // Taps send only when the other side is the chat_bot uid. The tapped view is passed as
            // the send button, so it cannot be tapped again until the send finishes.
            for(int i=0;i<questions.length();i++){

                String question = questions.getString(i);
                String numbered_question = (i+1)+". "+question;

                TextView question_view = new TextView(activity);
                question_view.setTextSize(15);
                question_view.setTextColor(colorGray);
                question_view.setText(numbered_question);
                question_view.setPadding(0,padding,0,padding);

                question_view.setCompoundDrawablePadding(drawablePadding);
                question_view.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_arrow_right_gray_18,0);

                question_view.setOnClickListener(v->{
                    if(!friend_uid.equals("chat_bot")) return;
                    try {
                        sendTextMessage(null, question, question_view, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                questions_list_layout.addView(question_view);

            }

        }

        @Override
        public void onViewRecycled() throws Exception {
            super.onViewRecycled();
            // Rows are removed so a reused holder starts empty.
            questions_list_layout.removeAllViews();
        }

    }

    /**
     * Adds a thumbs-up and thumbs-down feedback row to bot messages. In layouts without that row
     * all three fields are null, onBindView returns early and no feedback listener exists.
     */
    private abstract class BotMessage extends MessageItem {

        final View bot_message_feedback_layout;
        final TextView bot_message_feedback_thumbs_up;
        final TextView bot_message_feedback_thumbs_down;

        BotMessage(View itemView) {
            super(itemView);

            bot_message_feedback_layout = itemView.findViewById(R.id.bot_message_feedback_layout);

            if(bot_message_feedback_layout==null){
                bot_message_feedback_thumbs_up = null;
                bot_message_feedback_thumbs_down = null;
            }
            else{

                bot_message_feedback_thumbs_up = bot_message_feedback_layout.findViewById(R.id.bot_message_feedback_thumbs_up);
                bot_message_feedback_thumbs_up.setOnClickListener(v->{
                    submitBotFeedback(BotMessageFeedback.THUMBS_UP);
                });

                bot_message_feedback_thumbs_down = bot_message_feedback_layout.findViewById(R.id.bot_message_feedback_thumbs_down);
                bot_message_feedback_thumbs_down.setOnClickListener(v->{
                    submitBotFeedback(BotMessageFeedback.THUMBS_DOWN);
                });


            }

        }

        /**
         * At most one icon is selected. NONE, or any other value, shows both icons as default.
         */
        private void setMessageFeedbackViews(BotMessageFeedback botMessageFeedback) {

            if(botMessageFeedback == BotMessageFeedback.THUMBS_UP){
                bot_message_feedback_thumbs_up.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_icon_good_selected, 0);
                bot_message_feedback_thumbs_down.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_icon_bad_default, 0);
            }
            else if (botMessageFeedback == BotMessageFeedback.THUMBS_DOWN){
                bot_message_feedback_thumbs_up.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_icon_good_default, 0);
                bot_message_feedback_thumbs_down.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_icon_bad_selected, 0);
            }
            else{
                bot_message_feedback_thumbs_up.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_icon_good_default, 0);
                bot_message_feedback_thumbs_down.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_icon_bad_default, 0);
            }

        }

        /**
         * Updates the icons first and dims the row while the request runs, then restores full
         * alpha. On success the new value is stored in message_data so later binds show it; on
         * failure the old value's icons come back. message_feedback must already hold an enum
         * name, otherwise valueOf throws and nothing is sent.
         */
        private void submitBotFeedback(BotMessageFeedback newFeedback) {

            try {

                bot_message_feedback_layout.setAlpha(0.3f);

                JSONObject _messageData = currentMessage.getJSONObject("message_data");

                BotMessageFeedback oldBotMessageFeedback = BotMessageFeedback.valueOf(_messageData.getString("message_feedback"));

                setMessageFeedbackViews(newFeedback);

                JSONObject postParams = new JSONObject()
                        .put("conversation_id", conversation_id)
                        .put("message_id", currentMessage.getString("message_id"))
                        .put("message_feedback", newFeedback.name());

                appController.postUidUserAction("/conversation/submit_bot_message_feedback", postParams, status -> {

                    bot_message_feedback_layout.setAlpha(1f);

                    if (status.succes) {
                        _messageData.put("message_feedback",newFeedback.name());
                    } else {
                        setMessageFeedbackViews(oldBotMessageFeedback);
                    }

                }, error -> {
                    error.printStackTrace();
                    bot_message_feedback_layout.setAlpha(1f);
                    setMessageFeedbackViews(oldBotMessageFeedback);
                });

            }catch (Exception e){
                e.printStackTrace();
            }

        }

        @Override
        public void onBindView(JSONObject message, int position) throws Exception {
            super.onBindView(message, position);

            if(bot_message_feedback_layout==null){
                return;
            }

            JSONObject _messageData = message.getJSONObject("message_data");

            // A bot message without message_feedback shows no feedback row.
            if(_messageData.has("message_feedback")){

                bot_message_feedback_layout.setVisibility(View.VISIBLE);

                BotMessageFeedback botMessageFeedback = BotMessageFeedback.valueOf(_messageData.getString("message_feedback"));

                setMessageFeedbackViews(botMessageFeedback);

            }
            else{
                bot_message_feedback_layout.setVisibility(View.GONE);
            }

        }

    }

    private class BotFullQuestionListMessage extends MessageItem {
        private final FlexboxLayout question_heading_list_linear_layout;
        private final LinearLayout questions_list_layout;
        private TextView selectedQuestionHeading;

        BotFullQuestionListMessage(View itemView) {
            super(itemView);

            View chat_message_card = itemView.findViewById(R.id.chat_message_card);

            question_heading_list_linear_layout = chat_message_card.findViewById(R.id.question_heading_list_linear_layout);

            questions_list_layout = chat_message_card.findViewById(R.id.questions_list_layout);

        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);

            JSONObject message_data = currentMessage.getJSONObject("message_data");

            JSONArray questions = message_data.getJSONArray("full_questions");

            question_heading_list_linear_layout.removeAllViews();
            questions_list_layout.removeAllViews();

            int side_padding = appController.returnPixelFromDPI(8);
            int topAndBottom_padding = appController.returnPixelFromDPI(4);

            // One tab per entry in full_questions. Each tab's listener keeps its own question
            // array and title.
            for(int j=0;j< questions.length();j++) {

                JSONObject currentQuestion = questions.getJSONObject(j);

                String tab_title = currentQuestion.getString("tab_title");

                JSONArray question_heading_list = currentQuestion.getJSONArray("questions");

                TextView question_heading_text_view = new TextView(activity);

                question_heading_text_view.setText(tab_title);
                question_heading_text_view.setTextSize(13);
                question_heading_text_view.setTypeface(Typeface.DEFAULT);
                question_heading_text_view.setTextColor(colorGray);
                question_heading_text_view.setPadding(side_padding + topAndBottom_padding, topAndBottom_padding, side_padding + topAndBottom_padding, topAndBottom_padding);
                question_heading_text_view.setBackgroundResource(R.drawable.white_background_12_gray_outline);

                FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMarginEnd(side_padding);
                layoutParams.bottomMargin = topAndBottom_padding;
                question_heading_list_linear_layout.addView(question_heading_text_view, layoutParams);

                // Selecting a tab resets the previous tab's style, highlights this one and
                // rebuilds the question list beneath it.
                question_heading_text_view.setOnClickListener(v -> {
                    try {

                        questions_list_layout.removeAllViews();

                        if(selectedQuestionHeading!=null){
                            selectedQuestionHeading.setTypeface(Typeface.DEFAULT);
                            selectedQuestionHeading.setBackgroundResource(R.drawable.white_background_12_gray_outline);
                        }

                        selectedQuestionHeading = question_heading_text_view;

                        selectedQuestionHeading.setTypeface(Typeface.DEFAULT_BOLD);
                        selectedQuestionHeading.setBackgroundResource(R.drawable.light_purple_gray_background_12_blue_outline);

                        for (int i = 0; i < question_heading_list.length(); i++) {

                            String question = question_heading_list.getString(i);
                            String numbered_question = (i + 1) + ". " + question;

                            TextView question_view = new TextView(activity);

                            question_view.setTextSize(14);
                            question_view.setTextColor(colorGray);
                            question_view.setText(numbered_question);
                            question_view.setPadding(0, topAndBottom_padding, 0, topAndBottom_padding);
                            question_view.setCompoundDrawablePadding(side_padding);
                            question_view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right_gray_16, 0);

                            // Sends only in the chat_bot conversation, passing the row as the send
                            // button so it is disabled during the send.
                            question_view.setOnClickListener(vq -> {
                                if(!friend_uid.equals("chat_bot")) return;
                                try {
                                    sendTextMessage(null, question, question_view, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            });

                            questions_list_layout.addView(question_view);



                        }

                        // Five or more questions add a see-more entry that opens
                        // BotFullQuestionViewer for this tab title. A question chosen there is
                        // sent with no button to disable.
                        if(question_heading_list.length() >= 5){
                            TextView see_more_view = new TextView(activity);
                            see_more_view.setTextColor(colorLightGray_grayer);
                            see_more_view.setTextSize(13);
                            see_more_view.setText("查看更多");
                            see_more_view.setPadding(side_padding, topAndBottom_padding, side_padding, topAndBottom_padding);
                            see_more_view.setCompoundDrawablePadding(appController.returnPixelFromDPI(6));
                            see_more_view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_icon_more_small, 0);
                            see_more_view.setOnClickListener(see_more->{

                                try {
                                    BotFullQuestionViewer.show(activity, activity.findViewById(R.id.rootLayout), tab_title, question->{
                                        try {
                                            sendTextMessage(null, question, null, null);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            });

                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
                            questions_list_layout.addView(see_more_view,layoutParams2);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

            }

            // Clicks the first tab, so a freshly bound message always shows a question list.
            if(question_heading_list_linear_layout.getChildCount() > 0){
                question_heading_list_linear_layout.getChildAt(0).callOnClick();
            }


        }

        @Override
        public void onViewRecycled() throws Exception {
            super.onViewRecycled();
            // Clearing selectedQuestionHeading stops the next tab click from restyling a view that
            // has been removed.
            selectedQuestionHeading = null;
            question_heading_list_linear_layout.removeAllViews();
            questions_list_layout.removeAllViews();
        }

    }

    private class DefaultBotMessage extends BotFullQuestionListMessage {
        private final TextView info_array_text;

        DefaultBotMessage(View itemView) {
            super(itemView);
            info_array_text = itemView.findViewById(R.id.info_array_text);

            // Asks the server for a human agent for this conversation, only in the chat_bot
            // conversation. The text is disabled and dimmed once the request goes out. Failure or
            // error enables it again, while success leaves it disabled until the next bind.
            info_array_text.setOnClickListener(v->{
                try {

                    if(!friend_uid.equals("chat_bot")) return;

                    appController.postUidUserAction("/conversation/request_real_crm",new JSONObject().put("conversation_id",conversation_id), status -> {
                        if(!status.succes){
                            info_array_text.setClickable(true);
                            info_array_text.setAlpha(1);
                        }
                    }, error -> {
                        info_array_text.setClickable(true);
                        info_array_text.setAlpha(1);
                        error.printStackTrace();
                    });

                    info_array_text.setClickable(false);
                    info_array_text.setAlpha(0.3f);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            });

        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);

            JSONObject message_data = currentMessage.getJSONObject("message_data");
            JSONArray info_array = message_data.getJSONArray("info_array");
            setInfoMessageText(info_array_text, info_array);
            // Re-enabled on every bind because the holder may come from a finished request.
            info_array_text.setClickable(true);
            info_array_text.setAlpha(1);

        }

    }

    private class BotProductListMessage extends BotMessage {
        private final LinearLayout product_list_linear_layout;
        private final TextView product_list_title;
        private final View product_list_view_more;

        BotProductListMessage(View itemView) {
            super(itemView);
            product_list_linear_layout = itemView.findViewById(R.id.product_list_layout);
            product_list_title = itemView.findViewById(R.id.product_list_title);
            product_list_view_more = itemView.findViewById(R.id.product_list_view_more);
            // View more opens BotChatVaccineListActivity with message_data.getFullDataParams as a
            // JSON string.
            product_list_view_more.setOnClickListener(viewMore->{
                try {

                    Bundle params = new Bundle();
                    params.putString("data",messages.get(getAdapterPosition()).getJSONObject("message_data").getJSONObject("getFullDataParams").toString());
                    appController.openActivity(activity, BotChatVaccineListActivity.class, params);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);
            JSONObject message_data = currentMessage.getJSONObject("message_data");

            product_list_title.setText(message_data.getString("title"));

            product_list_linear_layout.removeAllViews();
            JSONArray products = message_data.getJSONArray("products");
            int face_dimen = appController.returnPixelFromDPI(40);

            // Product rows are rebuilt on each bind. Each opens the vaccine detail by
            // productMirrorId, with the sender uid as crm_id.
            for (int i = 0; i < products.length(); i++) {
                View productItemView = inflater.inflate(R.layout.product_suggestion_item, product_list_linear_layout, false);
                JSONObject product_data = products.getJSONObject(i);
                appController.setTextOnTextView(productItemView, R.id.product_name, product_data.getString("productName"));
                appController.setTextOnTextView(productItemView, R.id.product_description, product_data.getString("productMirrorName"));

                appController.imageLoader.downloadCustomURL(product_data.optString("coverImage"), (ImageView) productItemView.findViewById(R.id.product_face), face_dimen, face_dimen);

                // payPrice goes through correctPrice before the currency sign is added.
                appController.setTextOnTextView(productItemView, R.id.product_pay_price, "¥" + appController.correctPrice(product_data.opt("payPrice")));
                productItemView.setOnClickListener(v -> {

                    try {
                        Bundle bundle = new Bundle();
                        String crm_id = messages.get(getAdapterPosition()).getString("sender_uid");
                        bundle.putString("crm_id", crm_id);

                        bundle.putInt("productMirrorId", product_data.getInt("productMirrorId"));
                        appController.openActivity(activity, VaccineProductDetailsActivity.class, bundle);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                });

                product_list_linear_layout.addView(productItemView);

            }

        }

    }

    private class BotRequestProductListMessage extends MessageItem {

        private final TextView select_province_view;
        private final TextView select_vaccine_category_view;
        private final TextView urgent_vaccination_status;
        private final TextView non_urgent_vaccination_status;
        private final View recommend_btn;
        /**
         * 0 means no urgency chosen, 1 urgent and 2 not urgent; the value is sent as
         * vaccineUrgencyStatus.
         */
        private int vaccineUrgencyStatus = 0;
        private JSONObject selectedCity;
        private JSONObject selectedVaccineCategory;

        BotRequestProductListMessage(View itemView) {
            super(itemView);

            View card = itemView.findViewById(R.id.chat_message_card);
            select_province_view = card.findViewById(R.id.select_province_view);
            select_province_view.setOnClickListener(v->{

                // The chosen city is kept on this holder and shown in blue.
                new CitySelectorView(activity,activity.findViewById(R.id.rootLayout), city->{
                    selectedCity=city;
                    select_province_view.setText(city.optString("name"));
                    select_province_view.setTextColor(appController.colorBlue);
                });

            });

            select_vaccine_category_view = card.findViewById(R.id.select_vaccine_category_view);

            select_vaccine_category_view.setOnClickListener(v->{
                try {
                    VaccineCategorySelectorView.show(activity,activity.findViewById(R.id.rootLayout), category->{
                        selectedVaccineCategory=category;
                        select_vaccine_category_view.setText(category.optString("name"));
                        select_vaccine_category_view.setTextColor(appController.colorBlue);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            urgent_vaccination_status = card.findViewById(R.id.urgent_vaccination_status);
            non_urgent_vaccination_status = card.findViewById(R.id.non_urgent_vaccination_status);

            // The two urgency options act like radio buttons that can also be cleared. Tapping
            // urgent sets 1 and clears the other icon, tapping it again returns to 0, and tapping
            // not urgent afterwards sets 2.
            urgent_vaccination_status.setOnClickListener(v->{

                non_urgent_vaccination_status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_choose_default,0,0,0);

                if(vaccineUrgencyStatus==1){
                    vaccineUrgencyStatus=0;
                    urgent_vaccination_status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_choose_default,0,0,0);
                }
                else{
                    vaccineUrgencyStatus=1;
                    urgent_vaccination_status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_choose_selected,0,0,0);
                }

            });
            non_urgent_vaccination_status.setOnClickListener(v->{

                urgent_vaccination_status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_choose_default,0,0,0);

                if(vaccineUrgencyStatus==2){
                    vaccineUrgencyStatus=0;
                    non_urgent_vaccination_status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_choose_default,0,0,0);
                }
                else{
                    vaccineUrgencyStatus=2;
                    non_urgent_vaccination_status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_choose_selected,0,0,0);
                }

            });

            recommend_btn = card.findViewById(R.id.recommend_btn);
            recommend_btn.setOnClickListener(v->{
                // Submits only in the chat_bot conversation, and only after a city and a vaccine
                // category are chosen; otherwise a toast names the missing choice.
                if(!friend_uid.equals("chat_bot")) return;
                try {

                    if(selectedCity == null){
                        Toast.makeText(activity,R.string.please_select_province_city,Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(selectedVaccineCategory == null){
                        Toast.makeText(activity,R.string.please_select_vaccine_category,Toast.LENGTH_LONG).show();
                        return;
                    }

                    JSONObject postParams = new JSONObject()
                            .put("uid", uid)
                            .put("conversation_id", conversation_id)
                            .put("vaccineCategoryId", selectedVaccineCategory.get("id"))
                            .put("vaccineCategoryName", selectedVaccineCategory.getString("name"))
                            .put("areaId", selectedCity.get("id"))
                            .put("areaName", selectedCity.get("name"))
                            .put("vaccineUrgencyStatus", vaccineUrgencyStatus);

                    appController.postUidUserAction("/chatbot/submit_user_product_list", postParams, status -> {

                        if(!status.succes){
                            v.setClickable(true);
                            v.setAlpha(1);
                        }

                    }, error -> {
                        error.printStackTrace();
                        v.setClickable(true);
                        v.setAlpha(1);
                    });

                    // The button stays disabled after a successful submit; only failure or error
                    // enables it again.
                    v.setClickable(false);
                    v.setAlpha(0.3f);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);

            // Form state lives on the holder, so every bind starts from a blank form. Choices are
            // lost when the row scrolls away and is bound again.
            selectedCity = null;

            selectedVaccineCategory = null;

            vaccineUrgencyStatus = 0;

            urgent_vaccination_status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_choose_default,0,0,0);
            non_urgent_vaccination_status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_choose_default,0,0,0);

            select_province_view.setText(R.string.please_select_province_city);
            select_vaccine_category_view.setText(R.string.please_select_vaccine_category);

            select_province_view.setTextColor(colorGray);
            select_vaccine_category_view.setTextColor(colorGray);

            recommend_btn.setClickable(true);
            recommend_btn.setAlpha(1);

        }

    }

    private class ProductSuggestionListMessage extends MessageItem {
        LinearLayout suggestions_list;
        private final TextView header;
        private final TextView footer;

        public ProductSuggestionListMessage(View itemView) {
            super(itemView);

            suggestions_list = itemView.findViewById(R.id.product_suggestion_list_layout);
            header = itemView.findViewById(R.id.suggestion_header);
            footer = itemView.findViewById(R.id.suggestion_footer);

        }

        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);

            // Rows are rebuilt from message_data on every bind.
            suggestions_list.removeAllViews();

            JSONObject message_data = currentMessage.getJSONObject("message_data");

            footer.setText(message_data.getString("footerText"));

            header.setText(message_data.getString("headText"));

            JSONArray products = message_data.getJSONArray("imShowProductInfos");

            int face_dimen = appController.returnPixelFromDPI(40);

            for (int i = 0; i < products.length(); i++) {

                View productItemView = inflater.inflate(R.layout.product_suggestion_item, suggestions_list, false);

                JSONObject product_data = products.getJSONObject(i);

                appController.setTextOnTextView(productItemView, R.id.product_name, product_data.getString("text"));
                appController.setTextOnTextView(productItemView, R.id.product_description, product_data.getString("productName"));

                appController.imageLoader.downloadCustomURL(product_data.optString("productImgUrl"), (ImageView) productItemView.findViewById(R.id.product_face), face_dimen, face_dimen);

                // amount goes through correctPrice before the currency sign is added.
                appController.setTextOnTextView(productItemView, R.id.product_pay_price, "¥" + appController.correctPrice(product_data.opt("amount")));

                productItemView.setOnClickListener(v -> {

                    try {
                        Bundle bundle = new Bundle();
                        String crm_id = messages.get(getAdapterPosition()).getString("sender_uid");
                        bundle.putString("crm_id", crm_id);

                        // productType 7 opens the vaccine detail by productMirrorId. Otherwise id
                        // is used: type 6 opens the doctor detail and any other type the general
                        // product page.
                        int productType = product_data.optInt("productType");

                        if(productType==7){
                            bundle.putInt("productMirrorId", product_data.getInt("productMirrorId"));
                            appController.openActivity(activity, VaccineProductDetailsActivity.class, bundle);
                        }
                        else {
                            bundle.putInt("productId", product_data.getInt("id"));
                            Class<?> targetClass = (productType == 6) ? DoctorProductDetail.class : ProductDetailsActivity.class;
                            appController.openActivity(activity, targetClass, bundle);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                });

                suggestions_list.addView(productItemView);

            }

        }

    }

    private class RefundInfoImageMessage extends MessageItem {
        private final ImageView chat_message_image;
        /**
         * 220 dp in pixels, the width the image height is scaled against.
         */
        private final int imageViewWidth = appController.returnPixelFromDPI(220);

        RefundInfoImageMessage(View itemView) {
            super(itemView);

            chat_message_image = itemView.findViewById(R.id.chat_message_image);

            // Opens the slide show with this single image URL, without saving to a folder.
            chat_message_image.setOnClickListener(v->{
                try {

                    JSONObject message_data = currentMessage.getJSONObject("message_data");
                    String image_url = message_data.optString("image_url");
                    JSONArray image_array = new JSONArray().put(new JSONObject().put("url",image_url));

                    Bundle params = new Bundle();
                    params.putString("title","");
                    params.putInt("index",0);
                    params.putBoolean("no_transition",true);
                    params.putBoolean("saveInFolder",false);
                    params.putBoolean("user", false);
                    params.putString("json", image_array.toString());
                    params.putBoolean("has_url",true);

                    Intent intent = new Intent(activity, ImageSlideShowActivity.class);
                    intent.putExtras(params);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.enter, R.anim.exit);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            });

            // Sends a fixed refund request text in this conversation, disabling the button while
            // it is sent.
            itemView.findViewById(R.id.refund_text_msg_btn).setOnClickListener(v->{
                try {
                    sendTextMessage(null,"联系客服退款",v,null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        }


        @Override
        public void onBindView(JSONObject currentMessage, int position) throws Exception {
            super.onBindView(currentMessage, position);

            JSONObject message_data = currentMessage.getJSONObject("message_data");

            ViewGroup.LayoutParams params = chat_message_image.getLayoutParams();
            int width = message_data.getInt("image_width");
            int height = message_data.getInt("image_height");
            // Keeps the image's aspect ratio at 220 dp wide, using integer arithmetic. Example: at
            // 660 px wide, a 1080 × 1920 image gives 1173 px. A zero image_width throws
            // ArithmeticException, which onBindViewHolder catches.
            params.height = imageViewWidth * height / width;
            chat_message_image.setLayoutParams(params);

            appController.imageLoader.downloadCustomURL(message_data.optString("image_url"), chat_message_image);

        }

    }

    /**
     * The names are sent as message_feedback and parsed back with valueOf, so renaming a constant
     * stops stored values from parsing.
     */
    private enum BotMessageFeedback{
        NONE,THUMBS_DOWN,THUMBS_UP
    }

}
