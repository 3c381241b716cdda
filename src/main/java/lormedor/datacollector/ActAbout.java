/*
 * Shows a screen whose text view holds the app's name on one line and, below it, the installed
 * version name, which is read from the package manager when the activity is created.
 */
package lormedor.datacollector;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * About screen, opened from the main menu. It shows the app's name and version.
 */
public class ActAbout extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_about);
        setTitle(R.string.action_about);

        // Starts empty, so if the package lookup throws, the screen shows only the name followed
        // by an empty second line.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ((TextView) findViewById(R.id.tvAbout)).setText(getString(R.string.app_name) + "\n" + version);
    }
}
