/*
 * Runs a text search against the exam API and turns the answer into a clickable list of fields and
 * courses. A query can come from the search button, from any editor action, or two seconds after
 * the last key press. Each of these calls search, which sends the request on a new thread and
 * builds the list back on the UI thread. The lastSearch counter and the results field are shared
 * by that work and by the list's click listener, which reads the raw JSON by position to open a
 * field or course screen. A browse button offers a two-choice dialog that opens the faculties
 * screen instead.
 */
package ir.selnerio.soalatpnuapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.SearchEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ir.selnerio.soalatpnuapp.ApiClient;
import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.R;

/**
 * Fragment for searching fields and courses and opening the chosen result.
 * Use the {@link SearchFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SearchFragment extends Fragment {
  private SearchCallback listener;
  /**
   * Created when the fragment is constructed. Key presses post delayed searches to it, and onKey
   * clears everything queued on it first, so only the newest delayed search is left waiting.
   */
  Handler handler = new Handler();
  /**
   * Raw "result" array behind the list now on screen. Its positions match the adapter's rows one
   * to one, and the click listener relies on that.
   */
  private JSONArray results;
  /**
   * Incremented by each call to search. A response is applied only while the id it captured still
   * equals this value.
   */
  private int lastSearch;

  public SearchFragment() {
  }

  /**
   * Creates a new instance of this fragment with an empty argument bundle.
   *
   * @param param1 unused.
   * @param param2 unused.
   * @return A new instance of fragment SearchFragment.
   */
  public static SearchFragment newInstance(String param1, String param2) {
    SearchFragment fragment = new SearchFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The delayed flag only controls the keyboard. Explicit submits hide it, while the typing
   * debounce leaves it open. Returns at once when the fragment has no activity.
   */
  private void search( final String query, final boolean delayed) {
    if(getActivity() == null)
      return;

    // Only the latest search started is shown, whichever answer comes last.
    final int searchId = ++lastSearch;
    // The focused view supplies the window token that hideSoftInputFromWindow needs; with no
    // focused view nothing is hidden.
    View view = getActivity().getCurrentFocus();
    if (!delayed && view != null) {
      InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // The network call runs on this background thread. Any failure in the request or the JSON
    // parsing is printed and leaves the list as it was.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          JSONObject data = new JSONObject();
          data.put("query", query);
          String apiResult = ApiClient.request(getActivity(), "Exam", "doSearch", data);
          final JSONObject jsonResult = new JSONObject(apiResult);
          // A status other than "success" ends the search silently, with the old list and notes
          // still shown.
          if(jsonResult.getString("status").equals("success")) {
            // The raw array is kept in a field so the click listener can read "field_id" later.
            // That key is not copied into SearchResult. The field is set on the UI thread with the
            // list it belongs to, so the list's clicks read the data it shows.
            final JSONArray results = jsonResult.getJSONArray("result");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // An item that fails to parse is shown as an empty row, so the positions still
                  // match results.
                  final SearchResult[] searchResults = new SearchResult[results.length()];
                  // Each item needs "id", "name" and "type". The type "field" or "course" is
                  // replaced by a display label, and any other type becomes an empty string.
                  for(int i = 0; i < results.length(); i++) {
                    try {
                      JSONObject resultItem = results.getJSONObject(i);
                      String resultId = resultItem.getString("id");
                      String resultName = resultItem.getString("name");
                      String resultType = resultItem.getString("type");
                      if (resultType.equals("field"))
                        resultType = "رشته";
                      else if (resultType.equals("course"))
                        resultType = "درس";
                      else
                        resultType = "";
                      searchResults[i] = new SearchResult(resultId, resultName, resultType);
                    }
                    catch(Exception ex) {
                      ex.printStackTrace();
                      searchResults[i] = new SearchResult("", "", "");
                    }
                  }
                  // By the time the response arrives, the view may have been destroyed, or a
                  // later search started.
                  if(getView() == null || searchId != lastSearch)
                    return;
                  SearchFragment.this.results = results;
                  View notes = getView().findViewById(R.id.search_notes_holder);
                  // The notes panel filled in onCreateView is hidden once any successful search
                  // answers, even one with no results.
                  notes.setVisibility(View.GONE);
                  ListView list = (ListView) getView().findViewById(R.id.lst_search_results);
                  // An empty array gets a single red, centred message row. No click listener is
                  // set here, so one from an earlier search may stay. Because results is now
                  // empty, getJSONObject(0) then throws JSONException and the click does nothing.
                  if(results.length() == 0) {
                    list.setAdapter(
                        new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1,
                                new String[]{"چیزی یافت نشد، نام و کد درس را مجدد بررسی کنید، اگر باز هم موجود نبود، از قسمت پشتیبانی، نام درس، کد درس و رشته را ارسال کنید تا برایتان قرار دهیم."}) {
                          @Override
                          public View getView(int position, View convertView, ViewGroup parent) {
                              // Rows are recycled: convertView is reused when given, otherwise the
                              // row is inflated without a parent. The gravity, text and colour are
                              // set again on every call.
                              View container = convertView;
                              if(convertView == null) {
                                  LayoutInflater inflater = LayoutInflater.from(getContext());
                                  container = inflater.inflate(android.R.layout.simple_list_item_1, null);
                              }
                              TextView text = (TextView) container.findViewById(android.R.id.text1);
                              text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                              text.setText(getItem(position));
                              text.setTextColor(Color.RED);
                              return container;
                          }
                        }
                    );
                      // In this branch the length is 0, so HasResults is always "No".
                      SearchEvent event = new SearchEvent().putQuery(query).putCustomAttribute("HasResults", results.length() > 0 ? "Yes" : "No");
                      Answers.getInstance().logSearch(event);
                  }
                  else {
                    // Each row shows the id, name and type label of the SearchResult built above,
                    // at the same position.
                    list.setAdapter(new ArrayAdapter<SearchResult>(getContext(), R.layout.search_result_item, searchResults) {
                      @Override
                      public View getView(int position, View convertView, ViewGroup parent) {
                        View container = convertView;
                        if(convertView == null) {
                          LayoutInflater inflater = LayoutInflater.from(getContext());
                          container = inflater.inflate(R.layout.search_result_item, null);
                        }
                        SearchResult searchResult = getItem(position);
                        TextView txtResult = (TextView) container.findViewById(R.id.result_id);
                        txtResult.setText(searchResult.id);
                        txtResult = (TextView) container.findViewById(R.id.result_name);
                        txtResult.setText(searchResult.name);
                        txtResult = (TextView) container.findViewById(R.id.result_type);
                        txtResult.setText(searchResult.type);
                        return container;
                      }
                    });

                    // An item of type "field" opens FieldCoursesFragment with its id, name and
                    // field_id. Every other type, unknown ones included, opens
                    // CourseDetailsFragment. An item missing any of the four keys, even a course
                    // without "field_id", throws JSONException and the click is ignored.
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                      @Override
                      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                        try {
                          JSONObject resultItem = SearchFragment.this.results.getJSONObject(i);
                          String resultId = resultItem.getString("id");
                          String resultName = resultItem.getString("name");
                          String resultType = resultItem.getString("type");
                          String resultFieldId = resultItem.getString("field_id");
                          if(resultType.equals("field")) {
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
                            // Replacing the container and adding the change to the back stack lets
                            // Back return to this search screen. The same zoom animations serve
                            // enter, exit and pop.
                            transaction.replace(R.id.main_container_frame, FieldCoursesFragment.newInstance(resultId, resultName, resultFieldId), "fieldFragment").addToBackStack("fieldFragment");
                            transaction.commit();
                          } else {
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
                            transaction.replace(R.id.main_container_frame, CourseDetailsFragment.newInstance(resultId, resultName), "courseFragment").addToBackStack("courseFragment");
                            transaction.commit();
                          }
                        }
                        catch (JSONException e) { }
                      }
                    });
                      // Here the length is above 0, so HasResults is always "Yes".
                      SearchEvent event = new SearchEvent().putQuery(query).putCustomAttribute("HasResults", results.length() > 0 ? "Yes" : "No");
                      Answers.getInstance().logSearch(event);
                  }
                }
            });
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * Path for explicit submits: the search is not delayed, so the keyboard is hidden.
   */
  private void submitSearch(String query) {
    search(query, false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View root = inflater.inflate(R.layout.fragment_search, container, false);

    // Reads the current text at click time and submits it, empty text included.
    root.findViewById(R.id.btn_do_search).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String query = ((EditText)root.findViewById(R.id.txt_search_query)).getText().toString();
        submitSearch(query);
      }
    });

    // Only empties the input. The shown list and any pending delayed search are left as they are.
    root.findViewById(R.id.clear_search_input).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ((EditText)root.findViewById(R.id.txt_search_query)).setText("");
      }
    });

    ((EditText)root.findViewById(R.id.txt_search_query)).setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int event, KeyEvent keyEvent) {
        // Every key event, down and up alike, cancels the pending search and schedules a new one
        // 2000 ms later. A search therefore runs only after two seconds without key events, using
        // the text at that moment.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            String query = ((EditText)root.findViewById(R.id.txt_search_query)).getText().toString();
            search(query, true);
          }
        },2000);
        // Returning false leaves the key for the EditText to handle as usual.
        return false;
      }
    });
    ((EditText)root.findViewById(R.id.txt_search_query)).setImeActionLabel("Search", EditorInfo.IME_ACTION_SEARCH);
    ((EditText)root.findViewById(R.id.txt_search_query)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Any editor action submits, not only the search action. A delayed search queued by
        // earlier keys is not cancelled, so it can run again later with a higher id, and its
        // answer then replaces this one.
        String query = ((EditText)root.findViewById(R.id.txt_search_query)).getText().toString();
        submitSearch(query);
        // Returning true marks the editor action as handled.
        return true;
      }
    });

    root.findViewById(R.id.btn_browse).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // the second item of the list was chosen
            boolean isArchive = which == 1;
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
            transaction.replace(R.id.main_container_frame, FacultiesFragment.newInstance(isArchive, ""), "facultiesFragment").addToBackStack("facultiesFragment");
            transaction.commit();
          }
        };
        // The order of modes fixes the which value the listener gets: 0 for the first entry, 1 for
        // the second.
        AlertDialog.Builder builder = new AlertDialog.Builder(SearchFragment.this.getActivity());
        String[] modes = {"کارشناسی", "کارشناسی ارشد"};
        builder.setTitle("انتخاب مقطع").setItems(modes, dialogClickListener).show();
      }
    });
    // Notes stored under the "SEARCH" key fill the holder that the first successful search later
    // hides.
    LinearLayout notesHolder = (LinearLayout) root.findViewById(R.id.search_notes_holder);
    AppUtils.loadNotes(getContext(), notesHolder, "SEARCH");

    // Logged each time the view is created, so returning from the back stack logs another page
    // view.
    Answers.getInstance().logCustom(new CustomEvent("PageView").putCustomAttribute("Page", "Search"));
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

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    AppUtils.sendAnalyticsScreen("جستجو و دریافت نمونه سوالات");
  }

  @Override
  public void onPause() {
    super.onPause();
    // Hides the keyboard whenever the fragment pauses, such as when a result screen replaces it.
    View view = getActivity().getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  /**
   * Interaction callback; declares no methods.
   */
  public interface SearchCallback {
  }

  /**
   * Holds only the strings one row shows. The constructor overwrites all three field initialisers.
   */
  class SearchResult {
    public SearchResult(String id, String name, String type) {
      this.id = id;
      this.name = name;
      this.type = type;
    }
    String id = "";
    String name = "";
    String type = "";
  }
}
