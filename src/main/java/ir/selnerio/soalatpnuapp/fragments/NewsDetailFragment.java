/*
 * Shows one news post or event. The arguments give an id, an extra label and a type flag, and
 * building the view logs a page-view event. Once the activity exists, the body WebView gets a
 * loading heading while a background thread asks the "Blog" API for the entry. The "EVENTS" type
 * picks event wording and the getEventDetails call; any other value picks news and getBlogPost. A
 * "success" reply fills the title and HTML body on the UI thread, other statuses leave the loading
 * heading in place, and exceptions put up the error heading.
 */
package ir.selnerio.soalatpnuapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import ir.selnerio.soalatpnuapp.ApiClient;
import ir.selnerio.soalatpnuapp.AppConfig;
import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.R;

import org.json.JSONObject;

/**
 * Fragment for a single news or event entry. Its arguments are read in onCreate(Bundle), its view is
 * built in onCreateView(LayoutInflater, …), and it loads content after onActivityCreated(Bundle).
 */
public class NewsDetailFragment extends Fragment

{

    private String newsId;
    private String extraParam;
    private String eventType;

    private NewsDetailListener listener;

    public NewsDetailFragment() {
    }


    /**
     * Packs the three values under the keys that onCreate(Bundle) reads back; param3 must be
     * "EVENTS" for an event, and any other non-null value is treated as news.
     */
    public static NewsDetailFragment newInstance(String param1, String param2, String param3) {
        NewsDetailFragment fragment = new NewsDetailFragment();
        Bundle args = new Bundle();
        args.putString("news_id", param1);
        args.putString("param2", param2);
        args.putString("event", param3);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_details, container, false);

        // eventType comes from the arguments read in onCreate(Bundle). If the "event" argument is
        // missing, this equals() call throws.
        String analyticsCategory = (eventType.equals("EVENTS")) ? "Event" : "News";
        // The Page attribute is either "EventDetail" or "NewsDetail".
        Answers.getInstance().logCustom(new CustomEvent("PageView").putCustomAttribute("Page", String.format("%sDetail", analyticsCategory)));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragment arguments are kept when the fragment is re-created, so these fields are rebuilt
        // from them rather than from savedInstanceState.
        if (getArguments() != null) {
            newsId = getArguments().getString("news_id");
            extraParam = getArguments().getString("param2");
            eventType = getArguments().getString("event");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The transparent background lets the layout behind the WebView show through while the
        // loading heading is displayed.
        if (getView() != null) {
            WebView newsText = (WebView) getView().findViewById(R.id.news_text);
            newsText.setBackgroundColor(Color.TRANSPARENT);
            newsText.loadData("<h2 style='direction:rtl; text-align:center'>در حال بارگزاری...</h2>", "text/html; charset=UTF-8", null);
        }
        // The fetch starts on every call of onActivityCreated, so a re-created fragment requests
        // the entry again.
        loadNewsDetails();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name joins the news id and the second argument as they were read in onCreate.
        AppUtils.sendAnalyticsScreen("جزئیات خبر " + newsId + ": " + extraParam);
    }

    private void loadNewsDetails() {
        // The activity is captured before the thread starts. A failed load, or a fragment detached
        // at this point, is logged, and the placeholder gives way to an error note while the view is
        // there.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject request = new JSONObject();
                    request.put("id", newsId);
                    request.put("app_id", AppConfig.selectedCourseName);
                    request.put("app_rand", AppConfig.selectedCourseTitle);
                    // Same type test as in onCreateView: "EVENTS" selects the event call, and
                    // anything else selects the blog post call.
                    String method = (eventType.equals("EVENTS")) ? "getEventDetails" : "getBlogPost";
                    String response = ApiClient.request(activity, "Blog", method, request);
                    JSONObject responseJSON = new JSONObject(response);
                    // A status other than "success" ends the thread without touching the views, so
                    // the loading heading stays on screen.
                    if (responseJSON.getString("status").equals("success")) {
                        final JSONObject result = responseJSON.getJSONObject("result");
                        // Views are looked up through the captured activity rather than getView(),
                        // and any exception while filling them is caught and dropped.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {

                                    ((TextView) activity.findViewById(R.id.news_title)).setText(result.getString("title"));
                                    ((WebView)activity.findViewById(R.id.news_text)).loadData("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"><style>body{direction:rtl}img{max-width:100%;}</style>" + result.getString("text"), "text/html; charset=UTF-8", null);
                                } catch (Exception ex) {

                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The error heading goes only to the body WebView; the title view is left as
                    // it was.
                    if (activity != null) activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() != null)
                                ((WebView) getView().findViewById(R.id.news_text)).loadData("<h2 style='direction:rtl; text-align:center'>خطا در دریافت اطلاعات</h2>", "text/html; charset=UTF-8", null);
                        }
                    });
                }
            }
        }).start();
    }

    public interface NewsDetailListener {

    }
}
