/*
 * Tests the main screen's two lists and its connect path under Robolectric, with Bluetooth on and
 * location granted before each test. Scan results arrive as ACTION_FOUND broadcasts, and paired
 * devices come from the shadow adapter's bonded set. The tests check which devices make it into
 * each list, the empty-list messages and the refusal toasts. They also check that tapping a module
 * connects and starts Config_Act. Lists are measured and laid out by hand so their rows exist to
 * be read and clicked. Connecting runs on ConnectService's background thread, so those tests wait
 * on the main looper.
 */
package config.bluelino.lintech.com.bluelinoconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bluetoothmodule.SerialModule;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private BluetoothAdapter adapter;

    @Before
    public void bluetoothOnAndLocationGranted() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Both location permissions are granted, since the tests expect discovery to start on
        // open; deniedLocationToasts withdraws one.
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private BluetoothDevice device(String address, String name, int type, int bondState) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Type decides whether a device is listed: LE-only and dual-mode devices are left out
        // below, classic ones kept.
        shadowOf(device).setType(type);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    private BluetoothDevice module(String address, int bondState) {
        // Modules are classic devices named after their address, so a row's name and address can
        // both be checked.
        return device(address, "Module " + address, BluetoothDevice.DEVICE_TYPE_CLASSIC, bondState);
    }

    private void found(Activity activity, BluetoothDevice device) {
        // Idling afterwards delivers the broadcast, so the list is updated on return.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // A RecyclerView binds no rows until measured and laid out; this gives it a 480 by 800 box
        // so row holders exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String row(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static MainActivity pairedTab(MainActivity activity) {
        ((TabLayout) activity.findViewById(R.id.maintablayout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits for ConnectService's thread, which reports 3 s after connecting. */
    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        // Reuses ConfigScreenTest's 10 s wait, which covers the 3 s delay; peek leaves the intent
        // for the get that follows.
        ConfigScreenTest.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void scanListsClassicModulesWithAListedPrefixOnce() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Opening starts discovery with a progress indicator, since the adapter is on and
        // permissions are granted.
        assertTrue(adapter.isDiscovering());
        assertTrue(shown(activity, R.id.scanprogress));
        BluetoothDevice module = module("00:12:6F:00:00:01", BluetoothDevice.BOND_NONE);
        found(activity, module);
        // Found twice, listed once.
        found(activity, module);
        // An LE-only device with an accepted prefix and a classic device with an unlisted prefix:
        // neither is listed.
        found(activity, device("00:17:91:00:00:02", "LE only", BluetoothDevice.DEVICE_TYPE_LE, BluetoothDevice.BOND_NONE));
        found(activity, device("11:22:33:00:00:03", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.BOND_NONE));
        RecyclerView list = list(activity, R.id.scanlist);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Module 00:12:6F:00:00:01", row(list, 0, R.id.devicename));
        assertEquals("00:12:6F:00:00:01", row(list, 0, R.id.deviceaddr));

        // Discovery is stopped first so that the refresh is seen to start it again; the refresh
        // also empties the list.
        adapter.cancelDiscovery();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(adapter.isDiscovering());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void scanWithNothingFoundShowsNoDevicesAfter14Seconds() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Nothing is found: at 13 s the empty message is still hidden, and one second later it
        // shows and the progress indicator goes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertFalse(shown(activity, R.id.nodevtext));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(activity, R.id.nodevtext));
        assertFalse(shown(activity, R.id.scanprogress));
    }

    @Test
    public void pairedTabListsBondedClassicModulesAndRefreshFillsItAgain() {
        BluetoothDevice module = module("54:B7:E5:00:00:01", BluetoothDevice.BOND_BONDED);
        // The bonded set holds a classic module, which is kept, and a dual-mode device with an
        // accepted prefix and a classic headset with an unlisted prefix, which are dropped, so
        // there is one row.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(module,
                device("00:12:6F:00:00:02", "Dual", BluetoothDevice.DEVICE_TYPE_DUAL, BluetoothDevice.BOND_BONDED),
                device("11:22:33:00:00:03", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.BOND_BONDED))));
        MainActivity activity = pairedTab(Robolectric.setupActivity(MainActivity.class));
        RecyclerView list = list(activity, R.id.bondlist);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("54:B7:E5:00:00:01", row(list, 0, R.id.deviceaddr));
        assertFalse(shown(activity, R.id.nodevtextbond));

        // Refresh re-reads the bonded set, now two classic modules, and rebuilds the list.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(module, module("00:17:91:00:00:04", BluetoothDevice.BOND_BONDED))));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void pairedTabWithoutModulesShowsNoDevices() {
        // An empty bonded set leaves the list empty and shows its message.
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        MainActivity activity = pairedTab(Robolectric.setupActivity(MainActivity.class));
        assertTrue(shown(activity, R.id.nodevtextbond));
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndARefusalToasts() {
        shadowOf(adapter).setEnabled(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Drops whatever opening the screen started, so the request read next comes from the
        // refresh.
        shadowOf(activity).clearNextStartedActivities();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With Bluetooth off, refresh asks the user to turn it on instead of starting discovery.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertFalse(adapter.isDiscovering());
        // The user declines the request.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth is turned off!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedLocationToasts() {
        // With coarse location denied, opening does not start discovery; the denial result is then
        // fed in by hand, as the permission dialog would return it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertFalse(adapter.isDiscovering());
        activity.onRequestPermissionsResult(activity.LOC_PER_ID,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Location permission was denied!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneWithoutBluetoothToasts() {
        // Reports that the phone has no Bluetooth adapter; opening the screen then toasts about
        // it.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("Device do not support bluetooth", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOnAPairedModuleConnectsAndOpensTheConfigScreen() throws Exception {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(module("00:12:6F:00:00:01", BluetoothDevice.BOND_BONDED))));
        MainActivity activity = pairedTab(Robolectric.setupActivity(MainActivity.class));
        // The tap shows a dialog while ConnectService connects in the background, then starts
        // Config_Act and leaves the static socket connected.
        list(activity, R.id.bondlist).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Config_Act.class.getName(), awaitStarted(activity).getComponent().getClassName());
        assertTrue(ConnectService.mSocket.isConnected());
    }

    @Test
    public void tapOnAScannedModuleOpensTheConfigScreenWhenBondedAndPairsOtherwise() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        BluetoothDevice bonded = module("00:12:6F:00:00:01", BluetoothDevice.BOND_BONDED);
        BluetoothDevice fresh = module("00:17:91:00:00:02", BluetoothDevice.BOND_NONE);
        // Lets createBond on the unbonded module succeed.
        shadowOf(fresh).setCreatedBond(true);
        // Found in this order, the bonded module is row 0 and the new one row 1.
        found(activity, bonded);
        found(activity, fresh);
        RecyclerView list = list(activity, R.id.scanlist);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping a row stops discovery; a bonded module goes straight to connecting.
        assertFalse(adapter.isDiscovering());
        assertEquals(Config_Act.class.getName(), awaitStarted(activity).getComponent().getClassName());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Tapping an unbonded module starts pairing with a dialog shown; the test waits for the
        // bond, then sends the bond-state broadcast itself, after which connecting opens the
        // screen.
        ConfigScreenTest.await(() -> fresh.getBondState() == BluetoothDevice.BOND_BONDED);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, fresh));
        assertEquals(Config_Act.class.getName(), awaitStarted(activity).getComponent().getClassName());
    }

    @Test
    public void failedConnectionClosesTheDialogAndToasts() throws Exception {
        BluetoothDevice module = module("00:12:6F:00:00:01", BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(module)));
        MainActivity activity = pairedTab(Robolectric.setupActivity(MainActivity.class));
        // The tap's connect blocks until the exception below is set and the socket closed, and
        // then fails.
        shadowOf(module.createRfcommSocketToServiceRecord(null)).blockConnect();
        list(activity, R.id.bondlist).findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(ConnectService.mSocket).setConnectException(new IOException("refused"));
        ConnectService.mSocket.close();
        ConfigScreenTest.await(() -> ShadowToast.getLatestToast() != null);
        // The failure dismisses the connect dialog and toasts this text.
        assertEquals("Verbindung fehlgeschlagen", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(shadows = SerialModule.DeviceShadow.class)
    public void noSocketWithBluetoothTurnedOffFailsTheSameWay() throws Exception {
        BluetoothDevice module = module("00:12:6F:00:00:01", BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(module)));
        MainActivity activity = pairedTab(Robolectric.setupActivity(MainActivity.class));
        // Clears the static socket, so the test starts without one.
        ConnectService.mSocket = null;
        // Bluetooth goes off after the screen has opened, so the socket cannot be created and
        // connecting fails as above.
        shadowOf(adapter).setEnabled(false);
        list(activity, R.id.bondlist).findViewHolderForAdapterPosition(0).itemView.performClick();
        ConfigScreenTest.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Verbindung fehlgeschlagen", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
