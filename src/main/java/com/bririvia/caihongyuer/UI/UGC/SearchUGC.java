/*
 * Search screen for user-generated posts. A keyword comes from the keyboard's search action or
 * from tapping a history or hot-search label; it is posted to the server and matching posts are
 * shown in a list. When no results are shown, a panel lists the user's past searches and the hot
 * searches, and a delete control clears the history after confirmation. performSearch switches
 * between the result list and that panel. refreshSearchParams fetches both label sets and passes
 * each to attachSearchParams, which rebuilds one label group and hides its section when the group
 * is empty. The keyboard is raised half a second after the screen is created.
 */
package com.bririvia.caihongyuer.UI.UGC;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.IosConfirmDialog;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchUGC extends AppCompatActivity {

    private AppController appController;
    private EditText searchField;
    private View search_params_layout;
    private FlexboxLayout hotSearchFlexLayout;
    private FlexboxLayout searchHistoryFlexLayout;
    private RecyclerView recyclerView;
    private UgcPostRecyclerAdapter ugcPostRecyclerAdapter;
    /**
     * Screen width in pixels, measured once in onCreate and passed to the post adapter for its
     * layout.
     */
    private int screenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_ugc);

        try {
            appController = (AppController) getApplication();

            findViewById(R.id.back).setOnClickListener((v) -> onBackPressed());
            searchField = findViewById(R.id.search_edit_text);
            search_params_layout = findViewById(R.id.search_params_layout);
            hotSearchFlexLayout = search_params_layout.findViewById(R.id.hot_search_flex_layout);
            searchHistoryFlexLayout = search_params_layout.findViewById(R.id.search_history_flex_layout);

            recyclerView = findViewById(R.id.recycler_view);
            screenWidth = DimensionManager.getScreenWidth(this);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            ugcPostRecyclerAdapter = new UgcPostRecyclerAdapter(this, screenWidth);
            ugcPostRecyclerAdapter.setShowMarginOnFirstItem(false);
            recyclerView.setAdapter(ugcPostRecyclerAdapter);

            searchField.setOnEditorActionListener((v, actionId, event) -> {
                // Only the search action is consumed; an empty field is ignored, but the action
                // still returns true, so it is treated as handled.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchField.getText().length() > 0)
                        performSearch(searchField.getText().toString());
                    return true;
                }
                return false;
            });

            search_params_layout.findViewById(R.id.delete).setOnClickListener((v) -> {
                // Runs only on confirmation; it posts the uid to the clear endpoint and, on
                // success, hides just the history section, leaving the hot searches in place.
                IosConfirmDialog.showDialog(this, true, null, "确认删除全部历史记录？", "确认", "取消", () -> {
                            try {
                                appController.serverDataHandler.postJsonObjectCustomStatus("https://appapi.healthapp.example/apijson/ugc_clear_search_v2", new JSONObject().put("uid"
                                        , AppController.uid))
                                        .subscribe((cb) -> {
                                            if (cb.succes) {
                                                search_params_layout.findViewById(R.id.search_history_layout).setVisibility(View.GONE);
                                            } else {
                                                Toast.makeText(this, cb.data.optString("msg"), Toast.LENGTH_LONG).show();
                                                System.out.println(cb.data);
                                            }
                                        }, Throwable::printStackTrace);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }, null
                );
            });


            // First fill of the history and hot-search panel, shown before any query is made.
            refreshSearchParams();

            // The keyboard is shown 500 ms after creation through a Handler on the thread running
            // onCreate.
            new Handler().postDelayed(() -> {
                appController.showKeyBoardForEditText(searchField);
            }, 500);


        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }

    }


    private void performSearch(String query) {
        try {

            // Always asks for the first page of up to 100 posts; this class never requests further
            // pages.
            JSONObject jsonObject = new JSONObject().put("uid", AppController.uid).put("keyword", query)
                    .put("pageNum", 1).put("pageSize", 100);

            appController.serverDataHandler.postJsonObjectCustomStatus("https://appapi.healthapp.example/apijson/ugc_search_v2", jsonObject)
                    .subscribe((cb) -> {
                        if (cb.succes) {
                            JSONArray data = cb.data.getJSONArray("data");

                            // With no matches, the list is hidden and the panel shown and
                            // refreshed, followed by a toast; with matches, the panel goes
                            // invisible and the list is shown. INVISIBLE keeps each view's space
                            // in the layout.
                            if (data.length() == 0) {
                                recyclerView.setVisibility(View.INVISIBLE);
                                search_params_layout.setVisibility(View.VISIBLE);

                                refreshSearchParams();

                                Toast.makeText(this, "没有找到相关内容，换其他关键词试试", Toast.LENGTH_LONG).show();
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                                search_params_layout.setVisibility(View.INVISIBLE);
                            }

                            // Called even for an empty array, so the adapter receives every result
                            // set, including one with no posts.
                            ugcPostRecyclerAdapter.setPostsData(data);
                        } else {
                            System.out.println(cb.data);
                            Toast.makeText(this, cb.data.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }, (e) -> {
                        e.printStackTrace();
                        // Network or parse errors are handed to the app-wide handler rather than
                        // shown here.
                        appController.onUniversalError(e, null);
                    });


            // Hides the keyboard right after the request is issued, without waiting for the
            // response.
            appController.hideKeyBoardForEditText(searchField);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void refreshSearchParams() {
        try {
            appController.serverDataHandler.postJsonObjectCustomStatus("https://appapi.healthapp.example/apijson/ugc_search_record_v2",
                    new JSONObject().put("uid", AppController.uid))
                    .subscribe((cb) -> {
                        if (cb.succes) {
                            // Expects data.record (the user's history) and data.hot arrays; if
                            // either is missing, getJSONObject or getJSONArray throws inside the
                            // callback.
                            JSONObject data = cb.data.getJSONObject("data");
                            JSONArray record = data.getJSONArray("record");
                            JSONArray hot = data.getJSONArray("hot");
                            attachSearchParams(record, search_params_layout.findViewById(R.id.search_history_layout), searchHistoryFlexLayout);
                            attachSearchParams(hot, search_params_layout.findViewById(R.id.hot_search_layout), hotSearchFlexLayout);
                        } else {
                            System.out.println(cb.data);
                            Toast.makeText(this, cb.data.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }, Throwable::printStackTrace);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void attachSearchParams(JSONArray searchParams, View container, FlexboxLayout flexboxLayout) {
        // Old labels are removed first so repeated refreshes replace the group instead of
        // appending to it.
        flexboxLayout.removeAllViews();


        if (searchParams.length() == 0) {
            // An empty list hides the whole section, including its heading, not just the label
            // group.
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
            LayoutInflater inflater = LayoutInflater.from(this);

            // 13dp is used for horizontal padding and half of it for vertical; at 3x density that
            // is 39 px on the sides and 39 / 2 = 19 px top and bottom.
            int margin = appController.returnPixelFromDPI(13);

            for (int i = 0; i < searchParams.length(); i++) {
                // optString turns each entry into text; a missing entry gives an empty string.
                String searchParam = searchParams.optString(i);
                TextView labelTextView = (TextView) inflater.inflate(R.layout.create_post_label, flexboxLayout, false);

                labelTextView.setText(searchParam);
                labelTextView.setTextSize(13f);
                labelTextView.setPadding(margin, margin / 2, margin, margin / 2);
                // Each label captures its own text; a tap copies it into the field, moves the
                // cursor to the end, hides the keyboard and searches for it.
                labelTextView.setOnClickListener((v) -> {
                    searchField.setText(searchParam);
                    searchField.setSelection(searchParam.length());
                    appController.hideKeyBoardForEditText(searchField);
                    performSearch(searchParam);
                });


                flexboxLayout.addView(labelTextView);
            }
        }


    }

}
