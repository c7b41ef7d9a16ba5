/*
 * Drives the config screen under Robolectric against a SerialModule attached to one bonded device.
 * Its socket answers each read with the next setting, in the order the screen reads them, and
 * acknowledges each write frame. Tests set module fields, open Config_Act and idle the main looper
 * while its background work runs. They then check the views, or the module's fields and its write
 * count. Save and reload are checked by changing the module between steps, so a shown value can
 * only have come from a fresh read.
 */
package config.bluelino.lintech.com.bluelinoconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import bluetoothmodule.SerialModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SerialModule.DeviceShadow.class, SerialModule.SocketShadow.class})
public class ConfigScreenTest {
    private SerialModule module;
    private Config_Act activity;

    @Before
    public void moduleBehindTheSocket() throws Exception {
        // The adapter must be on: with it off, DeviceShadow throws from
        // createRfcommSocketToServiceRecord instead of giving the module's socket.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:12:6F:3A:51:07");
        shadowOf(device).setName("Kitchen radio");
        // Attaching copies the device's name and address into the module, so its name starts as
        // the one set just above.
        module = SerialModule.attach(device);
        // Config_Act is opened with ConnectService's static device and socket already set and
        // connected; for an attached device DeviceShadow does not consult the UUID.
        ConnectService.mDevice = device;
        ConnectService.mSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        ConnectService.mSocket.connect();
    }

    /** Idles the main looper while background threads work, until done holds (10 s at most). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s; each round idles the main looper so that work
        // posted by background threads gets to run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    private void open() throws InterruptedException {
        activity = Robolectric.setupActivity(Config_Act.class);
        awaitRead();
    }

    private void awaitRead() throws InterruptedException {
        // The read counts as finished when the progress dialog is gone and the name field has
        // become focusable.
        await(() -> !Config_Act.progressDialog.isShowing() && activity.device_name.isFocusable());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private AlertDialog awaitDialog(int message) throws InterruptedException {
        String expected = activity.getString(message);
        // Matches on the message text, since several dialogs can follow one another and only the
        // newest one with the expected text counts.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && expected.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the dialog's OK, which the user sees only when it has a label. */
    private static void ok(AlertDialog dialog) {
        View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
    }

    @Test
    public void openingReadsAndShowsTheModulesSettings() throws Exception {
        // ledLevel 5 goes out as 7 - 5 = 2 in the extra answer; the screen shows 5 and sets the
        // seek bar to 50.
        module.ledLevel = 5;
        module.autoConnect = false;
        module.product = 0x80a5;
        open();
        assertEquals("Kitchen radio", text(R.id.devicenamevalue));
        // Vendor 0x000a and product 0x80a5 are sent as two bytes each and shown as four hex
        // digits.
        assertEquals("000a", text(R.id.vendorvalue));
        assertEquals("80a5", text(R.id.product_id));
        // The version answer is the ASCII text V1.04.07, shown as 10407.
        assertEquals("10407", text(R.id.versionvalue));
        assertEquals("00:12:6F:3A:51:07", text(R.id.bluetoothaddr));
        // The PIN answer sends each ASCII digit of 1234 as a 16-bit word, 0x00 then the digit.
        assertEquals("1234", text(R.id.pinvalue));
        assertEquals("5", text(R.id.led_text));
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.ledvalue)).getProgress());
        assertFalse(checked(R.id.autoconnectcheck));
        assertTrue(checked(R.id.discovery_check));
        assertTrue(checked(R.id.sppcheck));
        // With SSP on the PIN field stays disabled, and the default device type 00 ff keeps the
        // upgrade button shown.
        assertFalse(activity.findViewById(R.id.pinvalue).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_btn).getVisibility());
    }

    @Test
    public void readBranchesOnOldVersionsSspOffAndUpgradedModules() throws Exception {
        // Version V1.04.01, SSP off and device type 00 00 together; below, the discovery box is
        // hidden, the SSP box clear, the PIN field editable and the upgrade button gone.
        module.version = "V1.04.01";
        module.ssp = false;
        module.discoverable = false;
        module.deviceType = new byte[]{0, 0};
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.discovery_check).getVisibility());
        assertFalse(checked(R.id.sppcheck));
        assertTrue(activity.findViewById(R.id.pinvalue).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.update_btn).getVisibility());
    }

    @Test
    public void versionZeroClosesTheScreen() throws Exception {
        module.version = "V0.00.00";
        // Opened directly, not through open(), because this read never completes; the screen
        // finishes and closes the socket instead.
        activity = Robolectric.setupActivity(Config_Act.class);
        await(() -> activity.isFinishing());
        assertFalse(ConnectService.mSocket.isConnected());
    }

    @Test
    public void aReplyWithoutDataShowsOperationFailed() throws Exception {
        // An empty version makes an answer frame with no data bytes: length byte 3, six bytes in
        // all.
        module.version = "";
        activity = Robolectric.setupActivity(Config_Act.class);
        // The failure dialog must have a labelled OK, and tapping it finishes the screen.
        ok(awaitDialog(R.string.operation_failed));
        await(() -> activity.isFinishing());
    }

    @Test
    public void saveWritesEachChangedSettingThenReadsAgain() throws Exception {
        open();
        activity.device_name.setText("Garage 2");
        // Two taps raise the LED level from the default 3 to 5.
        activity.findViewById(R.id.plusbtn).performClick();
        activity.findViewById(R.id.plusbtn).performClick();
        // Both boxes start checked from the module defaults, so each click clears one.
        activity.findViewById(R.id.autoconnectcheck).performClick();
        activity.findViewById(R.id.discovery_check).performClick();
        shadowOf(activity).clickMenuItem(R.id.saveconfig);
        AlertDialog saved = awaitDialog(R.string.settings_saved_success);
        assertEquals("Garage 2", module.name);
        assertEquals(5, module.ledLevel);
        assertFalse(module.autoConnect);
        assertFalse(module.discoverable);
        // One write frame each for name, extra, features and visibility; writes counts frames
        // received, whether acknowledged or not.
        assertEquals(4, module.writes);

        // Changed behind the screen before OK, so seeing 4321 afterwards proves the screen read
        // the module again.
        module.pin = "4321";
        ok(saved);
        // After the re-read the reset dialog shows; the values below come from that read.
        awaitDialog(R.string.reset_dialog_text);
        assertEquals("4321", text(R.id.pinvalue));
        assertEquals("Garage 2", text(R.id.devicenamevalue));
        assertEquals("5", text(R.id.led_text));
        assertFalse(checked(R.id.autoconnectcheck));
        assertFalse(checked(R.id.discovery_check));
    }

    @Test
    public void saveLeavesAnEmptyNameUnwritten() throws Exception {
        open();
        // The empty name is skipped; one minus tap takes the LED from 3 to 2, the only setting
        // written, hence one write.
        activity.device_name.setText("");
        activity.findViewById(R.id.minusbtn).performClick();
        shadowOf(activity).clickMenuItem(R.id.saveconfig);
        awaitDialog(R.string.settings_saved_success);
        assertEquals("Kitchen radio", module.name);
        assertEquals(2, module.ledLevel);
        assertEquals(1, module.writes);
    }

    @Test
    public void reloadShowsWhatTheModuleHoldsNow() throws Exception {
        open();
        // The module answers from its current fields, cycling through its read order, so a reload
        // picks up these changes.
        module.name = "Workshop";
        module.ledLevel = 7;
        shadowOf(activity).clickMenuItem(R.id.reload);
        awaitRead();
        assertEquals("Workshop", text(R.id.devicenamevalue));
        assertEquals("7", text(R.id.led_text));
    }

    @Test
    public void upgradeRefusesAnEnteredCodeAndWritesNothing() throws Exception {
        open();
        // The toast is checked with no idling, so it appears at once; the pause and idle then give
        // any background write time to happen before the count is checked.
        activity.upgradepin.setText("1A2B3C4D");
        activity.updatebtn.performClick();
        assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, module.writes);
    }

    @Test
    public void backClosesTheSocket() throws Exception {
        open();
        // Checked right after the call, so the socket is already closed when back handling
        // returns.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(ConnectService.mSocket.isConnected());
    }

    @Test
    public void aFailedWriteShowsOperationFailedAndItsOkLeaves() throws Exception {
        open();
        // A closed socket makes each stream call throw IOException, so the save's write fails.
        ConnectService.mSocket.close();
        activity.device_name.setText("Garage");
        shadowOf(activity).clickMenuItem(R.id.saveconfig);
        ok(awaitDialog(R.string.operation_failed));
        await(() -> activity.isFinishing());
        // The module never received the new name.
        assertEquals("Kitchen radio", module.name);
    }
}
