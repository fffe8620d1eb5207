/*
 * Shows the user's conversations in a list and reports their unread total to the caller. The host
 * drives it through the ViewPagerItem calls: onPageCreated builds the list and registers the push
 * hook, onResume and onPageSelected reload, and onPageDestroyed unregisters. Every load posts to
 * the conversation endpoint, fills the adapter and sums the unread counts into
 * onMessagesBadgeAmount. onPageCreated must run before a reply arrives, since the reply callback
 * uses the refreshLayout and adapter it creates.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Conversation.ConversationsRecyclerAdapter;
import com.bririvia.caihongyuer.UI.SharedViews.ViewPagerItem;
import com.bririvia.caihongyuer.Utility.AppController;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messages tab of the home pager: the message-centre row followed by the user's
 * conversations. It reports the sum of the conversations' new messages through
 * onMessagesBadgeAmount. Once built, it keeps the list fresh in place of HomeActivity's own check:
 * it owns pushNotificationRegister.updateConversationList until it is destroyed.
 */
public class HomeConversationPage implements ViewPagerItem {
    private View layout;
    private Activity activity;
    private AppController appController;
    private Consumer<Integer> onMessagesBadgeAmount;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private ConversationsRecyclerAdapter conversationsRecyclerAdapter;
    /**
     * Held as one instance because each evaluation of a method reference may yield a new object.
     * The identity test in onPageDestroyed needs the very instance that was registered.
     */
    private final Action updateConversationList = this::loadConversations;

    public HomeConversationPage(View layout, Activity activity, Consumer<Integer> onMessagesBadgeAmount) {
        this.layout = layout;
        this.activity = activity;
        this.appController = (AppController) activity.getApplication();
        this.onMessagesBadgeAmount = onMessagesBadgeAmount;
    }

    /**
     * Same endpoint and count as HomeActivity.tryCheckingForNewMessages: the badge is the sum of
     * every conversation's positive "new_messages".
     */
    private void loadConversations() {
        try {
            // The body is an empty object; both callbacks stop the pull spinner.
            appController.postUidUserAction("/conversation/get", new JSONObject(), status -> {
                refreshLayout.setRefreshing(false);
                if (status.succes) {
                    final JSONArray conversationList = status.data.getJSONArray("data");
                    conversationsRecyclerAdapter.setConversations(conversationList);

                    // For example, counts of 2, -1 and a missing key add up to 2, since optInt
                    // gives 0 for the missing key and only positive counts are added. Entries that
                    // are not objects are skipped.
                    int new_messages = 0;
                    for (int i = 0; i < conversationList.length(); i++) {
                        final JSONObject conversationItem = conversationList.optJSONObject(i);
                        if (conversationItem != null && conversationItem.optInt("new_messages") > 0) {
                            new_messages += conversationItem.optInt("new_messages");
                        }
                    }
                    // The total is passed on even when it is 0.
                    onMessagesBadgeAmount.accept(new_messages);
                } else {
                    System.out.println(status.data);
                }
            }, throwable -> {
                refreshLayout.setRefreshing(false);
                throwable.printStackTrace();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // HomeActivity no longer checks the messages badge on resume once this page exists, so the
        // list and the badge are reloaded here, and the message-centre row checks its counts again.
        appController.pushNotificationRegister.updateConversationList = updateConversationList;
        loadConversations();
        // The null check covers a resume that comes before onPageCreated has built the adapter.
        if (conversationsRecyclerAdapter != null) {
            conversationsRecyclerAdapter.onResume();
        }
    }

    /**
     * Pausing leaves the push hook in place; only onPageDestroyed removes it.
     */
    @Override
    public void onPause() {
    }

    @Override
    public void onPageCreated() {
        recyclerView = layout.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Row 0 is the message centre, so the list shows even before any conversation arrives.
        conversationsRecyclerAdapter = new ConversationsRecyclerAdapter(activity, new JSONArray());
        recyclerView.setAdapter(conversationsRecyclerAdapter);

        refreshLayout = layout.findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(() -> {
            loadConversations();
            // A pull also makes the message-centre row check its counts again, as onResume does.
            conversationsRecyclerAdapter.onResume();
        });

        // A push that changes the conversations reloads this list from now on.
        appController.pushNotificationRegister.updateConversationList = updateConversationList;
        loadConversations();
    }

    @Override
    public void onPageDestroyed() {
        // Cleared only while it is still this page's, so a newer HomeActivity keeps its own.
        if (appController.pushNotificationRegister.updateConversationList == updateConversationList) {
            appController.pushNotificationRegister.updateConversationList = null;
        }
    }

    @Override
    public void onPageSelected() {
        // Each time the tab comes into view, the list and the badge total are fetched again.
        loadConversations();
    }

    @Override
    public void onPageUnSelected(int index) {
    }
}
