/*
 * Address picker that lists places near the device's cached location or matching a typed keyword,
 * and returns the chosen place as a JSON string in the "data" extra. When launched with an
 * existing "data" address, backing out returns it unchanged, while the clear control returns
 * RESULT_OK with no extra. Location updates are registered in onStart and after permission is
 * granted, and released in onStop. The one-shot location callback reloads the nearby list. Nearby
 * and keyword searches both go through loadAddresses, which replaces the list adapter with each
 * response.
 */
package com.bririvia.caihongyuer.UI.UGC;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchUgcAddressActivity extends AppCompatActivity {

    private AppController appController;
    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult.
     */
    private final int REQUEST_LOCATION_PERMISSION = 10;
    private RecyclerView recyclerView;
    /**
     * The address to return; it is set from the launching extras or by tapping a row, and
     * onBackPressed puts it in the result whenever it is non-null.
     */
    private JSONObject address;
    private EditText search_edit_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_ugc_address);
        try {
            appController = (AppController) getApplication();

            findViewById(R.id.cancel).setOnClickListener((v) -> onBackPressed());
            Bundle b = getIntent().getExtras();

            View clearAddressView = findViewById(R.id.clear_address);

            if (b != null && b.containsKey("data")) {

                address = new JSONObject(b.getString("data"));
                clearAddressView.setVisibility(View.VISIBLE);
                // finish() is used instead of onBackPressed so the stored address is not written
                // back; the result is RESULT_OK with an intent carrying no "data".
                clearAddressView.setOnClickListener((vClear) -> {
                    setResult(RESULT_OK, new Intent());
                    finish();
                });
            } else {
                clearAddressView.setVisibility(View.GONE);
            }

            recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            // The nearby list loads immediately only if updates are allowed and both cached
            // coordinates exist; otherwise permission is requested and the list stays empty until
            // a location callback or a search fills it.
            if (appController.gpsLocationResolver.checkIfCanGetLocationUpdates(this)) {
                if (AppController.LOCATION_LATITUDE != null && AppController.LOCATION_LONGITUDE != null)
                    loadNearestAddresses();
            } else {
                appController.gpsLocationResolver.requestPermissions(this, REQUEST_LOCATION_PERMISSION);
            }

            search_edit_text = findViewById(R.id.search_edit_text);

            search_edit_text.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (search_edit_text.getText().length() > 0)
                        performSearch(search_edit_text.getText().toString());
                    return true;
                }
                return false;
            });


        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    private void performSearch(String query) {
        try {
            String url = "https://appapi.healthapp.example/apijson/map_search_location";

            JSONObject jsonObjectForMap = new JSONObject().put("keywords", query);

            loadAddresses(url, jsonObjectForMap);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isGrantedAllPermissions = true;
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // The result counts as granted only when no entry in grantResults differs from
            // PERMISSION_GRANTED.
            for (int grantResult : grantResults)
                if (grantResult != PackageManager.PERMISSION_GRANTED)
                    isGrantedAllPermissions = false;

            if (isGrantedAllPermissions) {
                registerLocationUpdates();
            }
        }
    }

    /**
     * Reloads the nearby list; it is set to null after the one-shot callback below has run once.
     */
    private Runnable onLocationChanged = () -> {
        try {
            loadNearestAddresses();
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    private void registerLocationUpdates() {

        // Both wrappers read the field when they run; the third argument nulls it after running,
        // so afterwards either wrapper does nothing and later registrations, such as the next
        // onStart, pass null for both callbacks.
        appController.gpsLocationResolver.onActivityStart(this,
                onLocationChanged == null ? null : () -> {
                    if (onLocationChanged != null) {
                        onLocationChanged.run();
                    }
                }, onLocationChanged == null ? null : () -> {
                    // runs the callback once, then drops it
                    if (onLocationChanged != null) {
                        onLocationChanged.run();
                        onLocationChanged = null;
                    }
                }, null);
    }

    private void loadNearestAddresses() throws Exception {
        String url = "https://appapi.healthapp.example/apijson/map_get_location_list";

        // Coordinates are sent as strings under "long" and "lat"; onCreate calls this only after
        // checking that both are non-null.
        JSONObject jsonObjectForMap = new JSONObject().put("long", AppController.LOCATION_LONGITUDE.toString())
                .put("lat", AppController.LOCATION_LATITUDE.toString());

        loadAddresses(url, jsonObjectForMap);
    }

    private void loadAddresses(String url, JSONObject jsonObjectForMap) throws Exception {
        // Adds the paging keys to the caller's object, asking for the first page of 50 for both
        // nearby and keyword searches.
        jsonObjectForMap.put("pagesize", 50).put("page", 1);
        appController.serverDataHandler.postJsonObjectCustomStatus(url,
                jsonObjectForMap)
                .subscribe((cb) -> {
                    // Each response builds a new adapter, so the list shows only the most recent
                    // search.
                    recyclerView.setAdapter(new AddressAdapter(cb.data.getJSONArray("data")));
                }, (e) -> {
                    appController.onUniversalError(e, null);
                });
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK with the address whenever one is set, whether it came from the extras
        // or from a tapped row.
        if (address != null) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("data", address.toString());
            setResult(RESULT_OK, returnIntent);
        }
        // The null checks are needed because the catch in onCreate may call this before these
        // fields are assigned.
        if (search_edit_text != null && appController != null && search_edit_text.isFocused())
            appController.hideKeyBoardForEditText(search_edit_text);
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }


    private class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.Item> {

        private JSONArray addresses;

        public AddressAdapter(JSONArray addresses) {
            this.addresses = addresses;
        }

        @Override
        public Item onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Item(LayoutInflater.from(parent.getContext()).inflate(R.layout.ugc_address_recycler_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Item holder, int position) {
            try {
                JSONObject object = addresses.getJSONObject(position);
                holder.address_name.setText(object.optString("name"));
                holder.address.setText(object.optString("address"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return addresses.length();
        }

        public class Item extends RecyclerView.ViewHolder {
            TextView address_name;
            TextView address;

            public Item(View v) {
                super(v);
                address_name = v.findViewById(R.id.address_name);
                address = v.findViewById(R.id.address);

                v.setOnClickListener((viewOnClick) -> {
                    try {
                        // Stores the tapped row's address and leaves through onBackPressed, which
                        // puts it in the result.
                        SearchUgcAddressActivity.this.address = addresses.getJSONObject(getAdapterPosition());
                        SearchUgcAddressActivity.this.onBackPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases location updates while the screen is not visible; onStart registers them again.
        appController.gpsLocationResolver.onActivityStop(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        registerLocationUpdates();
    }
}
