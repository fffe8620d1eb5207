/*
 * Shows a user's nickname and avatar from a JSON string passed in the "data" extra, and lets them
 * edit and save only their signature. The save handler posts the signature field and dims the
 * button while the request is outstanding. Success sets RESULT_OK and closes; failure restores the
 * button, and a failed status also toasts the server's "msg". A missing bundle or data without the
 * expected keys closes the screen straight away.
 */
package com.bririvia.caihongyuer.UI.UGC;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import org.json.JSONObject;

public class EditUgcUserProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_ugc_user_profile);

        try {
            findViewById(R.id.back).setOnClickListener((v) -> onBackPressed());

            AppController appController = (AppController) getApplication();

            Bundle b = getIntent().getExtras();


            // With no extras there is no profile to show, so the screen closes before any view is
            // filled.
            if (b == null) {
                onBackPressed();
                return;
            }

            // Parsing fails if "data" is absent or not JSON, and getString below throws if
            // "nickname" or "signature" is missing; all of these land in the outer catch, which
            // closes the screen.
            JSONObject data = new JSONObject(b.getString("data"));

            String nickname = data.getString("nickname");
            ((TextView) findViewById(R.id.user_nickname)).setText(nickname);

            // optString gives an empty URL when "headimageurl" is absent; the avatar is requested
            // at 60dp by 60dp in pixels.
            appController.imageLoader.downloadCustomURL(data.optString("headimageurl"),
                    findViewById(R.id.user_profile_pic),
                    appController.returnPixelFromDPI(60),
                    appController.returnPixelFromDPI(60));

            String signature = data.getString("signature");
            EditText signatureField = findViewById(R.id.user_signature);
            // A blank or whitespace-only signature leaves the field unset rather than filling it
            // with spaces.
            if (signature.trim().length() > 0)
                signatureField.setText(signature);

            findViewById(R.id.save).setOnClickListener((v) -> {
                try {
                    JSONObject updatePayload = new JSONObject()
                            .put("signature", signatureField.getText().toString());

                    // The payload carries only "signature"; nickname and avatar are shown here but
                    // never sent.
                    appController.postJsonTokenUserAction(" https://test-api.healthapp.example/common/user/userDepthInfo/update",
                            updatePayload,
                            (cb) -> {
                                if (cb.succes) {
                                    setResult(RESULT_OK);
                                    onBackPressed();
                                } else {
                                    // Undo the disabled, dimmed state applied after sending so the
                                    // user can retry.
                                    v.setClickable(true);
                                    v.setAlpha(1.0f);

                                    System.out.println(cb.data);
                                    // The toast text is the failure response's "msg" field.
                                    Toast.makeText(EditUgcUserProfileActivity.this, cb.data.getString("msg"), Toast.LENGTH_LONG).show();
                                }
                            }, (e2) -> {
                                e2.printStackTrace();

                                v.setClickable(true);
                                v.setAlpha(1.0f);
                            });


                    // Dims and disables save as soon as the request has been issued, preventing
                    // duplicate submissions.
                    v.setClickable(false);
                    v.setAlpha(0.3f);


                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
            // Any setup failure, including bad profile JSON, leaves the screen.
            onBackPressed();
        }

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }


}
