/*
 * Finds nearby classic Bluetooth devices whose address starts with one of three fixed prefixes,
 * lists them, and on a tap either opens Config_Act or starts pairing. A scan starts only after the
 * host activity, reached through OnScanInteractionListener, answers true to the "bluetooth" and
 * then the "check_loc" checks. A broadcast receiver, registered from onStart to onStop, adds
 * matching devices to the list adapter and opens Config_Act once a tapped device finishes bonding.
 * A Handler hides the progress bar 14 seconds after discovery starts and shows the empty-list text
 * if nothing was added. The adapter, wait dialog and several views are static fields, so every
 * instance of the fragment shares them.
 */
package config.bluelino.lintech.com.bluelinoconfig;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ScannerFragment extends Fragment {

    public final int BL_PER_ID = 200;
    public final int LOC_PER_ID = 100;
    private View mView = null;
    /**
     * Set in onAttach and cleared in onDetach; while it is null, refreshclicked clears nothing,
     * starts no scan and only logs.
     */
    private static OnScanInteractionListener mListener;
    BluetoothHeadset mBluetoothheadset;
    private static Dialog dialog;
    private static ProgressDialogCustom progressDialogCustom;
    private static List_Adapter mAdapter;
    private static ConnectService connectService;
    /**
     * Holds the end-of-scan timer from StartDiscoveryNow until stopScanning or onStop removes its
     * callback and sets it back to null.
     */
    private Handler discoveryHandler = null;
    private Runnable discoveryRunnable = null;
    private static ProgressBar scanprogress;
    private RecyclerView scanlist = null;
    private static TextView nodevtext;
    /**
     * Position of the most recently tapped row. The connection callback reads it when the callback
     * runs, not when the tap happens, so a later tap changes which device that callback inspects.
     */
    private int adaptPos = 0;

    public ScannerFragment() {
        // Required empty public constructor
    }

    /**
     * Public entry point for a manual rescan; it goes through the same permission checks as the
     * first scan.
     */
    public void refreshScanDevices() {
        Log.e("Scan","refreshed");
        refreshclicked();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_scanner, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The wait dialog is built once here and reused for every tap; onStop and a failed
        // connection dismiss it.
        progressDialogCustom = new ProgressDialogCustom(getContext(), getActivity().getResources().getString(R.string.please_wait));
        dialog = progressDialogCustom.createDialog();
        scanprogress = mView.findViewById(R.id.scanprogress);
        nodevtext = mView.findViewById(R.id.nodevtext);
        // Both indicators start hidden; StartDiscoveryNow shows the progress bar, and the timer
        // decides whether to show the empty text.
        nodevtext.setVisibility(View.GONE);
        scanprogress.setVisibility(View.GONE);

        scanlist = mView.findViewById(R.id.scanlist);
        mAdapter = new List_Adapter(getContext());
        mAdapter.setClickListener(new List_Adapter.CustomClickListener() {
            @Override
            public void onClicked(int pos) {
                adaptPos = pos;
                // stopScanning also removes the pending timer, so the empty-list text cannot
                // appear while a connection attempt is running.
                stopScanning();
                dialog.show();
                scanprogress.setVisibility(View.GONE);
                // Each tap creates a new ConnectService for the device at the tapped position and
                // replaces the previous one in the static field.
                connectService = new ConnectService(mAdapter.getBluetoothdevice(pos));
                connectService.setConntectListener(new ConnectService.ConnectionListener() {
                    @Override
                    public void deviceConntected(boolean con) {
                        Log.e("Connected", "listener Called");
                        if (con) {
                            // The bond state is read from the device at the last clicked position.
                            // BOND_BONDED opens Config_Act. BOND_NONE starts pairing and BOND_BONDING
                            // only logs; in both cases the wait dialog stays up until the bond-state
                            // broadcast for this device opens Config_Act.
                            if (mAdapter.getBluetoothdevice(adaptPos).getBondState() ==
                                    BluetoothDevice.BOND_NONE) {
                                Log.w("Device is ", "not Bonded");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    Log.w("Create", "Bond called");
                                    mAdapter.getBluetoothdevice(adaptPos).createBond();
                                }


                            } else if (mAdapter.getBluetoothdevice(adaptPos).getBondState() ==
                                    BluetoothDevice.BOND_BONDING) {
                                Log.w("Device is ", "Bonding..");
                            } else if (mAdapter.getBluetoothdevice(adaptPos).getBondState() ==
                                    BluetoothDevice.BOND_BONDED) {
                                Log.w("Device is ", "BONDED");
                                startActivity(new Intent(getActivity(),Config_Act.class));
                            }
                        }
                        else {
                            // The connection failed. The dialog is closed right away, and the
                            // toast is posted through runOnUiThread so that it shows on the UI
                            // thread no matter which thread calls back; it is skipped if the
                            // fragment is no longer attached.
                            dialog.dismiss();
                            scanprogress.setVisibility(View.GONE);
                            if(getActivity() != null){
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), "Verbindung fehlgeschlagen", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                        }
                    }
                });

            }
        });
        scanlist.setAdapter(mAdapter);
        scanlist.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The first scan starts here, once the views and the adapter exist, because
        // StartDiscoveryNow and its timer use both.
        refreshclicked();

    }


    @Override
    public void onStart() {
        super.onStart();
        // Only ACTION_FOUND and ACTION_BOND_STATE_CHANGED change the UI; the connection-state and
        // UUID broadcasts are only logged.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_UUID);
        // The receiver is registered on every start and removed in onStop.
        getActivity().registerReceiver(deviceFoundReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops discovery, removes the timer and closes the dialog so that nothing updates this
        // fragment's views while it is stopped.
        stopScanning();
        dialog.dismiss();
        scanprogress.setVisibility(View.GONE);
        if (discoveryHandler != null) {
            discoveryHandler.removeCallbacks(discoveryRunnable);
            discoveryHandler = null;
        }

        // Any exception from unregistering, such as a receiver that is not registered, is
        // swallowed so that onStop always completes.
        try {
            getActivity().unregisterReceiver(deviceFoundReceiver);
        } catch (Exception e) {

        }
    }


    private BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceMac = device.getAddress();
                Log.e("Device found", deviceMac);
                Log.e("DeviceType", "" + device.getType());
                // A device is added only if its address is non-null, starts with one of the three
                // prefixes and its type is classic. For example, "00:12:6F:AA:BB:CC" of classic
                // type is added, while the same address reported as a dual-mode device is skipped.
                if (deviceMac != null &&
                        (deviceMac.startsWith("00:12:6F:")
                                || (deviceMac.startsWith("00:17:91:")) || (deviceMac.startsWith("54:B7:E5:")))
                        && device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    DeviceData data = new DeviceData();
                    data.name = device.getName();
                    data.macaddress = device.getAddress();
                    data.mdevice = device;
                    // The cached UUIDs are only logged and do not affect whether the device is
                    // added.
                    ParcelUuid[] uuids = device.getUuids();
                    if (uuids != null) {
                        Log.e("UUID array ", "" + uuids.length);
                        for (ParcelUuid u : uuids) {
                            Class<?> ocls = u.getClass();
                            String cannonname = ocls.getCanonicalName();
                            if (cannonname != null) {
                                Log.e("Name", cannonname);

                            }
                            Log.w("UUID found", u.toString());
                        }
                    }

                    mAdapter.addItem(data);
                    Log.w("Device added", deviceMac);
                }
                // Runs for every ACTION_FOUND broadcast, including devices that were filtered out.
                mAdapter.notifyDataSetChanged();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                //*** Bonding Broadcast
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only the final bonded state matters here; BOND_BONDING and BOND_NONE broadcasts
                // are ignored.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Log.w("Device", "Bonded");
                    // Pairing started by a tap on this device has finished while its wait dialog is up.
                    if (dialog.isShowing() && device.equals(ConnectService.mDevice)) {
                        startActivity(new Intent(getActivity(), Config_Act.class));
                    }
                }

            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // If the extra is missing, the default ERROR matches none of the branches, so
                // nothing is logged.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    Log.e("Connection ", "State connected");
                } else if (state == BluetoothAdapter.STATE_CONNECTING) {
                    Log.e("Connection ", "State connecting..");
                } else if (state == BluetoothAdapter.STATE_DISCONNECTED) {
                    Log.e("Connection ", "State disconnected");
                }
            } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                // Lists the UUIDs fetched for a device. A null array logs nothing, and an empty
                // array logs a failure.
                Parcelable[] extras = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                if (extras != null) {
                    if (extras.length > 0) {
                        for (Parcelable x : extras) {
                            Log.i("UUIds fetched", x.toString());
                        }

                    } else {
                        Log.e("fetching", "failed");
                    }
                }
            }

        }
    };

    /**
     * Keeps the headset proxy in mBluetoothheadset while the headset profile service is connected,
     * and clears it when that service disconnects; any other profile is ignored.
     */
    private BluetoothProfile.ServiceListener mProfilelistener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                Log.e("Profile is ", "headset");
                mBluetoothheadset = (BluetoothHeadset) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothheadset = null;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnScanInteractionListener, or attaching fails with a
        // RuntimeException.
        if (context instanceof OnScanInteractionListener) {
            mListener = (OnScanInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Any earlier scan and its timer are stopped first, so only one end-of-scan callback is ever
     * pending.
     */
    private void StartDiscoveryNow() {
        stopScanning();
        Log.e("Start", "Disocvery called");
        MainActivity.mBluetoothAdapter.startDiscovery();
        scanprogress.setVisibility(View.VISIBLE);
        nodevtext.setVisibility(View.GONE);
        // If the adapter is not discovering right after the call, the default adapter is fetched
        // again, stored in MainActivity's static field, and discovery is retried once without
        // checking the result.
        if (MainActivity.mBluetoothAdapter.isDiscovering()) {
            Log.e("Adapter", "scaning....");
        } else {
            Log.e("Adapter", "not scaning....");
            MainActivity.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            MainActivity.mBluetoothAdapter.startDiscovery();
        }
        discoveryHandler = new Handler();
        discoveryRunnable = new Runnable() {
            @Override
            public void run() {
                scanprogress.setVisibility(View.GONE);

                if (mAdapter.getItemCount() == 0) {
                    nodevtext.setVisibility(View.VISIBLE);
                } else {
                    nodevtext.setVisibility(View.GONE);
                }

            }
        };
        // After 14000 ms (14 seconds) the progress bar is hidden. If no matching device was added
        // by then, the empty-list text is shown; with, for example, two devices listed, it stays
        // hidden.
        discoveryHandler.postDelayed(discoveryRunnable, 14000);
    }

    /**
     * Clears the list, then asks the host for "bluetooth" and only then for "check_loc". Discovery
     * starts only when both return true, and "check_loc" is never asked if "bluetooth" returns
     * false.
     */
    public void refreshclicked() {
        if (mListener != null) {

            if (mAdapter != null) {
                mAdapter.clearAdapter();
            }

            if (mListener.bondActions("bluetooth")) {
                if (mListener.bondActions("check_loc")) {
                    StartDiscoveryNow();
                }
            }

        } else {
            Log.e("mListener in scan ", "null");
        }
    }

    /**
     * Removes the pending timer so it cannot change the views later, hides the progress bar, and
     * cancels discovery only while the adapter reports that it is discovering.
     */
    public void stopScanning() {
        if (discoveryHandler != null) {
            discoveryHandler.removeCallbacks(discoveryRunnable);
            discoveryHandler = null;
        }
        scanprogress.setVisibility(View.GONE);
        if (MainActivity.mBluetoothAdapter.isDiscovering()) {
            MainActivity.mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Implemented by the host activity; the fragment passes "bluetooth" and "check_loc" and starts
     * a scan only if both calls return true.
     */
    public interface OnScanInteractionListener {
        boolean bondActions(String action);

    }

}
