/*
 * Lets the user pick a band and a network mode, and returns them to the caller as the "band" and
 * "type" extras of the result. A band value is a string "kind;label;hex". Kind "m" is a manual
 * checkbox selection whose hex mask is the sum of the matching app.vals entries. Kind "l" is a
 * preset from the bandsName and bandsVal resource arrays. The field current is kept in step by the
 * recent spinner, the preset spinner and every checkbox. On open, the checkboxes are ticked by
 * splitting app.currentBand's hex mask into the app.vals entries.
 */
package pl.eldazo.huactrl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BandActivity extends FragmentActivity {
    /**
     * The value returned on Apply; each spinner and checkbox handler recomputes it.
     */
    private String current;
    /**
     * Holds the stored recent values; index i matches spinner row i+1, since row 0 is "CURRENT".
     */
    private ArrayList<String> recentVals=new ArrayList<>();
    private MyApp app;
    /**
     * list and listVals wrap app.names and app.vals and are paired by index.
     */
    private List<String> list;
    private List<Long> listVals;
    private GridLayout glBand;
    private Spinner sBand;
    private Spinner sBandRecent;
    private String netmode="00";
    /**
     * A mode's index here matches its radio button's position in rgType; the chosen value is
     * returned as "type".
     */
    private String[] modes={"00","02","0302","03"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app=(MyApp)getApplication();
        setTheme(app.themeRes);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_band);

        Button btnBand=findViewById(R.id.btnBandApply);
        Button btnBandCancel=findViewById(R.id.btnBandCancel);
        list= Arrays.asList(app.names);
        listVals= Arrays.asList(app.vals);
        glBand=findViewById(R.id.glBand);
        sBand=findViewById(R.id.sBand);
        sBandRecent=findViewById(R.id.sBandRecent);
        RadioGroup rgType=findViewById(R.id.rgType);

        // An empty stored mode falls back to "00", the first button.
        netmode=app.netMode;
        if (netmode.equals(""))
            netmode="00";
        int pos=Arrays.asList(modes).indexOf(netmode);
        ((RadioButton)rgType.getChildAt(pos)).setChecked(true);
        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Maps the checked button id to its position, e.g. the third button gives
                // modes[2], "0302".
                RadioButton rb=findViewById(i);
                int index=radioGroup.indexOfChild(rb);
                netmode=modes[index];
            }
        });

        sBandRecent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Row 0 recomputes the value from the controls; other rows take the stored string,
                // shifted by one.
                if (position==0){
                    current=GetBandValue();
                }
                else{
                    current=recentVals.get(position-1);
                }
                // A value ending in ";0" has an empty mask, so it is replaced by the AUTO preset
                // value.
                if (current.endsWith(";0")){
                    current="l;AUTO;7FFFFFFFFFFFFFFF";
                }
            }

            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        ArrayList<String> recentNames=new ArrayList<String>();
        recentNames.add("CURRENT");
        String recent=app.getRecent();
        if (recent!=""){
            // Recent entries are '|'-separated "kind;name;hex" strings and field 1 is shown, e.g.
            // "l;X;4|m;Y;5" lists "X" and "Y".
            String[] arr=recent.split("\\|");
            for (int i=0;i<arr.length;i++) {
                recentVals.add(arr[i]);
                recentNames.add(arr[i].split(";")[1]);
            }
        }

        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,recentNames);
        sBandRecent.setAdapter(listAdapter);

        String band=app.currentBand;
        // The boxes always follow the current band's mask. The preset spinner also moves when the
        // band matches a bandsVal entry.
        if (band!=""){
            List<String> vals= Arrays.asList(getResources().getStringArray(R.array.bandsVal));
            if (recentVals.size()>0){
                String[] txt=recentVals.get(0).split(";");
                int x=vals.indexOf(band);
                if ((band.equals(txt[2]) && txt[0].equals("l")) || x>=0){
                    CheckBoxByVal(app.currentBand);
                    sBand.setSelection(x);
                }else{
                    CheckBoxByVal(app.currentBand);
                }
            }else{
                CheckBoxByVal(app.currentBand);
                int row=vals.indexOf(band);
                if (row>=0){
                    sBand.setSelection(row);
                }
            }
        }

        sBand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Preset row 0 is manual, so only a real preset ticks its boxes. disCheckbox is
                // raised meanwhile so the checkbox handlers leave the spinner alone.
                if (position>0) {
                    disCheckbox=true;
                    String[] vals = getResources().getStringArray(R.array.bandsVal);
                    CheckBoxByVal(Arrays.asList(vals).get(position));
                    disCheckbox=false;
                }
                current=GetBandValue();
            }

            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        btnBand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Apply first recomputes a zero-mask value from the controls, and if it is still
                // zero sends AUTO instead.
                if (current.endsWith(";0")){
                    current=GetBandValue();
                }
                if (current.endsWith(";0")){
                    current="l;AUTO;7FFFFFFFFFFFFFFF";
                }
                Intent res=new Intent();
                res.putExtra("band",current);
                res.putExtra("type",netmode);
                setResult(RESULT_OK,res);
                finish();
            }
        });

        btnBandCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        for (int i=0;i<glBand.getChildCount();i++){
            CheckBox chk=(CheckBox) glBand.getChildAt(i);
            chk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A manual tick moves the preset spinner to row 0, so GetBandValue sums the
                    // boxes.
                    if (!disCheckbox){
                        sBand.setSelection(0);
                    }
                    current=GetBandValue();
                }
            });
        }
    }

    boolean disCheckbox=false;

    /**
     * Clears every box, then splits the mask greedily over the values taken from the end of
     * app.vals. Each value that still fits is subtracted and its box ticked, e.g. mask "5" with
     * vals [1,4] ticks 4 then 1 and stops at 0. Text that is not hex or exceeds a long throws in
     * decode, and the catch leaves the boxes untouched.
     */
    private void CheckBoxByVal(String hex){
        try {
            Long l= Long.decode("0x" + hex);
            disCheckbox=true;
            for (int i=0;i<glBand.getChildCount();i++){
                CheckBox c=(CheckBox)glBand.getChildAt(i);
                c.setChecked(false);
            }
            disCheckbox=false;
            if(l.longValue()>0) {
                // The arrays are cloned because Arrays.asList writes through, so reversing the
                // list directly would reorder app.names and app.vals.
                List<String> names = Arrays.asList(app.names.clone());
                List<Long> vals = Arrays.asList(app.vals.clone());
                Collections.reverse(names);
                Collections.reverse(vals);


                for (int i = 0; i < names.size(); i++) {
                    Long val = vals.get(i);
                    if (l-val >= 0) {
                        l -= val;
                        CheckByText(names.get(i));
                    }
                    if (l.longValue() == 0) {
                        break;
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    private void CheckByText (String band) {
        for (int i = 0; i < glBand.getChildCount(); i++) {
            CheckBox c = (CheckBox) glBand.getChildAt(i);
            // Only the label's first space-separated word is compared, e.g. a label "B3 1800"
            // matches "B3".
            if (c.getText().toString().split(" ")[0].equals(band)) {
                c.setChecked(true);
            }
        }
    }

    private Long GetHexByBand(String band){
        int x=list.indexOf(band);
        if (x>=0){
             return listVals.get(x);
        }else{
            // An unknown band adds nothing to the mask.
            return Long.valueOf(0);
        }
    }

    /**
     * Manual mode joins the ticked labels with " + " and sums their masks into lowercase hex. E.g.
     * boxes worth 1 and 4 give "m;<label1> + <label2>;5", and no ticks give "m;;0". A preset row
     * gives "l;" plus the name and value at the same index of both arrays.
     */
    private String GetBandValue(){
        int position=sBand.getSelectedItemPosition();
        if (position==0)//manual
        {
            String bands="";
            Long hex=Long.valueOf(0);
            for (int i=0;i<glBand.getChildCount();i++){
                CheckBox c=(CheckBox)glBand.getChildAt(i);
                if (c.isChecked()) {
                    String txt = c.getText().toString();
                    String band = txt.split(" ")[0];
                    bands+=(bands==""?"":" + ")+txt;
                    hex+=GetHexByBand(band);
                }
            }
            return "m;"+bands+";"+Long.toHexString(hex);
        }else{
            List<String> vals= Arrays.asList(getResources().getStringArray(R.array.bandsVal));
            List<String> txt=Arrays.asList(getResources().getStringArray(R.array.bandsName));
            return "l;"+txt.get(position)+";"+vals.get(position);
        }
    }
}
