/*
 * Drives a configuration screen that talks to a Bluetooth device over the socket ConnectService
 * already holds, using framed request and reply byte arrays. DataTransfer fetches the socket
 * streams off the UI thread and calls readData, which starts a read chain: each step writes a
 * request from a worker thread, pauses 100 ms, reads the reply in an AsyncTask, and that task's
 * onPostExecute decodes the reply into the views and starts the next request, while the commands
 * list records how far the chain has got. Saving sends only the first setting whose view differs
 * from its cached read value, and each WriteValue reply then sends the next changed setting until
 * none remain and a re-read is offered. Factory reset, device reset and the code-gated update
 * follow the same write, pause and read pattern with their own reply tasks. Every reply lands in
 * the one shared receieve buffer, and several static fields carry read values between steps.
 */
package config.bluelino.lintech.com.bluelinoconfig;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class Config_Act extends AppCompatActivity  implements View.OnClickListener{

    private String command="Hello\n";
    /**
     * Single 40-byte reply buffer shared by every reply task; each read overwrites it, and the
     * *_array fields assigned from it are references to this same buffer rather than copies, so
     * they hold a reply only until the next read.
     */
    byte[] receieve=new byte[40];
    /**
     * Scratch list of characters that ReadName fills while un-swapping the name; the other reply
     * tasks only clear it.
     */
    ArrayList<Character> namelist=new ArrayList<>();
    ArrayList<String> newhexarray=new ArrayList<>();
    /**
     * Progress marker for the read chain: ReadName.onPostExecute and each
     * ReadProperty.onPostExecute branch add the next property key before starting its request,
     * ReadProperty stores the reply under the last key, and the branches test contains() to find
     * the first step not yet done. readData clears it to restart from the name.
     */
    ArrayList<String> commands=new ArrayList<>();

    /**
     * Spinner labels; their positions 0 to 5 are what class_of_dev and the device class write
     * switch use, so reordering them changes which class frame is written for a given label.
     */
    String[] deviceclass_array={
            "Handsfree device",
            "Loudspeaker",
            "Headphones",
            "Portable Audio",
            "Car Audio",
            "Hifi Audio device"
    };
    ProgressBar configprogress;
    /**
     * Six address bytes, each 0 to 255, filled from the bta reply in the order Build_Code expects;
     * all zero until that step of the read chain has run.
     */
    int address_array[]=new int[6];

    String vendor_value;
    String product_value;
    String version_val;
    String btpin_val;
    String autoconnect_val;
    String devclass_val;
    String extra_val;
    String suppotedfeature_val;

    /**
     * Shows the upgrade button, its titles and the code field only when isplus is false; called
     * from the features step of the read chain once the device type bytes are checked.
     */
    public void deviceIsPlus(boolean isplus){
        if(isplus){
            updatebtn.setVisibility(View.GONE);
            upgradetitle.setVisibility(View.GONE);
            freischalttitle.setVisibility(View.GONE);
            upgradepin.setVisibility(View.GONE);
        }
        else {
            updatebtn.setVisibility(View.VISIBLE);
            upgradetitle.setVisibility(View.VISIBLE);
            freischalttitle.setVisibility(View.VISIBLE);
            upgradepin.setVisibility(View.VISIBLE);
        }
    }
    /**
     * bta_array, feature_array and cryptoarray_temp alias the receive buffer, while
     * word1_discovery_array_limited is a fresh array holding the twelve feature bytes that the
     * auto-connect write sends back with one byte changed.
     */
    byte[] bta_array,word1_discovery_array_limited,feature_array,cryptoarray_temp;
    /**
     * Static references into the shared receive buffer, set by ReadName and ReadProperty; each is
     * decoded in the onPostExecute directly after its read, before the next request overwrites the
     * buffer.
     */
    static byte[] name_array_raw,name_only_array,pin_array,class_of_dev_array,extra_val_array,dev_type_array;
    static boolean name_updated=false;

    /**
     * Enables or disables editing of the device name and the upgrade code together; onCreate turns
     * editing off and the final read step turns it on, so neither can be edited while the read
     * chain is running.
     */
    public void setfocus(boolean isset){
        device_name.setFocusable(isset);
        device_name.setClickable(isset);
        device_name.setFocusableInTouchMode(isset);

        upgradepin.setFocusable(isset);
        upgradepin.setClickable(isset);
        upgradepin.setFocusableInTouchMode(isset);
    }
    /**
     * Leaves the screen and tears down the link: ConnectService.cancel, then both streams are
     * closed and the DataTransfer thread is interrupted, each in its own try so one failure does
     * not skip the rest. Serves as the exit from the failure, restart and reconnect dialogs and
     * from an unusable version reply.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ConnectService.cancel();
        try{
            mInputStream.close();
        }catch (IOException ex){
            ex.printStackTrace();
        }
        try{
            mOutputStram.close();
        }catch (IOException ex){
            ex.printStackTrace();
        }
        try{
            dataTransfer.interrupt();
            dataTransfer=null;
        }catch (Exception e){
            Log.e("Thead intrupt",e.toString());
        }
    }

    /**
     * Starts the read chain from the beginning. Runs on a worker thread (ReadThread or
     * DataTransfer) because the write and the 100 ms pause block; a write failure shows the
     * failure dialog and the chain stops here.
     */
    public void readData(){
        try {
            // Clearing commands makes every ReadProperty branch run again, so a reload re-reads
            // all properties in the same order.
            commands.clear();
            DataOutputStream dataStream=new DataOutputStream(mOutputStram);
            byte[] check_mode={};
            dataStream.write(check_mode);

        } catch (IOException e) {
            Log.e("Failed to write: ",""+e.toString());
            operationfailed();
            return;
        }

        // Pauses 100 ms after the request before the reply task starts its blocking read; the same
        // pause appears in every write method below.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // ReadName performs the blocking read and continues the chain; with no input stream
        // nothing further happens apart from the log entry.
        if(mInputStream!=null)
        {
            ReadName readName=new ReadName();
            readName.execute();
            // name is added after the task starts; ReadName does not consult commands, and its
            // onPostExecute adds vendor as the next key.
            commands.add("name");
        }
        else {
            Log.e("Inputstream","null");
        }
    }
    /**
     * Sends one property request and hands the reply to ReadProperty, whose onPostExecute picks
     * the next request from the commands list; the key for this request must already be in
     * commands, since ReadProperty files the reply under the last key.
     */
    public void readPrperty(byte[] command){
        try {
            DataOutputStream dataStream=new DataOutputStream(mOutputStram);
            dataStream.write(command);

        } catch (IOException e) {
            Log.e("Failed to write: ",""+e.toString());
            operationfailed();
            return;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(mInputStream!=null)
        {
            ReadProperty readProperty=new ReadProperty();
            readProperty.execute();
        }
        else {
            Log.e("Inputstream","null");
        }
    }

    /**
     * Moves the LED seekbar in steps of 10 and shows progress/10. Plus acts only while progress is
     * at most 60 and minus only while it is at least 10, so progress stays on 0, 10, ..., 70 and
     * the shown level on 0 to 7; for example 60 plus gives 70 and level 7, while 70 plus does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.plusbtn){
            if(ledvalue.getProgress()<=60){
                ledvalue.setProgress(ledvalue.getProgress()+10);
                led_text.setText(Integer.toString(ledvalue.getProgress()/10));
            }
        }
        else  if(v.getId()==R.id.minusbtn){
            if(ledvalue.getProgress()>=10){
                ledvalue.setProgress(ledvalue.getProgress()-10);
                led_text.setText(Integer.toString(ledvalue.getProgress()/10));
            }
        }
    }
    /**
     * Static flag set by the version step when the version number is 401; at the end of a re-read
     * started from a dialog it selects the restart dialog instead of the reset dialog.
     */
    static boolean isversion_old=false;
    /**
     * The discovery checkbox and its title are shown only for version 405 and above, as decided in
     * the version step.
     */
    public void showDiscoveryMenu(boolean show){
        if(show){
            discovery_check.setVisibility(View.VISIBLE);
            discovery_title.setVisibility(View.VISIBLE);
        }
        else {
            discovery_check.setVisibility(View.GONE);
            discovery_title.setVisibility(View.GONE);
        }
    }
    /**
     * Socket streams set once by DataTransfer.run; every write method and reply task uses them, so
     * they are null until that thread has fetched them.
     */
    private InputStream mInputStream;
    private OutputStream mOutputStram;

    /**
     * Turns a hex byte string into 8 binary digits, most significant first, keeping only the low 8
     * bits; for example "25" is 37, binary 100101, padded to 00100101. Used to test and flip one
     * bit of the auto-connect byte by character position.
     */
    public String getBinaryFromHex(String hex) {
        int decimal = Integer.parseInt(hex, 16);   // hex to DECIMAL
        String sbinary = String.format("%8s",
                Integer.toBinaryString(decimal & 0xFF))
                .replace(' ', '0');
        return sbinary;
    }
    /**
     * Sends a setting write and lets WriteValue read the acknowledgement; WriteValue.onPostExecute
     * then sends the next changed setting, so setting writes go out strictly one at a time.
     */
    public void writePrperty(byte[] command){
        try {
            DataOutputStream dataStream=new DataOutputStream(mOutputStram);
            dataStream.write(command);

        } catch (IOException e) {
            Log.e("Failed to write: ",""+e.toString());
            operationfailed();
            return;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(mInputStream!=null)
        {
            WriteValue writeValue=new WriteValue();
            writeValue.execute();
        }
        else {
            Log.e("Inputstream","null");
        }
    }
/**
 * Static queue of factory reset step keys; Factory_Reset.onPostExecute removes and performs them
 * one at a time in the order makeFactory_Reset adds them.
 */
static     ArrayList<String> factoryResetArray=new ArrayList<>();

/**
 * Starts the factory reset: refills the step queue, then writes a default device name chosen by
 * dev_type through createArray. The remaining steps are sent from Factory_Reset.onPostExecute
 * after each reply, and the reply after the last step shows the settings-saved dialog.
 */
public void makeFactory_Reset(){
    factoryResetArray.clear();
    factoryResetArray.add("");
    factoryResetArray.add("devclass");
    factoryResetArray.add("autoc");

    String name="";
    if(dev_type.equals("")){
        name="blueLino 4G";
    }
    else {
       name="blueLino 4G+";
    }
    // createArray returns frame values up to 0xff plus the character codes; the byte cast keeps
    // the low 8 bits, so 0xae becomes -82 as a Java byte but goes out as the same octet, and
    // characters above 255 lose their high bits.
    int[] name_array=createArray(name);

    byte[] converted_array=new byte[name_array.length];

    for(int i=0;i<name_array.length;i++){
        System.out.println(name_array[i]);
        converted_array[i]=(byte) name_array[i];
    }
// FactoryThread does the write off the UI thread, since this runs from a dialog click.
FactoryThread factoryThread=new FactoryThread(converted_array);
factoryThread.start();

}
    /**
     * Same write, pause and read pattern as writePrperty, but the reply goes to Factory_Reset,
     * which continues the reset step queue.
     */
    public void writeFactory(byte[] command){
        try {
            DataOutputStream dataStream=new DataOutputStream(mOutputStram);
            dataStream.write(command);

        } catch (IOException e) {
            Log.e("Failed to write: ",""+e.toString());
            operationfailed();
            return;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(mInputStream!=null)
        {
            Factory_Reset factoryReset=new Factory_Reset();
            factoryReset.execute();
        }
        else {
            Log.e("Inputstream","null");
        }
    }
    /**
     * Sends the reset request and hands the reply to Reset, which reports success only for an
     * acknowledgement reading 06 and then asks the user to reconnect.
     */
    public void resetDev(byte[] command){
        try {
            DataOutputStream dataStream=new DataOutputStream(mOutputStram);
            dataStream.write(command);

        } catch (IOException e) {
            Log.e("Failed to write: ",""+e.toString());
            operationfailed();
            return;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(mInputStream!=null)
        {
            Reset reset=new Reset();
            reset.execute();
        }
        else {
            Log.e("Inputstream","null");
        }
    }

    /**
     * Sends the frame built by Update() and hands the reply to the Update task, which also looks
     * for an 06 acknowledgement.
     */
    public void updateDev(byte[] command){
        try {
            DataOutputStream dataStream=new DataOutputStream(mOutputStram);
            dataStream.write(command);

        } catch (IOException e) {
            Log.e("Failed to write: ",""+e.toString());
            operationfailed();
            return;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(mInputStream!=null)
        {
            Update update=new Update();
            update.execute();
        }
        else {
            Log.e("Inputstream","null");
        }
    }
    /**
     * Static so every dialog callback and reply task can dismiss the current progress dialog; each
     * new operation replaces both references.
     */
    static Dialog progressDialog;
    static ProgressDialogCustom progressDialogCustom;

    /**
     * Can be called from worker threads and AsyncTask background code; the failure dialog is built
     * and shown through runOnUiThread, and its OK button leaves the screen.
     */
    public void operationfailed(){
        if(progressDialog!=null){
            progressDialog.dismiss();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createOpertionFailedDialog().show();
            }
        });
    }
    /**
     * Non-cancelable, so the user must press OK, which leaves the screen through onBackPressed.
     */
    public Dialog createOpertionFailedDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.operation_failed));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                onBackPressed();
            }
        });
        Dialog dialog=builder.create();
        return dialog;
    }
    /**
     * Set when the user confirms the settings-saved or update dialog; the final read step checks
     * it to show the reset or restart dialog after the re-read, then clears it.
     */
    static boolean readDailogshown;
    /**
     * Shown after all changed settings were written, after a factory reset and after a successful
     * update. OK re-reads every property under a progress dialog, and readDailogshown makes the
     * end of that read chain ask for a reset or restart.
     */
    public Dialog createReadDailog(String message){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                readDailogshown=true;
                String message=getResources().getString(R.string.reading_data);
                progressDialogCustom=new ProgressDialogCustom(Config_Act.this,message);
                progressDialog=progressDialogCustom.createDialog();
                progressDialog.show();
                ReadThread readThread=new ReadThread();
                readThread.start();
            }
        });
        Dialog dialog=builder.create();
        return dialog;
    }


    /**
     * Offered after such a re-read when the version is not 401; OK sends the reset request through
     * ResetThread, whose reply is handled by Reset.
     */
    public Dialog createResetDailog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.reset_dialog_text));
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                String message=getResources().getString(R.string.please_wait);
                progressDialogCustom=new ProgressDialogCustom(Config_Act.this,message);
                progressDialog=progressDialogCustom.createDialog();
                progressDialog.show();
                byte[] reset_command={};
                ResetThread resetThread=new ResetThread(reset_command);
                resetThread.start();
            }
        });
        Dialog dialog=builder.create();
        return dialog;
    }


    /**
     * Offered instead of the reset dialog for version 401; OK only leaves the screen and sends
     * nothing.
     */
    public Dialog createRestartDailog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.restart_dialog_text));
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                onBackPressed();
            }
        });
        Dialog dialog=builder.create();
        return dialog;
    }
    /**
     * Shown after a reset acknowledgement; OK leaves the screen and closes the streams through
     * onBackPressed.
     */
    public Dialog createReconnect(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.reconnect));
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                onBackPressed();
            }
        });
        Dialog dialog=builder.create();
        return dialog;
    }


// convert hex value to String
private String HexToString(String hex){

    // Expects an even number of hex digits; an odd length makes substring run past the end and
    // throw. For example "3132" gives the characters '1' and '2', and every pair becomes one char
    // from 0 to 255.
    StringBuilder sb = new StringBuilder();

    //49204c6f7665204a617661 split into two characters 49, 20, 4c...
    for( int i=0; i<hex.length(); i+=2 ){

        //grab the hex in pairs
        String output = hex.substring(i, (i + 2));
        //convert hex to decimal
        int decimal = Integer.parseInt(output, 16);
        //convert the decimal to character
        sb.append((char)decimal);
    }

    return sb.toString();
}
    /**
     * Upper-case digit table indexed by a 4-bit value in bytesToHex.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two upper-case hex digits after masking with 0xFF, so negative bytes do
     * not sign-extend; for example 0x0A and (byte)0xF3 give "0AF3".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private BufferedReader bufferedReader;
    private InputStreamReader inputStreamReader;

    /**
     * Inflates the menu holding the save, reload and reset items handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.config_menu,menu);
        return true;
    }

    /**
     * Save sends at most one setting here: the first whose view differs from its cached read
     * value, tested in the order name, brightness, class, auto-connect, discovery, PIN. Each
     * branch updates the cache before writing, and WriteValue.onPostExecute walks the same order
     * after each reply to send the rest. If nothing differs, save does nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.saveconfig){
            Log.e("Save","Clicked");
            String new_device_name=device_name.getText().toString();
            // An empty name is never sent; name_got is the name read from the device or the last
            // one written.
            if(!new_device_name.equals("")&&!new_device_name.equals(name_got)){
                name_got=new_device_name;
                String message=getResources().getString(R.string.writing_data);
                progressDialogCustom=new ProgressDialogCustom(Config_Act.this,message);
                progressDialog=progressDialogCustom.createDialog();
                progressDialog.show();
                // createArray pads, swaps and frames the name and adds its checksum, so the result
                // only needs narrowing to bytes.
                int[] name_array=createArray(new_device_name);
                byte[] converted_array=new byte[name_array.length];

                for(int i=0;i<name_array.length;i++){
                    System.out.println(name_array[i]);
                    converted_array[i]=(byte) name_array[i];
                }
                WriteThread writeThread=new WriteThread(converted_array);
                writeThread.start();
            }
            else if(brightness_got!=ledvalue.getProgress()){
                brightness_got=ledvalue.getProgress();
                String message=getResources().getString(R.string.writing_data);
                progressDialogCustom=new ProgressDialogCustom(Config_Act.this,message);
                progressDialog=progressDialogCustom.createDialog();
                progressDialog.show();
                // The two trailing frame bytes depend on dev_type; a -1 goes out as 0xFF after the
                // byte cast.
                int plus_byte=0;
                int plus_byte2=0;
                if(dev_type.equals("")){
                    plus_byte=0;
                    plus_byte2=0;
                }
                else if(dev_type.equals("")){
                    plus_byte=-1;
                    plus_byte2=0;
                }
                else {
                    plus_byte=0;
                    plus_byte2=-1;
                }
                // Frame layout: 0x24, length 0x0b, then eleven payload values at indices 2 to 12,
                // then the checksum at index 13. calculateXorOfArray XORs exactly those eleven
                // values; with level 3 and both trailing bytes 0 the result is 0xE2.
                int[] led_array={0x24,0x0b,0x57,0x02,0xb1,0x00,0x02,0x00,0x00,0x00,7-(ledvalue.getProgress()/10),plus_byte,plus_byte2};

                int xor_extra=calculateXorOfArray(led_array);

                // Fourteen bytes: the thirteen frame values plus the checksum in the last slot.
                byte[] converted_array=new byte[14];

                for(int i=0;i<14;i++){
                    if(i==13){
                        System.out.println(xor_extra);
                        converted_array[i]=(byte) xor_extra;
                    }
                    else{
                        System.out.println(led_array[i]);
                        converted_array[i]=(byte) led_array[i];
                    }
                }
                WriteThread writeThread=new WriteThread(converted_array);
                writeThread.start();


            }
            else if(class_of_dev!=deviceclass_spinner.getSelectedItemPosition()){
                class_of_dev=deviceclass_spinner.getSelectedItemPosition();
                String message=getResources().getString(R.string.writing_data);
                progressDialogCustom=new ProgressDialogCustom(Config_Act.this,message);
                progressDialog=progressDialogCustom.createDialog();
                progressDialog.show();
                int[] data_array_to_write;
                switch (deviceclass_spinner.getSelectedItemPosition()){
                    case 0:
                        data_array_to_write=new int[]{};
                        break;
                    case 1:
                        data_array_to_write=new int[]{};
                        break;
                    case 2:
                        data_array_to_write=new int[]{};
                        break;
                    case 3:
                        data_array_to_write=new int[]{};
                        break;
                    case 4:
                        data_array_to_write=new int[]{};
                        break;
                    case 5:
                        data_array_to_write=new int[]{};
                        break;

                    default:
                        data_array_to_write=new int[]{};
                        break;

                }
                // One extra slot at the end holds the checksum; calculateXorOfArray reads the
                // payload length from index 1 of the chosen frame.
                byte[] converted_array=new byte[data_array_to_write.length+1];
                int xor_extra=calculateXorOfArray(data_array_to_write);

                for(int i=0;i<data_array_to_write.length+1;i++){
                    if(i==data_array_to_write.length){
                        System.out.println(xor_extra);
                        converted_array[i]=(byte) xor_extra;
                    }
                    else{
                        System.out.println(data_array_to_write[i]);
                        converted_array[i]=(byte) data_array_to_write[i];
                    }
                }
                WriteThread writeThread=new WriteThread(converted_array);
                writeThread.start();



            }
            else if(auto_connect_got!=autoconnectcheck.isChecked()){
                // The auto-connect frame resends the twelve feature bytes read earlier with only
                // the byte at payload index 2 replaced by auto_connect_set, which the key read
                // step precomputed as the current device byte with its flag bit flipped. The same
                // byte is stored back into word1_discovery_array_limited.
                auto_connect_got=autoconnectcheck.isChecked();
                String message=getResources().getString(R.string.writing_data);

                progressDialogCustom=new ProgressDialogCustom(Config_Act.this,message);
                progressDialog=progressDialogCustom.createDialog();
                progressDialog.show();
                // Five header bytes plus the saved feature bytes; the length byte 0x0f is the 3
                // payload bytes at indices 2 to 4 plus 12 feature bytes, so the saved array is
                // expected to hold twelve.
                byte[] new_string=new byte[word1_discovery_array_limited.length+5];

                for(int i=0;i<new_string.length;i++){
                    if(i==0){
                        new_string[i]=0x24;
                    }
                    else  if(i==1){
                        new_string[i]=0x0f;
                    }
                    else  if(i==2){
                        new_string[i]=87;
                    }
                    else  if(i==3){
                        new_string[i]=2;
                    }
                    else  if(i==4){
                        new_string[i]=-103;
                    }
                    else  if(i==7){
                        // Frame index 7 corresponds to word1_discovery_array_limited index 2, the
                        // feature byte read from reply index 7.
                        new_string[i]=auto_connect_set;
                        word1_discovery_array_limited[2]=auto_connect_set;
                    }
                    else {
                        new_string[i]=word1_discovery_array_limited[i-5];
                    }

                }
                Log.e("Xor in  getxor ",(getXor(new_string))+"");

                byte[] new_string_xor=new byte[new_string.length+1];
                // getXor covers every byte from index 2 to the end, here 87, 2, -103 and the
                // twelve feature bytes, and keeps the low 8 bits; the checksum is then appended in
                // the extra slot.
                byte xor=getXor(new_string);

                for(int i=0;i<new_string_xor.length;i++){
                    if(i==new_string.length){
                        new_string_xor[i]=xor;
                    }
                    else {
                        new_string_xor[i]=new_string[i];
                    }
                }
                for(byte i:new_string_xor){
                    System.out.println(i);
                }

                WriteThread writeThread=new WriteThread(new_string_xor);
                writeThread.start();

            }

            else if(discovery_check.isChecked()!=discovery_enabled){
                // Discovery reuses the copied visibility payload and replaces only frame indices
                // 13 and 14: 0 and 0 when discoverable is checked, otherwise 2 and 88. The read
                // step treats 00 00 at the same reply positions as checked, so a re-read after the
                // write shows the chosen state.
                discovery_enabled=discovery_check.isChecked();

                // Length byte 0x25 (37) is 3 payload bytes plus 34 copied bytes; time_out_array
                // holds the visibility reply length minus 6 bytes, which is 34 for the 40-byte
                // buffer it was read from.
                byte[] new_string=new byte[time_out_array.length+5];

                for(int i=0;i<new_string.length;i++){
                    if(i==0){
                        new_string[i]=0x24;
                    }
                    else  if(i==1){
                        new_string[i]=0x25;
                    }
                    else  if(i==2){
                        new_string[i]=87;
                    }
                    else  if(i==3){
                        new_string[i]=2;
                    }
                    else  if(i==4){
                        new_string[i]=-112;
                    }
                    else if(i==13){
                        if(discovery_check.isChecked()){
                            new_string[i]=0;
                        }
                        else {
                            new_string[i]=2;
                        }

                    }
                    else if(i==14){
                        if(discovery_check.isChecked()){
                            new_string[i]=0;
                        }
                        else {
                            new_string[i]=88;
                        }

                    }
                    else {
                        new_string[i]=time_out_array[i-5];
                    }

                }

                byte[] new_string_xor=new byte[new_string.length+1];
                byte xor=getXor(new_string);

                for(int i=0;i<new_string_xor.length;i++){
                    if(i==new_string.length){
                        new_string_xor[i]=xor;
                    }
                    else {
                        new_string_xor[i]=new_string[i];
                    }
                }
                for(byte i:new_string_xor){
                    System.out.println(i);
                }
                WriteThread writeThread=new WriteThread(new_string_xor);
                writeThread.start();


            }
            else if(!devicepin.getText().toString().equals(device_pin)&&devicepin.getText().toString().toCharArray().length>=4){
                // The outer test already requires at least four characters, so a shorter PIN is
                // simply not sent.
                char[] namearray=devicepin.getText().toString().toCharArray();
                if(namearray.length>=4) {
                    Log.e("Device pin", " was changged from " + device_pin + "" + devicepin.getText());
                    device_pin = devicepin.getText().toString();

                    Log.e("Print char", "array");
                    // Each PIN character goes in an odd slot after a zero, so "1234" becomes
                    // 0,'1',0,'2',0,'3',0,'4'; the btpin read step takes the odd characters back
                    // out.
                    int[] middlearray = new int[devicepin.getText().length() * 2];
                    Log.e("MiddleArray length", "" + middlearray.length);
                    int count = 0;
                    for (int i = 0; i < middlearray.length; i++) {
                        if (i % 2 == 0) {
                            middlearray[i] = 0;
                            continue;
                        } else {
                            try {
                                if(count<namearray.length) {
                                    middlearray[i] = namearray[count];
                                    count++;
                                }
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                    }
                    for (int i : middlearray) {
                        System.out.println(i);
                    }

                    int[] length_2 = {};

                    // pin_command is five header values followed by the interleaved PIN; the
                    // checksum is appended after it in converted_array.
                    int[] pin_command = new int[middlearray.length + 5];

                    for (int i = 0; i < pin_command.length; i++) {
                        if (i < 5) {
                            pin_command[i] = length_2[i];
                        } else
                            pin_command[i] = middlearray[i - 5];

                    }
                    // calculateXorOfArray takes the payload count from pin_command[1] and XORs
                    // that many values starting at index 2.
                    int xor_extra = calculateXorOfArray(pin_command);

                    byte[] converted_array = new byte[pin_command.length + 1];

                    for (int i = 0; i < converted_array.length; i++) {
                        if (i == pin_command.length) {
                            System.out.println(xor_extra);
                            converted_array[i] = (byte) xor_extra;
                        } else {
                            System.out.println(pin_command[i]);
                            converted_array[i] = (byte) pin_command[i];
                        }
                    }


                    WriteThread writeThread = new WriteThread(converted_array);
                    writeThread.start();

                }
                else {
                    Toast.makeText(this,getResources().getString(R.string.pin_length),Toast.LENGTH_LONG).show();
                }
            }


        }
        else if(item.getItemId()==R.id.reload){
            // Reload re-runs the whole read chain on a worker thread; readData clears commands so
            // every step repeats.
            configprogress.setVisibility(View.GONE);
            String message=getResources().getString(R.string.reading_data);
            progressDialogCustom=new ProgressDialogCustom(Config_Act.this,message);
            progressDialog=progressDialogCustom.createDialog();
            progressDialog.show();
            ReadThread readThread=new ReadThread();
            readThread.start();
        }
        else if(item.getItemId()==R.id.reset){
            // The factory reset starts only after the confirmation dialog is accepted.
            Dialog dialog=createfactoryReset_Dialog();
            dialog.show();

        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * OK shows a progress dialog and calls makeFactory_Reset on the UI thread; the first write
     * then runs on FactoryThread.
     */
    public Dialog createfactoryReset_Dialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.reset));
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.factoty_reset_message));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                String message=getResources().getString(R.string.please_wait);
                progressDialogCustom=new ProgressDialogCustom(Config_Act.this,message);
                progressDialog=progressDialogCustom.createDialog();
                progressDialog.show();
                makeFactory_Reset();
            }
        });
        Dialog dialog=builder.create();
        return dialog;
    }
    /**
     * Checksum over every byte from index 2 to the end, so callers pass the frame without its
     * checksum slot. Bytes are sign-extended into the int and the hex text is cut to its last two
     * digits, keeping the low 8 bits. Example: 87 ^ 2 = 0x55, then 0x55 ^ 0xFFFFFF99 (-103) =
     * 0xFFFFFFCC, text "cc", result (byte)204 = -52.
     */
    public  static byte getXor(byte[] array){
        int xor=0;
        for(int i=0;i<array.length;i++){
            if(i>1){
                xor=xor ^ array[i];
            }
        }

        String hexss=Integer.toHexString(xor);
        if(hexss.length()>2){
            hexss=hexss.substring(hexss.length()-2);
        }
        // A one-digit result such as 5 becomes "05", so the parse always sees two digits.
        if(hexss.length()<2){
            hexss="0"+hexss;
        }
        Log.e("Xor in Hex ",hexss);

        int finaldata=Integer.parseInt(hexss,16);
        return (byte) finaldata;
    }
    /**
     * Static caches of the last read or written values; save compares the views against them, and
     * each write updates them first so WriteValue does not resend the same setting. -1 means not
     * read yet.
     */
    static int brightness_got=-1;
    static int class_of_dev=-1;

    /**
     * Sends the unlock update: the same frame as a brightness write with the current level, but
     * with the trailing bytes fixed at -1 and 0. Called only after the entered code matches
     * Build_Code; the progress dialog shown here is dismissed by the Update task.
     */
    public void Update(){
        String message=getResources().getString(R.string.please_wait);
        progressDialogCustom=new ProgressDialogCustom(Config_Act.this,message);
        progressDialog=progressDialogCustom.createDialog();
        progressDialog.show();
        // calculateXorOfArray uses the length 0x0b, so indices 2 to 12 are XORed and the checksum
        // fills index 13.
        int[] update_array={0x24,0x0b,0x57,0x02,0xb1,0x00,0x02,0x00,0x00,0x00,7-(ledvalue.getProgress()/10),-1,0};

        int xor_extra=calculateXorOfArray(update_array);

        byte[] converted_array=new byte[14];

        for(int i=0;i<14;i++){
            if(i==13){
                System.out.println(xor_extra);
                converted_array[i]=(byte) xor_extra;
            }
            else{
                System.out.println(update_array[i]);
                converted_array[i]=(byte) update_array[i];
            }
        }
        UpdateThread updateThread=new UpdateThread(converted_array);
        updateThread.start();
    }

    // XOR over the payload that follows the length byte (index 1)
    public int calculateXorOfArray(int tempArray[]) {
        // The payload count comes from tempArray[1], so the array needs at least tempArray[1] + 2
        // entries or the copy throws.
        int finalabyte[]=new int[tempArray[1]];
        for(int i=0;i<finalabyte.length;i++){
            finalabyte[i]=tempArray[i+2];
        }
        int xor = 0;

        // The first pass XORs elements 0 and 1 and each later pass folds in element i + 1, so the
        // result is the XOR of all payload values. With a count of 1 nothing is assigned and 0 is
        // returned; with a count of 0 the loop never runs.
        for (int i = 0; i < finalabyte.length; i++) {

            if (i == 0) {
                if ((i + 1) < finalabyte.length) {
                    xor = finalabyte[i] ^ finalabyte[i + 1];
                }

            } else {
                if ((i + 1) < finalabyte.length) {
                    xor = xor ^ finalabyte[i + 1];
                }
            }

            if (i == finalabyte.length - 1) {
                System.out.println("Final xor: " + xor);
            }
        }
        return xor;
    }
    /**
     * Same computation as calculateXorOfArray; createArray and createArray_to_update_name use this
     * one.
     */
    public int calculateXor(int tempArray[]) {
        int finalabyte[]=new int[tempArray[1]];
        for(int i=0;i<finalabyte.length;i++){
            finalabyte[i]=tempArray[i+2];
        }
        int xor = 0;

        for (int i = 0; i < finalabyte.length; i++) {

            if (i == 0) {
                if ((i + 1) < finalabyte.length) {
                    xor = finalabyte[i] ^ finalabyte[i + 1];
                }

            } else {
                if ((i + 1) < finalabyte.length) {
                    xor = xor ^ finalabyte[i + 1];
                }
            }

            if (i == finalabyte.length - 1) {
                System.out.println("Final xor: " + xor);
            }
        }
        return xor;
    }

    // Swaps the characters of each pair and wraps the name into a write command
    public int[] createArray(String deviceName) {
        // One placeholder per character; an odd count gets one more placeholder and flag is set so
        // that slot is later sent as a 0 byte.
        ArrayList<Character> charArrayList=new ArrayList<>();
        char[] charArray= deviceName.toCharArray();
        for(int i=0;i< deviceName.length();i++){
            charArrayList.add('0');
        }
        int flag=0;
        if(charArrayList.size()%2!=0){
            charArrayList.add('0');
            flag=1;
        }
        int tempArray[]=new int[charArrayList.size()+6];

        // Even index i moves to i + 1 and odd to i - 1. For "ABC" the list becomes B, A, 0, C: C
        // lands in the last slot and the padding placeholder sits before it.
        for(int i=0;i<deviceName.length();i++){
            if(i%2==0){
                charArrayList.set(i+1,charArray[i]);
            }
            else{
                charArrayList.set(i-1,charArray[i]);
            }
        }
        char[] finalabyte=new char[charArrayList.size()];

        for(int i=0;i<charArrayList.size();i++){
            finalabyte[i]=charArrayList.get(i);
        }
        String finalname=new String(finalabyte);

        // Frame: 0x24, length = padded name size + 3, three fixed payload bytes, the swapped name,
        // then the checksum. For "ABC" the padded size is 4, so the length is 7, the array has 10
        // entries and the checksum goes to index 9.
        tempArray[0] = 0x24;
        tempArray[1] = charArrayList.size()+3;
        tempArray[2] = 0x57;
        tempArray[3] = 0x02;
        tempArray[4] = 0xae;

        for(int i=0;i<finalname.length();i++){
            char data=finalname.charAt(i);
            // With odd input the padding slot is the second to last name slot, so it is sent as 0;
            // for "ABC" name index 2, frame index 7, becomes 0.
            if(i==finalname.length()-2){
                if(flag==1){
                    data='\0';
                }
            }
            tempArray[i+5] = data;
        }
        // Index size + 5 is the last slot; calculateXor reads the length at index 1, so it covers
        // the three fixed bytes and the name, indices 2 to size + 4.
        tempArray[charArrayList.size() + 4 + 1] = calculateXor(tempArray);
        return  tempArray;
    }
    /**
     * Builds the same padded, swapped and checksummed name frame as createArray; only the two
     * payload bytes after 0x57 differ.
     */
    public int[] createArray_to_update_name(String deviceName) {
        ArrayList<Character> charArrayList=new ArrayList<>();
        char[] charArray= deviceName.toCharArray();
        for(int i=0;i< deviceName.length();i++){
            charArrayList.add('0');
        }
        int flag=0;
        if(charArrayList.size()%2!=0){
            charArrayList.add('0');
            flag=1;
        }
        int tempArray[]=new int[charArrayList.size()+6];

        for(int i=0;i<deviceName.length();i++){
            if(i%2==0){
                charArrayList.set(i+1,charArray[i]);
            }
            else{
                charArrayList.set(i-1,charArray[i]);
            }
        }
        char[] finalabyte=new char[charArrayList.size()];

        for(int i=0;i<charArrayList.size();i++){
            finalabyte[i]=charArrayList.get(i);
        }
        String finalname=new String(finalabyte);

        tempArray[0] = 0x24;
        tempArray[1] = charArrayList.size()+3;
        tempArray[2] = 0x57;
        tempArray[3] = 0x01;
        tempArray[4] = 0x08;

        for(int i=0;i<finalname.length();i++){
            char data=finalname.charAt(i);
            if(i==finalname.length()-2){
                if(flag==1){
                    data='\0';
                }
            }
            tempArray[i+5] = data;
        }
        tempArray[charArrayList.size() + 4 + 1] = calculateXor(tempArray);
        return  tempArray;
    }

    /**
     * Ten unlock key bytes as values 0 to 255, filled by the visibility step from the key reply;
     * null until then, which makes Build_Code throw and the update check fail.
     */
    int[] crypto_array_int;

    /**
     * Runs updateDev off the UI thread, since it writes, sleeps and then starts the reply task.
     */
    private class UpdateThread extends Thread {

        byte[] mB = null;
        UpdateThread(byte[] buffer) {
            mB = buffer;
        }

        @Override
        public void run() {
            super.run();
            updateDev(mB);
        }
    }

    // Derives the unlock code from the Bluetooth address and the key bytes
    public static String Build_Code(int[] mymac, int[] cryptonew){
        // macHigh is address bytes 0 and 1 as a 16-bit value; shifted by 16 it fills the top half
        // of code, and macMid fills the low byte.
        int macHigh = mymac[1] + (mymac[0] << 8);
        int macMid = mymac[2];
        // takePoly packs address bytes 3, 4 and 5 into 24 bits and is XORed in after every shift
        // whose outgoing top bit was set.
        int takePoly = mymac[5] + (mymac[4] << 8) + (mymac[3] << 16);
        int code = macMid + (macHigh << 16);
        // Each of the ten key bytes is XORed into the top byte of code and then clocked through
        // eight shift steps, most significant bit first; cryptonew must hold at least ten values.
        for (int i = 0; i < 10; i++) {
            code = (cryptonew[i] << 24) ^ code;
            System.out.println(code);
            for (int u = 8; u > 0; u--) {
                // 0x80000000 is Integer.MIN_VALUE, so the masked value is negative exactly when
                // bit 31 of code is set.
                if ((0x80000000 & code) < 0) {
                    code = (code << 1) ^ takePoly;
                } else {
                    code = code << 1;
                }
                System.out.println("\n\n");
            }
        }
        System.out.println(code);
        int FinalNo = code ^ 0;

        // FinalNo is split into four bytes, most significant first.
        char mByte0 = (char) (FinalNo >> 24 & 0xFF);
        char mByte1 = (char) (FinalNo >> 16 & 0xFF);
        char mByte2 = (char) (FinalNo >> 8 & 0xFF);
        char mByte3 = (char) (FinalNo & 0xFF);
        String mystringconv=String.format("",(int)mByte0);
        mystringconv+=String.format("",(int)mByte1);
        mystringconv+=String.format("",(int)mByte2);
        mystringconv+=String.format("",(int)mByte3);


        return mystringconv;
    }
    /**
     * Runs readData off the UI thread; started by the reload item and by the OK button of the
     * settings-saved dialog.
     */
    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            readData();
        }
    }

    /**
     * Carries one setting frame to writePrperty off the UI thread; started by save and by
     * WriteValue for each following setting.
     */
    private class WriteThread extends Thread {

        byte[] mB = null;
        WriteThread(byte[] buffer) {
            mB = buffer;
        }

        @Override
        public void run() {
            super.run();
            writePrperty(mB);
        }
    }

    /**
     * Carries each factory reset frame to writeFactory off the UI thread.
     */
    private class FactoryThread extends Thread {

        byte[] mB = null;
        FactoryThread(byte[] buffer) {
            mB = buffer;
        }

        @Override
        public void run() {
            super.run();
            writeFactory(mB);
        }
    }

    /**
     * Carries the reset frame to resetDev off the UI thread.
     */
    private class ResetThread extends Thread {

        byte[] mB = null;
        ResetThread(byte[] buffer) {
            mB = buffer;
        }

        @Override
        public void run() {
            super.run();
            resetDev(mB);
        }
    }

    /**
     * Carries the next property request to readPrperty; started by each read chain step after it
     * has added the next key to commands.
     */
    private class ReadPropertyThread extends Thread {

        byte[] mB = null;
        ReadPropertyThread(byte[] buffer) {
            mB = buffer;
        }

        @Override
        public void run() {
            super.run();
            readPrperty(mB);
        }
    }


    /**
     * Static socket set by the DataTransfer constructor and used inside its run.
     */
    private static BluetoothSocket mMainSocket;

    /**
     * Prepares the link off the UI thread: connects if needed, fetches both streams, then starts
     * the read chain.
     */
    private class DataTransfer extends Thread {
        public DataTransfer(BluetoothSocket socket) {
            mMainSocket = socket;
        }

        @Override
        public void run() {
            super.run();
            // Connect errors are ignored here, so the run continues to the stream calls either
            // way.
            if (!mMainSocket.isConnected()) {
                try {
                    mMainSocket.connect();
                } catch (Exception connException) {
                }
            } else {
                Log.w("Socket is ", "Connetced");
            }

            InputStream tempInStream = null;
            try {
                tempInStream = mMainSocket.getInputStream();
            } catch (IOException ex) {
                Log.e("Failed inputS", ex.toString());
            }

            OutputStream tempOutStream = null;
            try {
                tempOutStream = mMainSocket.getOutputStream();
            } catch (IOException ex) {
                Log.e("Failed outputS", ex.toString());
            }

            // Streams are published before readData, which writes to mOutputStram immediately; a
            // failed fetch leaves the field null.
            mInputStream = tempInStream;
            mOutputStram = tempOutStream;
            readData();

        }

    }
    /**
     * First step of the read chain: reads the name reply, drops the 5-byte header and the final
     * checksum byte, un-swaps the character pairs and shows the name, then starts the vendor
     * request.
     */
    class ReadName extends AsyncTask<String,String,String>{
        String finalnamee=null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            try {
                // One read call; the whole reply must arrive in this single read of at most 40
                // bytes.
                int replyLength=mInputStream.read(receieve);
                Log.e("","1");
                namelist.clear();

                name_array_raw=receieve;
                // ISO-8859-1 maps each byte to one char and back, so replyBytes matches the buffer
                // byte for byte.
                String replyText=new String(receieve,0,replyLength,"ISO-8859-1");
                byte[] replyBytes=replyText.getBytes("ISO-8859-1");
                StringBuilder stringBuilder=new StringBuilder();
                // Indices 5 to replyLength - 2 are the name payload; index replyLength - 1 is the
                // checksum and is skipped.
                for(int i=5;i<replyLength-1;i++){
                    System.out.println(replyBytes[i]);
                    stringBuilder.append((char) (replyBytes[i]&0xff));
                    System.out.println((char) replyBytes[i]);
                }

                String target=stringBuilder.toString();
                int targetLen = stringBuilder.toString().length();
                for(int i=0;i<targetLen;i++){
                    namelist.add(' ');
                }
                System.out.println("------------");
                // Each pair of characters arrives swapped
                for(int i=0;i<namelist.size();i++){
                    char dataMeaningful=target.charAt(i);
                    if(i%2==0){

                        // A printable character is moved to its partner slot; a control character
                        // is left out and the space placeholder stays there. An odd-length payload
                        // whose last character is printable makes set(i + 1) go past the end and
                        // throw, which the catch turns into operationfailed.
                        if(Character.isDigit(dataMeaningful)||Character.isLetter(dataMeaningful)||dataMeaningful==' '||Character.getType(dataMeaningful)!=Character.CONTROL) {
                            namelist.set(i + 1, dataMeaningful);
                        }
                        else {
                            System.out.println(Character.getType(dataMeaningful));
                        }
                    }
                    else {
                        if(Character.isDigit(dataMeaningful)||Character.isLetter(dataMeaningful)||dataMeaningful==' '||Character.getType(dataMeaningful)!=Character.CONTROL) {
                            namelist.set(i-1,dataMeaningful);
                        }
                        else {
                            System.out.println(Character.getType(dataMeaningful));
                        }
                    }
                }
                // Drops one trailing space, such as the placeholder left by a 0 padding byte:
                // payload "BA", 0, "C" gives "ABC " and then "ABC". More than one trailing space
                // is kept.
                if(namelist.get(namelist.size()-1).equals(' ')){
                    namelist.remove(namelist.size()-1);
                }
                char[] finalabyte=new char[namelist.size()];

                for(int i=0;i<namelist.size();i++){
                    finalabyte[i]=namelist.get(i);
                }
                finalnamee=new String(finalabyte);
                Log.e("Final name",finalnamee);
            }
            catch (Exception e){
                // Any read or decode error cancels the task and shows the failure dialog;
                // onPostExecute does not run for a cancelled AsyncTask, so the chain stops.
                cancel(false);
                operationfailed();
                return null;
            }
            return finalnamee;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // name_got becomes the baseline the save path compares the name field against.
            name_got=s;
            Log.e("Printing name","finished-----");
            device_name.setText(s);
            // The next key is added before the request starts, because ReadProperty stores its
            // reply under the last key in commands.
            commands.add("vendor");
            byte[] buffer={};
            ReadPropertyThread readPropertyThread=new ReadPropertyThread(buffer);
            readPropertyThread.start();

        }
    }
    EditText device_name;
    Button updatebtn;
    byte[] visibility_value;
    CheckBox discovery_check;
    TextView discovery_title,upgradetitle,freischalttitle,led_text;
    TextView vendorvalue,productvalue,version_value,devicetype_value,btaddr_value;
    CheckBox autoconnectcheck,sspcheck;
    SeekBar ledvalue;
    ImageButton plusbtn,minusbtn;
    EditText upgradepin;
    /**
     * Sets up the views in a read-only state, shows the reading progress dialog and starts
     * DataTransfer on the socket ConnectService already holds; everything else is filled in by the
     * read chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        updatebtn=(Button)findViewById(R.id.update_btn);
        // Update is allowed only when the entered code, read as hex, equals the code Build_Code
        // derives from the address and key bytes read earlier.
        updatebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String entered_update_Code=upgradepin.getText().toString();
                if(!entered_update_Code.equals("")){

                    int decoded_update_code=-1;
                    int entered_decoded_code=-1;
                    try {
                        // Long.parseLong followed by an int cast accepts eight-digit hex codes
                        // above Integer.MAX_VALUE, which become negative ints. A parse failure of
                        // the derived code, or a null key array before the read chain finishes,
                        // leaves the derived value at -1.
                        decoded_update_code = (int) Long.parseLong(Build_Code(address_array, crypto_array_int), 16);
                        entered_decoded_code = (int) Long.parseLong(entered_update_Code, 16);
                    }
                    catch (Exception e){
                        decoded_update_code=-1;
                    }
                    // -1 marks a failed parse, so it is rejected along with a mismatch.
                    if(decoded_update_code!=-1&&entered_decoded_code!=-1&&decoded_update_code==entered_decoded_code){
                        Update();
                    }
                    else {
                        Toast.makeText(Config_Act.this,getResources().getString(R.string.update_failed),Toast.LENGTH_LONG).show();

                    }

                }
            }
        });


        ledvalue=findViewById(R.id.ledvalue);
        // Consuming every touch stops the seekbar from being dragged; only the plus and minus
        // buttons change the level.
        ledvalue.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return  true;
            }
        });
        plusbtn=findViewById(R.id.plusbtn);
        minusbtn=findViewById(R.id.minusbtn);
        plusbtn.setOnClickListener(this);
        minusbtn.setOnClickListener(this);

        device_name=findViewById(R.id.devicenamevalue);
        upgradepin=(EditText)findViewById(R.id.upgradecodevalue);
        devicepin=findViewById(R.id.pinvalue);
        // The PIN field stays locked until the supported features step decides whether it may be
        // edited.
        devicepin.setEnabled(false);
        devicepin.setFocusable(false);
        devicepin.setClickable(false);
        devicepin.setFocusableInTouchMode(false);

        setfocus(false);
        discovery_title=findViewById(R.id.discoverable_title);
        upgradetitle=findViewById(R.id.upgradetitle);
        freischalttitle=findViewById(R.id.freischalttitle);
        led_text=findViewById(R.id.led_text);
        vendorvalue=findViewById(R.id.vendorvalue);
        productvalue=findViewById(R.id.product_id);
        btaddr_value=findViewById(R.id.bluetoothaddr);
        // The shown address comes from the connected device in ConnectService, not from the bta
        // reply.
        btaddr_value.setText(ConnectService.mDevice.getAddress());
        version_value=findViewById(R.id.versionvalue);
        devicetype_value=findViewById(R.id.devtypevalue);
        autoconnectcheck=findViewById(R.id.autoconnectcheck);
        sspcheck=findViewById(R.id.sppcheck);
        discovery_check=findViewById(R.id.discovery_check);
        sspcheck.setEnabled(false);
        sspcheck.setClickable(false);
        configprogress=findViewById(R.id.configprogress);
        configprogress.setVisibility(View.GONE);

        // This reading progress dialog stays until the final read step or a failure dismisses it.
        String message=getResources().getString(R.string.reading_data);
        progressDialogCustom=new ProgressDialogCustom(this,message);
        progressDialog=progressDialogCustom.createDialog();
        progressDialog.show();

        deviceclass_spinner=findViewById(R.id.deviceclass);
        spinnerAdapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,deviceclass_array);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceclass_spinner.setAdapter(spinnerAdapter);
        // The spinner is disabled; only the class read step sets its selection.
        deviceclass_spinner.setEnabled(false);
        commands.clear();

        // Streams and the read chain become available only after this thread has run.
        dataTransfer=new DataTransfer(ConnectService.mSocket);
        dataTransfer.start();


    }

    ArrayAdapter<String> spinnerAdapter;
    byte[] cryptoarray;

    /**
     * Reads one property reply, stores it as lower-case hex text and as a buffer reference under
     * the last key in commands, and in onPostExecute decodes that value and requests the next
     * property.
     */
    class ReadProperty extends AsyncTask<String,String,String>{
        String property="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            try {
                int replyLength=mInputStream.read(receieve);
                // A reply shorter than 7 bytes counts as a failure and goes through the catch to
                // operationfailed.
                if(replyLength<7) throw new IOException("No data in the reply");
                Log.e("","1");
                namelist.clear();

                String replyText=new String(receieve,0,replyLength,"ISO-8859-1");
                byte[] replyBytes=replyText.getBytes("ISO-8859-1");
                // Each payload byte becomes two hex digits: 0x05 gives "5", padded to "05", and
                // -103 gives "ffffff99", cut to "99". property grows by two characters per byte.
                for(int i=5;i<replyLength-1;i++){
                    String c;
                    String hexString=String.valueOf(Integer.toHexString(replyBytes[i]));
                    if(hexString.length()<2){
                        c="0"+hexString;
                    }
                    else {
                        c=String.valueOf(Integer.toHexString(replyBytes[i]));
                    }
                    if(c.length()>2){
                        c=c.substring(c.length()-2);
                    }
                    property+=c;

                    // The last requested property decides where the response is stored
                    String currentCommand=commands.get(commands.size()-1);
                    // The switch runs once per byte, so each field ends with the full hex text
                    // after the last iteration.
                    switch (currentCommand){

                        case "vendor":
                            vendor_value=property;
                            break;
                        case "product":
                            product_value=property;
                            break;
                        case "version":
                            version_val=property;
                            break;
                        case "bta":
                            autoconnect_val=property;
                            // The _array fields reference the shared buffer itself, so each is
                            // decoded in the very next onPostExecute branch before another read
                            // overwrites it.
                            bta_array=receieve;
                            break;
                        case "btpin":
                            pin_array=receieve;
                            btpin_val=property;
                            break;
                        case "class":
                            class_of_dev_array=receieve;
                            devclass_val=property;
                            break;
                        case "key":
                            cryptoarray_temp=receieve;
                            break;
                        case "visibility":
                            visibility_value=receieve;
                            break;
                        case "devtype":
                            dev_type_array=receieve;
                            break;
                        case "extra":
                            System.out.println(replyBytes[i]);
                            extra_val=property;
                            extra_val_array=receieve;
                            break;
                        case "features":
                            feature_array=receieve;
                            features_val=property;
                            break;
                        case "supportedFeatures":
                            supported_features_array=receieve;
                            suppotedfeature_val=property;
                            break;
                    }

                }
            }
            catch (Exception e){
                cancel(false);
                operationfailed();
                return null;
            }
            return null;
        }

        /**
         * Each branch finds the first key not yet in commands, decodes the reply of the previous
         * key, adds the next key and starts its request; the final else runs after the
         * supportedFeatures reply and ends the chain.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Reached after the vendor reply.
            if (!commands.contains("product")) {
                vendorvalue.setText(""+vendor_value);
                commands.add("product");
                byte[] buffer={};
                ReadPropertyThread readPropertyThread=new ReadPropertyThread(buffer);
                readPropertyThread.start();
            }
            else if (!commands.contains("version")) {
                productvalue.setText(""+product_value);
                commands.add("version");
                byte[] buffer={};
                ReadPropertyThread readPropertyThread=new ReadPropertyThread(buffer);
                readPropertyThread.start();
            }
            else if (!commands.contains("bta")) {
                // Handles the version reply; bta is added before the checks so it is the key for
                // the next request.
                commands.add("bta");
                String versionHex=HexToString(version_val);
                versionHex=versionHex.replaceAll("\\.","");
                // The version text needs at least six characters after the dots are removed.
                // Example: "AB0.4.01" becomes "AB0401", the shown text is "B0401" and the number
                // parsed from "0401" is 401.
                versionHex=versionHex.substring(1,6);

                int versionInt=0;
                try {
                    versionInt = Integer.parseInt(versionHex.substring(1));
                }catch (Exception e){

                }
                // A zero or unparsable number leaves the screen with a failure toast and stops the
                // chain.
                if(versionInt==0){
                    onBackPressed();
                    try{
                        Toast.makeText(Config_Act.this,getResources().getString(R.string.operation_failed),Toast.LENGTH_LONG).show();
                    }catch (Exception e){
                        Log.e("Error","occured");
                    }
                    return;
                }
                Log.e("The Version Int is ",""+versionInt);
                // Below 405 the discovery option is hidden and only 401 marks the old version; 405
                // and above shows the option.
                if(versionInt<405) {
                    if(versionInt==401){
                        isversion_old=true;
                    }
                    else{
                        isversion_old=false;
                    }
                    showDiscoveryMenu(false);
                }
                else{
                    isversion_old=false;
                    showDiscoveryMenu(true);
                }
                version_value.setText(versionHex);

                byte[] buffer={};
                ReadPropertyThread readPropertyThread=new ReadPropertyThread(buffer);
                readPropertyThread.start();
            }
            else if (!commands.contains("btpin")){
                System.out.println("------------------------------");
                // Reply bytes 6, 7, 8, 10, 11 and 12 (9 is skipped) are read as unsigned values
                // through two-digit hex and reordered: 11, 12 and 10 go to address_array 0 to 2,
                // and 6, 7 and 8 go to 3 to 5, the order Build_Code uses.
                for(int i=0;i<bta_array.length;i++){
                    if(i>=6){
                        if(i<=12){
                            if(i!=9) {
                                String c = Integer.toHexString(bta_array[i]);
                                if (c.length() > 2) {
                                    c = c.substring(c.length() - 2);
                                }
                                if (c.length() < 2) {
                                    c = "0" + c;

                                }

                                System.out.println(c);
                                if (i == 11) {
                                    address_array[0] = (int) Long.parseLong(c, 16);
                                }
                                else if (i == 12) {
                                    address_array[1] = (int) Long.parseLong(c, 16);
                                }
                                else if (i == 10) {
                                    address_array[2] = (int) Long.parseLong(c, 16);
                                }
                                else if (i == 6) {
                                    address_array[3] = (int) Long.parseLong(c, 16);
                                }
                                else if (i == 7) {
                                    address_array[4] = (int) Long.parseLong(c, 16);
                                }
                                else {
                                    address_array[5] = (int) Long.parseLong(c, 16);
                                }

                            }

                        }

                    }
                }
                System.out.println("------------------------------");
                for(int i:address_array){
                }
                System.out.println("------------------------------");
                commands.add("btpin");
                byte[] buffer={};
                ReadPropertyThread readPropertyThread=new ReadPropertyThread(buffer);
                readPropertyThread.start();
            }
            else if (!commands.contains("class")){
                Log.e("Printing PIn","Array");
                for(byte pinByte:pin_array){
                    System.out.println(pinByte);
                }

                Log.e("Printing PIn","Finish");
                StringBuilder stringBuilder=new StringBuilder();
                for(int hx=0;hx<pin_array.length;hx++) {
                    if(hx>=5&&hx<12) {
                        if (hx % 2 != 0) {
                            stringBuilder.append(Integer.toString(pin_array[hx]));
                        }
                    }

                }
                // The PIN reply stores each character after a zero, as the PIN write does; the odd
                // positions hold the PIN, so 0,'1',0,'2',0,'3',0,'4' gives "1234".
                char[] charArray=HexToString(btpin_val).toCharArray();
                char[] pinarray=new char[charArray.length/2];
                int count=0;
                for(int hx=0;hx<charArray.length;hx++){
                    if(hx%2!=0){
                        pinarray[count]=charArray[hx];
                        count++;

                    }
                }
                // device_pin becomes the baseline the save path compares the PIN field against.
                device_pin=new String(pinarray);
                Log.e("BT PIN",device_pin);
                devicepin.setText(device_pin);
                commands.add("class");
                byte[] buffer={};
                ReadPropertyThread readPropertyThread=new ReadPropertyThread(buffer);
                readPropertyThread.start();
            }
            else if (!commands.contains("extra")){
                commands.add("extra");
                for(byte classByte:class_of_dev_array){
                }
                Log.e("Printing","class of dev finished -----");
                // Handles the class reply by matching devclass_val against known values; with no
                // match the spinner keeps its current position.
                if(devclass_val.equals("")||devclass_val.equals("")){
                    deviceclass_spinner.setSelection(0);
                }
                else if(devclass_val.equals("")||devclass_val.equals("")){
                    deviceclass_spinner.setSelection(1);

                }
                else if(devclass_val.equals("")||devclass_val.equals("")){
                    deviceclass_spinner.setSelection(2);

                }
                else if(devclass_val.equals("")||devclass_val.equals("")){
                    deviceclass_spinner.setSelection(3);

                }
                else if(devclass_val.equals("")||devclass_val.equals("")){
                    deviceclass_spinner.setSelection(4);

                }
                else if(devclass_val.equals("")||devclass_val.equals("")){
                    deviceclass_spinner.setSelection(5);

                }
                // Recording the shown position means save writes the class only after the user
                // picks another one.
                class_of_dev=deviceclass_spinner.getSelectedItemPosition();
                byte[] buffer={};
                ReadPropertyThread readPropertyThread=new ReadPropertyThread(buffer);
                readPropertyThread.start();
            }
            else if (!commands.contains("features")){
                commands.add("features");
                String p1=null;
                String p2=null;
                Log.e("Extra valueee",extra_val);
                // Reply bytes 11 and 12 become two hex digits each, and together they set dev_type
                // and whether the upgrade controls are shown.
                if(extra_val_array.length>12){
                    Log.e("Block extra val","running");
                    byte str_val=extra_val_array[11];
                    byte str_val_2=extra_val_array[12];
                    p1=Integer.toHexString(str_val);
                    p2=Integer.toHexString(str_val_2);

                }
                else {
                    Log.e("length of extra",""+extra_val_array.length);
                }

                // extra_val characters 10 and 11 are payload byte 5, reply index 10, parsed as a
                // decimal number. Example: "04" gives level 7 - 4 = 3, progress 30, the inverse of
                // the brightness write.
                if(extra_val.length()>=12) {
                    String dimming = extra_val.substring(10, 12);
                    int ledint=7-Integer.parseInt(dimming);
                    ledvalue.setProgress((ledint)*10);
                    brightness_got=(ledint)*10;
                    led_text.setText(String.valueOf(ledint));
                    Log.e("Led Level",""+dimming);
                }


                if(extra_val.length()>=12) {
                    extra_val.substring(12,extra_val.length());
                    if(p1!=null&&p2!=null) {
                        if (p1.length() > 2) {
                            p1 = p1.substring(p1.length() - 2);
                        }
                        if (p1.length() < 2) {
                            p1 = "0" + p1;
                        }
                        if (p2.length() > 2) {
                            p2 = p2.substring(p2.length() - 2);
                        }
                        if (p2.length() < 2) {
                            p2 = "0" + p2;
                        }
                        Log.e("Version Byte", p1 + p2);
                        String f = p1 + p2;
                        // 00 00 sets dev_type and hides the upgrade controls through
                        // deviceIsPlus(true); an unmatched value shows them.
                        if (f.equals("0000")) {
                            Log.e("dev is ", "");
                            deviceIsPlus(true);
                            devicetype_value.setText("");
                            dev_type = "";
                        } else if (f.equals("")) {
                            Log.e("dev is ", "");
                            deviceIsPlus(true);
                            devicetype_value.setText("");
                            dev_type = "";
                        } else {
                            dev_type = "";
                            deviceIsPlus(false);
                            devicetype_value.setText("");
                            Log.e("dev is ", "");
                        }

                    }
                }
                byte[] buffer={};
                ReadPropertyThread readPropertyThread=new ReadPropertyThread(buffer);
                readPropertyThread.start();
            }
            else if (!commands.contains("key")){
                commands.add("key");
                // Handles the features reply: the twelve bytes at reply indices 5 to 16 are kept
                // for the auto-connect write, and the array size is the reply length byte minus 3,
                // which must be at least 12.
                word1_discovery_array_limited=new byte[feature_array[1]-3];
                int counter_word=0;
                for(int i= 0;i<feature_array.length;i++){
                    String hex=Integer.toHexString(feature_array[i]);
                    if(hex.length()>2){
                        hex=hex.substring(hex.length()-2);
                    }
                    if(hex.length()<2){
                        hex="0"+hex;
                    }
                    if(i>=5) {
                        if (i < 17) {

                            word1_discovery_array_limited[counter_word] = feature_array[i];
                            counter_word++;
                            // Bit 2 of this byte holds the auto-connect flag
                            if (i == 7) {
                                // charAt(2) of the MSB-first string is the 0x20 bit.
                                // auto_connect_got records the current state and auto_connect_set
                                // the same byte with that bit flipped, ready for a save. Example:
                                // 0x25 is 00100101, so the box is checked and auto_connect_set
                                // becomes 00000101 = 5.
                                String mbinary = getBinaryFromHex(hex);
                                auto_connect_binary = mbinary;
                                if (mbinary.charAt(2) == '0') {
                                    autoconnectcheck.setChecked(false);
                                    auto_connect_got = false;
                                    Log.e("Autoconnect ", "is off = " + mbinary + " = " + feature_array[i]);
                                    String binary_autoconnect = mbinary.substring(0, 2) + "1" + mbinary.substring(3);
                                    byte mbyte = (byte) Integer.parseInt(binary_autoconnect, 2);
                                    auto_connect_set = mbyte;
                                    Log.e("Changed Auto is ", "" + binary_autoconnect + " = " + mbyte);
                                } else {
                                    auto_connect_got = true;
                                    autoconnectcheck.setChecked(true);
                                    Log.e("Autoconnect  ", "" + mbinary + " = " + feature_array[i]);
                                    String binary_autoconnect = mbinary.substring(0, 2) + "0" + mbinary.substring(3);
                                    byte mbyte = (byte) Integer.parseInt(binary_autoconnect, 2);
                                    auto_connect_set = mbyte;
                                    Log.e("Changed Auto is ", "" + binary_autoconnect + " = " + mbyte);

                                }
                            }
                        }
                    }

                }
                byte[] buffer={};
                ReadPropertyThread readPropertyThread=new ReadPropertyThread(buffer);
                readPropertyThread.start();

            }
            else if (!commands.contains("visibility")){
                commands.add("visibility");
                // Handles the key reply: buffer indices 6, 8, ..., 24 are scanned and the nonzero
                // ones are packed into cryptoarray in order, so zero bytes are dropped and any
                // unused slots stay 0.
                cryptoarray=new byte[10];
                int count=0;
                for(int i=0;i<20;i++){
                    byte data=0;
                    if((i+5)%2==0){
                        data=cryptoarray_temp[i+5];
                        Log.e("Index is",""+(i+5));
                    }
                    else {
                        data=0;
                    }
                    if(data!=0){
                        cryptoarray[count]=data;
                        count++;
                    }
                }

                // The same two-digit hex round trip as elsewhere, giving unsigned values 0 to 255
                // for Build_Code.
                crypto_array_int=new int[cryptoarray.length];
                for(int i=0;i<cryptoarray.length;i++){
                    String h=Integer.toHexString(cryptoarray[i]);
                    if(h.length()>2){
                        h=h.substring(h.length()-2,h.length());
                    }
                    if(h.length()<2){
                        h="0"+h;
                    }
                    crypto_array_int[i]=(int) Long.parseLong(h, 16);
                }

                byte[] buffer={};
                ReadPropertyThread readPropertyThread=new ReadPropertyThread(buffer);
                readPropertyThread.start();

            }
            else if (!commands.contains("devtype")){
                commands.add("devtype");
                Log.e("printing","timeout");

                // Handles the visibility reply: bytes 5 to length - 2 are copied into
                // time_out_array for the discovery write, and reply indices 13 and 14 set the
                // discovery checkbox, which is checked only for 00 00.
                time_out_array=new byte[visibility_value.length-6];
                String first_hex=null;

                for(int i= 0;i<visibility_value.length;i++){
                    if(i>=5){
                        if(i<visibility_value.length-1) {
                            time_out_array[i - 5] = (visibility_value[i]);
                            System.out.println("Data Added = "+(visibility_value[i]));
                            if (i== 13) {
                                first_hex=Integer.toHexString(visibility_value[i]);
                                if(first_hex.length()>2){
                                    first_hex=first_hex.substring(first_hex.length()-2);
                                }
                                if(first_hex.length()<2){
                                    first_hex="0"+first_hex;
                                }

                            }
                            else if(i==14){
                                String b=Integer.toHexString(visibility_value[i]);
                                if(b.length()>2){
                                    b=b.substring(b.length()-2);
                                }
                                if(b.length()<2){
                                    b="0"+b;
                                }
                                Log.e("The visibily is",first_hex+b);
                                if((first_hex+b).equals("0000")){
                                    discovery_check.setChecked(true);
                                    discovery_enabled=true;
                                }
                                else {
                                    discovery_check.setChecked(false);
                                    discovery_enabled=false;
                                }
                            }
                        }
                    }

                    String hex=Integer.toHexString(visibility_value[i]);
                    if(hex.length()>2){
                        hex=hex.substring(hex.length()-2);
                    }

                }
                System.out.println("------------");

                byte[] buffer={};
                ReadPropertyThread readPropertyThread=new ReadPropertyThread(buffer);
                readPropertyThread.start();

            }
            else if (!commands.contains("supportedFeatures")){
                commands.add("supportedFeatures");

                byte[] buffer={};
                ReadPropertyThread readPropertyThread=new ReadPropertyThread(buffer);
                readPropertyThread.start();

            }
            else {

                    Log.e("Print supported","featurres array");
                    Log.e("Supported feature",suppotedfeature_val);

                    // Handles the supported features reply; featureLength from index 1 is the
                    // number of payload bytes copied from index 2.
                    byte featureLength=supported_features_array[1];
                    byte[] new_array=new byte[featureLength];
                    for (byte featureByte:supported_features_array){
                        System.out.println(featureByte);
                    }
                    for(int i=0;i<featureLength;i++){
                        new_array[i]=supported_features_array[i+2];
                    }

                    // The last payload byte decides the SSP checkbox; when it is 89 the PIN stays
                    // locked, otherwise the PIN field becomes editable.
                    if(new_array[featureLength-1]==89){
                        issppOn=true;
                        Log.e("","");
                        sspcheck.setChecked(true);
                        devicepin.setEnabled(false);
                        devicepin.setFocusable(false);
                        devicepin.setClickable(false);
                        devicepin.setFocusableInTouchMode(false);
                    }
                    else {
                        issppOn=false;
                        Log.e("","OFF");
                        sspcheck.setChecked(false);
                        devicepin.setEnabled(true);
                        devicepin.setFocusable(true);
                        devicepin.setClickable(true);
                        devicepin.setFocusableInTouchMode(true);
                    }
                    Log.e("Print supported","EXTRACT featurres array");
                    for(int t=0;t<featureLength;t++){
                        System.out.println(new_array[t]);
                    }


                    // After a re-read started from the settings-saved or update dialog, asks for a
                    // device reset or, for version 401, a restart.
                    if(readDailogshown) {
                        if(!isversion_old) {
                            readDailogshown = false;
                            Dialog dialog = createResetDailog();
                            dialog.show();
                        }
                        else {
                            readDailogshown=false;
                            Dialog dialog=createRestartDailog();
                            dialog.show();
                        }
                    }
                    // Last step of the chain: removes the progress dialog and allows editing of
                    // the name and the upgrade code.
                    progressDialog.dismiss();
                    configprogress.setVisibility(View.GONE);
                    setfocus(true);

            }
        }
    }
   /**
    * Static baselines from the key and visibility steps; save sends auto-connect or discovery only
    * when the checkbox differs from them.
    */
   static boolean auto_connect_got;
    static boolean discovery_enabled;
    EditText devicepin;
    Spinner deviceclass_spinner;
    /**
     * dev_type is set by the features step and picks the trailing brightness bytes and the factory
     * default name; name_got is the name baseline.
     */
    static String dev_type,name_got;
    String device_pin;
    /**
     * Byte sent for auto-connect on save, precomputed at read time as the read value with the 0x20
     * bit flipped; it is recomputed only by the next read chain, which the settings-saved dialog
     * starts.
     */
    byte auto_connect_set=0;
    byte discovery_set=0;

    /**
     * Reads the acknowledgement of a setting write and then sends the next changed setting, until
     * nothing differs and the settings-saved dialog is shown.
     */
    class WriteValue extends AsyncTask<String,String,String>{

        @Override
        protected String doInBackground(String... strings) {

            try {
                // The reply is only printed; its content does not decide whether the chain
                // continues.
                int replyLength = mInputStream.read(receieve);
                Log.e("", "1");
                namelist.clear();
                String replyText = new String(receieve, 0, replyLength);
                byte[] replyBytes = replyText.getBytes("UTF-8");
                for (int i = 0; i <=replyLength; i++) {
                    String c;
                    String hexString = String.valueOf(Integer.toHexString(replyBytes[i]));
                    if (hexString.length() < 2) {
                        c = "0" + hexString;
                    } else {
                        c = String.valueOf(Integer.toHexString(replyBytes[i]));
                    }
                    System.out.println(c);
                }
            } catch (Exception e) {
                // A read error is ignored: the task is not cancelled, so onPostExecute still runs
                // and continues with the next setting.
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Writes the next changed setting, one per response
            String new_device_name=device_name.getText().toString();
            if(!new_device_name.equals("")&&!new_device_name.equals(name_got)){
                // The baseline is updated first, so this branch is skipped after the next reply.
                name_got=new_device_name;

                int[] name_array=createArray(new_device_name);
                byte[] converted_array=new byte[name_array.length];

                for(int i=0;i<name_array.length;i++){
                    System.out.println(name_array[i]);
                    converted_array[i]=(byte) name_array[i];
                }
                WriteThread writeThread=new WriteThread(converted_array);
                writeThread.start();
            }
            else if(brightness_got!=ledvalue.getProgress()){
                // Unlike the save path, no new progress dialog is made here; the current one is
                // dismissed in the final branch.
                brightness_got=ledvalue.getProgress();

                int plus_byte=0;
                int plus_byte2=0;
                if(dev_type.equals("")){
                    plus_byte=0;
                    plus_byte2=0;
                }
                else if(dev_type.equals("")){
                    plus_byte=-1;
                    plus_byte2=0;
                }
                else {
                    plus_byte=0;
                    plus_byte2=-1;
                }
                int[] led_array={0x24,0x0b,0x57,0x02,0xb1,0x00,0x02,0x00,0x00,0x00,7-(ledvalue.getProgress()/10),plus_byte,plus_byte2};

                int xor_extra=calculateXorOfArray(led_array);

                byte[] converted_array=new byte[14];

                for(int i=0;i<14;i++){
                    if(i==13){
                        System.out.println(xor_extra);
                        converted_array[i]=(byte) xor_extra;
                    }
                    else{
                        System.out.println(led_array[i]);
                        converted_array[i]=(byte) led_array[i];
                    }
                }
                WriteThread writeThread=new WriteThread(converted_array);
                writeThread.start();


            }
            else if(class_of_dev!=deviceclass_spinner.getSelectedItemPosition()){
                // Same class frames as the save path.
                class_of_dev=deviceclass_spinner.getSelectedItemPosition();

                int[] data_array_to_write;
                switch (deviceclass_spinner.getSelectedItemPosition()){
                    case 0:
                        data_array_to_write=new int[]{};
                        break;
                    case 1:
                        data_array_to_write=new int[]{};
                        break;
                    case 2:
                        data_array_to_write=new int[]{};
                        break;
                    case 3:
                        data_array_to_write=new int[]{};
                        break;
                    case 4:
                        data_array_to_write=new int[]{};
                        break;
                    case 5:
                        data_array_to_write=new int[]{};
                        break;

                    default:
                        data_array_to_write=new int[]{};
                        break;

                }
                byte[] converted_array=new byte[data_array_to_write.length+1];
                int xor_extra=calculateXorOfArray(data_array_to_write);

                for(int i=0;i<data_array_to_write.length+1;i++){
                    if(i==data_array_to_write.length){
                        System.out.println(xor_extra);
                        converted_array[i]=(byte) xor_extra;
                    }
                    else{
                        System.out.println(data_array_to_write[i]);
                        converted_array[i]=(byte) data_array_to_write[i];
                    }
                }
                WriteThread writeThread=new WriteThread(converted_array);
                writeThread.start();



            }
            else if(auto_connect_got!=autoconnectcheck.isChecked()){
                // Same auto-connect frame as the save path, built from the stored feature bytes
                // and auto_connect_set.
                auto_connect_got=autoconnectcheck.isChecked();

                byte[] new_string=new byte[word1_discovery_array_limited.length+5];

                for(int i=0;i<new_string.length;i++){
                    if(i==0){
                        new_string[i]=0x24;
                    }
                    else  if(i==1){
                        new_string[i]=0x0f;
                    }
                    else  if(i==2){
                        new_string[i]=87;
                    }
                    else  if(i==3){
                        new_string[i]=2;
                    }
                    else  if(i==4){
                        new_string[i]=-103;
                    }
                    else  if(i==7){
                        new_string[i]=auto_connect_set;
                        word1_discovery_array_limited[2]=auto_connect_set;
                    }
                    else {
                        new_string[i]=word1_discovery_array_limited[i-5];
                    }

                }
                Log.e("Xor in  getxor ",(getXor(new_string))+"");

                byte[] new_string_xor=new byte[new_string.length+1];
                byte xor=getXor(new_string);

                for(int i=0;i<new_string_xor.length;i++){
                    if(i==new_string.length){
                        new_string_xor[i]=xor;
                    }
                    else {
                        new_string_xor[i]=new_string[i];
                    }
                }
                for(byte i:new_string_xor){
                    System.out.println(i);
                }

                WriteThread writeThread=new WriteThread(new_string_xor);
                writeThread.start();

            }

            else if(discovery_check.isChecked()!=discovery_enabled){
                // Same discovery frame as the save path.
                discovery_enabled=discovery_check.isChecked();
                byte[] new_string=new byte[time_out_array.length+5];

                for(int i=0;i<new_string.length;i++){
                    if(i==0){
                        new_string[i]=0x24;
                    }
                    else  if(i==1){
                        new_string[i]=0x25;
                    }
                    else  if(i==2){
                        new_string[i]=87;
                    }
                    else  if(i==3){
                        new_string[i]=2;
                    }
                    else  if(i==4){
                        new_string[i]=-112;
                    }
                    else if(i==13){
                        if(discovery_check.isChecked()){
                            new_string[i]=0;
                        }
                        else {
                            new_string[i]=2;
                        }

                    }
                    else if(i==14){
                        if(discovery_check.isChecked()){
                            new_string[i]=0;
                        }
                        else {
                            new_string[i]=88;
                        }

                    }
                    else {
                        new_string[i]=time_out_array[i-5];
                    }

                }

                byte[] new_string_xor=new byte[new_string.length+1];
                byte xor=getXor(new_string);

                for(int i=0;i<new_string_xor.length;i++){
                    if(i==new_string.length){
                        new_string_xor[i]=xor;
                    }
                    else {
                        new_string_xor[i]=new_string[i];
                    }
                }

                WriteThread writeThread=new WriteThread(new_string_xor);
                writeThread.start();



            }
            else if(!devicepin.getText().toString().equals(device_pin)&&devicepin.getText().toString().toCharArray().length>=4){

                // Same interleaved PIN frame as the save path.
                char[] namearray=devicepin.getText().toString().toCharArray();
                if(namearray.length>=4) {
                    Log.e("Device pin", " was changged from " + device_pin + "" + devicepin.getText());
                    device_pin = devicepin.getText().toString();
                    Log.e("Print char", "array");
                    int[] middlearray = new int[devicepin.getText().length() * 2];
                    Log.e("MiddleArray length", "" + middlearray.length);
                    int count = 0;
                    for (int i = 0; i < middlearray.length; i++) {
                        if (i % 2 == 0) {
                            middlearray[i] = 0;
                            continue;
                        } else {
                            try {
                                if(count<namearray.length) {
                                    middlearray[i] = namearray[count];
                                    count++;
                                }
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                    }
                    for (int i : middlearray) {
                        System.out.println(i);
                    }

                    int[] length_2 = {};

                    int[] pin_command = new int[middlearray.length + 5];

                    for (int i = 0; i < pin_command.length; i++) {
                        if (i < 5) {
                            pin_command[i] = length_2[i];
                        } else
                            pin_command[i] = middlearray[i - 5];

                    }
                    int xor_extra = calculateXorOfArray(pin_command);

                    byte[] converted_array = new byte[pin_command.length + 1];

                    for (int i = 0; i < converted_array.length; i++) {
                        if (i == pin_command.length) {
                            System.out.println(xor_extra);
                            converted_array[i] = (byte) xor_extra;
                        } else {
                            System.out.println(pin_command[i]);
                            converted_array[i] = (byte) pin_command[i];
                        }
                    }


                    WriteThread writeThread = new WriteThread(converted_array);
                    writeThread.start();

                }        else {
                    Toast.makeText(Config_Act.this,getResources().getString(R.string.pin_length),Toast.LENGTH_LONG).show();
                }
            }
            else {
                // Nothing differs any more: dismisses the progress dialog and offers the re-read
                // that ends with the reset or restart prompt.
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }

                Dialog dialog=createReadDailog(getResources().getString(R.string.settings_saved_success));
                dialog.show();
            }
        }
    }
    /**
     * Static copy of the visibility payload, filled by the devtype step; the discovery write sends
     * it back with only two bytes replaced.
     */
    static byte[] time_out_array;
    String features_val;
    /**
     * Static reference to the shared buffer holding the supported features reply, decoded in the
     * final read step.
     */
    static byte[] supported_features_array;
    static boolean issppOn=false;
    private DataTransfer dataTransfer;

    /**
     * Reads the update acknowledgement; success is judged in onPostExecute from the value field.
     */
    class Update extends AsyncTask<String,String,String>{
        String value = null;

        @Override
        protected String doInBackground(String... strings) {

            try {
                int replyLength=mInputStream.read(receieve);
                Log.e("","1");
                namelist.clear();
                String replyText=new String(receieve,0,replyLength);
                byte[] replyBytes=replyText.getBytes("UTF-8");
                // value ends as the hex text of the last byte the loop reached; a negative byte
                // gives eight digits and never equals 06.
                for(int i=0;i<=replyLength;i++){
                    String c=String.valueOf(Integer.toHexString(replyBytes[i]));
                    if(c.length()<2){
                        c="0"+c;
                    }
                    value = c;
                    System.out.println(c);

                }
            }
            catch (Exception e){
                return null;
            }
            return value;
        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The progress dialog from Update() is dismissed whatever the outcome.
            if(progressDialog!=null){
                progressDialog.dismiss();
            }
            // Checks the field value, not the result s, so a value set before an exception still
            // counts. On success createReadDailog offers a re-read, which ends with the reset or
            // restart prompt.
            if(value!=null&&value.equals("06")){
                Toast.makeText(Config_Act.this,getResources().getString(R.string.update_success),Toast.LENGTH_LONG).show();
                Dialog dialog=createReadDailog(getResources().getString(R.string.update_success));
                dialog.show();
            }
            else {
                Toast.makeText(Config_Act.this,getResources().getString(R.string.update_failed),Toast.LENGTH_LONG).show();
            }

        }
    }
    /**
     * Reads the reply to each factory reset write; the reply content is only printed, and
     * onPostExecute continues either way.
     */
    class Factory_Reset extends AsyncTask<String,String,String>{

        @Override
        protected String doInBackground(String... strings) {

            try {
                int replyLength=mInputStream.read(receieve);
                Log.e("","1");
                namelist.clear();
                String replyText=new String(receieve,0,replyLength);
                byte[] replyBytes=replyText.getBytes("UTF-8");
                for(int i=0;i<=replyLength;i++){
                    String c=String.valueOf(Integer.toHexString(replyBytes[i]));
                    if(c.length()<2){
                        c="0"+c;
                    }
                    System.out.println(c);

                }
            }
            catch (Exception e){
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Sends the remaining factory reset steps one after another
            if(factoryResetArray.contains("")){
                // Removing the key before sending means each step runs once, in the order
                // makeFactory_Reset queued them.
                factoryResetArray.remove("");

                int plus_byte=0;
                int plus_byte2=0;
                if(dev_type.equals("")){
                    plus_byte=0;
                    plus_byte2=0;
                }
                else if(dev_type.equals("")){
                    plus_byte=-1;
                    plus_byte2=0;
                }
                else {
                    plus_byte=0;
                    plus_byte2=-1;
                }
                int[] disable_auto={
                };

                int xor_extra=calculateXorOfArray(disable_auto);

                // The step frame is copied into fourteen bytes with the checksum in the last one.
                byte[] converted_array=new byte[14];

                for(int i=0;i<14;i++){
                    if(i==13){
                        System.out.println(xor_extra);
                        converted_array[i]=(byte) xor_extra;
                    }
                    else{
                        System.out.println(disable_auto[i]);
                        converted_array[i]=(byte) disable_auto[i];
                    }
                }
                FactoryThread factoryThread=new FactoryThread(converted_array);
                factoryThread.start();
            }
            else if(factoryResetArray.contains("devclass")){
                factoryResetArray.remove("devclass");

                int[] disable_all={
                };

                int xor_extra=calculateXorOfArray(disable_all);

                // Ten bytes: nine frame values and the checksum at index 9.
                byte[] converted_array=new byte[10];

                for(int i=0;i<10;i++){
                    if(i==9){
                        System.out.println(xor_extra);
                        converted_array[i]=(byte) xor_extra;
                    }
                    else{
                        System.out.println(disable_all[i]);
                        converted_array[i]=(byte) disable_all[i];
                    }
                }
                FactoryThread factoryThread=new FactoryThread(converted_array);
                factoryThread.start();

            }
            else if(factoryResetArray.contains("autoc")){
                factoryResetArray.remove("autoc");
                // Sets the 0x20 bit in the byte read by the key step, turning auto-connect on:
                // 00000101 becomes 00100101. auto_connect_binary is set only by the key step, so a
                // factory reset relies on a completed read chain.
                auto_connect_binary = auto_connect_binary.substring(0, 2) + "1" + auto_connect_binary.substring(3);
                byte autoconnect_byte_value=(byte) Integer.parseInt(auto_connect_binary, 2);

                // Same auto-connect frame as a save, but with the forced-on byte; the stored
                // feature bytes are updated too.
                byte[] auto_connect_byte=new byte[word1_discovery_array_limited.length+5];

                for(int i=0;i<auto_connect_byte.length;i++){
                    if(i==0){
                        auto_connect_byte[i]=0x24;
                    }
                    else  if(i==1){
                        auto_connect_byte[i]=0x0f;
                    }

                    else  if(i==2){
                        auto_connect_byte[i]=87;
                    }
                    else  if(i==3){
                        auto_connect_byte[i]=2;
                    }
                    else  if(i==4){
                        auto_connect_byte[i]=-103;
                    }

                    else  if(i==7){
                        auto_connect_byte[i]=autoconnect_byte_value;
                        word1_discovery_array_limited[2]=autoconnect_byte_value;
                    }
                    else {
                        auto_connect_byte[i]=word1_discovery_array_limited[i-5];
                    }

                }
                Log.e("Xor in  getxor ",(getXor(auto_connect_byte))+"");

                byte[] new_string_xor=new byte[auto_connect_byte.length+1];
                byte xor=getXor(auto_connect_byte);

                for(int i=0;i<new_string_xor.length;i++){
                    if(i==auto_connect_byte.length){
                        new_string_xor[i]=xor;
                    }
                    else {
                        new_string_xor[i]=auto_connect_byte[i];
                    }
                }
                for(byte i:new_string_xor){
                    System.out.println(i);
                }


                FactoryThread factoryThread=new FactoryThread(new_string_xor);
                factoryThread.start();
            }
            else {
                // Queue empty: the settings-saved dialog offers the re-read.
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }
                Dialog dialog=createReadDailog(getResources().getString(R.string.settings_saved_success));
                dialog.show();
            }

        }
    }
    /**
     * Static MSB-first bit string of the auto-connect byte from the key step, used by the factory
     * reset to force the flag on.
     */
    static String auto_connect_binary;
    /**
     * Reads the reset acknowledgement; success needs the last reached byte to read 06, after which
     * the user is told to reconnect.
     */
    class Reset extends AsyncTask<String,String,String>{
        String value=null;

        @Override
        protected String doInBackground(String... strings) {

            try {
                int replyLength=mInputStream.read(receieve);
                Log.e("","1");
                namelist.clear();

                String replyText=new String(receieve,0,replyLength);
                byte[] replyBytes=replyText.getBytes("UTF-8");
                for(int i=0;i<=replyLength;i++){
                    String c;
                    String hexString=String.valueOf(Integer.toHexString(replyBytes[i]));
                    if(hexString.length()<2){
                        c="0"+hexString;
                    }
                    else {
                        c=String.valueOf(Integer.toHexString(replyBytes[i]));
                    }
                    value=c;
                    System.out.println(c);

                }
            }
            catch (Exception e){
                return null;
            }
            return value;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(progressDialog!=null){
                progressDialog.dismiss();
            }
            // As in Update, the field value is checked rather than the result s.
            if(value!=null&&value.equals("06")){
                Toast.makeText(Config_Act.this,getResources().getString(R.string.reset_success),Toast.LENGTH_LONG).show();
                Dialog dialog=createReconnect();
                dialog.show();
            }
            else {
                Toast.makeText(Config_Act.this,getResources().getString(R.string.reset_failed),Toast.LENGTH_LONG).show();
            }

        }
    }

}
