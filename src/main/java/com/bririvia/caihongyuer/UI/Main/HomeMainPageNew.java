/*
 * Runs the home tab of the app inside a view handed to the constructor. onPageCreated binds the
 * app-bar views and starts the first server loads through appController.getTokenUserAction:
 * recommended vaccine categories, banners, the user's orders and a product list. Four filter tabs
 * (city, vaccine category, price order, gender and age) open panels inside one shared overlay.
 * Every filter choice is kept in the current* fields, gender and injectObjects, and is resent
 * through getProductList, whose successful response swaps in a new HomeProductRecyclerItem
 * adapter. The banner and order ViewPagers advance every two seconds on RxJava timers that are
 * started after loading and in onResume and disposed in onPause. A data refresh runs on swipe, or
 * on resume or tab selection once more than 120 seconds have passed since the last one.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Conversation.BotChatVaccineListActivity;
import com.bririvia.caihongyuer.UI.Doctor.DoctorListActivity;
import com.bririvia.caihongyuer.UI.Menstruation.EnterMenstruationDetailsActivity;
import com.bririvia.caihongyuer.UI.Menstruation.MenstruationCalenderActivity;
import com.bririvia.caihongyuer.UI.Pregnancy.PregnancyAssistantActivity;
import com.bririvia.caihongyuer.UI.Product.ProductDetailsActivity;
import com.bririvia.caihongyuer.UI.Product.SearchProductsActivity;
import com.bririvia.caihongyuer.UI.Product.ShoppingCategoryPageActivity;
import com.bririvia.caihongyuer.UI.Product.VaccineProductDetailsActivity;
import com.bririvia.caihongyuer.UI.SharedViews.ViewPagerItem;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.UI.User.UserCouponActivity;
import com.bririvia.caihongyuer.UI.VaccineOrder.VaccineOrderDetailsActivity;
import com.bririvia.caihongyuer.UI.VaccineOrder.VaccineOrderListActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import java8.util.function.BiConsumer;
import java8.util.function.Supplier;

import bririvia.xinqing.caihongyuer.wxapi.WXEntryActivity;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the ViewPagerItem callbacks near the end of the class. All widgets it creates are
 * added under the ViewGroup given to the constructor, and the Activity serves as the Context for
 * new views and toasts and as the launcher for other screens.
 */
public  class HomeMainPageNew implements ViewPagerItem {


    private final AppController appController;

    private final ViewGroup layout;
    private final Activity activity;
    /**
     * Read at call time in canGoBack and onResume, so the back handling and the stale-data refresh
     * act only while this tab is the one in focus.
     */
    private final Supplier<Boolean> isFocusedOnThisTab;

    /**
     * Its tag is set to null in onPageCreated and to an empty string once onLocationReceived has
     * filled in a city name, so the tag records whether a located city is being shown.
     */
    public View home_location_city;

    /**
     * The shared overlay that holds the four filter panels. initialiseFilterPage inflates it on
     * first use. Tapping its background closes every panel, and while it is visible the app-bar
     * drag callback refuses dragging.
     */
    private View home_page_filter_page_layout;

    /**
     * Each panel reference stays null until its open method first runs, so every open method
     * null-checks the other panels before hiding them.
     */
    private View home_page_filter_page_layout_city;
    private View home_page_filter_page_layout_minPayPriceToMax;
    private View home_page_filter_page_layout_genderAndAge;
    private View home_page_order_list;
    private ViewPager home_view_pager;
    private ViewPager home_page_order_list_view_pager;
    private TextView home_page_filter_tabs_city_title;
    private ImageView home_page_filter_tabs_city_icn;
    private TextView home_page_filter_tabs_minPayPriceToMax_title;
    private ImageView home_page_filter_tabs_minPayPriceToMax_icn;
    private TextView home_page_filter_tabs_genderAndAge_title;
    private ImageView home_page_filter_tabs_genderAndAge_icn;
    private RecyclerView productsListRecyclerView;
    private AppBarLayout appBarLayout;
    private View homepage_recommend_product_info_text;
    /**
     * The highlighted entries in the city panel. The province reference starts on the nationwide
     * entry once the province list arrives. The city reference is reset whenever a province's city
     * list is rebuilt.
     */
    private TextView lastSelectedCity = null;
    private TextView lastSelectedProvince = null;
    private ImageView get_free_vip_login;
    /**
     * The area object resolved by getProductsForForCity, or its fixed fallback. Once it is set, a
     * failed lookup keeps the earlier value instead of reloading.
     */
    private JSONObject userCityInfo;

    /**
     * The active filters, where null means the filter is not applied. getProductList overwrites
     * currentCityId on every call. The other fields change there only when a non-null value is
     * passed, so clearing one of them needs a direct assignment.
     */
    private Integer currentCityId = null;
    private Boolean currentMinPayPriceToMax = null;
    private Integer currentVaccineCategoryId = null;
    /**
     * Starts at construction time, so tryRefreshingPage does nothing in the first 120 seconds.
     * Setting it to 0 forces the next check to refresh.
     */
    private long lastTimePageWasRefreshed = System.currentTimeMillis();
    /**
     * Created lazily and keyed by pager. It holds at most one pending auto-slide timer per pager,
     * so each timer can be disposed before a new one is scheduled or when the page pauses.
     */
    private Map<ViewPager, Disposable> adSlidingDisposable;
    /**
     * Remembers the page-change listener added to each pager, so addViewPagerSlidingAction and
     * clearViewPagerSlidingActions can remove exactly that listener and avoid stacking duplicates.
     */
    private Map<ViewPager, ViewPager.OnPageChangeListener> viewPagerChangeListenerMap = new HashMap<>();
    private LayoutInflater inflater;
    /**
     * The filter tab currently highlighted. Every open method and onVaccineServiceSelected turn
     * the previous tab gray and highlight the new one through these two fields.
     */
    private ImageView lastSelectedFilterTabIcn;
    private TextView lastSelectedFilterTitle;
    private View home_page_filter_page_layout_vaccine_service;
    /**
     * Maps vaccine category id to its entry in the vaccine filter panel. It is rebuilt each time
     * that panel is recreated, and it is used to recolour entries when the panel is reopened.
     */
    private SparseArray<TextView> filterVaccineServiceIdToTextView = null;
    private TextView home_page_filter_tabs_vaccine_service_title;
    private ImageView home_page_filter_tabs_vaccine_service_icn;
    /**
     * Kept up to date by the app-bar offset listener. The filter tabs open a panel only while it
     * is true.
     */
    private boolean appBarLayoutCollapsed = false;
    private LinearLayout home_page_filter_page_layout_vaccine_service_linear_layout;
    private LinearLayout home_page_filter_page_layout_city_provinces;
    private LinearLayout home_page_recommended_service_layout;
    /**
     * Maps category id to its chip in the recommended row. It is cleared and refilled by
     * showRecommendedVaccineServiceList, and read by onVaccineServiceSelected to restyle the
     * chips.
     */
    private final SparseArray<TextView> recomendedVaccineTextViewToId = new SparseArray<>();
    /**
     * gender holds 1 or 2 from the gender buttons. injectObjects holds the text of the chosen age
     * button. Null in either means the "all" option.
     */
    private Integer gender = null;
    private String injectObjects = null;
    private View home_page_showDesc_layout;
    private TextView home_page_showDesc_layout_text;
    /**
     * The filter tab tapped while the app bar was expanded. The offset listener opens its panel
     * once the bar has fully collapsed, then clears this field.
     */
    private View homeProductFilterClickedTab;
    /**
     * The JSON of the last chosen vaccine category. openVaccineServiceInjectInfoView reads its
     * inject fields.
     */
    private JSONObject currentVaccineService;
    /**
     * The sliding detail sheet, inflated lazily. canGoBack checks it so the back key can close the
     * sheet first.
     */
    View home_page_vaccine_service_inject_info;

    /**
     * The application object must be an AppController and on_page_layout must be a ViewGroup,
     * otherwise these casts throw. Views are looked up later, in onPageCreated.
     */
    public HomeMainPageNew(View on_page_layout, Activity activity, Supplier<Boolean> isFocusedOnThisTab) {
        this.layout = (ViewGroup) on_page_layout;
        this.activity = activity;
        this.appController = (AppController) activity.getApplication();
        this.isFocusedOnThisTab = isFocusedOnThisTab;
    }

    /**
     * Needs appBarLayout to be set and its parent to be a CoordinatorLayout. If no Behavior is
     * attached yet, nothing is installed and the bar stays draggable.
     */
    private void addScrollingCheckerForAppBarLayout(){
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
        if (behavior!=null) {
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                    // Dragging is allowed when the overlay has not been created or is hidden. This
                    // keeps the app bar from re-expanding under an open panel.
                    return HomeMainPageNew.this.home_page_filter_page_layout==null || HomeMainPageNew.this.home_page_filter_page_layout.getVisibility()!= View.VISIBLE;
                }
            });
        }
    }

    /**
     * Safe to call repeatedly. Only the first call inflates the overlay and installs its close
     * handler and the app-bar drag callback.
     */
    private void initialiseFilterPage(){
        if(home_page_filter_page_layout==null){
            //create filter page container
            home_page_filter_page_layout = LayoutInflater.from(activity).inflate(R.layout.home_page_filter_page_layout, layout, false);
            // Added as the last child of the layout, so it draws above the page content.
            layout.addView(home_page_filter_page_layout);
            // The background close handler. It hides the overlay and every panel that exists. The
            // tab icon goes back to the blue drop-down, so the last-used tab stays marked as the
            // active filter. The tab toggles also trigger this handler through callOnClick.
            home_page_filter_page_layout.setOnClickListener(v->{
                if(lastSelectedFilterTabIcn!=null) {
                    lastSelectedFilterTabIcn.setImageResource(R.drawable.ic_drop_down_menu_blue);
                }
                home_page_filter_page_layout.setVisibility(View.GONE);
                if(home_page_filter_page_layout_city!=null) {
                    home_page_filter_page_layout_city.setVisibility(View.GONE);
                }
                if(home_page_filter_page_layout_minPayPriceToMax!=null) {
                    home_page_filter_page_layout_minPayPriceToMax.setVisibility(View.GONE);
                }
                if(home_page_filter_page_layout_vaccine_service!=null) {
                    home_page_filter_page_layout_vaccine_service.setVisibility(View.GONE);
                }
                if(home_page_filter_page_layout_genderAndAge!=null) {
                    home_page_filter_page_layout_genderAndAge.setVisibility(View.GONE);
                }
            });

            // Runs once, together with the overlay creation, so only one drag callback is ever
            // installed.
            addScrollingCheckerForAppBarLayout();
        }
    }

    /**
     * Returns false, meaning the back press was handled, when this tab is focused and the detail
     * sheet is fully shown at translationY 0. In that case callOnClick runs the sheet's slide-down
     * listener and returns true. In every other state it returns true.
     */
    public boolean canGoBack(){
        if(isFocusedOnThisTab.get() && home_page_vaccine_service_inject_info!=null && home_page_vaccine_service_inject_info.getVisibility()==View.VISIBLE && home_page_vaccine_service_inject_info.getTranslationY()==0){
            return !home_page_vaccine_service_inject_info.callOnClick();
        }
        return true;
    }

    /**
     * Shows the city panel. On first use it builds the panel and fetches provinces, and on later
     * uses it only shows it. The province list loads asynchronously, so a first open can briefly
     * show an empty panel.
     */
    private void openProductCityFilterLayout() {
        try {
            initialiseFilterPage();
            if (home_page_filter_page_layout_minPayPriceToMax != null) {
                home_page_filter_page_layout_minPayPriceToMax.setVisibility(View.GONE);
            }
            if (home_page_filter_page_layout_vaccine_service != null) {
                home_page_filter_page_layout_vaccine_service.setVisibility(View.GONE);
            }
            if (home_page_filter_page_layout_genderAndAge != null) {
                home_page_filter_page_layout_genderAndAge.setVisibility(View.GONE);
            }
            home_page_filter_page_layout.setVisibility(View.VISIBLE);

            // Built and filled once. After that the province list and any city list already loaded
            // persist between openings.
            if (home_page_filter_page_layout_city == null) {
                //create the city filter layout
                home_page_filter_page_layout_city = home_page_filter_page_layout.findViewById(R.id.home_page_filter_page_layout_city);
                ScrollView provincesScroll = home_page_filter_page_layout_city.findViewById(R.id.home_page_filter_page_layout_city_provinces_scroll_view);
                home_page_filter_page_layout_city_provinces = provincesScroll.findViewById(R.id.home_page_filter_page_layout_city_provinces);
                ScrollView citiesScroll = home_page_filter_page_layout_city.findViewById(R.id.home_page_filter_page_layout_city_cities_scroll_view);
                LinearLayout cities = citiesScroll.findViewById(R.id.home_page_filter_page_layout_city_cities);

                //retrieve the provinces list from server
                appController.getTokenUserAction("https://test-api.example/common/system/chinese/area/provinces",
                        new JSONObject(), provinces -> {
                            // `succes` and `data` are the response fields provided by
                            // appController. The provinces are read from the "data" array inside
                            // the response data.
                            if (provinces.succes) {
                                JSONArray provincesList = provinces.data.getJSONArray("data");
                                home_page_filter_page_layout_city_provinces.removeAllViews();

                                // Each row gets 20 dp of horizontal padding and 12 dp of vertical
                                // padding, converted to pixels by
                                // appController.returnPixelFromDPI.
                                int text_paddings_pixel = appController.returnPixelFromDPI(20);
                                int listview_paddings_pixel = appController.returnPixelFromDPI(12);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                                // The separator rows are 1 pixel high and span the full width.
                                LinearLayout.LayoutParams separator_params = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, 1);


                                // A fixed nationwide entry placed above the server's provinces. It
                                // starts highlighted in blue, matching the default city tab label
                                // set in onPageCreated.
                                TextView nationWide = new TextView(activity);
                                nationWide.setText("全国");
                                nationWide.setTextColor(AppController.colorBlue);
                                nationWide.setTextSize(15);
                                nationWide.setPadding(text_paddings_pixel, listview_paddings_pixel,
                                        text_paddings_pixel, listview_paddings_pixel);
                                // Choosing nationwide clears the city highlight and the city
                                // column, closes the overlay and reloads with a null city.
                                // getProductList then searches around the device location if one
                                // is known.
                                nationWide.setOnClickListener(l->{
                                    try {
                                        if (lastSelectedProvince == null) {
                                            provincesScroll.smoothScrollTo(0, nationWide.getTop());
                                        }
                                        if (lastSelectedProvince != null) {
                                            lastSelectedProvince.setTextColor(AppController.colorGray);
                                        }
                                        nationWide.setTextColor(AppController.colorBlue);
                                        lastSelectedProvince = nationWide;
                                        lastSelectedCity = null;
                                        cities.removeAllViews();

                                        home_page_filter_tabs_city_title.setText(nationWide.getText());
                                        home_page_filter_page_layout_city.setVisibility(View.GONE);
                                        home_page_filter_page_layout.setVisibility(View.GONE);
                                        if(lastSelectedFilterTabIcn!=null) {
                                            lastSelectedFilterTabIcn.setImageResource(R.drawable.ic_drop_down_menu_blue);
                                        }

                                        // The null city also overwrites currentCityId inside
                                        // getProductList, so later reloads from other filters stay
                                        // nationwide.
                                        getProductList(null, currentVaccineCategoryId, currentMinPayPriceToMax, gender, injectObjects);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                                // Marks nationwide as the initial province, so the first province
                                // tap greys it.
                                lastSelectedProvince = nationWide;
                                home_page_filter_page_layout_city_provinces.addView(nationWide, params);

                                View nationWideSeparator = new View(activity);
                                nationWideSeparator.setBackgroundColor(AppController.colorLightGray_lighter);
                                home_page_filter_page_layout_city_provinces.addView(nationWideSeparator, separator_params);
                                // Separators go between provinces but not after the last one. For
                                // example, three provinces get separators after the first and
                                // second only. The nationwide separator is added unconditionally.
                                for (int i = 0; i < provincesList.length(); i++) {
                                    JSONObject province = provincesList.getJSONObject(i);
                                    TextView tv = new TextView(activity);
                                    tv.setText(province.optString("name"));
                                    tv.setTextColor(AppController.colorGray);
                                    tv.setTextSize(15);
                                    tv.setPadding(text_paddings_pixel, listview_paddings_pixel,
                                            text_paddings_pixel, listview_paddings_pixel);
                                    // A province tap only highlights the province and fetches its
                                    // cities. The overlay stays open and products are not reloaded
                                    // until a city is chosen.
                                    tv.setOnClickListener(l -> {
                                        try {
                                            if (lastSelectedProvince == null) {
                                                provincesScroll.smoothScrollTo(0, tv.getTop());
                                            }

                                            if (lastSelectedProvince != null) {
                                                lastSelectedProvince.setTextColor(AppController.colorGray);
                                            }
                                            tv.setTextColor(AppController.colorBlue);
                                            lastSelectedProvince = tv;

                                            //get the cities in this provinces
                                            appController.getTokenUserAction("https://test-api.example/common/system/chinese/area/cities",
                                                    new JSONObject().put("provinceId", province.opt("id")),
                                                    citiesData -> {
                                                        if (citiesData.succes) {
                                                            // Drops the response if the user has since tapped
                                                            // another province. Without this check, a slow reply
                                                            // could fill the city column for the wrong province.
                                                            if (lastSelectedProvince == tv) {

                                                                // The city column is rebuilt, so the old city
                                                                // highlight reference no longer belongs to any
                                                                // visible row.
                                                                lastSelectedCity = null;

                                                                JSONArray citiesList = citiesData.data.getJSONArray("data");
                                                                cities.removeAllViews();

                                                                for (int j = 0; j < citiesList.length(); j++) {
                                                                    JSONObject city = citiesList.getJSONObject(j);
                                                                    TextView cityTextView = new TextView(activity);
                                                                    cityTextView.setText(city.optString("name"));
                                                                    cityTextView.setTextColor(AppController.colorGray);
                                                                    cityTextView.setTextSize(15);
                                                                    cityTextView.setPadding(text_paddings_pixel, listview_paddings_pixel,
                                                                            text_paddings_pixel, listview_paddings_pixel);
                                                                    // Highlights the tapped city and, if it differs from
                                                                    // the active one, closes the overlay, reloads
                                                                    // products for that area and reports the choice
                                                                    // through onNewEvent.
                                                                    cityTextView.setOnClickListener(vv -> {
                                                                        try {
                                                                            if (lastSelectedCity != null) {
                                                                                lastSelectedCity.setTextColor(AppController.colorGray);
                                                                            }
                                                                            cityTextView.setTextColor(AppController.colorBlue);
                                                                            lastSelectedCity = cityTextView;
                                                                            // getInt throws if the city has no id. The
                                                                            // surrounding catch then leaves the highlight
                                                                            // changed but loads nothing.
                                                                            int cityId = city.getInt("id");

                                                                            //check if a new city has been selected
                                                                            if (currentCityId == null || currentCityId != cityId) {
                                                                                home_page_filter_tabs_city_title.setText(cityTextView.getText());
                                                                                home_page_filter_page_layout_city.setVisibility(View.GONE);
                                                                                home_page_filter_page_layout.setVisibility(View.GONE);
                                                                                if(lastSelectedFilterTabIcn!=null) {
                                                                                    lastSelectedFilterTabIcn.setImageResource(R.drawable.ic_drop_down_menu_blue);
                                                                                }
                                                                                getProductList(cityId, currentVaccineCategoryId, currentMinPayPriceToMax, gender, injectObjects);
                                                                                appController.onNewEvent("event12", cityTextView.getText().toString());
                                                                            }
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    });
                                                                    // Cities use the same row layout and padding as
                                                                    // provinces, with separators between rows but not
                                                                    // after the last one.
                                                                    cities.addView(cityTextView, params);

                                                                    //add separation if needed
                                                                    if (j < citiesList.length() - 1) {
                                                                        View v = new View(activity);
                                                                        v.setBackgroundColor(AppController.colorLightGray_lighter);
                                                                        cities.addView(v, separator_params);
                                                                    }

                                                                    //try to select the current city if user's city is known
                                                                    if (currentCityId != null && city.optInt("id") == currentCityId) {
                                                                        // Re-taps the active city 300 ms after its row is
                                                                        // added. Its id equals currentCityId, so the click
                                                                        // only highlights it and does not reload or close
                                                                        // anything.
                                                                        cityTextView.postDelayed(cityTextView::callOnClick, 300);
                                                                    }

                                                                }

                                                            }
                                                        } else {
                                                            // A failure reply shows the server's msg text as a
                                                            // long toast and leaves the city column unchanged.
                                                            Toast.makeText(activity, citiesData.data.optString("msg"), Toast.LENGTH_LONG).show();
                                                        }
                                                    }, err -> {
                                                        // Transport errors go to
                                                        // appController.onUniversalError with no custom
                                                        // message.
                                                        appController.onUniversalError(err, null);
                                                        err.printStackTrace();
                                                    });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    });
                                    home_page_filter_page_layout_city_provinces.addView(tv, params);

                                    if (i < provincesList.length() - 1) {
                                        View v = new View(activity);
                                        v.setBackgroundColor(AppController.colorLightGray_lighter);
                                        home_page_filter_page_layout_city_provinces.addView(v, separator_params);
                                    }
                                }

                            } else {
                                Toast.makeText(activity, provinces.data.optString("msg"), Toast.LENGTH_LONG).show();
                            }
                        }, err -> {
                            appController.onUniversalError(err, null);
                            err.printStackTrace();
                        });
            }
            // Shown after the build, which may still be waiting on the network, so a first open
            // can show an empty panel until the province reply arrives.
            home_page_filter_page_layout_city.setVisibility(View.VISIBLE);

            // Swaps the tab highlight: the previous tab turns gray with a plain down icon, and the
            // city tab turns blue with the up icon while its panel is open.
            if (lastSelectedFilterTitle != null) {
                lastSelectedFilterTitle.setTextColor(AppController.colorGray);
            }
            if(lastSelectedFilterTabIcn!=null) {
                lastSelectedFilterTabIcn.setImageResource(R.drawable.ic_drop_down_menu);
            }
            lastSelectedFilterTabIcn = home_page_filter_tabs_city_icn;
            lastSelectedFilterTitle = home_page_filter_tabs_city_title;
            lastSelectedFilterTabIcn.setImageResource(R.drawable.ic_menu_blue_up);
            lastSelectedFilterTitle.setTextColor(AppController.colorBlue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the vaccine category panel. It rebuilds the panel from the server unless an earlier
     * build produced rows, and recolours the rows so the active category stands out.
     */
    private void openProductVaccineServiceFilterLayout() {
        try {
            initialiseFilterPage();
            if (home_page_filter_page_layout_minPayPriceToMax != null) {
                home_page_filter_page_layout_minPayPriceToMax.setVisibility(View.GONE);
            }
            if (home_page_filter_page_layout_city != null) {
                home_page_filter_page_layout_city.setVisibility(View.GONE);
            }
            if (home_page_filter_page_layout_genderAndAge != null) {
                home_page_filter_page_layout_genderAndAge.setVisibility(View.GONE);
            }
            home_page_filter_page_layout.setVisibility(View.VISIBLE);

            // Reuses the panel only when it exists and has rows. A previous failed reply or a list
            // with nothing shown leaves zero children, so the next open fetches again.
            if(home_page_filter_page_layout_vaccine_service!=null && home_page_filter_page_layout_vaccine_service_linear_layout!=null && home_page_filter_page_layout_vaccine_service_linear_layout.getChildCount()!=0){
                //initialised before, just visible to user
                if(currentVaccineCategoryId!=null){
                    // Runs only when a category is active. Ids are compared after unboxing: the
                    // matching row turns blue and all others gray.
                    for(int i=0; i< filterVaccineServiceIdToTextView.size(); ++i){
                        int id = filterVaccineServiceIdToTextView.keyAt(i);
                        TextView txt = filterVaccineServiceIdToTextView.get(id);
                        txt.setTextColor(id == currentVaccineCategoryId ? AppController.colorBlue : AppController.colorGray);
                    }
                }
            } else {

                //create the vaccine service filter layout
                filterVaccineServiceIdToTextView = new SparseArray<>();
                // A fresh id map is created at the start of a rebuild, so rows from an earlier
                // build are no longer referenced.
                home_page_filter_page_layout_vaccine_service = home_page_filter_page_layout.findViewById(R.id.home_page_filter_page_layout_vaccine_service);
                // The empty listener consumes taps on the panel, so they do not reach the
                // overlay's close handler.
                home_page_filter_page_layout_vaccine_service.setOnClickListener(v->{});
                home_page_filter_page_layout_vaccine_service_linear_layout = home_page_filter_page_layout_vaccine_service.findViewById(R.id.home_page_filter_page_layout_vaccine_service_linear_layout);

                //retrieve the vaccine services list from server
                appController.getTokenUserAction("https://test-api.example/serve/product/vaccine/category/list",
                        new JSONObject(), services -> {
                    // The category list is read from data.dataList in the reply, the same path
                    // showRecommendedVaccineServiceList uses.
                    if (services.succes) {
                        JSONArray servicesList = services.data.getJSONObject("data").getJSONArray("dataList");
                        home_page_filter_page_layout_vaccine_service_linear_layout.removeAllViews();

                        int text_paddings_pixel = appController.returnPixelFromDPI(20);
                        int listview_paddings_pixel = appController.returnPixelFromDPI(12);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        LinearLayout.LayoutParams separator_params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 1);

                        for (int i = 0; i < servicesList.length(); i++) {
                            JSONObject vaccine = servicesList.getJSONObject(i);
                            // Only entries whose "show" flag is true get a row. Hidden entries are
                            // skipped, and a separator follows a row unless its index is the last
                            // of the full list.
                            if(vaccine.optBoolean("show")) {
                                TextView tv = new TextView(activity);
                                tv.setText(vaccine.optString("name"));
                                tv.setTextColor(AppController.colorGray);
                                tv.setTextSize(15);
                                tv.setPadding(text_paddings_pixel, listview_paddings_pixel,
                                        text_paddings_pixel, listview_paddings_pixel);
                                // getInt throws when an entry lacks an id, which stops the loop
                                // for the remaining entries.
                                filterVaccineServiceIdToTextView.put(vaccine.getInt("id"), tv);
                                // Turns the row blue, closes the panel and overlay, then hands the
                                // category to onVaccineServiceSelected, which restyles the chips
                                // and tab and reloads products.
                                tv.setOnClickListener(l -> {
                                    tv.setTextColor(AppController.colorBlue);
                                    home_page_filter_page_layout_vaccine_service.setVisibility(View.GONE);
                                    home_page_filter_page_layout.setVisibility(View.GONE);
                                    onVaccineServiceSelected(vaccine);
                                    appController.onNewEvent("event13", vaccine.optString("name"));
                                });
                                home_page_filter_page_layout_vaccine_service_linear_layout.addView(tv, params);

                                if( i < servicesList.length() - 1){
                                    View v = new View(activity);
                                    v.setBackgroundColor(AppController.colorLightGray_lighter);
                                    home_page_filter_page_layout_vaccine_service_linear_layout.addView(v, separator_params);
                                }
                            }
                        }

                    } else {
                        Toast.makeText(activity, services.data.optString("msg"), Toast.LENGTH_LONG).show();
                    }
                }, err -> {
                    appController.onUniversalError(err, null);
                    err.printStackTrace();
                });
            }
            // Made visible right away, even though the rows may still be loading.
            home_page_filter_page_layout_vaccine_service.setVisibility(View.VISIBLE);

            if (lastSelectedFilterTitle != null) {
                lastSelectedFilterTitle.setTextColor(AppController.colorGray);
            }
            if(lastSelectedFilterTabIcn!=null) {
                lastSelectedFilterTabIcn.setImageResource(R.drawable.ic_drop_down_menu);
            }
            lastSelectedFilterTabIcn = home_page_filter_tabs_vaccine_service_icn;
            lastSelectedFilterTitle = home_page_filter_tabs_vaccine_service_title;
            lastSelectedFilterTabIcn.setImageResource(R.drawable.ic_menu_blue_up);
            lastSelectedFilterTitle.setTextColor(AppController.colorBlue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the price-order panel. Unlike the city and vaccine variants, it is not wrapped in a
     * try block, so a missing view here throws to the tab handler's catch.
     */
    private void openProductMinPayPriceToMaxFilterLayout() {
        initialiseFilterPage();
        if (home_page_filter_page_layout_vaccine_service != null) {
            home_page_filter_page_layout_vaccine_service.setVisibility(View.GONE);
        }
        if (home_page_filter_page_layout_city != null) {
            home_page_filter_page_layout_city.setVisibility(View.GONE);
        }
        if (home_page_filter_page_layout_genderAndAge != null) {
            home_page_filter_page_layout_genderAndAge.setVisibility(View.GONE);
        }
        home_page_filter_page_layout.setVisibility(View.VISIBLE);

        if(home_page_filter_page_layout_minPayPriceToMax==null) {
            home_page_filter_page_layout_minPayPriceToMax = home_page_filter_page_layout.findViewById(R.id.home_page_filter_page_layout_minPayPriceToMax);
            // Consumes taps inside the panel so they do not close the overlay.
            home_page_filter_page_layout_minPayPriceToMax.setOnClickListener(v -> {
            });
            TextView high_cost_performance_btn = home_page_filter_page_layout_minPayPriceToMax.findViewById(R.id.home_page_filter_page_layout_minPayPriceToMax_true);
            TextView low_cost_performance_btn = home_page_filter_page_layout_minPayPriceToMax.findViewById(R.id.home_page_filter_page_layout_minPayPriceToMax_false);
            // Each button's tag holds its toggle state as a Boolean. Both start false, meaning no
            // price order is set.
            high_cost_performance_btn.setTag(false);
            low_cost_performance_btn.setTag(false);
            // Makes the two buttons act as exclusive toggles. Example: with high on, tapping low
            // resets high to false and gray, then flips low from false to true and blue. Tapping
            // low again flips it back to false, leaving neither selected.
            View.OnClickListener clickListener = v -> {
                try {
                    if (v != high_cost_performance_btn) {
                        high_cost_performance_btn.setBackgroundResource(R.drawable.light_gray_background_cornered_4);
                        high_cost_performance_btn.setTextColor(AppController.colorGray);
                        high_cost_performance_btn.setTag(false);
                    }
                    if (v != low_cost_performance_btn) {
                        low_cost_performance_btn.setBackgroundResource(R.drawable.light_gray_background_cornered_4);
                        low_cost_performance_btn.setTextColor(AppController.colorGray);
                        low_cost_performance_btn.setTag(false);
                    }
                    TextView btn = (TextView) v;
                    // Flips only the tapped button's state. The other button was forced to false
                    // just above.
                    btn.setTag(!(Boolean) btn.getTag());
                    if ((Boolean) btn.getTag()) {
                        btn.setBackgroundResource(R.drawable.blue_outer_and_light_blue_background_4);
                        btn.setTextColor(AppController.colorBlue);

                    } else {
                        btn.setBackgroundResource(R.drawable.light_gray_background_cornered_4);
                        btn.setTextColor(AppController.colorGray);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            };
            high_cost_performance_btn.setOnClickListener(clickListener);
            low_cost_performance_btn.setOnClickListener(clickListener);
            // Confirm maps the toggles to the filter: high gives true, low gives false, neither
            // gives null and restores the fixed tab label. It then closes the overlay and reloads
            // with the other filters unchanged.
            home_page_filter_page_layout_minPayPriceToMax.findViewById(R.id.home_page_filter_page_layout_minPayPriceToMax_confirm).setOnClickListener(
                    l -> {
                        try {
                            // The high button is checked first. The toggle listener keeps at most
                            // one tag true, so the order does not change the result.
                            boolean useLowCostPerformance = (Boolean) low_cost_performance_btn.getTag();
                            boolean useHighCostPerformance = (Boolean) high_cost_performance_btn.getTag();
                            if (useHighCostPerformance) {
                                currentMinPayPriceToMax = true;
                                home_page_filter_tabs_minPayPriceToMax_title.setText(high_cost_performance_btn.getText());
                            } else if (useLowCostPerformance) {
                                home_page_filter_tabs_minPayPriceToMax_title.setText(low_cost_performance_btn.getText());
                                currentMinPayPriceToMax = false;
                            } else {
                                // Assigned directly because getProductList ignores a null price
                                // order and would otherwise keep the old value.
                                currentMinPayPriceToMax = null;
                                home_page_filter_tabs_minPayPriceToMax_title.setText("价格");
                            }
                            home_page_filter_page_layout_minPayPriceToMax.setVisibility(View.GONE);
                            home_page_filter_page_layout.setVisibility(View.GONE);


                            // Opening this panel made lastSelectedFilterTabIcn the price icon, so
                            // this resets that icon to the blue drop-down while the tab stays
                            // highlighted.
                            lastSelectedFilterTabIcn.setImageResource(R.drawable.ic_drop_down_menu_blue);

                            // Passes the current city, so a nationwide choice (null) stays
                            // nationwide.
                            getProductList(currentCityId, currentVaccineCategoryId, currentMinPayPriceToMax, gender, injectObjects);
                            appController.onNewEvent("event14", home_page_filter_tabs_minPayPriceToMax_title.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            );
        }
        home_page_filter_page_layout_minPayPriceToMax.setVisibility(View.VISIBLE);

        if (lastSelectedFilterTitle != null) {
            lastSelectedFilterTitle.setTextColor(AppController.colorGray);
        }
        if(lastSelectedFilterTabIcn!=null) {
            lastSelectedFilterTabIcn.setImageResource(R.drawable.ic_drop_down_menu);
        }
        lastSelectedFilterTabIcn = home_page_filter_tabs_minPayPriceToMax_icn;
        lastSelectedFilterTitle = home_page_filter_tabs_minPayPriceToMax_title;
        lastSelectedFilterTabIcn.setImageResource(R.drawable.ic_menu_blue_up);
        lastSelectedFilterTitle.setTextColor(AppController.colorBlue);
    }

    /**
     * Shows the gender and age panel. On first use it wires two single-choice button groups whose
     * values are held in the container tags until confirm copies them into gender and
     * injectObjects.
     */
    private void openProductGenderAndAgeFilterLayout() {
        initialiseFilterPage();
        if (home_page_filter_page_layout_vaccine_service != null) {
            home_page_filter_page_layout_vaccine_service.setVisibility(View.GONE);
        }
        if (home_page_filter_page_layout_city != null) {
            home_page_filter_page_layout_city.setVisibility(View.GONE);
        }
        if (home_page_filter_page_layout_minPayPriceToMax != null) {
            home_page_filter_page_layout_minPayPriceToMax.setVisibility(View.GONE);
        }
        home_page_filter_page_layout.setVisibility(View.VISIBLE);

        // Built once, so the button states persist between openings until the next confirm.
        if(home_page_filter_page_layout_genderAndAge==null) {
            home_page_filter_page_layout_genderAndAge = home_page_filter_page_layout.findViewById(R.id.home_page_filter_page_layout_genderAndAge);
            home_page_filter_page_layout_genderAndAge.setOnClickListener(v -> {
            });

            //set needed logic for age filter
            View age_container = home_page_filter_page_layout_genderAndAge.findViewById(R.id.home_page_filter_page_layout_genderAndAge_age);
            TextView age_all = age_container.findViewById(R.id.home_page_filter_page_layout_genderAndAge_age_all);
            TextView age_child = age_container.findViewById(R.id.home_page_filter_page_layout_genderAndAge_age_child);
            TextView age_adult = age_container.findViewById(R.id.home_page_filter_page_layout_genderAndAge_age_adult);

            // Applies the selected style (blue outline and blue text) or the unselected style
            // (gray background and gray text) to one button.
            BiConsumer<TextView, Boolean> setOn = (tv, on) -> {
                if (on) {
                    tv.setBackgroundResource(R.drawable.blue_outer_and_light_blue_background_4);
                    tv.setTextColor(AppController.colorBlue);
                } else {
                    tv.setBackgroundResource(R.drawable.light_gray_background_cornered_4);
                    tv.setTextColor(AppController.colorGray);
                }

            };
            // A single-choice group. The tapped button is styled on and the others off. The
            // container tag becomes null for "all" or the tapped button's text for the other two.
            View.OnClickListener ageListener = v -> {
                if (v == age_all) {
                    setOn.accept(age_all, true);
                    age_container.setTag(null);
                } else {
                    setOn.accept(age_all, false);
                }
                if (v == age_child) {
                    setOn.accept(age_child, true);
                    age_container.setTag(age_child.getText().toString());
                } else {
                    setOn.accept(age_child, false);
                }
                if (v == age_adult) {
                    setOn.accept(age_adult, true);
                    age_container.setTag(age_adult.getText().toString());
                } else {
                    setOn.accept(age_adult, false);
                }
            };
            age_all.setOnClickListener(ageListener);
            age_child.setOnClickListener(ageListener);
            age_adult.setOnClickListener(ageListener);

            //set needed logic for gender filter
            View gender_container = home_page_filter_page_layout_genderAndAge.findViewById(R.id.home_page_filter_page_layout_genderAndAge_gender);
            TextView gender_all = gender_container.findViewById(R.id.home_page_filter_page_layout_genderAndAge_gender_all);
            TextView gender_male = gender_container.findViewById(R.id.home_page_filter_page_layout_genderAndAge_gender_male);
            TextView gender_female = gender_container.findViewById(R.id.home_page_filter_page_layout_genderAndAge_gender_female);

            // Same pattern as the age group, but the tag becomes the Integer 1 or 2, or null for
            // "all".
            View.OnClickListener genderListener = v -> {
                if (v == gender_all) {
                    setOn.accept(gender_all, true);
                    gender_container.setTag(null);
                } else {
                    setOn.accept(gender_all, false);
                }
                if (v == gender_male) {
                    setOn.accept(gender_male, true);
                    gender_container.setTag(1);
                } else {
                    setOn.accept(gender_male, false);
                }
                if (v == gender_female) {
                    setOn.accept(gender_female, true);
                    gender_container.setTag(2);
                } else {
                    setOn.accept(gender_female, false);
                }
            };
            gender_all.setOnClickListener(genderListener);
            gender_male.setOnClickListener(genderListener);
            gender_female.setOnClickListener(genderListener);

            // Selects "all" in both groups at creation, so both tags start null before the first
            // confirm.
            age_all.callOnClick();
            gender_all.callOnClick();

            //set the logic for the confirm button
            home_page_filter_page_layout_genderAndAge.findViewById(R.id.home_page_filter_page_layout_genderAndAge_confirm).setOnClickListener(
                    l -> {
                        try {
                            // The casts match what the listeners store: the age tag is a String or
                            // null, and the gender tag is an Integer or null.
                            injectObjects = (String)age_container.getTag();
                            // Writing the fields before the call lets choosing "all" clear a
                            // filter. Passing null to getProductList alone would leave the old
                            // value stored.
                            gender = (Integer) gender_container.getTag();

                            //hide the floating view
                            home_page_filter_page_layout_genderAndAge.setVisibility(View.GONE);
                            home_page_filter_page_layout.setVisibility(View.GONE);

                            //reset the colour of the tabs
                            home_page_filter_tabs_genderAndAge_icn.setImageResource(R.drawable.ic_drop_down_menu);
                            // Unlike the other panels' confirm, this one greys the gender and age
                            // tab and resets its icon to the plain drop-down.
                            home_page_filter_tabs_genderAndAge_title.setTextColor(AppController.colorGray);

                            //get the product list
                            getProductList(currentCityId, currentVaccineCategoryId, currentMinPayPriceToMax, gender, injectObjects);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            );
        }
        // Shows the panel and, below, swaps the tab highlight to the gender and age tab with the
        // up icon.
        home_page_filter_page_layout_genderAndAge.setVisibility(View.VISIBLE);

        if (lastSelectedFilterTitle != null) {
            lastSelectedFilterTitle.setTextColor(AppController.colorGray);
        }
        if(lastSelectedFilterTabIcn!=null) {
            lastSelectedFilterTabIcn.setImageResource(R.drawable.ic_drop_down_menu);
        }
        lastSelectedFilterTabIcn = home_page_filter_tabs_genderAndAge_icn;
        lastSelectedFilterTitle = home_page_filter_tabs_genderAndAge_title;
        lastSelectedFilterTabIcn.setImageResource(R.drawable.ic_menu_blue_up);
        lastSelectedFilterTitle.setTextColor(AppController.colorBlue);
    }

    /**
     * Must run before the other methods that touch views, since it binds every field they use. Any
     * exception aborts the remaining setup and is only printed.
     */
    @Override
    public void onPageCreated() {

        try {
            inflater = LayoutInflater.from(activity);
            // The app bar is found first because most of the views bound below are searched inside
            // it.
            appBarLayout = layout.findViewById(R.id.app_bar_layout);
            {
                //vaccine services related views:
                home_page_recommended_service_layout = appBarLayout.findViewById(R.id.home_page_recommended_service_layout);
                home_page_showDesc_layout = appBarLayout.findViewById(R.id.home_page_showDesc_layout);
                home_page_showDesc_layout_text = home_page_showDesc_layout.findViewById(R.id.home_page_showDesc_layout_text);
                home_page_showDesc_layout.setOnClickListener(v -> openVaccineServiceInjectInfoView());
                // Starts the asynchronous fetch of recommended category chips. Before that, the
                // description strip is bound so onVaccineServiceSelected can show or hide it.
                showRecommendedVaccineServiceList();
            }
            //propagation of the filter layout is handled
            {
                View home_page_filter_tabs = appBarLayout.findViewById(R.id.home_page_filter_tabs);
                View home_page_filter_tabs_city = home_page_filter_tabs.findViewById(R.id.home_page_filter_tabs_city);
                home_page_filter_tabs_city_title = home_page_filter_tabs_city.findViewById(R.id.home_page_filter_tabs_city_title);
                home_page_filter_tabs_city_icn = home_page_filter_tabs_city.findViewById(R.id.home_page_filter_tabs_city_icn);
                // All four tabs follow one pattern. When the bar is collapsed, the tab toggles its
                // panel. When expanded, the tab is remembered and the bar collapses with
                // animation, and the offset listener opens the panel once the collapse finishes.
                home_page_filter_tabs_city.setOnClickListener(l -> {
                    try {
                        if (appBarLayoutCollapsed) {
                            //if the view that has been clicked is on then it needs to be closed
                            if (home_page_filter_page_layout != null &&
                                    home_page_filter_page_layout.getVisibility() == View.VISIBLE &&
                                    home_page_filter_page_layout_city != null &&
                                    home_page_filter_page_layout_city.getVisibility() == View.VISIBLE) {
                                // Closing reuses the overlay's background handler through
                                // callOnClick, so every panel is hidden the same way.
                                home_page_filter_page_layout.callOnClick();
                            } else {
                                openProductCityFilterLayout();
                            }
                        } else {
                            // The tab view itself is stored, so the offset listener can match it
                            // by identity against the four tab views.
                            homeProductFilterClickedTab = l;
                            appBarLayout.setExpanded(false, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                View home_page_filter_tabs_vaccine_service = home_page_filter_tabs.findViewById(R.id.home_page_filter_tabs_vaccine_service);
                home_page_filter_tabs_vaccine_service_title = home_page_filter_tabs_vaccine_service.findViewById(R.id.home_page_filter_tabs_vaccine_service_title);
                home_page_filter_tabs_vaccine_service_icn = home_page_filter_tabs_vaccine_service.findViewById(R.id.home_page_filter_tabs_vaccine_service_icn);
                home_page_filter_tabs_vaccine_service.setOnClickListener(l -> {
                    try {
                        if (appBarLayoutCollapsed) {
                            //if the view that has been clicked is on then it needs to be closed
                            if (home_page_filter_page_layout != null &&
                                    home_page_filter_page_layout.getVisibility() == View.VISIBLE &&
                                    home_page_filter_page_layout_vaccine_service != null &&
                                    home_page_filter_page_layout_vaccine_service.getVisibility() == View.VISIBLE) {
                                home_page_filter_page_layout.callOnClick();
                            } else {
                                openProductVaccineServiceFilterLayout();
                            }
                        } else {
                            homeProductFilterClickedTab = l;
                            appBarLayout.setExpanded(false, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                View home_page_filter_tabs_minPayPriceToMax = home_page_filter_tabs.findViewById(R.id.home_page_filter_tabs_minPayPriceToMax);
                home_page_filter_tabs_minPayPriceToMax_title = home_page_filter_tabs_minPayPriceToMax.findViewById(R.id.home_page_filter_tabs_minPayPriceToMax_title);
                home_page_filter_tabs_minPayPriceToMax_icn = home_page_filter_tabs_minPayPriceToMax.findViewById(R.id.home_page_filter_tabs_minPayPriceToMax_icn);
                home_page_filter_tabs_minPayPriceToMax.setOnClickListener(l -> {
                    try {
                        if (appBarLayoutCollapsed) {
                            //if the view that has been clicked is on then it needs to be closed
                            if (home_page_filter_page_layout != null &&
                                    home_page_filter_page_layout.getVisibility() == View.VISIBLE &&
                                    home_page_filter_page_layout_minPayPriceToMax != null &&
                                    home_page_filter_page_layout_minPayPriceToMax.getVisibility() == View.VISIBLE) {
                                home_page_filter_page_layout.callOnClick();
                            } else {
                                openProductMinPayPriceToMaxFilterLayout();
                            }
                        } else {
                            homeProductFilterClickedTab = l;
                            appBarLayout.setExpanded(false, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                View home_page_filter_tabs_genderAndAge = home_page_filter_tabs.findViewById(R.id.home_page_filter_tabs_genderAndAge);
                home_page_filter_tabs_genderAndAge_title = home_page_filter_tabs_genderAndAge.findViewById(R.id.home_page_filter_tabs_genderAndAge_title);
                home_page_filter_tabs_genderAndAge_icn = home_page_filter_tabs_genderAndAge.findViewById(R.id.home_page_filter_tabs_genderAndAge_icn);
                home_page_filter_tabs_genderAndAge.setOnClickListener(l -> {
                    try {
                        if (appBarLayoutCollapsed) {
                            //if the view that has been clicked is on then it needs to be closed
                            if (home_page_filter_page_layout != null &&
                                    home_page_filter_page_layout.getVisibility() == View.VISIBLE &&
                                    home_page_filter_page_layout_genderAndAge != null &&
                                    home_page_filter_page_layout_genderAndAge.getVisibility() == View.VISIBLE) {
                                home_page_filter_page_layout.callOnClick();
                            } else {
                                openProductGenderAndAgeFilterLayout();
                            }
                        } else {
                            homeProductFilterClickedTab = l;
                            appBarLayout.setExpanded(false, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                homepage_recommend_product_info_text = appBarLayout.findViewById(R.id.homepage_recommend_product_info_text);


                // Fires on every app-bar scroll step and keeps appBarLayoutCollapsed current. It
                // also opens any panel whose tab was tapped while the bar was expanded.
                appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
                    // verticalOffset runs from 0 when expanded to minus the total scroll range
                    // when collapsed. For example, with a range of 600, an offset of -600 gives
                    // -1.0 and -300 gives -0.5. A range of 0 gives NaN at offset 0, which is never
                    // counted as collapsed.
                    float offsetAlpha = (float) ((double) verticalOffset / appBarLayout.getTotalScrollRange());
                    // Only a ratio of exactly magnitude 1 counts as collapsed, so a partly
                    // collapsed bar still routes tab taps through the collapse step.
                    if (Math.abs(offsetAlpha) == 1) {
                        //The appBar is collapsed
                        appBarLayoutCollapsed = true;
                        if (homeProductFilterClickedTab != null) {
                            if (homeProductFilterClickedTab == home_page_filter_tabs_city) {
                                openProductCityFilterLayout();
                            } else if (homeProductFilterClickedTab == home_page_filter_tabs_vaccine_service) {
                                openProductVaccineServiceFilterLayout();
                            } else if (homeProductFilterClickedTab == home_page_filter_tabs_minPayPriceToMax) {
                                openProductMinPayPriceToMaxFilterLayout();
                            } else if (homeProductFilterClickedTab == home_page_filter_tabs_genderAndAge) {
                                openProductGenderAndAgeFilterLayout();
                            }
                            // Cleared after one use, so later collapses from ordinary scrolling do
                            // not reopen a panel.
                            homeProductFilterClickedTab = null;
                        }
                    } else {
                        appBarLayoutCollapsed = false;
                    }
                });
            }


            //init the order list action handlers
            home_page_order_list = appBarLayout.findViewById(R.id.home_page_order_list);
            // The view-all link opens VaccineOrderListActivity with no extras and reports the tap
            // through onNewEvent.
            home_page_order_list.findViewById(R.id.home_page_order_list_view_all).setOnClickListener(
                    l-> {
                        appController.openActivity(activity, VaccineOrderListActivity.class, null);
                        appController.onNewEvent("event10",null);
                }
            );
            home_page_order_list_view_pager = home_page_order_list.findViewById(R.id.home_page_order_list_view_pager);
            // Declared to throw. A failure here is caught by the outer try and skips the rest of
            // onPageCreated.
            loadOrderListViewPager();


            productsListRecyclerView = layout.findViewById(R.id.product_recycler_view);
            // The layout manager is set once here. getProductList later replaces only the adapter.
            productsListRecyclerView.setLayoutManager(new LinearLayoutManager(activity));


            //init the top icn actions handlers
            {
                View home_page_tab_icons = layout.findViewById(R.id.home_page_tab_icons);

                // Each shortcut icon opens its screen and reports the tap. Several are gated on
                // AppController.userHasLogin and open WXEntryActivity instead when no user is
                // logged in.
                home_page_tab_icons.findViewById(R.id.open_vaccine_information).setOnClickListener(v -> {
                    appController.openActivity(activity, VaccineInformationActivity.class);
                    appController.logUserEvent("", "home_btn_vaccine_knowledge", "", "");
                    appController.onNewEvent("event3",null);
                });

                // Starts SearchProductsActivity with a shared-element transition from the search
                // icon, using the transition name "search_products_bar".
                layout.findViewById(R.id.search_products_bar).setOnClickListener(v -> {
                    ActivityOptions transitionActivityOptions = ActivityOptions.makeSceneTransitionAnimation(activity,
                            v.findViewById(R.id.search_icon),"search_products_bar");
                    activity.startActivity(new Intent(activity, SearchProductsActivity.class),
                            transitionActivityOptions.toBundle());
                });

                // When logged in, it opens WebViewActivity with a fixed page URL and show_top_part
                // set to false.
                home_page_tab_icons.findViewById(R.id.authenticity_query).setOnClickListener(v -> {
                    if(AppController.userHasLogin){

                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("url", "https://testapp.example/app-web/VaccineSearch");
                            bundle.putBoolean("show_top_part",false);
                            appController.openActivity(activity, WebViewActivity.class, bundle);
                            appController.logUserEvent("", "home_btn_vaccine_check", "", "");
                            appController.onNewEvent("event4",null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else{
                        appController.openActivity(activity, WXEntryActivity.class);
                    }
                });
                home_page_tab_icons.findViewById(R.id.open_channel_content_page).setOnClickListener(v -> {
                    if(AppController.userHasLogin){
                        Bundle bundle = new Bundle();
                        bundle.putString("firstOpenedTag", "孕产育儿");
                        appController.openActivity(activity, ChannelContentActivity.class, bundle);

                        appController.logUserEvent("", "home_btn_mother_kids", "", "");
                        appController.onNewEvent("event9",null);
                    } else{
                        appController.openActivity(activity, WXEntryActivity.class);
                    }
                });
                home_page_tab_icons.findViewById(R.id.app_pregnancy_assistant).setOnClickListener(v -> {
                    if(AppController.userHasLogin){
                        appController.openActivity(activity, PregnancyAssistantActivity.class);
                        appController.logUserEvent("", "home_btn_pregnancy_help", "", "");
                        appController.onNewEvent("event7",null);
                    } else{
                            appController.openActivity(activity, WXEntryActivity.class);
                    }
                });
                home_page_tab_icons.findViewById(R.id.app_wiki).setOnClickListener(v -> {
                    if(AppController.userHasLogin){
                        appController.openActivity(activity, AppWikiActivity.class);
                        appController.logUserEvent("", "home_knowledge_wiki_click", "", "");
                        appController.onNewEvent("event5",null);
                    } else{
                        appController.openActivity(activity, WXEntryActivity.class);
                    }
                });
                home_page_tab_icons.findViewById(R.id.app_doctor_list).setOnClickListener(v -> {
                    if(AppController.userHasLogin){
                        appController.openActivity(activity, DoctorListActivity.class);
                        appController.onNewEvent("event6",null);
                    } else{
                        appController.openActivity(activity, WXEntryActivity.class);
                    }
                });
                // Asks the server whether period settings exist for the user, then opens the
                // calendar if isSet is true or the details entry screen otherwise. The two log
                // calls run as soon as the request is sent, not after the reply.
                home_page_tab_icons.findViewById(R.id.open_menstruation_cycle_page).setOnClickListener(v -> {
                    try {
                        if(AppController.userHasLogin){
                            appController.getTokenUserAction(
                                    "https://test-api.example/common/user/userPeriodSetting/getByJzUserId",
                                    new JSONObject(),
                                    s->{
                                        System.out.println(s.data);
                                        // getBoolean throws when isSet is missing, and in that
                                        // case neither screen opens.
                                        boolean isSet = s.data.optJSONObject("data").getBoolean("isSet");
                                        if(isSet){
                                            appController.openActivity(activity, MenstruationCalenderActivity.class);
                                        } else {
                                            appController.openActivity(activity, EnterMenstruationDetailsActivity.class);
                                        }
                                    },err->appController.onUniversalError(err,null));
                            appController.logUserEvent("", "home_btn_period_help", "", "");
                            appController.onNewEvent("event8",null);
                        } else{
                            appController.openActivity(activity, WXEntryActivity.class);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // Builds the same name, content1 and content2 JSON that openItem builds for banner
                // type 1, with a fixed category value. It is passed to
                // ShoppingCategoryPageActivity as the "data" string extra. No login check is
                // applied.
                home_page_tab_icons.findViewById(R.id.app_hpv_application).setOnClickListener(v -> {
                    try {
                        JSONObject data = new JSONObject().put("name","HPV筛查").put("content1",225).put("content2","");
                        Bundle bundle = new Bundle();
                        bundle.putString("data",data.toString());
                        appController.openActivity(activity, ShoppingCategoryPageActivity.class, bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                home_page_tab_icons.findViewById(R.id.app_health_checkup).setOnClickListener(v -> {
                    try {
                        JSONObject data = new JSONObject().put("name","健康体检").put("content1",71).put("content2","");
                        Bundle bundle = new Bundle();
                        bundle.putString("data",data.toString());
                        appController.openActivity(activity, ShoppingCategoryPageActivity.class, bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

            }


            // Banners load asynchronously and may arrive after the rest of the page is built.
            loadMainBanners();
            home_location_city = layout.findViewById(R.id.home_location_city);
            // Cleared until onLocationReceived resolves a city.
            home_location_city.setTag(null);
            // The city tab starts as the highlighted filter, blue with the down icon, matching the
            // nationwide default loaded at the end of this method.
            lastSelectedFilterTitle = home_page_filter_tabs_city_title;
            lastSelectedFilterTabIcn = home_page_filter_tabs_city_icn;
            lastSelectedFilterTitle.setTextColor(AppController.colorBlue);
            lastSelectedFilterTabIcn.setImageResource(R.drawable.ic_drop_down_menu_blue);

            //initialise the swipe down to refresh
            SwipeRefreshLayout swipeRefreshLayout = layout.findViewById(R.id.refresh_layout);
            // Pull-to-refresh always refreshes, ignoring the 120-second window, and catches its
            // own failures so the spinner still stops.
            swipeRefreshLayout.setOnRefreshListener(()->{
                try {
                    refreshPageData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The spinner is hidden after 500 ms regardless of whether the network replies
                // have arrived.
                swipeRefreshLayout.postDelayed(()-> swipeRefreshLayout.setRefreshing(false), 500);
            });

            // The free VIP image is shown only to logged-out users. refreshPageData updates its
            // visibility later when login state changes.
            get_free_vip_login = appBarLayout.findViewById(R.id.get_free_vip_login_imageview);
            if(AppController.userHasLogin){
                get_free_vip_login.setVisibility(View.GONE);
            } else{
                get_free_vip_login.setVisibility(View.VISIBLE);
                // The click listener is attached only when the user is logged out at creation
                // time.
                get_free_vip_login.setOnClickListener(l -> {
                    // Zeroing the timestamp makes the next onResume or tab selection exceed 120
                    // seconds, so the page reloads after the user returns from WXEntryActivity.
                    lastTimePageWasRefreshed = 0;
                    appController.openActivity(activity, WXEntryActivity.class);
                });
                get_free_vip_login.setImageResource(R.drawable.get_free_vip_login);
            }

            //set default product filter to be for the entire china
            home_page_filter_tabs_city_title.setText("全国");
            // The first product load uses a null city, so it searches by device location when one
            // is known. The other filters are still null at this point.
            getProductList(null, currentVaccineCategoryId, currentMinPayPriceToMax, gender, injectObjects);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the same category list as the filter panel and keeps only entries whose "show" and
     * "recommend" flags are both true, each as a tappable chip in the recommended row.
     */
    private void showRecommendedVaccineServiceList() throws Exception {
        appController.getTokenUserAction("https://test-api.example/serve/product/vaccine/category/list",
                new JSONObject(),
                status->{
                    if(status.succes){
                        // Clears the id-to-chip map before rebuilding, so onVaccineServiceSelected
                        // cannot restyle a chip that has been removed.
                        recomendedVaccineTextViewToId.clear();
                        JSONArray vaccineRecommendedList = status.data.getJSONObject("data").getJSONArray("dataList");
                        home_page_recommended_service_layout.removeAllViews();

                        // 10 dp sets each chip's end margin, and twice that sets its horizontal
                        // padding.
                        int paddings = appController.returnPixelFromDPI( 10);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        params.setMarginStart(0);
                        params.setMarginEnd(paddings);
                        for(int i=0; i<vaccineRecommendedList.length(); ++i){
                            JSONObject vaccine = vaccineRecommendedList.getJSONObject(i);
                            // optBoolean treats a missing flag as false, so entries without
                            // "recommend" do not get a chip.
                            if(vaccine.optBoolean("show") && vaccine.optBoolean("recommend")) {
                                TextView item = new TextView(activity);
                                item.setBackgroundResource(R.drawable.light_gray_background_cornered_4);
                                item.setText(vaccine.optString("name"));
                                item.setTextColor(AppController.colorGray);
                                item.setTextSize(13);
                                item.setTypeface(null, Typeface.BOLD);
                                item.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                item.setGravity(Gravity.CENTER);
                                item.setPadding(paddings*2, 0, paddings*2, 0);
                                // Colours the chip blue at once, then onVaccineServiceSelected
                                // gives it the selected background and reloads products.
                                item.setOnClickListener(l->{
                                    try {
                                        item.setTextColor(AppController.colorBlue);
                                        onVaccineServiceSelected(vaccine);
                                        appController.onNewEvent("event15", item.getText().toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                                home_page_recommended_service_layout.addView(item, params);
                                // The map is filled after the view is added. getInt throws on a
                                // missing id, which stops the loop.
                                recomendedVaccineTextViewToId.put(vaccine.getInt("id"), item);
                            }
                        }

                    } else {
                        Toast.makeText(activity, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                    }
                }, e->{
                    appController.onUniversalError(e, null);
                    e.printStackTrace();
                });
    }

    /**
     * Shared by the filter panel rows and the recommended chips. It records the category, moves
     * the chip and tab highlights, updates the tab title and description strip, then reloads
     * products with the new category id.
     */
    private void onVaccineServiceSelected(JSONObject vaccine){
        currentVaccineService = vaccine;
        // Resets the previously active chip only if one exists for that id. A category chosen from
        // the panel may have no chip, and SparseArray.get returns null for it.
        if(currentVaccineCategoryId!=null && recomendedVaccineTextViewToId.get(currentVaccineCategoryId)!=null){
            TextView oldTextView = recomendedVaccineTextViewToId.get(currentVaccineCategoryId);
            oldTextView.setTextColor(AppController.colorGray);
            oldTextView.setBackgroundResource(R.drawable.light_gray_background_cornered_4);
        }

        // Greys whichever tab was highlighted before the vaccine tab takes over below.
        if(lastSelectedFilterTitle!=null) {
            lastSelectedFilterTitle.setTextColor(AppController.colorGray);
        }
        if(lastSelectedFilterTabIcn!=null) {
            lastSelectedFilterTabIcn.setImageResource(R.drawable.ic_drop_down_menu);
        }

        // optInt gives 0 when the entry has no id, and 0 is then sent as the category.
        currentVaccineCategoryId = vaccine.optInt("id");

        // Gives the new chip the selected style only if the category is recommended.
        if(recomendedVaccineTextViewToId.get(currentVaccineCategoryId)!=null) {
            TextView newTextView = recomendedVaccineTextViewToId.get(currentVaccineCategoryId);
            newTextView.setTextColor(AppController.colorBlue);
            newTextView.setBackgroundResource(R.drawable.light_blue_background_4);
        }

        // The vaccine tab label shows the chosen category's name.
        home_page_filter_tabs_vaccine_service_title.setText(vaccine.optString("name"));
        // When showDesc is true, the strip shows the simpleLine text. Tapping the strip opens the
        // detail sheet, which reads currentVaccineService set above.
        if(vaccine.optBoolean("showDesc")) {
            home_page_showDesc_layout.setVisibility(View.VISIBLE);
            home_page_showDesc_layout_text.setText(vaccine.optString("simpleLine"));
        } else{
            home_page_showDesc_layout.setVisibility(View.GONE);
        }

        // The vaccine tab becomes the highlighted filter with the blue drop-down icon, since no
        // panel is open after a selection.
        lastSelectedFilterTabIcn = home_page_filter_tabs_vaccine_service_icn;
        lastSelectedFilterTitle = home_page_filter_tabs_vaccine_service_title;
        lastSelectedFilterTabIcn.setImageResource(R.drawable.ic_drop_down_menu_blue);
        lastSelectedFilterTitle.setTextColor(AppController.colorBlue);
        // Non-null category ids are stored by getProductList as well, so later reloads keep this
        // category.
        getProductList(currentCityId, currentVaccineCategoryId, currentMinPayPriceToMax, gender, injectObjects);
    }

    /**
     * Slides a detail sheet up from below the screen, filled with the inject fields of
     * currentVaccineService. It needs a category to have been selected first, which is the only
     * way the strip that calls it becomes visible.
     */
    private void openVaccineServiceInjectInfoView(){
        // Inflated once and added hidden, so later calls only refill the text and replay the
        // slide-up animation.
        if(home_page_vaccine_service_inject_info==null){
            home_page_vaccine_service_inject_info = LayoutInflater.from(activity).inflate(R.layout.home_page_vaccine_service_inject_info, layout,false);
            home_page_vaccine_service_inject_info.setVisibility(View.GONE);
            layout.addView(home_page_vaccine_service_inject_info);
            // The shared close action slides the sheet down by the screen height over 300 ms and
            // hides it when the animation ends or is cancelled.
            View.OnClickListener listener = v->{
                home_page_vaccine_service_inject_info.animate()
                        .translationY(DimensionManager.getScreenHeight(activity))
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                home_page_vaccine_service_inject_info.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                home_page_vaccine_service_inject_info.setVisibility(View.GONE);
                            }
                        }).start();
            };
            // Both the close button and a tap on the dimmed background close the sheet. The same
            // listener also serves canGoBack through callOnClick.
            home_page_vaccine_service_inject_info.findViewById(R.id.home_page_vaccine_service_inject_info_close).setOnClickListener(listener);
            home_page_vaccine_service_inject_info.setOnClickListener(listener);
            // The empty listener consumes taps on the content, so they do not fall through to the
            // background close handler.
            home_page_vaccine_service_inject_info.findViewById(R.id.home_page_vaccine_service_inject_info_details).setOnClickListener(v->{

            });
        }
        // Refilled on every opening, so the sheet always reflects the category selected most
        // recently.
        View details = home_page_vaccine_service_inject_info.findViewById(R.id.home_page_vaccine_service_inject_info_details);
        appController.setTextOnTextView(details,R.id.injectObject,currentVaccineService.optString("injectObject"));
        appController.setTextOnTextView(details,R.id.injectAge,currentVaccineService.optString("injectAge"));
        appController.setTextOnTextView(details,R.id.injectFlow,currentVaccineService.optString("injectFlow"));
        appController.setTextOnTextView(details,R.id.injectLimit,currentVaccineService.optString("injectLimit"));

        // Starts one screen-height below its final place, so the animation below slides it up into
        // view.
        home_page_vaccine_service_inject_info.setTranslationY(DimensionManager.getScreenHeight(activity));
        home_page_vaccine_service_inject_info.setVisibility(View.VISIBLE);
        // setListener(null) removes the close listener left on the shared ViewPropertyAnimator.
        // Otherwise the end of this slide-up would set the sheet back to GONE.
        home_page_vaccine_service_inject_info.animate()
                .translationY(0)
                .setListener(null)
                .setDuration(300)
                .start();

        // Reports the opening through onNewEvent with the description text that was tapped.
        appController.onNewEvent("event16",home_page_showDesc_layout_text.getText().toString());
    }

    /**
     * Public entry point called once a location is known. It resolves the coordinates to an area
     * and shows its short name in the location chip. It does not reload products.
     */
    public void onLocationReceived(){
        try {
            // The coordinates are sent as strings. A null coordinate throws on toString, which is
            // caught below, and no request is sent.
            JSONObject data = new JSONObject()
                    .put("lon", AppController.LOCATION_LONGITUDE.toString())
                    .put("lat", AppController.LOCATION_LATITUDE.toString());

            // Needs onPageCreated to have bound home_location_city. A failure reply is only
            // printed.
            appController.getTokenUserAction("https://test-api.example/common/system/chinese/area/getByNameV2", data, status->{
                if(status.succes){
                    home_location_city.setVisibility(View.VISIBLE);
                    String cityName = status.data.getJSONObject("data").optString("shortName");
                    appController.setTextOnTextView(home_location_city,R.id.home_location_city_name,cityName);
                    // The empty-string tag marks that a located city is now shown. onPageCreated
                    // sets it to null.
                    home_location_city.setTag("");
                } else {
                    System.out.println(status.data);
                }
            }, err -> {
                err.printStackTrace();
                appController.onUniversalError(err,null);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry point that resolves a city name to an area and loads products for that area id,
     * with excludeProvince set to true in the request.
     */
    public void getProductsForForCity(String city) throws Exception{
        // JSONObject.put throws only for invalid keys or numbers, so building this request cannot
        // fail for these values.
        JSONObject data = new JSONObject().put("cityName", city).put("excludeProvince",true);
        appController.getTokenUserAction("https://test-api.example/common/system/chinese/area/getByName", data, status->{
            // On success the area object is stored in userCityInfo and its id becomes the new
            // currentCityId through getProductList.
            if(status.succes){
                userCityInfo = status.data.getJSONObject("data");
                getProductList(userCityInfo.getInt("id"), currentVaccineCategoryId, currentMinPayPriceToMax, gender, injectObjects);
            } else if(userCityInfo==null) {
                // The fixed fallback area is used only when no area was stored before. A later
                // failed lookup keeps the current list and sends no request.
                userCityInfo = new JSONObject().put("id",310100).put("parentId",310000);
                getProductList(userCityInfo.getInt("id"), currentVaccineCategoryId, currentMinPayPriceToMax, gender, injectObjects);
            }
        }, e->{
            appController.onUniversalError(e,null);
            e.printStackTrace();
        });
    }

    /**
     * Adapter for product rows, fed from a JSONArray copied into a list at construction. It is
     * static and takes its own Activity, and a row tap opens VaccineProductDetailsActivity for
     * that product.
     */
    public static class HomeProductRecyclerItem extends RecyclerView.Adapter<HomeProductRecyclerItem.Item> {

        private final Activity activity;
        /**
         * Filled once by copyJsonArrayToArrayList. If the copy throws, the list keeps whatever was
         * copied, possibly nothing, and the adapter shows that many rows.
         */
        private List<JSONObject> products;
        private final AppController appController;

        public class Item extends RecyclerView.ViewHolder {
            ImageView coverImage;
            TextView areaName,productName, productMirrorName, price, payPrice;
            LinearLayout warranty_1, warranty_2, warranty_3;
            TextView warranty_1_text, warranty_2_text, warranty_3_text;

            /**
             * Caches every child view once per holder so binding does not search the view tree
             * again.
             */
            public Item(View itemView) {
                super(itemView);
                coverImage = itemView.findViewById(R.id.product_face);
                areaName = itemView.findViewById(R.id.product_city);
                productName = itemView.findViewById(R.id.product_name);
                productMirrorName = itemView.findViewById(R.id.productMirrorName);
                price = itemView.findViewById(R.id.product_price);
                payPrice = itemView.findViewById(R.id.product_pay_price);
                warranty_1 = itemView.findViewById(R.id.warranty_1);
                warranty_2 = itemView.findViewById(R.id.warranty_2);
                warranty_3 = itemView.findViewById(R.id.warranty_3);
                warranty_1_text = warranty_1.findViewById(R.id.warranty_1_text);
                warranty_2_text = warranty_2.findViewById(R.id.warranty_2_text);
                warranty_3_text = warranty_3.findViewById(R.id.warranty_3_text);

                // The tap looks up the product by adapter position. A holder without a valid
                // position (-1) makes the list lookup throw, which the catch swallows.
                itemView.setOnClickListener(l->{
                    try {
                        // getInt throws when productMirrorId is missing, so such a row opens
                        // nothing.
                        int productMirrorId = products.get(getAdapterPosition()).getInt("productMirrorId");
                        Bundle bundle = new Bundle();
                        bundle.putInt("productMirrorId", productMirrorId);
                        // Adds a crm_id extra only when the hosting Activity is
                        // BotChatVaccineListActivity.
                        if(activity instanceof BotChatVaccineListActivity){
                            bundle.putString("crm_id","chat_bot");
                        }
                        appController.openActivity(activity, VaccineProductDetailsActivity.class, bundle);
                        appController.onNewEvent("event17",null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

        }

        /**
         * Pixel sizes are converted from dp once per adapter: a 115 dp square for cover images,
         * and 75 dp and 23 dp for the two width fields.
         */
        private final int imageDimen;
        private final int maxPercentageViewWidth;
        private final int minPercentageViewWidth;

        public HomeProductRecyclerItem(Activity activity, JSONArray jsonArray) {
            this.activity = activity;
            this.appController = (AppController) activity.getApplication();
            this.products = new ArrayList<>();
            this.imageDimen = appController.returnPixelFromDPI(115);
            this.maxPercentageViewWidth = appController.returnPixelFromDPI(75);
            this.minPercentageViewWidth = appController.returnPixelFromDPI(23);
            try {
                // A copy failure is only printed, so the adapter can still be attached with a
                // partial or empty list.
                AppController.copyJsonArrayToArrayList(jsonArray, this.products);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public Item onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the RecyclerView as parent but not attached, as the adapter contract
            // requires.
            return new Item(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_main_page_product_recycler_item, parent, false));
        }

        /**
         * Fills one row: texts, cover image, prices and up to three service guarantees. Any
         * missing required field stops the binding partway, and the error is only printed.
         */
        @Override
        public void onBindViewHolder(Item holder, int position) {
            try {
                JSONObject product = products.get(position);

                holder.areaName.setText(product.optString("areaName"));
                holder.productName.setText(product.optString("productName"));
                appController.imageLoader.downloadCustomURL(product.optString("coverImage"),holder.coverImage,imageDimen,imageDimen);
                holder.productMirrorName.setText(product.optString("productMirrorName"));
                // getDouble throws on a missing price or payPrice, which leaves the price views
                // and guarantees from the previously bound product in this recycled holder.
                double price = product.getDouble("price");
                double payPrice = product.getDouble("payPrice");
                // Both prices are formatted by appController.correctPrice and prefixed with the
                // U+00A5 currency sign.
                holder.payPrice.setText("\u00A5"+appController.correctPrice(payPrice));
                // Shows the struck-through original price only when it is positive and above the
                // pay price. For example, 100 and 80 shows both with 100 struck through, while 80
                // and 80 hides it.
                if (price>0 && payPrice<price) {
                    holder.price.setVisibility(View.VISIBLE);
                    holder.price.setPaintFlags(holder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.price.setText("\u00A5"+appController.correctPrice(price));
                    holder.price.setPaintFlags(holder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    // INVISIBLE rather than GONE, so the row layout keeps the same space whether
                    // or not the price is shown.
                    holder.price.setVisibility(View.INVISIBLE);
                }

                // 服务保障
                JSONArray serveEnsureJsonArray = product.getJSONArray("serveEnsure");
                // All three guarantees are hidden first because holders are recycled and may still
                // show a previous product's entries.
                holder.warranty_1.setVisibility(View.GONE);
                holder.warranty_2.setVisibility(View.GONE);
                holder.warranty_3.setVisibility(View.GONE);
                // The first guarantee aligns to the start when it is alone and is centred
                // otherwise. For example, two entries show the first centred plus the second, and
                // the third stays hidden.
                if (serveEnsureJsonArray.length() >= 1) {
                    holder.warranty_1.setVisibility(View.VISIBLE);
                    holder.warranty_1_text.setText(serveEnsureJsonArray.getString(0));
                    if (serveEnsureJsonArray.length() == 1) {
                        holder.warranty_1.setGravity(Gravity.START);
                    } else {
                        holder.warranty_1.setGravity(Gravity.CENTER);
                    }
                }
                // Entries beyond the third in serveEnsure are not shown.
                if (serveEnsureJsonArray.length() >= 2) {
                    holder.warranty_2.setVisibility(View.VISIBLE);
                    holder.warranty_2_text.setText(serveEnsureJsonArray.getString(1));
                }
                if (serveEnsureJsonArray.length() >= 3) {
                    holder.warranty_3.setVisibility(View.VISIBLE);
                    holder.warranty_3_text.setText(serveEnsureJsonArray.getString(2));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Counts the copied list, so later changes to the source JSONArray do not affect the
            // adapter.
            return products.size();
        }
    }

    /**
     * Restarts auto-sliding for whichever pagers already exist, since onPause disposed their
     * timers. It refreshes only when this tab is focused and the data is more than 120 seconds
     * old.
     */
    @Override
    public void onResume() {
        // A pager with one page or none gets no timer, because addViewPagerSlidingAction checks
        // the count.
        if(home_view_pager!=null) {
            addViewPagerSlidingAction(home_view_pager);
        }
        if(home_page_order_list_view_pager!=null){
            addViewPagerSlidingAction(home_page_order_list_view_pager);
        }
        if(isFocusedOnThisTab.get()) {
            tryRefreshingPage();
        }
    }

    /**
     * Stops every pending slide timer and detaches the pager listeners, so no slide runs while the
     * page is paused.
     */
    @Override
    public void onPause() {
        clearViewPagerSlidingActions();
    }

    /**
     * Leaving the tab does not stop the timers. They are stopped in onPause.
     */
    @Override
    public void onPageUnSelected(int position) {

    }

    /**
     * Switching to this tab refreshes only when the 120-second window has passed.
     */
    @Override
    public void onPageSelected() {
        tryRefreshingPage();
    }

    /**
     * Returns whether a refresh ran. With the last refresh at time t, a check at t plus 90 seconds
     * does nothing and a check at t plus 121 seconds reloads.
     */
    private boolean tryRefreshingPage(){
        if(System.currentTimeMillis() - lastTimePageWasRefreshed >120000){
            refreshPageData();
            return true;
        }
        return false;
    }

    /**
     * Reloads products with the current filters, the order list and the banners, and updates the
     * VIP image for the current login state. The recommended chips and filter panels are not
     * refetched.
     */
    private void refreshPageData(){
        try {
            // Stamped before the reloads, so another refresh trigger within 120 seconds is skipped
            // even if these requests are still running.
            lastTimePageWasRefreshed = System.currentTimeMillis();
            // Passes the stored filters back in. The null ones stay unset because getProductList
            // only stores non-null values.
            getProductList(currentCityId, currentVaccineCategoryId, currentMinPayPriceToMax,gender, injectObjects);
            loadOrderListViewPager();
            loadMainBanners();
            // Assumes onPageCreated has bound get_free_vip_login. A null here is caught and only
            // printed.
            if(AppController.userHasLogin){
                get_free_vip_login.setVisibility(View.GONE);
            } else{
                get_free_vip_login.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Logged-in users get their orders fetched and shown in the order pager. Logged-out users have
     * the order section hidden.
     */
    private void loadOrderListViewPager() throws Exception{
        // The section is made visible before the reply, and setOrderListDataToViewPager hides it
        // again if there are no orders.
        if (AppController.userHasLogin) {
            home_page_order_list.setVisibility(View.VISIBLE);
            //retrieving user orders
            JSONObject data = new JSONObject().put("mobile",AppController.mobile)
                    .put("pageNum",1).put("pageSize",1000);
            // Requests up to 1000 orders on the first page for the stored mobile number. The
            // reply's data.dataList is handed to setOrderListDataToViewPager.
            appController.getTokenUserAction("https://test-api.example/app/vaccine/vaccine/order/frontVaccineOrderListV3",
                    data,
                    status-> setOrderListDataToViewPager(status.data.getJSONObject("data").getJSONArray("dataList")),
                    e-> {
                // Transport errors pass a fixed message to onUniversalError.
                appController.onUniversalError(e, "目前订单查询人数较多，请稍后再试");
                e.printStackTrace();
            });
        } else{
            home_page_order_list.setVisibility(View.GONE);
        }
    }

    /**
     * An empty list hides the section. Otherwise a new adapter is installed and auto-sliding
     * restarts for the order pager.
     */
    private void setOrderListDataToViewPager(JSONArray orders){
        // length 0 hides the whole order section rather than showing an empty pager.
        if(orders.length()==0){
            home_page_order_list.setVisibility(View.GONE);
        } else{
            home_page_order_list.setVisibility(View.VISIBLE);
            // The anonymous adapter reads the orders array it was created with, so each reply gets
            // its own adapter instance.
            home_page_order_list_view_pager.setAdapter(new PagerAdapter() {
                // Product thumbnails in order cards are loaded at 50 dp square.
                int productImageDimen = appController.returnPixelFromDPI(50);
                @Override
                public int getCount() {
                    return orders.length();
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {

                    // Inflated with the pager as parent but not attached. The view is added
                    // explicitly below and returned as the page key that isViewFromObject compares
                    // against.
                    View layout = inflater.inflate(R.layout.main_page_order_list, home_page_order_list_view_pager, false);

                    try{
                        JSONObject order = orders.getJSONObject(position);
                        appController.setTextOnTextView(layout,R.id.statusName,order.optString("statusName"));
                        appController.setTextOnTextView(layout,R.id.productName,order.optString("productName"));
                        appController.setTextOnTextView(layout,R.id.createDate,order.optString("createDate"));
                        ImageView productFace = layout.findViewById(R.id.product_face);
                        // Loads the image only when imageUrl is a non-empty String. A JSON null,
                        // another type or an empty value shows the default product drawable.
                        if (order.opt("imageUrl") instanceof String &&
                                order.optString("imageUrl").length()>0 ) {
                            //a product image has been set
                            appController.imageLoader.downloadCustomURL(order.optString("imageUrl"),
                                    productFace,
                                    productImageDimen,
                                    productImageDimen);
                        } else {
                            //set the default icon as the product image
                            productFace.setImageResource(R.drawable.product_default);
                        }
                        // Tapping a card opens VaccineOrderDetailsActivity with the order id as a
                        // long extra. getLong throws when the id is missing, and then nothing
                        // opens.
                        layout.setOnClickListener(v->{
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putLong("id",order.getLong("id"));
                                appController.openActivity(activity, VaccineOrderDetailsActivity.class,bundle);
                                appController.onNewEvent("event11",null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    } catch (Exception e){
                        e.printStackTrace();
                    }


                    // The page is added even if filling it threw, so a card with missing fields
                    // still appears, partly empty.
                    home_page_order_list_view_pager.addView(layout);
                    return layout;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // Removes the page view that instantiateItem returned, which is also the key.
                    container.removeView((View) object);
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    // Pages are keyed by their own view, matching what instantiateItem returns.
                    return view == object;
                }
            });
            addViewPagerSlidingAction(home_page_order_list_view_pager);
        }
    }

    /******Load Product List******/
    public void getProductList(Integer cityId,
                               Integer vaccineCategoryId,
                               Boolean minPayPriceToMax,
                               Integer gender,
                               String injectObject) {
        // Sends one product query built from the arguments and replaces the product list with the
        // result. Non-null arguments are also saved into the matching fields so later reloads
        // repeat them.
        try {
            // Overwritten even when null, so a null city means a location-based search for every
            // later reload too.
            currentCityId = cityId;
            //retrieve the available products
            JSONObject data = new JSONObject();
            // Without a city, the request carries lon and lat only when both coordinates are
            // known. Otherwise it carries no area key at all.
            if (cityId == null) {
                //search for products around the user's location
                if (AppController.LOCATION_LATITUDE != null && AppController.LOCATION_LONGITUDE != null) {
                    // Unlike onLocationReceived, the coordinates here are put as their own
                    // objects, not converted to strings.
                    data.put("lon", AppController.LOCATION_LONGITUDE)
                            .put("lat", AppController.LOCATION_LATITUDE);
                }
            } else {
                //search for products in this area
                data.put("areaId", cityId);
            }
            // One page of up to 1000 products is requested, and no further pages are fetched.
            data.put("pageNum",1);
            data.put("pageSize",1000);
            // A null argument omits the key but leaves the stored field unchanged. Callers that
            // clear a filter, such as the price and gender/age confirms, assign the field
            // themselves first.
            if(vaccineCategoryId!=null) {
                currentVaccineCategoryId = vaccineCategoryId;
                data.put("vaccineCategoryId",vaccineCategoryId);
            }
            if(minPayPriceToMax!=null) {
                currentMinPayPriceToMax = minPayPriceToMax;
                data.put("minPayPriceToMax",minPayPriceToMax);
            }
            if(gender!=null) {
                this.gender = gender;
                data.put("gender",gender);
            }
            // The age text is sent under the "injectObjects[]" key, while the field is named
            // injectObjects.
            if(injectObject!=null) {
                this.injectObjects = injectObject;
                data.put("injectObjects[]",injectObject);
            }
            // The reply is handled on whatever thread appController delivers callbacks on. The
            // views touched below need it to be the main thread.
            appController.getTokenUserAction("https://test-api.example/serve/product/o2o/product/VaccineProductV2List",
                    data,
                    status -> {
                        // Only successful replies change the list. A failure shows the server's
                        // msg and keeps the current products.
                        if(status.succes){
                            JSONArray productsArray = status.data.getJSONObject("data").getJSONArray("dataList");

                            // The recommendation note is shown when the reply's data sets
                            // recommend to true, and defaults to hidden.
                            homepage_recommend_product_info_text.setVisibility(
                                    (status.data.getJSONObject("data").optBoolean("recommend", false))?
                                            View.VISIBLE:View.GONE);
                            // A new adapter replaces the old one even for an empty list, so
                            // results from earlier filters do not remain.
                            if(productsArray.length()==0){
                                productsListRecyclerView.setAdapter(new HomeProductRecyclerItem(activity, productsArray));
                            } else {
                                productsListRecyclerView.setAdapter(new HomeProductRecyclerItem(activity, productsArray));
                            }

                        } else {
                            // The toast text comes from the reply's msg field, or is empty if the
                            // field is absent.
                            Toast.makeText(activity, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                        }
                    },
                    error->{
                        appController.onUniversalError(error, null);
                        error.printStackTrace();
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /******sliding main banners******/

    private void loadMainBanners() throws Exception{
        // Fetches the banner list with an empty request and passes its data array to
        // initializeHomePageViewPager. Failures go only to onUniversalError.
        appController.getTokenUserAction("https://test-api.example/serve/product/product/activity/banners",
                new JSONObject(),
                status-> initializeHomePageViewPager(status.data.getJSONArray("data")),
                error->appController.onUniversalError(error,null));
    }

    /**
     * Builds the banner pager from the image list. A null or empty list hides the banner area. One
     * banner shows without indicator or sliding, and two or more get both.
     */
    private void initializeHomePageViewPager(JSONArray images){
        try {
            // A null list counts as zero banners rather than throwing.
            final int pagerSize = images==null?0: images.length();
            View home_view_pager_layout = layout.findViewById(R.id.home_view_pager_layout);
            if(pagerSize==0){
                home_view_pager_layout.setVisibility(View.GONE);
            } else {
                home_view_pager_layout.setVisibility(View.VISIBLE);
                home_view_pager = home_view_pager_layout.findViewById(R.id.home_view_pager);

                // The pager width is the screen width minus 30 dp.
                final int viewPagerWidth = DimensionManager.getScreenWidth(activity) - appController.returnPixelFromDPI( 30);
                // The height is the width times a fixed factor. For example, a width of 990 pixels
                // gives 990 × 0.401042 = 397.03, which the int cast truncates to 397.
                final int viewPagerHeight = (int) (viewPagerWidth* 0.401042);
                // The new height is applied before the adapter is set, and it is also the size
                // passed to the image loader.
                ViewGroup.LayoutParams params = home_view_pager.getLayoutParams();
                params.height = viewPagerHeight;
                home_view_pager.setLayoutParams(params);

                CircleIndicator home_view_pager_icons_indicator = layout.findViewById(R.id.home_view_pager_icons_indicator);
                home_view_pager.setAdapter(new PagerAdapter(){
                    // Caches each page's view by position, so paging back reuses the view instead
                    // of reloading the image. getCount returns the final pagerSize, so the array
                    // has one slot per banner.
                    private View[] views = new View[getCount()];
                    @Override
                    public int getCount() {
                        return pagerSize;
                    }

                    @Override
                    public Object instantiateItem(ViewGroup container, int position) {
                        // Builds the page on first request and stores it. Later requests for the
                        // same position reuse it.
                        View view = views[position];
                        if(view==null){
                            view = initialize(position);
                            views[position] = view;
                        }
                        // Adds the view to home_view_pager directly. That is the same pager passed
                        // in as container.
                        home_view_pager.addView(view);
                        return view;
                    }

                    private View initialize(int position){
                        ImageView image = new ImageView(activity);
                        // optJSONObject gives null for a non-object entry, and the optString call
                        // just below then throws.
                        JSONObject imageData = images.optJSONObject(position);
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        appController.imageLoader.downloadCustomURL(imageData.optString("coverUrl"),
                                image, viewPagerWidth, viewPagerHeight);
                        // A tap hands the banner's own JSON to openItem, which picks the
                        // destination from contentType.
                        image.setOnClickListener(l->openItem(imageData));
                        return image;
                    }

                    @Override
                    public void destroyItem(ViewGroup container, int position, Object object) {
                        container.removeView((View) object);
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object o) {
                        return view == o;
                    }
                });

                //set pager icons
                if(pagerSize>1) {
                    //attach all the icons to the pager
                    home_view_pager_icons_indicator.setViewPager(home_view_pager);
                    // The indicator is attached and auto-sliding started only for more than one
                    // banner, since one banner has nowhere to slide to.
                    home_view_pager_icons_indicator.setVisibility(View.VISIBLE);
                    //set sliding actions on the home view pager
                    addViewPagerSlidingAction(home_view_pager);
                } else {
                    // With a single banner the indicator is hidden and no timer is scheduled.
                    home_view_pager_icons_indicator.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes a banner tap by contentType: 1 opens a category page, 2 a product, 3 and 4 a web page
     * without and with the top bar and share data, 5 the coupon screen, and 8 the mirror-product
     * details. Any other type opens nothing but is still reported.
     */
    private void openItem(JSONObject imageData){
        try {
            // getInt and getString throw when contentType or content is missing. The catch then
            // skips both the navigation and the event report.
            int type = imageData.getInt("contentType");
            String content = imageData.getString("content");
            if (type == 1) {
                //for 1 (list or see more page)
                String[] parts = content.split("[,]");
                // Splits content on commas. For example, "12,34" gives content1 12 and content2
                // 34, while "12" gives 12 for both.
                JSONObject data = new JSONObject().put("name",imageData.optString("name"))
                        .put("content1",parts[0])
                        .put("content2",parts.length>1?parts[1]:parts[0]);
                Bundle bundle = new Bundle();
                bundle.putString("data",data.toString());
                appController.openActivity(activity, ShoppingCategoryPageActivity.class,bundle);
            } else if (type == 2) {
                //for 2 (product detail)
                Bundle bundle = new Bundle();
                // content must be a decimal integer for this type. Otherwise parseInt throws and
                // nothing opens.
                bundle.putInt("productId",Integer.parseInt(content));
                appController.openActivity(activity, ProductDetailsActivity.class,bundle);
            } else if (type == 3) {
                //for external link
                Bundle bundle = new Bundle();
                // Type 3 opens the link with show_top_part false and no share data.
                bundle.putString("url",content);
                bundle.putBoolean("show_top_part",false);
                appController.openActivity(activity, WebViewActivity.class,bundle);
            } else if (type == 4) {
                //for 4 (external link)
                Bundle bundle = new Bundle();
                // Type 4 shows the top part and attaches share JSON built from the banner's name,
                // link and cover, with an empty intro.
                bundle.putString("url",content);
                bundle.putBoolean("show_top_part",true);
                Object can_share_json = new JSONObject().put("title",imageData.optString("name"))
                        .put("url",content)
                        .put("img",imageData.optString("coverUrl"))
                        .put("intro","");
                bundle.putString("can_share_json",can_share_json.toString());
                appController.openActivity(activity, WebViewActivity.class,bundle);
            } else if (type == 5) {
                //for 5 (coupons used not used)
                Bundle bundle = new Bundle();
                // Type 5 opens UserCouponActivity with the open_tab extra set to 2.
                bundle.putInt("open_tab", 2);
                appController.openActivity(activity, UserCouponActivity.class,bundle);
            } else if (type == 8) {
                //for 8 (product mirror details)
                Bundle bundle = new Bundle();
                // Type 8 passes content as productMirrorId. A non-numeric value throws and opens
                // nothing.
                bundle.putInt("productMirrorId",Integer.parseInt(content));
                appController.openActivity(activity, VaccineProductDetailsActivity.class,bundle);
            }
            // Reached for every contentType once the two required fields were read, including
            // types with no destination.
            appController.onNewEvent("event2", imageData.optString("name", ""));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Disposes every pending timer and empties the map, then detaches the stored listener from
     * each of the two pagers. The listeners stay in viewPagerChangeListenerMap, and
     * addViewPagerSlidingAction removes them again before replacing them.
     */
    private void clearViewPagerSlidingActions(){
        // The map is null until the first timer was scheduled, so a pause before that skips
        // disposal.
        if(adSlidingDisposable!=null) {
            for(ViewPager pager : adSlidingDisposable.keySet()){
                adSlidingDisposable.get(pager).dispose();
            }
            adSlidingDisposable.clear();
        }
        // Only the two known pagers are detached. Removing a listener that is not attached has no
        // effect.
        if(home_view_pager!=null && viewPagerChangeListenerMap.get(home_view_pager)!=null){
            home_view_pager.removeOnPageChangeListener(viewPagerChangeListenerMap.get(home_view_pager));
        }
        if(home_page_order_list_view_pager!=null && viewPagerChangeListenerMap.get(home_page_order_list_view_pager)!=null){
            home_page_order_list_view_pager.removeOnPageChangeListener(viewPagerChangeListenerMap.get(home_page_order_list_view_pager));
        }
    }

    /**
     * Re-registers the page listener and schedules the first slide for a pager with more than one
     * page. Any earlier listener is removed first so repeated calls from onResume and data loads
     * do not stack listeners.
     */
    private void addViewPagerSlidingAction(ViewPager view_pager){
        try {
            // Removes the listener from the previous call before anything else, even when the new
            // adapter has too few pages to slide.
            if(viewPagerChangeListenerMap.get(view_pager)!=null) {
                view_pager.removeOnPageChangeListener(viewPagerChangeListenerMap.get(view_pager));
            }
            // With no adapter, or a count of 0 or 1, no listener and no timer are set, so a single
            // page stays still.
            if(view_pager.getAdapter()!=null && view_pager.getAdapter().getCount()>1) {
                // A new listener is stored per call. The map keeps only the latest one for each
                // pager, which is the one removed next time.
                viewPagerChangeListenerMap.put(view_pager, new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Every page change restarts the 2-second countdown, whether the change
                        // came from the timer or from a user swipe. A swipe therefore delays the
                        // next automatic move.
                        prepareSlidingToNextPosition(view_pager);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
                // Registered before the first timer is scheduled, so the first automatic move
                // already re-arms the next one.
                view_pager.addOnPageChangeListener(viewPagerChangeListenerMap.get(view_pager));

                //setup the auto sliding action
                prepareSlidingToNextPosition(view_pager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules one slide of the given pager to its next page after 2000 ms on the main thread,
     * first disposing any slide still pending for that pager.
     */
    private void prepareSlidingToNextPosition(ViewPager view_pager){
        try {
            // The map is created lazily here. Otherwise the pending timer for this pager is
            // disposed and removed, so at most one is pending.
            if(adSlidingDisposable==null){adSlidingDisposable = new HashMap<>();}
            else if(adSlidingDisposable.get(view_pager)!=null){
                adSlidingDisposable.get(view_pager).dispose();
                adSlidingDisposable.remove(view_pager);
            }
            // The timer runs on RxJava's computation scheduler, and observeOn moves the result to
            // the main thread before the pager is touched.
            Single.timer(2000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Long>() {

                        private Disposable d;

                        @Override
                        public void onSubscribe(Disposable d) {
                            // onSubscribe runs while subscribe is called, so the disposable is in
                            // the map before this method returns and onPause can cancel it.
                            this.d = d;
                            if(adSlidingDisposable!=null) {
                                adSlidingDisposable.put(view_pager, this.d);
                            }
                        }

                        @Override
                        public void onSuccess(Long aLong) {
                            try {
                                // Read when the timer fires, so a user swipe made during the wait
                                // counts from the new page.
                                int currentPosition = view_pager.getCurrentItem();
                                int pagerSize = view_pager.getAdapter().getCount();
                                // Wraps around at the end. With 3 pages, page 0 goes to 1 and page
                                // 2 goes back to 0.
                                int nextPosition = currentPosition < pagerSize - 1 ? currentPosition + 1 : 0;
                                // The entry is removed before setCurrentItem because that call
                                // fires onPageSelected, which stores the next timer under the same
                                // key. Removing afterwards would drop that new entry, and onPause
                                // could not dispose it.
                                if (adSlidingDisposable != null) {
                                    adSlidingDisposable.remove(view_pager);
                                }
                                // Animated, so the move looks like a swipe, and onPageSelected
                                // chains the next two-second wait.
                                view_pager.setCurrentItem(nextPosition, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On error the entry is dropped so the pager is not left holding a
                            // dead disposable. No retry is scheduled.
                            if(adSlidingDisposable!=null){
                                adSlidingDisposable.remove(view_pager);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Nothing is released when the page is destroyed. Timers and listeners are stopped in onPause.
     */
    @Override
    public void onPageDestroyed() {}
}
