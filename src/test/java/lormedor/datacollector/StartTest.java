package lormedor.datacollector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The launcher screen starts, and its About item opens the About screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsToolbarTodayAndStoredProducts() {
        new Product(0, "4006381333931", 2, "2026-12-01 10:00:00", "", "").save(RuntimeEnvironment.getApplication());
        ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();

        assertEquals("Data Collector", act.getSupportActionBar().getTitle());
        assertEquals(new SimpleDateFormat("EEEE , dd MMMM").format(new Date()),
                ((TextView) act.findViewById(R.id.tvToday)).getText().toString());
        RecyclerView list = act.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("4006381333931", ((TextView) list.getChildAt(0).findViewById(R.id.tvBarcode)).getText().toString());
    }

    @Test
    public void aboutItemOpensAboutWithNameAndVersion() {
        ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
        shadowOf(act).clickMenuItem(R.id.action_about);

        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(ActAbout.class.getName(), started.getComponent().getClassName());
        ActAbout about = Robolectric.buildActivity(ActAbout.class, started).setup().get();
        assertEquals("About", about.getSupportActionBar().getTitle());
        assertEquals("Data Collector\n1.0", ((TextView) about.findViewById(R.id.tvAbout)).getText().toString());
    }
}
