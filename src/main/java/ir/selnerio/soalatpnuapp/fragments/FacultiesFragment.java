/*
 * Shows the faculties fetched from the API and opens a FacultyFieldsFragment for the one tapped.
 * loadFaculties runs the request on a background thread and keeps the result array in a field. On
 * the UI thread it then builds the names and a parallel list of entries, so a tapped position maps
 * to its entry. The isMSC flag given to newInstance is read in onCreate and passed on to the next
 * fragment. Loading starts in onActivityCreated.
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

import ir.selnerio.soalatpnuapp.ApiClient;
import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacultiesFragment extends Fragment {

    private FacultyCallback listener;
    /**
     * Set from the isMSC argument in onCreate; stays false when no arguments were set.
     */
    private boolean isMsc = false;
    /**
     * Result array of the latest successful request. It is written on the background thread and
     * read by the UI runnable that thread posts.
     */
    private JSONArray faculties = null;

    /**
     * Only isMSC goes into the arguments bundle; putBoolean unboxes it.
     */
    public static FacultiesFragment newInstance(Boolean isMSC, String test) {
        FacultiesFragment fragment = new FacultiesFragment();
        Bundle args = new Bundle();
        args.putBoolean("isMSC", isMSC);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Requests all faculties with an empty parameter object. With refresh true, the thread calls
     * this method once more with false after finishing, even on failure, so there are at most two
     * loads, and each successful one replaces the list. A status other than success, or any
     * exception, leaves the list as it was.
     */
    private void loadFaculties(final boolean refresh) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject m1 = new JSONObject();
                    String str = ApiClient.request(getActivity(), "Exam", "getAllFaculties", m1, refresh);
                    JSONObject jObj = new JSONObject(str);

                    if (jObj.getString("status").equals("success")) {

                        faculties = jObj.getJSONArray("result");

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                List<String> ll = new ArrayList<>();
                                // An entry that fails to parse is left out of the displayed names,
                                // and out of shown, which the tapped position indexes.
                                final List<JSONObject> shown = new ArrayList<>();
                                for (int i = 0; i < faculties.length(); i++) {
                                   try {
                                       JSONObject jo = faculties.getJSONObject(i);
                                       // id is read only as a test: an entry without an integer id
                                       // throws here and is skipped, so every entry in shown can
                                       // be read again on tap.
                                       int id = jo.getInt("id");
                                       String name = jo.getString("name");
                                       ll.add(name);
                                       shown.add(jo);
                                   } catch (Exception e) {
                                       e.printStackTrace();
                                   }
                                }

                                // The names are built before this check, so if the view was
                                // destroyed in the meantime they are simply discarded.
                                if (getView() == null)
                                    return;

                                ListView lst = (ListView) getView().findViewById(R.id.lst_facutlies);
                                // ll and shown grow together, so row 3 is the fourth entry that
                                // parsed, even when an earlier entry was skipped.
                                lst.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, ll));
                                lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        try {
                                            // The tapped position indexes the displayed entries
                                            // to get the id passed on.
                                            JSONObject jo = shown.get(position);
                                            // For a shown entry these reads repeat ones that
                                            // already succeeded when it was added, which is all
                                            // the empty catch below has to cover.
                                            int idd = jo.getInt("id");
                                            String names = jo.getString("name");

                                            // Replaces the main container with the fields fragment
                                            // for this id and degree flag, using zoom animations
                                            // in both directions. The change goes on the back
                                            // stack under fieldsFragment, so Back returns to this
                                            // list.
                                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

                                            fragmentTransaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
                                            fragmentTransaction.replace(R.id.main_container_frame,
                                                    FacultyFieldsFragment.newInstance(idd, isMsc), "fieldsFragment");

                                            fragmentTransaction.addToBackStack("fieldsFragment");
                                            fragmentTransaction.commit();
                                        } catch (JSONException e) { }
                                    }
                                });

                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (refresh)
                    loadFaculties(false);
            }
        });
        t.start();
    }

    public interface FacultyCallback {

    }

    public FacultiesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_faculties, container, false);

        com.crashlytics.android.answers.Answers.getInstance().logCustom(new com.crashlytics.android.answers.CustomEvent("PageView")
                        .putCustomAttribute("Page", "Faculties")
        );

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isMsc = getArguments().getBoolean("isMSC");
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
        // The first load uses refresh true, which also schedules the follow-up pass.
        loadFaculties(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screen analytics are sent on every resume; the list itself is not reloaded here.
        AppUtils.sendAnalyticsScreen("انتخاب دانشکده");
    }
}
