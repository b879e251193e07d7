/*
 * Feeds a RecyclerView on the support screen from a list whose first entry is a new-ticket form,
 * followed by submitted tickets and, when more remain, a trailing null shown as a "show more"
 * card. getItemViewType maps each position to 2 (form), 1 (ticket) or 3 (more), createItemView
 * inflates the matching layout, and bindItem fills or wires it. The more card pages through the
 * static allTickets list five entries at a time. The form checks its inputs, asks for
 * confirmation, posts the ticket to the "AppV" API on a background thread, and then has the owning
 * SupportFragment reload its tickets.
 */
package ir.selnerio.soalatpnuapp.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import ir.selnerio.soalatpnuapp.ApiClient;
import ir.selnerio.soalatpnuapp.AppConfig;
import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.R;
import ir.selnerio.soalatpnuapp.fragments.SupportFragment.Category;

import java.util.ArrayList;

import org.json.JSONObject;

class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketViewHolder> {

    /**
     * The caller's list itself is stored, so the more button's in-place edits are seen by anyone
     * else holding it.
     */
    private ArrayList<Ticket> tickets;
    /**
     * Supplies the category list for the spinner and the root view that holds the package-request
     * section and the snackbars.
     */
    private SupportFragment supportFragment;

    public TicketAdapter(ArrayList<Ticket> tickets, SupportFragment supportFragment) {
        this.tickets = tickets;
        this.supportFragment = supportFragment;
    }

    public TicketViewHolder createItemView(ViewGroup parent, int viewType) {
        View v = null;
        // viewType values come from getItemViewType; each picks its own layout, and every layout's
        // root is cast to CardView for the holder.
        if (viewType == 1) { // normal record
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ticket_data_item, parent, false);
        } else if (viewType == 2) { // new ticket
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_ticket_item, parent, false);
            Spinner spinner = (Spinner) v.findViewById(R.id.ticket_cats);
            // The spinner shows supportFragment.categories as they are when this form view is
            // created. Both overrides inflate a fresh row on every call instead of reusing
            // convertView, and show only the category title.
            spinner.setAdapter(new ArrayAdapter<Category>(parent.getContext(), android.R.layout.simple_spinner_item, supportFragment.categories) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    Category category = getItem(position);
                    View itemView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);

                    // Dynamically add padding at runtime
                    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                    // 10 dp converted for this screen, for example 20 px at a density of 2.0,
                    // applied to all four sides of each drop-down row.
                    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
                    itemView.setPadding(px, px, px, px);

                    ((TextView) itemView).setText(category.title);
                    return itemView;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    Category category = getItem(position);
                    View itemView = inflater.inflate(R.layout.support_simple_spinner_dropdown_item, null);
                    ((TextView) itemView).setText(category.title);
                    return itemView;
                }
            });
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Category cat = (Category) parent.getItemAtPosition(position);
                    // The package-request fields are found in the fragment's view, not in this
                    // card. They are shown only for category id 4 and hidden for any other choice
                    // or for no choice.
                    if (supportFragment.getView() != null) {
                        supportFragment.getView().findViewById(R.id.package_request_ticket_holder).setVisibility((cat.id == 4) ? View.VISIBLE : View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    if (supportFragment.getView() != null) {
                        supportFragment.getView().findViewById(R.id.package_request_ticket_holder).setVisibility(View.GONE);
                    }
                }
            });

            LinearLayout supportNotesHolder = v.findViewById(R.id.support_notes_holder);
            // Support notes are loaded into the form card each time a form view is created.
            AppUtils.loadNotes(parent.getContext(), supportNotesHolder, "SUPPORT");

        } else if (viewType == 3) { // more button
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.load_more_tickets_item, parent, false);
        }
        TicketViewHolder itemView = new TicketViewHolder((CardView) v);
        return itemView;
    }

    @Override
    public TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(TicketViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the form, even if its entry is null. A null at any later position
        // is the more button, and every other entry is a ticket.
        if (position != 0 && tickets.get(position) == null) return 3; // more button
        return (position == 0) ? 2 : 1; // if is 1st position it will be 2 (add ticket) otherwise 1 (normal data)
    }

    /**
     * Full list that the more button copies from. It is read by index in step with tickets, so
     * both lists must hold each entry at the same position, and this list must be set before the
     * button is clicked.
     */
    public static ArrayList<Ticket> allTickets; // backup support list

    public void bindItem(final TicketViewHolder holder, int position) {
        if (getItemViewType(position) == 1) { // tickets
            Ticket ticket = tickets.get(position);
            holder.titleView.setText(ticket.title);
            holder.dateView.setText(ticket.date);
            holder.textView.setText(ticket.text);
            // A reply stored as the text "null" marks an unanswered ticket, which is shown centred
            // in red.
            if (ticket.reply.equals("null")) {
                holder.replyView.setText("بدون پاسخ");
                holder.replyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                holder.replyView.setTextColor(Color.RED);
            } else {
                // Escaped "\n" sequences in the reply are turned into real line breaks. The
                // centred red styling of the branch above is undone for a recycled view.
                holder.replyView.setGravity(Gravity.TOP | Gravity.START);
                holder.replyView.setTextColor(0xFF1B5E20);
                holder.replyView.setText(ticket.reply.replace("\\n", "\n"));
            }
        } else if (getItemViewType(position) == 3) { // more button
            holder.textView.setText("نمایش بیشتر...");
            // A new listener is set on each bind, replacing the one left from the view's previous
            // use.
            View.OnClickListener moreButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove more button
                    tickets.remove(tickets.size() - 1);
                    // add up to 5 more tickets
                    for (int i = 0; i < 5; i++) {
                        // Example: after the trailing null is removed, tickets holds 6 entries and
                        // allTickets holds 9. The loop copies indices 6, 7 and 8, and its last two
                        // turns do nothing. The sizes then match, so no null is added back and the
                        // button disappears.
                        if (tickets.size() < allTickets.size()) {
                            tickets.add(allTickets.get(tickets.size()));
                        }
                    }
                    // check for more tickets
                    if (tickets.size() != allTickets.size()) {
                        tickets.add(null);
                    }
                    // The whole list is refreshed, since an entry was removed and others were
                    // added.
                    notifyDataSetChanged();
                }
            };
            holder.textView.setOnClickListener(moreButtonClickListener);
        } else { // new ticket
            holder.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both spinners return to their first item; for the grade spinner that is
                    // position 0, which send rejects as "no grade chosen".
                    holder.categorySpinner.setSelection(0);
                    holder.titleInput.setText("");
                    holder.textInput.setText("");
                    holder.gradeSpinner.setSelection(0);
                    holder.fieldNameInput.setText("");
                    holder.branchNameInput.setText("");
                    holder.courseNameInput.setText("");
                    holder.courseIdInput.setText("");

                    // analytics
                    Answers.getInstance().logCustom(new CustomEvent("SupportEvents").putCustomAttribute("Action", "ResetClicked"));
                }
            });

            holder.sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // hide keyboard
                    View focusedView = supportFragment.getActivity().getCurrentFocus();
                    if (focusedView != null) {
                        InputMethodManager imm = (InputMethodManager) supportFragment.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    }

                    // Fields are read once here; the final ones are captured by the dialog
                    // listener and by the worker thread below.
                    final int categoryId = ((Category) holder.categorySpinner.getSelectedItem()).id;
                    final String title = holder.titleInput.getText().toString();
                    String text = holder.textInput.getText().toString();

                    // courseRequest details
                    String courseGrade = (String) holder.gradeSpinner.getSelectedItem();
                    String fieldUnitName = holder.fieldNameInput.getText().toString();
                    String branchUnitName = holder.branchNameInput.getText().toString();
                    String courseUnitName = holder.courseNameInput.getText().toString();
                    String courseUnitIdStr = holder.courseIdInput.getText().toString();

                    // Checks run in order, and the first failure shows a snackbar and returns.
                    // Category id -1 counts as nothing chosen, and the title needs at least 5
                    // characters.
                    if (categoryId == -1) {
                        Snackbar snackbar = Snackbar.make(supportFragment.getView(), "موضوع درخواست را انتخاب کنید", Snackbar.LENGTH_SHORT);
                        if (snackbar.getView() != null && snackbar.getView().findViewById(R.id.snackbar_text) != null) {
                            TextView mTextView = snackbar.getView().findViewById(R.id.snackbar_text);
                            mTextView.setTextColor(Color.RED);
                        }
                        snackbar.show();
                        return;
                    } else if (title.length() < 5) {
                        Snackbar snackbar = Snackbar.make(supportFragment.getView(), "فیلد عنوان خیلی کوتاه است", Snackbar.LENGTH_SHORT);
                        snackbar.show();
                        return;
                    } else if (categoryId == 4) {

                        // for package requests

                        if (holder.gradeSpinner.getSelectedItemPosition() == 0) {
                            Snackbar.make(supportFragment.getView(), "لطفا مقطع درس درخواستی را انتخاب کنید.", Snackbar.LENGTH_SHORT).show();
                            return;
                        } else if (fieldUnitName.length() < 3) {
                            Snackbar.make(supportFragment.getView(), "فیلد نام رشته خیلی کوتاه است", Snackbar.LENGTH_SHORT).show();
                            return;
                        } else if (courseUnitName.length() < 3) {
                            Snackbar.make(supportFragment.getView(), "فیلد نام درس خیلی کوتاه است", Snackbar.LENGTH_SHORT).show();
                            return;
                        } else if (courseUnitIdStr.length() < 3) {
                            Snackbar.make(supportFragment.getView(), "فیلد کد درس خیلی کوتاه است", Snackbar.LENGTH_SHORT).show();
                            return;
                        }

                        // prepend course request details to the request text
                        text = "مقطع: " + courseGrade + "\nنام رشته: " + fieldUnitName + "\nنام گرایش: " + branchUnitName + "\nنام درس: " + courseUnitName + "\nکد درس: " + courseUnitIdStr + "\n" + text;
                    }
                    // Length is checked on the raw text input, so the course details prepended
                    // above do not count toward the 5-character minimum.
                    if (holder.textInput.getText().toString().length() < 5) {
                        Snackbar.make(supportFragment.getView(), "فیلد متن خیلی کوتاه است", Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    // Only package requests add a reminder line to the confirmation message.
                    final String packageRequestNote = (categoryId == 4) ? "\nلطفا قبل از ارسال، کد درس وارد شده را با چارت درسی یا برگه انتخاب واحد خود چک کنید." : "";
                    final String finalText = text;

                    // defining actions
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both dialog buttons share this listener; only the positive one
                            // sends, and the negative one just closes the dialog.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // analytics
                                    Answers.getInstance().logCustom(new CustomEvent("SupportEvents").putCustomAttribute("Action", "SubmitClicked").putCustomAttribute("Category", categoryId));

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // The selected course's name and title go out as
                                            // app_id and rand, along with the form's title, the
                                            // combined text and the category id.
                                            JSONObject request = new JSONObject();
                                            try {
                                                request.put("app_id", AppConfig.selectedCourseName);
                                                request.put("rand", AppConfig.selectedCourseTitle);
                                                request.put("title", title);
                                                request.put("text", finalText);
                                                request.put("cat_id", categoryId);

                                                // This call runs on the worker thread; the status in
                                                // its JSON reply decides which snackbar is posted to
                                                // the button's view.
                                                String response = ApiClient.request(supportFragment.getActivity(), "AppV", "addAppTicket", request);

                                                JSONObject jsonResponse = new JSONObject(response);
                                                // On success, only the title and text inputs are
                                                // cleared, and the category, grade and course fields
                                                // keep their values. loadTickets(false) is then
                                                // called directly from this worker thread rather
                                                // than posted to the view.
                                                if (jsonResponse.getString("status").equals("success")) {

                                                    // success
                                                    v.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            holder.titleInput.setText("");
                                                            holder.textInput.setText("");
                                                            Snackbar.make(v, "درخواست پشتیبانی ارسال شد.", Snackbar.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                    // reload tickets
                                                    supportFragment.loadTickets(false);
                                                } else if (jsonResponse.getString("status").equals("error") && jsonResponse.has("message") && jsonResponse.getString("message").length() > 5) {
                                                    // error
                                                    final String message = jsonResponse.getString("message");
                                                    // The server's error message is shown only when it
                                                    // is longer than 5 characters; a shorter or missing
                                                    // one falls through to the connection message below.
                                                    v.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Snackbar.make(v, message, Snackbar.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                } else {
                                                    // no internet connection message
                                                    v.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Snackbar.make(v, "خطا در ارسال درخواست پشتیبانی. در نظر داشته باشید برای ارسال درخواست پشتیبانی لازم است به اینترنت متصل باشید.", Snackbar.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            } catch (Exception ex) {
                                                // A failed request or parse is only printed, so the
                                                // user sees no snackbar in that case.
                                                ex.printStackTrace();
                                            }
                                        }
                                    }).start();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };

                    // Nothing is sent until the user confirms in this dialog; the reminder for
                    // package requests is appended to its message.
                    new AlertDialog.Builder(supportFragment.getActivity()).setTitle("ارسال تیکت").setMessage("آیا از ارسال این تیکت اطمینان دارید؟ لطفا قبل از ارسال نکات درج شده در بالا را مطالعه نمایید." + packageRequestNote).setPositiveButton("بله", onClickListener).setNegativeButton("خیر", onClickListener).show();
                }
            });
        }
    }

    /**
     * Looks up every widget id used by any of the three layouts. Ids that a layout lacks resolve
     * to null, and bindItem only touches the fields that belong to the layout of the holder's view
     * type.
     */
    public static class TicketViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView, dateView, textView, replyView;
        public Spinner categorySpinner;
        public EditText titleInput, textInput;
        public Button clearButton, sendButton;
        public Spinner gradeSpinner;
        public TextView fieldNameInput, branchNameInput, courseNameInput, courseIdInput;

        public TicketViewHolder(CardView item) {
            super(item);
            titleView = (TextView) item.findViewById(R.id.inf_layout_title);
            dateView = (TextView) item.findViewById(R.id.inf_layout_date);
            textView = (TextView) item.findViewById(R.id.inf_layout_text);
            replyView = (TextView) item.findViewById(R.id.inf_layout_reply);

            categorySpinner = (Spinner) item.findViewById(R.id.ticket_cats);
            gradeSpinner = item.findViewById(R.id.inf_layout_input_course_grade);
            fieldNameInput = item.findViewById(R.id.inf_layout_input_field_name);
            branchNameInput = item.findViewById(R.id.inf_layout_input_branch_name);
            courseNameInput = item.findViewById(R.id.inf_layout_input_course_name);
            courseIdInput = item.findViewById(R.id.inf_layout_input_course_id);

            titleInput = (EditText) item.findViewById(R.id.inf_layout_input_title);
            textInput = (EditText) item.findViewById(R.id.inf_layout_input_text);
            clearButton = (Button) item.findViewById(R.id.inf_layout_btn_clear);
            sendButton = (Button) item.findViewById(R.id.inf_layout_btn_send);
        }
    }
}
