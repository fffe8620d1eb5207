/*
 * Shows the channel store: it fetches subscribed and other channels from the server, fills one or
 * two RecyclerViews with ChannelMinimalRecyclerAdapterItem adapters, and shows an ad banner
 * carousel. Every adapter built is kept in adapterItems, and the submit button posts the union of
 * their subscribed channel ids back to the server. The submit button starts disabled at 30% alpha
 * and is enabled only by an adapter callback. onBackPressed only leaves the screen when the caller
 * allowed going back, so the failure paths that call it do nothing on a root screen. A one-off
 * tutorial overlay is placed over the first grid tile.
 */
package com.bririvia.caihongyuer.UI.Social;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.antonyt.infiniteviewpager.InfiniteViewPager;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.BannersViewer;
import com.bririvia.caihongyuer.UI.SharedViews.InfiniteCircleIndicator;
import com.bririvia.caihongyuer.Utility.ApiResultStatus;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelStoreActivity extends AppCompatActivity {
    private AppController appController;
    private View back;
    /**
     * Set to true in onCreate, then replaced by the intent extra, which defaults to false when
     * extras exist.
     */
    boolean view_subscribed_channels_layout = false;
    private View subscribe_to_channels_button;
    private HashSet<ChannelMinimalRecyclerAdapterItem> adapterItems = new HashSet<>();
    private BannersViewer bannersViewer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_store);
        try {
            appController = (AppController) getApplication();
            back = findViewById(R.id.back);
            view_subscribed_channels_layout = true;
            subscribe_to_channels_button = findViewById(R.id.subscribe_to_channels_button);
            subscribe_to_channels_button.setAlpha((float)0.3);
            subscribe_to_channels_button.setClickable(false);
            subscribe_to_channels_button.setOnClickListener(this::updateChannelChannelSubscriptions);
            if (getIntent().getExtras() != null) {
                Bundle dataBundle = getIntent().getExtras();
                view_subscribed_channels_layout = dataBundle.getBoolean("view_subscribed_channels_layout", false);
                if (dataBundle.getBoolean("can_go_back", false)) {
                    back.setVisibility(View.VISIBLE);
                    back.setOnClickListener(view -> onBackPressed());
                } else {
                    back.setVisibility(View.GONE);
                    // Nulling back is what turns onBackPressed into a no-op for this screen.
                    back = null;
                }
            } else {
                back.setVisibility(View.GONE);
                back = null;
            }
            loadData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs 500 ms later so the grid has had time to lay out its first tile.
     */
    private void addTutorialLayout(GridLayoutManager gridLayoutManager) {
        // The tutorial is shown only when the flag has not been stored yet (completion without a value)
        (new Handler()).postDelayed(() -> appController.appDataStore.getBooleanFromSharedPreferences("has_seen_channel_store_tutorial").subscribe(aBoolean -> {

        }, Throwable::printStackTrace, () -> {
            // The first tile can be null if the grid has not laid it out yet; the seen flag is
            // then not stored, so the tutorial is tried again on the next visit.
            View firstTile = gridLayoutManager.findViewByPosition(0);
            if (firstTile != null) {
                addTutorial(firstTile);
                appController.appDataStore.putBooleanInSharedPreference("has_seen_channel_store_tutorial", true);
            }
        }), 500);

    }

    private void addTutorial(View view) {
        ViewGroup rootLayout = findViewById(R.id.rootLayout);
        LayoutInflater inflater = LayoutInflater.from(rootLayout.getContext());
        View svgView = inflater.inflate(R.layout.app_tutorial_channel_store, null);
        View focus = view.findViewById(R.id.channel_profile_pic);
        View anchorPoint = svgView.findViewById(R.id.tutorial_anchor_point);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)anchorPoint.getLayoutParams();
        Rect offsetViewBounds = new Rect();
        // The drawing rect is in the picture's own coordinates; offsetting it into rootLayout
        // coordinates lets the overlay anchor line up with the picture on screen.
        focus.getDrawingRect(offsetViewBounds);
        rootLayout.offsetDescendantRectToMyCoords(focus, offsetViewBounds);
        int relativeTop = offsetViewBounds.top;
        int relativeLeft = offsetViewBounds.left;
        // The anchor sits 10 dp above the picture's top edge.
        layoutParams.topMargin = relativeTop - appController.returnPixelFromDPI(10);
        anchorPoint.setLayoutParams(layoutParams);
        svgView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(svgView);
        svgView.setAlpha(0f);
        svgView.setOnClickListener(view1 -> {
            // Taps are ignored until the 1000 ms fade-in has finished and alpha is exactly 1, so
            // the overlay cannot be dismissed mid-animation.
            if (svgView.getAlpha() == 1) {
                svgView.animate().alpha(0f).setDuration(1000).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The overlay is removed only after its fade-out ends; until then it stays
                        // in the hierarchy.
                        rootLayout.removeView(svgView);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }
        });
        svgView.animate().alpha(1f).setDuration(1000).start();
    }

    private void loadData() {
        try {
            // Each reload disables the submit button again until an adapter reports a change.
            subscribe_to_channels_button.setAlpha((float)0.3);
            subscribe_to_channels_button.setClickable(false);
            appController.getUidUserAction( "/social/channel_store", new JSONObject(), (ApiResultStatus status) -> {
                if (status.succes) {
                    setData(status.data);
                } else {
                    System.out.println(status.data);
                    // On failure this only closes the screen when back navigation is allowed.
                    onBackPressed();
                }
            }, (Throwable throwable) -> {
                throwable.printStackTrace();
                onBackPressed();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Request code 10 is the ViewAllChannelsActivity launched from the view-more button;
            // its OK result is passed on to this screen's caller.
            if (requestCode == 10) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                // Any other OK result reloads the store, which adds new adapters to adapterItems
                // alongside the earlier ones.
                loadData();
            }
        }
    }

    private void setData(JSONObject data) throws Exception {
        View subscribedChannelsLayout = findViewById(R.id.subscribed_channels_layout);
        NestedScrollView scrollView = findViewById(R.id.scrollView);
        JSONArray subscribed_channels = data.getJSONArray("subscribed_channels");
        JSONArray other_channels = data.getJSONArray("other_channels");
        findViewById(R.id.all_channels_layout).setVisibility(other_channels.length() == 0 ? View.GONE : View.VISIBLE);
        // In effect the subscribed section is hidden whenever the subscribed list is empty, and
        // the other channels then fill a full grid that also hosts the tutorial.
        if (!view_subscribed_channels_layout && subscribed_channels.length() <= 0 || subscribed_channels.length() <= 0) {
            subscribedChannelsLayout.setVisibility(View.GONE);
            RecyclerView all_channels_recycler_view = findViewById(R.id.all_channels_recycler_view);
            // Column count is screen width divided by 100 dp in pixels, truncated; for example
            // 1080 px / 300 px gives 3 columns.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, DimensionManager.getScreenWidth(this) / appController.returnPixelFromDPI(100));
            addChannelsToRecyclerView(all_channels_recycler_view, other_channels, gridLayoutManager);
            addTutorialLayout(gridLayoutManager);
        } else {
            subscribedChannelsLayout.setVisibility(View.VISIBLE);
            // When both lists have entries, each is shown as a horizontal row.
            if (other_channels.length() > 0) {
                RecyclerView all_channels_recycler_view = findViewById(R.id.all_channels_recycler_view);
                addChannelsToRecyclerView(all_channels_recycler_view, other_channels, new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                RecyclerView subscribed_channels_recycler_view = findViewById(R.id.subscribed_channels_recycler_view);
                addChannelsToRecyclerView(subscribed_channels_recycler_view, subscribed_channels, new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            } else {
                RecyclerView subscribed_channels_recycler_view = findViewById(R.id.subscribed_channels_recycler_view);
                // With no other channels, the subscribed channels take the grid layout instead.
                GridLayoutManager gridLayoutManager = new GridLayoutManager(this, DimensionManager.getScreenWidth(this) / appController.returnPixelFromDPI(100));
                addChannelsToRecyclerView(subscribed_channels_recycler_view, subscribed_channels, gridLayoutManager);
            }
        }

        addAds( data.getJSONArray("ads"));
        findViewById(R.id.view_more).setOnClickListener((View view)-> {
            Bundle dataBundle = new Bundle();
            // Passes the union of subscribed ids from all adapters so the full list screen starts
            // with the current selection.
            dataBundle.putStringArrayList("channel_ids", new ArrayList<>(allSubscribedChannels()));
            appController.openActivityForResult(this, ViewAllChannelsActivity.class, 10, dataBundle);
        });
        (new Handler()).postDelayed(() -> scrollView.scrollTo(0, 0), 500);
    }

    @Override
    public void onBackPressed() {
        // With back nulled in onCreate, the back key and the code paths that call this stay on the
        // screen.
        if (back != null) {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // bannersViewer is null until the first successful load, so pause and resume are skipped
        // before then.
        if (bannersViewer != null) {
            bannersViewer.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bannersViewer != null) {
            bannersViewer.onPause();
        }
    }

    private void addAds(JSONArray array) {
        if (bannersViewer != null) {
            // The old viewer is paused before it is dropped so it does not keep running alongside
            // the new one.
            bannersViewer.onPause();
            bannersViewer = null;
        }
        try {
            // The banner width is the screen width minus 10 dp.
            bannersViewer = new BannersViewer(this, (InfiniteViewPager) findViewById(R.id.channel_store_advertisement_view_pager), array, DimensionManager.getScreenWidth(this) - appController.returnPixelFromDPI(10), (InfiniteCircleIndicator) findViewById(R.id.indicator));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Collection<String> allSubscribedChannels() {
        // A set, so an id selected in both the subscribed and the other list is sent once.
        HashSet<String> raw_result = new HashSet<>();
        for (ChannelMinimalRecyclerAdapterItem adapter : adapterItems) {
            raw_result.addAll(adapter.getSubscribedChannelIds());
        }
        return raw_result;
    }

    public void updateChannelChannelSubscriptions(View view) {
        try {
            // The list is rebuilt from the adapters at click time, so it reflects every toggle
            // made so far.
            JSONArray idList = new JSONArray(allSubscribedChannels());
            appController.postUidUserAction("/social/update_my_channel_subscriptions", new JSONObject().put("channel_ids", idList), (ApiResultStatus status) -> {
                if (status.succes) {
                    setResult(Activity.RESULT_OK);
                    view.setClickable(false);
                    view.setAlpha((float)0.3);
                    // Closes only when back navigation is allowed; otherwise the button stays
                    // disabled and dimmed.
                    onBackPressed();
                } else {
                    view.setClickable(true);
                }
            }, (Throwable throwable) -> {
                view.setClickable(true);
            });
            // Runs right after the request is issued; the failure callbacks turn clicking back on,
            // and success keeps it off.
            view.setClickable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addChannelsToRecyclerView (
            RecyclerView recyclerView,
            JSONArray channels,
            RecyclerView.LayoutManager layoutManager
    ) throws Exception {
        recyclerView.setLayoutManager(layoutManager);
        // Any change reported by an adapter enables the submit button at full alpha.
        ChannelMinimalRecyclerAdapterItem adapterItem = new ChannelMinimalRecyclerAdapterItem(this, appController, channels, arg -> {
            subscribe_to_channels_button.setAlpha((float)1);
            subscribe_to_channels_button.setClickable(true);
        });
        recyclerView.setAdapter(adapterItem);
        adapterItems.add(adapterItem);
    }
}
