/*
 * Lists the Wi-Fi clients that the router reports on the speed tab. Start schedules a timer that
 * asks app.routerOp for the WLAN host list every 5 seconds. SetData takes host-list XML and
 * rebuilds one numbered row per host, then updates the client count. Stop cancels the timer; call
 * it before calling Start again, because Start replaces the timer field and Stop cancels only the
 * timer it holds. SetData changes views, so it must run on the UI thread after onCreateView has
 * bound them.
 */
package pl.eldazo.huactrl;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// SPEED TAB
public class speedFragment extends Fragment {

    // UI
    private TextView tvWifiLbl;
    private LinearLayout llWifi;
    private RelativeLayout rrWifi;

    // COMMUNICATION
    private MainActivity activity;
    /**
     * Holds only the timer from the latest Start call.
     */
    private Timer timer;

    //onboard
    private float scale; // for obtaining density independent width and height
    private int numberHeight; // number label height
    private int numberWidth; // number label width

    private OnFragmentInteractionListener mListener;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public speedFragment() {}

    public static speedFragment newInstance(String param1, String param2) {
        speedFragment fragment = new speedFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // GET LAYOUT
        View view = inflater.inflate(R.layout.fragment_speed, container, false);
        activity = (MainActivity) getActivity();

        // INIT LAYOUT VARIABLES
        rrWifi = view.findViewById(R.id.rrWifi);
        llWifi = view.findViewById(R.id.llWifi);
        tvWifiLbl = view.findViewById(R.id.tvWifiLbl);

        // ONBOARD LOGIC
        // OBTAIN DENSITY SCALE
        scale = getContext().getResources().getDisplayMetrics().density;
        // CONVERT THE DP ITO PIXELS
        numberHeight = (int) (48 * scale + 0.5f);
        // Adding 0.5 before the int cast rounds to the nearest pixel. At density 2.0, 48 dp gives
        // 96 px of height and 44 dp gives 88 px of width.
        numberWidth = (int) (44 * scale + 0.5f);

        return view;
    }

    // STOP
    public void Stop(){
        // Does nothing before the first Start. cancel lets any task already running finish, and
        // purge drops the cancelled tasks from the queue. The field is not cleared, so repeated
        // calls only cancel again.
        if (timer!=null)
        {
            timer.cancel();
            timer.purge();
        }
    }

    // START
    public void Start(){
        timer = new Timer();
        TimerTask program = new TimerTask() {
            @Override
            public void run()
            {RunRouterCmd("/api/wlan/host-list", "");}
        };
        // A delay of 0 runs the first request at once, and then one runs every 5000 ms on the
        // timer's background thread, not the UI thread.
        timer.scheduleAtFixedRate(program, 0, 5000);
    }

    // SET DATA
    public void SetData(String data){
        // GET NEW LIST BY PARSING AGAIN
        List<Spanned> wifiList = new ArrayList<>();
        String devices;
        String[] devices_array;

        // A reply without "Hosts" leaves the list empty, so the rows are cleared and the count
        // reads 0.
        if (data.contains("Hosts")) {
            // For "<Hosts><Host>A</Host><Host>B</Host></Hosts>", this keeps
            // "<Host>A</Host><Host>B</Host>", which splits into "", "A</Host>" and "B</Host>". The
            // empty first piece is skipped, which leaves two rows, for A and B.
            devices = data.split("<Hosts>")[1].split("</Hosts>")[0];
            if (!devices.equals("")) {
                devices_array = devices.split("<Host>");
                if (devices_array.length > 0) {
                    for (int i = 0; i < devices_array.length; i++) {
                        devices = devices_array[i].replace("</Host>", "");
                        // Each host becomes one HTML-styled block with grey labels for its name,
                        // IP and MAC, read with MainActivity.getXMLField.
                        if (!devices.equals("")) {
                            // BUILD LIST OF WLAN CLIENTS
                            wifiList.add(Html.fromHtml(String.format(" <font color=gray><small><b>NAME</b></small></font> %s<br> <font color=gray><small><b>IP</b></small></font> %s<br> <font color=gray><small><b>MAC</b></small></font> %s",
                                    MainActivity.getXMLField("HostName", devices),
                                    MainActivity.getXMLField("IpAddress", devices),
                                    MainActivity.getXMLField("MacAddress", devices))));
                        }
                    }
                }
            }
        }

        // REMOVE ALL VIEWS FOR WLAN CLIENTS
        llWifi.removeAllViews();

        // The old rows were removed just above, so each call replaces the previous list instead of
        // adding to it.
        if (wifiList.size()>0) {
            // ADD WLAN CLIENTS AGAIN
            for (int i = 0; i < wifiList.size(); i++) {
                // PREPARE LAYOUT
                LinearLayout ll = new LinearLayout(activity);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                // The icon and the number go into this RelativeLayout with no placement rules, so
                // the number is drawn over the icon. It is centred in a box of the fixed size
                // computed in onCreateView.
                RelativeLayout rr = new RelativeLayout(activity);

                // CREATE PICTURE FIELD
                ImageView iv = new ImageView(activity);
                iv.setImageResource(R.drawable.ic_label_outline_black_24dp);

                // CREATE TEXT FIELD FOR NUMBER
                TextView tvNumber = new TextView(activity);
                // Numbering starts at 1 for the first host.
                tvNumber.setText((i + 1) + "");
                tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                tvNumber.setGravity(Gravity.CENTER);
                tvNumber.setPadding(10, 10, 10, 10);

                // ADD TO ROW
                rr.addView(iv);
                rr.addView(tvNumber);

                // CREATE TEXT FIELD
                TextView tvText = new TextView(activity);
                tvText.setPadding(10, 10, 10, 10);
                tvText.setText(wifiList.get(i));

                // MAKE TEXT BOLD
                tvNumber.setTypeface(null, Typeface.BOLD);

                // SET RELATIVE SIZE
                tvNumber.setWidth(numberWidth);
                tvNumber.setHeight(numberHeight);

                LinearLayout.LayoutParams mlps = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins are in pixels here: 20 px below each text block separates the rows.
                mlps.setMargins(0,0,0,20);
                rr.setGravity(Gravity.CENTER_VERTICAL);
                ll.addView(rr);
                ll.addView(tvText,mlps);
                llWifi.addView(ll);
            }
        }

        // UPDATE TEXT WITH HOW MANY CLIENTS USES WLAN
        tvWifiLbl.setText(String.format("WIFI CLIENTS: %s",wifiList.size()));
    }

    private String RunRouterCmd(String url,String data){
        try
        {
            // The activity is set in onCreateView. While it is null, the timer is stopped instead
            // of failing again every 5 seconds.
            if (activity!=null) {
                // Stops the activity's timer before each request, as the settings tab does.
                activity.StopTimer();
                // GET CONTEXT
                final MyApp app = (MyApp) activity.getApplication();
                // RUN OPERATION
                app.routerOp(activity,true,url,data);
            }else{
                Stop();
            }
        }
        catch (Exception e){
            // This runs on the timer thread, and a toast needs the UI thread.
            activity.runOnUiThread(new Runnable() {
                public void run() { Toast.makeText(activity,"ERROR!",Toast.LENGTH_SHORT).show(); }
            });
        }
        return "";
    }

    // SYSTEM METHODS //
    public void onButtonPressed(Uri uri) {
        // Forwards only when a listener is set; onDetach clears it.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
