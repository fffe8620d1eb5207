/*
 * Three-tab screen: two tabs show web pages and the third holds the same area-tab and channel-grid
 * flow as ChannelCitiesActivity. selectTab highlights the clicked tab and replaces
 * content_layout's child with that tab's content. Each tab's content is created on first selection
 * and kept in a field, so later switches reuse it without reloading. One ProgressWheel is shared.
 * It is reset on each switch and then driven by the progress of the visible tab's page, or by the
 * area request while that runs. Area tabs and channel loading behave as in ChannelCitiesActivity
 * and use the recyclerView and tabs_linear_layout found inside the third tab's inflated layout.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;
import com.pnikosis.materialishprogress.ProgressWheel;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyInfoAndWebActivity extends AppCompatActivity {

  private LinearLayout tabs_linear_layout;
  private AppController appController;
  private RecyclerView recyclerView;
  private View lastSelectedTab;
  private ProgressWheel spinner;
  private RelativeLayout content_layout;
  private ViewGroup platform_qualification_tab, reservation_process_tab, cooperating_institution_tab;
  /**
   * Content cached per tab, null until that tab is first selected; currentTab is the tab view
   * whose content is shown.
   */
  private ViewGroup platform_qualification_tab_ui, reservation_process_tab_ui, cooperating_institution_tab_ui, currentTab;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_company_info_websites);
    try {

      appController = (AppController) getApplication();
      spinner = findViewById(R.id.spinner);
      content_layout = findViewById(R.id.content_layout);

      findViewById(R.id.back).setOnClickListener(view -> onBackPressed());

      platform_qualification_tab = findViewById(R.id.platform_qualification_tab);
      reservation_process_tab = findViewById(R.id.reservation_process_tab);
      cooperating_institution_tab = findViewById(R.id.cooperating_institution);

      platform_qualification_tab.setOnClickListener(view -> selectTab(view));
      reservation_process_tab.setOnClickListener(view -> selectTab(view));
      cooperating_institution_tab.setOnClickListener(view -> selectTab(view));

      // currentTab is still null here, so nothing is deselected, and the first web page is created
      // and loaded at once.
      selectTab(platform_qualification_tab);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void applyTabSelection (ViewGroup parent, boolean isSelected) {
    ((TextView) parent.findViewById(R.id.title)).setTextColor(isSelected ? AppController.colorGray: AppController.colorLightGray_grayer);
    ((TextView) parent.findViewById(R.id.title)).setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
    parent.findViewById(R.id.line).setBackgroundColor(isSelected ? AppController.colorBlue : AppController.colorAccent);
  }

  private void selectTab(View view) {
    try {
      ViewGroup v = (ViewGroup) view;
      if (currentTab != null) {
        applyTabSelection(currentTab, false);
      }
      currentTab = v;
      // The spinner is cleared on each switch, so a loading indicator left by the previous tab
      // does not carry over to the new one.
      spinner.stopSpinning();
      spinner.setVisibility(View.INVISIBLE);

      applyTabSelection(currentTab, true);

      // Matched by reference to the three tab views; any view that is neither of the first two
      // gets the cooperating-institution content.
      if (currentTab == platform_qualification_tab) {
        if (platform_qualification_tab_ui == null) {
          platform_qualification_tab_ui = createWebViewForPage("https://testapp.clinic.example/app-web/certificationProd");
        }
        // The cached view is detached by removeAllViews before being re-added, since a view may
        // have only one parent.
        content_layout.removeAllViews();
        content_layout.addView(platform_qualification_tab_ui, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
      } else if (currentTab == reservation_process_tab) {
        if (reservation_process_tab_ui == null) {
          reservation_process_tab_ui = createWebViewForPage("https://testapp.clinic.example/app-web/service-processProd");
        }
        content_layout.removeAllViews();
        content_layout.addView(reservation_process_tab_ui, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
      } else {
        if (cooperating_institution_tab_ui == null) {
          // Inflated without a parent; its layout params come from the addView call below.
          cooperating_institution_tab_ui = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.channel_cities_layout, null);
          recyclerView = cooperating_institution_tab_ui.findViewById(R.id.recycler_view);
          recyclerView.setLayoutManager(new GridLayoutManager(this,
              ChannelsReyclerAdapter.getGridNumber(DimensionManager.getScreenWidth(this), appController)));
          tabs_linear_layout = cooperating_institution_tab_ui.findViewById(R.id.tabs_linear_layout);

          // Runs only when the third tab's content is first created, so the area list is requested
          // once per activity instance.
          spinner.setVisibility(View.VISIBLE);
          spinner.spin();
          appController.getTokenUserAction("https://test-merchant.clinic.example/chat/merchantOrganization/getSpecificArea", new JSONObject(), apiResultStatus -> {
            spinner.setVisibility(View.INVISIBLE);
            spinner.stopSpinning();
            if (apiResultStatus.succes) {
              // On success the response's "data" array becomes the area tabs, which also loads the
              // first area's channels.
              setTabViews(apiResultStatus.data.getJSONArray("data"));
            } else {
              System.out.println(apiResultStatus.data);
            }
          }, throwable -> {
            throwable.printStackTrace();
            spinner.setVisibility(View.INVISIBLE);
            spinner.stopSpinning();
          });
        }
        content_layout.removeAllViews();
        content_layout.addView(cooperating_institution_tab_ui, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private WebView createWebViewForPage(String url) {
    // Replaces every "testapp" substring in the URL with "app" before loading.
    if (AppController.PRODUCT_MODE) {
      url = url.replace("testapp", "app");
    }
    // selectTab sets currentTab before calling this, so the captured value is the tab that owns
    // this page.
    final ViewGroup tab = currentTab;
    WebView webView = new WebView(this);
    WebSettings websettings = webView.getSettings();
    websettings.setJavaScriptEnabled(true);
    websettings.setDomStorageEnabled(true);
    websettings.setLoadWithOverviewMode(true);
    websettings.setUseWideViewPort(true);
    websettings.setBuiltInZoomControls(true);
    websettings.setDisplayZoomControls(false);
    websettings.setSupportZoom(true);
    websettings.setDefaultTextEncodingName("utf-8");
    webView.setWebChromeClient(new WebChromeClient() {

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        // Progress from a page whose tab is not shown is ignored, so a background page cannot move
        // the shared spinner.
        if (tab == currentTab) {
          // 100 marks a finished load and hides the spinner with GONE.
          if (newProgress == 100) {
            spinner.setVisibility(View.GONE);
            spinner.stopSpinning();
          } else {
            spinner.setVisibility(View.VISIBLE);
            // Checked so repeated progress events below 100 do not restart the spin animation.
            if (!spinner.isSpinning()) {
              spinner.spin();
            }
          }
        }
      }
    });
    webView.loadUrl(url);
    return webView;
  }

  private void markTab(View view, int color) {
    ((View) view.findViewById(R.id.tab_line)).setBackgroundColor(color);
  }

  /**
   * Resets the previous area tab before marking the new one, then posts the new tab's JSONObject
   * tag.
   */
  private void selectCity(View view) {
    if (lastSelectedTab != null)
      markTab(lastSelectedTab, AppController.colorAccent);
    lastSelectedTab = view;
    markTab(lastSelectedTab, AppController.colorBlue);
    try {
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

  private void loadCityData(JSONObject cityData) {
    try {
      appController.postUidUserAction("/social/getChannelsInCity", cityData, apiResultStatus -> {
        if (apiResultStatus.succes) {
          // this is the activity, because the lambda does not rebind it; a failure below clears
          // the grid instead of leaving the previous area's channels.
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

    // Each area tab is one fifth of the screen width, for example 216 px on a 1080 px screen.
    int width = (int) (DimensionManager.getScreenWidth(this) / 5d);

    // The fixed first tab carries an empty object, so it requests channels with an empty body.
    JSONObject allTabData = new JSONObject();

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

    // The fixed tab was just added, so this selects it and loads its channels into the grid.
    if (tabs_linear_layout.getChildCount() > 0) {
      selectCity(tabs_linear_layout.getChildAt(0));
    }
  }
}
