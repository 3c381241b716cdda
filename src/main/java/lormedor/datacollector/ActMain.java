/*
 * Main screen of the app: it lists stored products, lets the user add them by scanning or typing a
 * barcode, edit or delete them, and export the list as a CSV file. onCreate wires the views and
 * calls init, which loads the settings, builds the adapter and fills its list through getData from
 * ProductRepo, filtered to the current group when Settings.useGroups is set. An add or edit goes
 * scanBarcode, then ScanActivity, onActivityResult, addBarcode and addEditProduct, which opens the
 * input panel and disables the list. doAction then saves or cancels and closes the panel. Between
 * those two calls the product field holds the entry being edited, and groupName both filters the
 * list and tags saved products and export files.
 */
package lormedor.datacollector;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ActMain extends AppCompatActivity {
    /**
     * Points to the running instance; set in onCreate and set back to null in onDestroy, so it is
     * null whenever no instance is alive.
     */
    static ActMain actMain;
    ProductsAdapter productsAdapter;
    LinearLayout layoutInput;
    LinearLayout layoutGroups;
    EditText edtBarcode;
    EditText edtAmount;
    TextView tvExpireDate;
    TextView tvGroups;
    ImageButton btnAddGroup;
    RecyclerView recyclerView;
    Button btnSaveScan;
    FloatingActionButton fab;
    FloatingActionButton fab2;
    Calendar calExpireDate;
    /**
     * Entry shown in the input panel; addEditProduct sets it, doAction reads and may replace it,
     * then sets it to null when the panel closes, so doAction depends on addEditProduct having run
     * first.
     */
    Product product;
    /**
     * Request codes passed with the permission requests; onRequestPermissionsResult uses them to
     * resume either the scan or the export once access is granted.
     */
    int permissionCodeCamera = 1;
    int permissionCodeStorage = 2;
    /**
     * Current group key, empty while groups are off; it filters getData, is stored on saved
     * products, prefixes the export file name and selects what is deleted after an export.
     */
    String groupName = "";
    /**
     * init4Settings compares this with Settings.useGroups; since it starts false, a first call
     * with groups enabled shows the group bar and picks the current group.
     */
    boolean oldUseGroup=false; // to check whether use group option is changed

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanBarcode();
            }
        });
        fab2 = findViewById(R.id.fab2);
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addBarcode("");
            }
        });
        actMain = this;

        // act must work only in portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        init();
    }

    private void init() {
        ((TextView) findViewById(R.id.tvToday)).setText(new SimpleDateFormat("EEEE , dd MMMM").format(new Date()));
        recyclerView = findViewById(R.id.recyclerView);
        layoutInput = findViewById(R.id.layoutInput);
        layoutGroups=findViewById(R.id.layoutGroups);
        edtBarcode = findViewById(R.id.edtBarcode);
        tvExpireDate = findViewById(R.id.tvExpireDate);
        edtAmount = findViewById(R.id.edtAmount);
        tvGroups=findViewById(R.id.tvGroups);
        btnAddGroup=findViewById(R.id.btnAddGroup);
        btnSaveScan = findViewById(R.id.btnSaveScan);
        // Both panels start hidden; addEditProduct shows the input panel and init4Settings shows
        // the group bar.
        layoutInput.setVisibility(View.GONE);
        layoutGroups.setVisibility(View.GONE);
        edtAmount.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Settings are loaded here, before init4Settings and getData below read the static
        // Settings flags.
        Settings settings=new Settings(this);
        settings.loadSettings();

        // The default expiry is one year after today; doAction never resets it, so a new entry
        // keeps whatever date was last picked or loaded.
        calExpireDate=Calendar.getInstance();
        calExpireDate.add(Calendar.YEAR,1);
        viewExpireDate();

        productsAdapter = new ProductsAdapter(this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(productsAdapter);
        // Called with false so it does not load the list itself; when groups are on it still sets
        // groupName first, so the single getData call below is already filtered.
        init4Settings(false);
        getData();

        // Edit opens the panel with the existing product; its barcode is not empty, so
        // addEditProduct switches to edit mode.
        productsAdapter.setOnClickBtnEditListener(new OnClickBtnEditListener() {
            @Override
            public void onClickBtnEdit(Product p) {
                addEditProduct(p);
            }
        });

        tvExpireDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectDate();
            }
        });

        tvGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The group picker sets the new group and reloads the list straight away.
                Groups groups=new Groups(ActMain.this);
                groups.setOnSelectListener(new Groups.OnSelectListener() {
                    @Override
                    public void onSelect(Group group) {
                        setGroup(group.name,group.caption,true);
                    }
                });
                groups.select();
            }
        });
        btnAddGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addGroup();
            }
        });
    }

    /**
     * Stores the group key and shows the caption; callers pass false when they will load the list
     * themselves, which avoids loading it twice.
     */
    private  void setGroup(String group,String groupCaption,boolean refreshData)
    {
        groupName=group;
        tvGroups.setText(getString(R.string.group)+" : "+groupCaption);
        if(refreshData)
            getData();
    }

    /**
     * Clears and refills the adapter's own list in place, so the adapter keeps the same list
     * object; with groups on only products of groupName are read.
     */
    private void getData()
    {
        productsAdapter.products.clear();
        if(Settings.useGroups)
            new ProductRepo(this).getProducts(productsAdapter.products,groupName);
        else
            new ProductRepo(this).getProducts(productsAdapter.products);
        productsAdapter.notifyDataSetChanged();
    }

    /**
     * Applies the settings to the screen; the group part runs only when useGroups differs from the
     * last snapshot in oldUseGroup, so repeated calls with no change keep the chosen group.
     */
    public void init4Settings(boolean refreshData){
        if (Settings.useExpireDate)
        tvExpireDate.setVisibility(View.VISIBLE);
        else
            tvExpireDate.setVisibility(View.GONE);

        if(oldUseGroup!=Settings.useGroups)
        {
            oldUseGroup=Settings.useGroups;
            if(Settings.useGroups) {
                layoutGroups.setVisibility(View.VISIBLE);
                Groups groups=new Groups(ActMain.this);
                // The group that Groups reports as current becomes the active one.
                setGroup(groups.groupName(),groups.groupCaption(),refreshData);
            }
            else {
                // Without groups every product is listed again.
                layoutGroups.setVisibility(View.GONE);
                groupName = "";
                if (refreshData)
                    getData();
            }
        }
    }

    /**
     * Re-reads the current group from Groups without loading, then loads the list exactly once.
     */
    public void refreshData(){

        if(Settings.useGroups) {
            Groups groups=new Groups(ActMain.this);
            setGroup(groups.groupName(),groups.groupCaption(),false);
        }
        getData();
    }

    @Override
    protected void onDestroy() {
        actMain = null;
        super.onDestroy();
    }
    // ---------------------------------------------------------------
    //   Menu
    // ---------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_act_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_exit) {
            // Finishes this activity and every activity of its task, then ends the process.
            this.finish();
            ActivityCompat.finishAffinity(this);
            System.exit(0);

            return true;
        }

        if (id == R.id.action_settings) {
            // Snapshot of the flag taken before the settings screen opens, so a later
            // init4Settings call reacts only to a change made there.
            oldUseGroup=Settings.useGroups;
            startActivity(new Intent(this, ActSettings.class));
            return true;
        }
        if (id == R.id.action_export) {
            startActivity(new Intent(this, ActExport.class));
            return true;
        }
        if (id == R.id.action_export_excel) {
            exportToExcel();
            return true;
        }

        if (id == R.id.action_about) {
            startActivity(new Intent(this, ActAbout.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---------------------------------------------------------------
    //   Scan
    // ---------------------------------------------------------------
    private boolean checkCameraPermission()
    {
        // Below API 23 permissions are granted at install time, so the method returns true without
        // asking.
        boolean res=true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            // If the permission is missing it is requested asynchronously and false is returned;
            // onRequestPermissionsResult calls scanBarcode again once access is granted.
            res = ((checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED));
            if (!res)
                requestPermissions(new String[]{Manifest.permission.CAMERA},permissionCodeCamera);
        }
        return res;
    }

    private void scanBarcode() {
        if (checkCameraPermission()) {
            Intent intent = new Intent(this, ScanActivity.class);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result code of 1 is handled; RESULT_OK (-1) and RESULT_CANCELED (0) are ignored.
        if (resultCode == 1) {
            productsAdapter.setEnabled(true);
            try {
                String barcode = data.getStringExtra("code");
                if (barcode != null)
                    addBarcode(barcode);
            } catch (Exception ex) {
                Toast.makeText(this, "No scan data received!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because each request asks for a single permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == permissionCodeCamera)
                scanBarcode();
            else
            if (requestCode == permissionCodeStorage)
                exportToExcel();
        }
    }

    // ---------------------------------------------------------------
    //   Add Edit
    // ---------------------------------------------------------------
    private void addBarcode(String barcode) {
        Product product = new Product();
        product.barcode = barcode;
        addEditProduct(product);
    }

    private void addEditProduct(Product p) {
        product = p;
        String barcode = product.barcode;
        // Edit mode depends on the barcode, not on the id: a freshly scanned barcode also locks
        // the barcode field and shows Save-and-scan, while the typed-entry button passes "" and
        // leaves the field editable.
        boolean editMode = !barcode.equals("");
        edtBarcode.setText(barcode);
        if (editMode) {
            edtBarcode.setEnabled(false);
            btnSaveScan.setVisibility(View.VISIBLE);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edtAmount, InputMethodManager.SHOW_IMPLICIT);
        } else {
            edtBarcode.setEnabled(true);
            btnSaveScan.setVisibility(View.GONE);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edtBarcode, InputMethodManager.SHOW_IMPLICIT);
        }
        layoutInput.setVisibility(View.VISIBLE);
        fab.setVisibility(View.GONE);
        fab2.setVisibility(View.GONE);

        // List buttons stay inactive while the panel is open, so an edit or delete cannot change
        // the list under the entry being edited.
        productsAdapter.setEnabled(false);

        // A stored product shows its amount, so saving an edit without changing it keeps it; a
        // new entry starts at 1.
        edtAmount.setText(product.id > 0 ? String.valueOf(product.amount) : "1");

        // The calendar is set only when the product has an expiry; otherwise it keeps its previous
        // value.
        if(Settings.useExpireDate && !product.expireDate.equals("")) {
            calExpireDate.setTime(Funcs.sqlStrToDate(product.expireDate));
            viewExpireDate();
        }
    }

    /**
     * Panel button handler: btnCancel skips saving, and every other button saves first; all paths
     * then close the panel.
     */
    public void doAction(View v) {
        int res=0;
        if (v.getId() == R.id.btnCancel) {
        }
        else
        {
            res=0;
            // res is 1 only when a stored product is being edited; inList starts with the same
            // value so an edited product is never added to the list a second time.
            if(product.id>0)
                res=1;
            int inList=res;

            String barcode = "";
            float amount = 0;
            String expireDate="";
            String group="";

            barcode = edtBarcode.getText().toString();
            // An empty barcode returns early, keeping the panel open and the product field set.
            if (barcode.equals("")) {
                edtBarcode.requestFocus();
                Toast.makeText(this, getString(R.string.enter_barcode), Toast.LENGTH_LONG).show();
                return;
            }

            // An empty or unparsable entry leaves amount at 0, so the product is saved with amount
            // 0, or with nothing added to it.
            try {
                amount = Float.parseFloat(edtAmount.getText().toString());
            }
            catch (Exception ex)
            {}

            if(Settings.useExpireDate)
                expireDate=Funcs.sqlDateToStr(calExpireDate);

            if(Settings.useGroups)
                group=groupName;


            // a new entry matching a stored product reuses that product (and its list item, if shown)
            if (product.id == 0) {
                Product found=new ProductRepo(this).isFound(barcode,expireDate,group);
                // The repository returns a separate object, so the matching list instance is used
                // instead; updating it updates the visible row, and inList = 1 stops a duplicate
                // row.
                if(found.id>0)
                {
                    product=found;

                    for(int i=0;i<productsAdapter.products.size();i++) {
                        if (productsAdapter.products.get(i).id == product.id) {
                            inList=1;
                            product=productsAdapter.products.get(i);
                            break;
                        }
                    }
                }
            }

            product.barcode=barcode;
            // Quantities are added only when a new entry merged into a stored product (res 0, id
            // now above 0); for example stored 3 plus a new scan of 2 gives 5, while editing that
            // product to 2 gives 2.
            if(product.id>0 && Settings.collect_quantities && res==0)
                product.amount+=amount;
            else
                product.amount=amount;
            product.barcode = barcode;
            // The scan time is refreshed on every save, edits included.
            product.scanDate = Funcs.sqlCurDatetimeAsString();
            product.expireDate=expireDate;
            product.group=group;

            // A failed save leaves the list as it was; the panel still closes below.
            boolean b = product.save(this);
            if (b)
            {
                if(inList==0)
                    productsAdapter.products.add(product);
                productsAdapter.notifyDataSetChanged();
            }

        }

        // Save-and-scan saves before starting the next scan; scanBarcode starts the activity
        // asynchronously, so the panel still closes below.
        if (v.getId() == R.id.btnSaveScan) {
            scanBarcode();
        }

        layoutInput.setVisibility(View.GONE);
        fab.setVisibility(View.VISIBLE);
        fab2.setVisibility(View.VISIBLE);
        product = null;
        productsAdapter.setEnabled(true);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the window token of the clicked button.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    // ---------------------------------------------------------------
    //   Array List
    // ---------------------------------------------------------------
    private void refreshProducts() {
        // Loads every product without the group filter that getData applies.
        productsAdapter.products.clear();
        new ProductRepo(this).getProducts(productsAdapter.products);
        productsAdapter.notifyDataSetChanged();
    }

    // ---------------------------------------------------------------
    //   Other
    // ---------------------------------------------------------------

    private void selectDate() {
        // The dialog opens on the current expiry date; the month from the picker is zero-based,
        // the same as Calendar.MONTH, so it is stored unchanged.
        int year = calExpireDate.get(Calendar.YEAR);
        int month = calExpireDate.get(Calendar.MONTH);
        int day = calExpireDate.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        calExpireDate.set(Calendar.YEAR,year);
                        calExpireDate.set(Calendar.MONTH,monthOfYear);
                        calExpireDate.set(Calendar.DAY_OF_MONTH,dayOfMonth);

                        viewExpireDate();
                    }
                }, year, month, day);
        dpd.setTitle(getString(R.string.expiry_date));
        // The dialog itself is the button listener, so OK reports the picked date to onDateSet and
        // Cancel just closes.
        dpd.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), dpd);
        dpd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), dpd);
        dpd.show();

    }


    private void viewExpireDate()
    {
        // The same conversion produces the string that doAction stores as the expiry.
        tvExpireDate.setText(getString(R.string.expiry_date)+" : "+ Funcs.sqlDateToStr(calExpireDate));
    }


    // ---------------------------------------------------------------
    //   Group
    // ---------------------------------------------------------------

    private void addGroup() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.group_name));
        final EditText edtGroup = new EditText(this);
        alert.setView(edtGroup);

        alert.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The typed text becomes both the key and the caption; only the emptiness check
                // trims it, so surrounding spaces stay in the key. This local variable hides the
                // field, which setGroup assigns.
                String groupName=edtGroup.getText().toString();
                if(!groupName.trim().equals("")) {
                    setGroup(groupName,groupName, true);
                }
                else
                {
                    Toast.makeText(ActMain.this,getText(R.string.group_name) ,Toast.LENGTH_LONG ).show();
                }
                // The dialog closes whether or not a name was accepted.
                dialog.cancel();
            }
        });
        alert.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }
    // ---------------------------------------------------------------
    //   Export to Excel
    // ---------------------------------------------------------------
    private boolean checkStoragePermission()
    {
        // Works like checkCameraPermission; a grant resumes exportToExcel through
        // onRequestPermissionsResult.
        boolean res=true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            res = ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));
            if (!res)
                ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},permissionCodeStorage);
        }
        return res;
    }

    private boolean exportToExcel()
    {
        boolean res=false;
        // Only what is loaded in the list is exported, that is the current group's products when
        // groups are on; an empty list stops before any permission request.
        if(productsAdapter.products.size()==0) {
            Toast.makeText(this, getString(R.string.no_data), Toast.LENGTH_LONG).show();
            return false;
        }

        if(!checkStoragePermission())
            return false;

        Calendar calExport = Calendar.getInstance();
        SimpleDateFormat fmtD=new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat fmtT=new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat fmtDT=new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        // The name is "pdc_", then the group key, then the time in yyyy-MM-dd_HH-mm-ss form; with
        // groups off the key is empty and the time follows "pdc_" directly.
        String filename="pdc_"+groupName+fmtDT.format(calExport.getTime())+".csv";

        String text = "\"Barcode\",\"Quantity\",\"Expiration\",\"scan date\",\"scan time\"";
        for(int i=0;i<productsAdapter.products.size();i++) {
            Product product = productsAdapter.products.get(i);

            String line="";
            String tmpDate="",tmpTime="";
            // The stored scan time is split into date and time columns; an empty or unparsable
            // value leaves both empty. calExport can be reused here because the file name has
            // already been built.
            if(!product.scanDate.equals("")) {
                try {
                    calExport.setTime(Funcs.sqlStrToDatetime(product.scanDate));
                    tmpDate=fmtD.format(calExport.getTime());
                    tmpTime=fmtT.format(calExport.getTime());
                }
                catch (Exception ex)
                {

                }
            }

            line = "\"" + product.barcode + "\",\"" + String.valueOf(product.amount) +"\",\""+product.expireDate + "\",\"" + tmpDate +"\",\""+tmpTime+"\"";
            text += "\n" + line;
        }

        boolean canWrite;
        File SDCardRoot = Environment.getExternalStorageDirectory();
        File insert_storage = getExternalFilesDir(null);
        String dir = insert_storage == null ? null : insert_storage.getAbsolutePath();

        // Writing goes ahead if the storage root is writable or the app-specific directory is
        // available.
        if (SDCardRoot.canWrite() || dir != null ) {
            if (!Funcs.checkAppDir(this))
                return false;

            // Uses the app directory when the root is writable, otherwise the public Documents
            // folder.
            if (SDCardRoot.canWrite())
                SDCardRoot = new File(Funcs.appDir());
            else
                SDCardRoot = new File(Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOCUMENTS ).getAbsolutePath() + "/");

            File csvFile = new File(SDCardRoot, filename);
            FileOutputStream out;
            try {
                out = new FileOutputStream(csvFile);
                canWrite = true;
            } catch (FileNotFoundException e) {
                canWrite = false;
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                out = null;
            }
            // res becomes true only after the write succeeds; closing is attempted even when the
            // write fails.
            if (canWrite) {
                try {
                    out.write(text.getBytes());
                    res=true;
                } catch (IOException e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                try {
                    out.close();
                } catch (IOException ex) {
                    Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            if (res) {
                // The file is shared as a file Uri through a chooser.
                Uri uri = Uri.fromFile(csvFile);
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.setType("text/html");
                try {
                    startActivity(Intent.createChooser(sendIntent, "Share File"));
                    // Deletion follows as soon as the chooser starts, because startActivity
                    // returns at once and does not wait for the share to finish; refreshData then
                    // reloads the now reduced list.
                    if(Settings.delete_exported_data) {
                        if(Settings.useGroups)
                            new ProductRepo(this).deleteGroup(groupName);
                        else
                            new ProductRepo(this).deleteAll();
                        refreshData();
                    }
                }
                catch (Exception ex)
                {
                    // If the chooser cannot start, only a message is shown, and nothing is deleted
                    // because deletion comes after startActivity.
                    Toast.makeText(this, getResources().getString(R.string.saved_to_doc), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(this, "Can not write to Storage", Toast.LENGTH_LONG).show();
        }
        return res;
    }

    // ---------------------------------------------------------------
    //   RECYCLEVIEW ADAPTER,
    // ---------------------------------------------------------------
    public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ProductHolder> {
        /**
         * ActMain fills, clears and appends to this list directly, so the adapter has to be
         * notified after each change.
         */
        private ArrayList<Product> products;
        Context context;
        OnClickBtnEditListener onClickBtnEditListener;
        boolean enabled=true; // when using input panel for adding we need to disable recycle view.

        public ProductsAdapter(Context context) {
            super();
            this.context = context;
            products = new ArrayList<Product>();
        }

        public  void setOnClickBtnEditListener(OnClickBtnEditListener listener)
        {
            onClickBtnEditListener=listener;
        }

        public void setEnabled(boolean en)
        {
            enabled=en;
        }

        @Override
        public ProductsAdapter.ProductHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.product_row, viewGroup, false);
            return new ProductHolder(view);
        }

        @Override
        public void onBindViewHolder(ProductHolder productHolder, int i) {
            // The final product is captured by the button listeners; delete looks up its position
            // when clicked instead of using the bound index.
            final Product product = products.get(i);
            productHolder.tvBarcode.setText(product.barcode);
            productHolder.tvAmount.setText(String.valueOf(product.amount));
            productHolder.tvScanDateTime.setText(product.scanDate);
            productHolder.tvExpireDate.setText(product.expireDate);

            productHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!enabled)
                        return;

                    // The position is taken when the dialog opens and used to animate the removal.
                    final int pos = products.indexOf(product);

                    AlertDialog ad = new AlertDialog.Builder(context).create();
                    ad.setTitle("Alert");
                    ad.setMessage(getString(R.string.deleting_confirm));
                    ad.setButton(DialogInterface.BUTTON_NEUTRAL, getText(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The row is removed from the list only if the stored product was
                            // deleted.
                            boolean res = product.delete(context);
                            if (res) {
                                products.remove(product);
                                ProductsAdapter.this.notifyItemRemoved(pos);
                                Toast.makeText(context, getString(R.string.done), Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    });
                    ad.show();
                }
            });

            productHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    if(!enabled)
                        return;

                    // With no listener set, the edit button does nothing.
                    if(onClickBtnEditListener!=null)
                        onClickBtnEditListener.onClickBtnEdit(product);
                }
            });
        }

        @Override
        public int getItemCount() {
            return products.size();
        }

        public class ProductHolder extends RecyclerView.ViewHolder {
            TextView tvBarcode;
            TextView tvAmount;
            TextView tvExpireDate;
            TextView tvScanDateTime;
            ImageButton btnDelete;
            ImageButton btnEdit;

            public ProductHolder(View view) {
                super(view);
                tvBarcode = view.findViewById(R.id.tvBarcode);
                tvAmount = view.findViewById(R.id.tvAmount);
                tvExpireDate=view.findViewById(R.id.tvExpireDate);
                tvScanDateTime = view.findViewById(R.id.tvScanDatetime);
                btnDelete = view.findViewById(R.id.btnDelete);
                btnEdit = view.findViewById(R.id.btnEdit);
            }
        }
    }

    /**
     * Callback through which the adapter passes the product on an edit click back to ActMain.
     */
    public interface OnClickBtnEditListener {
        abstract void onClickBtnEdit(Product product);
    }
}
