/*
 * Opens an RFCOMM client socket to one Bluetooth device on a background thread and reports the
 * result through ConnectionListener. The constructor stores the device and socket in static
 * fields, stops any discovery and starts ConnectThread right away. Because the socket is static,
 * cancel() can close whichever socket the last constructor made. unpair removes a bond through a
 * reflective call.
 */
package config.bluelino.lintech.com.bluelinoconfig;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

public class ConnectService  {


    public static BluetoothDevice mDevice;
    /**
     * A fixed service UUID; every socket this class makes targets that service record.
     */
    private final UUID mUUID=UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private ConnectionListener mConnectionListener;
    public static BluetoothSocket mSocket;
    /**
     * A null device returns before the thread starts, so no listener call follows. If socket
     * creation throws, mSocket is null, and the thread reports false through its "No socket" path.
     */
    public ConnectService(BluetoothDevice device){
        mDevice=device;
        try{
            if(device==null){
                Log.e("Device","null");
                return;
            }
            mSocket= device.createRfcommSocketToServiceRecord(mUUID);

        }catch (IOException e){
            Log.e("RFCOMM failed",e.toString());
            mSocket=null;
        }
        // Discovery is cancelled before connecting because an ongoing scan slows the connection,
        // as Android's Bluetooth guide advises.
        if(MainActivity.mBluetoothAdapter.isDiscovering()){
            MainActivity.mBluetoothAdapter.cancelDiscovery();
        }
        new ConnectThread().start();
    }

    public static void cancel(){
        try {
            if(mSocket!=null)
            mSocket.close();
        } catch (IOException e) {
            Log.e("Socket close failed",e.toString());
        }
    }

    public void setConntectListener(ConnectionListener listener){
        mConnectionListener=listener;
    }

    private class ConnectThread extends Thread{
        @Override
        public void run() {
            super.run();
            try {
                // This blocks until connected or an IOException. On failure the listener gets
                // false and the socket is closed. Without a socket it fails the same way.
                if(mSocket==null) throw new IOException("No socket");
                mSocket.connect();
                if(mSocket.isConnected()){
                    Log.w("Device","CONNECTED");
                    try{
                        // Success is reported three seconds after the socket connects; an
                        // interrupt only shortens the wait.
                        Thread.sleep(3000);
                    }catch (InterruptedException ex){
                    }

                    // Exceptions from the success callback are caught here, so they never reach
                    // the IOException branch that would report false and close the socket.
                    try{
                        mConnectionListener.deviceConntected(true);
                    }catch (Exception ex){
                    }
                }
            } catch (IOException e) {
                Log.e("SOCKET con failed",e.toString());
                if(mConnectionListener!=null)
                    mConnectionListener.deviceConntected(false);
                try {
                    if(mSocket!=null)
                    mSocket.close();
                } catch (IOException closeException) {
                    Log.e("Socket close failed",closeException.toString());
                }
            }
        }
    }


    public interface ConnectionListener{
        void deviceConntected(boolean con );
    }

    /**
     * removeBond is looked up by reflection on the device's class; any failure, including a
     * missing method, is only logged.
     */
    public static void unpair(BluetoothDevice device){
        try { Method m = device.getClass()
                .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) { Log.e("unpair", "Failed " + e); }
    }

}
