/*
 * Checks MainActivity at launch. The pager holds four pages, and with no router address saved it
 * opens on the settings page. Page selection stays in step with the bottom navigation in both
 * directions. Without the internet and network-state permissions, the activity shows an alert and
 * finishes once its button is pressed.
 */
package pl.eldazo.huactrl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsFourPagesKeptInStepWithTheBottomMenu() throws Exception {
        // Harness.launch grants both permissions first; the second test leaves them out to reach
        // the alert.
        MainActivity activity = Harness.launch().get();
        ViewPager pager = activity.findViewById(R.id.sv);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        MyPagerAdapter adapter = (MyPagerAdapter) pager.getAdapter();

        assertEquals(4, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof statFragment);
        assertTrue(adapter.getItem(1) instanceof settingsFragment);
        assertTrue(adapter.getItem(2) instanceof speedFragment);
        assertTrue(adapter.getItem(3) instanceof infoFragment);
        // the app was never set up: no address, so it shows the settings page
        assertTrue(Harness.waitFor(() -> pager.getCurrentItem() == 1, 3000));

        // Menu to pager: the about item selects page 3.
        activity.findViewById(R.id.navigation_about).performClick();
        Harness.idle();
        assertEquals(3, pager.getCurrentItem());

        // Pager to menu: page 2 checks the speed item and makes it the selected id.
        pager.setCurrentItem(2);
        Harness.idle();
        assertTrue(navigation.getMenu().getItem(2).isChecked());
        assertEquals(R.id.navigation_speed, navigation.getSelectedItemId());

        RelativeLayout ads = activity.findViewById(R.id.rrAdView);
        // The ad container's first child is the AdView placed there at launch.
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }

    @Test
    public void withoutPermissionsTheAppSaysSoAndCloses() {
        // Built without Harness.launch, so neither permission is granted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("PREMISSONS REQUIRED! APP WILL CLOSE!", ((TextView) shadowOf(dialog).getView()).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertTrue(activity.isFinishing());
    }
}
