/*
 * Shows the channels the user subscribes to in a grid, loaded from the server each time the screen
 * resumes and on pull-to-refresh. onCreate sets a column count from the screen width, hooks the
 * swipe gesture to loadData and reads a stored preference flag; showTutorial becomes true only
 * when that read completes without a value. Every load, successful or not, installs a new adapter,
 * and failures show an empty grid. addTutorialLayout and addTutorial lay a full-screen overlay
 * whose frame sits over the first grid cell, fade it in, remove it on tap and store the preference
 * as true.
 */
package com.bririvia.caihongyuer.UI.User;

import android.animation.Animator;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.ChannelsReyclerAdapter;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserChannelSubscriptions extends AppCompatActivity {
    private AppController appController;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Set by the preference read's completion callback and cleared at the end of addTutorial.
     */
    private boolean showTutorial = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_channel_subscriptions);
        try {
            appController = (AppController) getApplication();
            findViewById(R.id.back).setOnClickListener(v -> {
                onBackPressed();
            });
            recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            // The column count comes from ChannelsReyclerAdapter.getGridNumber using the screen
            // width, and is set only here at creation.
            recyclerView.setLayoutManager(new GridLayoutManager(this, ChannelsReyclerAdapter.getGridNumber(DimensionManager.getScreenWidth(this), appController)));

            swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
            swipeLayout.setOnRefreshListener(this::loadData);

            // Observed on the main thread, so the field write happens on the UI thread; a stored
            // value reaches the empty success handler and leaves showTutorial false.
            appController.appDataStore.getBooleanFromSharedPreferences("show_channel_page_tutorial")
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((result) -> {
                    },
                            Throwable::printStackTrace,
                            () -> { //completed without a stored value
                                showTutorial = true;
                            });
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
    }


    /**
     * The first load comes from onResume, not onCreate, so coming back from another screen also
     * reloads. A server failure or a transport error both install an adapter over an empty array,
     * clearing any channels shown before; a failure's payload is only printed.
     */
    public void loadData(){
        try{
            appController.getUidUserAction("/social/get_subscribed_channels", new JSONObject(), status->{
                swipeLayout.setRefreshing(false);
                if(status.succes){
                    recyclerView.setAdapter(new ChannelsReyclerAdapter(status.data.getJSONArray("data"), this));
                }else{
                    recyclerView.setAdapter(new ChannelsReyclerAdapter(new JSONArray(), this));
                    System.out.println(status.data);
                }
            }, error->{
                swipeLayout.setRefreshing(false);
                error.printStackTrace();
                recyclerView.setAdapter(new ChannelsReyclerAdapter(new JSONArray(), this));
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void addTutorialLayout(){
        // The 500 ms delay gives the grid time to lay out its first child; if position 0 is still
        // not attached, for example with no channels, nothing is shown and showTutorial keeps its
        // value.
        new Handler().postDelayed(() -> {
            View view = recyclerView.getLayoutManager().findViewByPosition(0);
            if (view != null) {
                addTutorial(view);
            }
        }, 500);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    private void addTutorial(View view) {
        // With no adapter set yet nothing is drawn, but showTutorial is still cleared at the end.
        ChannelsReyclerAdapter adapter = (ChannelsReyclerAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            ViewGroup rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
            View tutorialLayout = LayoutInflater.from(rootLayout.getContext()).inflate(R.layout.app_tutorial_home_channel_page, null);
            View tutorialTemplate = view.findViewById(R.id.channel_recycler_item);
            View tutorialChannelLayout = tutorialLayout.findViewById(R.id.tutorial_channel_layout);
            View tutorialChannel = tutorialChannelLayout.findViewById(R.id.tutorial_channel_item);

            LinearLayout.LayoutParams tutorialChannelParams = (LinearLayout.LayoutParams) tutorialChannel.getLayoutParams();
            RelativeLayout.LayoutParams tutorialChannelLayoutParams = (RelativeLayout.LayoutParams) tutorialChannelLayout.getLayoutParams();

            // getDrawingRect gives the cell's bounds in its own coordinates, and
            // offsetDescendantRectToMyCoords shifts them into rootLayout's, giving the frame's top
            // and start margins. Example: a cell 40px below the top of a grid that sits 120px
            // below rootLayout's top gives topMargin 160.
            Rect offsetViewBounds = new Rect();
            tutorialTemplate.getDrawingRect(offsetViewBounds);

            rootLayout.offsetDescendantRectToMyCoords(tutorialTemplate, offsetViewBounds);
            int relativeTop = offsetViewBounds.top;
            int relativeLeft = offsetViewBounds.left;
            // The height goes on the inner item and the width on its container, so the frame
            // matches the cell's size.
            tutorialChannelParams.height = tutorialTemplate.getHeight();
            tutorialChannelLayoutParams.topMargin = relativeTop;
            tutorialChannelLayoutParams.setMarginStart(relativeLeft);
            tutorialChannelLayoutParams.width = tutorialTemplate.getWidth();

            tutorialChannelLayout.setLayoutParams(tutorialChannelLayoutParams);
            tutorialChannel.setLayoutParams(tutorialChannelParams);

            tutorialLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView channelProfile = tutorialChannelLayout.findViewById(R.id.channel_profile_pic);

            rootLayout.addView(tutorialLayout);
            // Loads the first channel's "headImg" into the overlay at 70dp square; if this fails
            // only the picture stays empty and the overlay is still shown.
            try {
                JSONObject channelJson = adapter.getChannels().getJSONObject(0);
                appController.imageLoader.downloadCustomURL(channelJson.getString("headImg"), channelProfile, appController.returnPixelFromDPI(70), appController.returnPixelFromDPI(70));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Starts transparent and fades to full opacity over one second; the tap handler acts
            // only once alpha is exactly 1, so taps during either fade are ignored, and the
            // fade-out removes the overlay from rootLayout when it ends.
            tutorialLayout.setAlpha(0);
            tutorialLayout.setOnClickListener(l -> {
                if (tutorialLayout.getAlpha() == 1) {
                    tutorialLayout.animate().alpha(0).setDuration(1000).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            rootLayout.removeView(tutorialLayout);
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

            tutorialLayout.animate().alpha(1).setDuration(1000).start();

            // Stored as soon as the overlay is added, before the user dismisses it.
            appController.appDataStore.putBooleanInSharedPreference("show_channel_page_tutorial", true);
        }
        showTutorial = false;
    }
}
