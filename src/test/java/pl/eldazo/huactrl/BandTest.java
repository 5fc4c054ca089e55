/*
 * Drives the band picker and MainActivity's handling of its result against a HuaweiRouter. Most
 * tests start the app logged in with a chosen LTE band. They then open BandActivity, tick boxes or
 * pick a preset or recent entry, and press Apply. Passing the returned intent to onActivityResult
 * sends net-mode to the router and updates MyApp's currentBand, netMode and recent list and the
 * settings label. The band extra reads "kind;label;mask": kind m after hand ticks, l for a preset
 * or AUTO. Recent entries are joined by "|".
 */
package pl.eldazo.huactrl;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import router.HuaweiRouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BandTest {
    private HuaweiRouter router;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private MyApp app;

    @After
    public void tearDown() {
        Harness.stop(controller, router);
    }

    /** The app logged in to a router whose LTE band is lteBand, and its current band known. */
    private void start(String lteBand) throws Exception {
        // Harness appends this line to the router's state file, so it sets the band the router
        // reports.
        router = Harness.router("LTEBand=" + lteBand);
        controller = Harness.start(router);
        main = controller.get();
        app = (MyApp) main.getApplication();
        // The tests compare against currentBand and netMode, so they wait until login and the
        // first net-mode reply have both reached MyApp.
        assertTrue(Harness.waitFor(() -> app.logged && app.currentBand.equals(lteBand) && app.netMode.equals("00"), 10000));
    }

    /** BandActivity started as the platform starts it. */
    private BandActivity picker() {
        // The picker is built on its own, not started for a result by main, so its result is read
        // off its shadow and handed to main by hand.
        return Robolectric.buildActivity(BandActivity.class).setup().get();
    }

    private static Intent apply(BandActivity picker) {
        picker.findViewById(R.id.btnBandApply).performClick();
        Harness.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    private static CheckBox box(BandActivity picker, String band) {
        GridLayout grid = picker.findViewById(R.id.glBand);
        for (int i = 0; i < grid.getChildCount(); i++) {
            CheckBox c = (CheckBox) grid.getChildAt(i);
            // Box labels read "<band> <frequency>", such as "B3 1800". The trailing space keeps
            // "B1" from matching a box starting "B13".
            if (c.getText().toString().startsWith(band + " ")) return c;
        }
        // The failure message names the band that no box carries.
        throw new AssertionError(band);
    }

    private static List<String> ticked(BandActivity picker) {
        GridLayout grid = picker.findViewById(R.id.glBand);
        List<String> bands = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            CheckBox c = (CheckBox) grid.getChildAt(i);
            // Only the name before the first space is kept, so results compare with lists such as
            // ["B3", "B20"].
            if (c.isChecked()) bands.add(c.getText().toString().split(" ")[0]);
        }
        return bands;
    }

    private String label() {
        return ((TextView) main.findViewById(R.id.sSetBand)).getText().toString();
    }

    @Test
    public void tickedBandsAndModeGoToTheRouter() throws Exception {
        start("1");
        BandActivity picker = picker();
        // The router started at band "1", so only B1 opens ticked, and the next click unticks it.
        assertEquals(Arrays.asList("B1"), ticked(picker));

        box(picker, "B1").performClick();
        box(picker, "B3").performClick();
        box(picker, "B20").performClick();
        RadioGroup modes = picker.findViewById(R.id.rgType);
        // The type extra checked below expects "03" for this fourth radio button.
        modes.getChildAt(3).performClick();
        Intent result = apply(picker);
        // Hand-ticked bands give kind m, a label joining name and frequency with " + ", and the
        // mask later sent to the router.
        assertEquals("m;B3 1800 + B20 800;80004", result.getStringExtra("band"));
        assertEquals("03", result.getStringExtra("type"));

        // Once the router accepts the change, the toast, both MyApp fields, the recent list and
        // the label all take the new band.
        main.onActivityResult(0, Activity.RESULT_OK, result);
        assertTrue(Harness.waitFor(() -> "BAND CHANGED TO B3 1800 + B20 800".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("80004", router.get("LTEBand"));
        assertEquals("03", router.get("NetworkMode"));
        assertEquals("80004", app.currentBand);
        assertEquals("03", app.netMode);
        assertEquals("m;B3 1800 + B20 800;80004", app.getRecent());
        assertEquals("B3 1800 + B20 800", label());
    }

    @Test
    public void noBandTickedByHandAsksForAuto() {
        // Without start(), the picker opens with no box ticked.
        BandActivity picker = picker();

        assertEquals(new ArrayList<String>(), ticked(picker));
        // With nothing ticked, Apply falls back to the AUTO entry of kind l.
        assertEquals("l;AUTO;7FFFFFFFFFFFFFFF", apply(picker).getStringExtra("band"));
    }

    @Test
    public void aPresetTicksItsBands() throws Exception {
        start("1");
        BandActivity picker = picker();
        Spinner presets = picker.findViewById(R.id.sBand);
        List<String> names = Arrays.asList(picker.getResources().getStringArray(R.array.bandsName));

        // Choosing by name keeps the test independent of the preset array's order.
        presets.setSelection(names.indexOf("800+1800"));
        Harness.idle();
        assertEquals(Arrays.asList("B3", "B20"), ticked(picker));
        // A preset keeps kind l and its own name as the label, unlike hand ticks.
        assertEquals("l;800+1800;80004", apply(picker).getStringExtra("band"));
    }

    @Test
    public void aRecentEntryIsReturnedAsSaved() throws Exception {
        start("1");
        app.setRecent("m;B7 2600;40|l;AUTO;7FFFFFFFFFFFFFFF");
        BandActivity picker = picker();

        ((Spinner) picker.findViewById(R.id.sBandRecent)).setSelection(2);
        // The selection just made, position 2, returns the second saved entry unchanged, so the
        // spinner holds one item before the saved ones.
        Harness.idle();
        assertEquals("l;AUTO;7FFFFFFFFFFFFFFF", apply(picker).getStringExtra("band"));
    }

    @Test
    public void theSameBandAndModeChangeNothing() throws Exception {
        start("80004");
        // This band and type equal what start() left in MyApp, so MainActivity should send
        // nothing.
        Intent same = new Intent().putExtra("band", "l;800+1800;80004").putExtra("type", "00");

        main.onActivityResult(0, Activity.RESULT_OK, same);
        assertEquals("NOTHING CHANGED!", ShadowToast.getTextOfLatestToast());
        // Gives any stray request a second to arrive before counting.
        Harness.waitFor(() -> false, 1000);
        assertEquals(0, Harness.count(router, "POST /api/net/net-mode"));
        // Nothing sent also means nothing is added to the recent list.
        assertEquals("", app.getRecent());
    }

    @Test
    public void recentListKeepsTheNewestFirstWithoutItsOlderTwinAndAtMostEleven() throws Exception {
        start("1");
        List<String> old = new ArrayList<>();
        // Entries B0 to B11; entry 3 carries the mask about to be applied, which makes it the
        // older twin.
        for (int i = 0; i < 12; i++) old.add("m;B" + i + ";" + (i == 3 ? "80004" : "a" + i));
        app.setRecent(String.join("|", old));

        main.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("band", "l;800+1800;80004").putExtra("type", "00"));
        // The expected list takes the first ten old entries (B0 to B9), drops the twin at index 3
        // and puts the new entry in front: ten entries in all.
        List<String> expected = new ArrayList<>(old.subList(0, 10));
        expected.remove(3);
        expected.add(0, "l;800+1800;80004");
        assertEquals(String.join("|", expected), app.getRecent());
        // The recent list is already updated on return; the router write comes later, so it is
        // waited for.
        assertTrue(Harness.waitFor(() -> "80004".equals(router.get("LTEBand")), 10000));
    }

    @Test
    public void cancelReturnsNothingAndSendsNothing() throws Exception {
        start("1");
        BandActivity picker = picker();

        picker.findViewById(R.id.btnBandCancel).performClick();
        Harness.idle();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertNull(shadowOf(picker).getResultIntent());
        // MainActivity must accept a cancelled result with a null intent and send nothing.
        main.onActivityResult(0, Activity.RESULT_CANCELED, null);
        Harness.waitFor(() -> false, 1000);
        assertEquals(0, Harness.count(router, "POST /api/net/net-mode"));
    }

    @Test
    public void labelNamesAPresetOrSplitsTheMaskIntoBands() throws Exception {
        // No router here: replies go straight to DoResponse.
        controller = Harness.launch();
        main = controller.get();
        app = (MyApp) main.getApplication();

        // A mask matching a preset shows the preset's name; 80008 matches none and is split into
        // band names, B20 then B4.
        Harness.reply(main, "/api/net/net-mode", "<response><NetworkMode>00</NetworkMode><LTEBand>80004</LTEBand></response>", "", false);
        assertEquals("800+1800", label());
        Harness.reply(main, "/api/net/net-mode", "<response><NetworkMode>00</NetworkMode><LTEBand>80008</LTEBand></response>", "", false);
        assertEquals("B20 + B4", label());
    }
}
