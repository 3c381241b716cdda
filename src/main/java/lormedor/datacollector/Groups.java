/*
 * Loads each distinct group_name stored in products into a list of Group entries and keeps one of
 * them as the current choice. An empty name gets the default group caption, and an empty table
 * still yields one default entry, so the list is never empty and index 0 is always valid. select
 * shows the captions in a dialog, and onSelectGroup moves the index and notifies the listener.
 */
package lormedor.datacollector;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class Groups {

    public ArrayList<Group> items ;
    Context context;
    private int index=0;

    public Groups(Context context){
        this.context = context;
        items = new ArrayList<>();
        // Runs before any listener can be set, so the first onSelectGroup(0) notifies nobody.
        selectGroups();
    }

    public interface OnSelectListener{
        void onSelect(Group group);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener){
        this.onSelectListener = onSelectListener;
    }

    OnSelectListener onSelectListener;

    /**
     * Appends without checking for duplicates and leaves the current index as it is.
     */
    public void add(String name,String caption){
        items.add(new Group(name,caption));
    }

    private void selectGroups(){
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // Grouping by the column yields one row per distinct name.
        String qry = "SELECT "+Product.fld_group
        +" FROM "+Product.Table
        +" Group by "+Product.fld_group;
        Cursor cursor = database.rawQuery(qry,null);
        if (cursor.moveToFirst()){
            do{
                String str = cursor.getString(cursor.getColumnIndex(Product.fld_group));
                if (str.equals("")){
                    str = context.getString(R.string.default_group);
                }
                // name keeps the stored value, even when it is empty; only caption is replaced.
                items.add(new Group(cursor.getString(cursor.getColumnIndex(Product.fld_group)),str));
            }while(cursor.moveToNext());
        }else{
            items.add(new Group("",context.getString(R.string.default_group)));
        }
        onSelectGroup(0);
        cursor.close();
        database.close();
    }
    public String groupName(){
        return items.get(index).name;
    }

    public String groupCaption(){
        return items.get(index).caption;
    }


    /**
     * The current index is pre-checked, and tapping an item selects it and closes the dialog. Back
     * and outside taps are disabled, so Cancel is the only way out without a change.
     */
    public void select(){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        List<CharSequence> list = new ArrayList<>();
        for (int i= 0;i<items.size();i++){
            list.add(items.get(i).caption);
        }
        CharSequence[] charSequences = list.toArray(new CharSequence[list.size()]);
        builder.setTitle(context.getText(R.string.group))
                .setSingleChoiceItems(charSequences, index, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onSelectGroup(which);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(context.getText(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onSelectGroup(int index){
            this.index = index;
            if (onSelectListener !=null){
                onSelectListener.onSelect(items.get(index));
            }

    }

}
