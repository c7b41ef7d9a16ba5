/*
 * Builds a wait dialog from the progress_dialog layout showing the text given to the constructor.
 * Each createDialog call inflates a new view and returns a new dialog.
 */
package config.bluelino.lintech.com.bluelinoconfig;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ProgressDialogCustom {
    private Context mContext=null;
    private LayoutInflater inflater;
    private String dialogtext=null;
    public ProgressDialogCustom(Context c,String text){
        mContext=c;
        inflater= LayoutInflater.from(c);
        dialogtext=text;
    }

    public Dialog createDialog(){
        AlertDialog.Builder mBuilder=new AlertDialog.Builder(mContext);
        View mView=inflater.inflate(R.layout.progress_dialog,null);
        TextView dialog_text=mView.findViewById(R.id.dialog_text);
        dialog_text.setText(dialogtext);
        mBuilder.setView(mView);
        // With cancel disabled, Back and outside taps leave it open; the caller has to dismiss it,
        // as BondFragment does on failure and in onStop.
        mBuilder.setCancelable(false);
        return mBuilder.create();
    }
}
