/*
 * Shows the user's owned course packages in a paged, swipeable list. Each row can download the
 * mobile package, fetch a PDF, buy an update, or move the course into a local archive. loadCourses
 * fetches the list on a background thread, then on the UI thread parses each entry with
 * parseCourse, puts archived courses after the rest, and fills visibleCourses one page at a time.
 * A trailing null in visibleCourses renders as a load-more row. ArchiveViewHolder wires each row's
 * buttons to download tasks kept in AppConfig maps keyed by course id, so progress survives list
 * rebuilds. Archived ids are saved to the active database on every toggle and read back in
 * onActivityCreated before the first load.
 */
package ir.selnerio.soalatpnuapp.fragments;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ir.selnerio.soalatpnuapp.AppConfig;
import ir.selnerio.soalatpnuapp.ApiClient;
import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.ArchiveDownloadTask;
import ir.selnerio.soalatpnuapp.PdfDownloadTask;
import ir.selnerio.soalatpnuapp.R;

/**
 * A simple fragment that lists the purchased course packages.
 * Use the {@link ArchiveFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ArchiveFragment extends Fragment
{
    /**
     * Course id taken from the "param1" argument. A plain id auto-clicks that row's phone download
     * button, and the same id prefixed with "-" auto-clicks its PDF button, once, when the row is
     * first drawn. While it is non-empty it also lifts the first-page size limit.
     */
    private String highlightCourseId;

    /**
     * Cleared in onDetach; nothing in this class assigns it.
     */
    private ArchiveListener actionListener;
    /**
     * One row of the owned-packages list. parseCourse sets every field except archived from the
     * server entry. The constructor leaves archived null, and loadCourses sets it from archivedIds
     * before the item is shown.
     */
    public class CourseItem {
        public String id, name;
        public Boolean downloaded, pdfExists, hasUpdate, archived;
        /**
         * Prices are already divided by 10 in parseCourse. openUpdatePrice is -1 when the response
         * carries no open_update_price.
         */
        public Integer updatePrice, discountPrice, openUpdatePrice;

        public CourseItem(String cid, String cname, Boolean isDownloaded, Boolean pdfExistsIt, Boolean hasupdt,
                          Integer upPrice, Integer discPrice, Integer openUpPrice) {
            id = cid;
            name = cname;
            downloaded = isDownloaded;
            pdfExists = pdfExistsIt;
            hasUpdate = hasupdt;
            updatePrice = upPrice;
            discountPrice = discPrice;
            openUpdatePrice = openUpPrice;
        }
    }
    /**
     * Raw "result" array of the last successful getOwnedPackages response. The background thread
     * stores it and the UI thread reads it.
     */
    private JSONArray resultArray;
    /**
     * allCourses holds every parsed course, non-archived ones first and archived ones after, each
     * group in server order. visibleCourses is the adapter's backing list: a prefix of allCourses,
     * plus a trailing null whenever some courses are still hidden. That null becomes the load-more
     * row.
     */
    public ArrayList<CourseItem> allCourses, visibleCourses;
    ArraySwipeAdapter<CourseItem> adapter;
    /**
     * Most courses that the initial fill or one load-more click adds, unless the archived boundary
     * stops it earlier.
     */
    private final int pageSize = 5;
    /**
     * Set after the first highlighted auto-click, so redrawing the row, which getView does often,
     * does not click again.
     */
    private boolean highlightDone = false;
    /**
     * Ids of the courses the user has archived, as strings. The archive toggle, loadCourses and
     * the persisted value all share this list.
     */
    ArrayList<String> archivedIds = new ArrayList<>();

    /**
     * Builds the load-more row shown for the trailing null. Its click appends the next page to
     * visibleCourses in place, so the adapter built in loadCourses keeps the same list object.
     */
    private View createLoadMoreView(LayoutInflater inflater, final ListView listView) {
        View loadMoreView = inflater.inflate(R.layout.load_more_archive_item, null);
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the trailing null sentinel first, so visibleCourses.size() is again the
                // index of the next course in allCourses.
                visibleCourses.remove(visibleCourses.size() - 1);
                for (int i = 0; i < pageSize && visibleCourses.size() < allCourses.size(); i++) {
                    CourseItem next = allCourses.get(visibleCourses.size());
                    // Stops at the boundary into the archived group, but not on the first step, so
                    // a click that starts exactly at the boundary still enters the archive.
                    // Example: 12 courses, indexes 9 to 11 archived, 5 shown. The first click adds
                    // indexes 5 to 8, stops at 9 because 8 is not archived, and re-adds the null.
                    // The next click starts at 9 and adds it since i is 0, then adds 10 and 11. It
                    // adds no null because all 12 are shown.
                    if (next.archived && i > 0 && (visibleCourses.size() == 0 || !allCourses.get(visibleCourses.size() - 1).archived))
                        break;
                    visibleCourses.add(next);
                }
                if (visibleCourses.size() != allCourses.size())
                    visibleCourses.add(null);
                adapter.notifyDataSetChanged();

                // The list's height is set from its rows, so it is recomputed after every change
                // in row count.
                AppUtils.setListViewHeightBasedOnChildren(listView);
            }
        });
        return loadMoreView;
    }

    /**
     * Turns one server entry into a CourseItem; resultObj is the whole response, used only for the
     * shared open_update_price. getString, getInt and getBoolean throw JSONException when a
     * required key is missing, and loadCourses then skips that entry.
     */
    private CourseItem parseCourse(JSONObject course, JSONObject resultObj) throws  JSONException {
        String id = course.getString("id");
        // A size, when present, is appended in parentheses, so name "Math" with size "3MB" gives
        // "Math (3MB)".
        String name = course.getString("name") +
                (course.has("size") ? " (" + course.getString("size") + ")" : "");
        // Integer division truncates, so 25005 becomes 2500.
        int updatePrice = course.getInt("update_price") / 10;
        // Without update_price_discount the discount price equals the update price, e.g. both 2500
        // from 25000.
        int discountPrice = course.getInt((course.has("update_price_discount") ? "update_price_discount" : "update_price")) / 10;
        int openUpdPrice = -1;
        if (resultObj.has("open_update_price"))
            openUpdPrice = resultObj.getInt("open_update_price") / 10;

        // A downloaded mobile package is a directory named after the course id under the app's
        // private files dir. Only its existence is checked here.
        String path = getContext().getFilesDir() + "/courses/" + id;
        boolean exists = (new File(path)).isDirectory();

        // The PDF copy lives on shared external storage under SoalatPNU, named after the course
        // id.
        File pdfFile = new File(Environment.getExternalStorageDirectory() + "/SoalatPNU/" + id + ".pdf");
        boolean pdfExists = pdfFile.exists();
        return new CourseItem(id, name, exists, pdfExists, course.getBoolean("update"), updatePrice, discountPrice, openUpdPrice);
    }

    public ArchiveFragment() {
        // Required empty public constructor
    }

    /**
     * Only param1 is stored in the arguments; onCreate reads it into highlightCourseId.
     */
    public static ArchiveFragment newInstance(String param1, String param2) {
        ArchiveFragment fragment = new ArchiveFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces the list's adapter with a single centered message row. It is posted to the UI
     * thread because loadCourses calls it from its background thread.
     */
    private void showEmptyMessage(final ListView listView)
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                        android.R.layout.simple_list_item_1,
                        new String[] { "شما بسته‌ای خریداری نکرده‌اید" }) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Reuses a recycled row when one is given; with a single row it is
                        // inflated at most once per adapter.
                        if (convertView == null)
                            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, null);

                        ((TextView)convertView.findViewById(android.R.id.text1)).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        ((TextView)convertView.findViewById(android.R.id.text1)).setText(getItem(position));
                        return convertView;
                    }
                };
                listView.setAdapter(adapter);
                AppUtils.setListViewHeightBasedOnChildren(listView);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds only the static parts. loadCourses fills the list later; it needs getView() and
        // is first started from onActivityCreated.
        View view = inflater.inflate(R.layout.fragment_archive, container, false);

        LinearLayout notesHolder = (LinearLayout)view.findViewById(R.id.archive_notes_holder);
        AppUtils.loadNotes(getContext(), notesHolder, "ARCHIVE");

        // A configured note from the active database is shown only while AppUtils reports the
        // network is connecting; a missing key yields empty text.
        if (AppUtils.isNetworkConnecting(getContext())) {
            LinearLayout noteHolder = (LinearLayout) view.findViewById(R.id.vpn_note_holder);
            TextView txtNote = (TextView) noteHolder.findViewById(R.id.vpn_note_text);
            txtNote.setText(AppConfig.activeDatabase.getValueOrDefault("turn_off_vpn_note_archive", ""));
            noteHolder.setVisibility(View.VISIBLE);
        }

        // Log a page view event.
        com.crashlytics.android.answers.Answers.getInstance().logCustom(new com.crashlytics.android.answers.CustomEvent("PageView").putCustomAttribute("Page", "Archive"));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the fragment was created through newInstance, param1 becomes the highlight id.
        if (getArguments() != null) {
            highlightCourseId = getArguments().getString("param1");
        }
    }

    /**
     * Full reload: one request with the sendReport flag, and, when that flag is true, a second
     * request without it after the first finishes.
     */
    public void reloadCourses(boolean sendReport) {
        loadCourses(sendReport, false);
    }

    /**
     * Fetches the owned packages on a new thread and rebuilds the list on the UI thread. onlyUi
     * true suppresses the follow-up reloadCourses(false) call; the archive toggle uses this so a
     * toggle makes one request. Returns at once when the fragment has no view, because the list
     * view is looked up from it.
     */
    public void loadCourses(final boolean sendReport, final boolean onlyUi) {
        if (getView() == null)
            return;

        final ListView listView = (ListView) getView().findViewById(R.id.lst_archive);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject();
                    // The request body carries AppConfig.selectedCourseName as user_id and
                    // selectedCourseTitle as rand, plus a fixed app_version. The package download
                    // below sends the same two values.
                    data.put("user_id", AppConfig.selectedCourseName);
                    data.put("rand", AppConfig.selectedCourseTitle);
                    data.put("app_version", 67);
                    // Blocking network call, which is why this runs off the UI thread; sendReport
                    // is passed through to ApiClient.
                    String response = ApiClient.request(getContext(), "AppV", "getOwnedPackages", data, sendReport);
                    final JSONObject result = new JSONObject(response);
                    // A status other than success leaves the list as it is. A success without
                    // "result" shows the empty message instead.
                    if (result.getString("status").equals("success")) {
                        if (!result.has("result")) {
                            showEmptyMessage(listView);
                        } else {
                            resultArray = result.getJSONArray("result");
                            // Adapter and view changes must happen on the UI thread. Parsing also
                            // runs there, reading resultArray and result captured from this
                            // thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<CourseItem> removed = new ArrayList<CourseItem>();
                                    allCourses = new ArrayList<CourseItem>();
                                    for (int x = 0; x < resultArray.length(); x++)
                                    {
                                        // A malformed entry is logged and skipped, so one bad
                                        // course does not hide the rest.
                                        try {
                                            JSONObject current = resultArray.getJSONObject(x);
                                            CourseItem item = parseCourse(current, result);
                                            // Archived courses are collected separately and
                                            // appended after the loop, which builds the ordering
                                            // the paging code relies on.
                                            if (archivedIds.contains(item.id)) {
                                                item.archived = true;
                                                removed.add(item);
                                            } else {
                                                item.archived = false;
                                                allCourses.add(item);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Archived courses are listed last; the first page stops before them.
                                    allCourses.addAll(removed);
                                    visibleCourses = new ArrayList<CourseItem>();
                                    int limit = 0;
                                    // Fills the first page. While a highlight id is set the page
                                    // size no longer applies, so every non-archived course up to
                                    // the archived group is shown and the highlighted row can be
                                    // drawn and auto-clicked. Example: 3 non-archived and 4
                                    // archived courses with no highlight add indexes 0 to 2, then
                                    // stop at index 3. If index 0 is archived, nothing is added
                                    // and the list shows only the load-more row.
                                    while (limit < pageSize || highlightCourseId.length() > 0) {
                                        if (limit >= allCourses.size()) break;
                                        CourseItem next = allCourses.get(limit);
                                        if (next.archived && (limit == 0 || !allCourses.get(limit - 1).archived))
                                            break;
                                        visibleCourses.add(next);
                                        limit++;
                                    }
                                    // The null sentinel marks that more courses remain; getView
                                    // draws it as the load-more row.
                                    if (visibleCourses.size() < allCourses.size())
                                        visibleCourses.add(null);

                                    // The request may finish after the fragment's view is gone,
                                    // and the adapter needs a live context and list.
                                    if (getView() == null)
                                        return;

                                    // Swipe adapter over visibleCourses itself, so the load-more
                                    // click can grow that list and just notify.
                                    adapter = new ArraySwipeAdapter<CourseItem>(getContext(),
                                        R.layout.archive_item, visibleCourses) {
                                        @Override
                                        public int getSwipeLayoutResourceId(int position) {
                                            // The part of each row that the swipe reveals, holding
                                            // the archive button.
                                            return R.id.swipe_archive_button;
                                        }
                                        @Override
                                        public View getView(int position, View convertView, ViewGroup parent) {
                                            CourseItem item = (CourseItem) getItem(position);
                                            LayoutInflater inflater = LayoutInflater.from(getContext());

                                            // The trailing null becomes a fresh load-more row each
                                            // time; it is never recycled.
                                            if (item == null)
                                                return createLoadMoreView(inflater, listView);
                                            // A recycled load-more view is not a SwipeLayout, so
                                            // it cannot be reused for a course row and a new row
                                            // is inflated.
                                            if (convertView == null || !(convertView instanceof SwipeLayout))
                                                convertView = inflater.inflate(R.layout.archive_item, null);

                                            ((SwipeLayout)convertView).setShowMode(SwipeLayout.ShowMode.PullOut);

                                            View outerLayout = convertView.findViewById(R.id.archive_item_linear_holder);
                                            // A new holder is bound on every call rather than
                                            // cached in a tag.
                                            ArchiveViewHolder viewHolder = ArchiveViewHolder.bind(outerLayout);
                                            viewHolder.titleView.setText(item.name);
                                            viewHolder.idView.setText(item.id);
                                            // Archived rows get a gray background, the unarchive
                                            // icon and the "Archived" tag, matching what the
                                            // toggle below sets.
                                            if (item.archived) {
                                                convertView.setBackgroundColor(Color.GRAY);
                                                viewHolder.archiveButton.setImageResource(R.drawable.ic_unarchive_white_24dp);
                                                convertView.setTag("Archived");
                                            }

                                            // Must come after the title is set, since
                                            // bindUpdateButton appends a suffix to the current
                                            // title text.
                                            viewHolder.bindUpdateButton(item, ArchiveFragment.this, outerLayout);
                                            viewHolder.bindPackageProgress(item, ArchiveFragment.this);
                                            viewHolder.bindPhoneDownload(item, ArchiveFragment.this);
                                            viewHolder.bindPrintProgress(item, ArchiveFragment.this);
                                            viewHolder.bindPdfDownload(item, ArchiveFragment.this);
                                            // Toggles the course in or out of the archive. The
                                            // listener works from the clicked view's SwipeLayout,
                                            // so it reads the course id back from the row's id
                                            // text view rather than from item.
                                            viewHolder.archiveButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    ArchiveFragment.this.getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The archive button is expected two levels below
                                                            // the SwipeLayout. A detached view has no such
                                                            // ancestors, and the click is then ignored.
                                                            if (view == null || view.getParent() == null || view.getParent().getParent() == null)
                                                                return;

                                                            SwipeLayout layout = (SwipeLayout) view.getParent().getParent();
                                                            // Closes the swipe with animation before the row's
                                                            // look changes.
                                                            layout.close(true);
                                                            ImageView b = (ImageView) layout.findViewById(R.id.swipe_archive_button)
                                                                    .findViewById(R.id.btn_archive);
                                                            View tmp = layout.findViewById(R.id.archive_item_linear_holder);
                                                            TextView courseIdTextView = (TextView) tmp.findViewById(R.id.txt_course_id);
                                                            String courseId = courseIdTextView.getText().toString();
                                                            if (archivedIds.contains(courseId)) {
                                                                layout.setBackgroundColor(Color.WHITE);
                                                                b.setImageResource(R.drawable.ic_archive_white_24dp);
                                                                layout.setTag(null);
                                                                archivedIds.remove(courseId);
                                                                Toast.makeText(ArchiveFragment.this.getContext(), "سوالات پی‌ان‌یو:\nبسته مورد نظر از آرشیو خارج شد", Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                layout.setBackgroundColor(Color.GRAY);
                                                                b.setImageResource(R.drawable.ic_unarchive_white_24dp);
                                                                layout.setTag("Archived");
                                                                archivedIds.add(courseId);
                                                                Toast.makeText(ArchiveFragment.this.getContext(), "سوالات پی‌ان‌یو:\nبسته مورد نظر آرشیو شد", Toast.LENGTH_SHORT).show();
                                                            }
                                                            // Persisted as Arrays.toString text, e.g. "[12, 7]";
                                                            // onActivityCreated parses that same form.
                                                            AppConfig.activeDatabase.putValue("archivedCourseIds", Arrays.toString(archivedIds.toArray()));
                                                            // Rebuilds from the server so the toggled course
                                                            // moves into or out of the archived group at the
                                                            // end. onlyUi true skips the follow-up second
                                                            // request.
                                                            loadCourses(true, true);
                                                        }
                                                    });
                                                }
                                            });
                                            // With highlight id 42, the row for course 42 clicks
                                            // its phone download button; with "-42" it clicks its
                                            // PDF button instead. highlightDone limits this to the
                                            // first match.
                                            if (highlightCourseId.equals(item.id) && !highlightDone) {
                                                viewHolder.phoneDownloadButton.performClick();
                                                highlightDone = true;
                                            } else if (highlightCourseId.equals("-" + item.id) && !highlightDone) {
                                                viewHolder.pdfDownloadButton.performClick();
                                                highlightDone = true;
                                            }
                                            return convertView;
                                        }
                                    };
                                    listView.setAdapter(adapter);
                                    AppUtils.setListViewHeightBasedOnChildren(listView);
                                    // A tap on a row is forwarded to a button. If the third child
                                    // of the row's holder is visible it is clicked; otherwise the
                                    // first child inside the holder's first child is clicked.
                                    // These indexes depend on the child order in archive_item.
                                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            LinearLayout outerLayout = (LinearLayout) view.findViewById(R.id.archive_item_linear_holder);
                                            View archiveButton = outerLayout.getChildAt(2);
                                            Object tmp = outerLayout.getChildAt(0);

                                            View downloadButon = ((ViewGroup) tmp).getChildAt(0);
                                            if (archiveButton.getVisibility() == View.VISIBLE)
                                                archiveButton.performClick();
                                            else
                                                downloadButon.performClick();
                                        }
                                    });
                                }
                            });

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // After a reported request, one more request is sent without the report flag. That
                // call passes false, so it does not repeat.
                if (sendReport && !onlyUi)
                    reloadCourses(false);
            }
        }).start();
    }

    /**
     * Looks up one row's views and wires their click handlers to the shared download task maps in
     * AppConfig and to the fragment's dialogs.
     */
    public static class ArchiveViewHolder {
        public TextView titleView;
        public TextView idView;
        public ImageView phoneDownloadButton;
        public ProgressBar pdfProgress;
        public ImageView pdfDownloadButton;
        public ProgressBar phoneProgress;
        public FrameLayout phoneDownloadFrame;
        public FrameLayout pdfDownloadFrame;
        public ImageView updateButton;
        public ImageView archiveButton;

        /**
         * layout is the row's holder inside the SwipeLayout. The archive button sits in a sibling
         * branch, so it is searched from the holder's parent.
         */
        public static final ArchiveViewHolder bind(View layout) {
            ArchiveViewHolder holder = new ArchiveViewHolder();
            holder.titleView = (TextView) layout.findViewById(R.id.txt_course_name);
            holder.idView = (TextView) layout.findViewById(R.id.txt_course_id);
            holder.phoneDownloadButton = (ImageView) layout.findViewById(R.id.btn_download_phone);
            holder.pdfProgress = (ProgressBar) layout.findViewById(R.id.progress_download_pdf);
            holder.pdfDownloadButton = (ImageView) layout.findViewById(R.id.btn_download_pdf);
            holder.phoneProgress = (ProgressBar) layout.findViewById(R.id.progress_download_phone);
            holder.phoneDownloadFrame = (FrameLayout) layout.findViewById(R.id.fl_mobile_dl);
            holder.pdfDownloadFrame = (FrameLayout) layout.findViewById(R.id.fl_pdf_dl);
            holder.updateButton = (ImageView) layout.findViewById(R.id.btn_update);
            holder.archiveButton = (ImageView) ((ViewGroup)layout.getParent()).findViewById(R.id.btn_archive);
            return holder;
        }

        /**
         * When a package download for this course is already running, it gets this row's progress
         * bar, so a rebuilt row keeps showing progress. A tap on the bar cancels the download
         * after confirmation.
         */
        public void bindPackageProgress(CourseItem item, final Fragment fragment) {
            if (AppConfig.archiveTasks.containsKey(item.id)) {
                AppConfig.archiveTasks.get(item.id).setProgressBar(phoneProgress);
                phoneProgress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(fragment.getContext()).setTitle("اخطار").
                                setMessage("آیا از دانلود بسته منصرف شدید؟").
                                setNegativeButton("خیر", null).
                                setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Checked again because the task may end while the dialog
                                        // is open; cancel(true) allows interrupting the running
                                        // task.
                                        if (AppConfig.archiveTasks.containsKey(item.id)) {
                                            AppConfig.archiveTasks.get(item.id).cancel(true);
                                        }
                                    }
                                }).show();
                    }
                });
            }
        }

        /**
         * A course with an update shows only the update button, hides both download frames and
         * marks the title. Clicking the button opens the purchase dialog with the prices
         * parseCourse computed.
         */
        public void bindUpdateButton(final CourseItem item, final Fragment fragment, final View parentView) {
            if (item.hasUpdate) {
                phoneDownloadFrame.setVisibility(View.GONE);
                pdfDownloadFrame.setVisibility(View.GONE);
                updateButton.setVisibility(View.VISIBLE);
                updateButton.setTag(item);
                titleView.setText(titleView.getText() + " (بروزرسانی کنید)");
                updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The item is read from the button's tag, set above, instead of the
                        // captured parameter.
                        CourseItem item = (CourseItem) view.getTag();
                        CourseDetailsFragment.showPurchaseDialog(fragment, item.id, item.updatePrice, item.discountPrice,
                                item.openUpdatePrice, true, parentView);
                    }
                });
            } else {
                phoneDownloadFrame.setVisibility(View.VISIBLE);
                pdfDownloadFrame.setVisibility(View.VISIBLE);
                updateButton.setVisibility(View.GONE);
            }
        }

        /**
         * Same as bindPackageProgress but for the PDF task map. Without a running task the PDF
         * progress bar is hidden.
         */
        public void bindPrintProgress(CourseItem item, final Fragment fragment) {
            if (AppConfig.pdfTasks.containsKey(item.id)) {
                AppConfig.pdfTasks.get(item.id).setProgressBar(pdfProgress);
                pdfProgress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(fragment.getContext()).setTitle("اخطار").
                                setMessage("آیا از دانلود نسخه چاپی منصرف شدید؟").
                                setNegativeButton("خیر", null).
                                setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (AppConfig.pdfTasks.containsKey(item.id)) {
                                            AppConfig.pdfTasks.get(item.id).cancel(true);
                                        }
                                    }
                                }).show();
                    }
                });
            } else {
                pdfProgress.setVisibility(View.GONE);
                pdfProgress.invalidate();
            }
        }

        /**
         * Tints the phone icon green when the package folder exists. On each click, the folder and
         * the task map at that moment decide the action: offer open or re-download, offer to
         * cancel, or start a download.
         */
        public void bindPhoneDownload(final CourseItem item, final Fragment fragment) {
            String fullDir = fragment.getContext().getFilesDir() + "/courses/" + item.id;
            File folder = new File(fullDir);
            if (folder.exists()) {
                // mutate() gives this drawable its own state, so the green filter does not tint
                // other users of the same resource.
                Drawable drawable = fragment.getContext().getResources().getDrawable(R.drawable.ic_phone_iphone_black_24dp).mutate();
                drawable.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
                phoneDownloadButton.setImageDrawable(drawable);
            } else {
                phoneDownloadButton.setImageResource(R.drawable.ic_phone_iphone_black_24dp);
            }
            phoneDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Rechecked at click time, since a download may have finished or the folder
                    // been removed since the row was bound.
                    String fullDir = fragment.getContext().getFilesDir() + "/courses/" + item.id;
                    File folder = new File(fullDir);
                    if (folder.isDirectory()) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_NEUTRAL:
                                        // The progress bar is the second child of the FrameLayout
                                        // that holds the button.
                                        final ProgressBar progress = (ProgressBar)((FrameLayout)view.getParent()).getChildAt(1);
                                        // The course id is parsed as an int for the task; a
                                        // non-numeric id throws NumberFormatException here.
                                        ArchiveDownloadTask downloadTask = new ArchiveDownloadTask(fragment.getContext(), progress, Integer.parseInt(item.id));
                                        // Form-encoded body. The URL, body and course id go to the
                                        // task as its parameters, and it runs on the thread pool
                                        // so several downloads can run at once.
                                        String data = "user_id=" + URLEncoder.encode(AppConfig.selectedCourseName) + "&" +
                                                "rand=" + URLEncoder.encode(AppConfig.selectedCourseTitle) + "&" +
                                                "course_id=" + URLEncoder.encode(item.id);
                                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://api.example/service/service.php?module=AppV&request=downloadPackage", data, item.id);
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        FragmentTransaction trans = fragment.getActivity().getSupportFragmentManager().beginTransaction();
                                        trans.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
                                        // Opens the downloaded course in CourseSemestersFragment,
                                        // added to the back stack so Back returns to this list.
                                        trans.replace(R.id.main_container_frame, CourseSemestersFragment.newInstance(item.id, item.name), "csFragment").addToBackStack("csFragment");
                                        trans.commit();
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                }
                            }
                        };
                        new AlertDialog.Builder(fragment.getContext()).setTitle("دریافت نمونه سوال برای موبایل").
                                setMessage("نسخه موبایل نمونه سوال قبلا دانلود شده است. لطفا عمل مورد نظر خود را انتخاب کنید:").
                                setPositiveButton("بازکردن", listener).
                                setNeutralButton("دریافت مجدد", listener).
                                setNegativeButton("بستن", listener).show();
                        // Clears the package download notification, whose id is the course id
                        // itself, e.g. 42; PDF notifications use the negated id.
                        NotificationManager mNotificationManager = (NotificationManager) fragment.getContext().getSystemService(fragment.getContext().NOTIFICATION_SERVICE);
                        mNotificationManager.cancel(Integer.parseInt(item.id));
                    } else if (AppConfig.archiveTasks.containsKey(item.id)) {
                        new AlertDialog.Builder(fragment.getContext()).setTitle("اخطار").
                                setMessage("آیا از دانلود بسته منصرف شدید؟").
                                setNegativeButton("خیر", null).
                                setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (AppConfig.archiveTasks.containsKey(item.id)) {
                                            AppConfig.archiveTasks.get(item.id).cancel(true);
                                        }
                                    }
                                }).show();
                    } else {
                        final ProgressBar progress = (ProgressBar)((FrameLayout)view.getParent()).getChildAt(1);
                        ArchiveDownloadTask downloadTask = new ArchiveDownloadTask(fragment.getContext(), progress, Integer.parseInt(item.id));
                        String data = "user_id=" + URLEncoder.encode(AppConfig.selectedCourseName) + "&" +
                                "rand=" + URLEncoder.encode(AppConfig.selectedCourseTitle) + "&" +
                                "course_id=" + URLEncoder.encode(item.id);
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://api.example/service/service.php?module=AppV&request=downloadPackage", data, item.id);
                    }
                }
            });
        }

        /**
         * PDF counterpart of bindPhoneDownload, using the SoalatPNU file on external storage and
         * PdfDownloadTask. Both its re-download and its first download need write permission
         * first.
         */
        public void bindPdfDownload(final CourseItem item, final Fragment fragment) {
            File file = new File(Environment.getExternalStorageDirectory() + "/SoalatPNU/" + item.id + ".pdf");
            if (file.exists()) {
                Drawable drawable = fragment.getContext().getResources().getDrawable(R.drawable.ic_picture_as_pdf_black_24dp).mutate();
                drawable.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
                pdfDownloadButton.setImageDrawable(drawable);
            } else {
                pdfDownloadButton.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
            }
            pdfDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    File file = new File(Environment.getExternalStorageDirectory() + "/SoalatPNU/" + item.id + ".pdf");
                    if (file.exists()) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        File file = new File(Environment.getExternalStorageDirectory() + "/SoalatPNU/" + item.id + ".pdf");
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        Uri uri = Uri.fromFile(file);
                                        if (Build.VERSION.SDK_INT >= 24)
                                            uri = FileProvider.getUriForFile(fragment.getContext(), fragment.getContext().getPackageName() + ".provider", file);
                                        intent.setDataAndType(uri, "application/pdf");
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        if (Build.VERSION.SDK_INT >= 24)
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                        // A chooser lets the user pick the viewer. With no PDF
                                        // viewer installed, the error is shown as a Snackbar on
                                        // the fragment's view.
                                        Intent intentClient = Intent.createChooser(intent, "Open File");
                                        try {
                                            fragment.getActivity().startActivity(intentClient);
                                        } catch (ActivityNotFoundException e) {
                                            Snackbar.make(fragment.getView(), "هیچ برنامه‌ای برای بازکردن فایل‌های PDF یافت نشد.", Snackbar.LENGTH_LONG).show();
                                        }
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        break;
                                    case Dialog.BUTTON_NEUTRAL:
                                        // The course id and button are stored in AppConfig before
                                        // the permission check. They stay set even when the method
                                        // returns to wait for the permission request with code 2.
                                        AppConfig.userToken = item.id;
                                        AppConfig.progressView = view;
                                        if (!AppUtils.ensurePermissions(fragment, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2,
                                                "این دسترسی جهت ذخیره‌سازی فایل PDF ضروری است.")) {
                                            return;
                                        }
                                        // Even with permission granted, unwritable storage leads
                                        // to a dialog whose button ends the process so the app can
                                        // be reopened.
                                        if (!Environment.getExternalStorageDirectory().canWrite()) {
                                            fragment.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new AlertDialog.Builder(fragment.getContext()).setTitle("توجه").
                                                            setMessage("جهت دانلود فایل، لازم است نرم‌افزار را ببندید و مجددا باز کنید.").
                                                            setPositiveButton("بستن", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    android.os.Process.killProcess(android.os.Process.myPid());
                                                                }
                                                            }).show();

                                                }
                                            });
                                            return;
                                        }
                                        final ProgressBar progress = (ProgressBar)((FrameLayout)view.getParent()).getChildAt(1);
                                        PdfDownloadTask downloadTask = new PdfDownloadTask(fragment.getContext(), progress, Integer.parseInt(item.id));
                                        // The PDF request sends the same stored value as app_id
                                        // instead of user_id.
                                        String data = "app_id=" + URLEncoder.encode(AppConfig.selectedCourseName) + "&" +
                                                "rand=" + URLEncoder.encode(AppConfig.selectedCourseTitle) + "&" +
                                                "course_id=" + URLEncoder.encode(item.id);
                                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://api.example/service/service.php?module=AppV&request=createPDF", data, item.id);
                                        break;
                                }
                            }
                        };
                        new AlertDialog.Builder(fragment.getContext()).setTitle("دریافت نمونه سوال بصورت PDF").
                                setMessage("فایل PDF نمونه سوال قبلا دانلود شده است. لطفا عمل مورد نظر خود را انتخاب کنید:").
                                setPositiveButton("بازکردن", listener).
                                setNeutralButton("دریافت مجدد", listener).
                                setNegativeButton("بستن", listener).show();
                        NotificationManager mNotificationManager = (NotificationManager) fragment.getContext().getSystemService(fragment.getContext().NOTIFICATION_SERVICE);
                        // PDF notifications use the negated course id, e.g. -42 for course 42, so
                        // they differ from the package notification 42.
                        mNotificationManager.cancel(-Integer.parseInt(item.id));
                    } else if (AppConfig.pdfTasks.containsKey(item.id)) {
                        // Only the positive button cancels; the same listener is attached to both
                        // buttons.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE && AppConfig.pdfTasks.containsKey(item.id)) {
                                    AppConfig.pdfTasks.get(item.id).cancel(true);
                                }
                            }
                        };
                        new AlertDialog.Builder(fragment.getContext()).setTitle("اخطار").
                                setMessage("آیا از دانلود نسخه چاپی منصرف شدید؟").
                                setNegativeButton("خیر", listener).
                                setPositiveButton("بله", listener).
                                show();
                    } else {
                        // First download: the same permission and storage checks as the
                        // re-download option, then a PdfDownloadTask for this course.
                        AppConfig.userToken = item.id;
                        AppConfig.progressView = view;
                        if (!AppUtils.ensurePermissions(fragment.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2,
                                "این دسترسی جهت ذخیره‌سازی فایل PDF ضروری است.")) {
                            return;
                        }
                        if (!Environment.getExternalStorageDirectory().canWrite()) {
                            fragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(fragment.getContext()).setTitle("توجه").
                                            setMessage("جهت دانلود فایل، لازم است نرم‌افزار را ببندید و مجددا باز کنید.").
                                            setPositiveButton("بستن", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    android.os.Process.killProcess(android.os.Process.myPid());
                                                }
                                            }).show();

                                }
                            });
                            return;
                        }
                        final ProgressBar progress = (ProgressBar)((FrameLayout)view.getParent()).getChildAt(1);
                        PdfDownloadTask downloadTask = new PdfDownloadTask(fragment.getContext(), progress, Integer.parseInt(item.id));
                        String data = "app_id=" + URLEncoder.encode(AppConfig.selectedCourseName) + "&" +
                                "rand=" + URLEncoder.encode(AppConfig.selectedCourseTitle) + "&" +
                                "course_id=" + URLEncoder.encode(item.id);
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://api.example/service/service.php?module=AppV&request=createPDF", data, item.id);
                    }
                }
            });
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener reference once the fragment leaves its activity.
        actionListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both download task classes get the list view through static setters. This runs here
        // because getView() only returns the view after onCreateView.
        PdfDownloadTask.setListView((ListView)getView().findViewById(R.id.lst_archive));
        ArchiveDownloadTask.setListView((ListView)getView().findViewById(R.id.lst_archive));

        // Archived ids are stored as the text of Arrays.toString(...).
        String[] ids = AppConfig.activeDatabase.getValueOrDefault("archivedCourseIds", "[]").replace("[", "").replace("]", "").split(",");
        // Cleared first so a repeated call does not duplicate ids.
        archivedIds.clear();
        for (String id : ids) {
            if (id.length() > 0)
                archivedIds.add(id.trim());
        }
        // Starts the first load only after archivedIds is filled, so archived courses are grouped
        // correctly from the start.
        reloadCourses(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen name to analytics each time the fragment resumes.
        AppUtils.sendAnalyticsScreen("بسته‌های خریداری شده");
    }

    public interface ArchiveListener
    {
    }
}
