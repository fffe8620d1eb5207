/*
 * Walks from a logged-in start at the splash screen to the home messages tab and into one
 * conversation. Each step waits until the list it needs is bound, so callers get rows that already
 * exist. The row constants are positions in the conversation list, with row 0 the message centre.
 */
package com.bririvia.caihongyuer.UI.Conversation;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;

/** The walk from the app's start to the messages tab (home tab 2) and into a chat. */
final class ChatWalk {
    /**
     * These hold only while the server's conversation answer lists customer service, group and bot
     * in this order.
     */
    static final int CUSTOMER_SERVICE = 1;
    static final int GROUP = 2;
    static final int BOT = 3;

    private ChatWalk() {
    }

    static HomeActivity openMessagesTab() {
        AppStart.logIn("30001", "token-30001");
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.home_messages_tab).performClick();
        RecyclerView list = conversationList(home);
        // Waits for exactly four rows, the message centre plus three conversations; any other
        // count keeps the wait from ending.
        AppStart.idleUntil(() -> list.getChildCount() == 4);
        return home;
    }

    static RecyclerView conversationList(HomeActivity home) {
        return home.findViewById(R.id.swipeLayout).findViewById(R.id.recycler_view);
    }

    /** Opens the conversation in that row of the list (row 0 is the message centre). */
    static ChatActivity openChat(int row) {
        HomeActivity home = openMessagesTab();
        conversationList(home).getChildAt(row).findViewById(R.id.open_conversation_click_view).performClick();
        ChatActivity chat = AppStart.follow(home, ChatActivity.class);
        RecyclerView messages = chat.findViewById(R.id.recycler_view);
        AppStart.idleUntil(() -> messages.getChildCount() > 0);
        return chat;
    }

    /** The row of the message at that position, scrolled into view. */
    static View row(Activity chat, int position) {
        RecyclerView messages = chat.findViewById(R.id.recycler_view);
        // Scrolling comes first because RecyclerView binds only rows near the screen, and
        // findViewHolderForAdapterPosition stays null until a layout pass binds the position.
        messages.scrollToPosition(position);
        AppStart.idleUntil(() -> messages.findViewHolderForAdapterPosition(position) != null);
        return messages.findViewHolderForAdapterPosition(position).itemView;
    }
}
