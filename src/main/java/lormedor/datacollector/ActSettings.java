/*
 * Shows the switches held in the static Settings fields, writes them back and saves them when the
 * screen stops, then asks the main screen to reapply them if it is registered. Backup and Restore
 * first record which action is waiting, then check the storage permission; if it has to be
 * requested, onRequestPermissionsResult later resumes the recorded action. The Restore button is
 * enabled only while a backup file is in the app folder, checked on start and after each backup.
 */
package lormedor.datacollector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.File;

public class ActSettings extends AppCompatActivity {

    CheckBox chb_useExpireDate;
    CheckBox chb_useGroups;
    CheckBox chb_delete_exported;
    CheckBox chb_AmountSum;
    Button btnBackup;
    Button btnRestore;
    /**
     * Lets the permission callback know which button led to the request, since the request itself
     * carries only the fixed code 1.
     */
    enum ActionAfterStoragePermission{actBuckup,actRestore};
    /**
     * Null until Backup or Restore is pressed; the latest press decides what runs after the
     * permission is granted.
     */
    ActionAfterStoragePermission actionAfterStoragePermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settings);
        init();
    }

    private void init(){

        setTitle(R.string.action_settings);
        chb_useExpireDate = findViewById(R.id.chb_useExpireDate);
        chb_useGroups = findViewById(R.id.chb_useGroups);
        chb_delete_exported = findViewById(R.id.chb_delete_exported);
        chb_AmountSum = findViewById(R.id.chb_AmountSum);

        btnBackup=findViewById(R.id.btnBackup);
        btnRestore=findViewById(R.id.btnRestore);

        btnBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the check, because a permission prompt returns at once and the action
                // has to be found again in onRequestPermissionsResult.
                actionAfterStoragePermission=ActionAfterStoragePermission.actBuckup;
                if (check_WRITE_EXTERNAL_STORAGE_permission()){backupData();}
            }
        });

        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionAfterStoragePermission=ActionAfterStoragePermission.actRestore;
                if (check_WRITE_EXTERNAL_STORAGE_permission()){restoreData();}
            }
        });

        // Runs after the buttons are found, since checkBackupFileExist enables or disables
        // btnRestore.
        getSettings();
    }

    private void getSettings(){
        chb_useExpireDate.setChecked(Settings.useExpireDate);
        chb_useGroups.setChecked(Settings.useGroups);
        chb_delete_exported.setChecked(Settings.delete_exported_data);
        chb_AmountSum.setChecked(Settings.collect_quantities);

        checkBackupFileExist();
    }

    /**
     * Copies the checkbox states into the static Settings fields first, so those fields hold the
     * shown values when Settings persists them.
     */
    private void saveSettings(){
        Settings.useExpireDate=chb_useExpireDate.isChecked();
        Settings.useGroups=chb_useGroups.isChecked();
        Settings.delete_exported_data=chb_delete_exported.isChecked();
        Settings.collect_quantities=chb_AmountSum.isChecked();

        Settings settings = new Settings(this);
        settings.saveSettings();

        // Refreshes the main screen only when the static actMain reference is set.
        if (ActMain.actMain!=null){
            ActMain.actMain.init4Settings(true);
        }
    }

    /**
     * Saving here covers leaving the screen by Back or by switching away, because onStop runs in
     * both cases.
     */
    @Override
    protected void onStop() {
        super.onStop();
        saveSettings();
    }

    /**
     * Returns true when writing external storage is already allowed: always below Android M, where
     * the permission is granted at install, and otherwise only if checkSelfPermission says so.
     * When it returns false it has launched the system request, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private boolean check_WRITE_EXTERNAL_STORAGE_permission(){

        boolean granted=false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
                granted=true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }else {
            granted=true;
        }

        return granted;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        // The request code is not compared and only the first result is read, which is enough
        // because a single permission is asked for. A denial or an empty result does nothing, so
        // the button has to be pressed again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (actionAfterStoragePermission==ActionAfterStoragePermission.actBuckup){
                backupData();
            }else if (actionAfterStoragePermission==ActionAfterStoragePermission.actRestore){
                restoreData();
            }
       }
    }

    public void backupData(){
        // Success is reported by a toast, and a false result shows nothing here. Either way the
        // Restore button is rechecked, since a first backup creates the file it depends on.
        if (DBHelper.backupDb(getApplicationContext())){
            Toast.makeText(this,getString(R.string.done),Toast.LENGTH_LONG).show();
        }
        checkBackupFileExist();
    }

    /**
     * Only shows a confirmation; the copy runs when the single OK button is pressed, and
     * dismissing the dialog any other way leaves the data as it is.
     */
    public void restoreData(){
        AlertDialog alertDialog = new AlertDialog.Builder(ActSettings.this).create();
        alertDialog.setTitle(getString(R.string.warning));
        alertDialog.setMessage(getString(R.string.restore_warning));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getText(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (DBHelper.restoreDb(getApplicationContext())){
                            Toast.makeText(ActSettings.this,getString(R.string.data_restored),Toast.LENGTH_LONG).show();
                            if (ActMain.actMain!=null){
                                // Reloads the main screen so it reflects the restored database.
                                ActMain.actMain.refreshData();
                            }
                        }
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Looks for DB_NAME inside Funcs.appDir(), the same folder and name that backupDb writes to
     * and restoreDb reads from.
     */
    private void checkBackupFileExist(){
        File sd = new File(Funcs.appDir());
        File backup = new File(sd, DBHelper.DB_NAME);
        btnRestore.setEnabled(backup.exists());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_exit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saves the switches, as onStop would, then closes this screen, every activity in the
        // task and the process, which ends before onStop can run.
        if (item.getItemId() == R.id.action_exit) {
            saveSettings();
            finish();
            ActivityCompat.finishAffinity(this);
            System.exit(0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
