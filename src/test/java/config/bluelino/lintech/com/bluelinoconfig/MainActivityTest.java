/*
 * Checks MainActivity's shell under Robolectric: the tab bar with its two labels, the pager
 * starting on the scan page, and the info menu item opening Info_Activity.
 */
package config.bluelino.lintech.com.bluelinoconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTwoTabsAndTheScanPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.maintablayout);
        ViewPager pager = activity.findViewById(R.id.main_view_pager);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Scan", tabs.getTabAt(0).getText().toString());
        assertEquals("Paired", tabs.getTabAt(1).getText().toString());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(((PagerAdapter) pager.getAdapter()).getItem(0) instanceof ScannerFragment);
    }

    @Test
    public void infoItemOpensInfoWithTheVersion() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The menu item is fed straight to the handler, without inflating or showing the options
        // menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.info));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Info_Activity.class.getName(), started.getComponent().getClassName());
        // The captured intent is replayed into a built Info_Activity, so its text can be checked.
        Info_Activity info = Robolectric.buildActivity(Info_Activity.class, started).setup().get();
        // The second line of the text is the build's version name, which the test expects to
        // contain 1.6.
        assertTrue(((TextView) info.findViewById(R.id.info_text)).getText().toString().contains("1.6"));
    }
}
