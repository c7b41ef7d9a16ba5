/*
 * Lists bonded classic Bluetooth devices whose address starts with one of three fixed prefixes,
 * and opens a connection when a row is tapped. onAttach takes the host activity as the
 * OnBondInteractionListener. onCreateView keeps the inflated view in mView, and onActivityCreated
 * then uses it to wire the views, the adapter and the click handler, and fills the list once if
 * MainActivity has a Bluetooth adapter. A tap shows the wait dialog and builds a ConnectService;
 * success starts Config_Act, and failure dismisses the dialog and shows a toast. Several fields
 * are static, so every instance shares them.
 */
package config.bluelino.lintech.com.bluelinoconfig;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import java.util.Set;

public class BondFragment extends Fragment {

    public BondFragment() {
        // Required empty public constructor
    }


    private String mParam1;
    private String mParam2;
    private View mView=null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView=inflater.inflate(R.layout.fragment_bond,container,false);
        return mView;
    }

    private static TextView nodevtextbond;
    private ProgressBar bondprogress;
    private static List_Adapter mAdapter;
    public static OnBondInteractionListener mListener;
    private static Dialog dialog;
    private static ConnectService connectService;

    /**
     * Called by MainActivity's refresh menu item. The list is cleared and the "no device" label
     * hidden first; getBondDevices shows the label again only if nothing matches.
     */
    public void refreshBondDevices(){
        Log.e("Bond","refreshed");
        nodevtextbond.setVisibility(View.GONE);
        if(mListener!=null) {
            if (mAdapter != null)
                mAdapter.clearAdapter();
            // The && short-circuits: if Bluetooth is off, bondActions has already asked to enable
            // it, the location check is skipped, and the list stays empty until the next refresh.
            if (mListener.bondActions("bluetooth") && mListener.bondActions("check_loc")) {
                populateList();
            }else{
                Log.e("refresh","failed");
            }
        }else{
            Log.e("mListener","null");
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog is built once per view creation and reused for every tap until onStop
        // dismisses it.
        dialog=new ProgressDialogCustom(getContext(),getActivity().getResources().getString(R.string.please_wait)).createDialog();
        nodevtextbond=mView.findViewById(R.id.nodevtextbond);
        nodevtextbond.setVisibility(View.GONE);
        bondprogress=mView.findViewById(R.id.bondprogress);
        bondprogress.setVisibility(View.GONE);
        RecyclerView rv=mView.findViewById(R.id.bondlist);
        // A new adapter replaces the static one each time the view is rebuilt, so
        // refreshBondDevices and getBondDevices always fill the adapter the RecyclerView currently
        // shows.
        mAdapter=new List_Adapter(getContext());
        rv.setAdapter(mAdapter);
        rv.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false));
        mAdapter.setClickListener(new List_Adapter.CustomClickListener() {
            @Override
            public void onClicked(int pos) {
                Log.e("Paired list","clicked");
                bondprogress.setVisibility(View.GONE);
                dialog.show();
                connectService=new ConnectService(mAdapter.getBluetoothdevice(pos));
                connectService.setConntectListener(new ConnectService.ConnectionListener() {
                    @Override
                    public void deviceConntected(boolean con) {
                        // deviceConntected runs on ConnectService's worker thread, so the toast is
                        // posted through runOnUiThread. getActivity() is checked because the
                        // fragment may have been detached while the connection was pending.
                        if(con){
                            startActivity(new Intent(getActivity(),Config_Act.class));
                        }else{
                            dialog.dismiss();
                            if(getActivity()!=null) {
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
        // getBondDevices dereferences MainActivity.mBluetoothAdapter without a check, so the first
        // fill runs only when it exists.
        if(MainActivity.mBluetoothAdapter!=null){
            Log.e("POLULATE","BOND LIst");
            populateList();
        }else{
            Log.e("BL ADAPTER","NULL");
        }

    }


    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen, for example when Config_Act starts after a successful connect,
        // clears the progress bar and the wait dialog.
        bondprogress.setVisibility(View.GONE);
        if(dialog!=null){
            dialog.dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnBondInteractionListener; any other context stops the fragment
        // from attaching.
        if (context instanceof OnBondInteractionListener) {
            mListener = (OnBondInteractionListener) context;
            Log.w("LISTENER","got value");
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, refreshBondDevices only logs and changes nothing.
        mListener = null;
    }

    private void populateList(){
        Log.e("Populating","bond devices");
        getBondDevices();
    }


    /**
     * Keeps only devices of type DEVICE_TYPE_CLASSIC whose address has one of the three prefixes,
     * so an LE or dual-mode device is skipped even when its prefix matches. The adapter drops
     * repeated addresses, and one notifyDataSetChanged after the loop redraws the list. If the
     * adapter is null, nothing is added and the label stays hidden.
     */
    private void getBondDevices(){
        Set<BluetoothDevice> bondedDevices=MainActivity.mBluetoothAdapter.getBondedDevices();
        Log.e("paired dev list ",bondedDevices.size()+"");
        DeviceData deviceData;
        for (BluetoothDevice device : bondedDevices) {
            deviceData=new DeviceData();
            if(mAdapter!=null&&device.getType()==BluetoothDevice.DEVICE_TYPE_CLASSIC){
                if(device.getAddress().startsWith("00:12:6F:")||device.getAddress().startsWith("00:17:91:")||device.getAddress().startsWith("54:B7:E5:")) {
                    deviceData.macaddress = device.getAddress();
                    deviceData.name = device.getName();
                    deviceData.mdevice = device;
                    mAdapter.addItem(deviceData);
                }

            }
        }
        if(mAdapter!=null){
            mAdapter.notifyDataSetChanged();
            if(mAdapter.getItemCount()==0){
                nodevtextbond.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * MainActivity handles the action strings "bluetooth" and "check_loc" and returns true only
     * when that prerequisite is already met.
     */
    public interface OnBondInteractionListener {
        boolean bondActions(String action);
    }
}
