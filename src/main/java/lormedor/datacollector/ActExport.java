/*
 * Finds a server on the local network with a UDP broadcast, fetches the devices (clients)
 * registered on that server's channel over HTTP, and sends the stored scanned products to one
 * chosen client as a chain of HTTP GET notifications. The broadcast receiver turns UDP replies
 * into the server list. HttpGetTask runs each request in the background and hands its text result
 * back on the UI thread. An export goes exportData → sendStartData → SendBlock → sendData, with
 * sendData calling SendBlock again until the shared counter count reaches NumberTotal, and
 * sendEndData closes the sequence. After the last block the export time is saved, exported rows
 * may be deleted, and the activity finishes.
 */
package lormedor.datacollector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The receiver, the CountDownTimer and each onPostExecute callback all run on the main thread, so
 * the mutable fields below are only read and written from that thread.
 */
public class ActExport extends AppCompatActivity {
    Spinner spinnerServers;
    ImageButton btnGetClients ;
    Button btnExport ;
    ImageButton  iconGetServers;
    EditText edtJson;
    TextView tvClients;
    TextView tvErrors;
    TextView tvGroupDate;
    TextView tvGroupDetails;
    TextView tvGroups;
    LinearLayout layoutGroups;

    ProgressBar progressBar;


    CheckBox chbAllGroups;
    List<Group> cachedGroupList;
    /**
     * Created in init; it listens for UDP replies and sends the discovery broadcast, and its
     * replies come back through the receiver below.
     */
    Cs_UDP cs_udp;
    /**
     * Empty until a group is chosen through setGroup; it filters the products loaded, paged and
     * deleted when the export is not for all groups.
     */
    String groupName = "";
    /**
     * Number of products already packed into blocks. SendBlock adds one per product and uses it as
     * the start of the next slice, and sendData compares it with NumberTotal to spot the last
     * block. With 2500 products the blocks hold 1000, 1000 and 500 items, and count ends at 2500.
     */
    int count = 0;
    boolean done = false;
    /**
     * Product count taken by exportData before the Start message; it is fixed for the rest of the
     * export.
     */
    int NumberTotal =0;
    /**
     * Request code passed to requestPermissions when camera access is asked for.
     */
    int permissionCodeCamera=222;
    /**
     * Host part of every REST URL built by clientsUrl and notifyUrl; it always receives a server
     * IP, never the display name.
     */
    String server_name="";

    boolean isAllGroups = true ;

    /**
     * connected is set by any server reply or spinner choice and read by the discovery timer to
     * decide whether to report that no server was found.
     */
    String ServerIP="";
    boolean connected =false;

    /**
     * Payload of the discovery broadcast sent by getServer.
     */
    String MSG_WhoIsServer="servername";
    /**
     * A UDP message exactly equal to this text is taken as a plain reply, and the sender's own IP
     * becomes the server.
     */
    String server_response="server response";
    String server_response2="server response";
    /**
     * Servers found so far, kept unique by IP through isExists; spinner positions follow the order
     * of this list.
     */
    List<LormedorServers> serversList =new ArrayList<LormedorServers>();
    ArrayList<Client> clientsList =new ArrayList<Client>();
    /**
     * -1 until setClient runs, which happens only after a client list has loaded; every notifyUrl
     * call indexes clientsList with it.
     */
    int clientIndex=-1;

    /**
     * Receives the messages Cs_UDP broadcasts under its NOTIFICATION action. A message equal to
     * server_response connects directly to the sender. Any other message is read as JSON naming a
     * server, added to the list, and then used through refreshLists.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle notificationData = intent.getExtras();

            if (notificationData != null) {
                String message = notificationData.getString(Cs_UDP.Extra_msg);

                if (!message.isEmpty()) {

                    // Plain reply path: the sender IP is used as the host at once and the client
                    // list is fetched, without touching the server spinner.
                    if (message.equals(server_response)) {
                        ServerIP = notificationData.getString(Cs_UDP.Extra_sender_ip);
                        server_name=ServerIP;
                        connected=true;
                        progressBar.setVisibility(View.GONE);
                        btnGetClients.setEnabled(true);
                        Toast.makeText(ActExport.this, ServerIP, Toast.LENGTH_LONG).show();
                        getClients();

                    }
                    else {
                        try {
                            // Other messages must be JSON with "servername" and "serverip"; a
                            // message missing either key or not JSON is only logged and changes
                            // nothing.
                            JSONObject jObj = new JSONObject(message);
                            String server_name = jObj.getString("servername");
                            String server_ip = jObj.getString("serverip");
                            progressBar.setVisibility(View.GONE);
                            btnGetClients.setEnabled(true);
                            // A server that answers again with the same IP is not added twice, but
                            // the lists are still rebuilt and clients fetched again.
                            if (isExists(server_ip)==false)
                            {
                                LormedorServers server=new LormedorServers();
                                server.servername=server_name;
                                server.server_ip=server_ip;
                                serversList.add(server);
                            }
                            refreshLists();


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }


            }
        }
    };


    /**
     * Position in serversList of the server in use. It starts at 0, so the first server found is
     * used until the user picks another in the spinner.
     */
    int index=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_export);
        // Listens before init() asks for servers, so that no early answer is lost.
        IntentFilter filter = new IntentFilter(Cs_UDP.NOTIFICATION);
        registerReceiver(receiver, filter);
        // Starts each activity instance with an empty server list.
        serversList =new ArrayList<LormedorServers>();

        spinnerServers=findViewById(R.id.spinnerServers);
        iconGetServers=findViewById(R.id.iconGetServers);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The floating button only shows a placeholder snackbar.
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        // Must run after setContentView, because it looks up every view and immediately starts
        // discovery, which uses them.
        init();
        setTitle(R.string.title_activity_act_export);


    }

    private void init() {
        ProductRepo repo  = new ProductRepo(this);

        chbAllGroups = findViewById(R.id.chbAllGroups);
        edtJson = findViewById(R.id.edtJson);
        btnGetClients = findViewById(R.id.btnGetClients) ;
        btnExport = findViewById(R.id.btnExport);
        tvClients = findViewById(R.id.tvClients);
        tvErrors = findViewById(R.id.tvErrors);
        tvGroups = findViewById(R.id.tvGroups);
        layoutGroups = findViewById(R.id.layoutGroups);
        progressBar = findViewById(R.id.progressBar);
        tvErrors.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.GONE);
        // Stays disabled until a server has answered, since clientsUrl needs server_name.
        btnGetClients.setEnabled(false);
        btnGetClients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getClients();
            }
        });


        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resets the export progress so that pressing Export again starts from the first
                // product.
                count = 0;
                done = false;
                exportData();
            }
        });

        tvClients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectClient();
            }
        });

        tvGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen group's name is kept for filtering and its caption is shown in the
                // label.
                Groups groups = new Groups(ActExport.this);
                groups.setOnSelectListener(new Groups.OnSelectListener() {
                    @Override
                    public void onSelect(Group selGroup) {
                        setGroup(selGroup.name, selGroup.caption);
                    }
                });
                groups.select();
            }
        });
// Get Server
//=============
        cs_udp = new Cs_UDP(ActExport.this);
        progressBar.setVisibility(View.VISIBLE);

        // The UDP listener is started before the first broadcast so that early replies are
        // received.
        cs_udp.startUdpServer();
        getServer();

        iconGetServers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getServer();
            }
        });

    }

    /**
     * Each call sends one broadcast and starts its own five-second timer. The error appears only
     * if connected is still false when that timer ends, so an answer arriving within five seconds
     * suppresses it.
     */
    private void getServer() {
        tvErrors.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        cs_udp.SendBroadCast(null, MSG_WhoIsServer);
        StartTimer(null);

    }

    private void setGroup(String groupName, String caption){
        this.groupName = groupName;
        tvGroups.setText(getString(R.string.group) +" : " + caption);
    }

    private void getGroup(){
        Groups groups = new Groups(ActExport.this);
    }

    private void showError(String text){
        tvErrors.setText(text);
        tvErrors.setVisibility(View.VISIBLE);
    }

    /**
     * Channel-clients endpoint on the chosen server, built from server_name, Settings.port and
     * Settings.channel.
     */
    private String clientsUrl() {
        return "http://" + server_name + ":" + Settings.port + "/api/rest/TCallbackhelper/ChannelClients/" + Settings.channel;
    }

    /**
     * Every export message travels in this GET URL: the JSON args and the client ID are encoded
     * with Uri.encode, so quotes, braces and slashes stay inside single path segments. callbackID
     * is inserted as it is.
     */
    private String notifyUrl(String callbackID, String clientID, String args)
    {
        return "http://" + server_name + ":" + Settings.port + "/api/rest/TCallbackhelper/ChannelNotifyObject/" + Settings.channel + "//" + callbackID + "/" + Uri.encode(clientID)+"/"+Uri.encode(args);
    }

    /**
     * Clears the device label and disables Export before the request, so Export can only be
     * pressed again once a client list has arrived. The answer is handled by the overload below.
     */
    private void getClients(){
        tvClients.setText(getString(R.string.device) + " : ");
        progressBar.setVisibility(View.VISIBLE);
        btnExport.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        btnExport.setEnabled(false);
        tvErrors.setVisibility(View.INVISIBLE);
        HttpGetTask http = new HttpGetTask(Settings.user_name, Settings.password);
        http.setonTaskCompleteListener(new OnTaskCompleteListener() {
            @Override
            public void onTaskComplete(String result) {
                progressBar.setVisibility(View.GONE);
                getClients(result);
            }
        });
        http.execute(clientsUrl());
    }

    /**
     * Expected shape: an object whose "result" array holds, at index 0, a string that is itself
     * JSON with an "items" array. Each item has "value" and "names", and "names" is again a JSON
     * string carrying compid, userid, username, listtypeid and pcname. A missing key raises
     * JSONException, and its message is shown.
     */
    private void getClients(String json){
        clientsList.clear();
        tvClients.setText(getString(R.string.device) + " : ");

        // HttpGetTask returns failures as text beginning "error : ", so any reply containing that
        // word is shown as an error instead of being parsed.
        if(json.contains("error")){
            showError(json);
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(json);
            String resArr = jsonObj.getJSONArray("result").getString(0);
            JSONObject resultObj = new JSONObject(resArr);
            JSONArray jsonArr = resultObj.getJSONArray("items");

            if (jsonArr.length() > 0) {
                clientsList.clear();
                for (int index=0 ; index<jsonArr.length();index++) {
                    Client currentClient = new Client(
                            jsonArr.getJSONObject(index).getString("value"),
                            jsonArr.getJSONObject(index).getString("names")
                    );
                    json = jsonArr.getJSONObject(index).getString("names");
                    JSONObject namesObj = new JSONObject(json);
                    currentClient.compid=namesObj.getInt("compid");
                    currentClient.userid=namesObj.getString("userid");
                    currentClient.userName=namesObj.getString("username");
                    currentClient.listtypeid=namesObj.getInt("listtypeid");
                    currentClient.deviceName=namesObj.getString("pcname");
                    clientsList.add(currentClient);
                }
                // The first client is selected automatically, which sets clientIndex for the
                // export calls.
                setClient(0);

                // Export is enabled and restyled only when at least one client was parsed.
                if(clientsList.size() > 0){
                    btnExport.setEnabled(clientsList.size() > 0);
                    btnExport.setBackgroundResource(R.drawable.custom_button_drawable);
                } else {
                    btnExport.setEnabled(clientsList.size() > 0);
                    btnExport.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                }
                if(clientsList.size() == 0)showError(getString(R.string.no_devices));
            } else {
                showError(getString(R.string.no_devices));
            }

        } catch (JSONException e) {
            showError(e.getMessage());
        }
    }
    /**
     * Linear scan comparing IP strings; returns false for an empty list.
     */
    public boolean isExists(String serverIP)
    {
        for (int a =0 ; a < serversList.size() ; a++)
        {
            if (serversList.get(a).server_ip.equals(serverIP))return true;
        }

        return false;
    }
    /**
     * Points the host at the server at position index, rebuilds the spinner from the display names
     * in list order, and fetches that server's clients. In the dropdown the first row is drawn
     * gray and the others black, while every row stays selectable.
     */
    void refreshLists() {
        ServerIP=serversList.get(index).server_ip;
        server_name=serversList.get(index).server_ip;
        connected=true;
        List<String> list = new ArrayList<String>();
        for (LormedorServers currentServer : serversList) {
            list.add(currentServer.servername);
        }


        ArrayAdapter<String> adapter
                = new ArrayAdapter<String>(
                this,
                R.layout.company_row,
                list) {
            @Override
            public boolean isEnabled(int position){
                return true;
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if(position == 0){
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };
        adapter.setDropDownViewResource(
                R.layout.company_row);
        // Picking a server only switches the host used by later requests; clients are fetched
        // again only by the button or by the next discovery reply.
        spinnerServers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                if (position >= 0) {
                    index=position;
                    ServerIP=serversList.get(index).server_ip;
                    server_name=serversList.get(index).server_ip;
                    connected=true;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        spinnerServers.setAdapter(adapter);

        getClients();
    }
    /**
     * One-shot five-second timer; the ticks do nothing and the view argument is not used, so
     * getServer passes null.
     */
    public void StartTimer(View view) {

        new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
               if (connected==false)
               {
                   showError(getString(R.string.server_not_found));
                   progressBar.setVisibility(View.GONE);
               }
            }
        }.start();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause, so a discovery timer ending later reports that no server was found
        // unless another reply arrives first.
        connected=false;
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Records the time of the last export under "ExportDate" in the default shared preferences, in
     * year.month.day hours:minutes:seconds form. commit writes synchronously.
     */
    void saveExport(){
        connected=false;
        SharedPreferences sharedPref = PreferenceManager .getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd  HH:mm:ss");
        Date date = new Date();
        editor.putString("ExportDate", dateFormat.format(date));

        editor.commit(); // commit changes
    }
    /**
     * Sends one block to the selected client. Success means an empty body or a "result" array
     * whose first entry is "done". On success it either finishes the export, when count equals
     * NumberTotal, or asks SendBlock for the next block. Any other reply dismisses the wait dialog
     * and shows the reply or the server's answer text.
     */
    private void sendData(String json, final String groups){
        progressBar.setVisibility(View.VISIBLE);
        tvErrors.setVisibility(View.INVISIBLE);
        HttpGetTask http = new HttpGetTask(Settings.user_name, Settings.password);
        http.setonTaskCompleteListener(new OnTaskCompleteListener() {
            @Override
            public void onTaskComplete(String result) {
                // This local flag decides the branch; the field of the same name is not changed
                // here.
                boolean done = false;
                if(result.equals("")){ done = true;}
                else if(result.contains("result")){
                    try{
                        JSONObject jObject = new JSONObject(result);
                        String response = jObject.getJSONArray("result").getString(0);
                        done = response.equals("done");
                        // A parsed answer other than "done" replaces the raw reply as the text
                        // shown to the user.
                        if(!done) result = response;
                    } catch (Exception e) {
                    }
                }
                if(done){
                    // count was already advanced by SendBlock for this block, so equality means
                    // every counted product has been sent.
                    if(count==NumberTotal)
                    {
                            progressBar.setVisibility(View.GONE);
                            edtJson.setText(result);
                            MainFunctions.dismissPleaseWait();

                            JSONObject jData = new JSONObject();
                            try {
                                jData.put("Key", "End");




                                // The End message is sent on its own request; sendEndData handles
                                // its answer, and the code below runs without waiting for it.
                                sendEndData(jData.toString());
                                isexported=true;

                            } catch (JSONException e) {
                                MainFunctions.dismissPleaseWait();
                                e.printStackTrace();
                            }
                            Toast.makeText(ActExport.this, getText(R.string.data_exported), Toast.LENGTH_LONG).show();
                        saveExport();
                        // Deletes the same scope that was exported: everything, or only the chosen
                        // group. The main screen is refreshed if its instance is still alive.
                        if (Settings.delete_exported_data==true)
                        {
                            if (isAllGroups==true) {new ProductRepo(ActExport.this).deleteAll();} else {new ProductRepo(ActExport.this).deleteGroup(groupName);};
                            if (ActMain.actMain!=null) {ActMain.actMain.refreshData();}
                        }


                        finish();
                    }
                    else{
                        // More products remain, so the next block is built starting at the current
                        // count.
                        SendBlock(groups);

                    }
                } else {
                    MainFunctions.dismissPleaseWait();
                    showError(result);
                }
            }
        });
        // The block goes to the client chosen with setClient.
        http.execute(notifyUrl(clientsList.get(clientIndex).callbackid, clientsList.get(clientIndex).clientid, json));
    }
    boolean isexported=false;
    /**
     * Sends the closing message with the same success test as sendData, but only reports a
     * failure; success has no visible effect.
     */
    private void sendEndData(String json){

        HttpGetTask http = new HttpGetTask(Settings.user_name, Settings.password);
        http.setonTaskCompleteListener(new OnTaskCompleteListener() {
            @Override
            public void onTaskComplete(String result) {
                boolean done = false;
                if(result.equals("")){ done = true;}
                else if(result.contains("result")){
                    try{
                        JSONObject jObject = new JSONObject(result);
                        String response = jObject.getJSONArray("result").getString(0);
                        done = response.equals("done");
                        if(!done) result = response;
                    } catch (Exception e) {
                    }
                }
                if (!done)
                {
                    showError(result);
                }


            }
        });
        http.execute(notifyUrl(clientsList.get(clientIndex).callbackid, clientsList.get(clientIndex).clientid, json));
    }
    /**
     * Decides the scope, loads the matching products only to count them, and sends the Start
     * message carrying that count. Without clients or products it shows a toast and sends nothing.
     * Example: with groups turned off in Settings, all products are counted and the export covers
     * every row.
     */
    private void exportData(){
        count=0;
        done = false;
        isAllGroups=false;

        // All groups are exported when group use is off in Settings or the all-groups checkbox is
        // ticked; otherwise only groupName is used.
        if ((!Settings.useGroups) || (chbAllGroups.isChecked()) )
        {isAllGroups=true;}
        if(clientsList.size()==0) {
            Toast.makeText(ActExport.this, "No Clients", Toast.LENGTH_LONG).show();
            return;
        }
        isAllGroups=false;
        if ((Settings.useGroups==false) || (chbAllGroups.isChecked()) )
        {isAllGroups=true;}
        ArrayList<Product> productList = new ArrayList<Product>();
        if (isAllGroups==true) {new ProductRepo(ActExport.this).getProducts(productList);} else {new ProductRepo(ActExport.this).getProducts(productList,groupName);};

        if (productList.size()==0)
        {


            if (!isAllGroups) Toast.makeText(this, getResources().getString(R.string.no_data_ingroup), Toast.LENGTH_LONG).show();
            else  Toast.makeText(this, getResources().getString(R.string.no_data), Toast.LENGTH_LONG).show(); ;
            return;
        };
        // The wait dialog stays up across the whole chain and is dismissed on the final block or
        // at any failure.
        MainFunctions.displayPleaseWait(this);
        NumberTotal=productList.size();
        JSONObject jData = new JSONObject();
        try {
            jData.put("Key", "Start");
            jData.put("ItemCount", NumberTotal);

            sendStartData(jData.toString(), groupName);

        } catch (JSONException e) {
            MainFunctions.dismissPleaseWait();
            Toast.makeText(this, "Error in sending first", Toast.LENGTH_LONG).show();;
            e.printStackTrace();
        }
    }
    /**
     * Sends the Start message; when it is accepted, the first block follows through SendBlock, and
     * when it is rejected, the error is shown and the wait dialog dismissed.
     */
    private void sendStartData(String json, final String groups){
        HttpGetTask http = new HttpGetTask(Settings.user_name, Settings.password);
        http.setonTaskCompleteListener(new OnTaskCompleteListener() {
            @Override
            public void onTaskComplete(String result) {
                boolean done = false;
                if(result.equals("")){ done = true;}
                else if(result.contains("result")){
                    try{
                        JSONObject jObject = new JSONObject(result);
                        String response = jObject.getJSONArray("result").getString(0);
                        done = response.equals("done");
                        if(!done) {
                            result = response;
                            showError(result);
                        }
                    } catch (Exception e) {
                        showError("Exception " + result);
                    }
                }
                if(done){

                    SendBlock(groups);
                }else {
                    showError(result);
                    MainFunctions.dismissPleaseWait();
                }
            }
        });

        http.execute(notifyUrl(clientsList.get(clientIndex).callbackid, clientsList.get(clientIndex).clientid, json));
    }
    /**
     * Builds the next block beginning at count and passes it to sendData. For all groups it
     * reloads every product and takes at most 1000 from position count: with 2500 products and
     * count 1000 it takes positions 1000 to 1999. For one group, getProductsPage loads the page
     * starting at count. Each product becomes an object with barcode, qty, expiry day, month and
     * year, scan day, month and year, and inv_time.
     */
    void SendBlock( final String groups)
    {

        ArrayList<Product> productList = new ArrayList<Product>();
        // The blocks page through what exportData counted: every product when all groups go.
        if (isAllGroups) {
            new ProductRepo(ActExport.this).getProducts(productList);
            // Math.min keeps the final slice inside the list: with 2500 products and count 2000,
            // the slice runs from 2000 to 2500 and holds 500 items.
            productList = new ArrayList<Product>(productList.subList(count, Math.min(count + 1000, productList.size())));
        } else
        new ProductRepo(ActExport.this).getProductsPage(productList,groupName,count);
        JSONArray arrayList = new JSONArray();
        int i=0;
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

        for(i = 0 ; i < productList.size(); i++){
            // Advanced per product before any JSON work, so a product whose fields fail still
            // counts toward NumberTotal.
            count++;
            JSONObject jData = new JSONObject();
            try{

                jData.put("barcode", productList.get(i).barcode);

                jData.put("qty", productList.get(i).amount);



                    // An expiry in yyyy-MM-dd form is parsed and split into numbers: day 7 of
                    // month 3 gives ExpDate 7 and ExpMonth 3. If parsing fails, the three Exp keys
                    // are left out of this item; an empty expiry sends zeros instead.
                    if(!productList.get(i).expireDate.equals("")){
                        String exDate = productList.get(i).expireDate;
                        String[] dArr;
                        int day=0,month=0, year=0;
                        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());

                        Date expiryDate = null;
                        try {
                            expiryDate = dateFormat1.parse(exDate);
                            String reformattedStr = dateFormat2.format(expiryDate);
                            dArr = reformattedStr.split("-");
                            day = Integer.parseInt(dArr[2]);
                            month = Integer.parseInt(dArr[1]);
                            year = Integer.parseInt(dArr[0]);

                            jData.put("ExpDate", day);
                            jData.put("ExpMonth", month);
                            jData.put("ExpYear", year);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }




                    } else {
                        jData.put("ExpDate", 0);
                        jData.put("ExpMonth", 0);
                        jData.put("ExpYear", 0);
                    }

                // The scan date is read with Funcs.sqlStrToDatetime; any failure leaves invDate
                // and invTime empty, just as a missing scan date does.
                String invDate ="",invTime="";
                if(!productList.get(i).scanDate.equals("")){
                    try {
                        calendar.setTime(Funcs.sqlStrToDatetime(productList.get(i).scanDate));
                        invDate = dateFormat.format(calendar.getTime());
                        invTime = timeFormat.format(calendar.getTime());
                    } catch (Exception ex){}
                }

                // invDate is still the empty literal only when no scan date could be formatted, so
                // that case sends zero day, month and year and an empty inv_time.
                if(invDate != ""){
                    String[] iArr = invDate.split("-");
                    int iDay = Integer.parseInt(iArr[2]);
                    int iMonth = Integer.parseInt(iArr[1]);
                    int iYear = Integer.parseInt(iArr[0]);

                    jData.put("InvDate", iDay);
                    jData.put("InvMonth", iMonth);
                    jData.put("InvYear", iYear);
                } else {
                    jData.put("InvDate", 0);
                    jData.put("InvMonth", 0);
                    jData.put("InvYear", 0);
                }
                jData.put("inv_time", invTime);
                arrayList.put(jData);


            }catch (JSONException e){
                // A JSON error on one product is shown, and the loop carries on with the rest of
                // the block.
                showError(e.getMessage().toString());
            }
        }

        JSONObject jData = new JSONObject();
        try {
            jData.put("items", arrayList);
            // The list date fields are always sent as zero.
            jData.put("ListDate", 0);
            jData.put("ListMonth", 0);
            jData.put("ListYear", 0);

        } catch (JSONException e) {
            MainFunctions.dismissPleaseWait();
            showError(e.getMessage().toString());
            e.printStackTrace();
        }

        sendData(jData.toString(), groups);
    }


    /**
     * Opens only when there are at least two clients, since a single client is already selected.
     * The dialog lists client IDs with the current one checked; tapping an entry selects it and
     * closes the dialog.
     */
    private void selectClient(){
        if(clientsList.size() <= 1) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        List<String> list = new ArrayList<String>();

        for (int index=0 ; index < clientsList.size() ; index++) {
            list.add(clientsList.get(index).clientid);
        }

        CharSequence[] array = list.toArray(new CharSequence[list.size()]);
        builder.setTitle(getString(R.string.device))
                .setSingleChoiceItems(array, clientIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int item) {
                        setClient(item);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * index must be a valid position in clientsList. The label shows the device name and user ID
     * of that client.
     */
    private void setClient(int index){
        clientIndex=index;
        tvClients.setText(getString(R.string.device) + " : " +
                clientsList.get(clientIndex).deviceName +
                " (" + clientsList.get(clientIndex).userid +") ");
    }

    @Override
    public void onBackPressed() {
        // Returns to the existing main screen, clearing the activities above it, instead of simply
        // closing this one.
        startActivity(new Intent(this,ActMain.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();

    }
    /**
     * Starts a barcode scan. On API 23 and later, when camera permission is not yet granted, it
     * only requests the permission, and no scan starts in this call.
     */
    private void getUrlFromBarcode(){
        boolean permission = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                permission = true;
            } else {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, permissionCodeCamera);
            }
        }  else permission = true;

        if(permission) {
            IntentIntegrator scanIntegrator = new IntentIntegrator(this);
            scanIntegrator.initiateScan();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult gives null for results that did not come from the scanner. Only QR
        // codes are accepted: their content is shown in edtJson and Export is enabled.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            String content = scanningResult.getContents();
            String format = scanningResult.getFormatName();

            if (content != null) {
                if (format.equals("QR_CODE")) {
                    btnExport.setEnabled(true);
                    btnExport.setBackgroundResource(R.drawable.custom_button_drawable);
                    edtJson.setText("ScanFormat : " + format + "\n" + "Scan Content : " + content);
                } else {
                    Toast.makeText(this, "Wrong link", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), "No scan data received!", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Performs one GET with basic authentication and returns either the response body or a message
     * beginning "error : ". onPostExecute passes that text to the listener on the UI thread, so
     * callers never receive an exception.
     */
    private class HttpGetTask extends AsyncTask<String, Void, String> {
        String user_name = "";
        String password = "";
        boolean authenticate;
        OnTaskCompleteListener onTaskCompleteListener;

        public void setonTaskCompleteListener(OnTaskCompleteListener listener){
            onTaskCompleteListener = listener;
        }

        public HttpGetTask(){
            authenticate = false;
        }

        public HttpGetTask(String user_name, String password){
            this.user_name = user_name;
            this.password = password;
            authenticate = true;
        }

        @Override
        protected String doInBackground(String... urls) {
            String result = "";
            try {
                URL url = new URL(urls[0]);

                if(authenticate) {
                    // Authenticator.setDefault applies to the whole process; the Authorization
                    // header below is also sent explicitly on this connection.
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(user_name,
                                    password.toCharArray());
                        }
                    });
                }
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                if(authenticate) {
                    String userCredentials = user_name + ":" + password;
                    String basicAuth = "Basic "
                            + new String(android.util.Base64.encode(userCredentials.getBytes(),
                            android.util.Base64.NO_WRAP));
                    urlConnection.setRequestProperty("Authorization", basicAuth);
                }

                urlConnection.setUseCaches(false);
                // Connecting and reading are each limited to 15 seconds; a timeout ends up as
                // error text through the catch below.
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");

                urlConnection.setDoInput(true);

                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();
                // Only a 200 response body is read. A 401 and a 500 produce fixed messages, the
                // 500 one with a hint from the app's strings, and any other code is reported by
                // number.
                if(responseCode == 200){
                    InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                    result = convertInputStreamToString(is);
                } else {
                    if(responseCode == 401){
                        result = "error : " + "401 Unauthorized";
                    } else if(responseCode == 500){
                        result = "error : " + "500 Internal Server Error" + "\n" +
                                 getResources().getString(R.string.msg_open_lormedor);
                    } else {
                        result = "error : " + "ResponseCode =" + String.valueOf(responseCode);
                    }
                }
                urlConnection.disconnect();
            } catch (Exception e) {
                // Any failure, such as a malformed URL, a refused connection or a timeout, becomes
                // error text carrying the exception message.
                result = "error : " + e.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if(onTaskCompleteListener!=null){
                onTaskCompleteListener.onTaskComplete(result);
            }
        }
    }

    /**
     * POSTs a JSON body to the URL given to execute and returns the response body on 200, or
     * "error" in any other case, through the same listener interface.
     */
    public class HttpPostAsyncTask extends AsyncTask<String, Void, String> {
        String jsonData ="";

        public HttpPostAsyncTask( String sData){
            jsonData = sData;
        }
        OnTaskCompleteListener onTaskCompleteListener;
        public void setonTaskCompleteListener(OnTaskCompleteListener listener){
            onTaskCompleteListener = listener;
        }
        @Override
        protected String doInBackground(String... params) {

            // params comes from the execute() call: params[0] is the url.
            try {

                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");

                urlConnection.setRequestProperty("Authorization", "someAuthString");

                // The body is written only when jsonData is not empty.
                if (!jsonData.equals("")) {

                    OutputStreamWriter osWriter = new OutputStreamWriter(urlConnection.getOutputStream());

                    osWriter.write(jsonData);
                    osWriter.flush();
                }

                // Note: This comes after(!) writing to the output stream.
                if (urlConnection.getResponseCode() == 200) {
                    InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                    return convertInputStreamToString(is);
                } else {
                    return "error";
                }

            } catch (Exception e) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(onTaskCompleteListener!=null){
                onTaskCompleteListener.onTaskComplete(result);
            }
        }

    }

    /**
     * Joins all lines with '\n' after each one, so a non-empty body always ends with a newline. A
     * read error is logged, and the text read so far is returned.
     */
    public String convertInputStreamToString(InputStream is) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        }
        return sb.toString();
    }

    /**
     * Receives the text result of an HTTP task on the UI thread.
     */
    public interface OnTaskCompleteListener{
        public void onTaskComplete(String result);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_exit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Exit closes this activity and the others in its task affinity, then System.exit ends the
        // process.
        if (id == R.id.action_exit) {
            finish();
            ActivityCompat.finishAffinity(this);
            System.exit(0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
