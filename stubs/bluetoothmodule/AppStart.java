package bluetoothmodule;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import config.bluelino.lintech.com.bluelinoconfig.Config_Act;
import config.bluelino.lintech.com.bluelinoconfig.MainActivity;
import config.bluelino.lintech.com.bluelinoconfig.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's start under Robolectric, its host here; not a test (the plain test command skips it).
 * It opens MainActivity the way a user does, on a phone with Bluetooth on and location granted,
 * two modules and a headset bonded, and a scan that finds two modules (one twice) and a speaker.
 * Each module has a stand-in (SerialModule) behind it. It saves the scan tab and the paired tab as
 * PNGs under target/, then taps the kitchen radio, saves its config screen, saves a new name and LED
 * level to the module and saves the screen read again, printing each PNG's path.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h860dp", shadows = {SerialModule.DeviceShadow.class, SerialModule.SocketShadow.class})
public class AppStart {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    @Test
    public void start() throws Exception {
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothDevice kitchen = device("00:12:6F:3A:51:07", "Kitchen radio", BluetoothDevice.BOND_BONDED);
        BluetoothDevice car = device("54:B7:E5:10:22:9C", "Car stereo", BluetoothDevice.BOND_BONDED);
        BluetoothDevice headset = device("A4:C1:38:77:01:2E", "Headset", BluetoothDevice.BOND_BONDED);
        BluetoothDevice workshop = device("00:17:91:0B:6D:44", "Workshop speaker", BluetoothDevice.BOND_NONE);
        BluetoothDevice phone = device("F0:99:B6:42:13:08", "Phone", BluetoothDevice.BOND_NONE);
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(kitchen, car, headset)));
        List<SerialModule> modules = new ArrayList<>();
        for (BluetoothDevice module : Arrays.asList(kitchen, car, workshop)) {
            modules.add(SerialModule.attach(module));
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (adapter.isDiscovering()) {
            for (BluetoothDevice inRange : Arrays.asList(kitchen, workshop, workshop, phone)) {
                activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, inRange));
            }
        }
        save(activity, "start-scan-tab.png");
        ((TabLayout) activity.findViewById(R.id.maintablayout)).getTabAt(1).select();
        save(activity, "start-paired-tab.png");

        // A tap on the kitchen radio connects to its stand-in module and opens the config screen.
        RecyclerView paired = activity.findViewById(R.id.bondlist);
        paired.findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Activity config = Robolectric.buildActivity(Config_Act.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        EditText name = config.findViewById(R.id.devicenamevalue);
        await(name::isFocusable);
        save(config, "start-config.png");

        // A new name and a brighter LED, saved: the module holds them, and the screen reads them again.
        name.setText("Garage radio");
        config.findViewById(R.id.plusbtn).performClick();
        shadowOf(config).clickMenuItem(R.id.saveconfig);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String reset = config.getString(R.string.reset_dialog_text);
        await(() -> reset.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        System.out.println("Module " + modules.get(0).address + " holds: " + modules.get(0).name + ", LED " + modules.get(0).ledLevel);
        save(config, "start-config-saved.png");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void save(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Drawn twice: the first draw starts the check boxes' animations, which end within a second.
        for (int pass = 0; pass < 2; pass++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, width, height);
            screen.draw(new Canvas(bitmap));
        }
        File file = new File("target", name).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
