/*
 * Shows a vaccine schedule on two tabs, one built from the server's "charge" object and one from
 * its "free" object. onCreate fetches the table and hands it to setDataUI, which stores both
 * objects and wires the tab buttons. initializeTab builds a tab's grid only on its first
 * selection, using boolean flags, and on every call switches which tab is visible and how it is
 * coloured. Each grid row is three cells sized to 25%, 50% and 25% of the usable width. Tapping a
 * row that carries an id opens VaccineActivity for that vaccine.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class VaccineScheduleActivity extends AppCompatActivity
{
    private AppController appController;

    private View tab_1, tab_2;
    private View tab_1_line, tab_2_line;

    private TextView tab_1_title, tab_2_title;
    private GridLayout tab_1_grid, tab_2_grid;

    private LinearLayout tab_1_linear_layout, tab_2_linear_layout;

    /**
     * Pixel widths of the three grid columns, computed once in onCreate and reused for every cell.
     */
    private int gridRowWidth_1, gridRowWidth_2, gridRowWidth_3;

    /**
     * Set once a tab's grid has been built, so switching back to it does not append a second copy
     * of its rows.
     */
    private boolean initializesTab_1 = false, initializesTab_2 = false;
    private JSONObject tab_1_json, tab_2_json;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vaccine_schedule);

        try
        {
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            appController = ((AppController) getApplication());

            tab_1 = findViewById(R.id.tab_1);
            tab_2 = findViewById(R.id.tab_2);
            tab_1_line = findViewById(R.id.tab_1_line);
            tab_2_line = findViewById(R.id.tab_2_line);

            tab_1_title = ((TextView) findViewById(R.id.tab_1_title));
            tab_2_title = ((TextView) findViewById(R.id.tab_2_title));

            tab_1_grid = ((GridLayout) findViewById(R.id.vaccine_schedule_grid_1));
            tab_2_grid = ((GridLayout) findViewById(R.id.vaccine_schedule_grid_2));

            tab_1_linear_layout = ((LinearLayout) findViewById(R.id.vaccine_schedule_tab_1));
            tab_2_linear_layout = ((LinearLayout) findViewById(R.id.vaccine_schedule_tab_2));

            // Usable width is the screen width minus 20dp, split 25/50/25. If the screen is 1080
            // px and 20dp comes back as 60 px, the width is 1020 and the columns are 255, 510 and
            // 255.
            double activeWidth = DimensionManager.getScreenWidth(this) - appController.returnPixelFromDPI(20);
            gridRowWidth_1 = ((int) (activeWidth * 0.25));
            gridRowWidth_2 = ((int) (activeWidth * 0.5));
            gridRowWidth_3 = ((int) (activeWidth * 0.25));

            // getInt returns 0 when the key is absent, and initializeTab treats any value other
            // than 1 as tab 2. An intent with no extras throws, and the catch below closes the
            // screen.
            int tabType = getIntent().getExtras().getInt("tab");

            // On success the "data" object of the response builds the UI with the requested tab.
            // On error the screen closes, so the user never sees an empty schedule.
            appController.serverDataHandler.performHTTPGETRequestCustomStatus("https://appapi.app.example/apijson/get_product_table", new JSONObject(), new JSONObject())
            .subscribe(result -> setDataUI(result.data.optJSONObject("data"), tabType), err ->
            {
                err.printStackTrace();
                onBackPressed();
            });
        }
        catch (Exception err)
        {
            err.printStackTrace();
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    private void setDataUI(JSONObject data, int tabType) throws Exception
    {
        // getJSONObject throws if either key is missing, which aborts setDataUI before any tab
        // listener is set.
        tab_1_json = data.getJSONObject("charge");
        tab_2_json = data.getJSONObject("free");

        tab_1.setOnClickListener(v -> initializeTab(1));
        tab_2.setOnClickListener(v -> initializeTab(2));

        // The tab listeners are attached before the first build, so later taps reuse the same lazy
        // path.
        initializeTab(tabType);
    }

    /**
     * Builds the chosen tab's content once, then shows only that tab. Its underline and title turn
     * blue, and the other tab's underline and title take the accent and gray colours.
     */
    private void initializeTab(int tabType)
    {
        if (tabType == 1)
        {
            if (!initializesTab_1)
            {
                initializeTabUI(tab_1_json, tab_1_title, tab_1_linear_layout, tab_1_grid);
                initializesTab_1 = true;
            }
        }
        else
        {
            if (!initializesTab_2)
            {
                initializeTabUI(tab_2_json, tab_2_title, tab_2_linear_layout, tab_2_grid);
                initializesTab_2 = true;
            }
        }

        // These visibility calls run on every selection, including repeat taps on the tab already
        // shown, after any first-time build.
        tab_2_linear_layout.setVisibility(tabType == 2 ? View.VISIBLE : View.GONE);
        tab_1_linear_layout.setVisibility(tabType == 1 ? View.VISIBLE: View.GONE);

        tab_2_line.setBackgroundColor(tabType == 2 ? AppController.colorBlue : AppController.colorAccent);
        tab_1_line.setBackgroundColor(tabType == 1 ? AppController.colorBlue : AppController.colorAccent);

        tab_1_title.setTextColor((tabType == 1 ? AppController.colorBlue : AppController.colorGray));
        tab_2_title.setTextColor((tabType == 2 ? AppController.colorBlue : AppController.colorGray));
    }

    /**
     * Fills one tab in a fixed order: title, then a header row, then one row per list entry, then
     * a tips line. Cells are appended to the grid in call order, so each row depends on three
     * cells being added per addGridRow call. If a key such as "list" or "tips" is missing, the
     * build stops partway and the error is only printed.
     */
    private void initializeTabUI(JSONObject data, TextView titleTV, LinearLayout contentLL, GridLayout grid)
    {
        try
        {
            // Both tabs are hidden first so that only the tab being built is visible, even before
            // initializeTab sets visibility again.
            tab_1_linear_layout.setVisibility(View.GONE);
            tab_2_linear_layout.setVisibility(View.GONE);

            contentLL.setVisibility(View.VISIBLE);
            titleTV.setText(data.optString("title"));

            JSONArray list = data.getJSONArray("list");

            // The header labels read "age in months", "vaccine name" and "dose". The header uses
            // 8dp padding, a gray stroke background and no bold. Its three-element array gets a
            // click listener that does nothing, because the open check needs more than three
            // entries.
            addGridRow(grid, new JSONArray().put("月龄").put("疫苗名称").put("剂次"), appController.returnPixelFromDPI(8), AppController.colorLightGray_grayer, R.drawable.grid_background_stroke, false);

            int gridTextPadding = appController.returnPixelFromDPI(10);
            for (int i = 0; i < list.length(); i ++)
            {
                // Each entry is an array: age, name and dose, an optional id at index 3, and an
                // optional highlight flag at index 4.
                JSONArray currentItem = list.getJSONArray(i);
                addGridRow(grid, currentItem, gridTextPadding, AppController.colorGray, R.drawable.grid_background_stoke_white, true);
            }

            TextView tipTV = new TextView(this);
            tipTV.setTextColor(AppController.colorLightGray_grayer);
            tipTV.setText(data.getString("tips"));
            contentLL.addView(tipTV);
            tipTV.setPadding(appController.returnPixelFromDPI(15), gridTextPadding, appController.returnPixelFromDPI(15), gridTextPadding);
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Builds one single-line, end-ellipsized cell and adds it to the grid at the given width. Its
     * height matches the row and its content is centred vertically. Horizontal padding is half the
     * vertical padding: 10dp vertical gives 5dp on each side. The click listener is set only when
     * one is passed.
     */
    private TextView createGridTextView(GridLayout parent, String content, int padding, int textColor, int backgroundRes, int width, int textAligment, int textStyle, View.OnClickListener listener)
    {
        TextView textView =  new TextView(this);
        textView.setTextColor(textColor);
        textView.setText(content);
        textView.setPadding(padding / 2, padding, padding / 2, padding);
        textView.setBackgroundResource(backgroundRes);
        textView.setTextAlignment(textAligment);
        textView.setTypeface(null, textStyle);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        if (listener != null)
        {
            textView.setOnClickListener(listener);
        }

        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
        layoutParams.width = width;
        layoutParams.height = GridLayout.LayoutParams.MATCH_PARENT;
        layoutParams.setGravity(Gravity.CENTER_VERTICAL);

        parent.addView(textView, layoutParams);

        return textView;
    }

    /**
     * All three cells of a row share one listener that reads the row array captured when the row
     * was built.
     */
    private void addGridRow(GridLayout parent, JSONArray data, int padding, int textColor, int backgroundRes, boolean openVaccineView) throws Exception
    {
        View.OnClickListener onClickListener = v ->
        {
            try
            {
                // Only rows with a fourth element open the detail screen, passing a JSON string
                // such as {"id":"..."} under the key "data".
                if (data.length() > 3)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("data", new JSONObject().put("id", data.getString(3)).toString());

                    appController.openActivity(VaccineScheduleActivity.this, VaccineActivity.class, bundle);
                }
            }
            catch (Exception err)
            {
                err.printStackTrace();
            }
        };

        // Alignment 4 is View.TEXT_ALIGNMENT_CENTER for the age and dose columns. Alignment 2 is
        // TEXT_ALIGNMENT_TEXT_START for the name column, which is bold only in data rows.
        createGridTextView(parent, data.getString(0), padding, textColor, backgroundRes, gridRowWidth_1, 4, Typeface.NORMAL, onClickListener);
        TextView vaccineName = createGridTextView(parent, data.getString(1), padding, textColor, backgroundRes, gridRowWidth_2, 2, openVaccineView ? Typeface.BOLD : Typeface.NORMAL, onClickListener);
        createGridTextView(parent, data.getString(2), padding, textColor, backgroundRes, gridRowWidth_3, 4, Typeface.NORMAL, onClickListener);

        // A fifth column of "1" highlights the vaccine name
        if (data.length() > 4 && data.getString(4).equals("1"))
        {
            vaccineName.setTextColor(Color.parseColor("#FF8AA7"));
        }
    }
}
