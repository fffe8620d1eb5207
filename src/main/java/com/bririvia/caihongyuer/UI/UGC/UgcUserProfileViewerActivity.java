/*
 * onCreate reads the user extra into profileUid and the profile object, draws the header through
 * setProfile, shows the edit button only for my own uid, and builds the post adapter before the
 * first refresh. refresh loads the notes, merges a user object from the reply into profile,
 * redraws the header and gives the notes to the adapter. The editor is opened for a result with
 * the profile as data, and its RESULT_OK triggers another refresh.
 */
package com.bririvia.caihongyuer.UI.UGC;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import org.json.JSONObject;

/**
 * Shows a community user's profile and notes. The user comes as a JSON string in the "user" extra
 * (imuid or uid, nickname, headimageurl). On my own profile the notes can be deleted and the
 * signature edited.
 */
public class UgcUserProfileViewerActivity extends AppCompatActivity {
    /**
     * Request code for the editor, checked in onActivityResult.
     */
    private final int EDIT_PROFILE = 10;
    private AppController appController;
    /**
     * Never null, because it comes from optString: a user with neither key gives an empty uid.
     */
    private String profileUid;
    /**
     * The one copy of the header's nickname, avatar and signature. setProfile draws it, refresh
     * updates it and the editor is sent it.
     */
    private JSONObject profile;
    private SwipeRefreshLayout swipeLayout;
    private UgcPostRecyclerAdapter ugcPostRecyclerAdapter;
    private View no_results_found_ui;
    private TextView user_nickname, user_signature;
    private ImageView user_profile_pic;
    private int imageDimen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ugc_user_profile_viewer);
        try {
            appController = (AppController) getApplication();
            findViewById(R.id.back).setOnClickListener(view -> onBackPressed());
            // Without extras there is no user to show.
            if (getIntent().getExtras() == null) {
                // onBackPressed finishes the screen, and the return skips the rest of setup.
                onBackPressed();
                return;
            }
            // A missing or malformed user extra throws here, and the catch at the end closes the
            // screen.
            JSONObject user = new JSONObject(getIntent().getExtras().getString("user"));
            // Prefers "imuid" and falls back to "uid", as the doctor page does.
            profileUid = user.optString("imuid", user.optString("uid"));
            profile = new JSONObject()
                    .put("nickname", user.optString("nickname"))
                    .put("headimageurl", user.optString("headimageurl"))
                    .put("signature", user.optString("signature"));

            imageDimen = appController.returnPixelFromDPI(60);
            user_profile_pic = findViewById(R.id.user_profile_pic);
            user_nickname = findViewById(R.id.user_nickname);
            user_signature = findViewById(R.id.user_signature);
            no_results_found_ui = findViewById(R.id.no_results_found_ui);
            setProfile();

            // Only my own profile can be edited.
            View edit_profile = findViewById(R.id.edit_profile);
            // With no signed-in uid the comparison is false and the button stays hidden.
            if (profileUid.equals(AppController.uid)) {
                edit_profile.setVisibility(View.VISIBLE);
                edit_profile.setOnClickListener(v -> {
                    Bundle bundle = new Bundle();
                    // The editor gets the current profile, including any update from the last
                    // load.
                    bundle.putString("data", profile.toString());
                    appController.openActivityForResult(UgcUserProfileViewerActivity.this, EditUgcUserProfileActivity.class, EDIT_PROFILE, bundle);
                });
            } else {
                edit_profile.setVisibility(View.GONE);
            }

            swipeLayout = findViewById(R.id.swipeLayout);
            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // The adapter is given the profile's uid, so it hides the author header on each note
            // and offers delete on my own notes. It gets no api, so the list is loaded here.
            ugcPostRecyclerAdapter = new UgcPostRecyclerAdapter(this,
                    profileUid,
                    swipeLayout, DimensionManager.getScreenWidth(this),
                    null, null,
                    posts -> no_results_found_ui.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE));
            recyclerView.setAdapter(ugcPostRecyclerAdapter);
            swipeLayout.setOnRefreshListener(this::refresh);
            refresh();
        } catch (Exception e) {
            e.printStackTrace();
            // Any setup failure closes the screen.
            onBackPressed();
        }
    }

    private void setProfile() {
        user_nickname.setText(profile.optString("nickname"));
        String signature = profile.optString("signature");
        user_signature.setText(signature);
        // A signature of blanks only, such as two spaces, hides the line.
        user_signature.setVisibility(signature.trim().isEmpty() ? View.GONE : View.VISIBLE);
        String headImageUrl = profile.optString("headimageurl");
        // An empty URL leaves the avatar as it was rather than asking the loader for nothing.
        if (!headImageUrl.isEmpty()) {
            appController.imageLoader.downloadCustomURL(headImageUrl, user_profile_pic, imageDimen, imageDimen);
        }
    }

    /**
     * Loads the user's notes (page 1, up to 100) and, when the reply carries it, the user's
     * profile under "user".
     */
    private void refresh() {
        try {
            // uid is the signed-in user and aid is the profile owner.
            appController.serverDataHandler.postJsonObjectCustomStatus("https://appapi.healthapp.example/apijson/ugc_list_of_user_v2",
                    new JSONObject()
                            .put("isdoctor", 0)
                            .put("uid", AppController.uid)
                            .put("aid", profileUid)
                            .put("page", 1)
                            .put("pagesize", 100)
            ).subscribe(apiResultStatus -> {
                swipeLayout.setRefreshing(false);
                if (apiResultStatus.succes) {
                    JSONObject user = apiResultStatus.data.optJSONObject("user");
                    if (user != null) {
                        // Nickname and avatar keep their previous values when the reply lacks
                        // them. The signature is taken as given, so a reply without one clears it.
                        profile.put("nickname", user.optString("nickname", profile.optString("nickname")))
                                .put("headimageurl", user.optString("headimageurl", profile.optString("headimageurl")))
                                .put("signature", user.optString("signature"));
                        setProfile();
                    }
                    ugcPostRecyclerAdapter.setPostsData(apiResultStatus.data.getJSONArray("data"));
                } else {
                    System.out.println(apiResultStatus.data);
                    Toast.makeText(this, apiResultStatus.data.optString("msg"), Toast.LENGTH_LONG).show();
                }
            }, throwable -> {
                swipeLayout.setRefreshing(false);
                throwable.printStackTrace();
                appController.onUniversalError(throwable, null);
            });
            // Turned on after subscribing and off in both callbacks, so the first load shows the
            // spinner as well as a pull does.
            swipeLayout.setRefreshing(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A saved signature is read back with the notes.
        if (requestCode == EDIT_PROFILE && resultCode == RESULT_OK) {
            refresh();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed so the slide animation applies to this screen leaving.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
