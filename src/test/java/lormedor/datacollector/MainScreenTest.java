/*
 * Drives the main screen through taps on its views and menu, then checks both the stored products
 * and the rows the list lays out. Each test starts from AppTest's defaults: quantities add up,
 * exported rows are deleted, and groups and expiry dates stay off unless a test turns them on. The
 * tests cover typed entry, refusal of an empty barcode, repeated barcodes, editing and deleting a
 * row, picking an expiry date, choosing and naming groups, CSV export of one group, and the menu's
 * links and exit.
 */
package lormedor.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

/** The main screen: entry, edit, delete, expiry date, groups, CSV export and menu. */
public class MainScreenTest extends AppTest {

    @Test
    public void typedProductIsStoredAndListed() {
        ActMain main = startMain();
        main.findViewById(R.id.fab2).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutInput).getVisibility());
        assertTrue(main.findViewById(R.id.edtBarcode).isEnabled());
        // The panel opens with quantity 1, so a save without typing a quantity stores 1, as
        // checked below.
        assertEquals("1", ((TextView) main.findViewById(R.id.edtAmount)).getText().toString());
        ((TextView) main.findViewById(R.id.edtBarcode)).setText("5012345678900");
        click(main, "Save");

        assertEquals(View.GONE, main.findViewById(R.id.layoutInput).getVisibility());
        ArrayList<Product> products = stored();
        assertEquals(1, products.size());
        assertEquals(1f, products.get(0).amount, 0);
        // Only the first ten characters, the date, are compared, since scanDate also carries the
        // time of saving.
        assertEquals(Funcs.sqlCurDateAsString(), products.get(0).scanDate.substring(0, 10));
        assertEquals("5012345678900", rowText(main, 0, R.id.tvBarcode));
    }

    @Test
    public void emptyBarcodeIsRefusedAndCancelStoresNothing() {
        ActMain main = startMain();
        main.findViewById(R.id.fab2).performClick();
        // Save with an empty barcode only toasts and keeps the panel open, and Cancel afterwards
        // drops the typed 123 without storing it.
        click(main, "Save");
        assertToast("Enter barcode");
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutInput).getVisibility());

        ((TextView) main.findViewById(R.id.edtBarcode)).setText("123");
        click(main, "Cancel");
        assertEquals(View.GONE, main.findViewById(R.id.layoutInput).getVisibility());
        assertEquals(0, stored().size());
    }

    @Test
    public void sameProductAddsUpOrReplacesByCollectQuantities() {
        ActMain main = startMain();
        typeProduct(main, "111", "3");
        typeProduct(main, "111", "2");
        assertEquals(1, stored().size());
        // With collect_quantities on, the repeated 111 is added to the existing row, 3 + 2 = 5,
        // leaving one stored product and one list row.
        assertEquals(5f, stored().get(0).amount, 0);
        assertEquals(1, rows(main).getAdapter().getItemCount());

        // Turning the static setting off mid-test makes the next save replace the quantity
        // instead, so it becomes 4, shown as 4.0 because the amount is a float.
        Settings.collect_quantities = false;
        typeProduct(main, "111", "4");
        assertEquals(4f, stored().get(0).amount, 0);
        assertEquals("4.0", rowText(main, 0, R.id.tvAmount));
    }

    @Test
    public void editReplacesTheRowsQuantity() {
        store("222", 3, "", "");
        store("333", 7, "", "");
        ActMain main = startMain();
        // Editing fills the panel from the second row, 333 with 7.0, and locks the barcode so only
        // the quantity can change.
        rows(main).getChildAt(1).findViewById(R.id.btnEdit).performClick();
        assertFalse(main.findViewById(R.id.edtBarcode).isEnabled());
        assertEquals("333", ((TextView) main.findViewById(R.id.edtBarcode)).getText().toString());
        assertEquals("7.0", ((TextView) main.findViewById(R.id.edtAmount)).getText().toString());
        ((TextView) main.findViewById(R.id.edtAmount)).setText("2");
        click(main, "Save");

        assertEquals(2, stored().size());
        // The first row keeps 3 while the edited row goes from 7 to 2.
        assertEquals(3f, stored().get(0).amount, 0);
        assertEquals(2f, stored().get(1).amount, 0);
        assertEquals("2.0", rowText(main, 1, R.id.tvAmount));
    }

    @Test
    public void deleteAsksThenRemovesTheRow() {
        store("222", 3, "", "");
        store("333", 7, "", "");
        ActMain main = startMain();
        rows(main).getChildAt(0).findViewById(R.id.btnDelete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this product?", shadowOf(dialog).getMessage().toString());
        // The neutral button is the one that confirms here, so row 0, 222, is deleted and 333
        // stays.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);

        assertEquals(1, stored().size());
        assertEquals("333", stored().get(0).barcode);
        assertEquals(1, rows(main).getAdapter().getItemCount());
    }

    @Test
    public void expiryDateIsPickedAndStored() {
        Settings.useExpireDate = true;
        ActMain main = startMain();
        TextView expiry = main.tvExpireDate;
        assertEquals(View.VISIBLE, expiry.getVisibility());
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        // With expiry dates on, the bar starts one year from today, formatted by
        // Funcs.sqlDateToStr.
        assertEquals("Expiry date : " + Funcs.sqlDateToStr(nextYear), expiry.getText().toString());

        main.findViewById(R.id.fab2).performClick();
        expiry.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2028, Calendar.MARCH, 15);
        // The picker's positive button takes the date, which is later stored as 2028-03-15, with
        // the zero-based MARCH written as month 03.
        press(picker, DialogInterface.BUTTON_POSITIVE);
        ((TextView) main.findViewById(R.id.edtBarcode)).setText("444");
        click(main, "Save");

        assertEquals("2028-03-15", stored().get(0).expireDate);
        assertEquals("2028-03-15", rowText(main, 0, R.id.tvExpireDate));
    }

    @Test
    public void groupsAreChosenAndNewOnesNamed() {
        Settings.useGroups = true;
        store("555", 1, "", "");
        store("666", 2, "", "shelf");
        ActMain main = startMain();
        TextView groupBar = main.findViewById(R.id.tvGroups);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutGroups).getVisibility());
        // With groups on, the bar starts at the default group, which holds only the ungrouped 555
        // row.
        assertEquals("Group : Default group", groupBar.getText().toString());
        assertEquals(1, rows(main).getAdapter().getItemCount());

        groupBar.performClick();
        // Item 1 is shelf here, as the bar text shows, and the list narrows to its single product,
        // 666.
        choose(1);
        assertEquals("Group : shelf", groupBar.getText().toString());
        assertEquals("666", rowText(main, 0, R.id.tvBarcode));
        assertEquals(1, rows(main).getAdapter().getItemCount());

        main.findViewById(R.id.btnAddGroup).performClick();
        AlertDialog named = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(named).getView()).setText("  ");
        // A name of only spaces counts as empty: it is refused with a toast, and the current group
        // stays shelf.
        press(named, DialogInterface.BUTTON_POSITIVE);
        assertToast("Enter group name");
        assertEquals("Group : shelf", groupBar.getText().toString());

        main.findViewById(R.id.btnAddGroup).performClick();
        named = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(named).getView()).setText("cellar");
        press(named, DialogInterface.BUTTON_POSITIVE);
        // A new name becomes the current group at once and is empty until 777 is typed into it, as
        // the third stored row.
        assertEquals("Group : cellar", groupBar.getText().toString());
        assertEquals(0, rows(main).getAdapter().getItemCount());
        typeProduct(main, "777", "1");
        assertEquals("cellar", stored().get(2).group);
    }

    @Test
    public void csvExportWritesTheGroupSharesItAndDeletesIt() throws Exception {
        Settings.useGroups = true;
        store("555", 1, "", "");
        store("666", 2.5f, "2027-01-31", "shelf");
        store("667", 1, "", "shelf");
        ActMain main = startMain();
        main.findViewById(R.id.tvGroups).performClick();
        choose(1);
        shadowOf(main).clickMenuItem(R.id.action_export_excel);
        // The export asks for a permission first, and the file appears only once grantAsked
        // answers it.
        grantAsked(main);

        File[] files = new File(Funcs.appDir()).listFiles();
        assertEquals(1, files.length);
        // The name is pdc_, the group name, then the date and the time with dashes and an
        // underscore.
        assertTrue(files[0].getName().matches("pdc_shelf\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.csv"));
        // Every cell is quoted, amounts keep their float text (2.5, 1.0), an empty expiry stays an
        // empty cell, the scan stamp splits into date and time, and there is no final newline.
        assertEquals("\"Barcode\",\"Quantity\",\"Expiration\",\"scan date\",\"scan time\"\n"
                        + "\"666\",\"2.5\",\"2027-01-31\",\"2026-12-01\",\"10:00:00\"\n"
                        + "\"667\",\"1.0\",\"\",\"2026-12-01\",\"10:00:00\"",
                new String(Files.readAllBytes(files[0].toPath())));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(files[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // With delete_exported_data on, both shelf rows are deleted, so 555 is left as the only
        // stored product and list row.
        assertEquals(1, stored().size());
        assertEquals("555", rowText(main, 0, R.id.tvBarcode));
    }

    @Test
    public void csvExportOfAnEmptyListIsRefused() {
        ActMain main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_export_excel);
        assertToast("No data");
        // An empty list stops at the toast, before any permission is asked.
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void menuOpensSettingsAndExportAndExitEndsTheApp() {
        ActMain main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(ActSettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_export);
        assertEquals(ActExport.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // exitApp catches the exit with status 0, and the screen is already finishing by then.
        exitApp(main);
        assertTrue(main.isFinishing());
    }
}
