package bluetoothmodule;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import config.bluelino.lintech.com.bluelinoconfig.MainActivity;
import config.bluelino.lintech.com.bluelinoconfig.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The app's start under Robolectric, its host here; not a test (the plain test command skips it).
 * It opens MainActivity the way a user does, on a phone with Bluetooth on and location granted,
 * two modules and a headset bonded, and a scan that finds two modules (one twice) and a speaker.
 * It saves the scan tab and the paired tab as PNGs under target/ and prints their paths.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(kitchen, car, headset)));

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
    }

    static void save(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target", name).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
