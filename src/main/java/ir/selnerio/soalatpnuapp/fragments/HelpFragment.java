/*
 * Shows help text fetched from the server inside a WebView. onCreateView inflates the layout and
 * keeps the WebView in a field. onActivityCreated then requests the HTML on a worker thread, puts
 * a right-to-left style in front of it and loads the page on the UI thread. The webView field
 * carries the view from the first step to the second.
 */
package ir.selnerio.soalatpnuapp.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import org.json.JSONObject;

import ir.selnerio.soalatpnuapp.ApiClient;
import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.R;

public class HelpFragment extends Fragment {

    private HelpCallback callback;
    private WebView webView;

    public HelpFragment() {
    }

    /**
     * Both parameters are ignored, and the fragment gets an empty argument bundle.
     */
    public static HelpFragment newInstance(String param1, String param2) {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        webView = (WebView) view.findViewById(R.id.webview);

        // The transparent background lets the layout's own background show behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT);

        Answers.getInstance().logCustom(new CustomEvent("PageView").putCustomAttribute("Page", "Help"));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This style block goes in front of the fetched HTML and sets right-to-left
                // direction for the whole page.
                String style = "<style>html{direction:rtl;}</style>";
                // getActivity() is passed before any null check, and if the request returns null, the string
                // "null" is added to the page.
                final String html = style + ApiClient.request(getActivity(), "AppV", "requestApplicationHelp", new JSONObject());

                // If the fragment was detached while the request ran, the fetched page is dropped.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With the asset base URL, relative links in the HTML resolve against
                            // the app's asset folder.
                            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.sendAnalyticsScreen("راهنما و درباره ما");
    }

    public interface HelpCallback {
    }
}
