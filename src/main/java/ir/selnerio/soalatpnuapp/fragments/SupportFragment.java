/*
 * Shows the support ticket list fetched from the "AppV"/"getAppTickets" endpoint. Started from
 * onActivityCreated, loading runs two passes: a request with retry true, then, after that answer
 * is applied on the UI thread, a request with retry false. Each pass rebuilds tickets, categories
 * and a pinned subset. It hands the pinned subset to a new TicketAdapter and publishes the full
 * list through the static TicketAdapter.allTickets. Only the final pass cancels a notification.
 */
package ir.selnerio.soalatpnuapp.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ir.selnerio.soalatpnuapp.ApiClient;
import ir.selnerio.soalatpnuapp.AppConfig;
import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.R;

/**
 * Fragment that lists the app's support tickets.
 * Use the {@link SupportFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SupportFragment extends Fragment {

  private RecyclerView recyclerView;
  private RecyclerView.Adapter adapter;
  /**
   * Full list rebuilt on each load. Slot 0 always holds null ahead of the server's tickets.
   */
  ArrayList<Ticket> tickets = new ArrayList<>();
  /**
   * The first five entries of tickets, placeholder included, plus a trailing null when tickets
   * holds more than five.
   */
  ArrayList<Ticket> pinnedTickets = new ArrayList<>();
  /**
   * Stays null until a load reaches this point. Slot 0 is a prompt entry with id -1, followed by
   * the server's "cats" if present.
   */
  public ArrayList<Category> categories;

  private TicketCallback listener;

  public SupportFragment() {
  }

  /**
   * Creates a new instance of this fragment with an empty argument bundle.
   *
   * @param param1 unused.
   * @param param2 unused.
   * @return A new instance of fragment SupportFragment.
   */
  public static SupportFragment newInstance(String param1, String param2) {
    SupportFragment fragment = new SupportFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_support, container, false);

    // Defining RecycleView
    recyclerView = (RecyclerView) root.findViewById(R.id.my_recycler_view);
    // Starts with an adapter over an empty list, separate from the tickets field, so the view has
    // an adapter before any answer arrives. loadTickets replaces it.
    recyclerView.setHasFixedSize(true);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(layoutManager);
    ArrayList<Ticket> tickets = new ArrayList<>();
    adapter = new TicketAdapter(tickets, this);
    recyclerView.setAdapter(adapter);

    Answers.getInstance().logCustom(new CustomEvent("PageView").putCustomAttribute("Page", "Tickets"));
    return root;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * The retry flag is passed on to ApiClient.request. When it is true, a second load with false
   * follows once this one is applied, even if parsing failed.
   */
  public void loadTickets(final boolean retry) {
    new Thread(new Runnable() {
      @Override
      public void run() {

        final JSONObject data = new JSONObject();
        try {
          // The request body carries the selected course name and title from AppConfig under
          // "app_id" and "rand".
          data.put("app_id", AppConfig.selectedCourseName);
          data.put("rand", AppConfig.selectedCourseTitle);
        } catch (Exception e) {
          e.printStackTrace();
        }
        // A blocking call on the worker thread. If the fragment was detached meanwhile,
        // getActivity() is null and the answer is dropped.
        final String result = ApiClient.request(getActivity(), "AppV", "getAppTickets", data, retry);
        if (getActivity() == null)
          return;
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              JSONObject apiResult = new JSONObject(result);
              JSONArray jsonArray = apiResult.getJSONArray("result");

              // Each ticket needs "date", "title", "text" and "reply". One missing key throws and
              // skips the rest of this block, leaving tickets partly refilled and the previous
              // adapter in place.
              tickets.clear();
              tickets.add(null);
              for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String date = jsonObject.getString("date");
                String title = jsonObject.getString("title");
                String text = jsonObject.getString("text");
                String reply = jsonObject.getString("reply");
                Ticket t = new Ticket(title, date, text, reply);
                tickets.add(t);
              }

              // Load ticket categories
              categories = new ArrayList<>();
              categories.add(new Category(-1, "موضوع درخواست را انتخاب کنید."));
              if(apiResult.has("cats")) {
                JSONArray jCategories = apiResult.getJSONArray("cats");
                for (int i = 0; i < jCategories.length(); i++) {
                  JSONObject cat = jCategories.getJSONObject(i);
                  Category c = new Category(cat.getInt("id"), cat.getString("title"));
                  categories.add(c);
                }
              }

              pinnedTickets.clear();
              // With 3 server tickets, tickets has 4 entries: all 4 are pinned and no null is
              // added. With 7 server tickets, tickets has 8: the first 5 are pinned plus a
              // trailing null, 6 rows in all.
              for(int i = 0; i < 5; i++) {
                if(i < tickets.size())
                  pinnedTickets.add(tickets.get(i));
                else
                  break;
              }
              if(tickets.size() > pinnedTickets.size())
                pinnedTickets.add(null);
              // The adapter shows only pinnedTickets, while the full list is reachable through the
              // static allTickets.
              adapter = new TicketAdapter(pinnedTickets, SupportFragment.this);
              recyclerView.setAdapter(adapter);
              TicketAdapter.allTickets = tickets;
            } catch (Exception e) {
              e.printStackTrace();
            }

            // Runs after the try block, so a failed parse still leads to the second load.
            if(retry) {
              loadTickets(false);
            } else if (getActivity() != null) {
              NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
              // Runs only on the final, non-retry pass while the host is still there. It dismisses
              // the notification with id -2.
              manager.cancel(-2);
            }
          }
        });
      }
    }).start();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // onCreateView has already run by this point, so recyclerView is set before the first answer
    // arrives.
    loadTickets(true);
  }

  @Override
  public void onResume() {
    super.onResume();
    AppUtils.sendAnalyticsScreen("پشتیبانی");
  }

  @Override
  public void onPause() {
    super.onPause();
    // Hides the keyboard whenever the fragment pauses.
    View view = getActivity().getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  /**
   * Interaction callback; declares no methods.
   */
  public interface TicketCallback {
  }

  /**
   * A ticket topic. Id -1 marks the prompt entry at the head of categories.
   */
  public class Category {
    public int id;
    public String title;
    public Category(int id, String title) {
      this.id = id;
      this.title = title;
    }
  }
}
