/*
 * A horizontal pager of twenty week pages, each a scrollable ExamCalendarView. initPager puts
 * baseDate ten weeks before the start of the current week, the adapter offsets each page by its
 * position in weeks from there, and the pager opens on page 10. The current week is therefore in
 * the middle, with ten weeks before it and nine after. Both touch handlers log an
 * IllegalArgumentException from the superclass and report the event as unhandled.
 */
package ir.selnerio;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import ir.selnerio.soalatpnuapp.utils.PersianDate;

import java.util.ArrayList;
import java.util.Date;

public class CalendarPagerView extends ViewPager
{
    /* Adapter that shows one week per page */
    private class WeekPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            /* Number of weeks covered by the pager */
            return 20;
        }

        @SuppressWarnings ("deprecation")
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The ScrollView is the page key, so isViewFromObject compares by identity and
            // destroyItem removes that same view.
            ScrollView scrollView = new ScrollView(getContext());
            ExamCalendarView calendarView = new ExamCalendarView(scrollView.getContext());
            ArrayList<ExamCalendarView.HourRange> hourRanges = new ArrayList<>();
            // HourRange is inclusive at both ends, so these two ranges hide hours 0–6 and 21–24,
            // leaving rows for 07:00 through 20:00.
            hourRanges.add(new ExamCalendarView.HourRange(0, 6));
            hourRanges.add(new ExamCalendarView.HourRange(21, 24));
            calendarView.setIgnoreHourRanges(hourRanges);
            // Page p starts p weeks after baseDate, so page 10 is 70 days later, which is the
            // current week; the long literals keep the millisecond product out of int overflow.
            calendarView.setWeek(new PersianDate(baseDate.getTime() + position * 7 * 24L * 3600L * 1000L));
            scrollView.addView(calendarView);
            container.addView(scrollView);
            return scrollView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }

    private PersianDate baseDate;

    public CalendarPagerView(Context context)
    {
        super(context);
        initPager();
    }

    public CalendarPagerView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        initPager();
    }

    private void initPager()
    {
        PersianDate currentDate = new PersianDate(new Date().getTime());
        // Subtracting the day-of-week index reaches the week's first day, the same step setWeek
        // takes, and the extra 70 days moves ten weeks earlier.
        baseDate = new PersianDate(currentDate.getTime() - (currentDate.getDayOfWeek() + 70) * 24L * 3600L * 1000L);

        setAdapter(new WeekPagerAdapter());
        setCurrentItem(10);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        try
        {
            return super.onInterceptTouchEvent(ev);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        try
        {
            return super.onTouchEvent(ev);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
