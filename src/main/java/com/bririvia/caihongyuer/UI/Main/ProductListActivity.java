/*
 * Lists the products whose ids arrive as a JSON array string in the intent's data extra; they are
 * fetched in one request and shown through ProductRecyclerItem. onCreate reads the extras and
 * picks the product type, TYPE_OLD unless a productType extra names another constant. It then
 * computes a column count from the screen width and calls getProducts. A failure reading the
 * extras, a rejected request or a network error each closes the screen.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Product.ProductRecyclerItem;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductListActivity extends AppCompatActivity {
    private AppController appController;
    /**
     * Column count; 1 means a plain vertical list. It is passed with screenWidth to the adapter.
     */
    private int gridNumber;
    private RecyclerView recyclerView;
    private int screenWidth;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_product_list);
        try {
            AppController.setLightStatusBar_White(this, R.id.rootLayout);
            this.appController = (AppController) getApplication();
            findViewById(R.id.back).setOnClickListener(view -> onBackPressed());
            Bundle extras = getIntent().getExtras();
            JSONArray productIds = new JSONArray(extras.getString("data"));
            ProductRecyclerItem.ProductType productType = ProductRecyclerItem.ProductType.TYPE_OLD;
            if (extras.containsKey("productType")) {
                // valueOf throws for a name that is not a ProductType constant, and the catch
                // below turns that into closing the screen.
                productType = ProductRecyclerItem.ProductType.valueOf(extras.getString("productType"));
            }
            this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            this.screenWidth = DimensionManager.getScreenWidth(this);
            // Number of grid columns depends on the screen width
            if (this.screenWidth > this.appController.returnPixelFromDPI(190)) {
                this.gridNumber = (this.screenWidth / this.appController.returnPixelFromDPI(220)) + 1;
            } else {
                this.gridNumber = 1;
            }
            // GridLayoutManager extends LinearLayoutManager, so one variable can hold either.
            LinearLayoutManager linearLayoutManager = this.gridNumber == 1 ? new LinearLayoutManager(this) : new GridLayoutManager(this, this.gridNumber);
            this.recyclerView.setLayoutManager(linearLayoutManager);
            getProducts(productIds, productType);
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    private void getProducts(JSONArray productIds, ProductRecyclerItem.ProductType productType) {
        try {
            // Asks for up to 500 products on page 1, so a list of up to 500 ids can come back in
            // one response.
            this.appController.postJsonTokenUserAction("https://test-api.backend.example/serve/product/o2o/product/getByProductIds", new JSONObject().put("productIds", productIds).put("pageNum", 1).put("pageSize", 500), apiResultStatus -> {
                System.out.println(apiResultStatus.data);
                if (apiResultStatus.succes) {
                    ProductRecyclerItem productRecyclerItem = new ProductRecyclerItem(this, apiResultStatus.data.getJSONArray("data"), this.screenWidth, this.gridNumber);
                    productRecyclerItem.setProductType(productType);
                    this.recyclerView.setAdapter(productRecyclerItem);
                    return;
                }
                System.out.println(apiResultStatus.data);
                // With nothing to show, any failure closes the screen.
                Toast.makeText(this, apiResultStatus.data.optString("msg"), Toast.LENGTH_SHORT).show();
                onBackPressed();
            }, error -> {
                // onUniversalError receives null as its second argument, and the screen closes
                // right after.
                this.appController.onUniversalError(error, null);
                onBackPressed();
            });
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
