/*
 * Shows one channel's profile: a collapsing header with name, brief, rating, counters, institution
 * details and photos, plus a grid of the channel's posts. onCreate reads channel_id from the
 * intent extras, wires the header views and calls refreshPage. refreshPage fetches the channel
 * with its posts, and setChannelData fills the header and builds a new ChannelPostsReyclerItem.
 * The header button either opens a chat (company channels) or toggles the subscription (others).
 * Any change marks the result RESULT_OK so the caller can reload. Back presses, start and stop are
 * forwarded to the posts adapter, which can veto leaving the page.
 */
package com.bririvia.caihongyuer.UI.Social;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Conversation.ChatActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;
import com.bririvia.caihongyuer.Utility.ImageSlideShowActivity;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelProfileViewer extends AppCompatActivity{

    private AppBarLayout appBarLayout;
    private AppController appController;
    private String channel_id;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView message_channel, chanenel_profile_pic;
    private TextView channel_name;
    private ChannelPostsReyclerItem channelPostsReyclerItem;
    private RecyclerView recyclerView;
    private TextView channel_name_top, crm_amount, orders_amount, channel_brief;
    private CollapsingToolbarLayout collapsing_toolbar;
    /**
     * Pixel height of the expanded app bar (420 + 50 dp). Person channels shrink it relative to
     * this value.
     */
    private int fullAppBarHeight;
    private RatingBar recommendation_level_rating_bar;
    /**
     * Last channel object from the server. It is null until the first successful refreshPage, and
     * the header button and tutorial read it.
     */
    private JSONObject channelJson;
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_profile_viewer);
        try {

            appController = (AppController) getApplication();
            // The header is drawn over a black status bar.
            fullAppBarHeight = appController.returnPixelFromDPI(420 + 50);
            appController.setStatusBarColor(R.color.colorBlack, getWindow());
            Bundle bundle = getIntent().getExtras();
            // Without extras there is no channel_id. Backing out here finishes the page, because
            // no posts adapter exists yet to block it.
            if(bundle == null){
                onBackPressed();
                return;
            }

            channel_id = bundle.getString("channel_id");
            appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
            collapsing_toolbar = appBarLayout.findViewById(R.id.collapsing_toolbar);
            swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
            View back_button = appBarLayout.findViewById(R.id.back);
            back_button.setOnClickListener(view -> {
                onBackPressed();
            });

            // Pull-to-refresh reloads everything. refreshPage turns the spinner off in both its
            // success and error callbacks.
            swipeRefreshLayout.setOnRefreshListener(()->{
                try {
                    refreshPage();
                } catch (Exception ex) {

                    ex.printStackTrace();
                }
            });

            message_channel = appBarLayout.findViewById(R.id.message_channel);
            message_channel.setOnClickListener(view -> {
                try {
                    // The button is disabled while the request is in flight and re-enabled in both
                    // callbacks, so repeated taps cannot start parallel conversation requests.
                    view.setClickable(false);


                    if(channelJson.getString("channel_type").equals("company")){

                        // Company channels get a chat: the server returns a conversation, which is
                        // repacked into the "data" JSON string that ChatActivity receives.
                        appController.postUidUserAction("/conversation/message_channel", new JSONObject().put("channel_id", channel_id), apiResultStatus -> {

                            view.setClickable(true);
                            if(apiResultStatus.succes){
                                Bundle bundle2 = new Bundle();
                                JSONObject conversation_json = apiResultStatus.data.getJSONObject("data").getJSONObject("conversation");
                                JSONObject data_json = new JSONObject().put("conversation_id", conversation_json.getString("conversation_id"))
                                        .put("type", conversation_json.getString("type"))
                                        .put("isPrivate", true);


                                String friend_name;
                                // Uses the nickname from user_data when present, otherwise the
                                // channel name already shown in the header.
                                if(conversation_json.has("user_data") && conversation_json.getJSONObject("user_data").has("nickname")){

                                    friend_name = conversation_json.getJSONObject("user_data").getString("nickname");
                                }
                                else{

                                    friend_name = channel_name.getText().toString();
                                }

                                data_json.put("friend_uid", conversation_json.getString("friend_uid"));
                                data_json.put("friend_type", conversation_json.getString("friend_type")).put("friend_name", friend_name);
                                // The server's intent object is enriched with the display name
                                // and, if available, the channel's profile_pic object before being
                                // passed along.
                                conversation_json.getJSONObject("intent").put("intent_name", friend_name);

                                if(channelJson.has("profile_pic")){
                                    conversation_json.getJSONObject("intent").put("intent_profile_pic", channelJson.getJSONObject("profile_pic"));
                                }
                                if(conversation_json.has("background_pic")){
                                    data_json.put("background_pic", conversation_json.getJSONObject("background_pic"));
                                }
                                data_json.put("intent", conversation_json.getJSONObject("intent"));
                                bundle2.putString("data", data_json.toString());
                                appController.openActivity(this, ChatActivity.class, bundle2);
                            }
                            else{
                                // Shown when the server reports failure. A thrown error only
                                // re-enables the button.
                                Toast.makeText(this, "客官，该机构客服暂不在线", Toast.LENGTH_LONG).show();
                            }
                        }, throwable -> {
                            throwable.printStackTrace();
                            view.setClickable(true);

                        });

                    }
                    else{
                        // Non-company channels toggle the subscription. The value handed to the
                        // callback is stored as the new "subscribed" flag, the posts adapter and
                        // icon are updated, and RESULT_OK is set so the caller can refresh its
                        // list.
                        appController.subscribeOrUnsubscribeToChannel(message_channel, channelJson, pre_subscribe->{
                            channelJson.put("subscribed", pre_subscribe);
                            setResult(RESULT_OK);

                            if (channelPostsReyclerItem != null) {
                                channelPostsReyclerItem.setSubscribed(pre_subscribe);

                            }
                            message_channel.setImageResource(channelJson.optBoolean("subscribed", true) ? R.drawable.subscribed_to_channel : R.drawable.un_subscribe_to_channel);

                        });
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                }

            });
            channel_name = appBarLayout.findViewById(R.id.channel_name);
            channel_name_top = appBarLayout.findViewById(R.id.channel_name_top);
            channel_brief = appBarLayout.findViewById(R.id.channel_brief);
            recommendation_level_rating_bar = appBarLayout.findViewById(R.id.recommendation_level_rating_bar);
            crm_amount = appBarLayout.findViewById(R.id.channel_crm_amount);
            orders_amount = appBarLayout.findViewById(R.id.channel_orders_mount);
            chanenel_profile_pic = appBarLayout.findViewById(R.id.channel_profile_pic);
            recyclerView = swipeRefreshLayout.findViewById(R.id.recycler_view);

            // First load. Any exception during setup leaves the page through the catch below.
            refreshPage();


        }catch (Exception ex){

            ex.printStackTrace();
            onBackPressed();
        }
    }



    /**
     * Fetches the channel and its posts by channel_id. On success setChannelData rebuilds the
     * page; on a failed status or error the page is left via onBackPressed, which the posts
     * adapter may still block.
     */
    private void refreshPage() throws Exception{

        appController.getUidUserAction("/social/get_channel_with_posts", new JSONObject().put("channel_id", channel_id), apiResultStatus -> {
            swipeRefreshLayout.setRefreshing(false);
            if(apiResultStatus.succes){
                setChannelData(apiResultStatus.data);
            }
            else{
                onBackPressed();
            }
        }, throwable -> {
            swipeRefreshLayout.setRefreshing(false);
            throwable.printStackTrace();
            onBackPressed();
        });
    }

    /**
     * Shows the named organisation_info counter, abbreviating values above 9999 in units of ten
     * thousand with two decimals. For example, 25000 becomes 25000 / 10000 = 2.5, formatted as
     * "2.50" plus the unit suffix, while 9999 stays "9999".
     */
    private void setNumData(TextView view, String num)throws Exception{


        int num2 = channelJson.getJSONObject("organisation_info").getInt(num);
        String str;
        if(num2 > 9999){
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            str = decimalFormat.format((num2*1.0)/10000.000) + "万";
        }
        else{
            str = num2+"";
        }
        view.setText(str);
    }

    /**
     * Any child activity that returns RESULT_OK, such as a post or chat that changed something,
     * forwards RESULT_OK to this page's caller and reloads the data.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(resultCode == RESULT_OK ){
            try {
                setResult(RESULT_OK);
                refreshPage();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    private void setChannelData(JSONObject json){
        try {
            // Everything below reads this object, so it must be assigned before the header is
            // filled.
            channelJson  = json.getJSONObject("data").getJSONObject("channel");
            System.out.println(channelJson);
            channel_name.setText(channelJson.getString("channel_name"));
            channel_name_top.setText(channelJson.getString("channel_name"));

            if(channelJson.has("channel_brief")){
                channel_brief.setText(channelJson.getString("channel_brief"));
            }
            else{
                // Cleared explicitly so a refresh that drops the brief does not leave the old
                // text.
                channel_brief.setText("");
            }


            // Person channels hide both info layouts and use the shorter app bar. The
            // organisation_info section below is skipped when the channel carries none.
            if(channelJson.optString("channel_type", "").equals("person")){
                    appBarLayout.findViewById(R.id.channel_info_layout).setVisibility(View.GONE);
                    appBarLayout.findViewById(R.id.organisation_info_layout).setVisibility(View.GONE);

                    ViewGroup.LayoutParams params = appBarLayout.getLayoutParams();
                    // The shorter bar is fullAppBarHeight minus 270 dp, about 200 dp in total,
                    // which leaves room only for the name row once both info layouts are hidden.
                    params.height  = fullAppBarHeight - appController.returnPixelFromDPI(420 - 150);
                    appBarLayout.setLayoutParams(params);
            }

            // The counters, contact details, photos and rating are filled only when
            // organisation_info is present. Otherwise they keep what the layout or an earlier load
            // put there.
            JSONObject data = channelJson.optJSONObject("organisation_info");
            if(data != null){
            crm_amount.setText(data.get("consultNum").toString());
            setNumData(crm_amount, "consultNum");
            setNumData(orders_amount, "orderNum");
            // phone, address and consultingTime use optString, so a missing field shows an empty
            // string instead of throwing.
            appController.setTextOnTextView(collapsing_toolbar, R.id.channel_institution_tel, data.optString("phone"));
            appController.setTextOnTextView(collapsing_toolbar, R.id.channel_institution_address, data.optString("address"));
            appController.setTextOnTextView(collapsing_toolbar, R.id.channel_institution_patient_hours, data.optString("consultingTime"));
            addChannelInstitutionPics(data.optJSONArray("environmentalImages"));
            }
            // Company channels show the message icon. Other channels show the icon for their
            // current subscription state.
            if( channelJson.optString("channel_type", "").equals("company")){
                message_channel.setImageResource(R.drawable.message_channel);
            }
            else {
                message_channel.setImageResource(channelJson.optBoolean("subscribed", true) ? R.drawable.subscribed_to_channel : R.drawable.un_subscribe_to_channel);
            }
            try {
                // A missing organisation_info or recommendationLevel gives zero stars, and a value
                // that is not a number falls back to zero in the catch.
                recommendation_level_rating_bar.setRating(data == null || data.opt("recommendationLevel") == null? 0.0f: (float) data.getDouble("recommendationLevel"));

            }catch (Exception ex){
                ex.printStackTrace();
                recommendation_level_rating_bar.setRating(0.0f);
            }
            // Picture source order: a headImg URL first, then a profile_pic object handed to the
            // Picasso loader, then the placeholder.
            if(channelJson.has("headImg")){
                appController.imageLoader.downloadCustomURL(channelJson.getString("headImg"), chanenel_profile_pic, appController.returnPixelFromDPI(70), appController.returnPixelFromDPI(70));
            }
            else if(channelJson.has("profile_pic")){
                appController.imageLoader.downloadImageUsingPicasso(chanenel_profile_pic, channelJson.getJSONObject("profile_pic"), appController.returnPixelFromDPI(70), appController.returnPixelFromDPI(70));
            }

            else{
                chanenel_profile_pic.setImageResource(R.drawable.image_placeholder);
            }
            // A fresh adapter replaces the old one on every refresh, so media playing in the old
            // adapter is stopped first.
            if(channelPostsReyclerItem != null){
                channelPostsReyclerItem.stopPlayingAllItems();
            }

            // At least two columns. On screens wider than 420 dp, one column per 190 dp is added
            // on top of one. For example, if 190 dp were 570 px on a 1440 px screen, 1440 / 570 =
            // 2, giving 3 columns.
            int spanCount = 2;

            int screen_width = DimensionManager.getScreenWidth(this);
            if(screen_width > appController.returnPixelFromDPI(420)){
                spanCount = screen_width/ appController.returnPixelFromDPI(190) + 1;

            }

            // The adapter gets the subscribed flag and a callback; when the callback runs, it
            // marks the result changed and reloads this page.
            channelPostsReyclerItem = new ChannelPostsReyclerItem(this, spanCount, json.getJSONObject("data").getJSONArray("content"), channel_id, channelJson.optBoolean("subscribed", true), ()->{

                try {
                    setResult(RESULT_OK);
                    refreshPage();
                } catch (Exception ex) {

                    ex.printStackTrace();
                }
            });
            recyclerView.setLayoutManager(spanCount> 1? new StaggeredGridLayoutManager(spanCount, LinearLayoutManager.VERTICAL): new LinearLayoutManager(this));
            // Lets the adapter place full-screen media inside the activity's root layout.
            channelPostsReyclerItem.setFullOrMiniScreenParentView(findViewById(R.id.rootLayout));
            recyclerView.setAdapter(channelPostsReyclerItem);


            // Only the first load fades the header and list in over one second. Later refreshes
            // find both views already fully opaque and skip the animation.
            if(collapsing_toolbar.getAlpha() <1 || swipeRefreshLayout.getAlpha () < 1){
                collapsing_toolbar.animate().alpha(1.0f).setDuration(1000).start();
                swipeRefreshLayout.animate().alpha(1.0f).setDuration(1000).start();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lets the posts adapter pause its playback when the activity is no longer visible.
     */
    public void onStop(){
        super.onStop();
        if(channelPostsReyclerItem  != null){
            channelPostsReyclerItem.onActivityStop();
        }
    }

    /**
     * Rebuilds the institution photo strip. Old thumbnails are removed first so refreshes do not
     * pile up copies, and the whole section is hidden when there is no image array.
     */
    private void addChannelInstitutionPics(JSONArray images)throws Exception{
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.channel_institution_pics_linear_layout);
        linearLayout.removeAllViews();
        View view = collapsing_toolbar.findViewById(R.id.channel_institution_pics);
        view.setVisibility(images == null?View.GONE : View.VISIBLE);
        if(images == null){

            return;
        }
        final int corner = appController.returnPixelFromDPI(5);
        final int pic_size = appController.returnPixelFromDPI(70);
        // Each photo is a 70dp square card with 5dp rounded corners. Every card after the first
        // gets a 10dp start margin, so spacing appears only between cards.
        for(int x = 0; x < images.length(); ++x){

            CardView cardView = new CardView(this);
            cardView.setElevation(0);
            cardView.setCardElevation(0);
            cardView.setRadius(corner);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pic_size, pic_size);
            if(x > 0){

                params.setMarginStart(corner*2);
            }
            cardView.setLayoutParams(params);
            ImageView image_view = new ImageView(this);
            image_view.setLayoutParams(new CardView.LayoutParams(CardView.LayoutParams.MATCH_PARENT, CardView.LayoutParams.MATCH_PARENT));
            image_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cardView.addView(image_view);
            linearLayout.addView(cardView);
            appController.imageLoader.downloadCustomURL(images.getJSONObject(x).getString("url"), image_view, pic_size, pic_size);
            // The loop index is copied into a final variable so the click lambda can capture it
            // and open the slideshow at that photo.
            final int b = x;
            cardView.setOnClickListener(view2->{
                try {

                    Bundle bundle = new Bundle();
                    bundle.putString("title", channel_name.getText().toString());
                    bundle.putInt("index", b);
                    bundle.putBoolean("no_transition", true);
                    bundle.putBoolean("saveInFolder", false);
                    bundle.putBoolean("user", false);

                    // The slideshow receives the whole image array as a JSON string and reads the
                    // url fields itself, as flagged by has_url.
                    bundle.putString("json", images.toString());
                    bundle.putBoolean("has_url", true);

                    Intent intent = new Intent(this, ImageSlideShowActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter, R.anim.exit);

                }catch (Exception ex){
                    ex.printStackTrace();
                }
            });
        }
    }

    /**
     * Resumes adapter playback when the activity becomes visible again, but only once a load has
     * created the adapter.
     */
    public void onStart(){

        super.onStart();
        if(channelPostsReyclerItem != null){
            channelPostsReyclerItem.onActivityStart();
        }
    }

    /**
     * The posts adapter can consume the back press, for example while it shows full-screen
     * content. Otherwise the activity closes with a slide-out transition.
     */
    public void onBackPressed(){

        if(channelPostsReyclerItem != null && ! channelPostsReyclerItem.canGoBack()){

            return;
        }
        super.onBackPressed();

        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    

    /**
     * Waits 500 ms, then checks a shared-preference flag whose key includes the subscribed state,
     * so subscribed and unsubscribed views each have their own tutorial flag. The tutorial is
     * shown, and the flag stored as true, only in the completion callback; the value callback does
     * nothing.
     */
    private void addTutorialLayout(){

        new Handler().postDelayed(()->{
            String key = "has_seen_channel_profile_tutorial_"+channelJson.optBoolean("subscribed", true);
            appController.appDataStore.getBooleanFromSharedPreferences(key).subscribe(aBoolean -> {

            }, throwable -> {

                throwable.printStackTrace();

            }, ()->{

                addTutorial();
                appController.appDataStore.putBooleanInSharedPreference(key, true);

            });
        }, 500);

    }

    /**
     * Overlays a full-screen tutorial with a copy of the header button placed over the real one.
     * Tapping the copy dismisses the overlay and performs the real button's action.
     */
    private void addTutorial(){
        ViewGroup rootLayout = findViewById(R.id.rootLayout);
        View view = LayoutInflater.from(rootLayout.getContext()).inflate(R.layout.app_tutorial_channel_profile_page, null);
        ImageView message_channel_2 = view.findViewById(R.id.message_channel);
        message_channel_2.setOnClickListener(_view->{
            view.callOnClick();
            message_channel.callOnClick();
        });
        if( channelJson.optString("channel_type", "").equals("company")){
            message_channel_2.setImageResource(R.drawable.message_channel);
        }
        else {
            // The copy shows the same icon the real button would show for this channel type and
            // subscription state.
            message_channel_2.setImageResource(channelJson.optBoolean("subscribed", true) ? R.drawable.subscribed_to_channel : R.drawable.un_subscribe_to_channel);
        }
        ImageView imageView = view.findViewById(R.id.tutorial_channel_profile_page_descrip_view);
        imageView.setImageResource(channelJson.optBoolean("subscribed", true) ? R.drawable.tutorial_channel_profile_page_subscribe_descrip : R.drawable.tutorial_channel_profile_page_unsubscribed_descrip);

        int actionbarHeight = appController.getStatusBarHeight();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) message_channel_2.getLayoutParams();

        // align the tutorial button with the real button's position inside the root layout
        Rect rect = new Rect();
        message_channel.getDrawingRect(rect);
        // The real button's bounds are converted into root-layout coordinates. The status-bar
        // height is then subtracted so the copy lines up under the tutorial's own layout.
        rootLayout.offsetDescendantRectToMyCoords(message_channel, rect);

        params.topMargin = rect.top-actionbarHeight;
        message_channel_2.setLayoutParams(params);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(view);
        view.setAlpha(0.0f);
        view.setOnClickListener(_view->{
            // Taps are ignored until the one-second fade-in has finished. After fading out, the
            // overlay removes itself from the root layout.
            if(view.getAlpha() == 1.0f){
                view.animate().alpha(0.0f).setDuration(1000).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        rootLayout.removeView(view);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
            }
        });
        // The overlay starts transparent and fades in over one second, which also makes it ready
        // for dismissal.
        view.animate().alpha(1.0f).setDuration(1000).start();
    }
}
