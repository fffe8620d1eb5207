/*
 * Shows the signed-in user's saved shipping addresses in a swipe-to-refresh list, where the user
 * can create, edit, delete or mark one as default, or pick one to return to the caller.
 * refreshData fetches the list through AppController and stores it in the shared addresses array.
 * The inner adapter and each row's listeners read that array by adapter position. Each successful
 * default toggle or delete, and each RESULT_OK from the create/edit screen, calls refreshData
 * again, so rows are redrawn from server data rather than patched locally. A row tap returns its
 * JSON only when the launching intent set selectAddress to true.
 */
package com.bririvia.caihongyuer.UI.Product;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShoppingAddressActivity extends AppCompatActivity {
    private AppController appController;
    /**
     * Request codes for the create/edit screen; onActivityResult does not compare them and
     * refreshes on any RESULT_OK result.
     */
    private int EDIT_ADDRESS=10;
    private int CREATE_ADDRESS=20;
    private RecyclerView recycler_view;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Last list received from the server; it stays null until the first successful fetch, which is
     * why the adapter is attached only once this is set.
     */
    private JSONArray addresses;
    private View no_results_found_ui;
    /**
     * When true, tapping a row returns that address to the caller; otherwise a row tap does
     * nothing.
     */
    private boolean selectAddress=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_address);
     // Any failure during setup closes the screen through onBackPressed instead of leaving a
     // partly built UI.
     try {
         appController=(AppController)getApplication();
         findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
         recycler_view=findViewById(R.id.recycler_view);
         swipeLayout=findViewById(R.id.swipeLayout);
         recycler_view.setLayoutManager(new LinearLayoutManager(this));
         no_results_found_ui=findViewById(R.id.no_results_found_ui);
         ((TextView)no_results_found_ui.findViewById(R.id.no_result_text)).setText("还没有收货地址哦");
         findViewById(R.id.create_address).setOnClickListener(v -> {
             appController.openActivityForResult(this,CreateAddressActivity.class,CREATE_ADDRESS,null);
         });
         // The first fetch starts before selectAddress is read, which works because the flag is
         // consulted only when a row is tapped.
         refreshData();
         swipeLayout.setOnRefreshListener(() -> refreshData());

         // The key check keeps the default of false when the caller passed extras without this
         // flag.
         if(getIntent().getExtras()!=null&&getIntent().getExtras().containsKey("selectAddress")) {
            selectAddress = getIntent().getExtras().getBoolean("selectAddress", false);
         }
     }
     catch (Exception e){
         e.printStackTrace();
         onBackPressed();
     }
    }

    @Override
    public void onBackPressed() {
        // Plays the slide-out animation on every exit path, including after an address is picked
        // or setup fails.
        super.onBackPressed();
        this.overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
    }


    /**
     * Binds rows straight from the activity's addresses array, so that array must be replaced
     * before notifyDataSetChanged is called.
     */
    private class AddressRecyclerAdapter extends RecyclerView.Adapter<ShoppingAddressActivity.AddressRecyclerAdapter.AddressItem> {

        @Override
        public AddressItem onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AddressItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.address_recycler_item,parent,false));
        }

        @Override
        public void onBindViewHolder(AddressItem holder, int position) {
            try {
                JSONObject jsonObject = addresses.getJSONObject(position);
                holder.address.setText(appController.getAddressString(jsonObject));
                holder.address_name.setText(jsonObject.optString("name"));
                // The listener is detached before setChecked so that binding a recycled row with a
                // different default state does not fire a setDefault request.
                holder.defaultAddressCheckBox.setOnCheckedChangeListener(null);
                holder.defaultAddressCheckBox.setChecked(jsonObject.getBoolean("defaultAddress"));
                holder.address_mobile.setText(jsonObject.optString("mobile"));
                // Reattached only after the state is set, so later taps by the user do reach the
                // server.
                holder.defaultAddressCheckBox.setOnCheckedChangeListener(holder.onCheckedChangeListener);
                System.out.println(jsonObject);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Runs only once the adapter is attached, which happens after addresses is assigned,
            // so the array is non-null here.
            return addresses.length();
        }
        public class AddressItem extends RecyclerView.ViewHolder {
            private CheckBox defaultAddressCheckBox;
            private TextView address_name,address,address_mobile;
            /**
             * One listener per row holder that posts the new default state for whichever address
             * currently sits at this position, identified by its server id. For example, checking
             * the box on a row whose JSON has id 7 posts addressId 7 with defaultAddress true.
             */
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener= (buttonView, isChecked) -> {
                try{
                    JSONObject postObject=new JSONObject().put("addressId",addresses.getJSONObject(getAdapterPosition()).getInt("id"));
                    postObject.put("defaultAddress",isChecked);
                    appController.postJsonTokenUserAction(//url
                            "https://test-api.example/common/user/address/setDefault"
                            ,postObject,
                            //onResponce
                            status -> {
                                // On success the whole list is refetched, so any other row whose
                                // default flag changed is redrawn from server data.
                                if(status.succes){
                                    refreshData();
                                }
                                else{
                                    // On rejection the box is flipped back with the listener
                                    // detached, so the revert does not send another request.
                                    defaultAddressCheckBox.setOnCheckedChangeListener(null);
                                    defaultAddressCheckBox.setChecked(!isChecked);
                                    defaultAddressCheckBox.setOnCheckedChangeListener(this.onCheckedChangeListener);
                                    Toast.makeText(ShoppingAddressActivity.this,status.data.optString("msg"),Toast.LENGTH_LONG).show();
                                    System.out.println(status.data);
                                }
                            },
                            //onError
                            error -> {
                                // Network errors revert the box the same way but show no message.
                                error.printStackTrace();
                                defaultAddressCheckBox.setOnCheckedChangeListener(null);
                                defaultAddressCheckBox.setChecked(!isChecked);
                                defaultAddressCheckBox.setOnCheckedChangeListener(this.onCheckedChangeListener);
                            }
                    );
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            };
            public AddressItem(View itemView) {
                super(itemView);
                defaultAddressCheckBox=itemView.findViewById(R.id.defaultAddress_checkBox);
                address_name=itemView.findViewById(R.id.address_name);
                address=itemView.findViewById(R.id.address);
                address_mobile=itemView.findViewById(R.id.address_phone);
                // Set here as well, so a newly created holder reacts to taps even before its first
                // bind; onBindViewHolder reattaches it after setting the state.
                defaultAddressCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

                itemView.findViewById(R.id.edit_address).setOnClickListener(v -> {
                    try{
                        Bundle bundle=new Bundle();
                        // The full address JSON is passed as a string for the create screen to
                        // prefill; a RESULT_OK from that screen triggers a refetch.
                        bundle.putString("edit_address",addresses.getJSONObject(getAdapterPosition()).toString());
                        appController.openActivityForResult(ShoppingAddressActivity.this,CreateAddressActivity.class,EDIT_ADDRESS,bundle);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                });
                itemView.setOnClickListener(v -> {
                    try{
                        // The chosen address JSON goes back under the data extra with RESULT_OK,
                        // and onBackPressed then finishes the screen.
                        if(selectAddress){
                            Intent intent=new Intent();
                            intent.putExtra("data",addresses.getJSONObject(getAdapterPosition()).toString());
                            setResult(RESULT_OK,intent);
                            onBackPressed();
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                });
                itemView.findViewById(R.id.delete_address).setOnClickListener(v -> {
                    // Deletion waits for confirmation in a dialog; the cancel action does nothing.
                    appController.showAlertDialog(ShoppingAddressActivity.this,
                            "确定要删除该收货地址吗？",
                            "",
                            getString(R.string.confirm),
                            () -> {
                                try{
                                    // The id is read when the user confirms, using the row's
                                    // position at that moment.
                                    int addressId=addresses.getJSONObject(getAdapterPosition()).getInt("id");
                                    appController.postJsonTokenUserAction(//url
                                            "https://test-api.example/common/user/address/delete"
                                            ,new JSONObject().put("addressId",addressId),
                                            //onResponce
                                            status -> {
                                                // The list is refetched instead of removing the row
                                                // locally, keeping addresses in step with the
                                                // server.
                                                if(status.succes){
                                                   refreshData();
                                                }
                                                else{
                                                    Toast.makeText(ShoppingAddressActivity.this,status.data.optString("msg"),Toast.LENGTH_LONG).show();
                                                    System.out.println(status.data);
                                                }
                                            },
                                            //onError
                                            error -> {
                                                error.printStackTrace();
                                            }
                                    );
                                }
                                catch (Exception e){e.printStackTrace();}
                            },
                            () -> {
                            });
                });
            }
        }
    }

    /**
     * Fetches the address list with the user's token. Both callbacks stop the refresh spinner,
     * including on a server-side failure, where the previous list stays on screen.
     */
    private void refreshData() {
        try{
            appController.getTokenUserAction(//url
                    "https://test-api.example/common/user/address/myAddressList"
                    ,new JSONObject(),
                    //onResponce
                    status -> {
                        swipeLayout.setRefreshing(false);
                        if(status.succes){
                            // Replaces the shared array wholesale; an empty array shows the
                            // placeholder text instead of a blank list.
                            addresses=status.data.getJSONArray("data");
                            no_results_found_ui.setVisibility(addresses.length()==0?View.VISIBLE:View.INVISIBLE);
                            // The adapter is created on the first successful response so
                            // getItemCount never runs against a null array; later responses only
                            // redraw.
                            if(recycler_view.getAdapter()==null){
                                recycler_view.setAdapter(new AddressRecyclerAdapter());
                            }
                            else {
                                recycler_view.getAdapter().notifyDataSetChanged();
                            }
                        }
                        else{
                            Toast.makeText(ShoppingAddressActivity.this,status.data.optString("msg"),Toast.LENGTH_LONG).show();
                            System.out.println(status.data);
                        }
                    },
                    //onError
                    error -> {
                        error.printStackTrace();
                        // Reporting is left to AppController's common handler, passed no extra
                        // callback.
                        appController.onUniversalError(error,null);
                        swipeLayout.setRefreshing(false);
                    }
            );
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both create and edit results end here; any RESULT_OK refetches, and a cancelled screen
        // leaves the list as it is.
        if (resultCode == RESULT_OK) {
         refreshData();
        }
    }
}
