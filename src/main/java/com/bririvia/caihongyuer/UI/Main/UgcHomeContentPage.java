/*
 * Shows the user-posts page of a view pager. It loads a row of label tabs from the server, adds a
 * fixed review tab at the end, and swaps the RecyclerView adapter whenever a tab is clicked. The
 * constructor reads the time the first tab was last opened and asks the server whether newer
 * content exists, reporting 1 or 0 through the badge consumer. onPageCreated binds the views and
 * calls getLabels; only after the labels succeed does addHomeUgcPlateCards run. Tab selection
 * state lives in last_tab_title and last_tab_line. openUGCReviewTab carries a review-tab request
 * that arrives before any tabs exist.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.SimpleDialog;
import com.bririvia.caihongyuer.UI.SharedViews.ViewPagerItem;
import com.bririvia.caihongyuer.UI.UGC.CreatePostActivity;
import com.bririvia.caihongyuer.UI.UGC.CreateQuestionPostActivity;
import com.bririvia.caihongyuer.UI.UGC.SearchUGC;
import com.bririvia.caihongyuer.UI.UGC.UgcPlateDetailActivity;
import com.bririvia.caihongyuer.UI.UGC.UgcPostRecyclerAdapter;
import com.bririvia.caihongyuer.UI.UGCProductReview.UgcProductReviewPostRecyclerAdapter;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import io.reactivex.functions.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pager drives this class through the ViewPagerItem callbacks. View fields stay null until
 * onPageCreated runs, so every method that touches views depends on it having run first.
 */
public class UgcHomeContentPage implements ViewPagerItem {
    /**
     * True only when the preference had no stored value. onPageSelected reads it, shows the dialog
     * once and clears it.
     */
    private boolean show_ugc_pop_view=false;
    /**
     * Set by selectUGCReviewTab when no tabs exist yet. setLabels reads it after building the tabs
     * and then resets it.
     */
    private boolean openUGCReviewTab=false;
    /**
     * While true, checkNewContentAmount clears the badge instead of querying the server.
     * onPageSelected and onPageUnSelected keep it up to date.
     */
    private boolean pageIsSelected=false;

    private View
            layout;
    private Activity activity;
    private AppController appController;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private View no_results_ui;
    private View collapsing_toolbar,search_ugc_bar;
    private LinearLayout ugc_labels_layout;
    private LinearLayout home_ugc_plate_card_linear_layout;
    private View home_ugc_plate_card_layout_parent_layout;
    private HorizontalScrollView ugc_labels_layout_scroll_view;
    private TextView last_tab_title;
    private View last_tab_line;

    /**
     * Epoch milliseconds of the last time the tab at index 0 was opened. It is persisted so the
     * new-content check can survive restarts.
     */
    private long lastOpenedFirstTab;
    /**
     * Receives 1 when the server reports content newer than lastOpenedFirstTab. It receives 0 when
     * there is none or when the page or first tab is opened.
     */
    private Consumer<Integer> onContentBadgeAmount;

    public UgcHomeContentPage(Activity activity, View layout, Consumer<Integer> onContentBadgeAmount){
        this.layout=layout;
        this.activity=activity;
        this.appController=(AppController)activity.getApplication();
        this.onContentBadgeAmount=onContentBadgeAmount;
        // With nothing stored, the default is the current time, so the first check asks only for
        // content newer than this moment.
        this.lastOpenedFirstTab=appController.appDataStore.getLongInSharedPreference("lastOpenedFirstTab",System.currentTimeMillis());
        // pageIsSelected is still false here, so this first call always goes to the server.
        checkNewContentAmount();

        // A stored value means the pop-up was already shown; completing without a value means it was not
        appController.appDataStore.getBooleanFromSharedPreferences("show_ugc_pop_view").subscribe(pop_ugc_view->{
            show_ugc_pop_view=false;
        },throwable -> {
            throwable.printStackTrace();
        },()->{
            show_ugc_pop_view=true;
        });
    }


    @Override
    public void onPageCreated() {
        // The views are looked up inside the layout passed to the constructor, so they must exist
        // in that layout.
        recyclerView=layout.findViewById(R.id.recycler_view);
        this.ugc_labels_layout_scroll_view=layout.findViewById(R.id.ugc_labels_layout_scroll_view);
        this.ugc_labels_layout=ugc_labels_layout_scroll_view.findViewById(R.id.ugc_content_labels_layout);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        this.refreshLayout=layout.findViewById(R.id.swipeLayout);

        this.collapsing_toolbar=layout.findViewById(R.id.collapsing_toolbar);
        this.home_ugc_plate_card_layout_parent_layout=layout.findViewById(R.id.home_ugc_plate_card_layout_parent_layout);
        this.home_ugc_plate_card_linear_layout=home_ugc_plate_card_layout_parent_layout.findViewById(R.id.home_ugc_plate_card_layout);

        this.no_results_ui=layout.findViewById(R.id.no_results_found_ui);
        // Gives the empty-state view the accent background and its own text. Adapter callbacks
        // later toggle its visibility.
        no_results_ui.setBackgroundColor(AppController.colorAccent);
        TextView no_results_text=no_results_ui.findViewById(R.id.no_result_text);
        no_results_text.setText("还没有内容哦");

        layout.findViewById(R.id.create_ugc).setOnClickListener(view -> {
            // Both create buttons use the same request code, HomeActivity.CREATE_POST. They differ
            // only in which activity they start.
            appController.openActivityForResult(activity, CreatePostActivity.class,HomeActivity.CREATE_POST,null);
        });
        layout.findViewById(R.id.create_question_ugc).setOnClickListener(view -> {
            appController.openActivityForResult(activity, CreateQuestionPostActivity.class,HomeActivity.CREATE_POST,null);
        });

        this.search_ugc_bar=layout.findViewById(R.id.search_ugc_bar);
        search_ugc_bar.setOnClickListener(view -> {
            // Animates the search icon into the search screen as a shared element named
            // "search_ugc_bar".
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity,view.findViewById(R.id.search_icon), "search_ugc_bar");
            activity.startActivity(new Intent(activity, SearchUGC.class),options.toBundle());
        });

        // Starts the loading chain: labels first, then plate cards from inside the label success
        // handler.
        getLabels();
    }
    /**
     * Rebuilds the plate card list from the server on every call, so repeated calls replace the
     * cards instead of adding more.
     */
    private void addHomeUgcPlateCards(){
        appController.serverDataHandler.performHTTPGETRequestCustomStatus("https://appapi.service.example/apijson/ugc_plates_list_v2",null,null).subscribe(adapterConsumerStatus -> {
            LayoutInflater inflater=activity.getLayoutInflater();
            JSONArray data=adapterConsumerStatus.data.optJSONArray("data");
            // Child 0 is the section label. It is saved, the layout is cleared, and the label is
            // put back first. For example, three plates returned give four children: the label
            // plus three cards.
            View sectionLabel=home_ugc_plate_card_linear_layout.getChildAt(0);
            home_ugc_plate_card_linear_layout.removeAllViews();
            home_ugc_plate_card_linear_layout.addView(sectionLabel);
            for(int i=0;i<data.length();i++)
            {
                JSONObject jsonObject=data.getJSONObject(i);
                CardView view =(CardView) inflater.inflate(R.layout.home_ugc_plate_card,home_ugc_plate_card_linear_layout,false);
                // The color string goes straight to Color.parseColor. If it is missing or
                // malformed, the lambda throws and the remaining cards are not added.
                view.setCardBackgroundColor(Color.parseColor(jsonObject.getString("color")));
                appController.setTextOnTextView(view,R.id.title,jsonObject.optString("name"));
                home_ugc_plate_card_linear_layout.addView(view);
                view.setOnClickListener(view1 -> {
                    try {
                        Bundle bundle=new Bundle();
                        // The whole plate object is passed to the detail screen as a JSON string
                        // under the key "data".
                        bundle.putString("data",jsonObject.toString());
                        appController.openActivity(activity, UgcPlateDetailActivity.class,bundle);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                });
            }
        },throwable -> {
            // Stops the refresh spinner that getLabels turned on.
            refreshLayout.setRefreshing(false);
            appController.onUniversalError(throwable,null);
        });
    }
    /**
     * Fetches the top labels. On success it builds the tabs, which selects one and installs its
     * adapter, and then loads the plate cards.
     */
    private void getLabels(){
        appController.serverDataHandler.performHTTPGETRequestCustomStatus("https://appapi.service.example/apijson/ugc_get_top_plates_v2",null,null).subscribe(adapterConsumerStatus -> {
           JSONArray labels=adapterConsumerStatus.data.optJSONArray("data");
           setLabels(labels);

           addHomeUgcPlateCards();
        },throwable -> {
            refreshLayout.setRefreshing(false);
            appController.onUniversalError(throwable,null);
        });
        // Turns the spinner on right after subscribing. Only the error handlers in this file turn
        // it off.
        refreshLayout.setRefreshing(true);
    }

    /**
     * Clears the tab strip and adds one tab per label, then appends the review tab. It then clicks
     * either the review tab or the first tab, so some adapter is always installed.
     */
    private void setLabels(JSONArray labels) {
        this.ugc_labels_layout.removeAllViews();
        LayoutInflater inflater= LayoutInflater.from(activity);
        for(int i=0;i<labels.length();i++)
        {
            JSONObject label=labels.optJSONObject(i);

            // Inflated without a parent. The LinearLayout params are supplied later in addView.
            View view=inflater.inflate(R.layout.tab,null);
            View tab_line=view.findViewById(R.id.tab_line);
            TextView tab_title=view.findViewById(R.id.tab_title);

            tab_title.setTextSize(17);
            tab_title.setTextColor(AppController.colorGray);

            // Before layout the title width is 0. The listener waits until the width exceeds 10dp,
            // then sets the underline to the same width and unregisters itself so it runs only
            // once.
            tab_title.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(tab_title.getWidth()>appController.returnPixelFromDPI(10)) {
                        ViewGroup.LayoutParams params=tab_line.getLayoutParams();
                        params.width=tab_title.getWidth();
                        tab_title.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        tab_line.setLayoutParams(params);
                    }
                }
            });

            tab_title.setText(label.optString("name"));
            tab_line.setBackgroundColor(AppController.colorAccent);

            // Copies the loop index into an effectively final local so the click lambda can use
            // it.
            int index=i;
            view.setOnClickListener(view1 -> {
               selectTab(index,view,tab_title,tab_line,label);
            });

            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only the first tab gets a start margin and only a later last label gets an end
            // margin. With a single label, that label takes the i==0 branch and gets only the
            // start margin.
            if(i==0)
            {
                params.setMarginStart(appController.returnPixelFromDPI(10));
            }
            else if(i==labels.length()-1)
                params.setMarginEnd(appController.returnPixelFromDPI(10));
            this.ugc_labels_layout.addView(view,params);
        }
        // The review tab is always appended after the server labels, so it is the last child.
        // selectUGCReviewTab and the check below rely on that.
        addUgcProductReviewTab();
        if(this.openUGCReviewTab) {
            View tab = ugc_labels_layout.getChildAt(ugc_labels_layout.getChildCount() - 1);
            tab.callOnClick();
            tab.requestFocus();
            this.openUGCReviewTab=false;
        }
        else ugc_labels_layout.getChildAt(0).callOnClick();
    }

    /**
     * Can be called before the tabs exist. In that case the request is stored and carried out at
     * the end of setLabels.
     */
    public void selectUGCReviewTab(){
        try{
            if(ugc_labels_layout.getChildCount()==0) openUGCReviewTab=true;
            else {
                View tab = ugc_labels_layout.getChildAt(ugc_labels_layout.getChildCount() - 1);
                tab.callOnClick();
                tab.requestFocus();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the fixed review tab with the same styling and underline sizing as the label tabs.
     */
    private void addUgcProductReviewTab(){
        LayoutInflater inflater= LayoutInflater.from(activity);
        View view=inflater.inflate(R.layout.tab,null);
        View tab_line=view.findViewById(R.id.tab_line);
        TextView tab_title=view.findViewById(R.id.tab_title);

        tab_title.setTextSize(17);
        tab_title.setTextColor(AppController.colorGray);

        tab_title.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(tab_title.getWidth()>appController.returnPixelFromDPI(10)) {
                    ViewGroup.LayoutParams params=tab_line.getLayoutParams();
                    params.width=tab_title.getWidth();
                    tab_title.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    tab_line.setLayoutParams(params);
                }
            }
        });

        tab_title.setText("用户评价");
        tab_line.setBackgroundColor(AppController.colorAccent);

        view.setOnClickListener(view1 -> {
            try {
                // Takes focus and updates the highlight before the adapter is swapped.
                view.requestFocus();
                markTabAsSelected(view, tab_title, tab_line);

                // Requests page 1 with a page size of 100. Unlike the label tabs, it sends no uid.
                UgcProductReviewPostRecyclerAdapter adapter=new UgcProductReviewPostRecyclerAdapter(activity,refreshLayout, DimensionManager.getScreenWidth(activity),
                        "https://test-api.service.example/common/user/userComment/list",
                        new JSONObject().put("pageNum",1).put("pageSize",100),no_results_status -> {
                    // The adapter reports its status back; an empty status shows the no-results
                    // view and anything else hides it.
                    if(no_results_status.isEmpty()) no_results_ui.setVisibility(View.VISIBLE);
                    else no_results_ui.setVisibility(View.GONE);
                });
                adapter.setShowMarginOnFirstItem(false);
                recyclerView.setAdapter(adapter);

                // Hides the plate cards and search bar and shrinks the collapsing header to 45dp.
                // selectTab restores the header to WRAP_CONTENT and shows the search bar again.
                home_ugc_plate_card_layout_parent_layout.setVisibility(View.GONE);
                search_ugc_bar.setVisibility(View.GONE);
                ViewGroup.LayoutParams params=collapsing_toolbar.getLayoutParams();
                params.height=appController.returnPixelFromDPI(45);
                collapsing_toolbar.setLayoutParams(params);
            }catch (Exception e){
                e.printStackTrace();
            }
        });

        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(appController.returnPixelFromDPI(10));
        ugc_labels_layout.addView(view,params);
    }

    /**
     * Restores the previous tab to gray, normal, 17sp with an accent underline. It then marks the
     * new tab bold at 18sp with a blue underline. On the very first call both previous references
     * are null, so only the new tab is styled.
     */
    private void markTabAsSelected(View tab,TextView tab_title,View tab_line){
        if(last_tab_title!=null)
        {
            last_tab_title.setTextColor(AppController.colorGray);
            last_tab_title.setTypeface(null,Typeface.NORMAL);
            last_tab_title.setTextSize(17);
        }
        if(last_tab_line!=null)
            last_tab_line.setBackgroundColor(AppController.colorAccent);

        this.last_tab_title=tab_title;
        this.last_tab_line=tab_line;
        this.last_tab_title.setTextColor(AppController.colorGray);
        this.last_tab_line.setBackgroundColor(AppController.colorBlue);
        this.last_tab_title.setTypeface(null,Typeface.BOLD);
        this.last_tab_title.setTextSize(18);
        // Scrolls the strip so the selected tab's left edge lines up with the start of the visible
        // area.
        ugc_labels_layout_scroll_view.smoothScrollTo(tab.getLeft(),0);
    }

    /**
     * Shows the search bar again and installs a post adapter for the label's id. It then handles
     * index 0 and index 1 specially. Any exception is printed and the selection stays partly
     * applied.
     */
    private void selectTab(int i,View tab,TextView tab_title,View tab_line,JSONObject label)
    {
        try{
            search_ugc_bar.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params=collapsing_toolbar.getLayoutParams();
            params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
            collapsing_toolbar.setLayoutParams(params);

            markTabAsSelected(tab,tab_title,tab_line);
            UgcPostRecyclerAdapter adapter=new UgcPostRecyclerAdapter(activity,null,refreshLayout,
                    DimensionManager.getScreenWidth(activity),
                    "https://appapi.service.example/apijson/ugc_list_by_tab_v2",
                    new JSONObject().put("uid",AppController.uid).put("tabid",label.opt("id").toString()),no_results_status -> {
               if(no_results_status.isEmpty()) no_results_ui.setVisibility(View.VISIBLE);
               else no_results_ui.setVisibility(View.GONE);
            });
            // Both the first-item margin and the plate card section depend on the label id
            // equalling -3. Any other id hides the cards.
            adapter.setShowMarginOnFirstItem(label.optInt("id")==-3);
            recyclerView.setAdapter(adapter);

            home_ugc_plate_card_layout_parent_layout.setVisibility(label.optInt("id")==-3?View.VISIBLE:View.GONE);

            // Opening the first tab clears the badge and persists the current time. Later
            // new-content checks then ask only for posts after this moment.
            if(i==0) {
                this.lastOpenedFirstTab=System.currentTimeMillis();
                onContentBadgeAmount.accept(0);
                appController.appDataStore.putLongInSharedPrefernce("lastOpenedFirstTab",lastOpenedFirstTab);
            }
            else if(i==1 && (AppController.LOCATION_LONGITUDE==null || AppController.LOCATION_LATITUDE==null))
            {
                if(appController.gpsLocationResolver.checkIfCanGetLocationUpdates(activity)) {
                    Toast.makeText(activity, "当前信号差，系统获取不到您的地理位置，可稍后再试", Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(activity, "您没有给APP获取位置的权限。打开位置权限，可浏览附近人笔记", Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reports the badge value. It uses 0 at once while the page is selected; otherwise it posts
     * lastOpenedFirstTab to the server and reads a boolean from the reply.
     */
    private void checkNewContentAmount(){
        try{
            if(this.pageIsSelected){
                onContentBadgeAmount.accept(0);
            }
            else{
                appController.serverDataHandler.postJsonObjectCustomStatus("https://appapi.service.example/apijson/check_new_ugc",new JSONObject().put("time",this.lastOpenedFirstTab)).subscribe(httpRequestStatus -> {
                    try {
                        // A non-success reply leaves the badge unchanged and only prints the data.
                        if(httpRequestStatus.succes){
                            boolean response=httpRequestStatus.data.getBoolean("data");
                            if(response) onContentBadgeAmount.accept(1);
                            else onContentBadgeAmount.accept(0);
                        }else{
                            System.out.println(httpRequestStatus.data);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                },throwable -> {
                    throwable.printStackTrace();
                    appController.onUniversalError(throwable,null);
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks the current adapter to refresh its posts. Does nothing when no adapter is set yet, and
     * any exception is printed.
     */
    public void refreshPage(){
        try {
            if(recyclerView.getAdapter()!=null)
            ((UgcPostRecyclerAdapter)recyclerView.getAdapter()).refreshPosts();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        // Repeats the new-content check on every resume. While the page is selected this only
        // clears the badge.
        checkNewContentAmount();
    }

    @Override
    public void onPause() {

    }

    /**
     * Marks the page as selected and clears the badge. If the pop-up is pending, its flag is
     * persisted synchronously before the dialog appears, so it will not show again on later
     * launches.
     */
    @Override
    public void onPageSelected() {
        try{
            this.pageIsSelected=true;
            onContentBadgeAmount.accept(0);
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            if(show_ugc_pop_view){
                appController.appDataStore.putBooleanInSharedPreferenceSync("show_ugc_pop_view",false);
                    SimpleDialog.showDialogForLayout((FragmentActivity)activity, R.layout.ugc_pop_up_dialog, (dialog, dialogLayout) -> {
                        dialogLayout.findViewById(R.id.ok_button).setOnClickListener(view -> {
                            dialog.dismiss();
                        });
                    });
                show_ugc_pop_view=false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPageUnSelected(int position) {
        // Once unselected, the next resume again asks the server for new content.
        this.pageIsSelected=false;
    }

    @Override
    public void onPageDestroyed() {

    }
}
