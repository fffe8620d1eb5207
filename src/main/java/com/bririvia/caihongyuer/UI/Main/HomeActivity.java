/*
 * Runs the home screen: a ViewPager whose pages are built lazily by onCreatePageView, and a bottom
 * navigation bar whose clicks switch pages and whose badges show the counts in
 * notification_tab_amount. The login state is captured in onCreate and fixes the page set: five
 * pages when logged in, two otherwise. onResume compares that snapshot with the current state and
 * restarts the activity when they differ. While resumed, the activity hooks push-register
 * callbacks, so an incoming message either refreshes the unread badge or shows a timed pop-up
 * banner with a scrolling preview that opens ChatActivity. onCreate also starts the APK update
 * check, which keeps its download state in one stored "last_download_version" record, and, for
 * logged-in users, the privacy-policy and device-info requests.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.CardView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Conversation.ChatActivity;
import com.bririvia.caihongyuer.UI.SharedViews.SimpleDialog;
import com.bririvia.caihongyuer.UI.SharedViews.ViewPagerAdapter;
import com.bririvia.caihongyuer.UI.SharedViews.ViewPagerItem;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.ImageLoader;
import com.bririvia.caihongyuer.Utility.PayBottomSheet;
import com.bririvia.caihongyuer.Utility.PushReceiver;
import com.bririvia.caihongyuer.Utility.UpdateService;

import bririvia.xinqing.caihongyuer.wxapi.WXEntryActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {

    /**
     * Page objects stay null until the adapter builds their page. homeMainPage is null-checked by
     * back handling and location callbacks, and homeConversationPage being null decides whether
     * this activity polls the conversation list itself.
     */
    private HomeMainPageNew homeMainPage;
    private HomeConversationPage homeConversationPage;
    private UgcHomeContentPage ugcHomeContentPage;
    private ViewPagerAdapter viewPagerAdapter;
    private ViewPager viewPager;
    private TextView home_messages_tab_new_nott_text, home_channel_tab_new_nott_text, home_profile_tab_new_nott_text, home_content_tab_new_nott_text, home_shopping_tab_new_nott_text;
    /**
     * Badge card and count text for each tab. setNotificationForTabIndex shows or hides the card
     * and writes the count; the messages pair comes from the separate messages tab view, not from
     * the bottom bar.
     */
    private CardView home_messages_tab_new_nott_card, home_channel_tab_new_nott_card, home_profile_tab_new_nott_card, home_content_tab_new_nott_card, home_shopping_tab_new_nott_card;

    /**
     * Holds one badge count per pager index: five slots when logged in, two when logged out. Every
     * index written into it must be below its length, so indices 2 to 4 only fit the logged-in
     * array.
     */
    private int[] notification_tab_amount;

    private AppController appController;
    /**
     * Login state as it was when onCreate built the pager. onResume and
     * checkForLastUnReadConversation read this snapshot rather than the live flag.
     */
    private boolean initial__userHasLogin;
    private View new_message_pop_up_view;
    /**
     * The single running scroll animation of the pop-up preview text. It is cancelled and nulled
     * before every new scroll, on banner click and in onStop, so at most one animation drives the
     * scroll view.
     */
    private ObjectAnimator pop_up_last_message_scroll_animator;
    /**
     * Request code that onActivityResult matches to refresh the UGC content page after a
     * successful result.
     */
    public static int CREATE_POST = 10;
    /**
     * Works as a generation token for the pop-up: each show stamps the current time, and each
     * dismissal resets it to 0. Delayed callbacks compare it with the value they captured, so
     * timers left over from an earlier pop-up do nothing.
     */
    long new_message_pop_up_view_time = 0;

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (viewPagerAdapter != null) {
                // Forwards the pause to the pages the adapter holds.
                viewPagerAdapter.onPause();
            }

            if (appController.userHasLogin) {

                // When the conversation page exists, updateConversationList is left as it is; it
                // is cleared only when this activity installed its own poller in onResume.
                if (homeConversationPage == null) {
                    appController.pushNotificationRegister.updateConversationList = null;
                }

                appController.pushNotificationRegister.onHomeActivityNewMessage = null;
            } else {
                appController.pushNotificationRegister.updateConversationList = null;
                appController.pushNotificationRegister.onHomeActivityNewMessage = null;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Server version code remembered when the download button asks for storage permission.
     * onRequestPermissionsResult consumes it and then clears it.
     */
    private Integer serverVersion = null;

    @Override
    public void onResume() {
        super.onResume();
        if (initial__userHasLogin == appController.userHasLogin) {
            try {
                if (viewPagerAdapter != null) viewPagerAdapter.onResume();

                if (AppController.userHasLogin) {
                    // Without a conversation page, this activity computes the messages badge
                    // itself. The direct call refreshes the count now instead of waiting for the
                    // next push.
                    if (homeConversationPage == null) {
                        appController.pushNotificationRegister.updateConversationList = this::tryCheckingForNewMessages;
                        tryCheckingForNewMessages();
                    }

                    appController.pushNotificationRegister.onHomeActivityNewMessage = this::onNewMessage;

                    // The home pop-up views are only started once a token is present.
                    if (AppController.token != null) {
                        HomeInitialStartCoupons.startShowingHomePagesPopUpViews(this, appController);
                    }

                    appController.refreshUserData(null, this);
                } else {
                    appController.pushNotificationRegister.updateConversationList = null;
                    appController.pushNotificationRegister.onHomeActivityNewMessage = null;
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        } else {
            appController.openActivity(this, HomeActivity.class);
            finishAffinity();
        }
        // Runs in both branches above, so with a null uid WXEntryActivity is opened even if
        // HomeActivity was just reopened.
        if (AppController.uid == null) {
            appController.openActivity(this, WXEntryActivity.class);
            finishAffinity();
        }
    }

    /**
     * Fetches the conversation's notification info for the pushed conversation_id. The banner
     * appears only when the server reports at least one new message and the conversation is not
     * muted.
     */
    private void onNewMessage(final JSONObject dataToSend) {
        try {
            appController.postUidUserAction("/conversation/get_new_message_notification_info", new JSONObject().put("conversation_id", dataToSend.optString("conversation_id")), status -> {
                final JSONObject serverResponseRequested = status.data.getJSONObject("data");
                if (serverResponseRequested.getInt("new_messages") > 0 && !serverResponseRequested.getBoolean("muted")) {
                    showNewMessagePopUpView(serverResponseRequested);
                }
            }, Throwable::printStackTrace);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the ChatActivity payload from a server conversation object, fills the banner, and
     * starts its scroll and auto-hide timers. It needs conversation_id and type. Private chats
     * also need last_sent_text, friend_uid and friend_type; group chats need group_id,
     * last_sent_text and on_screen_names. A missing key throws JSONException to the caller.
     */
    private void showNewMessagePopUpView(final JSONObject dataToSend) throws Exception {
        final JSONObject data_to_send_for_chat = new JSONObject().put("conversation_id", dataToSend.getString("conversation_id")).put("type", dataToSend.getString("type"));

        if (dataToSend.has("chat_terminated")) {
            data_to_send_for_chat.put("chat_terminated", dataToSend.getBoolean("chat_terminated"));
        }
        final String last_sent_text;
        final String userOrGroup_name;
        // Only the exact type "private" is handled as a one-to-one chat; every other type takes
        // the group branch.
        final boolean isPrivate = dataToSend.getString("type").equals("private");
        data_to_send_for_chat.put("isPrivate", isPrivate);
        if (isPrivate) {
            last_sent_text = dataToSend.getString("last_sent_text");

            data_to_send_for_chat.put("friend_uid", dataToSend.getString("friend_uid"));
            data_to_send_for_chat.put("friend_type", dataToSend.getString("friend_type"));

            if (dataToSend.has("user_data")) {
                // The friend's name comes from user_data.nickname, falls back to the R.string.user
                // text, and uses app name plus team when user_data is absent and friend_uid is
                // "admin".
                data_to_send_for_chat.put("friend_name", dataToSend.getJSONObject("user_data").has("nickname") ? dataToSend.getJSONObject("user_data").getString("nickname") : appController.getString(R.string.user));
            } else {
                if (dataToSend.getString("friend_uid").equals("admin")) {
                    data_to_send_for_chat.put("friend_name", appController.getString(R.string.app_name) + " " + appController.getString(R.string.team));
                } else {
                    data_to_send_for_chat.put("friend_name", appController.getString(R.string.user));
                }
            }

            userOrGroup_name = data_to_send_for_chat.getString("friend_name");
        } else {
            data_to_send_for_chat.put("group_id", dataToSend.getString("group_id"));
            if (dataToSend.has("mention_user_data")) {
                // A mention uses a fixed marker followed by the mentioning user's nickname.
                // Otherwise the sender name, or "User", is joined with " : ", so sender Ann with
                // text "hi" gives "Ann : hi".
                last_sent_text = "[有人@我]" + dataToSend.getJSONObject("mention_user_data").getString("nickname") + ": " + dataToSend.getString("last_sent_text");
            } else {
                last_sent_text = (dataToSend.has("user_data") ? appController.getUserNameFromUserData(dataToSend.getJSONObject("user_data"), "User") : "User") + " : " + dataToSend.getString("last_sent_text");
            }

            // Missing group_data or group_name falls back to "Chat Group". profile_pic and
            // alert_info are copied only when present.
            if (dataToSend.has("group_data")) {
                data_to_send_for_chat.put("group_name", dataToSend.getJSONObject("group_data").has("group_name") ? dataToSend.getJSONObject("group_data").getString("group_name") : "Chat Group");
                if (dataToSend.getJSONObject("group_data").has("profile_pic")) {
                    data_to_send_for_chat.put("group_profile_pic", dataToSend.getJSONObject("group_data").getJSONObject("profile_pic"));
                }
                if (dataToSend.getJSONObject("group_data").has("alert_info")) {
                    data_to_send_for_chat.put("alert_info", dataToSend.getJSONObject("group_data").getJSONObject("alert_info"));
                }
            } else {
                data_to_send_for_chat.put("group_name", "Chat Group");
            }
            userOrGroup_name = data_to_send_for_chat.getString("group_name");
            data_to_send_for_chat.put("on_screen_names", dataToSend.getBoolean("on_screen_names"));
        }

        if (dataToSend.has("background_pic")) {
            data_to_send_for_chat.put("background_pic", dataToSend.getJSONObject("background_pic"));
        }

        // ChatActivity reads the whole payload as one JSON string under the "data" key.
        final Bundle bundle = new Bundle();
        bundle.putString("data", data_to_send_for_chat.toString());
        final Intent intent = new Intent(appController, ChatActivity.class).putExtras(bundle);

        // Stamps this pop-up's generation before any timer is scheduled, so the timers capture the
        // new value.
        new_message_pop_up_view_time = System.currentTimeMillis();
        // Clicking cancels the scroll and zeroes the token before hiding, so every pending timer
        // of this pop-up becomes a no-op, and then opens the chat.
        new_message_pop_up_view.findViewById(R.id.click_view).setOnClickListener(view -> {
            if (pop_up_last_message_scroll_animator != null) {
                pop_up_last_message_scroll_animator.cancel();
                pop_up_last_message_scroll_animator = null;
            }
            new_message_pop_up_view_time = 0;
            new_message_pop_up_view.setVisibility(View.GONE);
            appController.openActivity(HomeActivity.this, ChatActivity.class, bundle);
        });

        // Avatar source: private chats ask PushReceiver for a loader and picture; groups use
        // group_data.profile_pic with the app's image loader. Any other case leaves null, and the
        // placeholder is shown.
        final Pair<ImageLoader, JSONObject> image_loader_and_profile_pic;
        if (isPrivate) {
            image_loader_and_profile_pic = PushReceiver.getMessageNotificationIcon(appController, dataToSend);
        } else {
            if (dataToSend.has("group_data") && dataToSend.getJSONObject("group_data").has("profile_pic")) {
                image_loader_and_profile_pic = new Pair<>(appController.imageLoader, dataToSend.getJSONObject("group_data").getJSONObject("profile_pic"));
            } else {
                image_loader_and_profile_pic = null;
            }
        }

        appController.setTextOnTextView(new_message_pop_up_view, R.id.user_nickname, userOrGroup_name);
        final TextView chat_message_text = appController.setTextOnTextView(new_message_pop_up_view, R.id.chat_message_text, last_sent_text);
        final ImageView user_profile_pic = new_message_pop_up_view.findViewById(R.id.user_profile_pic);

        if (image_loader_and_profile_pic != null && image_loader_and_profile_pic.first != null && image_loader_and_profile_pic.second != null) {
            final JSONObject profile_pic = image_loader_and_profile_pic.second;
            final ImageLoader imageLoader = image_loader_and_profile_pic.first;

            // A picture object with a "url" key is fetched directly; any other object is handed to
            // the Picasso-based loader. Both are sized 24dp square.
            if (profile_pic.has("url")) {
                imageLoader.downloadCustomURL(profile_pic.getString("url"), user_profile_pic, appController.returnPixelFromDPI(24), appController.returnPixelFromDPI(24));
            } else {
                imageLoader.downloadImageUsingPicasso(user_profile_pic, profile_pic, appController.returnPixelFromDPI(24), appController.returnPixelFromDPI(24));
            }
        } else {
            user_profile_pic.setImageResource(R.drawable.image_placeholder);
        }

        new_message_pop_up_view.setVisibility(View.VISIBLE);
        // Stops a scroll still running from a previous pop-up before the view is reset to the
        // start for the new text.
        if (pop_up_last_message_scroll_animator != null) {
            pop_up_last_message_scroll_animator.cancel();
            pop_up_last_message_scroll_animator = null;
        }
        final HorizontalScrollView chat_message_text_scroll_view = new_message_pop_up_view.findViewById(R.id.chat_message_text_scroll_view);
        chat_message_text_scroll_view.scrollTo(0, 0);

        // Captured token for this pop-up. Example: pop-up A is shown at 1000 and pop-up B at 3000;
        // A's hide timer fires around 6300, sees 3000 instead of 1000, and leaves B visible.
        final long last_pop_up_view_time = new_message_pop_up_view_time;
        // The 300 ms delay gives layout time to measure both widths before they are compared.
        new Handler().postDelayed(() -> {
            if (new_message_pop_up_view_time == last_pop_up_view_time) {
                // Scrolls only text wider than its container, and does so twice: when the first
                // 4-second pass ends, it waits 300 ms and runs one more pass with no follow-up.
                if (chat_message_text.getWidth() > chat_message_text_scroll_view.getWidth()) {
                    scrollChatMessageTextScrollView(chat_message_text_scroll_view, chat_message_text, () -> {
                        if (new_message_pop_up_view_time == last_pop_up_view_time) {
                            new Handler().postDelayed(() -> scrollChatMessageTextScrollView(chat_message_text_scroll_view, chat_message_text, null), 300);
                        }
                    });
                }

                //5 seconds later disappear pop up view automatically
                new Handler().postDelayed(() -> {
                    // The hide timer is posted inside the 300 ms delay, so the banner goes away
                    // about 5.3 s after showing unless a newer pop-up or a click has changed the
                    // token.
                    if (new_message_pop_up_view_time == last_pop_up_view_time) {
                        new_message_pop_up_view_time = 0;
                        new_message_pop_up_view.setVisibility(View.GONE);
                    }
                }, 5000);
            }

        }, 300);

    }

    /**
     * Restarts the preview from the left and animates scrollX up to the text's full width over
     * 4000 ms. onFinished runs only at the end of this pass.
     */
    private void scrollChatMessageTextScrollView(final HorizontalScrollView chat_message_text_scroll_view, final TextView chat_message_text, final Runnable onFinished) {
        if (pop_up_last_message_scroll_animator != null) {
            pop_up_last_message_scroll_animator.cancel();
            pop_up_last_message_scroll_animator = null;
        }
        chat_message_text_scroll_view.scrollTo(0, 0);
        pop_up_last_message_scroll_animator = ObjectAnimator.ofInt(chat_message_text_scroll_view, "scrollX", chat_message_text.getWidth());
        pop_up_last_message_scroll_animator.setDuration(4000);
        if (onFinished != null) {
            // The listener is attached only for a pass that has a follow-up action.
            pop_up_last_message_scroll_animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(final Animator animator) {

                }

                @Override
                public void onAnimationEnd(final Animator animator) {
                    // Nulling the field means a later cancel no longer touches this finished
                    // animator. onFinished runs only while the banner is still visible.
                    if (pop_up_last_message_scroll_animator != null) {
                        pop_up_last_message_scroll_animator = null;
                    }
                    if (new_message_pop_up_view.getVisibility() == View.VISIBLE) {
                        onFinished.run();
                    }
                }

                @Override
                public void onAnimationCancel(final Animator animator) {

                }

                @Override
                public void onAnimationRepeat(final Animator animator) {

                }
            });
        }
        pop_up_last_message_scroll_animator.start();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (viewPagerAdapter != null) {
                // Lets the adapter release the pages it created.
                viewPagerAdapter.onDestroy();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_home);
        appController = (AppController) this.getApplication();

        viewPager = this.findViewById(R.id.viewPager);

        new_message_pop_up_view = this.findViewById(R.id.new_message_pop_up_view);

        final View homeBottomNavigation = this.findViewById(R.id.home_bottom_navigation);
        // The messages tab lives outside the bottom navigation view, so its badge views are looked
        // up from this view instead.
        final View homeMessagesTab = this.findViewById(R.id.home_messages_tab);

        ImageView home_profile_tab_icon, home_channel_tab_icon, home_content_tab_icon, home_shopping_tab_icon;
        TextView home_profile_tab_text, home_channel_tab_text, home_messages_tab_text, home_content_tab_text, home_shopping_tab_text;


        home_profile_tab_icon = homeBottomNavigation.findViewById(R.id.home_profile_tab_icon);
        home_channel_tab_icon = homeBottomNavigation.findViewById(R.id.home_channel_tab_icon);
        home_content_tab_icon = homeBottomNavigation.findViewById(R.id.home_content_tab_icon);
        home_shopping_tab_icon = homeBottomNavigation.findViewById(R.id.home_shopping_tab_icon);

        home_profile_tab_text = homeBottomNavigation.findViewById(R.id.home_profile_tab_text);
        home_channel_tab_text = homeBottomNavigation.findViewById(R.id.home_channel_tab_text);
        home_content_tab_text = homeBottomNavigation.findViewById(R.id.home_content_tab_text);
        home_shopping_tab_text = homeBottomNavigation.findViewById(R.id.home_shopping_tab_text);
        home_messages_tab_text = this.findViewById(R.id.home_messages_tab_text);

        home_channel_tab_new_nott_card = homeBottomNavigation.findViewById(R.id.home_channel_tab_new_nott_card);
        home_messages_tab_new_nott_card = homeMessagesTab.findViewById(R.id.home_messages_tab_new_nott_card);
        home_profile_tab_new_nott_card = homeBottomNavigation.findViewById(R.id.home_profile_tab_new_nott_card);
        home_channel_tab_new_nott_text = homeBottomNavigation.findViewById(R.id.home_channel_tab_new_nott_text);
        home_messages_tab_new_nott_text = homeMessagesTab.findViewById(R.id.home_messages_tab_new_nott_text);
        home_profile_tab_new_nott_text = homeBottomNavigation.findViewById(R.id.home_profile_tab_new_nott_text);
        home_content_tab_new_nott_card = homeBottomNavigation.findViewById(R.id.home_content_tab_new_nott_card);
        home_content_tab_new_nott_text = homeBottomNavigation.findViewById(R.id.home_content_tab_new_nott_text);

        // Tab-to-index mapping follows the layout array order: 0 home, 1 shopping, 2 messages, 3
        // content, 4 profile. Each click on the home tab also repeats the privacy-policy check.
        homeBottomNavigation.findViewById(R.id.home_channel_tab).setOnClickListener((View view) -> {
            viewPager.setCurrentItem(0, true);
            //应用内统计--首页
            appController.logUserEvent("", "home_bottom_menu_home_click", "", "");
            appController.onNewEvent("event20",null);

            checkIfShouldShowPrivacyPolicyChangesDialog();
        });

        homeBottomNavigation.findViewById(R.id.home_shopping_tab).setOnClickListener(view -> {
            viewPager.setCurrentItem(1, true);
            //应用内统计--商店
            appController.logUserEvent("", "home_bottom_menu_store_click", "", "");
            appController.onNewEvent("event21",null);
        });

        // Messages, content and profile need login because the logged-out pager has only indices 0
        // and 1.
        homeMessagesTab.setOnClickListener((View view) -> {
            if (AppController.userHasLogin) {
                viewPager.setCurrentItem(2, true);
                //应用内统计--消息
                appController.logUserEvent("", "home_bottom_menu_message_click", "", "");
                appController.onNewEvent("event22",null);
            } else {
                //未登录-跳到登录注册页面
                appController.openActivity(this, WXEntryActivity.class);

            }
        });

        homeBottomNavigation.findViewById(R.id.home_profile_tab).setOnClickListener((View view) -> {
            if (AppController.userHasLogin) {
                viewPager.setCurrentItem(4, true);
                //应用内统计--我的
                appController.logUserEvent("", "home_bottom_menu_my_click", "", "");
                appController.onNewEvent("event24",null);
            } else {
                //未登录-跳到登录注册页面
                appController.openActivity(this, WXEntryActivity.class);
            }
        });


        homeBottomNavigation.findViewById(R.id.home_content_tab).setOnClickListener((View view) -> {
            if (AppController.userHasLogin) {
                viewPager.setCurrentItem(3, true);
                //应用内统计--发现
                appController.logUserEvent("", "home_bottom_menu_discover_click", "", "");
                appController.onNewEvent("event23",null);
            } else {
                //未登录-跳到登录注册页面
                appController.openActivity(this, WXEntryActivity.class);
            }
        });

        final ViewPager.OnPageChangeListener page_change_listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Restores the messages badge from the stored count on every page selection,
                // including page 1. The length check keeps the two-slot logged-out array from
                // being indexed at 2.
                if (AppController.userHasLogin && notification_tab_amount.length >= 3) {
                    home_messages_tab_new_nott_card.setVisibility(notification_tab_amount[2] > 0 ? View.VISIBLE : View.INVISIBLE);
                }

                // Every tab is reset to gray and only the selected one is recolored blue. The
                // messages tab changes only its text color.
                home_channel_tab_icon.setImageDrawable(AppCompatResources.getDrawable(HomeActivity.this, R.drawable.ic_home_gray));
                home_channel_tab_text.setTextColor(AppController.colorGray);

                home_profile_tab_icon.setImageDrawable(AppCompatResources.getDrawable(HomeActivity.this, R.drawable.ic_profile_gray));
                home_profile_tab_text.setTextColor(AppController.colorGray);

                home_content_tab_icon.setImageDrawable(AppCompatResources.getDrawable(HomeActivity.this, R.drawable.ic_content));
                home_content_tab_text.setTextColor(AppController.colorGray);

                home_shopping_tab_icon.setImageDrawable(AppCompatResources.getDrawable(HomeActivity.this, R.drawable.ic_shopping));
                home_shopping_tab_text.setTextColor(AppController.colorGray);

                home_messages_tab_text.setTextColor(AppController.colorGray);

                if (position == 0) {
                    home_channel_tab_icon.setImageDrawable(AppCompatResources.getDrawable(HomeActivity.this, R.drawable.ic_home_selected_blue));
                    home_channel_tab_text.setTextColor(AppController.colorBlue);
                } else if (position == 1) {
                    home_shopping_tab_icon.setImageDrawable(AppCompatResources.getDrawable(HomeActivity.this, R.drawable.ic_shopping_selected_blue));
                    home_shopping_tab_text.setTextColor(AppController.colorBlue);
                } else if (position == 2) {
                    home_messages_tab_text.setTextColor(AppController.colorBlue);
                } else if (position == 3) {
                    home_content_tab_icon.setImageDrawable(AppCompatResources.getDrawable(HomeActivity.this, R.drawable.ic_content_selected_blue));
                    home_content_tab_text.setTextColor(AppController.colorBlue);
                } else if (position == 4) {
                    home_profile_tab_icon.setImageDrawable(AppCompatResources.getDrawable(HomeActivity.this, R.drawable.ic_profile_blue));
                    home_profile_tab_text.setTextColor(AppController.colorBlue);
                }

                // The status bar is blue with the light flag cleared on page 0, light gray on page
                // 4, and white on all other pages.
                if (position == 0) {
                    AppController.clearLightStatusBar(HomeActivity.this, R.id.homeRootLayout);
                    appController.setStatusBarColor(R.color.colorBlue, getWindow());
                } else {
                    if (position == 4) {
                        AppController.setLightStatusBar_LightGray(HomeActivity.this, R.id.homeRootLayout);
                    } else {
                        AppController.setLightStatusBar_White(HomeActivity.this, R.id.homeRootLayout);
                    }

                }

            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        };

        initial__userHasLogin = AppController.userHasLogin;
        if (AppController.userHasLogin) {
            // One zero per page, in the same order as the layout array.
            notification_tab_amount = new int[]{0, 0, 0, 0, 0};
            // The order of this layout array sets the positions that onCreatePageView and the tab
            // listeners rely on.
            viewPagerAdapter = ViewPagerAdapter.createAdapterAndAttach(this, new int[]{R.layout.new_main_home_page, R.layout.home_shopping_page, R.layout.home_conversationl_page, R.layout.ugc_home_content_page, R.layout.home_profile_page}, true, viewPager, 0, page_change_listener, this::onCreatePageView);

            // The battery-exemption prompt and the Alipay permission request are made only for
            // logged-in users, on each onCreate until granted.
            whitelistAPP();

            if (!PayBottomSheet.hasAlipayPermissions(this)) {
                PayBottomSheet.requestAlipayPermissions(this);
            }

            final Bundle intentExtras = getIntent().getExtras();
            // After 300 ms the pager jumps to the content page and selects its review tab. The
            // extra is then removed so later reads of this intent do not repeat the jump. If the
            // content page has not been built yet, the exception is caught and printed.
            if (intentExtras != null && intentExtras.getBoolean("openUGCReviewTab", false)) {
                viewPager.postDelayed(() -> {
                    try {
                        viewPager.setCurrentItem(3);
                        ugcHomeContentPage.selectUGCReviewTab();
                        getIntent().removeExtra("openUGCReviewTab");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 300);
            }

            updateUserDepthInfo();

            // The privacy check is posted one second after creation, so the page setup above runs
            // before any dialog request is made.
            new Handler().postDelayed(() -> checkIfShouldShowPrivacyPolicyChangesDialog(), 1000);


        } else {
            // Logged out: only the home and shopping pages exist, so two slots are enough.
            notification_tab_amount = new int[]{0, 0};
            viewPagerAdapter = ViewPagerAdapter.createAdapterAndAttach(this, new int[]{R.layout.new_main_home_page, R.layout.home_shopping_page}, true, viewPager, 0, page_change_listener, this::onCreatePageView);
        }

            // The value callback does not inspect the stored boolean; any emitted value leads to
            // the update check. The completion callback opens BindPhoneNumberActivity and finishes
            // this screen.
            appController.appDataStore.getBooleanFromSharedPreferences("has_bind_mobile_phone")
                .subscribe(
                        aBoolean -> {
                            checkUpdateVersion();
                        },
                        throwable -> {
                            throwable.printStackTrace();
                        },
                        () -> {
                            appController.openActivity(HomeActivity.this, BindPhoneNumberActivity.class);
                            finishAfterTransition();
                        }

                );

        // Matches the page-0 styling from onPageSelected, since the pager starts on page 0.
        AppController.clearLightStatusBar(this, R.id.homeRootLayout);
        appController.setStatusBarColor(R.color.colorBlue, getWindow());

    }


    /**
     * On API 23 and above, if the package is not exempt from battery optimizations, this opens the
     * system screen that asks the user to exempt it. Below API 23 it does nothing.
     */
    private void whitelistAPP() {
        //判断当前系统是否支持白名单
        if (Build.VERSION.SDK_INT >= 23) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                this.startActivity(intent);
            }

        }
    }

    @Override
    public void onBackPressed() {
        // super is never called, so Back never finishes this activity. It moves the task behind
        // the launcher when no home page exists or its canGoBack returns true, and otherwise does
        // nothing here.
        if (homeMainPage == null || homeMainPage.canGoBack()) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    /**
     * Both callbacks forward to the home page only while home_location_city has no tag.
     * Registration happens on every onStart and is paired with onActivityStop in onStop.
     */
    private void registerForLocationUpdates() {
        appController.gpsLocationResolver.onActivityStart(this, () -> {
            if (homeMainPage != null && homeMainPage.home_location_city.getTag() == null) {
                homeMainPage.onLocationReceived();
            }
        }, () -> {
            if (homeMainPage != null && homeMainPage.home_location_city.getTag() == null) {
                homeMainPage.onLocationReceived();
            }
        }, null);
    }

    @Override
    protected void onStart() {
        // Each start re-registers location and checks for an unread conversation, so the banner
        // can appear after returning from another screen.
        super.onStart();
        registerForLocationUpdates();
        checkForLastUnReadConversation();
    }

    /**
     * Uses the login snapshot and shows the banner for the first conversation in the returned
     * array. An empty array shows nothing, and a failed status is only printed.
     */
    private void checkForLastUnReadConversation() {
        try {
            if (initial__userHasLogin) {
                appController.getUidUserAction("/conversation/get_last_unread_conversation", new JSONObject(), status -> {
                    if (status.succes) {
                        if (status.data.getJSONArray("data").length() > 0) {
                            showNewMessagePopUpView(status.data.getJSONArray("data").getJSONObject(0));
                        }
                    } else {
                        System.out.println(status.data);
                    }
                }, Throwable::printStackTrace);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        appController.gpsLocationResolver.onActivityStop(this);
        // Hiding the banner, zeroing the token and cancelling the scroll together make sure no
        // pending timer or animation acts on it after the activity stops.
        if (new_message_pop_up_view != null && new_message_pop_up_view.getVisibility() == View.VISIBLE) {
            new_message_pop_up_view.setVisibility(View.GONE);
            new_message_pop_up_view_time = 0;
            if (pop_up_last_message_scroll_animator != null) {
                pop_up_last_message_scroll_animator.cancel();
                pop_up_last_message_scroll_animator = null;
            }
        }
    }

    /**
     * Returns true only when the stored record is for this exact version and has finish set to
     * true. A missing or unparsable record is caught and gives false.
     */
    private boolean checkIfCanDownloadVersionFinished(final int version_code) {
        try {
            final JSONObject last_download_version = new JSONObject(appController.appDataStore.getString("last_download_version"));
            return last_download_version.optInt("version") == version_code && last_download_version.optBoolean("finish", false);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Three-way result: null when no record exists, it cannot be parsed, or it belongs to another
     * version; otherwise its can_download flag. Example: stored version 41 and server code 42 give
     * null.
     */
    private Boolean checkIfCanDownloadVersion(final int version_code) {
        try {
            final JSONObject last_download_version = new JSONObject(appController.appDataStore.getString("last_download_version"));
            if (last_download_version.optInt("version") != version_code) return null;
            return last_download_version.optInt("version") == version_code && last_download_version.optBoolean("can_download");
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Overwrites the single stored record synchronously. finish is written only when given, so a
     * record saved from the button click has no finish key until the permission path saves true.
     */
    private void saveLastDownloadVersion(final int version_code, final boolean can_download, final Boolean finished_download) {
        try {
            final JSONObject request_data = new JSONObject().put("version", version_code).put("can_download", can_download);
            if (finished_download != null) request_data.put("finish", finished_download);
            appController.appDataStore.putStringInSharedPreferenceSync("last_download_version", request_data.toString());
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts type and device to the version endpoint and compares the server code with the
     * installed versionCode. On a network error it retries every 400 ms, with no limit in this
     * method.
     */
    private void checkUpdateVersion() {
        try {
            final JSONObject dataToSend = new JSONObject().put("type", "user").put("device", "android");
            appController.serverDataHandler.postJsonObjectCustom("https://appapi.vendor.example/apijson/get_version_v2", dataToSend).subscribe(serverResponse -> {
                try {
                    System.out.println(serverResponse);
                    final JSONObject response_data = serverResponse.getJSONObject("data");
                    final int local_version_code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    final int server_version_code = response_data.getInt("code");
                    // Every branch shows the same dialog. The only difference is that a record
                    // with can_download and finish both true also starts UpdateService at once.
                    // Example: local 41, server 42, stored {version 42, can_download true, finish
                    // true} gives the dialog plus a started download.
                    if (local_version_code < server_version_code) {
                        final Boolean can_download = checkIfCanDownloadVersion(server_version_code);
                        if (can_download == null) {
                            showDownloadApkDialog("发现新版本", "立即升级", server_version_code, response_data);
                        } else {
                            if (can_download) {
                                showDownloadApkDialog("发现新版本", "立即升级", server_version_code, response_data);
                                if (checkIfCanDownloadVersionFinished(server_version_code)) {
                                    final Intent intent = new Intent(HomeActivity.this, UpdateService.class);
                                    intent.putExtra("url", response_data.optString("url"));
                                    startService(intent);
                                }
                            } else {
                                showDownloadApkDialog("发现新版本", "立即升级", server_version_code, response_data);
                            }
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }, throwable -> {
                throwable.printStackTrace();
                new Handler().postDelayed(this::checkUpdateVersion, 400);
            });
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the update dialog and makes it non-cancelable. Clicking remembers the server version
     * and asks for storage permission; once permission is granted, it disables the button, saves
     * the record and starts UpdateService.
     */
    private void showDownloadApkDialog(final String title, final String text, final Integer serverVersion, final JSONObject dataToSend) {
        try {
            SimpleDialog.showDialogForLayout(this, R.layout.update_dialog, (dialog, parent) -> {
                appController.setTextOnTextView(parent, R.id.title, title);
                appController.setTextOnTextView(parent, R.id.content, dataToSend.optString("content"));
                final TextView downloadBtn = appController.setTextOnTextView(parent, R.id.download_btn, text);
                downloadBtn.setOnClickListener(view -> {
                    HomeActivity.this.serverVersion = serverVersion;
                    requestPermission(() -> {
                        downloadBtn.setAlpha(0.5f);
                        downloadBtn.setClickable(false);
                        saveLastDownloadVersion(serverVersion, true, null);
                        final Intent intent = new Intent(HomeActivity.this, UpdateService.class);
                        intent.putExtra("url", dataToSend.optString("url"));
                        startService(intent);

                        // Progress drives the button text with the percentage; at 100 the button
                        // is re-enabled and switched to launching the installer.
                        appController.onDownloadUpdateProgress = percentage -> {
                            if (percentage == 100) {
                                downloadBtn.setAlpha(1);
                                downloadBtn.setClickable(true);
                                downloadBtn.setText("点击去安装");
                                downloadBtn.setOnClickListener(v -> {
                                    if (UpdateService.openInstallerRunnable != null) {
                                        UpdateService.openInstallerRunnable.run();
                                    }
                                });
                            } else {
                                downloadBtn.setText("正在更新安装包... " + percentage + "%");
                            }
                        };
                    });
                });
                downloadBtn.setAlpha(1f);
                downloadBtn.setClickable(true);
                // If an installer runnable already exists, a finished download is offered for
                // install straight away. Otherwise the progress callback is registered so that a
                // download still running updates this dialog.
                if (UpdateService.openInstallerRunnable == null) {
                    appController.onDownloadUpdateProgress = percentage -> {
                        if (percentage == 100) {
                            downloadBtn.setAlpha(1);
                            downloadBtn.setClickable(true);
                            downloadBtn.setText("点击去安装");
                            downloadBtn.setOnClickListener(v -> {
                                if (UpdateService.openInstallerRunnable != null) {
                                    UpdateService.openInstallerRunnable.run();
                                }
                            });
                        } else {
                            downloadBtn.setAlpha(0.5f);
                            downloadBtn.setClickable(false);
                            downloadBtn.setText("正在更新安装包... " + percentage + "%");
                        }
                    };
                } else {
                    downloadBtn.setText("点击去安装");
                    downloadBtn.setOnClickListener(v -> {
                        if (UpdateService.openInstallerRunnable != null) {
                            UpdateService.openInstallerRunnable.run();
                        }
                    });
                }


                dialog.setCancelable(false);
            });
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Maps a pager position to its page builder. Any position outside 0 to 4 yields null.
     */
    private ViewPagerItem onCreatePageView(final Integer position, final View view) {
        switch (position) {
            case 0:
                return initializeHomePage(view);
            case 1:
                return initializeShoppingPage(view);
            case 2:
                return initializeConversationPage(view);
            case 3:
                return initializeContentPage(view);
            case 4:
                return initializeHomeProfilePage(view);
            default:
                return null;
        }
    }

    /**
     * On API 23 and above, the runnable runs only if WRITE_EXTERNAL_STORAGE is already granted.
     * Otherwise a request is made with code 233 and the runnable is not kept, so the grant is
     * handled in onRequestPermissionsResult. Below API 23 it runs at once.
     */
    protected void requestPermission(final Runnable runnable) {
        int hasWriteStoragePermission;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean showRational = hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED;
            if (showRational) {
                runOnUiThread(runnable);
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 233);
            }
        } else {
            runOnUiThread(runnable);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // On the first granted result for code 233 with a pending serverVersion, the record is
        // saved as can_download true and finish true and the check reruns. checkUpdateVersion then
        // finds both flags true and starts UpdateService itself.
        for (final int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED && requestCode == 233) {
                if (serverVersion != null) {
                    saveLastDownloadVersion(serverVersion, true, true);
                    serverVersion = null;
                    checkUpdateVersion();
                }

                break;
            }
        }
        // Code 50 is the location request. If updates are now possible, listeners are registered
        // and the location is saved two seconds later.
        if (requestCode == 50) {
            if (appController.gpsLocationResolver.checkIfCanGetLocationUpdates(HomeActivity.this)) {
                registerForLocationUpdates();

                new Handler().postDelayed(() -> (new HomeInitialStartCoupons(HomeActivity.this)).saveLoc(), 2000);
            }
        }
    }

    /**
     * Sums the positive new_messages values across all conversations and skips items that fail to
     * parse. Example: counts 3, 0, missing and 5 give 8, which goes to the messages badge with
     * digits.
     */
    private void tryCheckingForNewMessages() {
        if (AppController.uid != null) {
            try {
                appController.postUidUserAction("/conversation/get", new JSONObject(), status -> {
                    if (status.data.has("data")) {
                        final JSONArray conversationList = status.data.getJSONArray("data");
                        int new_messages = 0;
                        for (int i = 0; i < conversationList.length(); i++) {
                            try {
                                final JSONObject conversationItem = conversationList.getJSONObject(i);

                                if (conversationItem.has("new_messages")) {
                                    if (conversationItem.getInt("new_messages") > 0) {
                                        new_messages += conversationItem.getInt("new_messages");
                                    }
                                }
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                        setNotificationForTabIndex(2, new_messages, true);
                    }
                }, Throwable::printStackTrace);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the count first, then updates the tab's badge; index 1 has no badge views. With
     * chinese_overflow_rule false the card is shown with empty text, so only the badge shape
     * appears.
     */
    void setNotificationForTabIndex(final int tab_index, final int number, final boolean chinese_overflow_rule) {
        notification_tab_amount[tab_index] = number;
        CardView card_view = null;
        TextView number_view = null;
        switch (tab_index) {
            case 1:
                break;
            case 2:
                card_view = home_messages_tab_new_nott_card;
                number_view = home_messages_tab_new_nott_text;
                break;
            case 3:
                card_view = home_content_tab_new_nott_card;
                number_view = home_content_tab_new_nott_text;
                break;
            case 4:
                card_view = home_profile_tab_new_nott_card;
                number_view = home_profile_tab_new_nott_text;
                break;
            case 0:
                card_view = home_channel_tab_new_nott_card;
                number_view = home_channel_tab_new_nott_text;
                break;
        }
        if (card_view != null && number_view != null) {
            if (number > 0) {
                boolean can_set_card_view_visible = true;
                if (tab_index == 2 && (viewPagerAdapter.getViewPager().getCurrentItem() == 1)) { // messages badge stays hidden while the shopping page is shown
                    can_set_card_view_visible = false;
                }
                card_view.setVisibility(can_set_card_view_visible ? View.VISIBLE : View.INVISIBLE);
                // The full number is shown with no upper cap.
                number_view.setText(chinese_overflow_rule ? "" + number : "");
            } else {
                card_view.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * For logged-in users only, asks the server with source 1 whether a privacy-policy dialog is
     * due. A failed status is only printed.
     */
    private void checkIfShouldShowPrivacyPolicyChangesDialog() {
        try {
            if (AppController.userHasLogin) {
                appController.getTokenUserAction("https://test-api.vendor.example/common/user/showPrivacy", new JSONObject().put("source", 1), status -> {
                    if (status.succes) {
                        showPrivacyPolicyChangesDialog(status.data);
                    } else {
                        System.out.println("Error : " + status.data);
                    }
                }, Throwable::printStackTrace);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the dialog only when "show" is true. url, versionNo and pName are required and throw
     * if absent; type and both titles are optional.
     */
    private void showPrivacyPolicyChangesDialog(final JSONObject serverResponse) throws Exception {
        final JSONObject responseData = serverResponse.getJSONObject("data");
        if (responseData.getBoolean("show")) {
            final String url = responseData.getString("url");
            final String versionNo = responseData.getString("versionNo");
            final String type = responseData.optString("type");
            final String pName = responseData.getString("pName");

            SimpleDialog.showDialogForLayout(this, R.layout.privacy_changes_dialog, (dialog, parent) -> {
                appController.setTextOnTextView(parent, R.id.title, responseData.optString("firstName"));
                appController.setTextOnTextView(parent, R.id.sub_title, responseData.optString("secName"));

                final WebView webView = parent.findViewById(R.id.web_view);
                webView.loadUrl(url);

                final CheckBox enable_confirm_checkbox = parent.findViewById(R.id.enable_confirm_checkbox);
                enable_confirm_checkbox.setText("我已阅读，并同意上述《" + pName + "》");
                final TextView confirm_btn = parent.findViewById(R.id.confirm_btn);
                // The button's tag serves as the agreement flag: null means not agreed, and ""
                // means the box is checked. Clearing it here makes every new dialog start as not
                // agreed.
                confirm_btn.setTag(null);

                enable_confirm_checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    final ColorStateList colorStateList = isChecked ? ColorStateList.valueOf(AppController.colorBlue) : ColorStateList.valueOf(AppController.colorGray);

                    if (isChecked) {
                        confirm_btn.setTag("");
                        confirm_btn.setBackgroundResource(R.drawable.blue_background_cornered_30);
                    } else {
                        confirm_btn.setTag(null);
                        confirm_btn.setBackgroundResource(R.drawable.light_gray_grayer_other_background_outer_30);
                    }
                    enable_confirm_checkbox.setButtonTintList(colorStateList);
                });

                // Without agreement, a toast is shown. Otherwise it posts url, versionNo, source 1
                // and type, and dims and disables the button until the reply. Success dismisses
                // the dialog; any failure re-enables the button.
                confirm_btn.setOnClickListener(view -> {
                    try {
                        if (view.getTag() == null) {
                            Toast.makeText(HomeActivity.this, "请完整阅读后勾选我已阅读，再同意上述内容", Toast.LENGTH_LONG).show();
                        } else {
                            appController.postJsonTokenUserAction("https://test-api.vendor.example/common/user/readPrivacy", new JSONObject().put("url", url).put("versionNo", versionNo).put("source", 1).put("type", type), status -> {
                                if (status.succes) {
                                    dialog.dismiss();
                                } else {
                                    confirm_btn.setAlpha(1.0f);
                                    confirm_btn.setClickable(true);
                                    Toast.makeText(HomeActivity.this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                                }
                            }, throwable -> {
                                throwable.printStackTrace();
                                confirm_btn.setAlpha(1.0f);
                                confirm_btn.setClickable(true);
                                appController.onUniversalError(throwable, null);
                            });
                            // Runs right after the asynchronous request is sent, before its
                            // callbacks can re-enable the button.
                            confirm_btn.setAlpha(0.3f);
                            confirm_btn.setClickable(false);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            });
        }

    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            // A content page that has not been built leaves ugcHomeContentPage null; the exception
            // is caught.
            if (resultCode == RESULT_OK && requestCode == CREATE_POST) {
                ugcHomeContentPage.refreshPage();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    private ViewPagerItem initializeContentPage(final View view) {
        // Content-page counts go to badge index 3 without digits.
        ugcHomeContentPage = new UgcHomeContentPage(this, view, number -> setNotificationForTabIndex(3, number, false));
        ugcHomeContentPage.onPageCreated();
        return ugcHomeContentPage;
    }


    private ViewPagerItem initializeShoppingPage(final View view) {
        // The lambda tells the page whether it is the current pager item, index 1 here and 0 for
        // the home page.
        final HomeShoppingPage homeShoppingPage = new HomeShoppingPage(this, view, () -> viewPager.getCurrentItem() == 1);
        homeShoppingPage.onPageCreated();
        return homeShoppingPage;
    }

    private ViewPagerItem initializeHomeProfilePage(final View view) {
        final HomeProfilePage homeProfilePage = new HomeProfilePage(view, this);
        homeProfilePage.onPageCreated();
        return homeProfilePage;
    }

    private ViewPagerItem initializeConversationPage(final View view) {
        // Conversation-page counts go to the messages badge, index 2, with digits shown.
        homeConversationPage = new HomeConversationPage(view, this, number -> setNotificationForTabIndex(2, number, true));
        homeConversationPage.onPageCreated();
        return homeConversationPage;
    }

    private ViewPagerItem initializeHomePage(final View view) {
        homeMainPage = new HomeMainPageNew(view, this, () -> viewPager.getCurrentItem() == 0);
        homeMainPage.onPageCreated();
        return homeMainPage;
    }

    /**
     * 更新用户深度信息（应用版本，设备信息等）
     */
    private void updateUserDepthInfo() {
        try {
            // Sends versionName, deviceType 2, manufacturer and model joined by a space, and the
            // OS release string. The reply is only printed.
            JSONObject jsonObject = new JSONObject()
                    .put("appVersion", getPackageManager().getPackageInfo(getPackageName(), 0).versionName)
                    .put("deviceType", 2)
                    .put("internalName", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL)
                    .put("sysVersion", Build.VERSION.RELEASE);
            appController.postJsonTokenUserAction("https://test-api.vendor.example/common/user/userDepthInfo/update", jsonObject, status -> {
                System.out.println(status.data);
            }, Throwable::printStackTrace);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
