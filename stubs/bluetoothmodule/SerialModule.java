package bluetoothmodule;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth serial module on the far end of the RFCOMM socket: no module can be
 * had here. It holds one module's settings and answers on the socket as Config_Act parses it.
 * Frames both ways are 0x24, length (op to the last data byte), op, 0x02, register, data..., and
 * the XOR of op to the last data byte. A write frame changes its setting and is answered with ACK;
 * the app's read requests are empty, so each read gets the next answer in the order in which
 * Config_Act reads. Its two shadows (run with {@code @Config(shadows = {SerialModule.DeviceShadow.class,
 * SerialModule.SocketShadow.class})}) give each attached device its own socket, whose input stream
 * asks the module for an answer at each read, so that two answers never run together.
 */
public class SerialModule {
    static final int ACK = 0x06, NAK = 0x15, WRITE = 0x57, ANSWER = 0x52;
    /** The registers that the app writes. */
    static final int NAME = 0xae, EXTRA = 0xb1, FEATURES = 0x99, VISIBILITY = 0x90;
    /** The register byte of the other answers, whose registers the app leaves unnamed: a placeholder. */
    static final int OTHER = 0x80;
    static final String[] READ_ORDER = {"name", "vendor", "product", "version", "bta", "btpin", "class",
            "extra", "features", "key", "visibility", "devtype", "supportedFeatures"};

    private static final Map<String, SerialModule> attached = new HashMap<>();

    public String name, address, version = "V1.04.07", pin = "1234";
    public int vendor = 0x000a, product = 0x0001, deviceClass = 0x240404, ledLevel = 3;
    /** 00 ff: a module that an unlock code would upgrade; 00 00 and ff 00 are the upgraded ones. */
    public byte[] deviceType = {0x00, (byte) 0xff};
    public byte[] key = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x18, 0x29, 0x3a};
    public boolean autoConnect = true, discoverable = true, ssp = true;
    /** The write frames received, whatever their fate. */
    public int writes;
    private int nextRead;
    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();

    /** Puts a module behind the device: a socket that the app opens to it reaches this module. */
    public static SerialModule attach(BluetoothDevice device) {
        SerialModule module = new SerialModule();
        module.name = device.getName();
        module.address = device.getAddress();
        attached.put(module.address, module);
        return module;
    }

    synchronized void receive(byte[] frame) {
        if (frame.length == 0) {
            return;
        }
        writes++;
        pending.add(new byte[]{(byte) (apply(frame) ? ACK : NAK)});
    }

    private boolean apply(byte[] frame) {
        int length = frame.length > 5 ? frame[1] & 0xff : 0;
        if (frame[0] != 0x24 || frame.length != length + 3 || frame[2] != WRITE || frame[length + 2] != xor(frame, length)) {
            return false;
        }
        byte[] data = Arrays.copyOfRange(frame, 5, length + 2);
        switch (frame[4] & 0xff) {
            case NAME:
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < data.length; i++) {
                    byte c = data[i ^ 1];
                    if (c != 0) {
                        text.append((char) c);
                    }
                }
                name = text.toString();
                return true;
            case EXTRA:
                ledLevel = 7 - data[5];
                return true;
            case FEATURES:
                autoConnect = (data[2] & 0x20) != 0;
                return true;
            case VISIBILITY:
                discoverable = data[8] == 0 && data[9] == 0;
                return true;
            default:
                return false;
        }
    }

    private static byte xor(byte[] frame, int length) {
        int xor = 0;
        for (int i = 2; i < length + 2; i++) {
            xor ^= frame[i];
        }
        return (byte) xor;
    }

    /** The ACK of the last write, or else the next answer in the app's read order. */
    synchronized byte[] answer() {
        if (!pending.isEmpty()) {
            return pending.poll();
        }
        String what = READ_ORDER[nextRead++ % READ_ORDER.length];
        int register = what.equals("name") ? NAME : what.equals("extra") ? EXTRA
                : what.equals("features") ? FEATURES : what.equals("visibility") ? VISIBILITY : OTHER;
        byte[] data = data(what);
        byte[] frame = new byte[data.length + 6];
        frame[0] = 0x24;
        frame[1] = (byte) (data.length + 3);
        frame[2] = ANSWER;
        frame[3] = 0x02;
        frame[4] = (byte) register;
        System.arraycopy(data, 0, frame, 5, data.length);
        frame[frame.length - 1] = xor(frame, data.length + 3);
        return frame;
    }

    private byte[] data(String what) {
        switch (what) {
            case "name": {
                byte[] text = name.getBytes(StandardCharsets.US_ASCII);
                byte[] data = new byte[text.length + text.length % 2];
                for (int i = 0; i < text.length; i++) {
                    data[i ^ 1] = text[i];
                }
                return data;
            }
            case "vendor":
                return new byte[]{(byte) (vendor >> 8), (byte) vendor};
            case "product":
                return new byte[]{(byte) (product >> 8), (byte) product};
            case "version":
                return version.getBytes(StandardCharsets.US_ASCII);
            case "bta": {
                byte[] a = new byte[6];
                String[] parts = address.split(":");
                for (int i = 0; i < 6; i++) {
                    a[i] = (byte) Integer.parseInt(parts[i], 16);
                }
                return new byte[]{0, a[3], a[4], a[5], 0, a[2], a[0], a[1]};
            }
            case "btpin":
                return words(pin.getBytes(StandardCharsets.US_ASCII));
            case "class":
                return new byte[]{(byte) (deviceClass >> 16), (byte) (deviceClass >> 8), (byte) deviceClass};
            case "extra":
                return new byte[]{0, 2, 0, 0, 0, (byte) (7 - ledLevel), deviceType[0], deviceType[1]};
            case "features": {
                byte[] data = new byte[12];
                data[2] = (byte) (autoConnect ? 0x20 : 0);
                return data;
            }
            case "key":
                return words(key);
            case "visibility": {
                byte[] data = new byte[34];
                if (!discoverable) {
                    data[8] = 0x02;
                    data[9] = 0x58;
                }
                return data;
            }
            case "devtype":
                return deviceType.clone();
            default:
                return new byte[]{(byte) (ssp ? 'Y' : 'N')};
        }
    }

    /** Each byte as a 16-bit word: 0x00, then the byte. */
    private static byte[] words(byte[] bytes) {
        byte[] data = new byte[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            data[2 * i + 1] = bytes[i];
        }
        return data;
    }

    /**
     * Gives each device with an attached module a socket of its own that reaches the module; with
     * Bluetooth off, no device gives a socket.
     */
    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                throw new IOException("Bluetooth is off"); // as the phone's own BluetoothDevice does
            }
            SerialModule module = attached.get(device.getAddress());
            if (module == null) {
                return super.createRfcommSocketToServiceRecord(uuid);
            }
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ((SocketShadow) Shadow.extract(socket)).module = module;
            return socket;
        }
    }

    /** Robolectric's socket, whose streams talk to the module while it is connected. */
    @Implements(BluetoothSocket.class)
    public static class SocketShadow extends ShadowBluetoothSocket {
        private SerialModule module;

        private void checkConnected() throws IOException {
            if (!isConnected()) {
                throw new IOException("socket closed");
            }
        }

        @Implementation
        protected InputStream getInputStream() {
            if (module == null) {
                return super.getInputStream();
            }
            return new InputStream() {
                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    checkConnected();
                    byte[] answer = module.answer();
                    int count = Math.min(length, answer.length);
                    System.arraycopy(answer, 0, buffer, offset, count);
                    return count;
                }

                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    read(one, 0, 1);
                    return one[0] & 0xff;
                }
            };
        }

        @Implementation
        protected OutputStream getOutputStream() {
            if (module == null) {
                return super.getOutputStream();
            }
            return new OutputStream() {
                @Override
                public void write(byte[] buffer, int offset, int length) throws IOException {
                    checkConnected();
                    module.receive(Arrays.copyOfRange(buffer, offset, offset + length));
                }

                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }
            };
        }
    }
}
