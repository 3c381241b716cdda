/*
 * Sends text datagrams and runs a receive loop, each on its own AsyncTask so neither blocks the
 * calling thread. The Server_Running flag and the receiving field are shared between the
 * background loop started by startUdpServer and stopUDPServer on the caller's side: clearing the
 * flag ends the loop at its next pass, and closing the socket breaks a blocked receive. Sending
 * needs no running server, because each send opens and closes its own socket.
 */
package lormedor.datacollector;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Sends UDP messages on portSend and listens on portReceive. Each received datagram is passed on
 * as a broadcast Intent carrying the text and the sender address.
 */
public class Cs_UDP {

    private Context context;
    /**
     * Action of the Intent sent for every received datagram; receivers must register for this
     * exact string and read Extra_msg and Extra_sender_ip from its extras.
     */
    public final static String NOTIFICATION = "com.vogella.android.service.receiver";
    public static final String Extra_msg     = "message";
    public static final String Extra_sender_ip     = "sender_ip";
    /**
     * Both ports are read when a socket is made: portSend on each send, portReceive once when the
     * server starts, so a change reaches the server only on its next start.
     */
    public static int portSend = 4546;
    public static int portReceive = 8887;
    private boolean Server_Running = true;
    private DatagramSocket receiving;


    public Cs_UDP(Context context){
        this.context = context;
    }


    /**
     * Walks the network interfaces, looking only at those whose name contains wlan0 or eth0, and
     * returns the first non-null broadcast address found on them as text. Interface addresses
     * without a broadcast, such as IPv6 ones, give null and are skipped; the outer loop stops as
     * soon as one is found.
     */
    private String getBroadcastAddress() {
        InetAddress broadcast  = null;
        try {
            Enumeration<NetworkInterface> niEn = NetworkInterface.getNetworkInterfaces();
            while (broadcast == null && niEn.hasMoreElements()) {
                NetworkInterface ni = niEn.nextElement();
                String nam = ni.getName();
                if (nam.contains("wlan0") || nam.contains("eth0")) {
                    for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
                        broadcast = interfaceAddress.getBroadcast();
                        if (broadcast != null)
                            break;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return broadcast.getHostAddress();
    }



    public void SendBroadCast(final String bcAddr,final String Msg){
        AsyncTask<Void, Void, Void> sendData = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                DatagramSocket ds = null;
                try {

                    // A null bcAddr means the broadcast address of the local Wi-Fi or Ethernet
                    // interface; any other value, a broadcast or a single host, is used as given.
                    String bcastAddress = bcAddr==null?getBroadcastAddress():bcAddr;

                    InetAddress broadcast = InetAddress.getByName(bcastAddress);

                    Log.i("Broadcast",bcastAddress);

                    ds = new DatagramSocket();

                    DatagramPacket dp;
                    // The byte length, not the character count, sizes the packet, so text with
                    // multi-byte characters is sent whole in the platform's default charset.
                    dp = new DatagramPacket(Msg.getBytes(), Msg.getBytes().length, broadcast, portSend);
                    // Needed for the socket to be allowed to send to a broadcast address.
                    ds.setBroadcast(true);
                    ds.send(dp);

                } catch (Exception e) {
                    // Any failure, from the name lookup to the send, is only printed; the caller
                    // gets no result.
                    e.printStackTrace();
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        };

        // The thread pool lets sends run while the server task keeps looping; on the serial
        // executor a send would wait behind the endless receive loop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            sendData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            sendData.execute();
    }
    public void startUdpServer(){
        Server_Running = true;
        AsyncTask<Void, Void, Void> async_UDP_server = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                DatagramSocket ds_Receiver = null;
                try  {
                    // Datagrams longer than 4096 bytes are cut to the buffer size; the same buffer
                    // and packet are reused for every message.
                    byte[] lMsg = new byte[4096];
                    DatagramPacket dp = new DatagramPacket(lMsg, lMsg.length);
                    ds_Receiver = new DatagramSocket(portReceive);
                    // Published so stopUDPServer can close this socket from another thread.
                    receiving = ds_Receiver;
                    Log.i("Udp Server","Start While: ");
                    // The flag is read between datagrams; stopUDPServer also closes the socket,
                    // which ends a receive that is waiting.
                    while(Server_Running) {
                        Log.i("Udp Server"," whileing: ");
                        ds_Receiver.receive(dp);
                        // Only getLength bytes are decoded, so bytes left in the buffer by a
                        // longer earlier message never appear in a shorter one.
                        String Udp_Message = new String(lMsg, 0, dp.getLength());
                        String Sender_ip_address = dp.getAddress().getHostAddress();
                        Log.i("Udp Server", "Udp_Message: " + Udp_Message);

                        Intent intent = new Intent(NOTIFICATION);
                        Bundle b = new Bundle();
                        b.putString(Extra_msg, Udp_Message);
                        b.putString(Extra_sender_ip, Sender_ip_address);
                        intent.putExtras(b);
                        context.sendBroadcast(intent);
                    }

                } catch (Exception e) {
                    // Closing the socket from stopUDPServer also lands here, as receive then
                    // throws; the finally block closes the socket in every case.
                    Log.i("Udp Server", "Udp_Message: " +"Exc");
                    e.printStackTrace();
                } finally {
                    Log.i("Udp Server", "Udp_Message: " +"Finally");
                    if (ds_Receiver != null) {
                        ds_Receiver.close();
                    }
                }
                return null;
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            async_UDP_server.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            async_UDP_server.execute();

    }

    public void stopUDPServer(){

        // Called before any start, receiving is null and only the flag is cleared, and
        // startUdpServer sets the flag back to true anyway.
        Server_Running = false;
        if (receiving != null)
            receiving.close();

    }

    /**
     * Shows s as a long toast through the stored context.
     */
    public void GetMsg(String s){
        Toast.makeText(context,s,Toast.LENGTH_LONG).show();
    }
}
