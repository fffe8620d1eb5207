/*
 * Shows one user review on its own screen. It reads a long "id" from the launching intent's extras
 * and posts it to the comment-detail endpoint through AppController.getTokenUserAction. A
 * successful response's "data" object is handed to UgcProductReviewPostRecyclerAdapter's list
 * constructor. A failed response shows the server's "msg" as a toast, and request errors go to
 * AppController.onUniversalError. Any exception during setup, such as missing extras, closes the
 * screen through onBackPressed.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class UGCReviewDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ugcreview_details);
        try {
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            AppController appController = (AppController) getApplication();

            long id = getIntent().getExtras().getLong("id");

            appController.getTokenUserAction("https://test-api.app.example/common/user/userComment/detail", new JSONObject().put("id", id), result -> {
                        if (result.succes) {
                            // The adapter only takes a JSONArray, so the single review is wrapped
                            // in a one-element array. Because the host is this activity, each row
                            // hides the product block and the expand toggle and shows up to 20
                            // lines.
                            JSONArray product = new JSONArray();
                            product.put(result.data.getJSONObject("data"));
                            recyclerView.setAdapter(new UgcProductReviewPostRecyclerAdapter(this, DimensionManager.getScreenWidth(this), product));
                        } else {
                            Toast.makeText(this, result.data.optString("msg"), Toast.LENGTH_LONG).show();
                            System.out.println(result.data);
                        }
                    },
                    throwable -> {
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
        // Plays the slide-back animation pair after the activity finishes, for both the back
        // button and the toolbar back view.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
