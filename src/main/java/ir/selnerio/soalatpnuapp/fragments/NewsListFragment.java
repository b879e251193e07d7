/*
 * Shows a list of news posts or, when the category argument is "EVENTS", a list of events. Items
 * are fetched through ApiClient on a background thread and drawn on the UI thread. Each load asks
 * for a cached response first, then chains one network load, and rebuilds the ListView adapter
 * each time from the "result" array. A toggle button reloads the list keeping only items whose
 * "imp" value is positive. Tapping a row swaps in a NewsDetailFragment on the back stack, and a
 * load that finds a positive id stores the highest one and cancels the notification with id -1.
 */
package ir.selnerio.soalatpnuapp.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ir.selnerio.soalatpnuapp.AppConfig;
import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.ApiClient;
import ir.selnerio.soalatpnuapp.R;

/**
 * category comes from the arguments set by newInstance and must be present by onCreateView, which
 * calls equals on it.
 */
public class NewsListFragment extends Fragment {
    private String category;

    private NewsListener listener;

    /**
     * Filter state that the button flips and passes into each loadNews chain.
     */
    private boolean importantOnly = false;

    /**
     * Row model built from one JSON entry; important is true when the entry's "imp" value is above
     * zero.
     */
    class NewsItem {
        Integer id;
        String title;
        String date;
        Boolean important;

        NewsItem(Integer id, String title, String date, Boolean important) {
            this.id = id;
            this.title = title;
            this.date = date;
            this.important = important;
        }
    }

    public NewsListFragment() {
    }

    /**
     * Stores only the category, under the key "param1" that onCreate reads back.
     */
    public static NewsListFragment newInstance(String category, String param2) {
        NewsListFragment fragment = new NewsListFragment();
        Bundle args = new Bundle();
        args.putString("param1", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            category = getArguments().getString("param1");
        }
    }

    /**
     * Assigned in onCreateView and read by the UI-thread callback in loadNews, which checks it for
     * null before use.
     */
    TextView noNewsView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_list, container, false);

        // In events mode the important-only button is hidden and the heading text changed, so the
        // filter can't be turned on there.
        if(category.equals("EVENTS")) {
            view.findViewById(R.id.btnImp).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.course_name)).setText("لیست رویدادها");
        }

        ((Button) view.findViewById(R.id.btnImp))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each click flips the filter and colours the text green while filtering
                        // and black otherwise. A fresh cache-first load then applies the filter.
                        importantOnly = !importantOnly;
                        ((Button) v).setTextColor(importantOnly ? 0xFF00FF00 : 0xFF000000);
                        loadNews(true, importantOnly);
                    }
                });

        noNewsView = (TextView) view.findViewById(R.id.no_news_found);

        // Yields the analytics attribute "NewsList" or "EventList".
        String pageName = "News";
        if(category.equals("EVENTS"))
            pageName = "Event";

        Answers.getInstance().logCustom(
                new CustomEvent("PageView").putCustomAttribute("Page", String.format("%sList", pageName)));

        return view;
    }

    public interface NewsListener {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // The first load in this lifecycle step always starts unfiltered, so a filter flag left
        // from an earlier toggle is cleared to match the rebuilt button.
        importantOnly = false;
        loadNews(true, false);
    }

    /**
     * Holds the raw, unfiltered array from the most recent parsed response, overwritten by each
     * load.
     */
    JSONArray items;

    /**
     * Runs the request off the main thread and hands the response to the UI thread. fromCacheFirst
     * is forwarded to ApiClient.request, and when true it makes the callback start a follow-up
     * network load with the same filter.
     */
    private void loadNews(final boolean fromCacheFirst, final boolean importantsOnly) {
        final NewsListFragment fragment = this;

        new Thread(new Runnable() {
            @Override
            public void run() {

                JSONObject params = new JSONObject();
                try {
                    params.put("app_id", AppConfig.selectedCourseName);
                    params.put("app_rand", AppConfig.selectedCourseTitle);
                } catch (JSONException e) {
                }

                // Events and news use different methods of the "Blog" service but the same
                // response layout.
                String method = category.equals("EVENTS") ? "getEventsTitles" : "getBlogPostTitles";

                final String response = ApiClient.request(fragment.getActivity(),
                        "Blog",
                        method,
                        params,
                        fromCacheFirst);

                // The fragment may have been detached while the request ran, and without this
                // check getActivity would be null on the next line.
                if (getActivity() == null) return;

                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject parsedResponse;
                            parsedResponse = new JSONObject(response);

                            // A response that is not JSON or lacks "result" throws here and skips
                            // every list update; the exception is printed below.
                            items = parsedResponse.getJSONArray("result");

                            List<NewsItem> listItems = new ArrayList<NewsItem>();

                            int lastReadNewsId = -1;

                            // The filter only decides which items enter listItems, and every item
                            // still counts toward lastReadNewsId. For ids 5, 12 and 9 with only 9
                            // important, the filtered list holds one row but lastReadNewsId
                            // becomes 12.
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject newsItem = items.getJSONObject(i);
                                int id = newsItem.getInt("id");
                                String newsTitle = newsItem.getString("title");
                                String newsDate = newsItem.getString("datetime");
                                int important = newsItem.getInt("imp");
                                //Filter important news if requested
                                if (!importantsOnly || (importantsOnly && important > 0))
                                    listItems.add(new NewsItem(id, newsTitle, newsDate, important > 0));
                                if (id > lastReadNewsId)
                                    lastReadNewsId = id;
                            }

                            // Emptiness is judged on the unfiltered array, so a filter that hides
                            // every item leaves an empty list without the no-news message.
                            if (noNewsView != null) {
                                if (items.length() == 0)
                                    noNewsView.setVisibility(View.VISIBLE);
                                else
                                    noNewsView.setVisibility(View.GONE);
                            }

                            // Checked again because the fragment can detach between posting this
                            // callback and its run.
                            if (getActivity() == null) return;

                            ListView lst = (ListView) getActivity().findViewById(R.id.lst_news);

                            // A new adapter is set on every load, so the network response replaces
                            // the cached list as a whole.
                            lst.setAdapter(
                                    new ArrayAdapter<NewsItem>(getContext(), R.layout.news_list_item, listItems) {
                                        @Override
                                        public View getView(int position, View convertView, ViewGroup parent) {
                                            NewsItem item = getItem(position);
                                            // Reuses a recycled row view when one is offered. The
                                            // background is set on every call so that a recycled
                                            // important row doesn't keep its green colour.
                                            if (convertView == null) {
                                                convertView = LayoutInflater.from(getContext()).inflate(R.layout.news_list_item, null);
                                            }
                                            convertView.setBackgroundColor(item.important ? 0xFF00FF00 : 0xFFFFFFFF);
                                            TextView date = (TextView) convertView.findViewById(R.id.news_item_date);
                                            TextView title = (TextView) convertView.findViewById(R.id.news_item_text);

                                            title.setText(item.title);
                                            date.setText(item.date);
                                            return convertView;
                                        }
                                    });

                            // The listener is reinstalled on each load and reads the tapped row's
                            // NewsItem from the current adapter.
                            lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    final NewsItem item = (NewsItem) parent.getItemAtPosition(position);

                                    FragmentTransaction fragmentTransaction =
                                            getActivity().getSupportFragmentManager().beginTransaction();

                                    // Apply the Custom Animation
                                    fragmentTransaction.setCustomAnimations(
                                            R.anim.zoom_in,  // enter
                                            R.anim.zoom_out,  // exit
                                            R.anim.zoom_in,   // popEnter
                                            R.anim.zoom_out  // popExit
                                    );

                                    // Replaces the main container with the detail view for the
                                    // tapped id, title and category. The back-stack entry lets
                                    // Back return to this list, with the zoom animations reversed.
                                    fragmentTransaction.replace(
                                            R.id.main_container_frame,
                                            NewsDetailFragment.newInstance(
                                                    item.id.toString(),
                                                    item.title,
                                                    category), "newsDetailsFragment")
                                            .addToBackStack("newsDetailsFragment");

                                    // Commit changes
                                    fragmentTransaction.commit();

                                }
                            });

                            // Only a positive highest id is stored, as a string under
                            // last_event_id or last_news_id depending on category. An empty result
                            // leaves the stored value untouched.
                            if (lastReadNewsId > 0) {
                                AppConfig.activeDatabase.putValue(category.equals("EVENTS") ? "last_event_id" : "last_news_id", Integer.toString(lastReadNewsId));
                                ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(-1);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Runs even when parsing failed, so a cache-first load is always followed
                        // by one network load. That second call passes false, which ends the chain
                        // after two loads, dismissing the notification while the host is there.
                        if (fromCacheFirst)
                            loadNews(false, importantsOnly);
                        else if (getActivity() != null)
                            ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(-1);
                    }
                });

            }
        }).start();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the screen name on every resume, including returns from the detail view.
        AppUtils.sendAnalyticsScreen("چارت درسی و منابع و لیست اخبار");
    }
}
