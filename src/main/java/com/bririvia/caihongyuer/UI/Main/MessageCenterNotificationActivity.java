/*
 * Shows the user's push messages in a pull-to-refresh list. Tapping a row opens the screen its
 * content points at, and a swiped row can be deleted on the server. refreshData asks the
 * AppController for page 1 and installs a new MessageCenterRecyclerAdapter. That adapter's
 * JSONArray is the shared state read by binding, by row clicks and by delete. A row's delete
 * button closes the swipe, waits 500 ms, then calls delete with the row's adapter position, and
 * delete removes the message locally only after the server confirms. The empty-results view is
 * toggled by the adapter constructor and by delete.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import com.daimajia.swipe.SwipeLayout;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Product.ProductDetailsActivity;
import com.bririvia.caihongyuer.UI.Product.ShoppingCategoryPageActivity;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.UI.Social.ImagePostContentActivity;
import com.bririvia.caihongyuer.UI.Social.VideoPostContentActivity;
import com.bririvia.caihongyuer.UI.User.UserCouponActivity;
import com.bririvia.caihongyuer.Utility.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageCenterNotificationActivity extends AppCompatActivity {
    private AppController appController;
    /**
     * Placeholder shown when there are no messages. It is hidden at the start of each refresh and
     * shown again by the adapter constructor or by delete once nothing is left.
     */
    private View no_results_found_ui;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_message_center_notification);
        // An exception while wiring views, such as a null view from findViewById, is logged and
        // closes the screen through onBackPressed.
        try {
            this.appController = (AppController) getApplication();
            findViewById(R.id.back).setOnClickListener(view -> onBackPressed());
            this.no_results_found_ui = findViewById(R.id.no_results_found_ui);
            this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
            this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // Pull-to-refresh reruns the same request, and both callbacks in refreshData stop the
            // spinner.
            this.swipeRefreshLayout.setOnRefreshListener(() -> refreshData());
            refreshData();
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-out animation pair after super.onBackPressed, so it applies to the
        // finishing transition.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Requests page 1 with pageSize 100, so at most the first 100 messages are listed. Each
     * success builds a fresh adapter from data.dataList rather than updating the old one. The
     * getJSONObject and getJSONArray lookups throw JSONException if the response lacks that path.
     */
    private void refreshData() {
        try {
            // Hidden up front; the new adapter's constructor shows it again if the list comes back
            // empty.
            this.no_results_found_ui.setVisibility(View.GONE);
            this.appController.getTokenUserAction("https://test-api.backend.example/common/message/userAppPushMessage/list", new JSONObject().put("pageNum", 1).put("pageSize", 100), apiResultStatus -> {
                // Stops the pull-to-refresh spinner whether the server accepted the request or
                // not.
                this.swipeRefreshLayout.setRefreshing(false);
                System.out.println(apiResultStatus.data);
                if (apiResultStatus.succes) {
                    // A delete already in flight keeps a reference to the adapter it started with,
                    // so it edits that adapter, not this new one.
                    this.recyclerView.setAdapter(new MessageCenterRecyclerAdapter(apiResultStatus.data.getJSONObject("data").getJSONArray("dataList")));
                    return;
                }
                System.out.println(apiResultStatus.data);
                // Server-side failures are shown using the response's msg field.
                Toast.makeText(this, apiResultStatus.data.optString("msg"), Toast.LENGTH_LONG).show();
            }, error -> {
                this.swipeRefreshLayout.setRefreshing(false);
                error.printStackTrace();
                // Only report the failure when there is nothing shown yet
                if (this.recyclerView.getAdapter() == null) {
                    this.appController.onUniversalError(error, null);
                }
            });
        } catch (Exception e) {
            // A failure building or sending the request is only logged; the current list stays on
            // screen.
            e.printStackTrace();
        }
    }

    /**
     * Deletes the message at adapter position i on the server, then removes it from the adapter's
     * array. The JSONObject is captured before the request, so the right message is removed even
     * if positions shift during the round trip. A position of -1, from a row that is no longer
     * bound, makes getJSONObject throw; that is caught and logged, and nothing is sent.
     */
    private void delete(int i) {
        try {
            MessageCenterRecyclerAdapter messageCenterRecyclerAdapter = (MessageCenterRecyclerAdapter) this.recyclerView.getAdapter();
            JSONObject message = messageCenterRecyclerAdapter.messageCenterItems.getJSONObject(i);
            // Only the message's id is sent to the server.
            this.appController.postJsonTokenUserAction("https://test-api.backend.example/common/message/userAppPushMessage/delete", new JSONObject().put("id", message.opt("id")), apiResultStatus -> {
                if (apiResultStatus.succes) {
                    // Removing from the array and then notifying for the same index keeps the data
                    // and the RecyclerView in step. The empty view appears once the last message
                    // is gone.
                    // The message is looked up again, since other deletes may have shifted it.
                    int index = -1;
                    // The == test finds this exact JSONObject instance, not an equal-looking one.
                    // Example: if an earlier delete removed position 0 while this one waited, a
                    // message first at position 3 is now found at 2.
                    for (int k = 0; k < messageCenterRecyclerAdapter.messageCenterItems.length(); k++) {
                        if (messageCenterRecyclerAdapter.messageCenterItems.opt(k) == message) {
                            index = k;
                        }
                    }
                    // A message that is no longer in the array is skipped, so the same row is
                    // never removed twice.
                    if (index >= 0) {
                        messageCenterRecyclerAdapter.messageCenterItems.remove(index);
                        messageCenterRecyclerAdapter.notifyItemRemoved(index);
                    }
                    if (messageCenterRecyclerAdapter.messageCenterItems.length() == 0) {
                        this.no_results_found_ui.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                System.out.println(apiResultStatus.data);
                Toast.makeText(this, apiResultStatus.data.optString("msg"), Toast.LENGTH_LONG).show();
            }, error -> {
                error.printStackTrace();
                // Network errors are always reported here, whereas refreshData stays quiet when a
                // list is already showing.
                this.appController.onUniversalError(error, null);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter over the raw JSONArray from the server. The activity's delete edits
     * messageCenterItems directly and then notifies this adapter, so the row count always comes
     * straight from the array.
     */
    class MessageCenterRecyclerAdapter extends RecyclerView.Adapter<MessageCenterRecyclerAdapter.Item> {
        JSONArray messageCenterItems;

        public MessageCenterRecyclerAdapter(JSONArray messageCenterItems) {
            this.messageCenterItems = messageCenterItems;
            // The constructor doubles as the empty-state check for each refresh: zero messages
            // shows the placeholder, and any other count hides it.
            MessageCenterNotificationActivity.this.no_results_found_ui.setVisibility(messageCenterItems.length() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public Item onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new Item(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.message_center_notifications_recycler_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(Item item, int i) {
            try {
                JSONObject message = this.messageCenterItems.getJSONObject(i);
                item.message_center_time.setText(message.optString("createDate"));
                JSONObject content = message.getJSONObject("content");
                item.message_center_title.setText(content.optString("title"));
                item.message_center_subtitle.setText(content.optString("subtitle"));
                // Visibility is set in both branches because view holders are recycled; otherwise
                // a subtitle hidden for an earlier row would stay hidden.
                if (item.message_center_subtitle.getText().length() == 0) {
                    item.message_center_subtitle.setVisibility(View.GONE);
                } else {
                    item.message_center_subtitle.setVisibility(View.VISIBLE);
                }
                // The last item has no separator line
                item.bottomLine.setVisibility(i + 1 == this.messageCenterItems.length() ? View.INVISIBLE : View.VISIBLE);
                // optInt gives 0 for a missing savetype, so only an explicit 1 picks the first
                // icon; every other value gets the second.
                if (content.optInt("savetype") == 1) {
                    item.message_center_pic.setImageResource(R.drawable.message_center_notifications_small);
                } else {
                    item.message_center_pic.setImageResource(R.drawable.message_center_notification_small_other);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return this.messageCenterItems.length();
        }

        /**
         * Holds a row's views and wires its two click targets. getAdapterPosition is read when the
         * click happens rather than at bind time, so clicks follow the row after insertions or
         * removals.
         */
        public class Item extends RecyclerView.ViewHolder {
            private ImageView message_center_pic;
            private TextView message_center_subtitle;
            private TextView message_center_time;
            private TextView message_center_title;
            private View bottomLine;

            public Item(View view) {
                super(view);
                this.message_center_pic = (ImageView) view.findViewById(R.id.msg_center_pic);
                this.message_center_title = (TextView) view.findViewById(R.id.msg_center_title);
                this.message_center_subtitle = (TextView) view.findViewById(R.id.msg_center_subtitle);
                this.message_center_time = (TextView) view.findViewById(R.id.msg_center_time);
                this.bottomLine = view.findViewById(R.id.bottomLine);
                view.findViewById(R.id.item_view).setOnClickListener(clickedView -> {
                    try {
                        // getAdapterPosition returns -1 for a detached row; getJSONObject then
                        // throws, the catch logs it, and nothing opens.
                        JSONObject content = MessageCenterRecyclerAdapter.this.messageCenterItems.getJSONObject(getAdapterPosition()).getJSONObject("content");
                        // jump_type selects the screen the notification opens
                        int jumpType = content.getInt("jump_type");
                        Intent intent;
                        Bundle bundle = null;
                        // Category page: type1 is a comma-separated list whose first entry becomes
                        // content1. content2 is type2 when present, otherwise the whole type1
                        // string. Example: type1 "12,34" with no type2 gives content1 "12" and
                        // content2 "12,34".
                        if (jumpType == 1) {
                            String type1 = content.getString("type1");
                            String type2 = content.optString("type2");
                            String[] split = type1.split("[,]");
                            JSONObject categoryData = new JSONObject().put("name", content.optString("typetitle")).put("content1", split[0]);
                            if (type2 != null && !type2.isEmpty()) {
                                categoryData.put("content2", type2);
                            } else {
                                categoryData.put("content2", type1);
                            }
                            bundle = new Bundle();
                            bundle.putString("data", categoryData.toString());
                            intent = new Intent(MessageCenterNotificationActivity.this.appController, ShoppingCategoryPageActivity.class);
                        } else if (jumpType == 2) {
                            bundle = new Bundle();
                            // Going through toString accepts product_id as either a number or a
                            // string. A non-integer value throws NumberFormatException, and a
                            // missing one gives null and a NullPointerException; both are caught
                            // below, so nothing opens.
                            bundle.putInt("productId", Integer.parseInt(content.opt("product_id").toString()));
                            intent = new Intent(MessageCenterNotificationActivity.this.appController, ProductDetailsActivity.class);
                        } else if (jumpType == 3) {
                            bundle = new Bundle();
                            bundle.putString("url", content.optString("producturl"));
                            bundle.putBoolean("show_top_part", false);
                            intent = new Intent(MessageCenterNotificationActivity.this.appController, WebViewActivity.class);
                        } else if (jumpType == 4) {
                            bundle = new Bundle();
                            bundle.putString("url", content.optString("url"));
                            bundle.putBoolean("show_top_part", true);
                            intent = new Intent(MessageCenterNotificationActivity.this.appController, WebViewActivity.class);
                        } else if (jumpType == 5) {
                            bundle = new Bundle();
                            bundle.putInt("open_tab", 2);
                            intent = new Intent(MessageCenterNotificationActivity.this.appController, UserCouponActivity.class);
                        } else if (jumpType == 6) {
                            // Type 6 reads the id from a nested data object and passes it on as a
                            // string.
                            JSONObject wikiData = content.getJSONObject("data");
                            bundle = new Bundle();
                            bundle.putString("id", wikiData.opt("id").toString());
                            intent = new Intent(MessageCenterNotificationActivity.this.appController, AppWikiPlayer.class);
                        } else if (jumpType == 7) {
                            JSONObject postData = content.getJSONObject("data");
                            Class<?> cls;
                            // Within type 7, a data.type of 1 opens the image post by its id. Any
                            // other type passes the whole post JSON to the video screen with
                            // subscribed set to false.
                            if (postData.getInt("type") == 1) {
                                cls = ImagePostContentActivity.class;
                                bundle = new Bundle();
                                bundle.putString("cid", postData.get("id").toString());
                            } else {
                                cls = VideoPostContentActivity.class;
                                bundle = new Bundle();
                                bundle.putString("post", postData.toString());
                                bundle.putBoolean("subscribed", false);
                            }
                            intent = new Intent(MessageCenterNotificationActivity.this.appController, cls);
                        } else {
                            // Unknown jump types leave intent null, and the tap does nothing.
                            intent = null;
                        }
                        if (intent != null) {
                            // Each handled type creates a bundle, so a pushid present in the
                            // content is attached to whichever screen is launched.
                            if (bundle != null) {
                                if (content.has("pushid")) {
                                    bundle.putString("pushid", content.optString("pushid"));
                                }
                                intent.putExtras(bundle);
                            }
                            MessageCenterNotificationActivity.this.startActivity(intent);
                            MessageCenterNotificationActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // The cast requires the item layout's root view to be a SwipeLayout.
                SwipeLayout swipeLayout = (SwipeLayout) view;
                view.findViewById(R.id.delete).setOnClickListener(clickedView -> {
                    swipeLayout.close();
                    // Delete after the swipe layout has closed
                    new Handler().postDelayed(() -> MessageCenterNotificationActivity.this.delete(getAdapterPosition()), 500L);
                });
            }
        }
    }
}
