/*
 * Shows a row of banner images from a JSON array in an InfiniteViewPager, moves to the next page
 * every two seconds when there is more than one banner, and opens a channel profile, a web page or
 * a product page when a banner is tapped. The constructor fills the shared ads list, picks the
 * adapter, swaps in a custom scroller and starts the timer. Each page selection restarts a
 * two-second RxJava timer, and the timer's tick selects the next item, so the chain keeps itself
 * going. The host calls onPause to stop the timer and remove the listener, and onResume to start
 * them again, alternating the two.
 */
package com.bririvia.caihongyuer.UI.SharedViews;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.antonyt.infiniteviewpager.InfiniteViewPager;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Product.ProductDetailsActivity;
import com.bririvia.caihongyuer.UI.Social.ChannelProfileViewer;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/*
   Ad sliding can be controlled with onPause and onResume
 */
public class BannersViewer
{
    /**
     * Banner objects behind every page. Adapter position N reads ads.get(N), so once the list is
     * padded the same banner appears at several positions.
     */
    private List<JSONObject> ads = new ArrayList<>();
    private InfiniteViewPager viewPager;
    private int viewWidth;
    /**
     * Chooses the tap action. "channel" looks up a channel id, and "product" opens a web page or a
     * product page. Any other value only logs the click.
     */
    private String open_type = "channel";
    private Activity activity;
    private AppController appController;
    /**
     * Pending auto-advance timer. At most one is kept, because each restart disposes the previous
     * one first.
     */
    private Disposable adSlidingDisposable;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    public BannersViewer(final Activity activity, InfiniteViewPager viewPager, JSONArray bannersDataJsonArray, int viewWidth, InfiniteCircleIndicator circleIndicator, String open_type) throws Exception
    {
        this.open_type = open_type;
        this.viewPager = viewPager;
        ads = new ArrayList<>();
        this.activity = activity;
        this.viewWidth = viewWidth;
        appController = (AppController) activity.getApplication();
        AdvertisementsAdapter adapter = new AdvertisementsAdapter(activity);
        AppController.copyJsonArrayToArrayList(bannersDataJsonArray, ads);
        // With zero or one banner the plain adapter is used and nothing slides. With more, the
        // array is copied again until the list holds at least 50 entries. For example, 3 banners
        // grow 3, 6, ..., 48, 51, which gives 51 pages.
        if(bannersDataJsonArray.length() <= 1) {
            viewPager.setAdapter(adapter);
        } else {
            while (ads.size() < 50) {
                AppController.copyJsonArrayToArrayList(bannersDataJsonArray, ads);
            }
            PagerAdapterInfinite pagerAdapterInfinite = new PagerAdapterInfinite(adapter, bannersDataJsonArray);
            viewPager.setAdapter(pagerAdapterInfinite);
        }
        viewPager.setVisibility(View.VISIBLE);
        // The indicator is attached only when there is more than one banner to page through.
        if(circleIndicator != null && bannersDataJsonArray.length() > 1)
        {
            circleIndicator.setViewPager(viewPager);
        }
        // Replaces ViewPager's private mScroller field, through reflection, with a
        // ViewPagerCustomScroller built with an accelerate-decelerate interpolator and 600. If the
        // field cannot be found or set, the exception is only printed and the pager keeps its own
        // scroller.
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            ViewPagerCustomScroller adPagerAnimationScroller = new ViewPagerCustomScroller(activity, new AccelerateDecelerateInterpolator(), 600);
            mScroller.set(viewPager, adPagerAnimationScroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Auto-sliding starts only for several banners, matching the adapter choice above.
        if(bannersDataJsonArray.length() > 1) {
            adSlidingAction();
        }
        viewPager.setCurrentItem(0);
    }
    public BannersViewer(final Activity activity, InfiniteViewPager viewPager, JSONArray bannersDataJsonArray, int viewWidth, InfiniteCircleIndicator circleIndicator) throws Exception
    {
        this(activity, viewPager, bannersDataJsonArray, viewWidth, circleIndicator, "channel");
    }
    private void adSlidingAction()
    {
        // Needs more than one page. The listener restarts the countdown on every selection,
        // including the selections the timer itself causes. The direct call below starts the first
        // countdown.
        if(ads.size() > 1) {
            onPageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    prepareSlidingToNextPosition(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };
            viewPager.addOnPageChangeListener(onPageChangeListener);
            prepareSlidingToNextPosition(viewPager.getVerticalScrollbarPosition());
        }
    }
    /**
     * Restarts the countdown. Any pending timer is disposed first. After 2000 ms the current item
     * is read on the main thread and the next one is shown with animation. A manual swipe also
     * counts as a selection, so the full two seconds start over after it.
     */
    private void prepareSlidingToNextPosition(int position)
    {
        try {
            if (adSlidingDisposable != null) {
                adSlidingDisposable.dispose();
                adSlidingDisposable = null;
            }
            adSlidingDisposable = Single.timer(2000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) {
                    try {
                        int index = viewPager.getCurrentItem();
                        viewPager.setCurrentItem(index + 1, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Undoes adSlidingAction by stopping the countdown and detaching the listener it stored. Each
     * onResume should therefore follow an onPause.
     */
    private void clearActions()
    {
        if(adSlidingDisposable != null) {
            adSlidingDisposable.dispose();
            adSlidingDisposable = null;
        }
        if(onPageChangeListener != null)
        {
            viewPager.removeOnPageChangeListener(onPageChangeListener);
        }
    }
    public void onPause()
    {
        clearActions();
    }
    public void onResume()
    {
        adSlidingAction();
    }
    //inner class for viewpager
    private class AdvertisementsAdapter extends PagerAdapter {

        private LayoutInflater layoutInflater;


        public AdvertisementsAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }

        /**
         * Counts the padded list, so with several banners the pager sees every repeated copy.
         */
        @Override
        public int getCount() {
            return ads.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Builds the page for this position and wires its tap. If the click setup throws, the
         * exception is printed and the view is still added, so the pager always gets a page back.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View viewForAddAndInstantiate = getViewForAddAndInstantiate(position, viewPager);
            try {
                viewForAddAndInstantiate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        try {
                            final JSONObject advertisingObject = ads.get(position);

                            // Sends the banner's linkUrl as organisation_id. On success,
                            // ChannelProfileViewer opens for a result with request code 20 and the
                            // returned channel_id.
                            if(open_type.equals("channel")) {

                                appController.getUidUserAction("/social/getChannelId", new JSONObject().put("organisation_id", advertisingObject.get("linkUrl")), status -> {
                                    v.setClickable(true);
                                    if (status.succes) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("channel_id", status.data.getString("channel_id"));
                                        appController.openActivityForResult(activity, ChannelProfileViewer.class, 20, bundle);
                                    } else {
                                        System.out.println(status.data);
                                    }
                                }, throwable -> {
                                    v.setClickable(true);
                                    throwable.printStackTrace();
                                    Toast.makeText(activity, R.string.failed_to_connect_to_server, Toast.LENGTH_SHORT).show();
                                });
                                // Disabled after the request is sent. Both callbacks above turn it
                                // back on, which stops repeat taps from sending more requests.
                                v.setClickable(false);

                            } else if(open_type.equals("product")){
                                // When link is true, linkUrl is a web address, and the top part is
                                // hidden if it contains isHeaderVisible=false. Otherwise linkUrl
                                // must parse as an integer product id. If it does not, the
                                // exception skips the click log below.
                                if (advertisingObject.optBoolean("link", false)) {
                                    String url = advertisingObject.getString("linkUrl");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("url", url);
                                    bundle.putBoolean("show_top_part", !url.contains("isHeaderVisible=false"));
                                    appController.openActivity(activity, WebViewActivity.class, bundle);
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("productId", Integer.parseInt(advertisingObject.get("linkUrl").toString()));
                                    appController.openActivity(activity, ProductDetailsActivity.class, bundle);
                                }
                                v.setClickable(true);
                            }

                            //keep logs
                            appController.logUserEvent("3", "store_banner_click", advertisingObject.get("linkUrl").toString(), advertisingObject.optString("merchantOrganizationName", ""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            container.addView(viewForAddAndInstantiate);
            return viewForAddAndInstantiate;

        }

        /**
         * Inflates the banner layout and loads coverUrl sized to the screen width and the pager's
         * layout height. A missing field or any other failure returns an empty View, so
         * instantiateItem still has something to add.
         */
        private View getViewForAddAndInstantiate(int position, ViewGroup parent)
        {
            try {
                JSONObject advertisingObject = ads.get(position);
                View view = layoutInflater.inflate(R.layout.small_image_banner_recycler_item, parent, false);
                ImageView productPhotoImageView = (ImageView) view.findViewById(R.id.banner_image);
                appController.imageLoader.downloadCustomURL(advertisingObject.getString("coverUrl"), productPhotoImageView, DimensionManager.getScreenWidth(activity), viewPager.getLayoutParams().height);
                System.out.println(advertisingObject.getString("coverUrl"));
                return view;
            } catch (Exception e) {
                e.printStackTrace();
                return new View(activity);
            }
        }
    }
}
