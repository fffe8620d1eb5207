/*
 * Lists experts as tappable full-width images fetched from the server. loadData posts an empty
 * JSON body and passes the returned array to addExpertList. A single entry skips the list and
 * opens ExpertOnlineActivity directly. With several entries, each gets a placeholder ImageView
 * whose height is corrected once its picture downloads. Tapping an image opens
 * ExpertOnlineActivity with that entry's "detailImg".
 */
package com.bririvia.caihongyuer.UI.Main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpertListActivity extends AppCompatActivity {
    private AppController appController;
    /**
     * Loading indicator, hidden by whichever image loads first or by any failed download.
     */
    private View spinner;
    private LinearLayout expert_list_linear_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_list);
        try {
            spinner = findViewById(R.id.spinner);
            appController = (AppController) this.getApplication();
            findViewById(R.id.back).setOnClickListener(v -> {
                onBackPressed();
            });

            expert_list_linear_layout = findViewById(R.id.expert_list_linear_layout);

            loadData();
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    private void loadData() throws Exception {
        // A failed status is only logged, leaving the list empty; a request error closes the
        // screen.
        appController.postJsonTokenUserAction("https://test-api.caregroup.example/app/merchant/chat/doctor/getDoctorListBySelected", new JSONObject(), status -> {
            if (status.succes)
                addExpertList(status.data.getJSONArray("data"));
            else
                System.out.println(status.data);
        }, e -> {
            e.printStackTrace();
            onBackPressed();
        });
    }

    private void addExpertList(JSONArray array) throws Exception {
        // With exactly one expert the list is skipped: the detail screen opens and this one
        // finishes, so going back there skips this list.
        if (array.length() == 1) {
            Bundle bundle = new Bundle();
            bundle.putString("detailImg", array.getJSONObject(0).optString("detailImg"));
            appController.openActivity(this, ExpertOnlineActivity.class, bundle);
            finish();
            return;
        }

        expert_list_linear_layout.removeAllViews();
        // Image width is the screen width less returnPixelFromDPI(20).
        int imageWidth = DimensionManager.getScreenWidth(this) - appController.returnPixelFromDPI(20);
        int margin = appController.returnPixelFromDPI(1);
        for (int i = 0; i < array.length(); ++i) {
            JSONObject obj = array.getJSONObject(i);
            System.out.println(obj);
            ImageView view = new ImageView(this);
            view.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                bundle.putString("detailImg", obj.optString("detailImg"));
                appController.openActivity(this, ExpertOnlineActivity.class, bundle);
            });
            // Placeholder height of returnPixelFromDPI(150) until the bitmap arrives. Views are
            // added in array order, so the list keeps that order even when downloads finish out of
            // order.
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, appController.returnPixelFromDPI(150)));
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            expert_list_linear_layout.addView(view);

            appController.imageLoader.downloadImageBytes(obj.getString("listImg"), bytes -> {
                Bitmap imageBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                runOnUiThread(() -> {
                    // Height keeps the bitmap's aspect ratio at imageWidth, e.g. imageWidth 1020
                    // and a 750×300 bitmap give a height of 408.
                    LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(imageWidth, (int) (imageWidth * (double) imageBitmap.getHeight() / imageBitmap.getWidth()));
                    l.topMargin = margin;
                    l.bottomMargin = margin;
                    view.setLayoutParams(l);
                    view.setScaleType(ImageView.ScaleType.FIT_XY);
                    view.setImageBitmap(imageBitmap);
                    expert_list_linear_layout.invalidate();
                    spinner.setVisibility(View.INVISIBLE);
                });
            }, () -> {
                // A failed download removes only that entry's view; the others stay.
                expert_list_linear_layout.removeView(view);
                spinner.setVisibility(View.GONE);

                Toast.makeText(ExpertListActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
