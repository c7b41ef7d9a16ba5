/*
 * Shows one screen whose text view holds the app name and, below it, the build's version name.
 */
package config.bluelino.lintech.com.bluelinoconfig;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and version.
 */
public class Info_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        TextView infoText=findViewById(R.id.info_text);
        // The version name comes from the generated build config, not from string resources.
        infoText.setText(getString(R.string.app_name)+"\n"+BuildConfig.VERSION_NAME);
    }
}
