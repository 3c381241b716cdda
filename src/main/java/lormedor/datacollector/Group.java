package lormedor.datacollector;

/**
 * name holds the stored group_name value, and caption holds the text shown to the user. They differ
 * only for the default group.
 */
public class Group {
    int id=0;
    String name="";
    String caption="";

    public Group(String name,String caption){
        this.name = name;
        this.caption=caption;
    }
}
