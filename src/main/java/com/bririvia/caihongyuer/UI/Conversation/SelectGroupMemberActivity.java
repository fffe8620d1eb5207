/*
 * Lets the user pick one member of a group chat and hands that member back to the screen that
 * opened this one. onCreate reads the group id from the launching intent and calls refreshData,
 * which asks the server for the group's info. On success it shows the group name and installs a
 * GroupMembers adapter over the returned members array. The adapter drops the signed-in user from
 * that array and binds each row's nickname and avatar. A row tap returns the whole member object
 * as a JSON string under the "data" extra with RESULT_OK, then closes.
 */
package com.bririvia.caihongyuer.UI.Conversation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectGroupMemberActivity extends AppCompatActivity {
    private TextView group_name;
    private RecyclerView recyclerView;
    private String group_id;
    private AppController appController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_group_member);
        // Any failure during setup is caught and the screen simply closes; this includes a launch
        // without extras, where getExtras() yields null.
        try {
            appController = (AppController)getApplication();
            group_id = getIntent().getExtras().getString("group_id");
            group_name = (TextView)findViewById(R.id.group_name);

            findViewById(R.id.back).setOnClickListener(view -> {
                onBackPressed();
            });

            recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            refreshData();
        }catch (Exception e){
            e.printStackTrace();
            onBackPressed();
        }
    }

    private void refreshData(){
        try{
            // The response's "data" object holds "group_name" and a "members" array. The adapter
            // is set only on success, so on failure the list stays empty and the body is just
            // printed.
            appController.getUidUserAction("/conversation/get_group_chat_info", new JSONObject()
                            .put("group_id", group_id),apiResponseStatus -> {
                        if (apiResponseStatus.succes){
                            JSONObject data = apiResponseStatus.data.getJSONObject("data");
                            group_name.setText(data.optString("group_name"));
                            recyclerView.setAdapter(new GroupMembers(data.getJSONArray("members")));
                        }else {
                            System.out.println(apiResponseStatus.data);
                        }

                    },error -> {
                        error.printStackTrace();
                        appController.onUniversalError(error, null);
                    }
            );
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private class GroupMembers extends RecyclerView.Adapter<GroupMembers.Item> {
        private JSONArray members;
        private int dimen;
        /**
         * Works on the array it is given, so removing the current user changes the same JSONArray
         * that rows are later bound from and that clicks read.
         */
        private GroupMembers(JSONArray members) throws Exception {
            this.members = members;
            // Avatar target size is 50 dp converted to pixels by the app controller, used for both
            // width and height.
            dimen = appController.returnPixelFromDPI(50);

            // Leave the current user out of the selectable members
            for (int i = 0; i < members.length(); i++) {
                if (members.getJSONObject(i).getString("uid").equals(AppController.uid)){
                    // Only the first entry whose "uid" equals the signed-in uid is removed. The
                    // break also stops the index loop once the array has shifted.
                    members.remove(i);
                    break;
                }
            }
        }

        @Override
        public GroupMembers.Item onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Item(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_group_member_item,parent,false));
        }

        @Override
        public void onBindViewHolder(GroupMembers.Item holder, int position) {
            try {
                // Each member keeps its display fields under "user_data": "nickname" for the label
                // and "heading" as the avatar URL. A missing "heading" throws, and that row's
                // image is left unloaded.
                JSONObject data = members.getJSONObject(position).getJSONObject("user_data");
                holder.username.setText(data.optString("nickname"));
                appController.imageLoader.downloadCustomURL(data.getString("heading"),holder.user_profile_pic, dimen, dimen);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return members.length();
        }


        public class Item extends RecyclerView.ViewHolder{
            private ImageView user_profile_pic;
            private TextView username;
            public Item(View v) {
                super(v);
                user_profile_pic = (ImageView)v.findViewById(R.id.user_profile_pic);
                username = (TextView)v.findViewById(R.id.username);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Returns the full member object, not just "user_data", so the caller
                            // also receives "uid". If the holder has no adapter position (-1),
                            // getJSONObject throws, the catch swallows it and no result is set.
                            JSONObject data = members.getJSONObject(getAdapterPosition());
                            Intent mIntent = new Intent();
                            mIntent.putExtra("data",data.toString());
                            setResult(RESULT_OK, mIntent);
                            onBackPressed();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}
