/*
 * Shows the image files stored for one course and semester as a swipeable, zoomable viewer with
 * three tabs. The tabs are "pages", "tests" and "anats". The factory stores the course id, name
 * and semester as arguments, and onCreate reads them back. onCreateView builds the pager and wires
 * the buttons, then onActivityCreated scans the course directory into filePaths and shows the
 * saved page. Every part reads the shared currentTab and currentPage fields: the adapter decides
 * its page count and image paths from them, and switchTab swaps them while saving each tab's
 * position. Navigation and zoom buttons fade out two seconds after the last touch, and a toggle
 * hides the surrounding chrome for a fullscreen view.
 */
package ir.selnerio.soalatpnuapp.fragments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.MainActivity;
import ir.selnerio.soalatpnuapp.R;
import ir.selnerio.soalatpnuapp.TouchListenerLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewFragment extends Fragment {
    /**
     * Last viewed page per tab name. Each of the three tab names is seeded with 0, because
     * switchTab unboxes get(name) and would throw on a missing key.
     */
    HashMap<String, Integer> savedPositions = new HashMap<>();

    {
        savedPositions.put("pages", 0);
        savedPositions.put("tests", 0);
        savedPositions.put("anats", 0);
    }

    PreviewPagerAdapter pagerAdapter;
    ViewPager pager;
    /**
     * Maps each tab name to a sorted JSONArray of absolute file paths, built by loadFiles; until
     * then it is null, so adapter calls fall back to a count of 0.
     */
    JSONObject filePaths;
    String currentTab = "pages";
    int currentPage = 0;
    TextView emptyMessage;
    /**
     * Created on the thread that constructs the fragment and used only to post the delayed hiding
     * of the controls.
     */
    Handler handler = new Handler();
    private PreviewListener listener;
    private String courseId;
    private String semester;
    private String courseName;
    /**
     * True while the chrome is shown and the next toggleFullscreen call will hide it; the toggle
     * flips it at the end.
     */
    private boolean fullscreen = true;

    public static PreviewFragment newInstance(String courseId, String courseName, String semester) {
        PreviewFragment fragment = new PreviewFragment();
        Bundle args = new Bundle();
        args.putString("course_id", courseId);
        args.putString("course_name", courseName);
        // The key spelling "semister" must match the one read in onCreate.
        args.putString("semister", semester);
        fragment.setArguments(args);
        return fragment;
    }

    public interface PreviewListener {

    }

    private void loadFiles() {
        // Files live under the app's private files directory in courses/<courseId>/<semester>/, so
        // courseId and semester must already be set by onCreate.
        String path = getContext().getFilesDir() + "/courses/" + courseId + "/" + semester + "/";
        filePaths = new JSONObject();
        File dir = new File(path);
        File[] files = dir.listFiles();
        List<String> pages = new ArrayList<>();
        List<String> tests = new ArrayList<>();
        List<String> anats = new ArrayList<>();
        // files are grouped by the first letter of their name
        for (File f : files) {
            String fileName = f.getName();
            if (fileName.length() == 0)
                continue;
            // Names starting with 'p' go to the "anats" list, 't' to "tests", and every other name
            // goes to "pages".
            if (fileName.charAt(0) == 'p') {
                anats.add(path + fileName);
            } else if (fileName.charAt(0) == 't') {
                tests.add(path + fileName);
            } else {
                pages.add(path + fileName);
            }
        }
        // Sorting the full path strings orders files by name, since every entry shares the same
        // directory prefix.
        Collections.sort(pages);
        Collections.sort(tests);
        Collections.sort(anats);

        JSONArray jsonPages = new JSONArray(pages);
        JSONArray jsonTests = new JSONArray(tests);
        JSONArray jsonAnats = new JSONArray(anats);
        try {
            filePaths.put("pages", jsonPages);
            filePaths.put("tests", jsonTests);
            filePaths.put("anats", jsonAnats);
        } catch (Exception ignored) {
        }
        // Tells the pager that getCount may have changed now that filePaths is filled; this needs
        // pagerAdapter from onCreateView.
        pagerAdapter.notifyDataSetChanged();
    }

    private void showControlsTemporarily() {
        showNavButtons();
        // Clearing every pending callback restarts the two-second timer, so repeated taps keep the
        // controls visible until two seconds after the last one.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideNavButtons();
            }
        }, 2000);
    }

    private void showNavButtons() {
        final View root = getView();
        if (root == null)
            return;
        // Fades in the two navigation buttons and the two zoom buttons.
        for (int id : new int[]{R.id.prev_btn, R.id.next_btn, R.id.btnZoomIn, R.id.btnZoomOut}) {
            final View currentButton = root.findViewById(id);
            fadeIn(currentButton);
        }
    }

    private void hideNavButtons() {
        if (getView() == null)
            return;
        for (int id : new int[]{R.id.prev_btn, R.id.next_btn, R.id.btnZoomIn, R.id.btnZoomOut}) {
            fadeOut(getView().findViewById(id));
        }
    }

    /**
     * Highlights the active tab button in green and moves the pager to currentPage. It returns
     * false only when a non-zero page cannot be shown, which lets switchTab roll back. On page 0 a
     * failure instead means the tab is empty: the pager is hidden and a tab-specific message is
     * shown, and the result is still true.
     */
    private boolean showCurrentPage() {
        pagerAdapter.notifyDataSetChanged();
        try {
            emptyMessage.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);

            if (currentTab.equals("pages")) {
                // mutate() gives this button its own drawable state, so tinting one button's
                // background does not tint the others that share the same drawable.
                getView().findViewById(R.id.btnShowPages).getBackground().mutate().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
                getView().findViewById(R.id.btnShowTests).getBackground().mutate().setColorFilter(Color.rgb(63, 81, 181), PorterDuff.Mode.SRC_ATOP);
                getView().findViewById(R.id.btnShowAnats).getBackground().mutate().setColorFilter(Color.rgb(63, 81, 181), PorterDuff.Mode.SRC_ATOP);
            } else if (currentTab.equals("tests")) {
                getView().findViewById(R.id.btnShowPages).getBackground().mutate().setColorFilter(Color.rgb(63, 81, 181), PorterDuff.Mode.SRC_ATOP);
                getView().findViewById(R.id.btnShowTests).getBackground().mutate().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
                getView().findViewById(R.id.btnShowAnats).getBackground().mutate().setColorFilter(Color.rgb(63, 81, 181), PorterDuff.Mode.SRC_ATOP);
            } else if (currentTab.equals("anats")) {
                getView().findViewById(R.id.btnShowPages).getBackground().mutate().setColorFilter(Color.rgb(63, 81, 181), PorterDuff.Mode.SRC_ATOP);
                getView().findViewById(R.id.btnShowTests).getBackground().mutate().setColorFilter(Color.rgb(63, 81, 181), PorterDuff.Mode.SRC_ATOP);
                getView().findViewById(R.id.btnShowAnats).getBackground().mutate().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
            }

            // Throws JSONException when the tab's array is empty or currentPage is past its end,
            // which goes to the catch below.
            String path = filePaths.getJSONArray(currentTab).getString(currentPage);

            // A listed file deleted since the scan is treated the same as a missing index.
            if (new File(path).exists() && currentPage < pagerAdapter.getCount()) {
                pager.setCurrentItem(currentPage);
            } else {
                throw new FileNotFoundException(path);
            }
            return true;
        } catch (Exception e) {
            // For example, a tab saved at page 5 whose list now holds 3 files lands here, shows
            // the snackbar, and returns false.
            if (currentPage != 0) {
                showPageNotFound();
                return false;
            }
            /* handling empty pages state */
            emptyMessage.setVisibility(View.VISIBLE);
            pager.setVisibility(View.GONE);
            String message = "صفحه مورد نظر شما موجود نیست";
            if (currentTab.equals("pages")) {
                message = "صورت سوال ندارد اما پاسخنامه دارد";
            } else if (currentTab.equals("tests")) {
                message = "پاسخنامه تستی ندارد";
            } else if (currentTab.equals("anats")) {
                message = "پاسخنامه تشریحی ندارد";
            }
            emptyMessage.setText(message);
        }
        return true;
    }

    /**
     * Saves the page of the tab being left, then restores the page last used on the new tab.
     */
    private void switchTab(String name) {
        int old_pos = currentPage;
        String old_tab = currentTab;
        savedPositions.put(old_tab, old_pos);
        currentTab = name;
        currentPage = savedPositions.get(currentTab);
        // Setting the adapter again makes the pager drop the old tab's page views and rebuild them
        // from the new tab's paths.
        pager.setAdapter(pagerAdapter);
        if (!showCurrentPage()) {
            // go to old tab
            currentTab = old_tab;
            currentPage = old_pos;
            showCurrentPage();
        }
    }

    private void fadeIn(final View currentButton) {
        // Skipping an already visible view avoids restarting the animation on every tap.
        if (currentButton.getVisibility() == View.VISIBLE)
            return;
        Animation anim = new AlphaAnimation(0, 1);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(100);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Visibility is set when the 100 ms fade starts, so the view can take clicks
                // during the fade.
                currentButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        currentButton.startAnimation(anim);
    }

    private void fadeOut(final View currentButton) {
        if (currentButton.getVisibility() == View.INVISIBLE)
            return;
        Animation anim = new AlphaAnimation(1, 0);
        anim.setInterpolator(new AccelerateInterpolator());
        // The 100 ms offset delays the fade so it starts 100 ms after it is requested.
        anim.setStartOffset(100);
        anim.setDuration(100);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                currentButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        currentButton.startAnimation(anim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_preview, container, false);
        // The pager and emptyMessage fields are used by showCurrentPage and toggleFullscreen,
        // which both run after this method.
        pager = (ViewPager) root.findViewById(R.id.previewViewPager);
        emptyMessage = (TextView) root.findViewById(R.id.previewTextView);
        pagerAdapter = new PreviewPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps currentPage in step with swipes, so switchTab saves the page the user
                // actually reached.
                currentPage = position;
            }
        });

        root.findViewById(R.id.control_visibilty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullscreen(root);
            }
        });

        root.findViewById(R.id.btnShowPages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreviewFragment.this.switchTab("pages");
            }
        });

        root.findViewById(R.id.btnShowTests).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreviewFragment.this.switchTab("tests");
            }
        });

        root.findViewById(R.id.btnShowAnats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreviewFragment.this.switchTab("anats");
            }
        });

        root.findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControlsTemporarily();
                // arrowScroll returns false when the pager cannot move, for example on the last
                // page, and then the snackbar reports the missing page.
                if (!pager.arrowScroll(View.FOCUS_RIGHT))
                    PreviewFragment.this.showPageNotFound();
            }
        });

        root.findViewById(R.id.prev_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControlsTemporarily();
                if (!pager.arrowScroll(View.FOCUS_LEFT))
                    PreviewFragment.this.showPageNotFound();
            }
        });

        root.findViewById(R.id.btnZoomIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControlsTemporarily();
                // Finds the current page's holder by the "Page"+position tag set in
                // instantiateItem; its first child is the zoomable image view.
                ViewGroup viewGroup = (ViewGroup) pager.findViewWithTag("Page" + pager.getCurrentItem());
                TouchListenerLayout imageView = viewGroup == null ? null : (TouchListenerLayout) viewGroup.getChildAt(0);
                if (imageView != null) {
                    // Multiplies the scale by 1.5, capped at the maximum of 4 set in
                    // instantiateItem; for example 3.0 becomes 4.5, which is cut to 4.
                    imageView.setScale(Math.min(imageView.getScale() * 1.5f, imageView.getMaximumScale()), true);
                }
            }
        });

        root.findViewById(R.id.btnZoomOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControlsTemporarily();
                ViewGroup viewGroup = (ViewGroup) pager.findViewWithTag("Page" + pager.getCurrentItem());
                TouchListenerLayout imageView = viewGroup == null ? null : (TouchListenerLayout) viewGroup.getChildAt(0);
                if (imageView != null) {
                    // Divides the scale by 1.5 but never goes below the view's minimum scale.
                    imageView.setScale(Math.max(imageView.getScale() / 1.5f, imageView.getMinimumScale()), true);
                }
            }
        });

        ((TextView)root.findViewById(R.id.course_name)).setText(courseName);
        ((TextView)root.findViewById(R.id.course_id)).setText(courseId);
        // Shows the controls on first display, and they hide two seconds later.
        showControlsTemporarily();

        // Logs a custom "PageView" analytics event each time the view is created.
        com.crashlytics.android.answers.Answers.getInstance().logCustom(new com.crashlytics.android.answers.CustomEvent("PageView")
                .putCustomAttribute("Page", "Preview"));

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            courseId = getArguments().getString("course_id");
            courseName = getArguments().getString("course_name");
            semester = getArguments().getString("semister");
        }
    }

    /**
     * Needs the fragment's view as the snackbar's anchor, so nothing is shown before the view
     * exists or after it is destroyed.
     */
    public void showPageNotFound() {
        if (getView() != null)
            Snackbar.make(getView(), "صفحه موجود نیست", Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Uses the current value of fullscreen to hide or show everything around the pager, then flips
     * the flag. In the control button's parent, only children that are not the pager, a TextView,
     * the zoom holder, the prev/next buttons or the toggle button itself change visibility. The
     * course labels, the activity's action bar, user info holder and bottom bar change with them.
     */
    public void toggleFullscreen(View root) {
        View controlBtn = root.findViewById(R.id.control_visibilty);
        ViewGroup viewGroup = (ViewGroup) controlBtn.getParent();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (!(viewGroup.getChildAt(i) instanceof ViewPager)
                    && !(viewGroup.getChildAt(i) instanceof TextView)
                    && viewGroup.getChildAt(i).getId() != R.id.zoomHolders
                    && viewGroup.getChildAt(i).getId() != R.id.prev_btn
                    && viewGroup.getChildAt(i).getId() != R.id.next_btn
                    && viewGroup.getChildAt(i).getId() != R.id.control_visibilty) {
                viewGroup.getChildAt(i).setVisibility(fullscreen ? View.GONE : View.VISIBLE);
            }
        }

        root.findViewById(R.id.course_name).setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.course_id).setVisibility(fullscreen ? View.GONE : View.VISIBLE);

        // The cast assumes the host activity is MainActivity; when the fragment is detached,
        // getActivity() is null and the activity chrome is left unchanged.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            if (fullscreen){
                activity.getSupportActionBar().hide();
            } else {
                activity.getSupportActionBar().show();
            }
            ((View) activity.findViewById(R.id.user_info_holder)).setVisibility(fullscreen ? View.GONE : View.VISIBLE);
            ((View) activity.findViewById(R.id.bottomBar)).setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        }

        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) pager.getLayoutParams();
        FrameLayout.LayoutParams layoutParams2 =
                (FrameLayout.LayoutParams) emptyMessage.getLayoutParams();

        // While the chrome is hidden, the pager and empty message move to the top edge; when it is
        // shown, they sit 40 dp down.
        int topMargin = fullscreen ? 0 : AppUtils.dpToPx(40, getContext());
        layoutParams2.topMargin = topMargin;
        layoutParams.topMargin = topMargin;

        fullscreen = !fullscreen;

        ((ImageButton) controlBtn).setImageResource(
                fullscreen ?  R.drawable.ic_fullscreen_white_24dp
                        : R.drawable.ic_fullscreen_exit_white_24dp
        );
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the adapter already exists when loadFiles notifies it, and
        // the first page is shown only once the paths are known.
        loadFiles();
        showCurrentPage();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.sendAnalyticsScreen("مشاهده بسته موبایلی درس "+ courseId +" نیمسال "+ semester);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the fragment while the chrome is hidden toggles once to restore the action bar
        // and the activity's bars.
        if (!fullscreen) {
            toggleFullscreen(getView());
        }
    }

    /**
     * Builds one page view per file path of the current tab and reads filePaths and currentTab on
     * every call, so switchTab must reset it on the pager after changing tabs.
     */
    class PreviewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            try {
                // Returns 0 when filePaths is still null or has no entry for the tab.
                return filePaths.getJSONArray(currentTab).length();
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity works because instantiateItem returns the page view itself as the key
            // object.
            return (view == object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            try {
                LinearLayout linearLayout = new LinearLayout(PreviewFragment.this.getContext());
                linearLayout.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                linearLayout.setGravity(Gravity.CENTER);

                TouchListenerLayout imageView = new TouchListenerLayout(PreviewFragment.this.getContext());
                imageView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

                String path = filePaths.getJSONArray(currentTab).getString(position);
                imageView.setMaximumScale(4);
                // This tag lets the zoom buttons find the current page's view by position.
                linearLayout.setTag("Page" + position);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Reads only the image size from the file, without decoding pixels, to size the
                // Glide request.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opts);

                // limit the decoded width to twice the container width
                double thumbScale = 1.0;
                // For example, a 3000-pixel-wide image in a 1000-pixel-wide container gives a
                // scale of 2000/3000, so the image loads at 2000 pixels wide and its height
                // shrinks by the same factor.
                if (opts.outWidth > 2 * container.getMeasuredWidth())
                    thumbScale = container.getMeasuredWidth() * 2.0f / opts.outWidth;

                // Loads the image at the capped size, fitted into the view with a cross-fade. It
                // also requests a thumbnail load sized to the container for the first display.
                Glide
                        .with(container)
                        .load(new File(path))
                        .apply(RequestOptions.overrideOf((int) (opts.outWidth * thumbScale),
                                (int) (thumbScale * opts.outHeight)))
                        .apply(RequestOptions.fitCenterTransform())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .thumbnail(0.5f)
                        .thumbnail(Glide
                                .with(container)
                                .load(new File(path))
                                .apply(RequestOptions.overrideOf(container.getMeasuredWidth(), container.getMeasuredHeight()))
                                .apply(RequestOptions.fitCenterTransform()))
                        .into(imageView);

                // Any touch on the image brings the navigation and zoom controls back for two
                // seconds.
                imageView.setTouchListener(new Runnable() {
                    @Override
                    public void run() {
                        showControlsTemporarily();
                    }
                });

                linearLayout.addView(imageView);

                container.addView(linearLayout);
                return linearLayout;
            } catch (JSONException e) {

            }
            // Reached only when the path cannot be read for this position.
            return null;
        }
    }
}
