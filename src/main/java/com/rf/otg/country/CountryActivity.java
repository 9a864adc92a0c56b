/*
 * Loads the country list once in onCreate into allCountries, copies it into shownCountries, and
 * shows shownCountries through an anonymous adapter. Each change to the search text rebuilds
 * shownCountries from allCountries and refreshes the adapter. This way the row views and the click
 * handler always read the same filtered list. A tap on a row passes that country's name and code
 * to onSelectCountry.
 */
package com.rf.otg.country;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rf.otg.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user pick a country from raw/countries, a JSON array of {name, code} sorted by name.
 * The choice goes back as the local broadcast "selectedCountry" with the extras kCountry (the
 * name) and kCountryCode (the ISO code), and the screen closes.
 */
public class CountryActivity extends Activity implements CountryPickerListener {

    /**
     * Every country from the resource, in file order. It is filled once in onCreate and only read
     * afterwards.
     */
    private List<JSONObject> allCountries = new ArrayList<JSONObject>();
    /**
     * The rows on screen; list positions index this list. Each change to it is followed by
     * notifyDataSetChanged so the list view stays in step.
     */
    private List<JSONObject> shownCountries = new ArrayList<JSONObject>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);
        setTitle(R.string.select_country);

        // If the JSON cannot be parsed, allCountries keeps only the objects added before the
        // error, which may be none, and the screen shows that partial list.
        try {
            JSONArray countries = new JSONArray(readCountries());
            for (int i = 0; i < countries.length(); i++) {
                allCountries.add(countries.getJSONObject(i));
            }
        } catch (JSONException e) {
            Log.e("CountryActivity", "Cannot read countries: " + e.getMessage());
        }
        // Starts unfiltered, which matches an empty search box.
        shownCountries.addAll(allCountries);

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return shownCountries.size();
            }

            @Override
            public Object getItem(int position) {
                return shownCountries.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Rows have no stable id, so the position serves as one.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list offers one. Every field is set below, so
                // nothing from the previous country stays visible.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.country_row, parent, false);
                }
                JSONObject country = shownCountries.get(position);
                ((TextView) convertView.findViewById(R.id.row_title)).setText(country.optString("name"));
                // Flags are the drawables flag_xx named after the lower-case code.
                int flagId = getResources().getIdentifier(
                        "flag_" + country.optString("code").toLowerCase(Locale.ENGLISH), "drawable", getPackageName());
                ImageView flag = (ImageView) convertView.findViewById(R.id.row_icon);
                // getIdentifier returns 0 when no drawable has that name. The image is then
                // cleared so a recycled row does not keep another country's flag.
                if (flagId != 0) {
                    flag.setImageResource(flagId);
                } else {
                    flag.setImageDrawable(null);
                }
                return convertView;
            }
        };

        ListView listView = (ListView) findViewById(R.id.country_picker_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the filtered shownCountries, not allCountries.
                JSONObject country = shownCountries.get(position);
                onSelectCountry(country.optString("name"), country.optString("code"));
            }
        });

        EditText search = (EditText) findViewById(R.id.country_picker_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so each keystroke rebuilds the shown list.
                search(s.toString());
            }
        });
    }

    /**
     * Keeps the countries whose name starts with the text, ignoring case.
     */
    private void search(String text) {
        // Example: typing " Ge" trims and lowers to "ge", which keeps Germany and Georgia but not
        // Algeria, since only the start of the name is compared. Empty text keeps every country.
        String prefix = text.trim().toLowerCase(Locale.ENGLISH);
        shownCountries.clear();
        for (JSONObject country : allCountries) {
            if (country.optString("name").toLowerCase(Locale.ENGLISH).startsWith(prefix)) {
                shownCountries.add(country);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the whole raw resource into memory and decodes it as UTF-8. On a read error it returns
     * an empty JSON array, so onCreate builds an empty list instead of failing.
     */
    private String readCountries() {
        InputStream in = getResources().openRawResource(R.raw.countries);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e("CountryActivity", "Cannot read countries: " + e.getMessage());
            return "[]";
        }
    }

    /**
     * Both values come from optString, so a missing field is sent as an empty string. The
     * broadcast reaches only receivers registered at this moment, and the screen then closes.
     */
    @Override
    public void onSelectCountry(String name, String code) {
        Intent intent = new Intent("selectedCountry");
        intent.putExtra("kCountry", name);
        intent.putExtra("kCountryCode", code);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }
}
