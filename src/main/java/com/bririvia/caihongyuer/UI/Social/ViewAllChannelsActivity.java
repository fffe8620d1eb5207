/*
 * Shows every channel from the channel-store endpoint in a grid and lets the user submit a new set
 * of channel subscriptions. onCreate dims the submit button, reads any already-subscribed ids from
 * the intent and calls loadData. loadData passes the response to setData, which builds the grid
 * adapter; the adapter's callback is what makes the button usable. Pressing the button sends the
 * adapter's selected ids plus the passed-in ids, and on success sets RESULT_OK and closes. A
 * failed load closes the screen.
 */
package com.bririvia.caihongyuer.UI.Social;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewAllChannelsActivity extends AppCompatActivity {

    AppController appController;
    private ChannelMinimalRecyclerAdapterItem channelMinimalRecyclerAdapterItem;
    private View subscribe_to_channels_button;
    /**
     * Stays null when the launching intent has no "channel_ids" extra; otherwise its ids are
     * appended to the adapter's selection when submitting.
     */
    private List<String> alreadySubscribedChannelIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_all_channels);
        try {
            appController = (AppController) getApplication();

            subscribe_to_channels_button = findViewById(R.id.subscribe_to_channels_button);
            // The button starts dimmed and unclickable; only the adapter callback set up in
            // setData restores full alpha and clickability.
            subscribe_to_channels_button.setAlpha(0.3f);
            subscribe_to_channels_button.setClickable(false);
            subscribe_to_channels_button.setOnClickListener(this::updateChannelChannelSubscriptions);

            findViewById(R.id.back).setOnClickListener((v) -> onBackPressed());

            if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("channel_ids")){
                alreadySubscribedChannelIds = getIntent().getExtras().getStringArrayList("channel_ids");
            }


            // A throw from loadData is caught below and closes the screen, the same outcome as a
            // failed response.
            loadData();
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    private void loadData() throws Exception {
        // Sends an empty JSON body; a successful callback hands cb.data to setData, while a failed
        // status or an error callback closes the screen.
        appController.getUidUserAction("/social/get_all_channel_store_channels",
                new JSONObject(),
                cb -> {
                    if (cb.succes) {
                        setData(cb.data);
                    } else {
                        System.out.println(cb.data);
                        onBackPressed();
                    }
                }, e -> {
                    e.printStackTrace();
                    onBackPressed();
                });
    }

    private void setData(JSONObject data) throws Exception {
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // The column count is the screen width divided by 100dp in pixels, with integer division;
        // for example, 1080 px at 3x density gives 1080 / 300 = 3 columns.
        recyclerView.setLayoutManager(new GridLayoutManager(this, DimensionManager.getScreenWidth(this) / appController.returnPixelFromDPI(100)));
        // The adapter is built from the response's "data" array, and the lambda it receives is the
        // only place the submit button is enabled.
        channelMinimalRecyclerAdapterItem = new ChannelMinimalRecyclerAdapterItem(this, appController, data.getJSONArray("data"), (cb) -> {
            subscribe_to_channels_button.setAlpha(1.0f);
            subscribe_to_channels_button.setClickable(true);
        });
        recyclerView.setAdapter(channelMinimalRecyclerAdapterItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK return reloads, whatever the requestCode; setData then creates a fresh
        // adapter, replacing the old one and its selections.
        if (resultCode == RESULT_OK) {
            try {
                loadData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void updateChannelChannelSubscriptions(View v) {
        try {
            // Copies the adapter's ids and appends the passed-in ones without checking for
            // overlap, so an id in both lists is sent twice.
            List<String> uniqueChannelIds = new ArrayList<>(channelMinimalRecyclerAdapterItem.getSubscribedChannelIds());
            if (alreadySubscribedChannelIds != null)
                uniqueChannelIds.addAll(alreadySubscribedChannelIds);

            JSONArray channel_ids = new JSONArray(uniqueChannelIds);

            appController.postUidUserAction("/social/update_my_channel_subscriptions", new JSONObject().put("channel_ids", channel_ids), (cb) -> {
                if (cb.succes) {
                    setResult(RESULT_OK);
                    v.setClickable(false);
                    v.setAlpha(0.3f);
                    onBackPressed();
                } else {
                    v.setClickable(true);
                }
            }, (e) -> v.setClickable(true));

            // Blocks repeat taps once the post has been issued; the success branch also leaves the
            // button disabled and dimmed, while both failure paths make it clickable again.
            v.setClickable(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation is applied on every close, including the automatic ones after a load
        // failure or a successful submit.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
