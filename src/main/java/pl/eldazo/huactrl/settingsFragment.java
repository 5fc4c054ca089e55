/*
 * Builds the settings tab. It fills text fields and spinners from the shared MyApp state, and
 * writes each change back to MyApp as soon as the user leaves a field or picks an item. Credential
 * edits stop the host activity's timer, and restart it only when IP, user and password hash are
 * all non-empty. Antenna choices and the restart command go to the router through RunRouterCmd,
 * which hands them to app.routerOp. The host calls SetTheme before the view is built, SetAntenna
 * to match the antenna spinner to the activity's antenna value, and UpdateBand to show a readable
 * name for the current band.
 */
package pl.eldazo.huactrl;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// SETTINGS TAB
public class settingsFragment extends Fragment {

    /**
     * Theme index shown when the view is built. SetTheme must run before onCreateView for it to
     * take effect, because later calls are not pushed to the spinner.
     */
    private int _sTheme = 0;
    private TextView sSetBand;
    private EditText etUser, etPass, etIP;
    private Button btnRestart, btnSave, btnPRO;
    private ImageButton btnSetBand;
    private Spinner sAntenna, sTheme;
    private LinearLayout llAntenna;
    /**
     * SetAntenna raises this just before it moves the spinner, so the selection callback that
     * follows is swallowed instead of being sent to the router. The listener clears it when it
     * consumes that callback.
     */
    private boolean lockAntenna=false;
    private MainActivity mainActivity;
    private boolean init;

    private OnFragmentInteractionListener mListener;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public settingsFragment() {}

    /**
     * Stores both strings in the arguments bundle so the platform can restore them when it
     * re-creates the fragment. onCreate reads them back.
     */
    public static settingsFragment newInstance(String param1, String param2) {
        settingsFragment fragment = new settingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // GET MAIN ACTIVITY
        mainActivity=(MainActivity)getActivity();

        // GET APP CONTEXT
        final MyApp app=(MyApp)mainActivity.getApplication();

        // GET LAYOUT
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // INIT VARIABLES
        etUser=view.findViewById(R.id.etUser);
        etPass=view.findViewById(R.id.etPass);
        etIP=view.findViewById(R.id.etIP);
        btnRestart=view.findViewById(R.id.btnRestart);
        btnSave=view.findViewById(R.id.btnSave);
        btnPRO=view.findViewById(R.id.btnPRO);
        btnSetBand=view.findViewById(R.id.btnSetBand);
        llAntenna=view.findViewById(R.id.llAntenna);
        sAntenna=view.findViewById(R.id.sAntenna);
        sTheme=view.findViewById(R.id.sTheme);
        // The selection is applied before the listener is attached, yet the spinner still reports
        // it on its first layout. The listener acts only when that position differs from the saved
        // theme, so opening the tab shows no toast.
        sTheme.setSelection(_sTheme);
        sTheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (app.getMyTheme()!=position)
                {
                    app.setMyTheme(position);
                    Toast.makeText(mainActivity,"PLEASE RESTART APP TO TAKE EFFECT!",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        sAntenna.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A user pick sends the spinner position as the antenna type, so position 1 sends
                // 1, and stores the same position in the activity's antenna2.
                if (!lockAntenna) {
                    ((MainActivity) getActivity()).StopTimer();
                    String data = String.format("<request><antennasettype>%s</antennasettype></request>", position+"");
                    mainActivity.antenna2 = position + "";
                    RunRouterCmd(true, "/api/device/antenna_set_type", data, true);
                }else
                    lockAntenna=false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // RESTART
        btnRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The polling timer is stopped as soon as the dialog opens, before the user
                // answers.
                final MyApp app = (MyApp) getActivity().getApplication();
                ((MainActivity) getActivity()).StopTimer();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(app.devName);
                TextView msg = new TextView(getActivity());
                msg.setText("RESTART ROUTER?");
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RunRouterCmd(true, "/api/device/control", "<request><Control>1</Control></request>", false);
                    } });
                builder.setNegativeButton("NO", null);
                builder.setView(msg);
                builder.show();
            }
        });
        // SAVE
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving works by dropping focus. Each field's focus listener below stores its
                // text when it loses focus, so this button needs no save logic of its own.
                etUser.clearFocus();
                etPass.clearFocus();
                etIP.clearFocus();
            }
        });
        // UNLOCK FUNCTIONALITY
        btnPRO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the store app's market scheme first. If no activity handles it,
                // startActivity throws and the same intent is retried with the web address. A
                // failure of that second attempt is ignored.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.example.proversion"));
                try {
                    startActivity(intent);
                } catch (Exception ex) {
                    //no market app
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.proversion"));
                    try {
                        startActivity(intent);
                    } catch (Exception ignored) {}
                }
            }
        });
        // SET CREDS
        etUser.setText(app.getUserName());
        // The password field shows the plain text kept by MyApp, not the hash.
        etPass.setText(app.getPassO());
        etIP.setText(app.getIP());
        // PASS LISTENERS
        etUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Work happens only on focus loss, and only when the text differs from the stored
                // value, so moving through unchanged fields sends nothing.
                if(!hasFocus) {
                    final MyApp app = (MyApp) getActivity().getApplication();
                    String str = ((EditText) v).getText().toString();
                    // SAVE
                    if (!app.getUserName().equals(str)) {
                        ((MainActivity) getActivity()).StopTimer();
                        // After a change the timer stays stopped until IP, password hash and user
                        // name are all non-empty, so a half-filled form does not start polling.
                        app.setUser(str);
                        // INFORM CALLED ACTIVITY ABOUT STATUS
                        if (!app.getIP().equals("") && !app.getPass().equals("") && !app.getUserName().equals(""))
                            ((MainActivity) getActivity()).StartTimer();
                    }
                }
            }
        });
        etPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    // SAVE
                    final MyApp app = (MyApp) getActivity().getApplication();
                    String str = ((EditText) v).getText().toString();
                    // The hash is the 64-digit lowercase hex SHA-256 of the text, and those ASCII
                    // characters are Base64-encoded: 64 bytes give 88 characters with NO_WRAP.
                    // Even an empty password gets a non-empty hash; the hash is empty only if
                    // hashing failed.
                    String hash = Base64.encodeToString(GetSHA256(str).getBytes(), Base64.NO_WRAP);
                    // A difference in either value triggers a save, so the hash and the plain text
                    // stay in step in MyApp.
                    if (!app.getPass().equals(hash) || !app.getPassO().equals(str)) {
                        ((MainActivity) getActivity()).StopTimer();
                        app.setPass(hash, str);
                        // INFORM CALLED ACTIVITY ABOUT STATUS
                        if (!app.getIP().equals("") && !app.getPass().equals("") && !app.getUserName().equals(""))
                            ((MainActivity) getActivity()).StartTimer();
                    }

                }
            }
        });
        etIP.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    // SAVE
                    final MyApp app = (MyApp) getActivity().getApplication();
                    String str = ((EditText) v).getText().toString();
                    // Same rule as the user field: compare, stop the timer, save, and restart only
                    // when all three values are set.
                    if (!app.getIP().equals(str)) {
                        ((MainActivity) getActivity()).StopTimer();
                        app.setIP(str);
                        // INFORM CALLED ACTIVITY ABOUT STATUS
                        if (!app.getIP().equals("") && !app.getPass().equals("") && !app.getUserName().equals(""))
                            ((MainActivity) getActivity()).StartTimer();
                    }
                }
            }
        });
        // BANDS
        sSetBand=view.findViewById(R.id.sSetBand);
        Spinner sMaxSpeed=view.findViewById(R.id.sSpeedMax);
        // Maps the stored speed to a spinner position: 100 gives 0, 1000 gives 1 and 10000 gives
        // 2. Any other value shows position 0.
        switch (app.getMaxSpeed()){
            case 1000:
                sMaxSpeed.setSelection(1);
                break;
            case 10000:
                sMaxSpeed.setSelection(2);
                break;
            case 100:
            default:
                sMaxSpeed.setSelection(0);
                break;
        }
        // Reverse mapping from position to speed. Because the spinner reports its first selection
        // on layout, a stored value outside the three, such as 500, is saved as 100 when the tab
        // is first shown.
        sMaxSpeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position)
                {
                    case 0:
                        app.setMaxSpeed(100);
                        break;
                    case 1:
                        app.setMaxSpeed(1000);
                        break;
                    case 2:
                        app.setMaxSpeed(10000);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // LOAD BAND NAMES
        UpdateBand("");
        btnSetBand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty devName is treated as not connected, and only the connect prompt is
                // shown.
                if (app.devName.isEmpty()) {
                    Toast.makeText(mainActivity, "Please connect to Your router first!", Toast.LENGTH_LONG).show();
                } else {
                    android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(mainActivity);
                    alertDialogBuilder.setTitle("SORRY");
                    alertDialogBuilder.setMessage("This functionality is no longer available in free version. Please consider to get PRO version. Thanks for Your support!");
                    alertDialogBuilder.setNegativeButton("Cancel", null);
                    alertDialogBuilder.setPositiveButton("Get PRO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reuses the PRO button's handler to open the store page.
                            btnPRO.callOnClick();
                        }
                    });
                    alertDialogBuilder.show();
                }
            }
        });
        // RETURN BACK
        return view;
    }

    // SET THEME NUMBER
    public void SetTheme(int val){ _sTheme = val;}

    // SHOW ANTENNA CONTROL
    public void SetAntenna() {
        // Returns early when called before onCreateView has bound the views.
        if (llAntenna == null) return;
        lockAntenna=true;
        // A null or empty antenna value hides the whole antenna row.
        if (mainActivity == null || mainActivity.antenna == null || mainActivity.antenna.equals(""))
            llAntenna.setVisibility(View.GONE);
        else {
            int val = Integer.parseInt(mainActivity.antenna);
            // Moving to a new position fires the listener, which consumes the lock. If the spinner
            // already shows that position and the row was visible, no callback follows, so the
            // lock is cleared at once instead of swallowing the user's next pick.
            if (sAntenna.getSelectedItemPosition() != val) sAntenna.setSelection(val);
            // A row not shown before was never laid out: its first layout calls back even so.
            else if (llAntenna.getVisibility() == View.VISIBLE) lockAntenna=false;
            llAntenna.setVisibility(View.VISIBLE);
        }
    }

    // UPDATE BAND
    public void UpdateBand(String name){
        // Any exception in here is swallowed and leaves the label as it was. This includes a
        // recent-band entry with fewer than three ';' fields, or a band string that is not hex.
        try {
            final MyApp app = (MyApp) getActivity().getApplication();
            // A non-empty name from the caller is shown as given. An empty one triggers up to
            // three lookups in order: the newest recent entry, the fixed band table, then decoding
            // the hex mask.
            if (app.currentBand!=""){
                init=true;
                // NO NAME YET
                if (name.equals(""))
                {
                    // TRY TO GET FROM RECENT BANDS
                    String recent=app.getRecent();
                    boolean nameFound=false;
                    if (recent!="")
                    {
                        // Recent bands are '|'-separated entries of ';'-separated fields, and only
                        // the first entry is checked. Its second field becomes the label when its
                        // third field equals currentBand: "x;Home;80|…" with currentBand "80"
                        // shows "Home".
                        String[] lines=recent.split("\\|");
                        if (lines.length>0)
                        {
                            String[] data=lines[0].split(";");
                            if (data[2].equals(app.currentBand)){
                                nameFound=true;
                                sSetBand.setText(data[1]);
                            }
                        }
                    }
                    // STILL NOT FOUND - TRY TO GET NAME
                    if (!nameFound) {
                        // bandsVal and bandsName are parallel arrays: the index of currentBand in
                        // the first picks the label from the second.
                        List<String> bands = Arrays.asList(getResources().getStringArray(R.array.bandsVal));
                        List<String> bandsName = Arrays.asList(getResources().getStringArray(R.array.bandsName));
                        int pos = bands.indexOf(app.currentBand);
                        if (pos>=0)
                            sSetBand.setText(bandsName.get(pos));
                        else
                        {
                            // GET DECIMAL VALUE FOR BAND SUM
                            Long dec = Long.decode("0x" + app.currentBand);
                            String output = "";
                            // CONVERT TO BANDS NAMES
                            if (dec > 0) {
                                // The clones are reversed, so app.names and app.vals keep their
                                // order. The loop walks the values from the last entry to the
                                // first and subtracts each one that still fits. With values ending
                                // 4, 2, 1 and a mask of 5, 4 fits (1 left), 2 does not, and 1 fits
                                // (0 left), so the label joins the names for 4 and 1 with " + ".
                                List<String> names =Arrays.asList(app.names.clone());
                                List<Long> values = Arrays.asList(app.vals.clone());
                                Collections.reverse(names);
                                Collections.reverse(values);
                                for (int i = 0; i < names.size(); i++) {
                                    // GET DECIMAL VALUES FOR ALL BANDS FROM LIST
                                    Long n = values.get(i);
                                    if (dec - n >= 0) {
                                        dec = dec - n;
                                        output += (output == "" ? "" : " + ") + names.get(i);
                                    }
                                    // Stops as soon as the whole mask has been named. If a
                                    // remainder matches no value, the loop runs to the end and
                                    // that part stays unnamed.
                                    if (dec == 0) break;
                                }
                            }
                            // A zero mask leaves output empty, which clears the label.
                            sSetBand.setText(output);
                        }
                    }
                }else{
                    sSetBand.setText(name);
                }
                init=false;
            }
        }catch (Exception e){}
    }

    // GET SHA
    private String GetSHA256(String password) {
        try {
            // BigInteger with signum 1 reads the digest as unsigned, and %064x pads with leading
            // zeros, so the result is 64 hex digits even when the first byte is zero.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(password.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md.digest();
            return String.format("%064x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Returns an empty string if the digest is unavailable. The caller then stores an
            // empty hash, because Base64 of no bytes is empty.
            return "";
        }
    }

    // RUN COMMAND ON ROUTER
    private String RunRouterCmd(boolean needLogin, String url,String data,boolean refresh){
        // Stops the activity's polling timer and then hands the request to app.routerOp. Any
        // exception raised while doing so shows an ERROR toast. The method returns an empty string
        // in every case.
        try
        {
            ((MainActivity)getActivity()).StopTimer();
            // GET CONTEXT
            final MyApp app=(MyApp)getActivity().getApplication();
            // RUN OPERATION
            app.routerOp(getActivity(),needLogin,url,data);
        }
        catch (Exception e){
            Toast.makeText(getActivity(),"ERROR!",Toast.LENGTH_SHORT).show();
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

    /**
     * Contract a host can implement to receive the Uri passed to onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
