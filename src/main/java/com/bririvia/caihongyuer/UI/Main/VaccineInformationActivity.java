/*
 * Shows the vaccine overview screen, built from a product list fetched by GET. The reply's "data"
 * array must hold at least two objects: the first fills the popular-vaccines grid and the second
 * the national-free grid. Each entry becomes an inflated card, and tapping a card passes that
 * entry's JSON as "data" to VaccineActivity. Two buttons open VaccineScheduleActivity on tab 1 or
 * tab 2. A failed status shows the server's "msg" as a toast and closes the screen, and a request
 * error closes it too.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class VaccineInformationActivity extends AppCompatActivity {
    private AppController appController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vaccine_information);

        try{
            appController = (AppController)getApplication();

            // The "tab" extra picks the tab VaccineScheduleActivity opens on; this button sends 1
            // and the next sends 2.
            findViewById(R.id.open_vaccine_schedule_tab_1).setOnClickListener(view -> {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putInt("tab", 1);
                            appController.openActivity(VaccineInformationActivity.this,
                                    VaccineScheduleActivity.class,
                                    bundle
                            );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            );

            findViewById(R.id.open_vaccine_schedule_tab_2).setOnClickListener(view -> {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putInt("tab", 2);
                    appController.openActivity(VaccineInformationActivity.this, VaccineScheduleActivity.class, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            findViewById(R.id.back).setOnClickListener(view -> VaccineInformationActivity.this.onBackPressed());

            // The reply arrives asynchronously; only a success status reaches setData.
            appController.serverDataHandler.performHTTPGETRequestCustomStatus("https://api.app.example/apijson/productlist", null, new JSONObject()).subscribe( apiResultStatus -> {
                if(apiResultStatus.succes){
                    setData(apiResultStatus.data.getJSONArray("data"));
                }else{
                    Toast.makeText(VaccineInformationActivity.this, apiResultStatus.data.getString("msg"), Toast.LENGTH_SHORT).show();
                    System.out.println(apiResultStatus.data);

                    VaccineInformationActivity.this.onBackPressed();
                }
            }, throwable -> {
                throwable.printStackTrace();
                VaccineInformationActivity.this.onBackPressed();
            });

        }catch (Exception e){
            e.printStackTrace();
            VaccineInformationActivity.this.onBackPressed();
        }
    }

    /**
     * The whole list entry is serialized, so VaccineActivity receives every field the list
     * returned for that vaccine.
     */
    private void openVaccine(JSONObject vaccine){
        Bundle bundle = new Bundle();
        bundle.putString("data", vaccine.toString());
        appController.openActivity(VaccineInformationActivity.this, VaccineActivity.class, bundle);
    }

    /**
     * data.getJSONObject(0) and (1) throw if the array has fewer than two items. Each grid gets a
     * darker text color and a lighter card fill.
     */
    private void setData(JSONArray data) throws Exception{
        GridLayout popular_vaccines_grid = (GridLayout)findViewById(R.id.popular_vaccines_grid);
        TextView popular_vaccines_title = (TextView)findViewById(R.id.popular_vaccines_title);
        JSONObject popular_vaccines = data.getJSONObject(0);

        int backgroundColor = Color.parseColor("#A34444");
        int onViewColor = Color.parseColor("#FF8AA7");
        // 51 out of 255 leaves the card fill at about 20% opacity, so the text color stands out
        // against it.
        Integer alpha = 51;

        addCircularGridItems(popular_vaccines_grid, popular_vaccines_title, popular_vaccines,
                backgroundColor,
                onViewColor,
                alpha);

        GridLayout national_free__grid = (GridLayout)findViewById(R.id.national_free__grid);
        TextView national_free_title = (TextView)findViewById(R.id.national_free_title);
        JSONObject national_free = data.getJSONObject(1);

        backgroundColor = Color.parseColor("#1981D6");
        onViewColor = Color.parseColor("#66BAFF");
        alpha = 51;

        addCircularGridItems(national_free__grid, national_free_title, national_free,
                backgroundColor,
                onViewColor,
                alpha);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
    }

    /**
     * The column count is the number of whole 90dp columns in the screen width. For example, if
     * returnPixelFromDPI(90) gives 270 on a 1080-pixel screen, there are 4 columns of width 270.
     */
    private void addCircularGridItems(GridLayout parentLayout, TextView parentTextView, JSONObject data,int color, int onViewColor, Integer alphaProcess) throws Exception{
        int columnCount = (int) (DimensionManager.getScreenWidth(VaccineInformationActivity.this) / appController.returnPixelFromDPI(90));
        int columnWidth= DimensionManager.getScreenWidth(VaccineInformationActivity.this) / columnCount;
        parentLayout.setColumnCount(columnCount);

        // Uses the "title" key when present and otherwise keeps the title text already in the
        // layout.
        parentTextView.setText(data.optString("title", parentTextView.getText().toString()));

        JSONArray vaccines = data.getJSONArray("list");

        for(int i = 0; i<vaccines.length(); i++){
            // A fresh final entry for each iteration lets each card's listener open its own
            // vaccine.
            final JSONObject vaccine = vaccines.getJSONObject(i);
            // "brief" is required and is shown as the card label; only an ishot value of exactly
            // "1" shows the badge.
            CardView cardView = createCircularView(parentLayout, columnWidth, color, onViewColor, alphaProcess, vaccine.getString("brief"), vaccine.optString("ishot", "").equals("1"));
            cardView.setOnClickListener(view -> {
                openVaccine(vaccine);
            });
        }
    }

    /**
     * Inflates one card, tints it, and adds it to the grid at a fixed 90dp by 70dp with 2dp top
     * and bottom margins. It returns the inner CardView, which is the view the caller makes
     * clickable.
     */
    private CardView createCircularView(GridLayout circularLayout, int columnWidth, int color, int onViewColor, Integer alphaProcess,
                                        String title, boolean isHot){
        int height = appController.returnPixelFromDPI(90);
        View cardView = LayoutInflater.from(VaccineInformationActivity.this).inflate(R.layout.vaccine_card_layout, null);

        CardView card_view = (CardView)cardView.findViewById(R.id.vaccine_card);

        card_view.setCardElevation(0);
        card_view.setRadius(appController.returnPixelFromDPI(5));
        card_view.setCardBackgroundColor(onViewColor);
        if(alphaProcess != null){
            // withAlpha keeps the fill's RGB and replaces only its alpha with alphaProcess.
            card_view.setCardBackgroundColor(card_view.getCardBackgroundColor().withAlpha(alphaProcess));
        }

        GridLayout.LayoutParams cardViewParams = new GridLayout.LayoutParams();

        cardViewParams.bottomMargin = cardViewParams.topMargin = appController.returnPixelFromDPI(2);
        cardViewParams.width = height;
        cardViewParams.height = appController.returnPixelFromDPI(70);

        boolean showIsHot = isHot;
        // INVISIBLE rather than GONE keeps the badge's space, so hot and plain cards share the
        // same layout.
        cardView.findViewById(R.id.is_hot).setVisibility(showIsHot ? View.VISIBLE : View.INVISIBLE);

        TextView vaccine_name = (TextView)cardView.findViewById(R.id.vaccine_name);
        vaccine_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        vaccine_name.setTextColor(color);
        vaccine_name.setText(title);
        vaccine_name.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // These paddings are raw pixels, not dp, so they shrink relative to the text on denser
        // screens.
        vaccine_name.setPadding(4,0,4,0);

        FrameLayout.LayoutParams vaccine_nameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        vaccine_nameParams.gravity = Gravity.CENTER;

        circularLayout.addView(cardView, cardViewParams);

        return card_view;
    }
}
