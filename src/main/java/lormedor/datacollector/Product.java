/*
 * Describes one scanned product row and the products table's name and columns, which DBHelper and
 * Groups use to build SQL. save and delete hand the work to ProductRepo, and an id of 0 marks a
 * product not yet stored.
 */
package lormedor.datacollector;

import android.content.Context;

public class Product {

    public static String Table = "products";
    public static String fld_Id = "id";
    public static String fld_Barcode ="barcode";
    public static String fld_Amount = "amount";
    public static String fld_ScanDate = "scan_date";
    public static String fld_ExpireDate = "expire_date";
    public static String fld_group = "group_name";

    int id = 0;
    String barcode = "";
    float amount = 0;
    String scanDate = "";
    String expireDate = "";
    String group = "";

    public Product(){

    }

    public Product(int id, String barcode, float amount, String scanDate, String expireDate,String group){
        this.id = id;
        this.barcode = barcode;
        this.amount = amount;
        this.scanDate = scanDate;
        this.expireDate = expireDate;
        this.group = group;
    }

    /**
     * Puts every field back to its default, including id, so a later save inserts a new row.
     */
    public void reset(){
        this.id = 0;
        this.barcode = "";
        this.amount = 0;
        this.scanDate = "";
        this.expireDate = "";
        this.group = "";
    }

    public boolean select(int id){
        boolean result = true;
        return result;
    }

    public boolean save(Context context){
        boolean result = true;
        if (this.id==0){
            // Insert path: a positive returned id is kept so the next save updates that row;
            // otherwise id stays 0 and save reports false.
            ProductRepo productRepo= new ProductRepo(context);
            int ins_id = productRepo.insert(this);
            if (ins_id>0){
                this.id = ins_id;
            }
           result = ins_id>0;
        }else{
            ProductRepo productRepo= new ProductRepo(context);
            // Succeeds only if the update touched at least one row.
            int upd = productRepo.update(this);
            result = upd>0;
        }
        return result;
    }

    /**
     * Returns ProductRepo.delete's answer for this id; the fields, id included, are left as they
     * are.
     */
    public boolean delete(Context context){
        boolean result = false;
        ProductRepo productRepo= new ProductRepo(context);
        result = productRepo.delete(this.id);
        return result;
    }
}
