/*
 * Shows the logged-in user's picture, nickname and phone number, read from the application's
 * cached user_data, with a bottom sheet that dims the screen behind it while expanded. The sheet
 * starts collapsed. Tapping the dim layer collapses it, and the sheet callback hides the dim layer
 * on collapse and shows it on full expansion. Without cached user data the screen closes.
 */
package com.bririvia.caihongyuer.UI.User;

import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import org.json.JSONObject;

public class UserInformationActivity extends AppCompatActivity {
    private AppController appController;
    private BottomSheetBehavior bottomSheetBehavior;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_information);
        try {
            appController=(AppController)getApplication();
            findViewById(R.id.back).setOnClickListener(v->onBackPressed());
            bottomSheetBehavior=BottomSheetBehavior.from(findViewById(R.id.attach_profile_pic_bottom_sheet));
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            final View dim_view=findViewById(R.id.dim_view);
            dim_view.setOnClickListener(v->{
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });
            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Intermediate states such as dragging or settling leave the dim layer as it
                    // was.
                    if(newState==BottomSheetBehavior.STATE_COLLAPSED){
                        dim_view.setVisibility(View.GONE);
                    }else if(newState==BottomSheetBehavior.STATE_EXPANDED){
                        dim_view.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                }
            });
            // Without cached user data there is nothing to show, so the screen closes.
            if(appController.user_data==null){
                onBackPressed();
            }
            initializeUserDetails();
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }
    /**
     * Casts the found view to TextView, so id must name a TextView in this layout.
     */
    private void setTextOnTextView(int id,String data){
        ((TextView)findViewById(id)).setText(data);
    }
    private void initializeUserDetails(){
        try {
            JSONObject user_data=appController.user_data;
            // Each field is filled only when its key is present, so an absent key leaves the
            // layout's default; the picture is requested at 50 by 70 dp, converted to pixels.
            if(user_data.has("heading")){
                appController.imageLoader.downloadCustomURL(user_data.getString("heading"),(ImageView) findViewById(R.id.user_profile_pic),appController.returnPixelFromDPI(50),appController.returnPixelFromDPI(70));
            }
            if(user_data.has("nickname")){
                // The nickname goes to both the editable field and the header name.
                setTextOnTextView(R.id.profile_username_edit,user_data.getString("nickname"));
                setTextOnTextView(R.id.profile_username,user_data.getString("nickname"));
            }
            if(user_data.has("mobile")){
                setTextOnTextView(R.id.profile_phone_edit,user_data.getString("mobile"));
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
