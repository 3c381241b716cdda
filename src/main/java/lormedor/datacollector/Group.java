package lormedor.datacollector;

/**
 * name holds the stored group_name value, and captin holds the text shown to the user. They differ
 * only for the default group.
 */
public class Group {
    int id=0;
    String name="";
    String captin="";

    public Group(String name,String captin){
        this.name = name;
        this.captin=captin;
    }
}
