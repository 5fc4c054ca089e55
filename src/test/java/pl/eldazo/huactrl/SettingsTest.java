/*
 * Robolectric tests of the settings side of MainActivity: saving address, user and password, the
 * antenna, theme and maximum speed spinners, and the restart, band and PRO buttons. Tests that
 * need a router build one through Harness.router, some with key=value arguments such as
 * "antennasettype=0", and then either launch the activity bare or go through Harness.start.
 * Results are checked through the "UserInfo" preferences, Robolectric's toast, dialog and
 * started-activity shadows, and the router's request log counted by Harness.count. Page 1 of the
 * ViewPager sv is the settings page; tests return to page 0 when they wait for polled values.
 */
package pl.eldazo.huactrl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import router.HuaweiRouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Stays null in tests that build no router; tearDown hands it to Harness.stop either way, just
     * like controller.
     */
    private HuaweiRouter router;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        Harness.stop(controller, router);
    }

    /**
     * The same private "UserInfo" file the app saves into, so the keys IP, User, Pass, PassO,
     * Theme and MaxSpeed can be read back directly.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }

    /**
     * Harness.idle runs the queued page change so that the caller's visibility and selection
     * checks see the settings page.
     */
    private static void settingsPage(MainActivity activity) {
        ((ViewPager) activity.findViewById(R.id.sv)).setCurrentItem(1);
        Harness.idle();
    }

    @Test
    public void saveKeepsAddressUserAndHashedPasswordAndStartsPolling() throws Exception {
        router = Harness.router("user=root");
        controller = Harness.launch();
        Harness.saveSettings(controller.get(), "127.0.0.1:" + router.port(), "root", "secret");

        // The expected Pass is the hex SHA-256 of the password padded to 64 digits, because %064x
        // keeps the leading zeros BigInteger would drop, then Base64 of that hex text without line
        // breaks; the plain password is expected separately under PassO.
        String hex = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest("secret".getBytes(StandardCharsets.UTF_8))));
        assertEquals("127.0.0.1:" + router.port(), prefs().getString("IP", ""));
        assertEquals("root", prefs().getString("User", ""));
        assertEquals(Base64.encodeToString(hex.getBytes(), Base64.NO_WRAP), prefs().getString("Pass", ""));
        assertEquals("secret", prefs().getString("PassO", ""));
        // Saving must also start polling, so at least one status request has to reach the router
        // within 5 s.
        assertTrue(Harness.waitFor(() -> Harness.count(router, "GET /api/monitoring/status") > 0, 5000));
    }

    @Test
    public void anEmptyAddressSaysBadIpAndShowsTheSettings() throws Exception {
        controller = Harness.launch();
        ViewPager pager = controller.get().findViewById(R.id.sv);

        // With no router and no saved address, the app must toast "BAD IP!" and switch the pager
        // to page 1.
        assertTrue(Harness.waitFor(() -> "BAD IP!".equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void antennaRowShowsTheRoutersTypeAndSetsAnother() throws Exception {
        router = Harness.router("antennasettype=0");
        controller = Harness.start(router);
        MainActivity activity = controller.get();
        View row = activity.findViewById(R.id.llAntenna);
        Spinner antenna = activity.findViewById(R.id.sAntenna);

        // The row stays hidden until the app has read the router's antenna type into
        // activity.antenna, here "0".
        assertEquals(View.GONE, row.getVisibility());
        assertTrue(Harness.waitFor(() -> activity.antenna.equals("0"), 10000));
        settingsPage(activity);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(0, antenna.getSelectedItemPosition());
        // Waits half a second to show that restoring the router's own type at position 0 sent no
        // set request.
        Harness.waitFor(() -> false, 500);
        assertEquals(0, Harness.count(router, "POST /api/device/antenna_set_type"));

        // Choosing position 2 must send "2", which the router stores and the app mirrors in
        // activity.antenna, in a single POST.
        antenna.setSelection(2);
        assertTrue(Harness.waitFor(() -> "SUCCESS! ANTENNA MODE CHANGED!".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("2", router.get("antennasettype"));
        assertEquals("2", activity.antenna);
        assertEquals(1, Harness.count(router, "POST /api/device/antenna_set_type"));
    }

    @Test
    public void restartIsAcceptedAndTheAppLogsInAgain() throws Exception {
        router = Harness.router();
        controller = Harness.start(router);
        MainActivity activity = controller.get();
        MyApp app = (MyApp) activity.getApplication();
        // app.logged must turn true before the restart is pressed, so the login counted later is
        // the second one.
        assertTrue(Harness.waitFor(() -> app.logged, 10000));
        settingsPage(activity);

        // The restart button opens an appcompat dialog whose positive button confirms it, and
        // exactly one control request with Control 1 must follow.
        activity.findViewById(R.id.btnRestart).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Harness.waitFor(() -> "ACCEPTED!".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(1, Harness.count(router, "POST /api/device/control <request><Control>1</Control></request>"));
        ((ViewPager) activity.findViewById(R.id.sv)).setCurrentItem(0);
        // The restart ends the app's session, so back on page 0 it must log in again: the router
        // counts two logins and logged is true once more, with 20 s allowed for the reconnect.
        assertTrue(Harness.waitFor(() -> Harness.count(router, "POST /api/user/login") == 2 && app.logged, 20000));
    }

    @Test
    public void themeAndMaxSpeedAreSavedAndTheSpeedScalesTheRateBars() throws Exception {
        router = Harness.router();
        controller = Harness.start(router);
        MainActivity activity = controller.get();
        settingsPage(activity);

        ((Spinner) activity.findViewById(R.id.sTheme)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.sSpeedMax)).setSelection(1);
        // Both spinner changes are stored at once: theme position 1 is saved as 1, speed position
        // 1 as 1000, and a toast asks for a restart.
        Harness.idle();
        assertEquals("PLEASE RESTART APP TO TAKE EFFECT!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs().getInt("Theme", 0));
        assertEquals(1000, prefs().getInt("MaxSpeed", 0));

        ((ViewPager) activity.findViewById(R.id.sv)).setCurrentItem(0);
        ProgressBar down = activity.findViewById(R.id.pbDown);
        // Back on page 0 the stored MaxSpeed of 1000 becomes the max of both the download and the
        // upload rate bar.
        assertTrue(Harness.waitFor(() -> down.getMax() == 1000, 10000));
        assertEquals(1000, ((ProgressBar) activity.findViewById(R.id.pbUp)).getMax());
    }

    @Test
    public void aSavedThemeIsUsedAtTheNextStart() throws Exception {
        // commit rather than apply, so the theme is on disk before the activity is created.
        prefs().edit().putInt("Theme", 1).commit();
        controller = Harness.launch();
        MainActivity activity = controller.get();
        // Half a second of waiting before the checks; the result is ignored.
        Harness.waitFor(() -> false, 500);
        settingsPage(activity);

        // the activity wears hueThemeLight: its speed_color2 is the light one
        TypedValue color = new TypedValue(), light = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.speed_color2, color, true);
        android.content.res.Resources.Theme lightTheme = activity.getResources().newTheme();
        lightTheme.applyStyle(R.style.hueThemeLight, true);
        lightTheme.resolveAttribute(R.attr.speed_color2, light, true);
        // The light theme is proven to be applied by resolving speed_color2 both on the activity
        // and on a fresh theme built from hueThemeLight and comparing the data.
        assertEquals(light.data, color.data);
        assertEquals(1, ((Spinner) activity.findViewById(R.id.sTheme)).getSelectedItemPosition());
        assertEquals(1, prefs().getInt("Theme", 0));
        // Setting the spinner from the saved value at start must not raise the restart toast meant
        // for a user's change.
        assertNotEquals("PLEASE RESTART APP TO TAKE EFFECT!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bandButtonWantsARouterThenOffersPro() throws Exception {
        router = Harness.router();
        controller = Harness.launch();
        MainActivity activity = controller.get();
        settingsPage(activity);

        activity.findViewById(R.id.btnSetBand).performClick();
        // Before any router is saved and read, the band button shows only this toast.
        assertEquals("Please connect to Your router first!", ShadowToast.getTextOfLatestToast());

        Harness.saveSettings(activity, "127.0.0.1:" + router.port(), "admin", "secret");
        // A non-empty devName on MyApp marks that the router's device information has been read,
        // which is the condition for the dialog below.
        assertTrue(Harness.waitFor(() -> !((MyApp) activity.getApplication()).devName.isEmpty(), 10000));
        activity.findViewById(R.id.btnSetBand).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SORRY", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("PRO version"));

        // Earlier started activities are cleared so getNextStartedActivity returns the one
        // launched by the dialog's positive button.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The positive button must open the store's details page for the PRO package through a
        // market: URI.
        assertEquals(Uri.parse("market://details?id=com.example.proversion"), store.getData());
    }

    @Test
    public void getProFallsBackToTheWebPageWithoutAStoreApp() {
        controller = Harness.launch();
        MainActivity activity = controller.get();
        // checkActivities(true) makes startActivity fail for intents that nothing resolves, so the
        // market: link has no handler; only the https page gets a resolving activity, a made-up
        // browser entry.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.proversion"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);

        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.btnPRO).performClick();
        // The started intent must carry the https page's URI, the one address given a handler.
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
