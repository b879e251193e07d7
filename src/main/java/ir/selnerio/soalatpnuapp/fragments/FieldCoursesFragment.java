/*
 * Lists the courses of one field and opens a detail screen for the tapped course. newInstance
 * stores the field id, the name and the field's field_id value as arguments. onCreate reads them,
 * onCreateView shows the name and the field_id value in two text views, and onActivityCreated
 * starts loadCourses. loadCourses fetches the course list on a worker thread, keeps it in courses
 * and builds the rows on the UI thread. A tap replaces the main container with a
 * CourseDetailsFragment and records the change on the back stack.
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
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ir.selnerio.soalatpnuapp.ApiClient;
import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.R;

public class FieldCoursesFragment extends Fragment {

    /**
     * Set by the worker thread and read by UI-thread code; a tapped row position indexes into it
     * directly.
     */
    JSONArray courses;
    private String fieldId;
    private String fieldName;
    private String fieldRName;
    private FieldCoursesCallback callback;

    public FieldCoursesFragment() {
    }

    /**
     * Arguments go in a Bundle so they are restored when the fragment is recreated; the keys must
     * match those read back in onCreate(Bundle).
     */
    public static FieldCoursesFragment newInstance(String fieldId, String fieldName, String fieldRName) {
        FieldCoursesFragment fragment = new FieldCoursesFragment();
        Bundle args = new Bundle();
        args.putString("field_id", fieldId);
        args.putString("field_name", fieldName);
        args.putString("field_r_name", fieldRName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A call with RetryEnabled true ends by starting one more call with false, whether or not the
     * first succeeded. The false call does not chain again, so each load sends at most two
     * requests.
     */
    private void loadCourses(final boolean RetryEnabled) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject param = new JSONObject();
                    // fieldId was read from the arguments in onCreate and is sent as a string.
                    param.put("field_id", fieldId);
                    // Called on the worker thread; if the fragment has been detached by then, getActivity()
                    // can return null here.
                    String jsonStringData = ApiClient.request(getActivity(), "Exam", "getCourses", param, RetryEnabled);

                    JSONObject jsonObject = new JSONObject(jsonStringData);
                    String status = jsonObject.getString("status");
                    if (status.equals("success")) {
                        courses = jsonObject.getJSONArray("result");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The array is sized to the full result, so row i always matches
                                // courses entry i; a row whose parse fails stays null in the array
                                // instead of being removed.
                                String[] coursesArray = new String[courses.length()];

                                for (int i = 0; i < courses.length(); ++i) {
                                    try {
                                        JSONObject o = courses.getJSONObject(i);
                                        int id = o.getInt("id");
                                        // Example: a course titled Algebra with id 12 gives the
                                        // row "Algebra (12)".
                                        coursesArray[i] = o.getString("title") + " (" + id + ")";
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The rows are dropped if the view was destroyed while the request
                                // was pending.
                                if (getView() == null) {
                                    return;
                                }

                                ListView listView = (ListView) getActivity().findViewById(R.id.lst_field_courses);
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, coursesArray);
                                listView.setAdapter(adapter);
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int prize, long l) {
                                        try {
                                            // prize is the tapped row position; because
                                            // coursesArray keeps one slot per entry, it indexes
                                            // courses directly.
                                            JSONObject o = courses.getJSONObject(prize);
                                            // getString turns a numeric id into text to match the
                                            // String parameter of
                                            // CourseDetailsFragment.newInstance.
                                            String courseId = o.getString("id");
                                            String courseName = o.getString("title");

                                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                            transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
                                            // The fragment and its back-stack entry share a tag,
                                            // so Back returns to this course list.
                                            transaction.replace(R.id.main_container_frame, CourseDetailsFragment.newInstance(courseId, courseName), "CourseFragment").addToBackStack("CourseFragment");
                                            transaction.commit();
                                        } catch (JSONException e) {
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
                    loadCourses(false);
                }
            }
        });
        thread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_field, container, false);

        TextView actName = (TextView) view.findViewById(R.id.field_name);
        // onCreate runs before this, so fieldName and fieldRName already hold the values set by
        // newInstance.
        actName.setText(fieldName);

        TextView actId = (TextView) view.findViewById(R.id.field_id);
        actId.setText(fieldRName);

        Answers.getInstance().logCustom(new CustomEvent("PageView").putCustomAttribute("Page", "FieldCourses"));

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
            fieldId = getArguments().getString("field_id");
            fieldName = getArguments().getString("field_name");
            fieldRName = getArguments().getString("field_r_name");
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
        // Loading starts once the host activity exists, because the request and the UI update both
        // go through getActivity().
        loadCourses(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: fieldId "7" and fieldRName "x" give the fixed label followed by "7 (x)".
        AppUtils.sendAnalyticsScreen("دروس رشته: " + this.fieldId + " (" + this.fieldRName + ")");
    }

    public interface FieldCoursesCallback {
    }
}
