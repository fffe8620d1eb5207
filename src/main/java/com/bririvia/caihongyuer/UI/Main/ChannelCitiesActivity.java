/*
 * Shows a row of area tabs above a grid of channel cards. onCreate sets the grid's column count
 * with ChannelsReyclerAdapter.getGridNumber and requests the area list. The success callback
 * builds the tabs and selects the first one. Selecting a tab underlines it, remembers it in
 * lastSelectedTab and posts the tab's JSON tag as the body of the channels-in-city request. That
 * response then replaces the grid's adapter. An exception during setup closes the screen through
 * onBackPressed.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelCitiesActivity extends AppCompatActivity {

  private LinearLayout tabs_linear_layout;
  private AppController appController;
  private RecyclerView recyclerView;
  /**
   * The tab whose underline is blue; the next selection returns it to the accent colour before
   * marking the new one.
   */
  private View lastSelectedTab;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_channel_cities);
    try {
      findViewById(R.id.back).setOnClickListener(view -> onBackPressed());
      appController = (AppController) getApplication();
      recyclerView = findViewById(R.id.recycler_view);
      // Column count depends only on the screen width at creation and is not recomputed
      // afterwards.
      recyclerView.setLayoutManager(new GridLayoutManager(this,
          ChannelsReyclerAdapter.getGridNumber(DimensionManager.getScreenWidth(this), appController)));

      tabs_linear_layout = findViewById(R.id.tabs_linear_layout);

      loadAllData();
    } catch (Exception e) {
      e.printStackTrace();
      // Leaves the screen instead of showing a half-built layout when any setup step throws.
      onBackPressed();
    }
  }

  private void loadAllData () throws Exception {
    // The request body is an empty JSONObject. On success, data must hold a "data" array of
    // objects that each have an "area" string; a failure only prints the payload and no tabs are
    // built.
    appController.getTokenUserAction("https://test-merchant.clinic.example/chat/merchantOrganization/getSpecificArea", new JSONObject(), apiResultStatus -> {
      if (apiResultStatus.succes) {
        setTabViews(apiResultStatus.data.getJSONArray("data"));
      } else {
        System.out.println(apiResultStatus.data);
      }
    }, Throwable::printStackTrace);
  }

  /**
   * The view must be an inflated R.layout.tab, because the underline is looked up by R.id.tab_line
   * inside it.
   */
  private void markTab(View view, int color) {
    ((View) view.findViewById(R.id.tab_line)).setBackgroundColor(color);
  }

  /**
   * The previous tab is un-marked before lastSelectedTab is overwritten; reversing the order would
   * leave two tabs blue.
   */
  private void selectCity(View view) {
    if (lastSelectedTab != null)
      markTab(lastSelectedTab, AppController.colorAccent);
    lastSelectedTab = view;
    markTab(lastSelectedTab, AppController.colorBlue);
    try {
      // The tag is the JSONObject attached in setTabViews and is sent unchanged as the request
      // body.
      loadCityData((JSONObject) view.getTag());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
  }

  /**
   * Each successful response builds a new adapter from its "data" array. A failure sets the
   * adapter to null, so the grid empties instead of keeping the previous area's channels.
   */
  private void loadCityData(JSONObject cityData) {
    try {
      appController.postUidUserAction("/social/getChannelsInCity", cityData, apiResultStatus -> {
        if (apiResultStatus.succes) {
          recyclerView.setAdapter(new ChannelsReyclerAdapter(apiResultStatus.data.getJSONArray("data"), this));
        } else {
          recyclerView.setAdapter(null);
          System.out.println(apiResultStatus.data);
        }
      }, Throwable::printStackTrace);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  private void setTabViews(JSONArray tabDatas) throws Exception {
    // Clearing first keeps a repeated area response from appending a second set of tabs.
    tabs_linear_layout.removeAllViews();

    LayoutInflater layoutInflater = LayoutInflater.from(this);

    // Each tab gets one fifth of the screen width, for example 1080 px gives 216 px per tab,
    // whatever the number of areas.
    int width = (int) (DimensionManager.getScreenWidth(this) / 5d);

    // The fixed first tab carries an empty object, so selecting it posts an empty body to the
    // channels request.
    JSONObject allTabData = new JSONObject ();

    View allTabView = layoutInflater.inflate(R.layout.tab, null);
    allTabView.setTag(allTabData);
    allTabView.setOnClickListener(view -> selectCity(view));
    appController.setTextOnTextView(allTabView, R.id.tab_title, "全部");
    tabs_linear_layout.addView(allTabView, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));

    for (int i = 0; i < tabDatas.length(); i++) {
      JSONObject tabData = tabDatas.getJSONObject(i);
      View tabView = layoutInflater.inflate(R.layout.tab, null);
      tabView.setTag(tabData);
      tabView.setOnClickListener(view -> selectCity(view));
      appController.setTextOnTextView(tabView, R.id.tab_title, tabData.getString("area"));
      tabs_linear_layout.addView(tabView, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // The fixed tab has just been added, so this selects it and triggers the first channel load.
    if (tabs_linear_layout.getChildCount() > 0) {
      selectCity(tabs_linear_layout.getChildAt(0));
    }
  }
}
