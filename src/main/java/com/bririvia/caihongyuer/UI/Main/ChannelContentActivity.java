/*
 * Fetches the list of content tags, builds one tab per tag, and loads the articles of the selected
 * tab into a multi-column grid. Control runs from loadTags to setTabViews, then selectTab,
 * loadTagContent and setContent. Pull-to-refresh re-enters this chain at loadTagContent when a tab
 * is selected, and at loadTags otherwise. lastSelectedTab is the shared state: it decides which
 * tab line is blue, which request body a refresh reuses, and whether a content reply is still
 * wanted. The adapter in channelPostsReyclerItem is replaced on every content load and receives
 * the activity's start, stop and back events.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Social.ChannelPostsReyclerItem;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Channel articles grouped by content tag: a row of tag tabs above the articles of the selected
 * tag, from all channels. The "firstOpenedTag" extra names the tab that opens first; without it,
 * or when no tab has that name, the first tab opens.
 */
public class ChannelContentActivity extends AppCompatActivity {

    private AppController appController;
    private HorizontalScrollView tabs_scroll_view;
    private LinearLayout tabs_linear_layout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ChannelPostsReyclerItem channelPostsReyclerItem;
    /**
     * The tab whose articles are shown. It is null before the tags arrive and again while
     * setTabViews rebuilds the row. Its view tag is the JSON object of its content tag.
     */
    private View lastSelectedTab;
    /**
     * Read once in onCreate. It is null when the intent has no extras or no such string, and null
     * never equals a tag name, so the first tab opens.
     */
    private String firstOpenedTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_content);
        // Any failure while finding views or wiring listeners closes the screen through
        // onBackPressed.
        try {
            appController = (AppController) getApplication();
            findViewById(R.id.back).setOnClickListener(view -> onBackPressed());

            firstOpenedTag = getIntent().getExtras() != null ? getIntent().getExtras().getString("firstOpenedTag") : null;

            tabs_scroll_view = findViewById(R.id.tabs_scroll_view);
            tabs_linear_layout = findViewById(R.id.tabs_linear_layout);
            recyclerView = findViewById(R.id.recycler_view);
            swipeRefreshLayout = findViewById(R.id.swipeLayout);
            // With no selected tab, because the tag request failed or returned none, a pull
            // retries the tags themselves instead of the content.
            swipeRefreshLayout.setOnRefreshListener(() -> {
                if (lastSelectedTab != null) {
                    loadTagContent((JSONObject) lastSelectedTab.getTag());
                } else {
                    loadTags();
                }
            });

            loadTags();
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    private void loadTags() {
        try {
            swipeRefreshLayout.setRefreshing(true);
            // The request body is an empty object. The spinner set just above is cleared in both
            // the reply callback and the error callback.
            appController.getUidUserAction("/social/get_channel_content_tags", new JSONObject(), apiResultStatus -> {
                swipeRefreshLayout.setRefreshing(false);
                if (apiResultStatus.succes) {
                    setTabViews(apiResultStatus.data.getJSONArray("data"));
                } else {
                    System.out.println(apiResultStatus.data);
                    Toast.makeText(this, apiResultStatus.data.optString("msg"), Toast.LENGTH_LONG).show();
                }
            }, throwable -> {
                swipeRefreshLayout.setRefreshing(false);
                throwable.printStackTrace();
                Toast.makeText(this, R.string.failed_to_connect_to_server, Toast.LENGTH_LONG).show();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setTabViews(JSONArray tagDatas) throws Exception {
        // lastSelectedTab is cleared before the old tabs go. This keeps selectTab from recolouring
        // a detached view, and any content reply for an old tab then fails the identity check in
        // loadTagContent.
        tabs_linear_layout.removeAllViews();
        lastSelectedTab = null;

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Each tab is one fifth of the screen wide, as in ChannelCitiesActivity.
        int width = (int) (DimensionManager.getScreenWidth(this) / 5d);

        View firstTab = null;
        for (int i = 0; i < tagDatas.length(); i++) {
            JSONObject tagData = tagDatas.getJSONObject(i);
            View tabView = layoutInflater.inflate(R.layout.tab, null);
            // The tab's tag is the JSON object sent as the body of its content request.
            tabView.setTag(tagData);
            // selectTab also runs for the tab already selected, so tapping it again reloads its
            // articles.
            tabView.setOnClickListener(this::selectTab);
            appController.setTextOnTextView(tabView, R.id.tab_title, tagData.getString("tag"));
            // Every tab starts in the accent colour; selectTab later turns exactly one of them
            // blue.
            markTab(tabView, AppController.colorAccent);
            // On a 1080 px wide screen each tab is 216 px wide, so five fit and further tags
            // scroll sideways.
            tabs_linear_layout.addView(tabView, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));

            // If two tags share the requested name, the first one wins, because firstTab is only
            // set while it is still null.
            if (firstTab == null && tagData.getString("tag").equals(firstOpenedTag)) {
                firstTab = tabView;
            }
        }

        // An empty tag array leaves firstTab null, so nothing is selected and no content is
        // requested.
        if (firstTab == null && tabs_linear_layout.getChildCount() > 0) {
            firstTab = tabs_linear_layout.getChildAt(0);
        }
        if (firstTab != null) {
            final View tab = firstTab;
            selectTab(tab);
            // Positions are known only after layout, so the scroll to the opened tab waits for it.
            tabs_scroll_view.post(() -> tabs_scroll_view.smoothScrollTo(tab.getLeft(), 0));
        }
    }

    private void markTab(View view, int color) {
        ((View) view.findViewById(R.id.tab_line)).setBackgroundColor(color);
    }

    /**
     * Only one tab line is blue: the previous tab goes back to the accent colour first.
     */
    private void selectTab(View view) {
        if (lastSelectedTab != null)
            markTab(lastSelectedTab, AppController.colorAccent);
        lastSelectedTab = view;
        markTab(lastSelectedTab, AppController.colorBlue);
        loadTagContent((JSONObject) view.getTag());
    }

    private void loadTagContent(JSONObject tagData) {
        try {
            swipeRefreshLayout.setRefreshing(true);
            // The tag object itself is the POST body, and this same instance is compared by
            // reference when the reply arrives.
            appController.postUidUserAction("/social/get_channel_content", tagData, apiResultStatus -> {
                // The spinner stops even for a reply that is then dropped, because the staleness
                // check comes after this line.
                swipeRefreshLayout.setRefreshing(false);
                // A late answer for a tab that is no longer selected is dropped.
                if (lastSelectedTab == null || lastSelectedTab.getTag() != tagData) {
                    return;
                }
                if (apiResultStatus.succes) {
                    setContent(apiResultStatus.data.getJSONArray("data"));
                } else {
                    System.out.println(apiResultStatus.data);
                    Toast.makeText(this, apiResultStatus.data.optString("msg"), Toast.LENGTH_LONG).show();
                }
            }, throwable -> {
                swipeRefreshLayout.setRefreshing(false);
                throwable.printStackTrace();
                Toast.makeText(this, R.string.failed_to_connect_to_server, Toast.LENGTH_LONG).show();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The articles come from many channels, so the adapter gets no channel id and no subscribed
     * override: each article's own "channel" decides. Subscribing from an article reloads the tab so
     * that every article shows its channel's new state.
     */
    private void setContent(JSONArray posts) {
        // Playback on the old adapter stops before it is replaced.
        if (channelPostsReyclerItem != null) {
            channelPostsReyclerItem.stopPlayingAllItems();
        }

        // Same columns as ChannelProfileViewer: 2 up to 420 dp, wider screens width / 190 dp + 1.
        int spanCount = 2;
        // For example, a 1080 px screen at 3 px per dp makes 420 dp 1260 px, so it keeps 2
        // columns. A 2560 px screen at 2 px per dp exceeds 840 px and gets 2560 / 380 + 1 = 7
        // columns, using integer division.
        int screen_width = DimensionManager.getScreenWidth(this);
        if (screen_width > appController.returnPixelFromDPI(420)) {
            spanCount = screen_width / appController.returnPixelFromDPI(190) + 1;
        }

        // The last argument reloads whichever tab is selected when it runs, which need not be the
        // tab this adapter was built for.
        channelPostsReyclerItem = new ChannelPostsReyclerItem(this, spanCount, posts, null, null, () -> {
            if (lastSelectedTab != null) {
                loadTagContent((JSONObject) lastSelectedTab.getTag());
            }
        });
        recyclerView.setLayoutManager(spanCount > 1 ? new StaggeredGridLayoutManager(spanCount, LinearLayoutManager.VERTICAL) : new LinearLayoutManager(this));
        channelPostsReyclerItem.setFullOrMiniScreenParentView(findViewById(R.id.rootLayout));
        recyclerView.setAdapter(channelPostsReyclerItem);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is null until the first content reply arrives, so earlier lifecycle events
        // are skipped.
        if (channelPostsReyclerItem != null) {
            channelPostsReyclerItem.onActivityStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (channelPostsReyclerItem != null) {
            channelPostsReyclerItem.onActivityStop();
        }
    }

    /**
     * While a video is full screen, back only leaves full screen.
     */
    @Override
    public void onBackPressed() {
        // With no adapter yet, back always leaves. The failure path in onCreate also ends here,
        // where the adapter is still null.
        if (channelPostsReyclerItem != null && !channelPostsReyclerItem.canGoBack()) {
            return;
        }
        super.onBackPressed();
        // The slide animations replace the default exit transition.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
