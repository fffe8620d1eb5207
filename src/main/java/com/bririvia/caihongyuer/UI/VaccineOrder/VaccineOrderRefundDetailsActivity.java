/*
 * Lists the refund records for one order. onCreate reads the order number from the extras, posts
 * it to the refund-list endpoint and, on success, attaches a RefundDetailsRecyclerAdapter over
 * data.list to a vertical RecyclerView. A failed reply shows the server message and closes the
 * screen. The adapter binds each JSON refund object to the text views that its Item holder looks
 * up once per inflated row.
 */
package com.bririvia.caihongyuer.UI.VaccineOrder;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

public class VaccineOrderRefundDetailsActivity extends AppCompatActivity {

    private AppController appController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vaccine_order_refund_details);

        try {

            appController = ((AppController) this.getApplication());
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            findViewById(R.id.contact_customer_care).setOnClickListener(v -> appController.tryMessagingCompany(VaccineOrderRefundDetailsActivity.this, v));

            RecyclerView recycler_view = findViewById(R.id.recycler_view);
            recycler_view.setLayoutManager(new LinearLayoutManager(this));
            Bundle extras = getIntent().getExtras();
            // If the intent has no extras, this throws NullPointerException, which the outer catch
            // logs before closing the screen.
            String orderNo = extras.getString("orderNo");
            appController.getTokenUserAction("https://test-api.vaccine-app.example/app/vaccine/vaccine/order/getVaccineOrderRefundList",
                    new JSONObject().put("orderNo", orderNo),
                    res -> {
                        if (res.succes)
                            recycler_view.setAdapter(new RefundDetailsRecyclerAdapter(res.data.optJSONObject("data").optJSONArray("list")));
                        else {
                            Toast.makeText(VaccineOrderRefundDetailsActivity.this, res.data.optString("msg"), Toast.LENGTH_LONG).show();
                            onBackPressed();
                        }
                    },
                    error -> {
                        error.printStackTrace();
                        onBackPressed();
                    }
            );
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

    /**
     * Holds the refund array as returned by the server and reads each row from it by position on
     * every bind.
     */
    private class RefundDetailsRecyclerAdapter extends RecyclerView.Adapter<RefundDetailsRecyclerAdapter.Item> {

        private JSONArray refundList;

        private RefundDetailsRecyclerAdapter(JSONArray refundList) {
            this.refundList = refundList;
        }

        @Override
        public Item onCreateViewHolder(ViewGroup parent, int viewType) {
            View item_layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.vaccine_order_refund_item, parent, false);
            return new Item(item_layout);
        }

        @Override
        public void onBindViewHolder(Item holder, int position) {
            try {
                JSONObject refunded = refundList.getJSONObject(position);
                holder.refundOrderNo.setText(refunded.optString("refundOrderNo"));
                holder.statusName.setText(refunded.optString("statusName"));
                holder.names.setText(refunded.optString("names"));
                holder.applyTime.setText(refunded.optString("applyTime"));
                // A missing or non-string finishTime, such as an unfinished refund, is shown as
                // "/".
                String finishTime = refunded.opt("finishTime") instanceof String ? refunded.optString("finishTime") : "/";
                holder.finishTime.setText(finishTime);
                // The raw amount value, number or string, goes to correctPrice for formatting and
                // is prefixed with the yuan sign.
                holder.amount.setText("¥" + appController.correctPrice(refunded.opt("amount")));
                holder.reason.setText(refunded.optString("reason"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the RecyclerView shows nothing.
            return refundList == null ? 0 : refundList.length();
        }

        /**
         * Caches the seven text views of one inflated row so binding skips repeated view lookups.
         */
        public class Item extends RecyclerView.ViewHolder {

            TextView refundOrderNo, statusName, names, applyTime, finishTime, amount, reason;

            public Item(View item_) {
                super(item_);
                refundOrderNo = item_.findViewById(R.id.refundOrderNo);
                statusName = item_.findViewById(R.id.statusName);
                names = item_.findViewById(R.id.names);
                applyTime = item_.findViewById(R.id.applyTime);
                finishTime = item_.findViewById(R.id.finishTime);
                amount = item_.findViewById(R.id.amount);
                reason = item_.findViewById(R.id.reason);
            }
        }
    }
}
