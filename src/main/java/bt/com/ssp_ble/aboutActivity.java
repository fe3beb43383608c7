/*
 * Puts the application's label and package version name, prefixed with "V", on the about screen.
 * The back handler closes it.
 */
package bt.com.ssp_ble;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class aboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.about_name)).setText(getApplicationInfo().loadLabel(getPackageManager()));
        // Stays empty if the package lookup fails, so the version line then reads only "V".
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.about_version)).setText("V" + version);
    }

    /**
     * Takes a View so it fits the click-handler signature. It ends this screen.
     */
    public void mbackk(View view) {
        finish();
    }
}
