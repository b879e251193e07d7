/*
 * Builds the home screen: an image slider fed by a list from the server, a row of three menu
 * buttons and a search button. onCreateView first fills the slider from the list cached in
 * AppConfig.activeDatabase. loadSliders then refreshes that list on a background thread, downloads
 * images that are not yet on disk into the app's files directory, and rebuilds the slider on the
 * UI thread. Each slide carries an action string that opens a link, shows an alert, or moves
 * inside the app by replacing the fragment in main_container_frame or switching a MainActivity
 * bottom bar tab. The slider field is shared by setupSlider, updateSliderSize and the lifecycle
 * methods, which start its auto cycle in onResume, stop it in onStop, and hold the activity in
 * portrait while the fragment is resumed.
 */
package ir.selnerio.soalatpnuapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;

import ir.selnerio.soalatpnuapp.ApiClient;
import ir.selnerio.soalatpnuapp.AppConfig;
import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.MainActivity;
import ir.selnerio.soalatpnuapp.R;
import ir.selnerio.soalatpnuapp.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    //BACKGROUND THINGS CHECK
    private static WeakReference<BitmapDrawable> cachedBackground = new WeakReference<>(null);
    /**
     * Set by setupSlider and used by updateSliderSize, onResume and onStop; it stays null until
     * setupSlider has run.
     */
    private SliderLayout slider;

    private Callback listener;

    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Paints the holder's background and adds one button per menu entry; each button's tag holds
     * the entry key, and the click handler uses that key to pick the action.
     */
    private void addMenuItems(final View view,final LayoutInflater mInflater){
        final LinearLayout btnsHold = (LinearLayout) view.findViewById(R.id.home_action_button_holder);
        // The bitmap is decoded only when there is no cached drawable, so recreating the view does
        // not decode it again.
        if(cachedBackground.get() == null) {

            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.account_info_bg);
            // Both minimum sizes return 0 so the bitmap's pixel size does not become a minimum
            // size for the holder; the background stretches to whatever size the layout gives.
            BitmapDrawable drawable = new BitmapDrawable(b) {
                @Override
                public int getMinimumHeight() {
                    return 0;
                }

                @Override
                public int getMinimumWidth() {
                    return 0;
                }
            };
            drawable.setTileModeXY(drawable.getTileModeX(), drawable.getTileModeY());
            cachedBackground = new WeakReference<>(drawable);
        }
        btnsHold.setBackgroundDrawable(cachedBackground.get());



        // The order of entries here is the left-to-right order of the buttons in the holder.
        ArrayList<MenuFragment.MenuItem2> itms = new ArrayList<>();

        itms.add(new MenuFragment.MenuItem2("services","خدمات",R.drawable.ic_settings_black_24dp));
        itms.add(new MenuFragment.MenuItem2("chart","چارت و منابع درسی",R.drawable.ic_school_black_24dp));
        itms.add(new MenuFragment.MenuItem2("share","اشتراک گذاری",R.drawable.ic_share_black_24dp));


        for(int i=0;i<itms.size();i++){
            // The item is inflated with no parent, so its layout XML gets no LinearLayout params;
            // the params set next supply them.
            View view2 = mInflater.inflate(R.layout.main_menu_item,null);
            // Weight 1 on every item makes the three buttons share the holder's width equally.
            ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1);
            view2.setLayoutParams(lp);

            MenuFragment.MenuItem2 item = itms.get(i);
            ImageView icon = (ImageView) view2.findViewById(R.id.icon);
            TextView name = (TextView) view2.findViewById(android.R.id.text1);
            TextView notiHolder = (TextView) view2.findViewById(R.id.noti_holder);

            name.setText(item.title);
            name.setTextColor(Color.WHITE);
            // A zero resource id means no icon, so the layout's default image is kept.
            if(item.iconRes != 0) {
                icon.setImageResource(item.iconRes);
            }
            view2.setTag(item.key);
            view2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "share" returns at once; "chart" and "services" each push a fragment onto
                    // the back stack with the same zoom animations, so Back returns to this
                    // screen.
                    if (v.getTag().equals("share")) {
                        AppUtils.shareApp(getContext());
                        return;
                    }
                    if (v.getTag().equals("chart")) {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
                        transaction.replace(R.id.main_container_frame, ChartFragment.newInstance("", ""), "chartFragment").addToBackStack("chartFragment");
                        transaction.commit();
                    }
                    if (v.getTag().equals("services")) {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
                        transaction.replace(R.id.main_container_frame, MenuFragment.newInstance("", ""), "menuFragment").addToBackStack("menuFragment");
                        transaction.commit();
                    }
                }
            });
            btnsHold.addView(view2);
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    private void refreshSliderSize(){
        updateSliderSize(null);
    }

    /**
     * Runs on a plain background thread. It fetches the slider list, stores it under the "slider"
     * key, and downloads any missing images to files/sliders/<id>.jpg. The slider is rebuilt on
     * the UI thread after every load.
     */
    private void loadSliders(final View view){

        // A plain Thread, not tied to the lifecycle, so it can still be running after the fragment
        // leaves the screen.
        new Thread(new Runnable() {

            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                // A failure to put the course name is ignored and the request goes out with an
                // empty body.
                try {
                    jsonObject.put("app_id", AppConfig.selectedCourseName);
                } catch (JSONException e) {
                }
                String res = ApiClient.request(getActivity(),"AppV","requestSlider",jsonObject,false);
                try{
                    // Any parse failure of the list response, or a missing "result" array, jumps
                    // to the outer catch, so the cached list and the slider stay as they were.
                    JSONObject resObject = new JSONObject(res);
                    JSONArray arr = resObject.getJSONArray("result");
                    AppConfig.activeDatabase.putValue("slider",arr.toString());

                    ArrayList<Integer> slidersToDwn = new ArrayList<>();
                    // Only ids with no file at files/sliders/<id>.jpg are queued; files that
                    // already exist are never downloaded again, even if the server image has
                    // changed.
                    for(int i=0;i<arr.length();i++){
                        JSONObject jo = arr.getJSONObject(i);
                        int id = jo.getInt("id");
                        String filePath = getContext().getFilesDir() + "/sliders/" + id + ".jpg";
                        File tf = new File(filePath);
                        if(!tf.exists()){
                            slidersToDwn.add(id);
                        }
                    }

                    File f = new File(getContext().getFilesDir() + "/sliders/");
                    // Creates the sliders directory before the first write, because
                    // FileOutputStream does not create parent directories.
                    f.mkdirs();

                    //sliders to downloads...
                    for(int i=0;i<slidersToDwn.size();i++){
                        int id = slidersToDwn.get(i);

                        JSONObject jsonObject2 = new JSONObject();
                        jsonObject2.put("id",id);
                        String res2 = ApiClient.request(getActivity(),"AppV","requestSliderImage",jsonObject2,false);

                        // Each image has its own try, so one failed download or bad response only
                        // skips that image and the loop carries on with the next id.
                        try{
                            JSONObject resObject2 = new JSONObject(res2);
                            String encImg = resObject2.getString("result");
                            // Flag 0 is Base64.DEFAULT; the decoded bytes are written unchanged,
                            // with no check that they form a JPEG.
                            byte[] imageBytes = Base64.decode(encImg,0);
                            File fl = new File(getContext().getFilesDir()+"/sliders/"+id+".jpg");
                            try (FileOutputStream fos = new FileOutputStream(fl)) {
                                fos.write(imageBytes);
                            } catch (java.io.IOException e) {
                                // A partly written image is removed, so a later load fetches it again.
                                fl.delete();
                                throw e;
                            }
                        }catch(Exception ec){
                            ec.printStackTrace();
                        }
                    }

                    // The slider is repainted after every load, since another view's thread may
                    // have saved the images after this view first set up its slider.
                    // getActivity() and getContext() are called from the worker thread with no null check. If the
                    // fragment has detached by then, the outer catch logs the exception and
                    // the update is dropped.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Previous slides are removed before setupSlider adds them again;
                            // without this each reload would append duplicates of every slide.
                            SliderLayout slider1 = (SliderLayout) view.findViewById(R.id.slider_holder);
                            slider1.removeAllSliders();
                            //WE'RE CALLING IT TO REPAINT THE SLIDER
                            setupSlider(view);
                        }
                    });

                }catch (Exception ec){
                    ec.printStackTrace();
                }
            }

        }).start();

    }

    /**
     * Rebuilds the slides from the cached list, adding only entries whose image file already
     * exists, then sets transition, indicator and timing. Called once from onCreateView and again
     * after each background load.
     */
    private void setupSlider(View view){
        slider = (SliderLayout) view.findViewById(R.id.slider_holder);
        String cachedData = AppConfig.activeDatabase.getValue("slider");

        // With no cached list, for example on first launch, the slider is left unconfigured; the
        // background load calls this method again once the list is stored.
        if(cachedData == null){
            return;
        }

        refreshSliderSize();


        try{
            JSONArray arr = new JSONArray(cachedData);
            for(int i=0;i<arr.length();i++){
                JSONObject jo = arr.getJSONObject(i);
                String id  = jo.getString("id");
                final String action  = jo.getString("action");
                // Stops building if the fragment has detached, so slides added so far stay but
                // transitions and duration are not set.
                if(getContext() == null){
                    return;
                }
                File fl = new File(getContext().getFilesDir()+"/sliders/"+id+".jpg");
                // Entries whose image is still missing are skipped; they appear on a later rebuild
                // once the file is saved.
                if(fl.exists()){
                    TextSliderView textSliderView = new TextSliderView(getContext());
                    textSliderView
                            .image(fl)
                            .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                                @Override
                                public void onSliderClick(BaseSliderView slider) {

                                    //Action Handler
                                    if(action.contains("http://") || action.contains("https://")){
                                        //Its a link

                                        Intent linkAction = new Intent(Intent.ACTION_VIEW);
                                        linkAction.setData(Uri.parse(action));

                                        HomeFragment.this.startActivity(linkAction);
                                        return;
                                    }

                                    if(action.contains("alert://")){
                                        new AlertDialog.Builder(getActivity()).setMessage(action.substring(8)).setNeutralButton("بستن", null).show();
                                        return;
                                    }

                                    if(action.contains("app://")){
                                        String appAction = action.substring(6);
                                        Fragment frag = null;
                                        String tag = "";
                                        // The transaction is opened before the action is known; it
                                        // is committed only if a fragment was chosen.
                                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                        transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);

                                        if(appAction.equals("search")){
                                            frag = SearchFragment.newInstance("","");
                                            tag = "searchFragment";
                                        }else if(appAction.equals("archive")){
                                            ((MainActivity) getActivity()).bottomBar.selectTabAtPosition(4, true);
                                        }else if(appAction.equals("news_list")){
                                            frag = NewsListFragment.newInstance("","");
                                            tag = "newsListFragment";
                                        }else if(appAction.equals("events_list")){
                                            // Same fragment type as news_list, but the "EVENTS"
                                            // argument selects the event list; both use the same
                                            // back stack tag.
                                            frag = NewsListFragment.newInstance("EVENTS","");
                                            tag = "newsListFragment";
                                        }else if(appAction.equals("credits")){
                                            ((MainActivity) getActivity()).bottomBar.selectTabAtPosition(3, true);
                                        }else if(appAction.equals("support")){
                                            ((MainActivity) getActivity()).bottomBar.selectTabAtPosition(1, true);
                                        }else if(appAction.equals("charts")){
                                            frag = ChartFragment.newInstance("","");
                                            tag = "chartFragment";
                                        }else if(appAction.equals("update")){
                                            frag = UpdateFragment.newInstance("","");
                                            tag = "updateFragment";
                                        }else if(appAction.equals("settings")){
                                            Intent i = new Intent(getActivity(), SettingsActivity.class);
                                            HomeFragment.this.startActivity(i);
                                        }else if(appAction.equals("help")){
                                            frag = HelpFragment.newInstance("","");
                                            tag = "helpFragment";
                                        }

                                        // An unknown app action leaves frag null and the click
                                        // does nothing.
                                        if(frag != null){
                                            transaction.replace(R.id.main_container_frame, frag, tag).addToBackStack(tag);
                                            transaction.commit();
                                        }

                                        return;
                                    }

                                }
                            }).setScaleType(BaseSliderView.ScaleType.Fit);
                    slider.addSlider(textSliderView);
                }
            }

        }catch (JSONException ee){
            ee.printStackTrace();
        }

        slider.setPresetTransformer(SliderLayout.Transformer.Accordion);
        slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        slider.setCustomAnimation(new DescriptionAnimation());
        // Default time each slide is shown, replaced by the stored "menu_slider_duration" value
        // when it parses as an integer; a value that does not parse keeps the default.
        int duration = 6000;
        String durationStr = AppConfig.activeDatabase.getValue("menu_slider_duration");
        if(durationStr != null){
            try {
                duration = Integer.parseInt(durationStr);
            }catch(Exception ec){
            }
        }
        slider.setDuration(duration);
        // Focus is requested so the slider takes focus within the fragment's view.
        slider.setFocusableInTouchMode(true);
        slider.requestFocus();

    }

    /**
     * Computes a slider size from the screen: width is the shorter screen side, height is 4/5 of
     * that width rounded to whole dp, capped at the longer side minus the action bar divided by
     * 2.8. Example at density 2 on 1080x1920 with a 112 px action bar: width 1080, height
     * (540*4/5)*2 = 864, cap (1920-112)/2.8 = 645.7, so height becomes 645.
     */
    private void updateSliderSize(View view){

        try {
            int actionBarHeight;
            double ratio = getResources().getDisplayMetrics().density;

            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            } else {
                actionBarHeight = 0;
            }
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Using min and max of the two sides gives the same portrait-based size in either
            // orientation.
            int sliderW = Math.min(displayMetrics.widthPixels,displayMetrics.heightPixels);
            int availableH = Math.max(displayMetrics.widthPixels,displayMetrics.heightPixels) - actionBarHeight;
            // Dividing by density first rounds the width down to whole dp before the 4:5 ratio is
            // applied, then converts back to pixels.
            int sliderH = (int) ((int)(sliderW / ratio) * 4 / 5 * ratio);
            double maxH = availableH / 2.8;

            if(sliderH > maxH){
                //H is limit
                sliderH = (int) maxH;
                int limitedW = (int)(sliderH / ratio) * 5 / 4;
            }

            // The size is applied only when a view is passed; callers passing null stop here after
            // computing it.
            if(view == null){
                return;
            }

            if(slider != null) {
                // RelativeLayout params, so the slider's parent in the layout has to be a
                // RelativeLayout.
                slider.setLayoutParams(new RelativeLayout.LayoutParams(sliderW, sliderH));
                slider.invalidate(); //INVALIDATE THE VIEW
            }
        }catch(IllegalStateException lstat){
            lstat.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Checks the orientation of the screen
        if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {
            super.onConfigurationChanged(newConfig);
        }
        // Recomputes the slider size after every configuration change, portrait or not.
        refreshSliderSize();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        final View view = inflater.inflate(R.layout.fragment_home, container, false);

        //Create the search button

        view.findViewById(R.id.home_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a forced update is required the search screen is not opened.
                if(AppUtils.isForceUpdateRequired(getActivity())){
                    return;
                }
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
                transaction.replace(R.id.main_container_frame, new SearchFragment(),"searchFragment").addToBackStack("searchFragment");
                transaction.commit();
            }
        });


        //SET UP IMAGE SLIDER
        setupSlider(view);
        // Runs after setupSlider has shown the cached slides, so the screen shows the last known
        // slider at once and is rebuilt when fresh data arrives.
        loadSliders(view);
        addMenuItems(view,inflater);

        // Called after setupSlider, which sets the slider field, so the computed size can be
        // applied.
        updateSliderSize(view);


        //SEND ANALYTICS DATA
        Answers.getInstance().logCustom(new CustomEvent("PageView").putCustomAttribute("Page", "Home"));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(getActivity() != null) {
            // Portrait is requested while this screen is resumed; onPause releases it back to the
            // user's setting.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if(slider != null) {
            // Null when setupSlider has not yet run; starting and stopping the cycle in onResume
            // and onStop keeps it from running while the screen is not visible.
            slider.startAutoCycle();
        }

        //SEND ANALYTICS DATA
        AppUtils.sendAnalyticsScreen("خانه");
    }

    @Override
    public void onStop() {
        if(slider != null) {
            slider.stopAutoCycle();
        }

        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    public interface Callback{

    }
}
