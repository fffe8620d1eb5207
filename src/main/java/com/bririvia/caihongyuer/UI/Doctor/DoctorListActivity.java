/*
 * Shows the available doctor services in a two-column grid and opens a service's detail screen
 * when it is tapped. onCreate requests the service list once, and on success attachDoctorItems
 * builds an inline adapter over the returned array. A server failure or a failed request shows a
 * message and closes the screen. Each cell binds name, description, booking count, spec and cover
 * image. A tap parses the service's "content" field as the product id handed to
 * DoctorProductDetail.
 */
package com.bririvia.caihongyuer.UI.Doctor;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorListActivity extends AppCompatActivity {

    private AppController appController;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_list);
        try {
            findViewById(R.id.back).setOnClickListener(v -> {
                onBackPressed();
            });
            appController = (AppController)getApplication();
            // Sends an empty JSON body; the response's "data" must be an array of service objects.
            appController.getTokenUserAction("https://test-api.clinic.example/serve/product/product/activity/doctorServices", new JSONObject(), apiResponseStatus -> {
                if (apiResponseStatus.succes){
                    JSONArray doctorServices = apiResponseStatus.data.getJSONArray("data");
                    attachDoctorItems(doctorServices);
                }else {
                    // A failure response shows the server's "msg" (empty if absent, since
                    // optString is used) and leaves the screen, so an empty grid is never left
                    // showing.
                    Toast.makeText(this,apiResponseStatus.data.optString("msg"),Toast.LENGTH_LONG).show();
                    onBackPressed();
                }
            }, error -> {
                // Network and parse errors go to the controller's shared error handler before the
                // screen closes.
                appController.onUniversalError(error, null);
                error.printStackTrace();
                onBackPressed();
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void attachDoctorItems(final JSONArray doctorServices) throws Exception{
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Two equal columns, scrolling vertically, not reversed.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2,GridLayoutManager.VERTICAL,false));
        // Cover images are requested square, at 60 dp converted to pixels.
        final int dimen = appController.returnPixelFromDPI(60);
        recyclerView.setAdapter(new RecyclerView.Adapter() {
            class DoctorRecyclerItem extends RecyclerView.ViewHolder{
                TextView doctor_name;
                TextView doctor_spec;
                TextView doctor_sales_count;
                TextView doctor_description;
                ImageView doctor_coverUrl;
                public DoctorRecyclerItem(View itemView) {
                    super(itemView);
                    doctor_name = (TextView)itemView.findViewById(R.id.doctor_name);
                    doctor_spec = (TextView)itemView.findViewById(R.id.doctor_spec);
                    doctor_sales_count = (TextView)itemView.findViewById(R.id.doctor_sales_count);
                    doctor_description = (TextView)itemView.findViewById(R.id.doctor_description);
                    doctor_coverUrl = (ImageView)itemView.findViewById(R.id.doctor_coverUrl);

                    itemView.setOnClickListener(view -> {
                        try {
                            // Reads the same captured array that onBindViewHolder binds from, so
                            // tapped positions match the shown cells. A position of -1 throws, and
                            // the catch below swallows it.
                            JSONObject doctorService = doctorServices.getJSONObject(getAdapterPosition());
                            String content = doctorService.getString("content");
                            Bundle mBundle = new Bundle();
                            // "content" must hold a numeric string, e.g. "42" becomes productId
                            // 42. Any other value makes parseInt throw; the catch logs it and
                            // nothing opens.
                            mBundle.putInt("productId", Integer.parseInt(content));
                            appController.openActivity(DoctorListActivity.this, DoctorProductDetail.class, mBundle);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    });

                }
                public void onBindView(JSONObject doctorService) throws Exception{
                    doctor_name.setText(doctorService.getString("name"));
                    doctor_description.setText(doctorService.getString("description"));
                    // Appends the booking count to a Chinese "people have booked" suffix.
                    doctor_sales_count.setText(doctorService.opt("salesCount") + "人预约过");
                    doctor_spec.setText(doctorService.getString("spec"));
                    // optString lets a missing cover URL through as an empty string. The getString
                    // fields above throw instead, which stops binding that cell at the missing
                    // field.
                    appController.imageLoader.downloadCustomURL(doctorService.optString("coverUrl"),doctor_coverUrl,dimen,dimen);
                }
            }
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new DoctorRecyclerItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.doctor_recycler_item,parent,false));
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                try {
                    ((DoctorRecyclerItem)holder).onBindView(doctorServices.getJSONObject(position));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public int getItemCount() {
                return doctorServices.length();
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Leaving plays the same slide-out transition as ConfirmDoctorOrderActivity.
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
    }
}
