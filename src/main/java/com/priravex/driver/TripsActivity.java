/*
 * Shows the driver's jobs, either current or future depending on the isFutureJob extra, as a paged
 * list. Each page of PAGE_SIZE jobs comes from api/getDriverJob/<driverId> and is appended to the
 * adapter by populateListView. The scroll listener asks for the next page until a short page
 * clears moreJobs. onResume clears the list and restarts from page 0. Tapping an active job
 * assigned to this driver stores it in the session, closes this screen and closes the main sliding
 * menu.
 */
package com.priravex.driver;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priravex.driver.model.JobStatus;
import com.priravex.driver.util.EndlessScrollListener;
import com.priravex.driver.util.MyLog;
import com.priravex.driver.util.MyTool;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripsActivity extends ListActivity {

    private static final String LOGTAG = "OrderActivity";


    private SessionManager sessionMgr;
    private OrderListResponseHandler listResponseHandler;
    private MyListAdapter adapter;
    /**
     * Used both to compute each request's start index and to detect the last page.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Cleared once a page returns fewer than PAGE_SIZE jobs; reset to true on every resume.
     */
    private boolean moreJobs = true;
    /**
     * 1 requests future jobs; any other value requests current ones.
     */
    private int isFutureJob;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trips);
        setCustomActionBar();
        Intent intent = getIntent();
        if (intent != null) {
            // Without the extra this stays 0, so the list shows current jobs.
            isFutureJob = intent.getIntExtra("isFutureJob", 0);
        }

        if (isFutureJob == 1)
            setTitle(getResources().getText(R.string.title_activity_future_trips));

        sessionMgr = new SessionManager(getApplicationContext());
        adapter = new MyListAdapter(this, new ArrayList<JSONObject>());
        setListAdapter(adapter);
        // One handler serves every page request, so pages are appended in the order their replies
        // arrive.
        listResponseHandler = new OrderListResponseHandler(this);

        Toast.makeText(getApplicationContext(),
                R.string.trip_hint,
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is cleared and reloaded from page 0 so returning to the screen shows fresh data
        // without duplicates.
        adapter.clear();
        moreJobs = true;
        getOrders(0);

        // A new listener is installed on each resume; loadMoreData receives the page number and
        // hasMoreDataToLoad lets it stop once moreJobs is false.
        getListView().setOnScrollListener(new EndlessScrollListener(0) {
            @Override protected void loadMoreData(int page) {
                getOrders(page);
            }

            @Override
            protected boolean hasMoreDataToLoad() {
                return moreJobs;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * A static nested class holding an explicit parent reference, so it carries no implicit outer
     * instance.
     */
    private static class OrderListResponseHandler extends JsonHttpResponseHandler {
        private TripsActivity parent;

        public OrderListResponseHandler(TripsActivity parent) {
            this.parent = parent;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArr) {
            // A non-200 status or a null array is ignored, and any exception while filling the
            // list is only printed.
            if (statusCode == 200 && jsonArr != null) {
                try {
                    parent.populateListView(jsonArr);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            if (throwable != null) {
                throwable.printStackTrace();
            }
        }
    }

    private void populateListView(JSONArray jsonArr) {
        // The array is sized to the reply; an element that fails to parse stays null and is still
        // added to the adapter.
        JSONObject[] arr = new JSONObject[jsonArr.length()];
        for (int i = 0; i < jsonArr.length(); i++) {
            try {
                arr[i] = jsonArr.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Example: a page of 7 jobs is below 10, so no further page is requested; a full page of
        // 10 triggers another request, and an empty reply then stops paging.
        if (jsonArr.length() < PAGE_SIZE) {
            moreJobs = false;
        }

        adapter.addAll(arr);
        adapter.notifyDataSetChanged();
    }

    private void getOrders(int page) {
        RequestParams params = new RequestParams();
        // Example: page 2 gives start 20, asking for jobs 20 through 29.
        int startIndex = page * PAGE_SIZE;
        params.put("start", String.valueOf(startIndex));
        params.put("size", String.valueOf(PAGE_SIZE));
        params.put("session", sessionMgr.getSession());

        if (isFutureJob == 1) {
            params.put("isFutureJob", "1");
        } else {
            params.put("isFutureJob", "0");
        }
        int driverId = sessionMgr.getUserId();
        MyLog.d(LOGTAG, "passenger userId: " + driverId);

        // start and size go both in the query string and in the form parameters.
        PriravexRestClient.post("api/getDriverJob/" + driverId + "?start=" + startIndex + "&size=" + PAGE_SIZE, params, listResponseHandler);
    }

    private void setCustomActionBar() {
        TextView textView = (TextView) findViewById(R.id.actionbarTitle);
        textView.setText(R.string.title_activity_trips);

        Button actionbarLeftButton = (Button) findViewById(R.id.actionbar_left_button);
        actionbarLeftButton.setVisibility(View.VISIBLE);

        actionbarLeftButton.setText(R.string.button_back);
        final Drawable d = getApplicationContext().getResources().getDrawable(R.drawable.back);
        d.setBounds(0, 0, 60, 60);
        actionbarLeftButton.setCompoundDrawables(d, null, null, null);

        actionbarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private class MyListAdapter extends ArrayAdapter<JSONObject> {
        private final Context context;

        public MyListAdapter(Context context, List<JSONObject> jobJson) {
            super(context, R.layout.job_item_view, jobJson);
            this.context = context;
        }

        /**
         * Fills one row's text views from the job JSON; the text is HTML so the labels can be
         * bold.
         */
        public void populateJobItemView(View rowView, JSONObject jobJson) {
            final int orderNo = jobJson.optInt("orderNo");
            final boolean isDispatch = jobJson.optBoolean("isDispatch");
            // A missing status becomes -1 before it is passed to JobStatus.fromCode.
            final int orderStatus = jobJson.optInt("orderStatus", -1);
            final String passengerName = jobJson.optString("passengerName");
            final String pickupTime = jobJson.optString("pickupTime", "");
            final String totalAmount = jobJson.optString("totalAmount", "");
            final String driverPayout = jobJson.optString("driverPayout", "");
            final String location;
            // Dispatch jobs build the address from four parts joined by ", "; any missing part
            // leaves an empty slot between commas.
            if (isDispatch) {
                location = String.format("%s, %s, %s, %s", jobJson
                        .optString("pickupAddress", ""), jobJson
                        .optString("pickupCity", ""), jobJson
                        .optString("pickupState", ""), jobJson.optString("pickupZip", ""));
            } else {
                location = jobJson.optString("passengerLocation", "");
            }

            TextView itemText = (TextView) rowView.findViewById(R.id.item_statusText);
            JobStatus statusMsg = JobStatus.fromCode(orderStatus);
            // The status shows as the enum constant's name, e.g. "#123 PICKUP".
            String itemString = String.format(Locale.getDefault(), "<b>#%d</b> %s", orderNo, statusMsg.name());
            if ("priravex".equals("allpro")) {
                switch (statusMsg) {
                    case PICKUP:
                        itemString = String.format(Locale.getDefault(), "<b>#%d</b> %s", orderNo, "Tech Arrival");
                        break;
                    case NO_SHOW:
                        itemString = String.format(Locale.getDefault(), "<b>#%d</b> %s", orderNo, "Customer No Show");
                        break;
                    case ONBOARD:
                        itemString = String.format(Locale.getDefault(), "<b>#%d</b> %s", orderNo, "On Service");
                        break;
                    case ARRIVED:
                        itemString = String.format(Locale.getDefault(), "<b>#%d</b> %s", orderNo, "Service Completed");
                        break;
                    default:
                        break;
                }
            }
            itemText.setText(Html.fromHtml(itemString));

            itemText = (TextView) rowView.findViewById(R.id.item_PassengerNameText);
            itemString = "<b>Name:</b> " + passengerName;
            itemText.setText(Html.fromHtml(itemString));

            itemText = (TextView) rowView.findViewById(R.id.item_timeText);
            // Displayed as 12-hour time with AM/PM, followed by month/day/year. An empty or
            // unreadable pickupTime shows no time.
            String timeString = MyTool.formatDateTime(pickupTime, "hh:mm a MM/dd/yyyy");
            if ("priravex".equals("allpro")) {
                itemString = "<b>Service Time:</b> " + timeString;
            } else {
                itemString = "<b>Pickup Time:</b> " + timeString;
            }
            itemText.setText(Html.fromHtml(itemString));

            itemText = (TextView) rowView.findViewById(R.id.item_pickupText);
            if ("priravex".equals("allpro")) {
                itemString = "<b>Address:</b> " + location;
            } else {
                itemString = "<b>Pickup:</b> " + location;
            }
            itemText.setText(Html.fromHtml(itemString));

            itemText = (TextView) rowView.findViewById(R.id.item_totalAmount);

            // optString returns "" for a missing key, so the driver payout is shown whenever the
            // reply has one, and the total otherwise.
            if (!driverPayout.isEmpty()) {
                itemText.setText(Html.fromHtml("<b>Total:</b> "
                        + getString(R.string.currency_symbol) + String.format("%s", driverPayout)));
            } else {
                itemText.setText(Html.fromHtml("<b>Total:</b> "
                        + getString(R.string.currency_symbol) + String.format("%s", totalAmount)));
            }

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Each row is inflated fresh and filled from the job JSON at that position.
            View rowView = inflater.inflate(R.layout.job_item_view, parent, false);
            JSONObject jobJson = getItem(position);
            populateJobItemView(rowView, jobJson);
            return rowView;
        }
    }

    @Override
    protected void onListItemClick(ListView lv, View v, int position, long id) {
        super.onListItemClick(lv, v, position, id);

        JSONObject jobJson = adapter.getItem(position);
        int orderNo = jobJson.optInt("orderNo");

        int orderStatus = jobJson.optInt("orderStatus", -1);
        int driverId = jobJson.optInt("driverId", 0);
        MyLog.d("onListItemClick:", Integer.toString(position));

        // Only a job assigned to the logged-in driver and in the ACCEPTED, PICKUP, STARTED or
        // ONBOARD state reacts; other taps do nothing.
        if (driverId == sessionMgr.getUserId() &&
                (orderStatus == JobStatus.ACCEPTED.getCode() ||
                        orderStatus == JobStatus.PICKUP.getCode() ||
                        orderStatus == JobStatus.STARTED.getCode() ||
                        orderStatus == JobStatus.ONBOARD.getCode())) {
            // The order number, the full job JSON and the status are stored in the session, where
            // the screen that takes over can read them.
            sessionMgr.setOrderNo(orderNo);
            sessionMgr.setMessage(jobJson.toString());
            sessionMgr.setOrderStatus(orderStatus);

            // The screen finishes first, and the shared sliding menu in MainActivity is closed
            // only if it is showing.
            finish();
            if (MainActivity.menu.isMenuShowing()) {
                MainActivity.menu.toggle();
            }
        }
    }
}
