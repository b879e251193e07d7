/*
 * Shows the exam calendar screen: a swipeable calendar view with two buttons that page it one step
 * back or forward, and a line listing how many hours before an exam the user is reminded. On view
 * creation it may also open a one-time intro dialog whose HTML text and "don't show again" flag
 * live in the app's key-value store. The host activity is kept as a listener only while attached
 * and only if it implements the listener interface.
 */
package ir.selnerio.soalatpnuapp.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import ir.selnerio.CalendarPagerView;
import ir.selnerio.soalatpnuapp.AppConfig;
import ir.selnerio.soalatpnuapp.R;

public class CalendarFragment extends Fragment {
    private CalendarListener listener;

    public static CalendarFragment newInstance(String param1, String param2) {
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calendar, container, false);

        final CalendarPagerView calendarView = v.findViewById(R.id.calendar_view);

        v.findViewById(R.id.last_week_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // arrowScroll with FOCUS_LEFT moves the pager one page back; the next
                        // button below uses FOCUS_RIGHT to move one page forward.
                        calendarView.arrowScroll(View.FOCUS_LEFT);
                    }
                }
        );
        v.findViewById(R.id.next_week_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        calendarView.arrowScroll(View.FOCUS_RIGHT);
                    }
                }
        );
        // A missing flag reads as "false", so the dialog appears on the first visit. It keeps
        // appearing on every view creation until the flag is stored as "true".
        if(AppConfig.activeDatabase.getValueOrDefault("calendar_init_message_dont_show", "false").equals("false")) {
            String msg = AppConfig.activeDatabase.getValueOrDefault("calendar_init_message_main_html", "");

            // No parent is given because the alert dialog hosts this view itself.
            final View dialogView = inflater.inflate(R.layout.video_tutorial_dialog, null);

            ((TextView)dialogView.findViewById(R.id.videos_message_text)).setText(Html.fromHtml(msg));

            // The flag is written only if the box is checked when Close is pressed. Closing it any
            // other way leaves the dialog due again next time.
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(((CheckBox)dialogView.findViewById(R.id.dont_show_again_check)).isChecked()) {
                        AppConfig.activeDatabase.putValue("calendar_init_message_dont_show", "true");
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setView(dialogView)
                    .setTitle("تقویم امتحانات")
                    .setNeutralButton("بستن", onClick)

                    .show();
        }

        TextView calendarInfoText = v.findViewById(R.id.calendar_info_text);
        // Each reminder offset becomes one phrase, and the phrases are joined with the
        // conjunction; supportedVersions {24, 2} gives "24ساعت و 2ساعت".
        String[] hoursInfoStr = new String[AppConfig.supportedVersions.length];
        for (int i = 0; i < AppConfig.supportedVersions.length; i++)
            hoursInfoStr[i] = String.format("%dساعت", AppConfig.supportedVersions[i]);
        calendarInfoText.setText("آزمون‌های اضافه شده در تقویم در زمان‌های " + TextUtils.join(" و ", hoursInfoStr) + " قبل از آزمون به شما یادآوری خواهد شد.");

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement CalendarListener, the field stays null.
        if (context instanceof CalendarListener) {
            listener = (CalendarListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the field here stops the fragment from holding a detached activity.
        listener = null;
    }

    public interface CalendarListener {
    }
}
