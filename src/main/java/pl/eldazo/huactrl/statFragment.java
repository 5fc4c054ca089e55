/*
 * Shows a router status page: signal quality, cell and band, live transfer rates, session and
 * total volumes, connect times, and a speed test that runs inside an embedded WebView. RunTimer
 * starts a polling timer that asks the application object for one router API reply at a time. The
 * XML replies are handed to SetDataTimes and SetSignal, which turn them into text and bar
 * positions on the views bound in onCreateView, so neither may run before the view exists. Start
 * and Stop drive a second timer that reads the speed-test page's DOM every 500 ms. The two timers,
 * the max-rate flags and the connect-time counters are shared fields that these methods read and
 * write across calls.
 */
package pl.eldazo.huactrl;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Every update method writes to the view fields below, which are bound once per onCreateView, so
 * updates need a created view.
 */
public class statFragment extends Fragment {

    /**
     * The A1 to A4 pairs show total download, total upload, current connect time as minutes and
     * seconds, and total connect time in days, all filled by SetDataTimes.
     */
    private TextView tvRSSI,
            tvRSRP,
            tvSINR,
            tvRSRQ,
            tvISP,
            tvBandwidth,
            tvBand,
            tvFDD,
            tvCell,
            tvEnbid,
            tvEnbidLbl,
            tvDown,
            tvDownUnit,
            tvDownLbl,
            tvDownSession,
            tvDownSessionUnit,
            tvUp,
            tvUpUnit,
            tvUpLbl,
            tvUpSession,
            tvUpSessionUnit,
            tvA1,
            tvA2,
            tvA3,
            tvA4,
            tvA1Unit,
            tvA2Unit,
            tvA3Unit,
            tvA4Unit,
            tvSpeedTest,
            tvSpeedTestUnit;
    /**
     * pbSpeedTest is also the start/stop button of the speed test, and clicking pbDown or pbUp
     * toggles max-hold mode for that rate.
     */
    private ProgressBar pbRSSI,
            pbRSRP,
            pbSINR,
            pbRSRQ,
            pbDown,
            pbUp,
            pbDownSession,
            pbUpSession,
            pbA1,
            pbA2,
            pbA3,
            pbA4,pbSpeedTest,
            pbSpeedTestLoading;
    /**
     * Both views are scaled together by the speed-test button, so they grow and shrink as one.
     */
    private ImageView ivSpeedTestShadow;
    private RelativeLayout rrSpeedTest;

    /**
     * ts drives the speed-test DOM reads every 500 ms and t drives router polling every 200 ms;
     * each Start or RunTimer call replaces its timer with a new one.
     */
    private Timer ts,t;
    private int counter = 9;
    /**
     * While maxDown or maxUp is true, the shown rate holds the highest value seen since the mode
     * was switched on.
     */
    private boolean tryAgain = true, maxDown, maxUp;
    /**
     * Stored in bits per second before unit scaling. Each field stays null until its bar is first
     * clicked, and it is only read while its flag is true, which the click listener sets together
     * with a 0.0 reset.
     */
    private Double maxDownRate, maxUpRate;
    /**
     * Captured from the layout before any test runs, so Start and Stop can undo the success colour
     * set during a test.
     */
    private ColorStateList oldColors;
    /**
     * Hosts the speed-test page, whose DOM the ts timer reads through evaluateJavascript.
     */
    private WebView web;

    public statFragment() {
        // Required empty public constructor
    }

    /**
     * Argument keys under which newInstance stores the two strings that onCreate reads back into
     * Token and Cookie.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String Token;
    private String Cookie;
    private OnFragmentInteractionListener mListener;

    /**
     * Passing the strings as fragment arguments rather than through a constructor lets them come
     * back when the framework recreates the fragment through the empty constructor.
     */
    public static statFragment newInstance(String param1, String param2) {
        statFragment fragment = new statFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built with the plain constructor has no arguments, and then Token and Cookie
        // stay null.
        if (getArguments() != null) {
            Token= getArguments().getString(ARG_PARAM1);
            Cookie = getArguments().getString(ARG_PARAM2);
        }
    }
    /**
     * When set, the polling timer cancels itself at the end of its current tick; RunTimer clears
     * it again.
     */
    public boolean cancelTimer = false;
    /**
     * Decides whether the next click on pbSpeedTest starts or stops a test.
     */
    private boolean testStarted = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_stat, container, false);

        tvRSSI = view.findViewById(R.id.tvRSSI);
        tvRSRP = view.findViewById(R.id.tvRSRP);
        tvRSRQ = view.findViewById(R.id.tvRSRQ);
        tvSINR = view.findViewById(R.id.tvSINR);

        tvDown = view.findViewById(R.id.tvDown);
        tvDownUnit = view.findViewById(R.id.tvDownUnit);
        tvDownLbl = view.findViewById(R.id.tvDownLbl);

        tvDownSession = view.findViewById(R.id.tvDownSession);
        tvDownSessionUnit = view.findViewById(R.id.tvDownSessionUnit);

        tvUp = view.findViewById(R.id.tvUp);
        tvUpUnit = view.findViewById(R.id.tvUpUnit);
        tvUpLbl = view.findViewById(R.id.tvUpLbl);

        tvUpSession = view.findViewById(R.id.tvUpSession);
        tvUpSessionUnit = view.findViewById(R.id.tvUpSessionUnit);

        tvISP = view.findViewById(R.id.tvISP);
        tvBand = view.findViewById(R.id.tvBand);
        tvCell = view.findViewById(R.id.tvCell);
        tvEnbid = view.findViewById(R.id.tvEnbid);
        tvEnbidLbl = view.findViewById(R.id.tvEnbidLbl);
        tvBandwidth = view.findViewById(R.id.tvBandwidth);
        tvFDD = view.findViewById(R.id.tvFDD);

        pbRSSI = view.findViewById(R.id.pbRSSI);
        pbRSRP = view.findViewById(R.id.pbRSRP);
        pbRSRQ = view.findViewById(R.id.pbRSRQ);
        pbSINR = view.findViewById(R.id.pbSINR);

        pbDown = view.findViewById(R.id.pbDown);
        pbDownSession = view.findViewById(R.id.pbDownSession);

        pbUp = view.findViewById(R.id.pbUp);
        pbUpSession = view.findViewById(R.id.pbUpSession);

        pbA1 = view.findViewById(R.id.pbA1);
        pbA2 = view.findViewById(R.id.pbA2);
        pbA3 = view.findViewById(R.id.pbA3);
        pbA4 = view.findViewById(R.id.pbA4);

        tvA1 = view.findViewById(R.id.tvA1);
        tvA2 = view.findViewById(R.id.tvA2);
        tvA3 = view.findViewById(R.id.tvA3);
        tvA4 = view.findViewById(R.id.tvA4);

        tvA1Unit = view.findViewById(R.id.tvA1Unit);
        tvA2Unit = view.findViewById(R.id.tvA2Unit);
        tvA3Unit = view.findViewById(R.id.tvA3Unit);
        tvA4Unit = view.findViewById(R.id.tvA4Unit);

        pbSpeedTest = view.findViewById(R.id.pbSpeedTest);
        pbSpeedTestLoading = view.findViewById(R.id.pbSpeedTestLoading);

        tvSpeedTest = view.findViewById(R.id.tvSpeedTest);
        tvSpeedTestUnit = view.findViewById(R.id.tvSpeedTestUnit);

        ivSpeedTestShadow = view.findViewById(R.id.ivSpeedTestShadow);
        rrSpeedTest = view.findViewById(R.id.rrSpeedTest);

        web = view.findViewById(R.id.web);

        // Must be read before any test recolours the text, or the restored colour would be the
        // success colour.
        oldColors =  tvSpeedTest.getTextColors();

        // The first press enlarges the button, shows the loading spinner and calls Start. The
        // second press shrinks it and calls Stop(false); since a click runs on the UI thread,
        // Stop's runnable runs at once and replaces the "0"/"Mbps" text with "RUN"/"TEST".
        pbSpeedTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!testStarted)
                {
                    // The 1 to 2 scale sticks because scaleView keeps the animation result, and
                    // only the stop branch's 2 to 1 scale undoes it.
                    scaleView(ivSpeedTestShadow, 1f, 2f);
                    scaleView(rrSpeedTest, 1f, 2f);

                    testStarted=true;
                    Toast.makeText(getActivity(),"PRESS AGAIN TO STOP TEST!",Toast.LENGTH_SHORT).show();
                    pbSpeedTestLoading.setVisibility(View.VISIBLE);
                    pbSpeedTest.setVisibility(View.INVISIBLE);

                    Start();
                }
                else
                {
                    scaleView(ivSpeedTestShadow, 2f, 1f);
                    scaleView(rrSpeedTest, 2f, 1f);

                    testStarted=false;
                    pbSpeedTestLoading.setVisibility(View.INVISIBLE);
                    pbSpeedTest.setVisibility(View.VISIBLE);
                    tvSpeedTest.setText("0");
                    tvSpeedTestUnit.setText("Mbps");
                    Stop(false);
                }
            }
        });

        // Switching max mode on resets the stored maximum to 0.0, so the next sample from
        // SetDataTimes becomes the first maximum. Switching it off leaves the old value, which is
        // not read again until the next reset.
        pbDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maxDown = !maxDown;
                if (maxDown)
                maxDownRate=0.0;
            }
        });
        pbUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maxUp = !maxUp;
                if (maxUp)
                maxUpRate=0.0;
            }
        });

        return view;
    }

    /**
     * Forwards only when a listener is set; with mListener null the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    /**
     * Scales the view around its own centre, because both pivots are 0.5 relative to itself. For
     * example, 1f to 2f doubles width and height over 200 ms.
     */
    public void scaleView(View v, float startScale, float endScale) {
        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setDuration(200);
        v.startAnimation(anim);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Runs on the UI thread because it is called both from a click and from a WebView callback,
     * and it touches views and the WebView. It needs ts to have been created by Start. keep=true
     * leaves the final numbers on screen when the upload finishes; keep=false resets the label to
     * RUN/TEST.
     */
    public void Stop(final boolean keep)
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancelling stops further DOM reads, and purge drops the cancelled task from the
                // timer queue; loading a blank page then ends the page's own test traffic.
                ts.cancel();
                ts.purge();
                web.loadUrl("about:blank");

                tvSpeedTest.setTextColor(oldColors);
                pbSpeedTest.setProgress(0);

                if (!keep)
                {
                    tvSpeedTest.setText("RUN");
                    tvSpeedTestUnit.setText("TEST");
                }
            }
        });
    }

    /**
     * JavaScript and DOM storage are switched on because the test page runs as script. Setting a
     * WebViewClient keeps page navigation inside this WebView instead of handing it to an external
     * browser. Loading a blank page first clears any earlier test page.
     */
    public void Start()
    {
        pbSpeedTestLoading.setVisibility(View.VISIBLE);
        pbSpeedTest.setVisibility(View.INVISIBLE);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.loadUrl("about:blank");
        web.loadUrl("http://fast.com");

        // Restores the normal colour in case a previous test left the success colour.
        tvSpeedTest.setTextColor(oldColors);

        // A fresh Timer is needed because a cancelled Timer cannot schedule new tasks, and Stop
        // cancels the old one.
        ts = new Timer();

        // Each tick posts to the UI thread because WebView methods, evaluateJavascript included,
        // must be called there. Three reads follow: the download value with its units, the upload
        // value with its units, and the class names that mark each phase as finished.
        TimerTask st = new TimerTask() {
            @Override
            public void run() {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        web.evaluateJavascript("javascript:document.getElementById('speed-value').innerText + ';' + document.getElementById('speed-units').innerText", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                // Empty and literal "null" results are skipped, which leaves the
                                // display unchanged for that tick.
                                if (!value.equals("") && !value.equals("null") )
                                {
                                    try {

                                        // The result comes back as a JSON string, hence the
                                        // quotes. For example, "\"45;Mbps\"" becomes "45;Mbps" and
                                        // gives val 45, while "\"800;Kbps\"" gives 0.8, because
                                        // any unit other than Mbps is divided by 1000. A parse
                                        // failure is swallowed and only skips this sample.
                                        value = value.replace("\"","");
                                        String[] vx = value.split(";");
                                        final double valx = Double.parseDouble(vx[0]);
                                        final double val = valx / (vx[1].equals("Mbps")?1:1000);

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                    pbSpeedTestLoading.setVisibility(View.INVISIBLE);
                                                    pbSpeedTest.setVisibility(View.VISIBLE);

                                                    // The cast truncates, so 9.9 Mbps moves the bar to
                                                    // 9; the bar's maximum comes from the layout.
                                                    pbSpeedTest.setProgress((int) val);

                                                    // Values of 10 and above show no decimals and
                                                    // smaller ones show one, for example 45.3 as "45"
                                                    // and 9.56 as "9.6", after a down-arrow character.
                                                    tvSpeedTest.setText("\u2193" + String.format(val >= 10 ? "%.0f" : "%.1f",val));
                                                    tvSpeedTestUnit.setText("Mbps");
                                            }
                                        });
                                    }
                                    catch (Exception ex)
                                    {}

                                }
                            }
                        });
                        web.evaluateJavascript("javascript:document.getElementById('upload-value').innerText + ';' + document.getElementById('upload-units').innerText", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String uvalue) {
                                if (!uvalue.equals("") && !uvalue.equals("null"))
                                {
                                    try
                                    {
                                        // Removes the quotes and the separator, so "\"12;Mbps\""
                                        // becomes "12Mbps". The unit label is replaced with an
                                        // up-arrow reading only when the text is non-empty and not
                                        // "0Mbps", which leaves "Mbps" in place before the upload
                                        // phase produces a value.
                                        final String uVal = uvalue.replace("\"","").replace(";","");
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!uVal.equals("") && !uVal.equals("0Mbps"))
                                                    tvSpeedTestUnit.setText("\u2191" + uVal);
                                            }
                                        });
                                    }
                                    catch (Exception ex)
                                    {}
                                }
                            }
                        });
                        web.evaluateJavascript("javascript:document.getElementById('speed-value').className + ';' + document.getElementById('upload-value').className", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String classNames) {
                                // If the reply holds no ';', split gives a single element, which
                                // is why the upload class is read only when a second part exists.
                                if (!classNames.equals(""))
                                {
                                    final String[] classes = classNames.split(";");
                                    // A finished download phase switches the number to the theme's
                                    // speed_color2.
                                    if (classes[0].contains("succeeded")) {

                                        TypedValue ta = new TypedValue();
                                        // Passing true resolves references, so ta.data holds the
                                        // final colour value rather than a reference.
                                        getActivity().getTheme().resolveAttribute(R.attr.speed_color2, ta, true);
                                        int color2 = ta.data;
                                        tvSpeedTest.setTextColor(color2);
                                    }
                                    if (classes.length>1)
                                    {
                                        // A finished upload phase ends the test with keep=true, so
                                        // the last numbers stay visible.
                                        if (classes[1].contains("succeeded"))
                                        {
                                            Stop(true);
                                        }
                                    }
                                }
                            }
                        });
                    }
                });

            }
        };
        // The first read runs at once and then repeats at a fixed 500 ms rate until Stop cancels
        // ts.
        ts.scheduleAtFixedRate(st, 0, 500);
    }
    /**
     * icounter is the position in the polling cycle below, and unit is the 1024 step used for
     * every size and rate scaling in SetDataTimes.
     */
    int icounter =0;
    Double unit = 1024.0;
    /**
     * Clears cancelTimer so a flag left by an earlier stop does not end the new timer on its first
     * tick. Any existing polling timer is cancelled first, so only one runs at a time.
     */
    public void RunTimer(int delay) {
        cancelTimer = false;
        if (t != null) t.cancel();
        t = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {

                try {
                    Activity a = getActivity();
                    // Fragment not attached yet: this tick is skipped, but the timer keeps running.
                    if(a==null)
                        return;
                    // The IP is read from the application object; an empty IP ends polling through
                    // the else branch below.
                    final MyApp app = (MyApp) a.getApplication();
                    if (!app.getIP().equals("")) {

                        // When logged in, the cycle is six ticks (1.2 s at 200 ms): traffic, PLMN,
                        // signal, traffic, PLMN, net mode, then the count resets. When not logged
                        // in, tick 3 resets the count, so the cycle shrinks to traffic and PLMN
                        // every three ticks.
                        icounter++;
                        boolean logged = app.logged;
                        if (icounter == 1 || icounter == 4)
                        {
                            // The second argument is the inverse of logged here, whereas the later
                            // requests pass fixed values.
                            app.routerOp(a, !logged, "/api/monitoring/traffic-statistics", "");
                        }
                        else if (icounter == 2 || icounter == 5)
                        {
                            app.routerOp(a, false, "/api/net/current-plmn", "");
                        }
                        else if (icounter == 3)
                        {
                            if (logged)
                                app.routerOp(a, true, "/api/device/signal", "");
                            else
                                icounter = 0;
                        }
                        else if (icounter == 6)
                        {
                            // The count resets whether or not logged is true, so the cycle always
                            // restarts after tick 6.
                            if (logged)
                                app.routerOp(a, true, "/api/net/net-mode", "");
                            icounter = 0;
                        }
                        else
                        {
                            // Counts outside 1 to 6 restart the cycle only when not logged in.
                            if(!logged)
                            {
                                icounter = 0;
                            }
                        }
                    } else {
                        // The timer cancels itself from inside its own task, which ends polling
                        // after this tick.
                        cancelTimer = true;
                        t.cancel();
                        t.purge();
                    }
                }
                catch (Exception ex)
                {
                    // Catching every exception keeps the Timer alive, since an exception escaping
                    // a TimerTask ends its Timer thread. The message is shown as a toast, and if
                    // the activity is already gone the inner catch swallows that failure too.
                    final String m = ex.getMessage();
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), m, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    catch (Exception exf)
                    {}
                }
                // Checked after every tick, so leaving the status page ends polling within one
                // period.
                if (cancelTimer) {
                    t.cancel();
                    t.purge();
                }
            }
        };
        // Fixed-rate 200 ms ticks after the given start delay.
        t.scheduleAtFixedRate(tt, delay, 200);
    }

    /**
     * secondsFix counts calls since the connect time last changed, and lastCCt holds the connect
     * time from the previous reply.
     */
    private int secondsFix = 0;
    private Long lastCCt = 0L;
    /**
     * Last cell_id read by SetSignal.
     */
    String cell ="";

    /**
     * Parses one traffic-statistics XML reply. Any missing or unparsable field counts as 0. Rates
     * are multiplied by 8, so bytes per second become bits per second. For example,
     * CurrentDownloadRate 262144 gives 2097152, which is above 1024², so it is shown as "2.00"
     * with Mb/s and moves the bar to 2.
     */
    public void SetDataTimes(String result) {
        String dl = MainActivity.getXMLField("CurrentDownloadRate", result);
        Double currentDownRate = tryParse(dl, 0.0)*8;
        Double downrate = currentDownRate;
        String downLbl = "DL/s";
        if (maxDown)
        {
            downLbl = "MAX DL/s";
            // The comparison uses the unscaled bit rate, so the kept maximum stays in bits per
            // second whatever unit is shown.
            if (downrate < maxDownRate)
            {
                downrate = maxDownRate;
            }
            else
                maxDownRate = downrate;
        }

        String downUnit = "b/s";

        // The thresholds are strict, so exactly 1048576 b/s is not shown as 1.00 Mb/s; 1048576 /
        // 1024 = 1024 gives "1024" with Kb/s.
        if (downrate / (unit *unit) > 1) {
            downrate = downrate / (unit *unit);
            downUnit = "Mb/s";
        }
        else if (downrate/unit >1) {
            downrate = (downrate/unit);
            downUnit = "Kb/s";
        }
        // The bar uses the current rate in 1024² steps, not the held maximum, so it keeps moving
        // while max mode freezes the number.
        Double downprogress = (currentDownRate/(unit *unit));

        // This key ends in '>', the one difference from the start of the CurrentDownloadRate tag
        // name.
        Double currentDownload = tryParse(MainActivity.getXMLField("CurrentDownload>", result),0.0);
        Double downSession = currentDownload;
        String downSessionUnit = "B";
        // Session volumes are bytes with no ×8 and go up to GB; the session bar counts whole GB
        // (1024³ bytes) against its layout maximum.
        if (downSession / (unit *unit*unit) > 1) {
            downSession = downSession / (unit *unit*unit);
            downSessionUnit = "GB";
        }
        else if (downSession / (unit *unit) > 1) {
            downSession = downSession / (unit *unit);
            downSessionUnit = "MB";
        }
        else if (downSession/unit >1) {
            downSession = (downSession/unit);
            downSessionUnit = "KB";
        }
        Double dsprogress = (currentDownload/(unit *unit*unit));

        String ul = MainActivity.getXMLField("CurrentUploadRate", result);
        Double currentUpRate = tryParse(ul, 0.0)*8;
        Double uprate = currentUpRate;

        String upLbl ="UL/s";

        if (maxUp)
        {
            upLbl = "MAX UL/s";
            if (uprate < maxUpRate)
            {
                uprate = maxUpRate;
            }
            else
                maxUpRate = uprate;
        }

        String upUnit = "b/s";
        if (uprate / (unit *unit) > 1) {
            uprate = uprate / (unit *unit);
            upUnit = "Mb/s";
        }
        else if (uprate/unit >1) {
            uprate = (uprate/unit);
            upUnit = "Kb/s";
        }
        Double uploadprogress = (currentUpRate/(unit *unit));

        Double currentUpload = tryParse(MainActivity.getXMLField("CurrentUpload>", result),0.0);
        Double upSession = currentUpload;
        String upSessionUnit = "B";
        if (upSession / (unit *unit*unit) > 1) {
            upSession = upSession / (unit *unit*unit);
            upSessionUnit = "GB";
        }
        else if (upSession / (unit *unit) > 1) {
            upSession = upSession / (unit *unit);
            upSessionUnit = "MB";
        }
        else if (upSession/unit >1) {
            upSession = (upSession/unit);
            upSessionUnit = "KB";
        }
        Double usprogress = (currentUpload/(unit *unit*unit));

        MyApp app = (MyApp) getActivity().getApplication();
        tvDownLbl.setText(downLbl);
        // Below 10 the value gets two decimals, otherwise none, so 2.0 shows "2.00" and 1024.0
        // shows "1024"; the same rule holds for every number below.
        tvDown.setText(String.format(downrate < 10 ? "%.2f" : "%.0f", downrate));
        tvDownUnit.setText(downUnit);
        // The rate bars use the application's maximum speed, measured in the same 1024²-step units
        // as the progress value.
        pbDown.setMax(app.getMaxSpeed());
        pbDown.setProgress(downprogress.intValue());

        tvUpLbl.setText(upLbl);
        tvUp.setText(String.format(uprate < 10 ? "%.2f" : "%.0f", uprate));
        tvUpUnit.setText(upUnit);
        pbUp.setMax(app.getMaxSpeed());
        pbUp.setProgress(uploadprogress.intValue());

        tvDownSession.setText(String.format(downSession < 10 ? "%.2f" : "%.0f", downSession));
        tvDownSessionUnit.setText(downSessionUnit);
        pbDownSession.setProgress(dsprogress.intValue());

        tvUpSession.setText(String.format(upSession < 10 ? "%.2f" : "%.0f", upSession));
        tvUpSessionUnit.setText(upSessionUnit);
        pbUpSession.setProgress(usprogress.intValue());

        Double totalDownload = tryParse(MainActivity.getXMLField("TotalDownload", result), 0.0);
        Double a1 = totalDownload;
        String a1Unit = "B";
        // Totals scale up to TB. Their bars count whole GB against a fixed maximum of 10000, and
        // the cast truncates, so anything under 1 GB shows as empty.
        if (a1 / (unit * unit * unit * unit)  > 1) {
            a1= a1/ (unit * unit * unit * unit);
            a1Unit = "TB";
        }
        else if (a1 / (unit*unit*unit) > 1) {
            a1 = a1 / (unit*unit*unit);
            a1Unit = "GB";
        }
        else if (a1 / (unit*unit) > 1) {
            a1 = a1 / (unit*unit) ;
            a1Unit = "MB";
        }
        else if (a1/unit > 1) {
            a1 = (a1/unit);
            a1Unit = "KB";
        }
        Double a1progress = (totalDownload/(unit *unit*unit));

        Double totalUpload = tryParse(MainActivity.getXMLField("TotalUpload", result),0.0);
        Double a2 = totalUpload;
        String a2Unit = "B";
        if (a2 / (unit *unit*unit*unit) > 1) {
            a2 = a2 / (unit *unit*unit*unit);
            a2Unit = "TB";
        }
        else if (a2 / (unit *unit*unit) > 1) {
            a2 = a2 / (unit *unit*unit);
            a2Unit = "GB";
        }
        else if (a2 / (unit *unit) > 1) {
            a2 = a2 / (unit *unit);
            a2Unit = "MB";
        }
        else if (a2/unit >1) {
            a2 = (a2/unit);
            a2Unit = "KB";
        }
        Double a2progress = (totalUpload/(unit *unit*unit));

        Long ct = tryParse(MainActivity.getXMLField("CurrentConnectTime", result),0L);
        // Trace: replies with ct 100, 100, 100, 101 show 100, 100, 101, 101. secondsFix goes 0→1
        // then resets to 0 on the change, then reaches 1, then 2, which bumps the shown value,
        // then resets on the new value.
        secondsFix++;
        // the router may report the same value twice; advance the shown time by a second
        Long shownCt = ct;
        if (lastCCt.compareTo(ct)==0){
            if (secondsFix>1)
                shownCt = ct + 1;
        }
        else
            secondsFix=0;

        lastCCt = ct;

        String f = statFragment.formatSeconds(shownCt);
        // formatSeconds returns HH:MM:SS, so everything but the last three characters is HH:MM and
        // the last two are the seconds. For example, 3725 gives "01:02:05", split into "01:02" and
        // "05"; slicing from the end still works when hours pass 99.
        String minutes = f.substring(0,f.length()-3);
        String seconds = f.substring(f.length()-2);

        Long tct = tryParse(MainActivity.getXMLField("TotalConnectTime", result),0L);

        tvA1.setText(String.format(a1 < 10 ? "%.2f" : "%.0f", a1));
        tvA1Unit.setText(a1Unit);
        pbA1.setMax(10000);
        pbA1.setProgress(a1progress.intValue());

        tvA2.setText(String.format(a2 < 10 ? "%.2f" : "%.0f", a2));
        tvA2Unit.setText(a2Unit);
        pbA2.setMax(10000);
        pbA2.setProgress(a2progress.intValue());

        tvA3.setText(minutes);
        tvA3Unit.setText(seconds);
        // A fixed small progress arc is rotated by 6 degrees per second, less 3, so it moves like
        // a second hand: 0 s gives -3 degrees and 30 s gives 177 degrees.
        pbA3.setProgress(2);
        int i = tryParse(seconds,0);
        pbA3.setRotation((i*6)-3);

        Calendar cal1 = GregorianCalendar.getInstance();
        Calendar cal = GregorianCalendar.getInstance();
        // Setting cal back by tct seconds and subtracting again gives diff = tct × 1000 ms, so d
        // is the whole days of total connect time; for example, 200000 s gives 2 days.
        cal.setTimeInMillis(cal1.getTimeInMillis()-(tct*1000L));
        long diff = cal1.getTimeInMillis() - cal.getTimeInMillis();
        long d = TimeUnit.MILLISECONDS.toDays(diff);
        tvA4Unit.setText("days");
        tvA4.setText(d + "");
        pbA4.setProgress((int)d);
    }

    /**
     * Parses one signal XML reply. Units are stripped, and the "&gt;=" escape, whether escaped
     * once or twice, becomes the ≥ entity so Html.fromHtml renders it. An empty value is shown as
     * a red "!".
     */
    public void SetSignal(String net)
    {
        MyApp ma = (MyApp) getActivity().getApplication();

        String irssi = MainActivity.getXMLField("rssi",net).replace("&amp;gt;=","&#8805;").replace("&gt;=","&#8805;").replace("dBm","");
        String irsrp = MainActivity.getXMLField("rsrp",net).replace("&amp;gt;=","&#8805;").replace("&gt;=","&#8805;").replace("dBm","");
        String irsrq = MainActivity.getXMLField("rsrq",net).replace("&amp;gt;=","&#8805;").replace("&gt;=","&#8805;").replace("dB","");
        String isinr = MainActivity.getXMLField("sinr",net).replace("&amp;gt;=","&#8805;").replace("&gt;=","&#8805;").replace("dB","");
        // The PLMN field and the application's ISP name are joined with no separator.
        String iisp = MainActivity.getXMLField("plmn", net) + ma.ispName;
        String ibandwidth = MainActivity.getXMLField("dlbandwidth", net);
        String iband = MainActivity.getXMLField("<band", net);

        // Picks the bands array entry that begins with "B", the band number and "-"; the last
        // match wins and no match gives an empty label.
        String[] bandDivs = getResources().getStringArray(R.array.bands);
        String bandName = "";

        for (int j=0;j<bandDivs.length;j++)
        {
            if (bandDivs[j].startsWith("B"+iband+"-"))
                bandName = bandDivs[j];
        }

        cell = MainActivity.getXMLField("cell_id", net);
        // The base-station number is derived from cell_id and the net type; see getEnbid.
        String eNBID = getEnbid(cell, ma.netType);

        tvISP.setText(Html.fromHtml(iisp));
        tvBand.setText(Html.fromHtml(bandName));
        tvCell.setText(Html.fromHtml(cell));
        tvBandwidth.setText(Html.fromHtml(ibandwidth));
        tvEnbid.setText(Html.fromHtml(eNBID));
        String lteBand = getLteBand(ma.currentBand, ma.netType);
        tvFDD.setText(Html.fromHtml(lteBand));
        // The label reads eNBID for "4g" or an empty net type and CID otherwise.
        tvEnbidLbl.setText(ma.netType.equals("") || ma.netType.equals("4g")?"eNBID":"CID");

        tvRSSI.setText(Html.fromHtml(irssi.equals("")?"<span style='color:red'>!</span>":irssi));
        tvRSRP.setText(Html.fromHtml(irsrp.equals("")?"<span style='color:red'>!</span>":irsrp));
        tvRSRQ.setText(Html.fromHtml(irsrq.equals("")?"<span style='color:red'>!</span>":irsrq));
        tvSINR.setText(Html.fromHtml(isinr.equals("")?"<span style='color:red'>!</span>":isinr));

        // Only the magnitude is parsed: "-71" splits to "71" and "-71.5" to "71". A value without
        // '-' keeps the default (100 for RSSI, 200 for RSRP, 20 for RSRQ), and each default puts
        // its bar at or below zero.
        int rssiInt = 100;
        if (!irssi.equals("")) {
            if (irssi.contains("-"))
                rssiInt = tryParse(irssi.split("-")[1].replace("dBm", "").split("\\.")[0], 100);
        }
        int sinrInt = 0;
        if (!isinr.equals(""))
            sinrInt = tryParse(isinr.replace("dB","").replace("&#8805;","").split("\\.")[0],0);
        if (sinrInt < 0) sinrInt = 0;

        int rsrpInt = 200;
        if (!irsrp.equals("")) {
            if (irsrp.contains("-"))
                rsrpInt = tryParse(irsrp.split("-")[1].replace("dBm", "").split("\\.")[0], 200);
        }

        int rsrqInt = 20;
        if (!irsrq.equals("")) {
            if (irsrq.contains("-"))
                rsrqInt = tryParse(irsrq.split("-")[1].replace("dB", "").split("\\.")[0], 20);
        }
        ((MainActivity) getActivity()).updateWidget(rssiInt,irssi,rsrqInt,irsrq,rsrpInt,irsrp,sinrInt,isinr);

        // ProgressBar clamps progress to 0 through max. RSSI -71 gives 29 of 49, RSRP -95 gives 45
        // of 65, and RSRQ -10 gives 10 of 17; a default of 200 for RSRP gives -60, which clamps to
        // empty.
        pbRSSI.setMax(49);
        pbRSSI.setProgress(100-rssiInt);

        pbRSRP.setMax(65);
        pbRSRP.setProgress(140-rsrpInt);

        pbRSRQ.setMax(17);
        pbRSRQ.setProgress(20-rsrqInt);

        // Each dB of SINR is 4 steps of the bar, so 12 dB gives 48 against the layout maximum.
        pbSINR.setProgress(sinrInt*4);
    }

    /**
     * Uses two lookups per net type: the first switch maps the router's band code to an index and
     * the second maps the index to a label. For example, "4g" with "80004" gives 7 and then
     * "800+1800", and any other net type with "400000" gives 3 and then "2100". A code in neither
     * table leaves the index at -1 and is returned unchanged.
     */
    private String getLteBand(String band, String netType)
    {
        if (netType.equals("4g")) {

            int i =-1;
            switch (band) {
                case "1":
                    i=0;
                    break;
                case "800800C5":
                    i= 15; //band=AUTO ALL FDD
                    break;
                case "7FFFFFFFFFFFFFFF":
                    i=14; //band=AUTO
                    break;
                case "5":
                    i= 9; //band=1800+2100
                    break;
                case "4":
                    i= 1; //band=1800
                    break;
                case "40":
                    i= 2; //band=2600
                    break;
                case "41":
                    i= 3; //band=2100+2600
                    break;
                case "44":
                    i=  4; //band=1800+2600
                    break;
                case "45":
                    i= 10; //band=1800+2100+2600
                    break;
                case "80000":
                    i= 5; //band=800
                    break;
                case "80001":
                    i= 6; //band=800+2100
                    break;
                case "80004":
                    i= 7; //band=800+1800
                    break;
                case "80005":
                    i= 13; //band=800+1800+2100
                    break;
                case "80040":
                    i= 8; //band=800+2600
                    break;
                case "80041":
                    i= 11; //band=800+2100+2600
                    break;
                case "80044":
                    i= 12; //band=800+1800+2600
                    break;
                case "80045":
                    i= 28; //band=800+1800+2100+2600
                    break;

                //GSM - UMTS
                case "80":
                    i= 16; //band=900
                    break;
                case "81":
                    i= 17; //band=900+2100
                    break;
                case "84":
                    i= 18; //band=900+1800
                    break;
                case "C0":
                    i= 19; //band=900+2600
                    break;
                case "80080":
                    i= 20; //band=800+900
                    break;
                    case "85":
                    i= 21; //band=900+1800+2100
                    break;
                case "C1":
                    i= 22; //band=900+2100+2600
                    break;
                case "C4":
                    i= 23; //band=900+1800+2600
                    break;
                case "80081":
                    i= 24; //band=800+900+2100
                    break;
                case "80084":
                    i= 25; //band=800+900+1800
                    break;
                case "800C0":
                    i= 26; //band=800+900+2600
                    break;
                case "C5":
                    i=27; //band=900+1800+2100+2600
                    break;
                case "80085":
                    i= 29; //band=800+900+1800+2100
                    break;
                case "800C1":
                    i= 30; //band=800+900+2100+2600
                    break;
                case "800C4":
                    i= 31; //band=800+900+1800+2600
                    break;
                case "800C5":
                    i= 32; //band=800+900+1800+2100+2600

                    break;

                //TDD
                case "2000000000":
                    i= 33; //band=2600_TDD;
                    break;
                case "2000000001":
                    i= 34; //band=2100+2600_TDD;
                    break;
                case "2000000005":
                    i= 43; //band=1800+2100+2600_TDD;
                    break;
                case "2000000004":
                    i= 35; //band=1800+2600_TDD;
                    break;
                case "2000000040":
                    i= 36; //band=2600+2600_TDD;
                    break;
                case "2000000041":
                    i= 37; //band=2100+2600+2600_TDD;
                    break;
                case "2000000044":
                    i= 38; //band=1800+2600+2600_TDD;
                    break;
                case "2000000045":
                    i= 44; //band=1800+2100+2600+2600_TDD;
                    break;
                case "2000080000":
                    i= 39; //band=800+2600_TDD;
                    break;
                case "2000080001":
                    i= 40; //band=800+2100+2600_TDD;
                    break;
                case "2000080004":
                    i= 41; //band=800+1800+2600_TDD;
                    break;
                case "2000080005":
                    i= 47; //band=800+1800+2100+2600_TDD;
                    break;
                case "2000080040":
                    i= 42; //band=800+2600+2600_TDD;
                    break;
                case "2000080041":
                    i= 45; //band=800+2100+2600+2600_TDD;
                    break;
                case "2000080044":
                    i= 46; //band=800+1800+2600+2600_TDD;
                    break;
                case "2000080045":
                    i= 60; //band=800+1800+2100+2600+2600_TDD;
                    break;

                //GSM - UMTS, TDD
                case "2000000080":
                    i= 48; //band=900+2600_TDD;
                    break;
                case "2000000081":
                    i= 49; //band=900+2100+2600_TDD;
                    break;
                case "2000000084":
                    i= 50; //band=900+1800+2600_TDD;
                    break;
                case "20000000C0":
                    i= 51; //band=900+2600+2600_TDD;
                    break;
                case "2000080080":
                    i= 52; //band=800+900+2600_TDD;
                    break;
                case "2000000085":
                    i= 53; //band=900+1800+2100+2600_TDD;
                    break;
                case "20000000C1":
                    i= 54; //band=900+2100+2600+2600_TDD;
                    break;
                case "20000000C4":
                    i= 55; //band=900+1800+2600+2600_TDD;
                    break;
                case "2000080081":
                    i= 56; //band=800+900+2100+2600_TDD;
                    break;
                case "2000080084":
                    i= 57; //band=800+900+1800+2600_TDD;
                    break;
                case "20000800C0":
                    i= 58; //band=800+900+2600+2600_TDD;
                    break;
                case "20000000C5":
                    i= 59; //band=900+1800+2100+2600+2600_TDD;
                    break;
                case "2000080085":
                    i= 61; //band=800+900+1800+2100+2600_TDD;
                    break;
                case "20000800C1":
                    i= 62; //band=800+900+2100+2600+2600_TDD;
                    break;
                case "20000800C4":
                    i= 63; //band=800+900+1800+2600+2600_TDD;
                    break;
                case "20000800C5":
                    i= 64; //band=800+900+1800+2100+2600+2600_TDD;
                    break;
            }

            switch (i) {
                case 0:
                    return "2100";
                case 1:
                    return "1800";
                case 2:
                    return "2600";
                case 3:
                    return "2100+2600";
                case 4:
                    return "1800+2600";
                case 5:
                    return "800";
                case 6:
                    return "800+2100";
                case 7:
                    return "800+1800";
                case 8:
                    return "800+2600";
                case 9:
                    return "1800+2100";
                case 10:
                    return "1800+2100+2600";
                case 11:
                    return  "800+2100+2600";
                case 12:
                    return  "800+1800+2600";
                case 13:
                    return "800+1800+2100";
                case 14:
                    return "AUTO";
                case 15:
                    return "ALL FDD";

                case 16:
                    return "900";
                case 17:
                    return "900+2100";
                case 18:
                    return "900+1800";
                case 19:
                    return "900+2600";
                case 20:
                    return "800+900";
                case 21:
                    return "900+1800+2100";
                case 22:
                    return "900+2100+2600";
                case 23:
                    return "900+1800+2600";
                case 24:
                    return  "800+900+2100";
                case 25:
                    return "800+900+1800";
                case 26:
                    return "800+900+2600";
                case 27:
                    return "900+1800+2100+2600";
                case 28:
                    return "800+1800+2100+2600";
                case 29:
                    return "800+900+1800+2100";
                case 30:
                    return "800+900+2100+2600";
                case 31:
                    return "800+900+1800+2600";
                case 32:
                    return "800+900+1800+2100+2600";

                //TDD
                case 33:
                    return "2600_TDD";
                case 34:
                    return  "2100+2600_TDD";
                case 35:
                    return  "1800+2600_TDD";
                case 36:
                    return  "2600+2600_TDD";
                case 37:
                    return  "2100+2600+2600_TDD";
                case 38:
                    return "1800+2600+2600_TDD";
                case 39:
                    return "800+2600_TDD";
                case 40:
                    return "800+2100+2600_TDD";
                case 41:
                    return "800+1800+2600_TDD";
                case 42:
                    return "800+2600+2600_TDD";
                case 43:
                    return "1800+2100+2600_TDD";
                case 44:
                    return "1800+2100+2600+2600_TDD";
                case 45:
                    return "800+2100+2600+2600_TDD";
                case 46:
                    return "800+1800+2600+2600_TDD";
                case 47:
                    return "800+1800+2100+2600_TDD";


                //GSM - UMTS, TDD
                case 48:
                    return "900+2600_TDD";
                case 49:
                    return "900+2100+2600_TDD";
                case 50:
                    return "900+1800+2600_TDD";
                case 51:
                    return "900+2600+2600_TDD";
                case 52:
                    return  "800+900+2600_TDD";
                case 53:
                    return  "900+1800+2100+2600_TDD";
                case 54:
                    return "900+2100+2600+2600_TDD";
                case 55:
                    return "900+1800+2600+2600_TDD";
                case 56:
                    return "800+900+2100+2600_TDD";
                case 57:
                    return "800+900+1800+2600_TDD";
                case 58:
                    return "800+900+2600+2600_TDD";
                case 59:
                    return "900+1800+2100+2600+2600_TDD";
                case 60:
                    return "800+1800+2100+2600+2600_TDD";
                case 61:
                    return "800+900+1800+2100+2600_TDD";
                case 62:
                    return "800+900+2100+2600+2600_TDD";
                case 63:
                    return "800+900+1800+2600+2600_TDD";
                case 64:
                    return "800+900+1800+2100+2600+2600_TDD";
            }
        }
        else
        {
            // Table for net types other than "4g"; two different codes map to "850", two to "900"
            // and two to "AUTO".
            int i = -1;
            switch (band)
            {
                case "80":
                    i=0;
                    break;
                case "300":
                    i=1;
                    break;
                case "80000":
                    i=2;
                    break;
                case "400000":
                    i=3;
                    break;
                case "800000":
                    i=4;
                    break;
                case "4000000":
                    i=5;
                    break;
                case "2000000000000":
                    i=6;
                    break;
                case "3FFFFFFF":
                    i=7;
                    break;
                case "7FFFFFFFFFFFFFFF":
                    i=8;
                    break;
            }

            switch (i)
            {
                case 0:
                    return "1800";
                case 1:
                    return "900";
                case 2:
                    return "850";
                case 3:
                    return "2100";
                case 4:
                    return "1900";
                case 5:
                    return "850";
                case 6:
                    return "900";
                case 7:
                    return "AUTO";
                case 8:
                    return "AUTO";
            }
        }

        // Reached only when no index matched, so the raw code is shown as-is.
        return band;
    }

    /**
     * Lower-case hex with no leading zeros, as used by getEnbid.
     */
    private static String intToHex(int n)
    {
        return Integer.toHexString(n);
    }

    /**
     * Each overload returns the default on any parse failure, including a null or empty string, so
     * callers never see a parse exception.
     */
    public int tryParse(String val, int def)
    {
        try {
            return Integer.parseInt(val);
        } catch (Exception ex) {

        }
        return def;
    }

    public Long tryParse(String val, Long def)
    {
        try {
            return Long.parseLong(val);
        } catch (Exception ex) {

        }
        return def;
    }
    public Double tryParse(String val, Double def)
    {
        try {
            return Double.parseDouble(val);
        } catch (Exception ex) {

        }
        return def;
    }

    /**
     * Converts the decimal cell id to hex. For "4g" it drops the last two hex digits and turns the
     * rest back into decimal; for "3g" it keeps the last four. For example, 26625 is 6801 in hex,
     * so "4g" gives 104 (0x68) and "3g" gives 26625. Other net types give "". Non-numeric ids, ids
     * too large for an int, and hex strings too short for the cut all end in the catch and give
     * "".
     */
    private String getEnbid(String value, String netType)
    {
        try {
            value = intToHex(Integer.parseInt(value));
            String finalEnbid="";
            switch (netType) {
                case "4g":
                    finalEnbid = "" + Integer.parseInt(value.substring(0, value.length() - 2), 16);
                    break;
                case "3g":
                    finalEnbid = "" + Integer.parseInt(value.substring(value.length() - 4, value.length()), 16);
                    break;
            }
            return finalEnbid;
        }catch (Exception e) {
            return "";
        }
    }

    /**
     * Hours are not folded into days, so 90000 gives "25:00:00"; each part below 10 gets one
     * leading zero, and 3725 gives "01:02:05".
     */
    public static String formatSeconds(Long timeInSeconds)
    {
        Long hours = timeInSeconds / 3600;
        Long secondsLeft = timeInSeconds - hours * 3600;
        Long minutes = secondsLeft / 60;
        Long seconds = secondsLeft - minutes * 60;

        String formattedTime = "";
        if (hours < 10)
            formattedTime += "0";
        formattedTime += hours + ":";

        if (minutes < 10)
            formattedTime += "0";
        formattedTime += minutes + ":";

        if (seconds < 10)
            formattedTime += "0";
        formattedTime += seconds ;

        return formattedTime;
    }

    /**
     * Integer division by 86,400,000 ms drops partial days, so 172800000 gives 2 and 172799999
     * gives 1; that product still fits in an int.
     */
    public static int getDaysFromMilis(Long timeInMilis)
    {
        return Long.valueOf((timeInMilis / (60 * 60 * 24 * 1000))).intValue();
    }

    /**
     * Only the router polling timer reads cancelTimer. Both timers end here, since their ticks
     * need the activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        cancelTimer = true;
        // Both timers are created only by RunTimer and Start, so either may still be null when the
        // fragment detaches.
        if (t != null) t.cancel();
        if (ts != null) ts.cancel();
    }
}
