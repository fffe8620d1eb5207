/*
 * Builds and refreshes the shopping tab of the home screen: a search bar, a cart badge, an
 * auto-scrolling advertisement banner, a paged grid of category icons, a hot-sales block with one
 * sliding banner plus four fixed images, and a list or grid of hot products. onPageCreated wires
 * the static views and sizes the product list, then refreshAllView fires four independent requests
 * through AppController.getTokenUserAction whose callbacks fill the views. The lifecycle methods
 * share activityIsVisible and the isOnShopingPage supplier to decide whether banners may animate,
 * and onPause and onPageUnSelected cancel the slide timers that onResume starts again. Taps on
 * hot-sales images are routed through openItem by their content type.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.antonyt.infiniteviewpager.InfiniteViewPager;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Product.ProductDetailsActivity;
import com.bririvia.caihongyuer.UI.Product.ProductRecyclerItem;
import com.bririvia.caihongyuer.UI.Product.SearchProductsActivity;
import com.bririvia.caihongyuer.UI.Product.ShoppingCartListActivity;
import com.bririvia.caihongyuer.UI.Product.ShoppingCategoryPageActivity;
import com.bririvia.caihongyuer.UI.SharedViews.BannersViewer;
import com.bririvia.caihongyuer.UI.SharedViews.InfiniteCircleIndicator;
import com.bririvia.caihongyuer.UI.SharedViews.ViewPagerItem;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.UI.User.UserCouponActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import java8.util.function.Supplier;

import bririvia.xinqing.caihongyuer.wxapi.WXEntryActivity;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeShoppingPage implements ViewPagerItem {
    AppController appController;
    Activity activity;
    private int gridNumber;
    private int screenWidth;
    private RecyclerView recyclerView;
    /**
     * Time in milliseconds of the last full reload; starting at 0 makes the first refreshAllView
     * call always pass its 5-second check.
     */
    private long lastRefreshTime = 0;
    private View layout;
    private BannersViewer bannersViewer;
    /**
     * Set by the lifecycle callbacks; together with isOnShopingPage it decides whether banner
     * sliding and BannersViewer playback may run.
     */
    private boolean activityIsVisible;
    /**
     * Read through get() each time it is needed rather than stored, so sliding decisions use the
     * tab state at that moment.
     */
    private Supplier<Boolean> isOnShopingPage;
    private ViewPager bannerProductsViewPager;
    /**
     * Keeps the listener attached to each pager so that exact instance can later be passed to
     * removeOnPageChangeListener, which needs the original object.
     */
    private Map<ViewPager,ViewPager.OnPageChangeListener> viewPagerChangeListenerMap= new HashMap<>();
    /**
     * Pending two-second slide timer per pager. Created lazily in prepareSlidingToNextPosition,
     * and it holds at most one entry per pager because the old timer is disposed before a new one
     * is stored.
     */
    private Map<ViewPager, Disposable> adSlidingDisposable;
    private View shopping_cart;
    private TextView shopping_cart_amount;

    public HomeShoppingPage(Activity activity, View layout, Supplier<Boolean> isOnShopingPage) {
        this.layout = layout;
        this.activity = activity;
        // The Application is cast to AppController, which supplies the network calls, image
        // loading, dp conversion and activity opening used throughout.
        appController = (AppController)activity.getApplication();
        this.isOnShopingPage = isOnShopingPage;
    }

    @Override
    public void onPageCreated() {
        // The shared-element transition animates the search icon into the search screen under the
        // transition name "search_products_bar".
        layout.findViewById(R.id.search_products_bar).setOnClickListener(view->{
            ActivityOptions options =
                    ActivityOptions.makeSceneTransitionAnimation(activity, view.findViewById(R.id.search_icon), "search_products_bar");
            activity.startActivity(new Intent(activity, SearchProductsActivity.class), options.toBundle());
        });
        shopping_cart = layout.findViewById(R.id.shopping_cart);
        shopping_cart_amount = (TextView) layout.findViewById(R.id.shopping_cart_items_amount);
        // Logged-in users go to the cart list; anyone else is sent to WXEntryActivity instead.
        shopping_cart.setOnClickListener(view->{
            if(AppController.userHasLogin){
                appController.openActivity(activity, ShoppingCartListActivity.class);
            }else{
                appController.openActivity(activity, WXEntryActivity.class);
            }
        });
        recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
        screenWidth = DimensionManager.getScreenWidth(activity);
        // Screens no wider than 190 dp get a single column. Wider screens get one column per full
        // 220 dp plus one. Example: if returnPixelFromDPI(220) gives 660 on a 1080-pixel screen,
        // 1080/660 = 1, plus 1 gives 2 columns. One column uses a LinearLayoutManager, and
        // anything more uses a grid.
        int minimumScreenLimit = appController.returnPixelFromDPI(190);
        gridNumber = (screenWidth> minimumScreenLimit) ? screenWidth/appController.returnPixelFromDPI(220) + 1 : 1;
        recyclerView.setLayoutManager(gridNumber==1 ? new LinearLayoutManager(activity) : new GridLayoutManager(activity, gridNumber));

        // screenWidth and gridNumber must be set before this call, because the loadData callback
        // passes both to the product adapter.
        refreshAllView();
        refreshShoppingCount();
    }

    /**
     * Updates the number badge on the cart icon. Without a token and a login it does nothing, so
     * the badge keeps whatever state it had.
     */
    private void refreshShoppingCount() {
        if(AppController.token != null && AppController.userHasLogin){
            try{
                JSONObject paramsObject = new JSONObject();
                appController.getTokenUserAction("https://test-api.mall.example/serve/product/cartItem/count",paramsObject, result->{
                    if (result.succes) {
                        JSONObject data = result.data;
                        data = data.getJSONObject("data");
                        int amount = data.getInt("count");
                        // A positive count is shown as text. Zero hides the badge with INVISIBLE
                        // rather than GONE, so it keeps its space in the layout.
                        if(amount>0){
                            shopping_cart_amount.setVisibility(View.VISIBLE);
                            shopping_cart_amount.setText(Integer.toString(amount));
                        }else{
                            shopping_cart_amount.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // On failure the server's msg field is shown as a toast; optString gives
                        // an empty toast text if msg is absent.
                        Toast.makeText(activity, result.data.optString("msg") , Toast.LENGTH_LONG).show();
                        System.out.println(result.data);
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                });
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads all four sections only when more than 5000 ms have passed since the last reload.
     * Example: a reload at t=10000, then a select at t=13000 gives 3000 ms and is skipped, while a
     * select at t=16000 gives 6000 ms and reloads. The timestamp is recorded before the requests
     * start, so failed requests still count toward the throttle.
     */
    private void refreshAllView(){
        if(System.currentTimeMillis() - lastRefreshTime > (1000*5) ) {
            lastRefreshTime = System.currentTimeMillis();
            loadData();
            setAds();
            addShoppingIconsViewPager();
            addHotSalesData();
        }
    }

    /**
     * Loads the hot-sales block. It sizes the container first, then hands bannerProducts to the
     * sliding pager and otherProducts to the four fixed images, using the same slot size for both.
     */
    private void addHotSalesData() {
        try{
            JSONObject paramsObject = new JSONObject();
            appController.getTokenUserAction("https://test-api.mall.example/serve/product/product/activity/hotSales",paramsObject, result->{
                if (result.succes) {
                    JSONObject data = result.data;
                    data = data.getJSONObject("data");
                    View viewPagerParent = layout.findViewById(R.id.bannerProductsViewPagerParent);
                    ViewGroup.LayoutParams layoutParams = viewPagerParent.getLayoutParams();
                    // The slot width is half the screen minus 20 dp, and the height is the width
                    // times 0.578034, truncated. Example: a 1080-pixel screen with
                    // returnPixelFromDPI(20) = 60 gives 480 wide and 277 high. These sizes are
                    // also passed to the image loader, so downloads match the slot.
                    int width = DimensionManager.getScreenWidth(activity)/2 - appController.returnPixelFromDPI(20);
                    int height = (int) (width * 0.578034);
                    layoutParams.height = height;
                    viewPagerParent.setLayoutParams(layoutParams);
                    initialiseBannerProductsViewPager(data.getJSONArray("bannerProducts"), width, height);
                    initialiseOtherProducts(data.getJSONArray("otherProducts"), width, height);
                } else {
                    System.out.println(result.data);
                    Toast.makeText(activity, result.data.optString("msg"), Toast.LENGTH_LONG).show();
                }
            }, throwable -> {
                throwable.printStackTrace();
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * The data object is captured by the click lambda, so a later tap opens exactly the product
     * whose image was loaded here.
     */
    private void attachProductImage(ImageView img, JSONObject data, int width, int height){
        img.setOnClickListener(view->openItem(data));
        appController.imageLoader.downloadCustomURL(data.optString("coverUrl"), img, width, height);
    }

    private void initialiseOtherProducts(JSONArray array, int width, int height){
        try{
            // Each of the three square images takes a third of the screen width minus 20 dp, and
            // the row height is set to match. Example: (1080 - 60) / 3 = 340 pixels.
            int widthSquare = (DimensionManager.getScreenWidth(activity)-appController.returnPixelFromDPI(20))/3;
            View linearLayout = layout.findViewById(R.id.home_images_linear_layout);
            ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
            layoutParams.height = widthSquare;
            linearLayout.setLayoutParams(layoutParams);

            // finds the product placed at the given locIndex
            Function<Integer,JSONObject> productFindFunction = input -> {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    if(object.optInt("locIndex") == input){
                        return object;
                    }
                }
                return null;
            };
            // Slots are filled by locIndex 2 to 5. The first slot uses the hot-sales banner size,
            // and the other three use the square size.
            attachProductImage((ImageView) layout.findViewById(R.id.home_image_1), productFindFunction.apply(2), width, height);
            attachProductImage((ImageView) layout.findViewById(R.id.home_image_2), productFindFunction.apply(3), widthSquare, widthSquare);
            attachProductImage((ImageView) layout.findViewById(R.id.home_image_3), productFindFunction.apply(4), widthSquare, widthSquare);
            attachProductImage((ImageView) layout.findViewById(R.id.home_image_4), productFindFunction.apply(5), widthSquare, widthSquare);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Dispatches a tapped item by contentType. Type 1 opens a category page. Type 2 opens product
     * details with content parsed as an integer id. Types 3 and 4 open content as a web page with
     * the top part hidden or shown. Type 5 opens the coupon screen on tab 2. Any other type does
     * nothing. Missing keys or a non-numeric id throw and are caught and printed.
     */
    private void openItem(JSONObject object) {
        try{
            int contentType = object.getInt("contentType");
            String content = object.getString("content");
            if(contentType==1){
                // The regex "[,]" matches a literal comma. Example: "12,34" gives content1 12 and
                // content2 34, while "12" alone gives 12 for both.
                String[] categoryIds = content.split("[,]");
                JSONObject eachPage = new JSONObject();
                eachPage.put("name",object.optString("name"));
                eachPage.put("content1",categoryIds[0]);
                eachPage.put("content2",categoryIds.length>1 ? categoryIds[1] : categoryIds[0]);
                Bundle bundle = new Bundle();
                bundle.putString("data",eachPage.toString());
                appController.openActivity(activity, ShoppingCategoryPageActivity.class,bundle);
            }else if(contentType==2){
                Bundle bundle = new Bundle();
                bundle.putInt("productId", Integer.parseInt(content) );
                appController.openActivity(activity, ProductDetailsActivity.class, bundle);
            }else if(contentType==3) {
                Bundle bundle = new Bundle();
                bundle.putString("url", content);
                bundle.putBoolean("show_top_part",false );
                appController.openActivity(activity, WebViewActivity.class, bundle);
            }else if(contentType==4) {
                Bundle bundle = new Bundle();
                bundle.putString("url", content);
                bundle.putBoolean("show_top_part",true );
                appController.openActivity(activity, WebViewActivity.class, bundle);
            }else if(contentType==5) {
                Bundle bundle = new Bundle();
                bundle.putInt("open_tab",2 );
                appController.openActivity(activity, UserCouponActivity.class, bundle);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each banner product gets a CENTER_CROP ImageView that opens through openItem. Views are
     * rebuilt on every instantiateItem, because destroyItem simply removes them. Auto-sliding is
     * only set up when there is at least one product, and addViewPagerSlidingAction further
     * requires more than one page.
     */
    private void initialiseBannerProductsViewPager(JSONArray bannerProducts, int width, int height){
        bannerProductsViewPager = (ViewPager) layout.findViewById(R.id.bannerProductsViewPager);
        bannerProductsViewPager.setBackgroundColor(AppController.colorAccent);
        bannerProductsViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return bannerProducts.length();
            }
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new ViewPager.LayoutParams());
                bannerProductsViewPager.addView(imageView);
                try{
                    JSONObject productJSONObject = bannerProducts.getJSONObject(position);
                    imageView.setOnClickListener(view -> openItem(productJSONObject));
                    appController.imageLoader.downloadCustomURL(productJSONObject.optString("coverUrl"), imageView, width, height);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return imageView;
            }
            @Override
            public void destroyItem (ViewGroup container, int position, Object view) {
                container.removeView((View) view);
            }
            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so identity
                // comparison is enough.
                return view == object;
            }
        });

        bannerProductsViewPager.setCurrentItem(0);
        if(bannerProducts.length()>0){
            addViewPagerSlidingAction(bannerProductsViewPager);
        }
    }

    /**
     * Disposes every pending slide timer for any pager and empties the map. It then detaches the
     * listener from bannerProductsViewPager, so page changes stop scheduling new slides. The
     * listener stays in viewPagerChangeListenerMap, and addViewPagerSlidingAction removes it again
     * before adding it.
     */
    private void clearViewPagerSlidingActions() {
        if (adSlidingDisposable != null) {
            for (ViewPager item : adSlidingDisposable.keySet()) {
                adSlidingDisposable.get(item).dispose();
            }
            adSlidingDisposable.clear();
        }
        if(bannerProductsViewPager != null && viewPagerChangeListenerMap.get(bannerProductsViewPager)!=null) {
            bannerProductsViewPager.removeOnPageChangeListener(viewPagerChangeListenerMap.get(bannerProductsViewPager));
        }
    }

    // for banners to slide to next position
    private void addViewPagerSlidingAction(ViewPager bannersViewPager) {
        try {
            // Sliding only starts when both the activity and the shopping tab are visible;
            // otherwise every pending slide is cancelled.
            if (activityIsVisible && isOnShopingPage.get()) {
                // Removing the previous listener first means repeated onResume calls do not stack
                // listeners, each of which would schedule its own timer.
                if(viewPagerChangeListenerMap.get(bannersViewPager)!=null) {
                    bannersViewPager.removeOnPageChangeListener(viewPagerChangeListenerMap.get(bannersViewPager));
                }
                // A single page never slides. With more pages, the listener re-arms the timer
                // after every page change, whether from a user swipe or a timed slide.
                if (bannersViewPager.getAdapter().getCount() > 1) {
                    viewPagerChangeListenerMap.put(bannersViewPager, new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int i2) {
                        }
                        @Override
                        public void onPageSelected(int i) {
                            prepareSlidingToNextPosition(bannersViewPager);
                        }
                        @Override
                        public void onPageScrollStateChanged(int i) {
                        }
                    });
                    bannersViewPager.addOnPageChangeListener(viewPagerChangeListenerMap.get(bannersViewPager));
                    // This direct call arms the first timer, because no page change has happened
                    // yet to trigger the listener.
                    prepareSlidingToNextPosition(bannersViewPager);
                }
            }else{
                clearViewPagerSlidingActions();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    // for banners to slide to next position
    private void prepareSlidingToNextPosition(ViewPager bannersViewPager){
        // Schedules one slide 2000 ms later, delivered on the Android main thread so the pager is
        // changed on the UI thread.
        try {
            // if any old ones exist, destroy it
            if (adSlidingDisposable == null) {
                // Disposing a pending timer for the same pager means a user swipe restarts the
                // two-second wait instead of adding a second timer.
                adSlidingDisposable = new HashMap<>();
            } else if (adSlidingDisposable.get(bannersViewPager) != null) {
                adSlidingDisposable.get(bannersViewPager).dispose();
                adSlidingDisposable.remove(bannersViewPager);
            }
            Single.timer(2000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Long>() {
                        private Disposable disposable;
                        @Override
                        public void onSubscribe(Disposable disposable) {
                            // The disposable is stored as soon as the timer is subscribed, so
                            // clearViewPagerSlidingActions or the next call can cancel it before
                            // it fires.
                            this.disposable = disposable;
                            if (adSlidingDisposable != null) {
                                adSlidingDisposable.put(bannersViewPager, this.disposable);
                            }
                        }

                        @Override
                        public void onSuccess(Long aLong) {
                            try {
                                int currentPosition = bannersViewPager.getCurrentItem();
                                int itemCount = bannersViewPager.getAdapter().getCount();
                                // Wraps to the start after the last page. Example with 3 pages: 0
                                // goes to 1, 1 goes to 2, and 2 goes back to 0.
                                int nextPosition = currentPosition < itemCount - 1 ? currentPosition + 1 : 0;
                                // The entry is removed before setCurrentItem. The page change
                                // calls onPageSelected, which stores a fresh timer under the same
                                // key, and removing afterwards could discard that new timer.
                                if (adSlidingDisposable != null) {
                                    adSlidingDisposable.remove(bannersViewPager);
                                }
                                bannersViewPager.setCurrentItem(nextPosition, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed timer drops its entry, so the map does not keep a
                            // disposable that will never fire.
                            if (adSlidingDisposable != null) {
                                adSlidingDisposable.remove(bannersViewPager);
                            }
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Loads the category icon list. An empty list hides the section; otherwise the icons are paged
     * ten at a time in a five-column grid, giving two rows per full page.
     */
    private void addShoppingIconsViewPager() {
        try{
            JSONObject paramsObject = new JSONObject();
            appController.getTokenUserAction("https://test-api.mall.example/serve/product/store/icon/list",paramsObject, result-> {
                try {
                    ViewPager pager = (ViewPager) layout.findViewById(R.id.shopping_icons_view_pager);
                    CircleIndicator indicator = (CircleIndicator) layout.findViewById(R.id.shopping_icons_indicator);
                    JSONArray items = result.data.getJSONObject("data").getJSONArray("dataList");
                    View shopping_icons_view_pager_banner_layout = layout.findViewById(R.id.shopping_icons_view_pager_banner_layout);
                    if (items.length() == 0) {
                        shopping_icons_view_pager_banner_layout.setVisibility(View.GONE);
                    } else {
                        shopping_icons_view_pager_banner_layout.setVisibility(View.VISIBLE);
                        // split the icons into pages of 10
                        List<List<JSONObject>> pages = new ArrayList<>();
                        // Paging starts with one empty page and adds a new one whenever the last
                        // page reaches 10. Example: 23 icons give pages of 10, 10 and 3, and
                        // exactly 10 icons give one page.
                        pages.add(new ArrayList<>());
                        for (int i = 0; i < items.length(); i++) {
                            List<JSONObject> lastOne = pages.get(pages.size() - 1);
                            if (lastOne.size() == 10) {
                                lastOne = new ArrayList<>();
                                pages.add(lastOne);
                            }
                            lastOne.add(items.getJSONObject(i));
                        }
                        LayoutInflater inflater = LayoutInflater.from(activity);
                        indicator.setViewPager(pager);
                        pager.setAdapter(new PagerAdapter() {
                            // Each page's grid is built once and then reused. destroyItem only
                            // detaches the view, so swiping back re-adds the same view without
                            // re-inflating or downloading again. The array size is fixed by the
                            // page count when the adapter is created.
                            private View[] cachedViews = new View[pages.size()];
                            @Override
                            public int getCount() {
                                return pages.size();
                            }
                            @Override
                            public Object instantiateItem(ViewGroup container, int position) {
                                View view = cachedViews[position];
                                if(view==null){
                                    view = initializeUis(position);
                                    cachedViews[position] = view;
                                }
                                container.addView(view);
                                return view;
                            }

                            private View initializeUis(int position) {
                                final List<JSONObject> pageObjects = pages.get(position);
                                GridLayout layout = new GridLayout(activity);
                                layout.setColumnCount(5);
                                layout.setLayoutParams(new ViewPager.LayoutParams());
                                // Each cell takes a fifth of the screen width, and every icon
                                // image is loaded as a 50 dp square.
                                int itemWidth = DimensionManager.getScreenWidth(activity) / 5;
                                int imageWidth = appController.returnPixelFromDPI(50);
                                for (JSONObject eachPage : pageObjects) {
                                    try {
                                        View eachLayout = inflater.inflate(R.layout.shopping_page_icon_banner, null);
                                        GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                                        // Icon taps pass the icon's whole JSON object as the page
                                        // data, unlike openItem, which builds content1 and
                                        // content2 from a comma-separated string.
                                        eachLayout.setOnClickListener(view -> {
                                            try{
                                                Bundle bundle = new Bundle();
                                                bundle.putString("data",eachPage.toString());
                                                appController.openActivity(activity, ShoppingCategoryPageActivity.class,bundle);
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        });
                                        param.width = itemWidth;
                                        param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                        ((TextView) eachLayout.findViewById(R.id.shopping_icon_title)).setText(eachPage.optString("name"));
                                        ImageView shopping_icon_img = (ImageView) eachLayout.findViewById(R.id.shopping_icon_img);
                                        // A missing logo makes getString throw. That icon's cell
                                        // is then never added, while the catch lets the remaining
                                        // icons on the page continue.
                                        appController.imageLoader.downloadCustomURL(eachPage.getString("logo"), shopping_icon_img, imageWidth, imageWidth);
                                        layout.addView(eachLayout, param);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                return layout;
                            }
                            @Override
                            public void destroyItem(ViewGroup container, int position, Object view) {
                                container.removeView((View) view);
                            }
                            @Override
                            public boolean isViewFromObject(View view, Object object) {
                                return view == object;
                            }
                        });
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pager.getLayoutParams();
                        // With more than one page, the indicator is bound and shown, and the pager
                        // is set to 190 dp high. A single page hides the indicator and uses 180
                        // dp.
                        if (pages.size() > 1) {
                            indicator.setViewPager(pager);
                            indicator.setVisibility(View.VISIBLE);
                            layoutParams.height = appController.returnPixelFromDPI(190);
                        } else {
                            indicator.setVisibility(View.GONE);
                            layoutParams.height = appController.returnPixelFromDPI(180);
                        }
                        pager.setLayoutParams(layoutParams);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, throwable -> {
                throwable.printStackTrace();
                // Network failures are printed and also passed to the shared error handler, with
                // null as its second argument.
                appController.onUniversalError(throwable, null);
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Loads type-3 advertisements into the infinite banner. The previous BannersViewer is paused
     * before it is replaced, so its playback does not keep running alongside the new one.
     */
    private void setAds() {
        try{
            JSONObject paramsObject = new JSONObject();
            paramsObject.put("type",3);
            appController.getTokenUserAction("https://test-api.mall.example/serve/product/activity/list",paramsObject, result-> {
                try {
                    if(bannersViewer!=null) {
                        bannersViewer.onPause();
                    }

                    InfiniteViewPager pager = (InfiniteViewPager) layout.findViewById(R.id.shopping_advertisement_view_pager);
                    InfiniteCircleIndicator indicator = (InfiniteCircleIndicator) layout.findViewById(R.id.shopping_advertisement_indicator);

                    ViewGroup.LayoutParams layoutParams = pager.getLayoutParams();
                    int screenWidth = DimensionManager.getScreenWidth(activity);
                    double width = 0.4;
                    // The banner height is 40 percent of the screen width, truncated. Example:
                    // 1080 pixels give 432.
                    layoutParams.height = (int) (screenWidth * width);
                    pager.setLayoutParams(layoutParams);
                    // A response without data or dataList is treated as an empty list, which hides
                    // the section instead of throwing.
                    JSONArray items = (result.data.has("data") && result.data.getJSONObject("data").has("dataList")) ? result.data.getJSONObject("data").getJSONArray("dataList") : new JSONArray();
                    View home_shopping_tab_banner_layout = layout.findViewById(R.id.home_shopping_tab_banner_layout);
                    if (items.length() == 0) {
                        home_shopping_tab_banner_layout.setVisibility(View.GONE);
                    } else {
                        home_shopping_tab_banner_layout.setVisibility(View.VISIBLE);
                        bannersViewer = new BannersViewer(activity, pager, items, DimensionManager.getScreenWidth(activity), indicator, "product");
                        // A new viewer is paused at once when the tab or activity is not visible;
                        // onResume resumes it later.
                        if (!isOnShopingPage.get() || !activityIsVisible) {
                            bannersViewer.onPause();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while parsing the response or building the viewer hides the
                    // banner area, just as the network-error path below does.
                    View home_shopping_tab_banner_layout = layout.findViewById(R.id.home_shopping_tab_banner_layout);
                    home_shopping_tab_banner_layout.setVisibility(View.GONE);
                }
            }, throwable -> {
                throwable.printStackTrace();
                View home_shopping_tab_banner_layout = layout.findViewById(R.id.home_shopping_tab_banner_layout);
                home_shopping_tab_banner_layout.setVisibility(View.GONE);
                appController.onUniversalError(throwable, null);
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Requests the first page of up to 500 products flagged hot and onShow. Each successful
     * response installs a new adapter, replacing the previous list.
     */
    private void loadData( ) {
        try{
            JSONObject paramsObject =  new JSONObject().put("hot", true).put("onShow", true).put("pageNum", 1).put("pageSize", 500);
            appController.getTokenUserAction("https://test-api.mall.example/serve/product/o2o/product/searchV2",paramsObject , status-> {
                if(status.succes){
                    System.out.println(status.data);
                    ProductRecyclerItem productRecyclerItem = new ProductRecyclerItem( activity, status.data.getJSONObject("data").getJSONArray("dataList"),screenWidth,gridNumber);
                    recyclerView.setAdapter(productRecyclerItem);
                }else{
                    System.out.println(status.data);
                }
            },e->{
                e.printStackTrace();
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        activityIsVisible = true;
        if(bannersViewer!=null && isOnShopingPage.get()){
            bannersViewer.onResume();
        }
        if(bannerProductsViewPager!=null) {
            addViewPagerSlidingAction(bannerProductsViewPager);
        }
        refreshShoppingCount();
    }

    @Override
    public void onPause() {
        activityIsVisible = false;
        if(bannersViewer!=null){
            bannersViewer.onPause();
        }
        clearViewPagerSlidingActions();
    }

    @Override
    public void onPageDestroyed() {

    }

    @Override
    public void onPageSelected() {
        activityIsVisible = true;
        refreshAllView();
    }

    @Override
    public void onPageUnSelected(int possition) {
        activityIsVisible =true;
        clearViewPagerSlidingActions();
        if(bannersViewer!=null) {
            bannersViewer.onPause();
        }
    }
}
