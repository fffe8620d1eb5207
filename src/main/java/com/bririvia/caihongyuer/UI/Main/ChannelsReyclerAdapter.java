/*
 * Binds a JSONArray of channel objects to grid cards for both channel screens. Each card shows a
 * name, a brief, a picture, a formatted consult or subscriber count, and up to three overlapping
 * member avatars. The static getGridNumber gives the column count the screens pass to
 * GridLayoutManager. Holder reads the same channels array at click time through
 * getAdapterPosition, opens ChannelProfileViewer with the channel_id and logs the click. Any JSON
 * error during binding is caught and printed. The fields set before the error keep their new
 * values, and the rest keep whatever the recycled holder showed.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Social.ChannelProfileViewer;
import com.bririvia.caihongyuer.Utility.AppController;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Returns the channel array this adapter was built with, the same object the cards and click
 * handlers read from.
 */
public class ChannelsReyclerAdapter extends RecyclerView.Adapter<ChannelsReyclerAdapter.Holder> {

  public JSONArray getChannels() {
    return channels;
  }

  private final JSONArray channels;
  private Activity activity;
  private AppController appController;
  private int channel_pic_dimen;
  /**
   * Target column width in dp; getGridNumber converts it to pixels through
   * AppController.returnPixelFromDPI.
   */
  private static final int GRID_MINIMUM_WIDTH_DPI = 200;


  public ChannelsReyclerAdapter(JSONArray channels, Activity activity) {
    this.channels = channels;
    this.activity = activity;
    appController = (AppController) activity.getApplication();
    // Main picture size, passed as both width and height to the image loader.
    channel_pic_dimen = appController.returnPixelFromDPI(76);
  }

  /**
   * Divides the width by the pixel size of 200 dp and clamps to at least 2. Example: if 200 dp is
   * 600 px, 1080 px gives 1 and is raised to 2, while 1800 px gives 3. Widths of 600 px or less
   * take the else branch and also give 2.
   */
  public static int getGridNumber(int width, AppController appController) {
    int grid_number;
    if (width > appController.returnPixelFromDPI(GRID_MINIMUM_WIDTH_DPI)) {
      grid_number = width / appController.returnPixelFromDPI(GRID_MINIMUM_WIDTH_DPI);
    } else {
      grid_number = 2;
    }
    if (grid_number < 2) {
      grid_number = 2;
    }
    return grid_number;
  }

  @Override
  public Holder onCreateViewHolder(ViewGroup viewGroup, int i) {
    View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.channel_recycler_item,
        viewGroup, false);
    return new Holder(v);
  }

  @Override
  public void onBindViewHolder(Holder holder, int i) {
    try {
      JSONObject channel = channels.getJSONObject(i);
      holder.channel_name.setText(channel.getString("channel_name"));
      // Holders are reused, so an absent or empty brief must be set to "" explicitly or the last
      // bound card's text would remain.
      if (channel.has("channel_brief") && !channel.getString("channel_brief").isEmpty()) {
        holder.channel_brief.setText(channel.getString("channel_brief"));
      } else {
        holder.channel_brief.setText("");
      }

      // load channel pic
      if (channel.has("headImg")) {
        appController.imageLoader.downloadCustomURL(channel.getString("headImg"), holder.channel_profile_pic,
            channel_pic_dimen, channel_pic_dimen);
      } else if (channel.has("profile_pic")) {
        appController.imageLoader.downloadImageUsingPicasso(holder.channel_profile_pic, channel.getJSONObject("profile_pic"),
            channel_pic_dimen, channel_pic_dimen);
      } else {
        holder.channel_profile_pic.setImageResource(R.drawable.image_placeholder);
      }

      // load channel total crm amount
      String crmAmount = "";
      // Company channels count consultNum from organisation_info, and other types count
      // subscribers; a missing key throws and ends this bind.
      if (channel.getString("channel_type").equals("company")) {
        int consultNum = channel.getJSONObject("organisation_info").getInt("consultNum");
        // Values above 9999 are shown in units of ten thousand with two decimals and the 万 suffix.
        // Example: 12345 becomes 1.2345 and is formatted to "1.23". Zero or negative counts leave
        // the text empty.
        if (consultNum > 9999) {
          crmAmount = (new DecimalFormat("#.00").format(consultNum / 10000d)) + "万"
              + activity.getString(R.string.consulted_people);
        } else if (consultNum > 0) {
          crmAmount = consultNum + activity.getString(R.string.consulted_people);
        }
      } else {
        int crm_num = channel.getInt("subscribers");
        if (crm_num > 9999) {
          crmAmount = (new DecimalFormat("#.00").format(crm_num / 10000d)) + "万"
              + activity.getString(R.string.subscribers);
        } else if (crm_num > 0) {
          crmAmount = crm_num + activity.getString(R.string.subscribers);
        }
      }
      holder.channel_crm_amount.setText(crmAmount);


      // set channel CRMs pictures
      if (channel.has("crms") && channel.getJSONArray("crms").length() > 0) {
        // Shows at most the first three members.
        setChannelCrms(channel.getJSONArray("crms"), 3, holder.channel_crms_layout);
      } else {
        // Clears avatars left in the recycled layout by a previously bound channel.
        holder.channel_has_more_than_3_crms.setVisibility(View.GONE);
        holder.channel_crms_layout.removeAllViews();
        holder.channel_crms_layout.requestLayout();
      }

      // double check if channel has more than 3 crms in the list
      holder.channel_has_more_than_3_crms
          .setVisibility(
              channel.has("crms") && channel.getJSONArray("crms").length() > 3
                  ? View.VISIBLE : View.INVISIBLE);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Stacks up to limit circular avatars in the RelativeLayout. Each avatar is a 26 dp card with 2
   * dp padding, rounded at 13 dp, holding an inner 11 dp rounded card that holds the ImageView. An
   * exception on one member stops the loop but keeps the avatars already added.
   */
  private void setChannelCrms(JSONArray crms, int limit, RelativeLayout layout) {
    try {

      int gray = AppController.colorLightGray;
      int padding = appController.returnPixelFromDPI(2);
      int removeAmount = appController.returnPixelFromDPI(18);
      int pic_size = appController.returnPixelFromDPI(24);

      // Starts from an empty layout so rebinding does not add avatars on top of old ones.
      layout.removeAllViews();

      for (int i = 0; i < crms.length() && i < limit; i++) {
        CardView outerCardView = new CardView(activity);
        outerCardView.setRadius(appController.returnPixelFromDPI(11));
        outerCardView.setCardElevation(0);
        outerCardView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        outerCardView.setCardBackgroundColor(gray);

        FrameLayout.LayoutParams fullScreenImageViewParms = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView imageView = new ImageView(activity);
        imageView.setLayoutParams(fullScreenImageViewParms);
        outerCardView.addView(imageView);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            appController.returnPixelFromDPI(26), appController.returnPixelFromDPI(26));
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        CardView cardView = new CardView(activity);
        cardView.setRadius(appController.returnPixelFromDPI(13));
        cardView.setCardElevation(0);
        cardView.setLayoutParams(layoutParams);
        cardView.setContentPadding(padding, padding, padding, padding);
        cardView.addView(outerCardView);
        cardView.setCardBackgroundColor(gray);
        if (i > 0) {
          // The offset is the number of avatars already present times 18 dp: 0, 18 and 36 dp. Each
          // 26 dp avatar therefore overlaps the previous one by 8 dp, and later ones are drawn on
          // top.
          layoutParams.setMarginStart(layout.getChildCount() * removeAmount);
        }
        layout.addView(cardView);
        // Each member object needs user_data.heading as the image URL; it is loaded at 24 dp
        // square.
        appController.imageLoader.downloadCustomURL(crms.getJSONObject(i).getJSONObject("user_data")
            .getString("heading"), imageView, pic_size, pic_size);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public int getItemCount() {
    return channels.length();
  }


  public class Holder extends RecyclerView.ViewHolder {

    private TextView channel_name, channel_crm_amount, channel_brief;
    private RelativeLayout channel_crms_layout;
    private ImageView channel_profile_pic, channel_has_more_than_3_crms;

    public Holder(View itemView) {
      super(itemView);
      channel_has_more_than_3_crms = itemView.findViewById(R.id.channel_has_more_than_3_crms);
      channel_brief = itemView.findViewById(R.id.channel_brief);
      channel_crm_amount = itemView.findViewById(R.id.channel_crm_amount);
      channel_name = itemView.findViewById(R.id.channel_name);
      channel_crms_layout = itemView.findViewById(R.id.channel_crms_pics);
      channel_profile_pic = itemView.findViewById(R.id.channel_profile_pic);
      itemView.setOnClickListener(view -> {
        try {
          // The position is read at click time, not bind time. During a layout change it can be
          // NO_POSITION (-1), and getJSONObject then throws into the catch below.
          JSONObject channel = channels.getJSONObject(getAdapterPosition());
          Bundle bundle = new Bundle();
          bundle.putString("channel_id", channel.getString("channel_id"));
          appController.openActivity(activity, ChannelProfileViewer.class, bundle);
          appController.logUserEvent("1",
              "discover_organization_click", channel.getString("channel_id"), channel.getString("channel_name"));
        } catch (Exception e) {
          e.printStackTrace();
        }
      });
    }
  }
}
