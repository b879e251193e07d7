/*
 * Shows a course's name and id and lists its semesters: the subdirectories under the app's
 * files/courses/<courseId>, greatest name first. Choosing a semester replaces the main container
 * with a PreviewFragment for that course and semester and adds it to the back stack. The id and
 * name travel through the arguments bundle: onCreate reads them, onCreateView shows them, and
 * onActivityCreated builds the list. That last step needs the view created just before it.
 */
package ir.selnerio.soalatpnuapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.R;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class CourseSemestersFragment extends Fragment {
    private SemesterListener listener;
    private String courseId, courseName;

    /**
     * Values go into the arguments bundle, so they survive the fragment being recreated by the
     * system.
     */
    public static CourseSemestersFragment newInstance(String courseId ,String courseName) {
        CourseSemestersFragment fragment = new CourseSemestersFragment();
        Bundle args = new Bundle();
        args.putString("course_id", courseId);
        args.putString("course_name", courseName);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment created without arguments keeps both fields null: the labels show nothing,
        // and the semester path ends in "null".
        if (getArguments() != null) {
            courseId = getArguments().getString("course_id");
            courseName = getArguments().getString("course_name");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_course_semisters, container, false);
        ((TextView)v.findViewById(R.id.course_name)).setText(courseName);
        ((TextView)v.findViewById(R.id.course_id)).setText(courseId);
        com.crashlytics.android.answers.Answers.getInstance().logCustom(
                new com.crashlytics.android.answers.CustomEvent("PageView")
                        .putCustomAttribute("Page", "CourseSemisters"));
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so loadSemesters can use getView() to reach
        // the inflated list.
        loadSemesters();
    }
    @Override
    public void onResume() {
        super.onResume();
        // The course id is part of the screen name, so each course reports as its own screen.
        AppUtils.sendAnalyticsScreen("انتخاب نیمسال بسته موبایلی درس: " + courseId);
    }

    void loadSemesters() {
        // Semesters are the subdirectories of files/courses/<courseId>; if that directory is
        // missing listFiles() returns null and the list stays empty.
        String path = getActivity().getFilesDir() + "/courses/" + this.courseId;
        File directory = new File(path);
        File[] files = directory.listFiles(File::isDirectory);
        if (files == null) files = new File[0];
        // Array length equals the number of subdirectories, so no slot is left empty.
        final String[] names = new String[files.length];

        for (int i = 0; i < files.length; i++) {
            // Plain files were left out by the listing, so every entry is named.
            if (files[i].isDirectory()) {
                names[i] = files[i].getName();
            }
        }
        // Reverse ordering puts the greatest name first, so with sortable semester names the
        // latest comes first.
        Arrays.sort(names, Collections.reverseOrder());
        // getView is overridden to force left alignment on each row. It reuses convertView when
        // the list recycles one, and inflates a fresh row otherwise.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String item = getItem(position);
                if (convertView == null)
                    convertView = LayoutInflater.from(getContext())
                            .inflate(android.R.layout.simple_list_item_1, null);
                TextView text = (TextView) convertView;
                text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                text.setText(item);
                return convertView;
            }
        };

        View v = getView();

        ListView listView = v.findViewById(R.id.lst_semis);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // names was sorted before the adapter was built over it, so a clicked position
                // maps straight to the shown semester name.
                String semName = names[position];

                FragmentTransaction tx = getActivity().getSupportFragmentManager().beginTransaction();
                // The four animations are for enter, exit, pop-enter and pop-exit, so going back
                // plays the same zoom pair.
                tx.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
                tx.replace(R.id.main_container_frame, PreviewFragment.newInstance(courseId, courseName, semName), "previewFragment");
                // With this back-stack entry, the Back button returns to this semester list
                // instead of leaving the screen.
                tx.addToBackStack("previewFragment");
                tx.commit();
            }
        });
    }

    public interface SemesterListener {
    }
}
