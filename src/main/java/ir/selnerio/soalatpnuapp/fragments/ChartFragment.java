/*
 * Lists study charts and resources stored as a JSON array under the "charts" key, one row per
 * entry showing its name. Tapping a row opens its URL through an ACTION_VIEW intent and logs a
 * content-view event. Every view creation logs a page-view event, and every resume sends an
 * analytics screen name. A missing key or an unparsable entry shortens the list, or leaves it out,
 * instead of failing the screen.
 */
package ir.selnerio.soalatpnuapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ir.selnerio.soalatpnuapp.AppConfig;
import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartFragment extends Fragment {

    private ChartListener listener;

    public static ChartFragment newInstance(String param1, String param2) {
        ChartFragment fragment = new ChartFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chart, container, false);

        String charts_json_str = AppConfig.activeDatabase.getValue("charts");
        // A missing key is treated as an empty array, which yields an empty list.
        String charts_json = charts_json_str == null ? "[]" : charts_json_str;
        // The local class exists only to pair a name with a URL; ArrayAdapter renders each row
        // through toString, so the row shows the name.
        class ChartItem {

            public ChartItem(String name, String url) {
                this.name = name;
                this.url = url;
            }

            public String name, url;
            @Override
            public String toString() {
                return this.name;
            }
        }
        ChartItem[] arr = null;
        try {
            JSONArray jsonArr = new JSONArray(charts_json);
            arr = new ChartItem[jsonArr.length()];
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                // getString throws if "name" or "url" is absent or null. The entry then goes to
                // the catch block with the slots after it still null.
                arr[i] = new ChartItem(jsonObj.getString("name"), jsonObj.getString("url"));
            }
        } catch (JSONException exp) {
            // On a parse error arr is either null, when the text is not a JSON array, or partly
            // filled; a partly filled array is cut to the entries filled before the failing one,
            // so no null slot reaches the adapter.
            if (arr == null)
                return v;
            arr = java.util.Arrays.copyOf(arr, java.util.Arrays.asList(arr).indexOf(null));
            // Reached when already the first entry failed.
            if (arr.length == 0)
                return v;
        }

        ListView listView = (ListView) v.findViewById(R.id.lst_chart);
        // The adapter wraps arr, so positions passed to the click handler index the same entries.
        final ArrayAdapter<ChartItem> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, arr);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChartItem item = adapter.getItem(position);
                // The URL is handed to whatever app handles ACTION_VIEW for it, usually a browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.url));
                startActivity(browserIntent);
                com.crashlytics.android.answers.Answers.getInstance().logContentView(
                        new com.crashlytics.android.answers.ContentViewEvent()
                                .putContentType("ChartPage")
                                .putContentName(item.name));
            }
        });

        // This runs on each view creation, so returning from the back stack logs another page
        // view.
        com.crashlytics.android.answers.Answers.getInstance().logCustom(
                new com.crashlytics.android.answers.CustomEvent("PageView")
                        .putCustomAttribute("Page", "Chart"));

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, unlike the page-view event above, which fires once per view
        // creation.
        AppUtils.sendAnalyticsScreen("جارت درسی و منابع");
    }

    public interface ChartListener {
    }
}
