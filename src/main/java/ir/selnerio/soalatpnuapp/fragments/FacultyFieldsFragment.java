/*
 * Shows the fields of one faculty at one grade level and opens a course list for the tapped field.
 * newInstance stores the faculty id and grade flag as arguments, onCreate reads them back, and
 * onActivityCreated starts loadFields. loadFields requests the field list on a worker thread and
 * hands the parsed rows to the UI thread. The fields array and the per-row list built from it are
 * shared by that hand-off and the click listener. A tap replaces the main container with a
 * FieldCoursesFragment for that field and records the change on the back stack.
 */
package ir.selnerio.soalatpnuapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ir.selnerio.soalatpnuapp.ApiClient;
import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.R;

public class FacultyFieldsFragment extends Fragment {

    /**
     * Null until the first response with a success status; holds the raw entries whose titles
     * become list rows.
     */
    JSONArray fields;
    private Integer facultyId;
    private Boolean isMsc;
    private FacultyFieldsCallback callback;

    public FacultyFieldsFragment() {
    }


    /**
     * The keys here must match those read in onCreate, and a null facultyId or isMSC would throw
     * when unboxed by putInt or putBoolean.
     */
    public static FacultyFieldsFragment newInstance(Integer facultyId, Boolean isMSC) {
        FacultyFieldsFragment fragment = new FacultyFieldsFragment();
        Bundle args = new Bundle();
        args.putInt("fac_id", facultyId);
        args.putBoolean("isMSC", isMSC);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * RetryEnabled is passed to ApiClient.request and also controls chaining. A call with true
     * ends by starting a second call with false, whether or not the first one got a success
     * status. That second call does not chain again, so one load issues at most two requests.
     */
    private void loadFields(final boolean RetryEnabled) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject param = new JSONObject();
                    // Both branches send the same fac_id; only the grade string differs with
                    // isMsc.
                    if (isMsc) {
                        param.put("grade", "کارشناسی ارشد");
                        param.put("fac_id", facultyId);
                    } else {
                        param.put("grade", "کارشناسی");
                        param.put("fac_id", facultyId);
                    }
                    // The request blocks, so it runs off the main thread; any exception from here
                    // through the parsing reaches the outer catch, which only prints a trace.
                    String jsonStringData = ApiClient.request(getActivity(), "Exam", "getAllFields", param, RetryEnabled);
                    JSONObject jsonObject = new JSONObject(jsonStringData);
                    String status = jsonObject.getString("status");
                    // Any other status leaves fields and the list as they were.
                    if (status.equals("success")) {
                        // Stored for the rows built on the UI thread; the click listener reads
                        // the entries those rows were built from.
                        fields = jsonObject.getJSONArray("result");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A list is used instead of an array, so a row that fails to parse
                                // is dropped. Its entry is dropped from shown too, so a tapped
                                // position still finds the row's own entry.
                                List<String> fieldsArray = new ArrayList<>();
                                final List<JSONObject> shown = new ArrayList<>();

                                for (int i = 0; i < fields.length(); ++i) {
                                    try {
                                        JSONObject o = fields.getJSONObject(i);
                                        // The value is unused, but getInt throws when id is
                                        // missing or not numeric, so such an entry is skipped just
                                        // like one without a title.
                                        int id = o.getInt("id");
                                        fieldsArray.add(o.getString("title"));
                                        shown.add(o);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The view can be gone by the time this runs, for instance if the
                                // fragment left the screen while the request was pending; the rows
                                // are then discarded.
                                if (getView() == null) {
                                    return;
                                }

                                ListView listView = (ListView) getView().findViewById(R.id.lst_fields);
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, fieldsArray);
                                listView.setAdapter(adapter);
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                        try {
                                            // Example: if entry 1 of three fails to parse, shown
                                            // holds entries 0 and 2, so tapping position 1 gets
                                            // entry 2.
                                            JSONObject o = shown.get(position);
                                            String fieldId = o.getString("id");
                                            String fieldName = o.getString("title");
                                            // getString returns a numeric id as text, so the id
                                            // travels on as a string; field_id is a separate value
                                            // that the next screen displays.
                                            String fieldRName = o.getString("field_id");

                                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                            transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
                                            // The same tag names the fragment and the back-stack
                                            // entry, so Back returns to this list.
                                            transaction.replace(R.id.main_container_frame, FieldCoursesFragment.newInstance(fieldId, fieldName,fieldRName), "fieldFragment").addToBackStack("fieldFragment");
                                            transaction.commit();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (RetryEnabled) {
                    loadFields(false);
                }
            }
        });
        thread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fields, container, false);
        // This runs after onCreate, so isMsc and facultyId have already been read from the
        // arguments.
        Answers.getInstance().logCustom(new CustomEvent("PageView").putCustomAttribute("Page", "FacultieFields")
                .putCustomAttribute("Grade", (isMsc ? "ارشد" : "کارشناسی"))
                .putCustomAttribute("FacultyId", String.format("Faculty %d", facultyId)));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            facultyId = getArguments().getInt("fac_id");
            isMsc = getArguments().getBoolean("isMSC");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading waits until the activity exists because both the request and the hand-off to the
        // UI thread use getActivity(); each time this method runs, a new load starts.
        loadFields(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ternary covers only the choice of label: for MSc only the fixed label is sent, while
        // for bachelor the faculty id is appended, so facultyId 5 gives the bachelor label ending
        // in ": 5".
        AppUtils.sendAnalyticsScreen((isMsc ? "دروس کارشناسی ارشد" : "دروس کارشناسی دانشکده: " + this.facultyId));
    }

    public interface FacultyFieldsCallback {
    }
}
