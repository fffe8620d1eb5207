/*
 * Lets the user type a comment and posts it, together with the given cid and the user's nickname,
 * uid and optional avatar, to one of two endpoints chosen by the isMensesPost extra. The publish
 * button's alpha doubles as its enabled state: 0.4 while the trimmed text is empty, 1.0 otherwise.
 * While a request is in flight the button is hidden and unclickable and a spinner shows. On
 * success the screen returns RESULT_OK and closes; on failure it restores the button and shows a
 * toast.
 */
package com.bririvia.caihongyuer.UI.Social;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.ApiResultStatus;
import com.bririvia.caihongyuer.Utility.AppController;
import com.pnikosis.materialishprogress.ProgressWheel;

import org.json.JSONObject;

public class CreateCommentActivity extends AppCompatActivity {
    private AppController appController;

    private ProgressWheel spinner;
    private View publish;
    private String cid;
    private boolean isMensesPost = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_comment);
        try {
            appController = (AppController) getApplication();
            if (getIntent().getExtras() == null) {
                // Without extras the method stops here, so publish and spinner stay null and no
                // listeners are attached.
                return;
            }
            cid = getIntent().getExtras().getString("cid");
            isMensesPost = getIntent().getExtras().getBoolean("isMensesPost", false);

            spinner = findViewById(R.id.spinner);

            View back = findViewById(R.id.back);
            back.setOnClickListener(view -> {
                onBackPressed();
            });

            EditText comment_edit_text = findViewById(R.id.publish_comment_edit_text);
            publish = findViewById(R.id.publish_comment);
            comment_edit_text.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.toString().trim().isEmpty()) {
                        publish.setAlpha((float)0.4);
                    } else {
                        publish.setAlpha((float) 1.0);
                    }
                }

                public void afterTextChanged(Editable s) {

                }
            });

            publish.setOnClickListener((View view2) -> {
                // Alpha below 1 means the text was empty or only whitespace when last edited.
                if (publish.getAlpha() < 1) {
                    Toast.makeText(this, "请先输入您的评论再提交", Toast.LENGTH_LONG).show();
                    return;
                }
                publishComment(comment_edit_text.getText().toString());
            });

            if (appController.user_data == null) {
                // User data is fetched early so it is likely ready by the time the user publishes.
                appController.refreshUserData();
            }
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }


    private void publishComment(String comment) {
        try {
            if (appController.user_data == null) {
                // If the profile still is not loaded, this tap only starts a refresh and sends
                // nothing; the user must tap again.
                appController.refreshUserData();
            } else {
                publish.setVisibility(View.INVISIBLE);
                spinner.setVisibility(View.VISIBLE);
                spinner.spin();

                // The nickname is read from the loaded profile, and getString throws if it is
                // absent, which the catch below only logs.
                JSONObject data = new JSONObject().put("comment", comment).put("cid", cid).put("nickname", appController.user_data.getString("nickname")).put("uid", AppController.uid);

                // The avatar field is sent only when the profile has a heading value.
                if (appController.user_data.has("heading")) {
                    data.put("avatar", appController.user_data.getString("heading"));
                }


                // The flag from the intent picks the menses comment endpoint or the organisation
                // content comment endpoint.
                String endpoint = isMensesPost ? "https://appapi.service.example/apijson/menses_comment" : "https://appapi.service.example/apijson/org_content_comment";
                appController.serverDataHandler.postJsonObjectCustomStatus(endpoint, data).subscribe((ApiResultStatus status) -> {
                    if (status.succes) {
                        System.out.println(status.data);
                        setResult(Activity.RESULT_OK);
                        onBackPressed();
                    } else {
                        // Failure restores the button and hides the spinner so the same text can
                        // be submitted again.
                        publish.setClickable(true);
                        publish.setVisibility(View.VISIBLE);
                        spinner.setVisibility(View.INVISIBLE);
                        System.out.println(status.data);
                        Toast.makeText(this, R.string.failed, Toast.LENGTH_LONG).show();
                    }
                }, (Throwable throwable) -> {
                    throwable.printStackTrace();
                    publish.setClickable(true);
                    publish.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.INVISIBLE);
                    Toast.makeText(this, R.string.failed_to_connect_to_server, Toast.LENGTH_LONG).show();
                });

                // Set after subscribing; both failure paths turn clicking back on.
                publish.setClickable(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
