/*
 * Shows a credits screen as one RecyclerView whose rows are, in order: a list of purchasable
 * charges (only when the charges request reports success), a header text, and one row per past
 * payment, or a text row when there are none. loadTransactions fetches both lists from the API on
 * a background thread and builds a mixed list of objects. It then posts a fresh CreditsAdapter to
 * the UI thread. CreditsAdapter picks each row's layout and binder from the runtime type of its
 * object. The charge row starts a purchase, either in a browser or through AppConfig.primaryStore,
 * and logs it with Crashlytics Answers. Loading starts in onActivityCreated and runs again on
 * every later onResume.
 */
package ir.selnerio.soalatpnuapp.fragments;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.PurchaseEvent;

import ir.selnerio.soalatpnuapp.ApiClient;
import ir.selnerio.soalatpnuapp.AppConfig;
import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.MainActivity;
import ir.selnerio.soalatpnuapp.R;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditsFragment extends Fragment {

    /**
     * Row of the charges list the user last tapped, or -1 before any tap. It lives on the fragment
     * rather than the adapter, so it outlasts rebinding and the adapter swaps done by
     * loadTransactions, and showCharges checks that row again on each bind.
     */
    int selectedPosition = -1;
    RecyclerView recyclerView = null;
    /**
     * Holds only the empty adapter made in onCreateView; loadTransactions installs later adapters
     * directly on recyclerView without updating this field.
     */
    CreditsAdapter adapter = null;
    private Callback listener;
    /**
     * Starts false and becomes true on the first onPause; nothing sets it back.
     */
    boolean isResumed = false;

    public interface Callback {
    }

    public static CreditsFragment newInstance(String param1, String param2) {
        CreditsFragment fragment = new CreditsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public CreditsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Adapter over a mixed list where each object's runtime type picks the view type, the layout
     * and the binder. It never changes its list after construction; loadTransactions replaces the
     * whole adapter instead.
     */
    class CreditsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public class CreditsViewHolder
                extends RecyclerView.ViewHolder {

            public CreditsViewHolder(View viewHolder) {
                super(viewHolder);
            }

        }

        /**
         * The list built by loadTransactions. Positions in it are adapter positions, and
         * bindHeader and bindTransaction derive text size, background and numbering from the
         * position.
         */
        ArrayList<Object> items;

        /**
         * Dispatches on the same view-type code that chose the layout in newViewHolder, so each
         * binder finds the view ids of its own layout. A header at position 1 gets the larger
         * text, which is where it lands when the charges list occupies position 0.
         */
        public void bind(CreditsViewHolder holder, int position) {
            if (getItemViewType(position) == 1) {
                showCharges(holder.itemView, position);
            } else if (getItemViewType(position) == 2) {
                bindHeader(holder.itemView, position, position == 1);
            } else if (getItemViewType(position) == 3) {
                bindTransaction(holder.itemView, position);
            }
        }

        /**
         * Each layout is inflated with attachToRoot false, so the RecyclerView attaches the view
         * itself while layout params still come from parent.
         */
        public CreditsViewHolder newViewHolder(ViewGroup parent, int viewType) {
            View currentView = null;
            if (viewType == 1) {
                currentView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.new_transaction_item, parent, false);
            } else if (viewType == 2) {
                currentView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.text_card_holder, parent, false);
            } else if (viewType == 3) {
                currentView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.transaction_item, parent, false);
            }
            return new CreditsViewHolder(currentView);
        }

        public CreditsAdapter(ArrayList<Object> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * These codes must match the ones tested in newViewHolder and bind.
         */
        @Override
        public int getItemViewType(int position) {
            // Type 1 is the ArrayList holding the charges, 2 a String (the header or the
            // empty-list note), 3 a Transaction; any other object gets 0.
            if (items.get(position) instanceof ArrayList) {
                return 1;
            } else if (items.get(position) instanceof String) {
                return 2;
            } else if (items.get(position) instanceof Transaction) {
                return 3;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only returns views wrapped by
            // newViewHolder in a CreditsViewHolder.
            bind((CreditsViewHolder) holder, position);
        }

        /**
         * Binds the charges row: an optional note, a single-choice list of charges, and a buy
         * button whose handler reads the checked row at tap time, not at bind time.
         */
        private void showCharges(View view, int position) {
            // When AppUtils.isNetworkConnecting returns true, the note holder is made visible with
            // the value stored under turn_off_vpn_note_credit, defaulting to an empty string.
            if (AppUtils.isNetworkConnecting(view.getContext())) {
                LinearLayout vpnInfoHolder = (LinearLayout) view.findViewById(R.id.vpn_note_holder);
                TextView vpnInfoText = (TextView) vpnInfoHolder.findViewById(R.id.vpn_note_text);
                vpnInfoText.setText(AppConfig.activeDatabase.getValueOrDefault("turn_off_vpn_note_credit", ""));
                vpnInfoHolder.setVisibility(View.VISIBLE);
            }

            final ListView listView = (ListView) view.findViewById(R.id.lst_charges);
            // Records the tapped row so a later rebind checks it again; the buy button still reads
            // the ListView's own checked position.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedPosition = position;
                }
            });

            // This cast holds because getItemViewType(position) returns 1 only for an ArrayList, and
            // loadTransactions only puts a list of Charge there.
            final ArrayList<Charge> charges = (ArrayList<Charge>) items.get(position);
            // getView lets the stock single-choice row render, then overwrites text1 with the
            // charge title, since Charge defines no toString of its own.
            ArrayAdapter arrayAdapter = new ArrayAdapter<Charge>(CreditsFragment.this.getContext(), R.layout.list_item_single_choice, charges) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((CheckedTextView) v.findViewById(android.R.id.text1)).setText(getItem(position).title);
                    return v;
                }
            };
            listView.setAdapter(arrayAdapter);
            // With no tap yet, row 1 is checked, so with charges [A, B, C] the second charge, B,
            // starts selected. After a tap on row 2, selectedPosition is 2 and C is checked on
            // every rebind.
            if (selectedPosition == -1) {
                listView.setItemChecked(1, true);
            } else {
                listView.setItemChecked(selectedPosition, true);
            }

            Button btnCharge = (Button) view.findViewById(R.id.btnCharge);
            btnCharge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The store path needs the store-type check to hold and the config value
                    // bazaar_inapp_new to be either missing or exactly "true". Any other value,
                    // such as "false", sends the user to the browser payment instead.
                    boolean bazaarEnabled = "soalatpnu".equals(AppConfig.StoreType.cafebazaar.name())
                            && (AppConfig.activeDatabase.getValue("bazaar_inapp_new") == null ||
                            AppConfig.activeDatabase.getValue("bazaar_inapp_new").equals("true"));
                    if (!bazaarEnabled) {
                        // Browser path: a confirmation dialog, then a web page whose query carries
                        // the checked position and the selected course name.
                        new AlertDialog.Builder(CreditsFragment.this.getActivity())
                                .setTitle("توجه")
                                .setMessage("جهت افزایش اعتبار، به درگاه بانکی منتقل می‌شوید. لطفا فرایند خرید را تا مشاهده صفحه فاکتور خرید ادامه دهید.")
                                .setPositiveButton("ادامه", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The charge_id sent is the list position, not
                                        // Charge.value. It matches the index in the
                                        // getAvailableCharges result because loadTransactions adds
                                        // every entry in response order.
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://payments.example/plugins/epayment/select.php?charge_id=" + listView.getCheckedItemPosition() + "&app_id=" + AppConfig.selectedCourseName));
                                        CreditsFragment.this.startActivity(i);

                                        // Logged right after the browser is opened, with the
                                        // charge's value as the price and its title as the name;
                                        // the item type EPayment marks this path.
                                        Charge chg = charges.get(listView.getCheckedItemPosition());
                                        com.crashlytics.android.answers.Answers.getInstance().logPurchase(
                                                new PurchaseEvent()
                                                        .putItemPrice(new BigDecimal(chg.value))
                                                        .putItemName(chg.title)
                                                        .putItemType("EPayment")
                                        );
                                    }
                                }).show();
                    } else {
                        // Buy correct value
                        try {
                            // Without a connected store service there is nothing to request a buy
                            // intent from, so the user is told to start the store app and the
                            // click ends here.
                            if (AppConfig.primaryStore == null) {
                                Toast.makeText(CreditsFragment.this.getActivity(), "سوالات پی‌ان‌یو:\nشما نرم‌افزار بازار را باز ندارید. لطفا آن‌را اجرا کرده و نرم‌افزار را مجددا اجرا کنید.", Toast.LENGTH_LONG).show();
                                return;
                            }

                            // Asks the store for a purchase intent with API version 3, this app's
                            // package, the checked position as a string product id, the inapp type
                            // and a fixed payload string. For example, checked row 2 requests
                            // product id "2".
                            Bundle buyIntentBundle = AppConfig.primaryStore.getBuyIntent(3, CreditsFragment.this.getActivity().getPackageName(),
                                    listView.getCheckedItemPosition() + "", "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                            // The returned bundle carries the PendingIntent under BUY_INTENT; its
                            // IntentSender opens the store's purchase screen.
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                            // Started through the activity, so the result for request code 1001 is
                            // delivered to the activity's onActivityResult, not to this fragment.
                            CreditsFragment.this.getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                    Integer.valueOf(0));

                            // Logged as soon as the purchase screen is launched, before any result
                            // arrives, with its own item type string marking the store path.
                            Charge chg = charges.get(listView.getCheckedItemPosition());
                            com.crashlytics.android.answers.Answers.getInstance().logPurchase(
                                    new PurchaseEvent()
                                            .putItemPrice(new BigDecimal(chg.value))
                                            .putItemName(chg.title)
                                            .putItemType("CafeBazaar")
                            );

                        } catch (RemoteException e) {
                            // Either exception is only printed: the user sees no message, and no
                            // purchase is logged, because logging comes after the calls that
                            // throw.
                            e.printStackTrace();
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        }

        /**
         * Binds a String row, used both for the transactions title and for the no-transactions
         * note, centered and bold. The size is set to 20sp only when isS is true; otherwise it is
         * left as it is.
         */
        private void bindHeader(View view, int position, boolean isS) {
            TextView infLayoutText = (TextView) view.findViewById(R.id.inf_layout_text);
            infLayoutText.setGravity(Gravity.CENTER);
            if (isS)
                infLayoutText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            infLayoutText.setText((String) items.get(position));
            infLayoutText.setTypeface(null, Typeface.BOLD);
        }

        private void bindTransaction(View view, int position) {
            // Odd positions get light grey and even ones white, so consecutive transactions
            // alternate. A CardView needs setCardBackgroundColor because the card draws its own
            // background.
            int bkg = position % 2 == 1 ? Color.rgb(238, 238, 238) : Color.WHITE;
            if (view instanceof CardView) {
                ((CardView) view).setCardBackgroundColor(bkg);
            } else {
                view.setBackgroundColor(bkg);
            }

            TextView txtIndex = (TextView) view.findViewById(R.id.txt_trans_index);
            TextView txtDate = (TextView) view.findViewById(R.id.txt_trans_date);
            TextView txtAmount = (TextView) view.findViewById(R.id.txt_trans_amount);
            TextView txtState = (TextView) view.findViewById(R.id.txt_trans_state);
            TextView txtRefid = (TextView) view.findViewById(R.id.txt_trans_refid);
            TextView txtSrefid = (TextView) view.findViewById(R.id.txt_trans_sales_refid);
            ImageView imgPsp = (ImageView) view.findViewById(R.id.img_trans_psp);

            Transaction trans = (Transaction) items.get(position);
            // The shown index is position minus 1. With the charges row at 0 and the header at 1,
            // the first transaction sits at position 2 and shows 1. If the charges request did not
            // succeed, the header sits at 0 and the first transaction shows 0.
            txtIndex.setText(Integer.toString(position - 1));
            txtDate.setText(trans.date);
            txtAmount.setText(trans.amount);
            // Only a state of exactly "OK" counts as success and shows green; any other value,
            // including a different letter case, shows the failure text in red.
            txtState.setText(trans.state.equals("OK") ? "موفق" : "ناموفق");
            txtState.setTextColor(trans.state.equals("OK") ? Color.GREEN : Color.RED);
            txtRefid.setText(trans.refId);
            txtSrefid.setText(trans.saleRefId);

            // Two steps: the provider code maps to an index, then the index maps to a logo. A code
            // not listed leaves p at -1, which falls through to the default logo.
            int p = -1;
            switch (trans.psp) {
                case "PEP":
                    p = 0;
                    break;
                case "SEP":
                    p = 1;
                    break;
                case "BPM":
                    p = 2;
                    break;
                case "SADAD":
                    p = 3;
                    break;
                case "PEC":
                    p = 4;
                    break;
                case "ZPAL":
                    p = 5;
                    break;
                case "CAFEBAZAAR":
                    p = 6;
                    break;
                case "MYKET":
                    p = 7;
                    break;
            }

            int res = 0;
            switch (p) {
                case 0:
                    res = R.drawable.pep_logo_small;
                    break;
                case 1:
                    res = R.drawable.sep_logo_small;
                    break;
                case 2:
                    res = R.drawable.bpm_logo_small;
                    break;
                case 3:
                    res = R.drawable.sadad_logo_small;
                    break;
                case 4:
                    res = R.drawable.pec_logo_small;
                    break;
                case 5:
                    res = R.drawable.zp_logo_small;
                    break;
                case 6:
                    res = R.drawable.bazaar_logo_small;
                    break;
                case 7:
                    res = R.drawable.myket_logo_small;
                    break;
                default:
                    res = R.drawable.shetab_logo_small;
                    break;
            }

            imgPsp.setImageResource(res);
        }
    }

    /**
     * One past payment, held as the strings taken from the getTransactions response. date already
     * joins the date and time with a hyphen, and state is compared to "OK" when bound.
     */
    class Transaction {

        String date;
        String amount;
        String state;
        String refId;
        String saleRefId;
        String psp;

        public Transaction(String date, String amount, String state, String refId, String saleRefId, String psp) {
            this.date = date;
            this.amount = amount;
            this.state = state;
            this.refId = refId;
            this.saleRefId = saleRefId;
            this.psp = psp;
        }
    }

    /**
     * One purchasable amount. title is the display text with the currency and any gift, and value
     * is the raw amount, which is logged as the purchase price.
     */
    class Charge {

        String title;
        Integer value;

        public Charge(String title, Integer value) {
            this.title = title;
            this.value = value;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_credits, container, false);
        // Starts with an empty adapter so the list is attached before data arrives;
        // loadTransactions later swaps in a filled one. setHasFixedSize tells the RecyclerView
        // that item changes do not change its own size.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rec_credits);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ArrayList items = new ArrayList<>();
        adapter = new CreditsAdapter(items);
        recyclerView.setAdapter(adapter);

        // Logs a PageView custom event with Page set to Credits each time the view is created.
        com.crashlytics.android.answers.Answers.getInstance().logCustom(new com.crashlytics.android.answers.CustomEvent("PageView")
                        .putCustomAttribute("Page", "Credits")
        );

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Runs both requests on a new thread and publishes the rows only on the UI thread. Any
     * exception, for example a transactions response without a result array, skips the UI update
     * entirely, so charges already fetched are not shown either. With refreshCache true, the
     * thread then calls this method once more with false, whatever the outcome. That makes at most
     * two passes, because the false pass does not call it again.
     */
    public void loadTransactions(final boolean refreshCache) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList rows = new ArrayList();

                    ArrayList<Charge> list = new ArrayList();

                    JSONObject sampleObject = new JSONObject();
                    try {
                        // A failed put is ignored, and the request then goes out without app_id.
                        sampleObject.put("app_id", AppConfig.selectedCourseName);
                    } catch (JSONException e) { }

                    String ss = ApiClient.request(getActivity(), "AppV", "getAvailableCharges", sampleObject, refreshCache);
                    JSONObject jsonObject = new JSONObject(ss);

                    // Charges are added only when status is success; otherwise no charges row
                    // exists and the header moves up to position 0.
                    if (jsonObject.getString("status").equals("success")) {

                        JSONArray chargeArray = jsonObject.getJSONArray("result");

                        for (int i = 0; i < chargeArray.length(); i++) {
                            JSONObject jsonObject1 = chargeArray.getJSONObject(i);

                            Integer charge = jsonObject1.getInt("value");
                            // Title example: value 5000 with discount 1000 gives 5000 and the
                            // currency word, then a plus, 1000, the currency word and the gift
                            // word. With discount 0, only the first part remains.
                            String chargeText = jsonObject1.getInt("value") + " تومان";

                            int discount = jsonObject1.getInt("discount");
                            if (discount > 0)
                                chargeText += " + " + discount + " تومان هدیه";

                            list.add(new Charge(chargeText, charge));
                        }

                        // The whole charges list is one row, added as a single ArrayList so
                        // getItemViewType gives it type 1.
                        rows.add(list);
                    }

                    // Transactions
                    {
                        JSONObject sampleObject3 = new JSONObject();
                        sampleObject3.put("app_id", AppConfig.selectedCourseName);
                        sampleObject3.put("rand", AppConfig.selectedCourseTitle);

                        String ss2 = ApiClient.request(getActivity(), "AppV", "getTransactions", sampleObject3, refreshCache);
                        JSONObject jsonObject2 = new JSONObject(ss2);

                        // Unlike the charges request, this one also sends the course title under
                        // rand, and its status is not checked; a response without a result array
                        // throws here.
                        JSONArray tArray = jsonObject2.getJSONArray("result");

                        // The header is added even when the list is empty. The empty note that
                        // follows is another String row, so it renders with the header layout too.
                        rows.add("لیست تراکنش‌ها");

                        ArrayList<Transaction> tList = new ArrayList<>();
                        for (int i = 0; i < tArray.length(); i++) {
                            JSONObject obj = tArray.getJSONObject(i);
                            String date = obj.getString("date") + "-" + obj.getString("time");
                            String amount = obj.getString("amount");
                            String state = obj.getString("state");
                            String refid = obj.getString("refid");
                            String sales_refid = obj.getString("sale_refid");
                            String psp = obj.getString("psp");

                            tList.add(new Transaction(date, amount, state, refid, sales_refid, psp));
                            // Each transaction becomes its own row, in the order the response
                            // lists them.
                            rows.add(new Transaction(date, amount, state, refid, sales_refid, psp));
                        }

                        if (tArray.length() == 0)
                            rows.add("تاکنون تراکنشی نداشتید.");
                    }

                    // If the fragment was detached while the requests ran, there is no activity to
                    // post to, so the rows are discarded.
                    if (getActivity() == null)
                        return;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the swap if the fragment's view is gone by the time the
                            // runnable runs. A new adapter replaces the old one rather than
                            // updating its list.
                            if (getView() == null)
                                return;
                            recyclerView.setAdapter(new CreditsAdapter(rows));
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (refreshCache)
                    loadTransactions(false);
            }
        });
        t.start();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load uses refreshCache true, which also triggers the follow-up pass with
        // false.
        loadTransactions(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screen analytics are sent on every resume, including the first.
        AppUtils.sendAnalyticsScreen("افزایش اعتبار و تراکنش‌ها");

        // isResumed is set only in onPause(). The first onResume() therefore skips reloading, since onActivityCreated() already
        // started a load.
        if (isResumed) {
            loadTransactions(false);

            if (getActivity() != null) {
                // refreshCharge runs on its own thread, and the cast expects the host activity to
                // be a MainActivity.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).refreshCharge();
                    }
                }).start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks that a pause has happened, so the next onResume reloads the lists.
        isResumed = true;
    }
}
