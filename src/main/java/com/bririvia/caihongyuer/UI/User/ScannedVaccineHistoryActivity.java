/*
 * Shows a back button and a vertical RecyclerView with a fixed count of five rows, all inflated
 * from one item layout. Binding does not fill any content; it only toggles each row's divider so
 * the final row has none. Leaving the screen, by the back button or a setup error, plays a
 * slide-out animation.
 */
package com.bririvia.caihongyuer.UI.User;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bririvia.caihongyuer.R;

public class ScannedVaccineHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanned_vaccine_history);
        try {
            findViewById(R.id.back).setOnClickListener(view -> onBackPressed());

            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(new HistoryAdapter());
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

    private class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.Item> {

        @Override
        public Item onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Item(LayoutInflater.from(parent.getContext()).inflate(R.layout.vaccine_history_recycler_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Item holder, int position) {
            // Both branches set visibility because holders are recycled. With five rows, position
            // 4 hides its divider and positions 0–3 show it. INVISIBLE keeps the row height
            // unchanged.
            if (position == getItemCount() - 1)
                holder.bottomLine.setVisibility(View.INVISIBLE);
            else
                holder.bottomLine.setVisibility(View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            // The count is constant and no data source is read, so every row looks the same apart
            // from its divider.
            return 5;
        }

        public class Item extends RecyclerView.ViewHolder {
            /**
             * Looked up once per holder so binding does not repeat findViewById.
             */
            private View bottomLine;

            public Item(View itemView) {
                super(itemView);
                bottomLine = itemView.findViewById(R.id.bottomLine);
            }
        }
    }
}
