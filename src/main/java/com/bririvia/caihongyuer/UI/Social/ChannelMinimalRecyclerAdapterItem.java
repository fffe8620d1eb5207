/*
 * Lists channels in a RecyclerView, where each row shows a name, an avatar and a subscription
 * check icon. The constructor copies the given JSONArray into a private list of JSONObjects, and
 * that list holds all row state. Tapping the check flips that row's "subscribed" flag in place,
 * swaps the icon and passes the channel_id to the supplied consumer. Because the flag is changed
 * in place, getSubscribedChannelIds reflects every toggle made so far. Tapping the avatar opens
 * ChannelProfileViewer for that channel with request code 20.
 */
package com.bririvia.caihongyuer.UI.Social;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelMinimalRecyclerAdapterItem extends RecyclerView.Adapter<ChannelMinimalRecyclerAdapterItem.Holder>{


    /**
     * Row data, changed in place by the click handlers, so this list is the only record of the
     * current subscription choices.
     */
    private List<JSONObject> channels;
    private Activity activity;
    private Consumer<String> onSubscribeOrUnsubscribeChannel;
    private AppController appController;
    public ChannelMinimalRecyclerAdapterItem(Activity activity, AppController appController,JSONArray data, Consumer<String> onSubscribeOrUnsubscribeChannel) throws Exception{

        this.activity = activity;
        this.onSubscribeOrUnsubscribeChannel = onSubscribeOrUnsubscribeChannel;

        channels = new ArrayList<>();

        AppController.copyJsonArrayToArrayList(data, channels);
        this.appController = appController;

    }
    /**
     * Collects the channel_id of each entry whose subscribed flag is true, treating a missing flag
     * as false. If a subscribed entry lacks channel_id, getString throws, the loop stops, and the
     * ids gathered up to that point are returned.
     */
    public List<String> getSubscribedChannelIds(){
        List<String> channel_id_list = new ArrayList<>();
        try {
            for(JSONObject channel_data :channels){
                if(channel_data.optBoolean("subscribed", false)){
                    channel_id_list.add(channel_data.getString("channel_id"));
                }
            }
        }catch (Exception ex){

            ex.printStackTrace();
        }
        return channel_id_list;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_minimal_recycler_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        try {


            JSONObject json = channels.get(position);

            // A missing name falls back to a fixed default label, and a missing subscribed flag
            // shows the inactive icon.
            holder.channel_name.setText(json.optString("channel_name", "示例机构"));
            holder.subscribed_to_channel.setImageResource(json.optBoolean("subscribed", false) ? R.drawable.ic_confirm_active : R.drawable.ic_confirm_inactive);


            // headImg is loaded as a URL at 80dp square. Rows without it get the placeholder,
            // which also replaces any picture left over from a recycled holder.
            if(json.has("headImg")){

                appController.imageLoader.downloadCustomURL(json.getString("headImg"), holder.channel_profile_pic, appController.returnPixelFromDPI(80), appController.returnPixelFromDPI(80));
            }
            else{
                holder.channel_profile_pic.setImageResource(R.drawable.image_placeholder);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    public class Holder extends RecyclerView.ViewHolder {

        private TextView channel_name;
        private ImageView subscribed_to_channel, channel_profile_pic;
        public Holder(View itemView){
            super(itemView);
            channel_name = itemView.findViewById(R.id.channel_name);
            subscribed_to_channel = itemView.findViewById(R.id.subscribed_confirm_imageview);
            channel_profile_pic = itemView.findViewById(R.id.channel_profile_pic);
            // Listeners are set once per holder and read getAdapterPosition at click time, so they
            // follow the holder after it is rebound. If the position is unavailable (-1),
            // channels.get throws and the catch drops the tap.
            subscribed_to_channel.setOnClickListener(view -> {
                try {
                    int adapter_position  = getAdapterPosition();
                    JSONObject json = channels.get(adapter_position);
                    boolean pre_subscribe = json.optBoolean("subscribed", false);
                    // The icon and the flag change before the consumer is called, so the row shows
                    // the new state even if accept throws.
                    subscribed_to_channel.setImageResource(!pre_subscribe ? R.drawable.ic_confirm_active : R.drawable.ic_confirm_inactive);
                    json.put("subscribed", !pre_subscribe);
                    onSubscribeOrUnsubscribeChannel.accept(json.getString("channel_id"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            channel_profile_pic.setOnClickListener(view -> {
                try {
                    int adapter_position = getAdapterPosition();
                    JSONObject channel_data = channels.get(adapter_position);
                    Bundle bundle = new Bundle();
                    bundle.putString("channel_id", channel_data.getString("channel_id"));
                    // Request code 20. The profile page sets RESULT_OK after a subscription change
                    // or a content refresh it triggers.
                    appController.openActivityForResult(activity, ChannelProfileViewer.class, 20, bundle);

                } catch (Exception ex){
                    ex.printStackTrace();
                }
            });
        }
    }
}
