package lormedor.datacollector;

/**
 * Holds a callback id and client id from the constructor; the other fields start as zero or empty
 * strings.
 */
public class Client {

    String callbackid ="";
    String clientid ="";

    int listtypeid=0;
    int compid = 0;
    String userid ="";
    String userName ="";
    String deviceName ="";

    public Client(String callbackid, String clientid) {
        this.callbackid = callbackid;
        this.clientid = clientid;
    }
}
