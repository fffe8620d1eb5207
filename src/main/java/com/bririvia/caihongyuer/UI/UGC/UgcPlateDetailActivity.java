/*
 * Shows one discussion plate, passed as a JSON string in the "data" extra, along with its title.
 * It then loads the plate's intro and extra text from the server and attaches a
 * UgcPostRecyclerAdapter that lists the plate's posts. onCreate parses the extra and sets up the
 * views before calling getMorePlateInfo, whose callbacks read those fields. A server failure or
 * request error closes the screen.
 */
package com.bririvia.caihongyuer.UI.UGC;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import org.json.JSONObject;

public class UgcPlateDetailActivity extends AppCompatActivity {
    private AppController appController;
    private JSONObject plate;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private View no_results_found_ui;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ugc_plate_detail);
        try {
            appController = (AppController) getApplication();
            findViewById(R.id.back).setOnClickListener(view -> onBackPressed());
            // Without extras there is no plate to show, so the activity closes and returns before
            // parsing.
            if (getIntent().getExtras() == null) {
                onBackPressed();
                return;
            }
            // A missing or malformed "data" string throws; the catch only logs it, and no request
            // is made.
            plate = new JSONObject(getIntent().getExtras().getString("data"));

            no_results_found_ui = findViewById(R.id.no_results_found_ui);
            recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);

            ((TextView) findViewById(R.id.plate_title)).setText(plate.optString("name"));


            getMorePlateInfo();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests plate details keyed by the plate's "id". On success it fills the intro and extra
     * text and builds the post adapter, giving it the list endpoint with the user's uid and the
     * same pid.
     */
    private void getMorePlateInfo() throws Exception {

        appController.serverDataHandler.postJsonObjectCustomStatus("https://api.healthapp.example/apijson/ugc_plate_v2", new JSONObject().put("pid", plate.opt("id")))
                .subscribe(apiResultStatus -> {
                    if (apiResultStatus.succes) {
                        JSONObject data = apiResultStatus.data.getJSONObject("data");
                        ((TextView) findViewById(R.id.plate_intro)).setText(data.optString("intro"));
                        ((TextView) findViewById(R.id.plate_extra)).setText(data.optString("extra"));
                        recyclerView.setAdapter(new UgcPostRecyclerAdapter(this,
                                null,
                                refreshLayout, DimensionManager.getScreenWidth(this),
                                "https://api.healthapp.example/apijson/ugc_list_v2",
                                new JSONObject()
                                        .put("uid",AppController.uid)
                                        .put("pid",plate.opt("id")),
                                apiResultList -> {
                                    // Called with each result list the adapter loads; an empty
                                    // list shows the empty-state view.
                                    no_results_found_ui.setVisibility(apiResultList.isEmpty() ? View.VISIBLE : View.GONE);
                                }));
                    } else {
                        Toast.makeText(UgcPlateDetailActivity.this, apiResultStatus.data.optString("msg"), Toast.LENGTH_LONG).show();
                        System.out.println(apiResultStatus.data);
                        // A server failure shows the message and leaves the screen.
                        onBackPressed();
                    }
                }, throwable -> {
                    refreshLayout.setRefreshing(true);
                    appController.onUniversalError(throwable, null);
                    onBackPressed();
                });

        // Turns the spinner on while the plate request is outstanding; the same layout is also
        // passed to the post adapter.
        refreshLayout.setRefreshing(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }


}
