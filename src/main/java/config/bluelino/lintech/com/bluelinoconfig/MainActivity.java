/*
 * Hosts a tabbed ViewPager, with tab 0 handled as ScannerFragment and any other tab as
 * BondFragment, and owns the static BluetoothAdapter that the fragments and ConnectService read.
 * On start it gets the default adapter, and if Bluetooth is already on and the device runs Android
 * 6 or later, it asks for location permission. A granted permission then asks to enable Bluetooth,
 * and an accepted enable asks for location, so both prerequisites get requested whichever comes
 * first. bondActions lets fragments check and request them, and the options menu refreshes the
 * current tab or opens Info_Activity.
 */
package config.bluelino.lintech.com.bluelinoconfig;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class MainActivity extends AppCompatActivity implements TabLayout.BaseOnTabSelectedListener,BondFragment.OnBondInteractionListener,ScannerFragment.OnScanInteractionListener {


    private TabLayout mtablayout;
    private ViewPager mainViewpager;
    private PagerAdapter pagerAdapter;
    /**
     * Request codes that tell the permission result (100) apart from the enable-Bluetooth result
     * (200).
     */
    public final int LOC_PER_ID=100;
    public  final int BL_PER_ID=200;
    public static BluetoothAdapter mBluetoothAdapter=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mtablayout=findViewById(R.id.maintablayout);
        mainViewpager=findViewById(R.id.main_view_pager);
        pagerAdapter=new PagerAdapter(getSupportFragmentManager());
        mainViewpager.setAdapter(pagerAdapter);
        mtablayout.addOnTabSelectedListener(this);
        mainViewpager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mtablayout));
        // Null on hardware without Bluetooth; the static field is how BondFragment and
        // ConnectService reach the adapter.
        mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter==null){
            Toast.makeText(this,"Device do not support bluetooth",Toast.LENGTH_LONG).show();
        }else if(isBluetoothturnedOn()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(!isLocationPermissionGranted()){
                    askForLocationPermission();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public boolean isLocationPermissionGranted(){
        // Only ACCESS_COARSE_LOCATION decides the result, although askForLocationPermission asks
        // for fine and coarse.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void askForLocationPermission(){
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},LOC_PER_ID);
    }


    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        Log.d("Location", "callback");
        callback.invoke(origin, true, false);

    }

    private boolean isBluetoothturnedOn(){
        if((mBluetoothAdapter!=null)&&(mBluetoothAdapter.isEnabled())){
            return true;
        }
        return false;
    }
    private void turnOnBluetooth(){
        if(!isBluetoothturnedOn()){
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The system enable dialog answers in onActivityResult with BL_PER_ID.
            startActivityForResult(enableBtIntent,BL_PER_ID);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==BL_PER_ID){
            if(resultCode==Activity.RESULT_OK){
                // Location permission exists as a runtime grant only from API 23 (M); older
                // versions grant it at install.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(!isLocationPermissionGranted()){
                        askForLocationPermission();
                    }
                }
            }else{
                Toast.makeText(this,"Bluetooth is turned off!",Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==LOC_PER_ID){
            // grantResults[0] belongs to ACCESS_FINE_LOCATION, the first entry requested, so that
            // grant alone decides the branch.
            if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                if(!isBluetoothturnedOn()){
                    turnOnBluetooth();
                }
            }
            else{
                Toast.makeText(this,"Location permission was denied!",Toast.LENGTH_LONG).show();

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflator=getMenuInflater();
        inflator.inflate(R.menu.main_menu,menu);
       return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId()==R.id.refresh) {
            Log.i("Refresh","clicked");
            int pos=mtablayout.getSelectedTabPosition();
            Fragment fragment=pagerAdapter.getItem(mtablayout.getSelectedTabPosition());
            // The casts need pagerAdapter.getItem to return a ScannerFragment for position 0 and a
            // BondFragment for any other position.
            if(pos==0){
                ((ScannerFragment)fragment).refreshScanDevices();

            }else{
                ((BondFragment)fragment).refreshBondDevices();
            }
        }else if(item.getItemId()==R.id.info){
            startActivity(new Intent(this,Info_Activity.class));
        }
        return true;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
       Log.e("Tab","selected");
        mainViewpager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Checks the prerequisite named by action and starts a request when it is missing. For
     * example, "bluetooth" with the adapter off returns false and opens the enable dialog, and
     * "check_loc" below API 23 returns true. Any other string returns false.
     */
    @Override
    public boolean bondActions(String action) {
        boolean get=false;
        if(action.equals("check_loc")){
                Log.e("bondAction","is checklock ");

                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    get = isLocationPermissionGranted();
                    if (!get)
                        askForLocationPermission();
                }else{
                    get=true;
                }
        }
        if(action.equals("bluetooth")){
            Log.e("bondAction","is bluetooth ");
            get=isBluetoothturnedOn();
            if(!isBluetoothturnedOn())
             turnOnBluetooth();
        }
        Log.e("bondAction","returned "+get);
        return get;
    }

}
