package lormedor.datacollector;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one server's name and IP address along with its clients, starting empty.
 */
public class LormedorServers {

    public String servername="";
    public String server_ip="";
    public List<Client> clientList ;

    public LormedorServers(){
        clientList = new ArrayList<>();
    }
}
