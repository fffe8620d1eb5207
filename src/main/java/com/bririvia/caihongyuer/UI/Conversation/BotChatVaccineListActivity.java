package com.bririvia.caihongyuer.UI.Conversation;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeMainPageNew;
import com.bririvia.caihongyuer.Utility.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

public class BotChatVaccineListActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bot_chat_vaccine_list);
        try{
            findViewById(R.id.back).setOnClickListener((e)->onBackPressed());
            AppController appController=(AppController) getApplication();
            AppController.setLightStatusBar_White(this,R.id.rootLayout);
            RecyclerView recyclerView=(RecyclerView)findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            JSONObject jsonObject=new JSONObject(getIntent().getExtras().getString("data"));
            jsonObject.put("pageNumber",1)
                    .put("pageSize",100);

            appController.getTokenUserAction("https://test-api.healthapp.example/serve/product/o2o/product/VaccineProductV3List",jsonObject,response->{
                if(response.succes){
                    JSONArray products=response.data.getJSONObject("data").getJSONArray("dataList");
                    recyclerView.setAdapter(new HomeMainPageNew.HomeProductRecyclerItem(BotChatVaccineListActivity.this,products));
                }else{
                    onBackPressed();
                }
            },error->{
                error.printStackTrace();
                onBackPressed();
            });


        }catch (Exception e){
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
