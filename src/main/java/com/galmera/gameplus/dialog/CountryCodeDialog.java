/*
 * Parses the asset as a JSON array of objects with "country", "code" and "category", and hands the
 * list to a RegionAdapter in a ListView that is the dialog's whole content. A row click reports
 * code 0 with the name and calling code, then dismisses the dialog.
 */
package com.galmera.gameplus.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galmera.gameplus.adapter.RegionAdapter;
import com.galmera.gameplus.callback.GetDataCallback;
import com.galmera.gameplus.login.model.CountryCodeModel;
import com.ralbelio.gshare.util.GShareBaseUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists the countries of the asset gl_country_code.json with their calling codes; a pick reports
 * the country's name and code and closes the list.
 */
public class CountryCodeDialog extends BaseDialog {
    public CountryCodeDialog(Activity activity, int theme, final GetDataCallback callback) {
        super(activity, theme);
        // Final so the click listener can read it; the clicked position indexes this same list.
        final ArrayList<CountryCodeModel> countries = new ArrayList<CountryCodeModel>();
        try {
            JSONArray list = new JSONArray(GShareBaseUtility.readTxtFileInAssets(activity, "gl_country_code.json"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject country = list.getJSONObject(i);
                countries.add(new CountryCodeModel(country.getString("country"), country.getString("code"), country.getString("category")));
            }
        } catch (JSONException e) {
            GShareBaseUtility.doLogger("bad country code list: " + e.getMessage());
        }
        ListView listView = new ListView(activity);
        listView.setAdapter(new RegionAdapter(getContext(), countries, null));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CountryCodeModel country = countries.get(position);
                callback.callback(0, country.getCountry(), country.getCode());
                dismiss();
            }
        });
        setContentView(listView);
    }
}
