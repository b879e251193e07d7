/*
 * Builds an editable weekly grid of exam slots and keeps it in step with stored data. setWeek
 * rebuilds a header of seven dates and one row for each hour from 0 to 24 that no ignore range
 * covers, tags each day cell "date_hour", and then loads stored events into the cells whose tags
 * match. Tapping a cell opens a dialog to name, rename or delete an exam there. Events persist as
 * one JSON array under "exam_calendar_events" in AppConfig.activeDatabase, and eventTags tracks
 * which cells hold a label. setIgnoreHourRanges must be called before setWeek to affect the rows.
 */
package ir.selnerio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.selnerio.soalatpnuapp.AppConfig;
import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.R;
import ir.selnerio.soalatpnuapp.utils.PersianDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings ("deprecation")
public class ExamCalendarView extends TableLayout
{
    /* This class should be used for representing interval of hours */
    public static class HourRange
    {
        private int startHour;
        private int endHour;

        public HourRange(int startHour, int endHour)
        {
            this.startHour = startHour;
            this.endHour = endHour;
        }

        /**
         * Both ends are inclusive, so a range (21, 24) hides hours 21, 22, 23 and 24.
         */
        public boolean contains(int hour)
        {
            return hour >= startHour && hour <= endHour;
        }
    }

    // Carries a cell and its text so setEventLabel can apply the label later, from the view's
    // message queue.
    public abstract class EventLabelTask implements Runnable
    {
        protected AutofitTextView view;
        protected String text;

        public EventLabelTask(AutofitTextView view, String text)
        {
            this.view = view;
            this.text = text;
        }
    }

    // Hours that setWeek skips when building rows; setIgnoreHourRanges replaces the whole list.
    ArrayList<HourRange> hourRanges = new ArrayList<>();
    // Tags of cells in this view that hold an event; saveEvents writes exactly these, so removing
    // a tag here drops that event from storage on the next save.
    private HashSet<String> eventTags = new HashSet<>();
    private HashMap<String, LayerDrawable> tagDrawables = new HashMap<>();

    // Set by setWeek to the first day of the displayed week.
    private PersianDate baseDate = null;

    public ExamCalendarView(Context context)
    {
        super(context);
    }

    public void saveEvents()
    {
        JSONArray events = new JSONArray();
        // Stored events of other weeks (no cell in this view) are kept as they are.
        try
        {
            // Stored entries whose tag matches a cell in this view are left out, so eventTags
            // alone decides those cells; for example, a deleted cell's entry disappears. A
            // JSONException stops the copy and keeps only the entries copied before it.
            JSONArray stored = new JSONArray(AppConfig.activeDatabase.getValueOrDefault("exam_calendar_events", "[]"));
            for (int itemIndex = 0; itemIndex < stored.length(); itemIndex++)
            {
                if (findViewWithTag(stored.getJSONObject(itemIndex).getString("tag")) == null)
                    events.put(stored.getJSONObject(itemIndex));
            }
        }
        catch (JSONException jsonException) { /* Ignored */ }
        // Each labelled cell's current text becomes the stored name.
        for (String tag : eventTags)
        {
            TextView view = (TextView) findViewWithTag(tag);
            String eventName = view.getText().toString();

            JSONObject event = new JSONObject();
            try
            {
                event.put("tag", tag);
                event.put("name", eventName);
            }
            catch (JSONException jsonException) { /* Ignored */ }

            events.put(event);
        }
        // The entire list is rewritten on each save: other weeks' stored events and this view's
        // tagged ones.
        AppConfig.activeDatabase.putValue("exam_calendar_events", events.toString());
    }

    @SuppressLint ("SetTextI18n")
    public void setWeek(PersianDate baseDate)
    {
        // Steps back from the given date by its day-of-week index to reach the first day of that
        // week; the end date is six days later.
        PersianDate weekBeginDate = new PersianDate(baseDate.getTime());
        weekBeginDate.addDays(-baseDate.getDayOfWeek());

        this.baseDate = new PersianDate(weekBeginDate.getTime());
        PersianDate weekEndDate = new PersianDate(weekBeginDate.getTime());
        weekEndDate.addDays(6);

        // The grid is rebuilt from scratch, which lets setWeek be called again on the same view.
        removeAllViews();

        setOrientation(VERTICAL);

        LayoutInflater rowLayoutInflater = LayoutInflater.from(getContext());

        /* Constructing the header of the table */
        LinearLayout headerRow = (LinearLayout) rowLayoutInflater.inflate(R.layout.layout_calendar_header_row, null);
        // Header child 0 is the hour column, so children 1 onward each get one date, and
        // dateKeys[i] holds the key for column i+1; these keys are later used to build the cell
        // tags.
        PersianDate dateItr = new PersianDate(weekBeginDate.getTime());
        String[] dateKeys = new String[7];
        for (int index = 1; index < headerRow.getChildCount(); index++)
        {
            AutofitTextView dayTextView = (AutofitTextView) headerRow.getChildAt(index);
            dayTextView.setText(String.format("%s\n%d %s", dateItr.getDayName(), dateItr.getDay(), dateItr.getMonthName()));
            dateKeys[index - 1] = String.format("%04d-%02d-%02d", dateItr.getYear(), dateItr.getMonth(), dateItr.getDay());
            dateItr.addDays(1);
        }
        addView(headerRow);

        /* Constructing the normal hour range rows of the table */
        for (int hourIndex = 0; hourIndex <= 24; hourIndex++)
        {
            // Hours 0 to 24 inclusive are considered, and an hour inside any ignore range gets no
            // row.
            boolean ignore = false;
            for (HourRange hourRange : hourRanges)
            {
                if (hourRange.contains(hourIndex))
                    ignore = true;
            }
            if (ignore)
                continue;

            LinearLayout currentRow = (LinearLayout) rowLayoutInflater.inflate(R.layout.layout_calendar_normal_row, null);
            AutofitTextView indexCell = (AutofitTextView) currentRow.getChildAt(0);
            // Locale.ENGLISH keeps the hour label in Western digits whatever the device locale is.
            indexCell.setText(String.format(Locale.ENGLISH, "%02d:00", hourIndex));
            int paddingPixels = AppUtils.dpToPx(7.0F, getContext());
            indexCell.setPadding(paddingPixels, paddingPixels * 2, paddingPixels, paddingPixels * 2);

            for (int dayIndex = 1; dayIndex < currentRow.getChildCount(); dayIndex++)
            {
                AutofitTextView currentCell = (AutofitTextView) currentRow.getChildAt(dayIndex);
                // The tag joins the column's date key and the hour, for example "1402-03-05_14";
                // it is both the JSON key and what findViewWithTag matches.
                String currentTag = dateKeys[dayIndex - 1] + "_" + hourIndex;

                currentCell.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
                currentCell.setTag(currentTag);
                currentCell.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(final View view)
                    {
                        // The editor starts with the cell's current text, so an existing exam can
                        // be renamed.
                        final EditText eventName = new EditText(getContext());
                        eventName.setText(((TextView) view).getText());

                        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                                .setTitle("نام امتحان")
                                .setView(eventName)
                                .setPositiveButton("تایید", null)
                                .setNegativeButton("بستن", null)
                                .setNeutralButton("حذف", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Deletion asks for confirmation first. On "yes" it
                                        // restores the plain background, clears the text, removes
                                        // the tag and saves, which removes the entry from storage.
                                        new AlertDialog.Builder(getContext())
                                                .setTitle("اخطار")
                                                .setMessage(String.format("آیا از حذف امتحان «%s» از تقویم امتحانات خود اطمینان دارید؟", ((TextView) view).getText()))
                                                .setPositiveButton("بله", new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        view.setBackgroundResource(R.drawable.drawable_calendar_normal_background);
                                                        ((AutofitTextView) view).setText("");
                                                        eventTags.remove(view.getTag().toString());
                                                        saveEvents();
                                                    }
                                                })
                                                .setNegativeButton("خیر", null)
                                                .show();
                                    }
                                })
                                .create();

                        dialog.show();
                        // The positive listener is set after show() because getButton returns null
                        // before then, and a builder listener always dismisses the dialog. This
                        // one returns early on an empty name so the dialog stays open.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (eventName.getText().length() == 0)
                                {
                                    Toast.makeText(getContext(), "سوالات پی\u200cان\u200cیو:\nنام امتحان را وارد کنید", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                setEventLabel(view.getTag().toString(), eventName.getText().toString());

                                dialog.dismiss();
                            }
                        });
                    }
                });
            }
            addView(currentRow);
        }

        loadEvents();

        invalidate();
    }

    public boolean setEventLabel(String tag, String labelText)
    {
        // Returns false when no cell here carries the tag, for example an event from another week,
        // and loadEvents then skips it.
        final View view = findViewWithTag(tag);
        if (view == null)
            return false;

        eventTags.add(tag);

        // Posted so the work runs after layout. The measured size is then fixed on the cell, so a
        // long label shrinks, down to 2sp, instead of resizing the cell.
        view.post(new EventLabelTask((AutofitTextView) view, labelText.trim())
        {
            @Override
            public void run()
            {
                view.setWidth(view.getMeasuredWidth());
                view.setHeight(view.getMeasuredHeight());

                view.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, 2.0F);
                view.setBackgroundResource(R.drawable.drawable_calendar_event_background);
                view.setText(text);
                view.setSizeToFit();

                // Every applied label triggers a full save, including those from loadEvents, so
                // loading a week rewrites storage once per matching event.
                saveEvents();
            }
        });

        return true;
    }

    public void loadEvents()
    {
        try
        {
            // Missing keys or malformed data end the loop in the empty catch, keeping the labels
            // already applied.
            JSONArray events = new JSONArray(AppConfig.activeDatabase.getValueOrDefault("exam_calendar_events", "[]"));
            for (int itemIndex = 0; itemIndex < events.length(); itemIndex++)
            {
                JSONObject event = events.getJSONObject(itemIndex);
                setEventLabel(event.getString("tag"), event.getString("name"));
            }
        }
        catch (JSONException jsonException) { /* Ignored */ }
    }

    public void setIgnoreHourRanges(ArrayList<HourRange> ranges)
    {
        // Keeps the caller's list itself; only later setWeek calls use it.
        hourRanges = ranges;
    }
}
