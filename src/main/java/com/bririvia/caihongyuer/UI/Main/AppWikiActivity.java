/*
 * Knowledge-base screen that lists article, audio and video entries grouped under section titles,
 * shows the remaining VIP days and loads a banner image. onCreate starts three independent
 * requests. refreshData fills the list, a VIP check updates the cached AppController.vipDaysRemain
 * and its label, and a banner request loads the header image. refreshData flattens the server's
 * sections into one list of JSON objects tagged with a ui_type. The inner adapter uses that tag to
 * pick title rows or entry rows, and it appends one footer row. Tapping an entry opens
 * AppWikiPlayer with the entry id.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppWikiActivity extends AppCompatActivity {
    private AppController appController;

    private RecyclerView recyclerView;

    /**
     * These values are compared with each entry's type field to choose the audio or video badge;
     * any other value hides the badge.
     */
    public static final int TYPE_ARTICLE = 1,//文章
            TYPE_AUDIO = 2,//音频
            TYPE_VIDEO = 3;//视频


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_wiki);
        try {
            appController = (AppController) this.getApplication();
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());


            recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            refreshData();

            // The cached value is shown at once so the label has content while the VIP check runs;
            // a null cache shows empty text.
            TextView vip_days_remain_amount = findViewById(R.id.vip_days_remain_amount);
            if(AppController.vipDaysRemain==null){
                vip_days_remain_amount.setText("");
            }else{
                vip_days_remain_amount.setText(String.valueOf(AppController.vipDaysRemain));
            }
            appController.getTokenUserAction("https://test-api.service.example/common/user/checkVip", new JSONObject(), apiResultStatus -> {
                if (apiResultStatus.succes) {
                    // When the user is a VIP, the days count replaces both the cache and the
                    // label; otherwise only the cache is set to null.
                    if (apiResultStatus.data.getJSONObject("data").getBoolean("vip")) {
                        AppController.vipDaysRemain = apiResultStatus.data.getJSONObject("data").optInt("daysRemain");
                        vip_days_remain_amount.setText(String.valueOf(AppController.vipDaysRemain));
                    }else{
                        AppController.vipDaysRemain = null;
                    }

                } else {
                    System.out.println(apiResultStatus.data);
                    Toast.makeText(this, apiResultStatus.data.optString("msg"), Toast.LENGTH_LONG).show();
                }
            }, throwable -> {
                throwable.printStackTrace();
                appController.onUniversalError(throwable, null);
            });

            ImageView appwiki_background_img = findViewById(R.id.appwiki_background_img);
            // Banner height is derived from screen width by a fixed factor and truncated to int,
            // e.g. 1080 px wide gives 676 px high; both sizes go to the image loader.
            int width = DimensionManager.getScreenWidth(this), height = (int) (width * 0.6266866);
            appController.serverDataHandler.performHTTPGETRequestCustomStatus("https://appapi.service.example/apijson/knowledge_banner", new JSONObject(), new JSONObject()).subscribe(apiResultStatus -> {
                if(apiResultStatus.succes){
                    String src = apiResultStatus.data.getString("data");
                    appController.imageLoader.downloadCustomURLCenterInside(src, appwiki_background_img, width, height);
                } else {
                    System.out.println(apiResultStatus.data);
                    // A server error and a network failure both fall back to the bundled banner
                    // drawable.
                    appwiki_background_img.setImageResource(R.drawable.appwiki_background_img);
                    Toast.makeText(this, apiResultStatus.data.optString("msg"), Toast.LENGTH_LONG).show();
                }
            }, throwable -> {
                throwable.printStackTrace();
                appController.onUniversalError(throwable, null);
                appwiki_background_img.setImageResource(R.drawable.appwiki_background_img);
            });
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }

    }

    /**
     * Fetches page 1 with a page size of 100 and, on success, builds a new adapter from scratch;
     * no later page is requested. A network failure keeps the current adapter and shows a
     * connection toast.
     */
    private void refreshData() {
        try {
            appController.getTokenUserAction("https://appapi.service.example/apijson/knowledge_content_list_by_type",
                    new JSONObject().put("page", 1).put("pagesize", 100), apiResultStatus -> {
                        if (apiResultStatus.succes) {
                            JSONArray array = apiResultStatus.data.getJSONArray("data");
                            List<JSONObject> objects = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                // Each section adds a title row and then its entries, with each
                                // entry tagged in place as type_wiki_item. Example: sections with
                                // 3 and 2 entries give 7 rows: title, 3 entries, title, 2 entries.
                                objects.add(new JSONObject().put("title", obj.optString("title")).put("ui_type", type_title_item));
                                JSONArray array2 = obj.getJSONArray("list");
                                for (int j = 0, length = array2.length(); j < length; j++)
                                    objects.add(array2.getJSONObject(j).put("ui_type", type_wiki_item));
                            }

                            recyclerView.setAdapter(new AppWikiRecyclerAdapter(objects));

                        } else {
                            System.out.println(apiResultStatus.data);
                            Toast.makeText(this, apiResultStatus.data.optString("msg"), Toast.LENGTH_LONG).show();
                        }
                    }, error -> {
                        Toast.makeText(this, R.string.failed_to_connect_to_server, Toast.LENGTH_LONG).show();
                        error.printStackTrace();
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * View type ids for the adapter, which only need to differ from each other. type_more_item is
     * never stored in the data; it is only returned for the footer position.
     */
    private int type_wiki_item = 2, type_more_item = 5, type_title_item = 7;

    private class AppWikiRecyclerAdapter extends RecyclerView.Adapter<AppWikiRecyclerAdapter.Item> {
        /**
         * Flattened rows built by refreshData; the adapter shows one more row than this list
         * holds.
         */
        public final List<JSONObject> wikis;

        public AppWikiRecyclerAdapter(List<JSONObject> wikis) {
            this.wikis = wikis;
        }


        @Override
        public int getItemViewType(int position) {
            try {
                // Positions inside the list use their stored ui_type, and the one extra position
                // equal to size is the footer. If the lookup throws, the row is treated as an
                // entry.
                return position < wikis.size() ? wikis.get(position).optInt("ui_type") : type_more_item;
            } catch (Exception e) {
                e.printStackTrace();
                return type_wiki_item;
            }
        }

        @Override
        public AppWikiRecyclerAdapter.Item onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any view type other than footer or title, including a missing ui_type that optInt
            // reads as 0, inflates the entry layout.
            if (viewType == type_more_item) return new MoreItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.wiki_no_more_items, parent, false));
            else if (viewType == type_title_item) return new SectionItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.title_recycler_item, parent, false));
            else return new WikiItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.wiki_audio_recycler_item, parent, false));
        }


        @Override
        public void onBindViewHolder(AppWikiRecyclerAdapter.Item holder, int position) {
            // Footer rows have nothing to bind and match neither branch. A JSON error in a row is
            // logged, and binding stops for that row.
            try {
                if (holder instanceof WikiItem) {
                    WikiItem wikiItem = (WikiItem) holder;
                    JSONObject obj = wikis.get(position);
                    wikiItem.wiki_title.setText(obj.optString("title", ""));
                    wikiItem.wiki_post_time.setText(obj.optString("updatetime"));
                    wikiItem.wiki_plays_count.setText(obj.optString("readcount"));
                    // Entries with no image URL get the placeholder; the others are loaded at 90
                    // by 60 dp, converted to pixels.
                    if (obj.optString("img", "").isEmpty()) {
                        wikiItem.wiki_img.setImageResource(R.drawable.image_placeholder);
                    } else {
                        appController.imageLoader.downloadCustomURL(obj.getString("img"), wikiItem.wiki_img, appController.returnPixelFromDPI(90), appController.returnPixelFromDPI(60));
                    }
                    int type = obj.getInt("type");
                    if (type == TYPE_AUDIO) {
                        wikiItem.wiki_has_audio_or_video.setVisibility(View.VISIBLE);
                        wikiItem.wiki_has_audio_or_video.setImageResource(R.drawable.wiki_audio_type);
                    } else if (type == TYPE_VIDEO) {
                        wikiItem.wiki_has_audio_or_video.setVisibility(View.VISIBLE);
                        wikiItem.wiki_has_audio_or_video.setImageResource(R.drawable.wiki_video_type);
                    } else {
                        // INVISIBLE keeps the badge's space in the layout. Setting visibility on
                        // every bind also clears a badge left over from a recycled row.
                        wikiItem.wiki_has_audio_or_video.setVisibility(View.INVISIBLE);
                    }


                } else if (holder instanceof SectionItem) {
                    ((SectionItem) holder).title.setText(wikis.get(position).getString("title"));
                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                    // The first row gets no top margin and later section titles get 10 dp. The
                    // params are set back so the change also applies to recycled views.
                    layoutParams.topMargin = position == 0 ? 0 : appController.returnPixelFromDPI(10);
                    holder.itemView.setLayoutParams(layoutParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public int getItemCount() {
            // The extra row is the footer, so an empty result still shows the footer alone.
            return wikis.size() + 1;
        }

        public class SectionItem extends Item {
            private TextView title;

            public SectionItem(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
            }
        }

        public class WikiItem extends Item {
            private ImageView wiki_has_audio_or_video;
            private TextView wiki_plays_count;
            private TextView wiki_post_time;
            private TextView wiki_title;
            private ImageView wiki_img;

            public WikiItem(View itemView) {
                super(itemView);
                wiki_has_audio_or_video = itemView.findViewById(R.id.wiki_has_audio_or_video);
                wiki_plays_count = itemView.findViewById(R.id.wiki_plays_amount);
                wiki_post_time = itemView.findViewById(R.id.wiki_post_time);
                wiki_title = itemView.findViewById(R.id.wiki_title);
                wiki_img = itemView.findViewById(R.id.wiki_img);
                // getAdapterPosition is read at click time, so the entry matches the row's current
                // position. The id goes to the player as a string under "id". A missing id or an
                // invalid position throws, and the exception is only logged.
                itemView.setOnClickListener(v -> {
                    try {
                        JSONObject obj = wikis.get(getAdapterPosition());
                        Bundle bundle = new Bundle();
                        bundle.putString("id", obj.opt("id").toString());
                        appController.openActivity(AppWikiActivity.this, AppWikiPlayer.class, bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }

        public class MoreItem extends Item {
            public MoreItem(View itemView) {
                super(itemView);
            }
        }

        /**
         * Common base so the adapter can be typed on one holder class; the subclasses add the
         * views each kind of row needs.
         */
        public class Item extends RecyclerView.ViewHolder {
            public Item(View itemView) {
                super(itemView);
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
