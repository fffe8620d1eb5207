/*
 * Holds callbacks screens register so PushReceiver can hand pushes to them: per-conversation
 * message consumers, per-type notification consumers, a conversation-list refresh and a home
 * message handler.
 */
package com.bririvia.caihongyuer.Utility;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.HashMap;

import org.json.JSONObject;

public class PushNotificationRegister {
    public final HashMap<String, Consumer<JSONObject>> newMessageConsumer = new HashMap<>();
    public final HashMap<String, Consumer<JSONObject>> newNotificationConsumer = new HashMap<>();
    public Action updateConversationList;
    public Consumer<JSONObject> onHomeActivityNewMessage;

    PushNotificationRegister() {
    }
}
