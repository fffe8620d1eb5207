/*
 * Lists all reviews for one vaccine product. It reads "vaccineInfoId" from the intent extras and
 * requests page 1, with a page size of 1000, from the list2 comment endpoint. On success,
 * data.dataList goes to UgcProductReviewPostRecyclerAdapter's list constructor. Because the host
 * is this activity, the adapter hides each row's product block. There is no paging or
 * pull-to-refresh, so this single request is everything the screen shows. Failures show the
 * server's "msg" as a toast, request errors go to AppController.onUniversalError, and setup
 * exceptions close the screen.
 */
package com.bririvia.caihongyuer.UI.UGCProductReview;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import org.json.JSONObject;

public class VaccineProductUGCReviewListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vaccine_product_ugcreview_list);
        try {
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            AppController appController = (AppController) getApplication();

            long vaccineInfoId = getIntent().getExtras().getLong("vaccineInfoId");

            appController.getTokenUserAction("https://test-api.app.example/common/user/userComment/list2", new JSONObject()
                            .put("vaccineInfoId", vaccineInfoId)
                            .put("pageNum", 1)
                            .put("pageSize", 1000),
                    result -> {
                        if (result.succes) {
                            // The list constructor passes no api or params, so the adapter does
                            // not fetch again and shows no top margin on the first row.
                            recyclerView.setAdapter(new UgcProductReviewPostRecyclerAdapter(this, DimensionManager.getScreenWidth(this),
                                    result.data.getJSONObject("data").getJSONArray("dataList")));
                        } else {
                            Toast.makeText(this, result.data.optString("msg"), Toast.LENGTH_LONG).show();
                            System.out.println(result.data);
                        }
                    }, throwable -> {
                        throwable.printStackTrace();
                        appController.onUniversalError(throwable, null);
                    });
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-back animation pair after the activity finishes.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
