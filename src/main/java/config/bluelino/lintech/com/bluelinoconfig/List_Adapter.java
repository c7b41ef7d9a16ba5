/*
 * Shows DeviceData rows with name and address in a RecyclerView and forwards row taps as positions
 * to a CustomClickListener. addItem keeps deviceList and addrlist in step so no address appears
 * twice. addItem does not notify, so callers call notifyDataSetChanged after adding, as
 * BondFragment does; clearAdapter empties both lists and notifies by itself. getBluetoothdevice
 * maps a tapped position back to its device.
 */
package config.bluelino.lintech.com.bluelinoconfig;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class List_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext=null;
    private Activity mActivity=null;
    private LayoutInflater mLayoutinflator=null;
    private List<DeviceData> deviceList=new ArrayList<>();
    private DeviceData mDevicedata=null;
    private CustomClickListener customClickListener;
    /**
     * Addresses already in deviceList, used only for the duplicate check in addItem.
     */
    private ArrayList<String> addrlist=new ArrayList<>();

    public List_Adapter(Context c){
        mContext=c;
        mLayoutinflator=LayoutInflater.from(c);
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View mView=mLayoutinflator.inflate(R.layout.list_layout,null);
        return new MyHolder(mView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Rows are filled straight from deviceList by position, so it must not change between a
        // notify and the redraw.
        mDevicedata=deviceList.get(position);
        ((MyHolder)holder).deviceaddr.setText(mDevicedata.macaddress);
        ((MyHolder)holder).devicename.setText(mDevicedata.name);
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    public void setClickListener(CustomClickListener ql){
        customClickListener=ql;
    }

    private class MyHolder extends  RecyclerView.ViewHolder implements View.OnClickListener{
        TextView devicename;
        TextView deviceaddr;
        ImageView deviceimage;
        public MyHolder(@NonNull View itemView) {
            super(itemView);
            devicename=itemView.findViewById(R.id.devicename);
            deviceaddr=itemView.findViewById(R.id.deviceaddr);
            deviceimage=itemView.findViewById(R.id.deviceimage);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(customClickListener!=null)
            customClickListener.onClicked(getAdapterPosition());
        }
    }

    /**
     * If two devices share address "A", only the first one added stays; the second is ignored
     * without notice.
     */
    public void addItem(DeviceData deviceData){
        if(!addrlist.contains(deviceData.macaddress)){
            addrlist.add(deviceData.macaddress);
            deviceList.add(deviceData);
        }
    }

    /**
     * Both lists are cleared together so that addresses removed from the list can be added again.
     */
    public void clearAdapter(){
        deviceList.clear();
        addrlist.clear();
        notifyDataSetChanged();
    }


    public BluetoothDevice getBluetoothdevice(int pos){
        Log.e("Device list","length "+deviceList.size());
        // A position outside the list throws IndexOutOfBoundsException from List.get.
        return deviceList.get(pos).mdevice;
    }

    public interface CustomClickListener{
        void onClicked(int position);
    }

}
