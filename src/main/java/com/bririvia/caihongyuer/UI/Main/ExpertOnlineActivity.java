/*
 * Shows one expert's detail picture, scaled to the full screen width, under an optional name
 * title. The screen is opened with a "detailImg" URL in its extras. That URL comes either from
 * ExpertListActivity or from openUgcDoctor, which first asks the server for it. Missing extras, a
 * failed download or an error while laying out the image close the screen.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import org.json.JSONObject;

public class ExpertOnlineActivity extends AppCompatActivity {
    private AppController appController;

    /**
     * Looks up an expert's detail image URL on the server and, on success, opens this screen with
     * that URL and the expert's nickname.
     */
    public static void openUgcDoctor(Activity activity, JSONObject obj) {
        try {
            // Prefers "imuid" and falls back to "uid".
            String uid = obj.optString("imuid", obj.optString("uid"));
            // getString throws when "nickname" is absent; the outer catch then logs the error and
            // nothing opens.
            String nickname = obj.getString("nickname");
            AppController appController = (AppController) activity.getApplication();
            // The request carries isdoctor 1, the static AppController.uid, and the chosen entry's
            // id as "aid".
            appController.serverDataHandler.postJsonObjectCustomStatus("https://appapi.caregroup.example/apijson/ugc_list_of_user_v2", new JSONObject()
                            .put("isdoctor", 1)
                            .put("uid", AppController.uid)
                            .put("aid", uid))
                    .subscribe(status -> {
                        // A failed status or a request error opens nothing; errors are only
                        // printed.
                        if (status.succes) {
                            try {
                                String img = status.data.getString("data");
                                Bundle bundle = new Bundle();
                                bundle.putString("detailImg", img);
                                bundle.putString("expert_name", nickname);
                                appController.openActivity(activity, ExpertOnlineActivity.class, bundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, Throwable::printStackTrace);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_online);
        appController = (AppController) this.getApplication();
        try {
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            // Without extras the screen finishes at once, and without the slide transition,
            // because onBackPressed is not used.
            if (getIntent().getExtras() == null)
                finish();
            else {
                ImageView imageView = findViewById(R.id.expert_detail_image);
                // The title is set only when a name was passed, as openUgcDoctor does;
                // ExpertListActivity passes none.
                if (getIntent().getExtras().containsKey("expert_name"))
                    ((TextView) findViewById(R.id.expert_name)).setText(getIntent().getExtras().getString("expert_name"));

                int screenWidth = DimensionManager.getScreenWidth(this);
                View spinnerView = findViewById(R.id.spinner);
                String url = getIntent().getExtras().getString("detailImg");
                appController.imageLoader.downloadImageBytes(url, bytes -> {
                    Bitmap imageBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    runOnUiThread(() -> {
                        try {
                            spinnerView.setVisibility(View.GONE);
                            // Height keeps the bitmap's aspect ratio at full screen width, e.g. a
                            // 1080-pixel screen and a 600×1500 bitmap give 2700.
                            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(screenWidth, (int) (screenWidth * (double) imageBitmap.getHeight() / imageBitmap.getWidth()));
                            imageView.setLayoutParams(l);
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            imageView.setImageBitmap(imageBitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                            onBackPressed();
                        }
                    });
                }, this::onBackPressed);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
