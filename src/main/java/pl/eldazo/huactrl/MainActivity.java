/*
 * Main screen of a router control app. It hosts four swipeable pages, polls the router once a
 * second over its HTTP API and sends each reply through DoResponse. Shared state lives in MyApp:
 * the cached fragments, token, cookie, login flags, band and mode values. StartTimer schedules
 * getStatus on a Timer thread, which alternates status requests with extra requests. DoResponse
 * updates the header, the pages and the login state, and retries failed requests. Leaving page 0
 * or pausing stops polling; band picks from another activity arrive in onActivityResult, are saved
 * to a recent list and sent by ChangeBand.
 */
package pl.eldazo.huactrl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity {
    private infoFragment infoFragment;
    private settingsFragment settingsFragment;
    private speedFragment speedFragment;
    private statFragment statFragment;
    private MyPagerAdapter adapter;
    private ViewPager viewPager;
    private Activity activity;
    /**
     * Shared between the UI thread and the Timer thread. StopTimer, page changes and getStatus (on
     * an empty IP) set it; only StartTimer clears it.
     */
    private boolean cancelTimer = false; //nie wysyłaj komunikatow
    private TextView tvDevName,tvNet;
    private ImageView ivSignal, ivNoSIM;
    private Fragment fragment;
    /**
     * Time of the last back press. A second press within 3000 ms of it exits the app.
     */
    private Date backDate = null;

    /**
     * counter counts connection and login errors up to 10. It starts at 9, so the first connection
     * error reaches 10 at once (9 + 1) and triggers the re-login path. counter2 steps through 0,
     * 1, 2 in getStatus; its start value of 5 falls out of that range, so the first tick only
     * wraps it to 0.
     */
    private int counter = 9, counter2 = 5;
    /**
     * Failed requests stored as "inUrl|post". DoResponse pops and resends the newest one on each
     * failure reply.
     */
    List<String> retryList = new ArrayList<>();
    private BottomNavigationView navigation;
    private Timer timer;
    /**
     * antenna holds the mode read from antenna_set_type. While it is empty, status polling runs
     * only on counter2 == 0 ticks. antenna2 is the requested mode, copied into antenna once a SET
     * succeeds.
     */
    public String antenna = "", antenna2 = "";

    /**
     * Maps the four bottom menu items to pages 0 to 3. The page listener in onCreate checks the
     * matching item in return.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_stat:
                    viewPager.setCurrentItem(0);
                    break;
                case R.id.navigation_router:
                    viewPager.setCurrentItem(1);
                    break;
                case R.id.navigation_speed:
                    viewPager.setCurrentItem(2);
                    break;
                case R.id.navigation_about:
                    viewPager.setCurrentItem(3);
                    break;
            }
            return true;
        }
    };

    /**
     * Last LTEBand value read from a net-mode GET reply.
     */
    String lteBand = "";

    /**
     * Set while an antenna type request is pending so DoResponse does not send another one.
     * Cleared on its failure reply and on every getStatus tick.
     */
    boolean antRec = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyApp myApp = (MyApp) getApplication();

        // getMyTheme runs before themeRes is read. The theme must be set before super.onCreate and
        // setContentView to affect the inflated views.
        myApp.getMyTheme();
        setTheme(myApp.themeRes);

        super.onCreate(savedInstanceState);
        activity = this;

        setContentView(R.layout.activity_main);

        // Both permissions are normal-protection ones, granted at install when declared, so the
        // check below does not wait for the user to answer this request.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE}, 101);

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            viewPager = findViewById(R.id.sv);

            adapter = new MyPagerAdapter(getSupportFragmentManager());

            // Fragments are cached in MyApp so a recreated activity reuses them. On first use they
            // are created in the order stat, settings, speed, info, and that order fixes page
            // indices 0 to 3, which every cast below relies on.
            ArrayList<Fragment> fragments = myApp.getFragments();

            if (fragments == null || fragments.size() == 0) {
                statFragment = new statFragment();
                myApp.addFragment(statFragment);
                settingsFragment = new settingsFragment();
                settingsFragment.SetTheme(myApp.getMyTheme());
                myApp.addFragment(settingsFragment);
                speedFragment = new speedFragment();
                myApp.addFragment(speedFragment);
                infoFragment = new infoFragment();
                myApp.addFragment(infoFragment);

                fragments = myApp.getFragments();
            }

            for (Fragment f : fragments) {
                adapter.addFragment(f);
            }

            // A limit equal to the page count keeps every page's view alive instead of destroying
            // off-screen ones.
            viewPager.setOffscreenPageLimit(adapter.getCount());

            viewPager.setAdapter(adapter);

            viewPager.clearOnPageChangeListeners();
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageSelected(int pos) {
                    MyApp myApp = (MyApp) getApplication();

                    // The page index equals the menu item index, so a swipe also moves the bottom
                    // menu check.
                    MainActivity.this.navigation.getMenu().getItem(pos).setChecked(true);

                    // Drops focus held by a view on the page being left.
                    View focused = getCurrentFocus();
                    if (focused != null) focused.clearFocus();

                    // Leaving page 0 sets both cancel flags. This activity's timer then cancels
                    // itself at its next tick, and the fragment stops polling. Coming back starts
                    // both again.
                    if (pos > 0) {
                        ((statFragment) adapter.getItem(0)).cancelTimer = true;
                        cancelTimer = true;
                    } else {
                        ((statFragment) adapter.getItem(0)).RunTimer(200);
                        StartTimer();
                    }

                    // The settings page refreshes its theme and antenna state each time it is
                    // shown.
                    if (pos == 1) {
                        ((settingsFragment) adapter.getItem(1)).SetTheme(myApp.getMyTheme());
                        ((settingsFragment) adapter.getItem(1)).SetAntenna();
                    }

                    // The speed page polls only while visible. Every other page stops it; the
                    // count check avoids a missing index 2.
                    if (pos == 2) {
                        ((speedFragment) adapter.getItem(2)).Start();
                    } else {
                        if (adapter.getCount() > 2)
                            ((speedFragment) adapter.getItem(2)).Stop();
                    }
                }
            });

            ((statFragment) adapter.getItem(0)).RunTimer(200);

            navigation = findViewById(R.id.navigation);
            navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

            // Selecting the stat item routes through the listener to page 0.
            navigation.setSelectedItemId(R.id.navigation_stat);

            tvDevName = findViewById(R.id.tvDevName);
            tvNet = findViewById(R.id.tvNet);
            ivSignal = findViewById(R.id.ivSignal);
            ivNoSIM = findViewById(R.id.ivNoSIM);

            // First poll runs immediately on the Timer thread.
            StartTimer();
            // Initialize the Mobile Ads SDK.
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

            RelativeLayout rrAdView = findViewById(R.id.rrAdView);
            // Create a banner ad. The ad size and ad unit ID must be set before calling loadAd.
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            // The ad unit ID comes from the admob_id string resource.
            adView.setAdUnitId(getResources().getString(R.string.admob_id));

            // Find the ad_container (a RelativeLayout) in the loaded layout, then add the banner ad.
            rrAdView.addView(adView);

            // Start loading the ad in the background.
            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);
        } else {
            // Permissions missing: the only way out of this dialog, OK, finishes the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("ERROR");

            final TextView textView = new TextView(activity);
            textView.setText("PREMISSONS REQUIRED! APP WILL CLOSE!");

            builder.setView(textView);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });

            builder.show();
        }
    }

    /**
     * Finds the first occurrence of q anywhere in raw, then returns the text between the next ">"
     * and the following "<". Example: q "SimStatus" on "<SimStatus>1</SimStatus>" returns "1". The
     * match is a plain substring search, so q hits the first tag whose name contains it. A missing
     * q, a null raw, or no "<" after the tag (substring throws) all give "".
     */
    public static String getXMLField(String q, String raw) {
        try {
            int k = raw.indexOf(q);

            if (k == -1) return "";
            
            k = raw.indexOf(">", k) + 1;
            int j = raw.indexOf("<", k);

            return raw.substring(k, j);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Needs the settings page at index 1. Does nothing before the adapter exists.
     */
    public void UpdateBand() {
        if (adapter == null || adapter.getCount() <= 1) return;

        ((settingsFragment) adapter.getItem(1)).UpdateBand("");
    }

    /**
     * Sends an explicit broadcast to SignalWidget with both the numeric and text value of each
     * measure. onBackPressed calls it with "-" texts before exiting.
     */
    public void updateWidget(int rssiInt, String rssi, int rsrqInt, String rsrq, int rsrpInt, String rsrp, int sinrInt, String sinr) {
        Intent intent = new Intent(this, SignalWidget.class);

        intent.putExtra("rssiInt", rssiInt);
        intent.putExtra("rsrqInt", rsrqInt);
        intent.putExtra("rsrpInt", rsrpInt);
        intent.putExtra("sinrInt", sinrInt);

        intent.putExtra("rssi", rssi);
        intent.putExtra("rsrq", rsrq);
        intent.putExtra("rsrp", rsrp);
        intent.putExtra("sinr", sinr);

        sendBroadcast(intent);
    }

    /**
     * Polling is stopped before the SET is sent. The requested values go into the *2 fields, and
     * DoResponse copies them into currentBand and netMode only when the net-mode SET reply
     * arrives. Any exception is swallowed.
     */
    public void ChangeBand(String oName, String bId, String nType) {
        StopTimer();

        Toast.makeText(activity, "SET " + oName, Toast.LENGTH_SHORT).show();

        try {
            MyApp myApp = (MyApp) activity.getApplication();

            String fullBand = "3FFFFFFF";

            // Example: nType "03", bId "80" gives
            // <NetworkMode>03</NetworkMode><NetworkBand>3FFFFFFF</NetworkBand><LTEBand>80</LTEBand>
            // inside <request>.
            String content = String.format("<request><NetworkMode>%s</NetworkMode><NetworkBand>%s</NetworkBand><LTEBand>%s</LTEBand></request>", nType, fullBand, bId);

            myApp.currentBand2 = bId;
            myApp.netMode2 = nType;
            myApp.currentBandName2 = oName;

            myApp.routerOp(activity, true, "/api/net/net-mode", content);
        } catch (Exception e) {
        }
    }

    /**
     * Each call replaces the Timer with a new one, with the first run at once and then every
     * 1000 ms. The task cancels its own timer once cancelTimer is set. It runs on the Timer
     * thread, not the UI thread.
     */
    public void StartTimer() {
        // Cleared first so the new task does not cancel itself on its first tick.
        cancelTimer = false;
        if (timer != null) timer.cancel();
        // start timer immediately and fire every 1 second
        timer = new Timer();
        // The task captures this Timer, so it cancels its own timer and not a later one stored in
        // the field by another StartTimer call.
        final Timer own = timer;
        TimerTask statusTask = new TimerTask() {
            @Override
            public void run() {
                if (cancelTimer) {
                    own.cancel();
                    own.purge();
                } else {
                    getStatus();
                    // Basic device information is requested on each tick until the device name
                    // label has been filled.
                    if (tvDevName.getText() == "") getBasic();
                }
            }
        };

        // Delay 0, then a fixed rate of 1000 ms.
        timer.scheduleAtFixedRate(statusTask, 0, 1000);
    }

    /**
     * Handles every router reply in three cases. Empty xml means a failure whose text is in error.
     * An empty post means a GET whose data updates the UI. Anything else is the result of a SET
     * command.
     */
    public void DoResponse(AsyncTask sender, URL url, String xml, String error, boolean isSecond, boolean forLogged) {
        MyApp myApp = (MyApp) getApplication();

        // A reply to a request made for the logged state that arrives while not logged clears
        // loginFlag.
        if (forLogged && !myApp.logged) myApp.loginFlag = false;

        // The logout reply restarts polling, which the 108003 branch stopped before sending the
        // logout.
        if (url.getPath().endsWith("logout")) StartTimer();

        // tokeny
        if (!isSecond && (myApp.headerDate == 0 || myApp.headerDate < sender.headerDate)) {
            myApp.headerDate = sender.headerDate;

            if (myApp.getToken() != sender.gtoken) myApp.setToken(sender.gtoken);

            // A cookie that already starts with "SessionID=" is stored as is. Otherwise it is
            // built: gcookie "abc" with session "x=y" gives "SessionID=abc; x=y".
            if (sender.session != null && sender.session != "" && !myApp.logged) {
                if (sender.gcookie.startsWith("SessionID=")) {
                    myApp.setCookie(sender.gcookie);
                } else {
                    myApp.setCookie("SessionID=" + sender.gcookie + "; " + sender.session);
                }

                myApp.logged = true;
            }
        }

        // After login, the antenna type is fetched once. antRec blocks repeats until the reply or
        // the next tick.
        if (myApp.logged && antenna.equals("") && !antRec) {
            antRec = true;
            GetAddonInfo(1);
        }

        // Empty xml is a failure. Its text is in error.
        if (xml.equals("")) {
            if (url.getPath().endsWith("/api/device/antenna_set_type")) {
                antRec = false;
            }

            if (error != null && !error.equals("")) retryList.add(sender.inUrl + "|" + sender.post);

            if (retryList.size() > 0) {
                // Pops the newest entry (last in, first out). The -1 limit keeps an empty trailing
                // post, so "/api/x|" splits into ["/api/x", ""] and pack[1] exists.
                String[] pack = retryList.get(retryList.size() - 1).split("\\|", -1);
                retryList.remove(retryList.size() - 1);

                if (!pack[0].equals("")) myApp.routerOp(this, true, pack[0], pack[1]);
            }

            // Connection-type errors: codes 100003 or 125, the text "again", or any failure on a
            // net-mode path.
            if (error.contains("100003") || error.contains("125") || error.contains("again") || (url != null && url.getPath().endsWith("net-mode"))) {
                // connect
                counter++;

                // "again" logs out and sets counter to 10, so the reset below runs on this same
                // reply.
                if (error.contains("again")) {
                    myApp.routerOp(activity, true, "/api/user/logout", "");

                    counter = 10;
                }

                // Clears every login flag so the next request logs in again, then resends the
                // failed request.
                if (counter >= 10 || sender.inUrl.equals("/api/net/net-mode")) {// dla niezalogowanego zerujemy i powtarzamy ustawienie
                    counter = 0;
                    myApp.logged = false;
                    myApp.loginFlag = false;
                    myApp.firstLogin = true;

                    myApp.routerOp(activity, true, sender.inUrl, sender.post);
                }
            } else if (error.contains("108003") && (!myApp.getCookie().startsWith("SessionID=") || myApp.getToken().equals(""))) {
                myApp.logged = false;

                StopTimer();

                myApp.routerOp(activity, true, "/api/user/logout", "");
            } else if (error.contains("108")) {
                counter++;

                if (counter >= 10) {
                    counter = 0;
                    Toast.makeText(activity, "WRONG USER OR PASS!", Toast.LENGTH_SHORT).show();

                    StopTimer();
                }
            }
        } else if (sender.post.equals("")) {
            if (url.getPath().endsWith("/api/monitoring/status")) {
                // UI

                String signal = getXMLField("SignalIcon", xml);
                String netType = getXMLField("CurrentNetworkType", xml);
                String netTypeEx = getXMLField("CurrentNetworkTypeEx", xml);
                String sim = getXMLField("SimStatus", xml);

                // Only SimStatus "1" counts as plugged.
                boolean simPlugged = sim.equals("1");

                String netTypeName = getNetTypeName(netType, netTypeEx);

                tvNet.setText(netTypeName);
                // Without a SIM the icon toggles on each status reply, which makes it blink at the
                // polling rate.
                if (!simPlugged) {
                    // blink the no-SIM icon
                    ivNoSIM.setVisibility(ivNoSIM.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                } else {
                    if (ivNoSIM.getVisibility() == View.VISIBLE)
                        ivNoSIM.setVisibility(View.INVISIBLE);
                }

                // SignalIcon values 0 to 5 select a drawable. Any other value leaves the icon
                // unchanged.
                switch (signal) {
                    case "0":
                        ivSignal.setImageResource(R.drawable.ic_signal_cellular_connected_no_internet_0_bar_black_24dp);
                        break;
                    case "1":
                        ivSignal.setImageResource(R.drawable.ic_signal_cellular_0_bar_black_24dp);
                        break;
                    case "2":
                        ivSignal.setImageResource(R.drawable.ic_signal_cellular_1_bar_black_24dp);
                        break;
                    case "3":
                        ivSignal.setImageResource(R.drawable.ic_signal_cellular_2_bar_black_24dp);
                        break;
                    case "4":
                        ivSignal.setImageResource(R.drawable.ic_signal_cellular_3_bar_black_24dp);
                        break;
                    case "5":
                        ivSignal.setImageResource(R.drawable.ic_signal_cellular_4_bar_black_24dp);
                        break;
                }
            } else if (url.getPath().endsWith("/api/device/information")) {
                // Shown later in the device name dialog.
                myApp.wanIp = getXMLField("WanIPAddress", xml);
            } else if (url.getPath().endsWith("/api/device/antenna_set_type")) {
                antenna = getXMLField("antennasettype", xml);
            } else if (url.getPath().endsWith("/api/device/basic_information")) {
                final String devName = getXMLField("devicename", xml);
                myApp.devName = devName;
                final String swVer = getXMLField("SoftwareVersion", xml);
                final String guiVer = getXMLField("WebUIVersion", xml);

                tvDevName.setText(devName);

                // The listener is replaced on each basic_information reply. It reads myApp.wanIp
                // at click time, so the dialog shows the latest address.
                tvDevName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Huawei " + devName);

                        final TextView textView = new TextView(activity);
                        LinearLayout layout = new LinearLayout(activity);
                        textView.setText(String.format("Soft: %s\nGUI: %s\nWAN IP: %s", swVer, guiVer, myApp.wanIp));

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(70, 10, 70, 50);
                        layout.addView(textView, params);

                        builder.setView(layout);
                        builder.show();
                    }
                });
            } else if (url.getPath().endsWith("/api/device/signal")) {
                // These fields stay null when the fragments came from the MyApp cache, so they are
                // looked up by page index on first use.
                if (statFragment == null) {
                    statFragment = (statFragment) adapter.getItem(0);
                }

                statFragment.SetSignal(xml);
            } else if (url.getPath().endsWith("/api/net/current-plmn")) {
                myApp.ispName = " " + getXMLField("ShortName", xml);
                String net = getXMLField("Rat", xml);

                // Rat values not listed leave netType unchanged.
                switch (net) {
                    case "7":
                        myApp.netType = "4g";
                        break;
                    case "5":
                        myApp.netType = "3g";
                        break;
                    case "2":
                        myApp.netType = "3g";
                        break;
                    case "0":
                        myApp.netType = "2g";
                        break;
                }
            } else if (url.getPath().endsWith("/api/net/net-mode")) {
                lteBand = getXMLField("LTEBand", xml);
                myApp.netMode = getXMLField("NetworkMode", xml);
                myApp.currentBand = lteBand;
                // Refreshes the settings page only when a band was read.
                if (myApp.currentBand != "") UpdateBand();
            } else if (url.getPath().endsWith("/api/monitoring/traffic-statistics")) {
                if (statFragment == null) {
                    statFragment = (statFragment) adapter.getItem(0);
                }

                statFragment.SetDataTimes(xml);
            } else if (url.getPath().endsWith("/api/wlan/host-list")) {
                if (speedFragment == null) {
                    speedFragment = (speedFragment) adapter.getItem(2);
                }

                speedFragment.SetData(xml);
            }
        } else {//po super wyniku wysylania komend SET
            // A successful net-mode SET commits the pending band and mode stored by ChangeBand.
            if (url.getPath().endsWith("/api/net/net-mode")) {
                Toast.makeText(activity, "BAND CHANGED TO " + myApp.currentBandName2, Toast.LENGTH_LONG).show();

                myApp.currentBand = myApp.currentBand2;

                myApp.netMode = myApp.netMode2;

                UpdateBand();
            } else if (url.getPath().endsWith("/api/device/antenna_set_type")) {
                boolean bad = false;

                // An empty or "ERROR"-prefixed reply counts as failure. The settings page
                // refreshes its antenna state either way.
                if (xml.equals("") || xml.startsWith("ERROR")) {
                    bad = true;
                } else {
                    Toast.makeText(activity, "SUCCESS! ANTENNA MODE CHANGED!", Toast.LENGTH_LONG).show();
                    antenna = antenna2;
                }

                if (bad)
                    Toast.makeText(activity, "FAILED TO CHANGE ANTENNA MODE!", Toast.LENGTH_LONG).show();

                if (settingsFragment == null) {
                    settingsFragment = (settingsFragment) adapter.getItem(1);
                }

                settingsFragment.SetAntenna();
            } else {
                // Other SET replies: error 100003 is shown, session keep-alive replies stay
                // silent, and any other reply counts as accepted if it contains "OK".
                if (!error.equals("") && error.contains("100003")) {
                    Toast.makeText(activity, "ERROR! " + error, Toast.LENGTH_SHORT).show();
                } else if (!url.getPath().endsWith("session")) {
                    if (xml.contains("OK")) {
                        Toast.makeText(activity, "ACCEPTED!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, "ERROR! " + error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Requires that StartTimer has created the timer. onPause guards this through the adapter
     * check, since both are set only on the permission-granted path.
     */
    public void StopTimer() {
        cancelTimer = true;
        timer.cancel();
        timer.purge();
    }

    /**
     * Runs on the Timer thread. An empty router IP stops polling and moves to the settings page on
     * the UI thread.
     */
    private void getStatus() {
        if (cancelTimer) return;

        MyApp myApp = (MyApp) getApplication();

        if (myApp.getIP().equals("")) {
            cancelTimer = true;
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, "BAD IP!", Toast.LENGTH_SHORT).show();
                    viewPager.setCurrentItem(1);
                }
            });

            return;
        }

        // A status request is sent when counter2 is 0, or on any tick once the antenna mode is
        // known.
        if (!cancelTimer && (counter2 == 0 || !antenna.equals("")))
            myApp.routerOp(activity, true, "/api/monitoring/status", "");

        try {
            // Trace: counter2 1 calls GetAddonInfo(0) for device information; counter2 2 calls
            // GetAddonInfo(1) for the antenna type or a session keep-alive; it then passes 3 and
            // wraps to 0.
            if ((counter2 == 1 || counter2 == 2) && !cancelTimer) GetAddonInfo(counter2 - 1);

            counter2++;
            if (counter2 > 2) counter2 = 0;
            // Cleared each tick so a lost antenna request can be retried.
            antRec = false;
        } catch (Exception e) {
        }
    }

    ArrayList<String> networkTypeNames;

    /**
     * The name table is built once, with the numeric code as the index. "?" entries fill 20,
     * 37-40, 47-60, 66-80 and 82-100 so the indices line up; the last is 101 (size 102). Example:
     * "19" and "101" both give "LTE", while "1011" in either argument gives "LTE+". A non-numeric
     * or out-of-range code gives "".
     */
    private String getNetTypeName(String netType, String netTypeEx) {
        boolean first = networkTypeNames == null || networkTypeNames.size() == 0;

        if (first) {
            networkTypeNames = new ArrayList<>();

            networkTypeNames.add(0, "brak us\u0142ugi");//0
            networkTypeNames.add(1, "GSM");//1
            networkTypeNames.add(2, "GPRS");//2
            networkTypeNames.add(3, "EDGE");//3

            networkTypeNames.add(4, "WCDMA");//4
            networkTypeNames.add(5, "HSDPA");//5
            networkTypeNames.add(6, "HSUPA");//6
            networkTypeNames.add(7, "HSPA");//7
            networkTypeNames.add(8, "TDSCDMA");//8
            networkTypeNames.add(9, "HSPA+");//9

            networkTypeNames.add(10, "EVDO rev. 0");//10
            networkTypeNames.add(11, "EVDO rev. A");//11
            networkTypeNames.add(12, "EVDO rev. B");//12
            networkTypeNames.add(13, "1xRTT");//13
            networkTypeNames.add(14, "UMB");//14
            networkTypeNames.add(15, "1xEVDV");//15
            networkTypeNames.add(16, "3xRTT");//16
            networkTypeNames.add(17, "HSPA+64QAM");//17
            networkTypeNames.add(18, "HSPA+MIMO");//18
            networkTypeNames.add(19, "LTE");//19
            networkTypeNames.add(20, "?");//20
            networkTypeNames.add(21, "IS95A");//21
            networkTypeNames.add(22, "IS95B");//22
            networkTypeNames.add(23, "CDMA1x");//23
            networkTypeNames.add(24, "EVDO rev. 0");//24
            networkTypeNames.add(25, "EVDO rev. A");//25
            networkTypeNames.add(26, "EVDO rev. B");//26
            networkTypeNames.add(27, "Hybrydowa CDMA1x");//27
            networkTypeNames.add(28, "Hybrydowa EVDO rev. 0");//28
            networkTypeNames.add(29, "Hybrydowa EVDO rev. A");//29
            networkTypeNames.add(30, "Hybrydowa EVDO rev. B");//30
            networkTypeNames.add(31, "EHRPD rev. 0");//31
            networkTypeNames.add(32, "EHRPD rev. A");//32
            networkTypeNames.add(33, "EHRPD rev. B");//33
            networkTypeNames.add(34, "Hybrydowa EHRPD rev. 0");//34
            networkTypeNames.add(35, "Hybrydowa EHRPD rev. A");//35
            networkTypeNames.add(36, "Hybrydowa EHRPD rev. B");//36

            for (int i = 37; i < 41; i++) {
                networkTypeNames.add(i, "?");
            }

            networkTypeNames.add(41, "WCDMA");//41
            networkTypeNames.add(42, "HSDPA");//42
            networkTypeNames.add(43, "HSUPA");//43
            networkTypeNames.add(44, "HSPA");//44
            networkTypeNames.add(45, "HSPA+");//45
            networkTypeNames.add(46, "DC HSPA+");//46

            for (int i = 47; i < 61; i++) {
                networkTypeNames.add(i, "?");
            }

            networkTypeNames.add(61, "TD SCDMA");//61
            networkTypeNames.add(62, "TD HSDPA");//62
            networkTypeNames.add(63, "TD HSUPA");//63
            networkTypeNames.add(64, "TD HSPA");//64
            networkTypeNames.add(65, "TD HSPA+");//65

            for (int i = 66; i < 81; i++) {
                networkTypeNames.add(i, "?");
            }

            networkTypeNames.add(81, "802.16E");

            for (int i = 82; i < 101; i++) {
                networkTypeNames.add(i, "?");
            }

            networkTypeNames.add(101, "LTE");
        }

        if (netTypeEx.equals("1011") || netType.equals("1011")) {
            return "LTE+";
        } else {
            String myNetType = "";

            try {
                myNetType = networkTypeNames.get(Integer.parseInt(netType));

                if (myNetType == "") myNetType = networkTypeNames.get(Integer.parseInt(netTypeEx));
            } catch (Exception e) {
            }

            return myNetType;
        }
    }

    /**
     * Sends nothing unless logged in. i 0 asks for device information, i 1 with an unknown antenna
     * asks for its type, and anything else sends a session keep-alive with false as the second
     * argument.
     */
    private void GetAddonInfo(int i) {
        if (cancelTimer) return;

        MyApp myApp = (MyApp) getApplication();

        if (myApp.logged) {
            if (i == 0) {
                myApp.routerOp(activity, true, "/api/device/information", "");
            } else if (i == 1 && antenna.equals("")) {
                myApp.routerOp(activity, true, "/api/device/antenna_set_type", "");
            } else {
                myApp.routerOp(activity, false, "/api/user/session", "<request><keep>1</keep></request>");
            }
        }
    }

    private void getBasic() {
        MyApp myApp = (MyApp) getApplication();
        myApp.routerOp(activity, false, "/api/device/basic_information", "");
    }




    /**
     * Exit needs two presses within 3000 ms. A first press at t and a second at t+2000 exit; a
     * second at t+4000 becomes a new first press. The process is killed right after finish.
     */
    @Override
    public void onBackPressed() {
        Date now = Calendar.getInstance().getTime();

        if (backDate != null && (now.getTime() - backDate.getTime()) < 3000) {
            Toast.makeText(this, "CLOSING CONNECTIONS...", Toast.LENGTH_SHORT).show();

            timer.cancel();

            updateWidget(100, "-", 20, "-", 140, "-", 0, "-");

            setResult(RESULT_CANCELED, null);

            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            backDate = now;
            Toast.makeText(this, "PRESS AGAIN \u2190 TO EXIT!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null adapter means the permission path failed and no timer was created.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adapter == null) return;

        StopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter == null) return;

        // Polling resumes only when the current page is the stat page, matching the rule in
        // onPageSelected.
        fragment = adapter.getItem(viewPager.getCurrentItem());
        if (fragment != null) {
            Class f = fragment.getClass();

            if (f == statFragment.class) {
                StartTimer();
            }
        }
    }

    /**
     * The "band" extra is ";"-separated, with the name at index 1 and the band id at index 2. A
     * type shorter than 2 characters becomes "00". Nothing is sent unless the band or mode differs
     * from the current one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            MyApp myApp = (MyApp) getApplication();

            String oband = intent.getStringExtra("band");
            String type = intent.getStringExtra("type");
            if (type == "" || type.length() < 2) type = "00";

            String[] band = oband.split(";");

            if (!myApp.currentBand.equals(band[2]) || !type.equals(myApp.netMode)) {
                String history = myApp.getRecent();

                // The recent list is "|"-separated. Entries with the same band id are dropped,
                // only the first 10 old entries are kept, and the new one is put first, so it
                // holds at most 11. Example: "A|B" where B has the new band gives "new|A".
                if (history != "") {
                    String[] hist = history.split("\\|");

                    history = "";

                    for (int i = 0; i < hist.length; i++) {
                        String[] h = hist[i].split(";");

                        if (!band[2].equals(h[2]) && i < 10)
                            history += (history == "" ? "" : "|") + hist[i];
                    }
                }

                history = oband + (history == "" ? "" : "|" + history);

                myApp.setRecent(history);

                ChangeBand(band[1], band[2], type);
            } else {
                Toast.makeText(this, "NOTHING CHANGED!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
