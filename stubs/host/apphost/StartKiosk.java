/*
 * The start command's entry (README): starts the app as Android would, with Robolectric as the
 * host: the application class, then KioskActivity, with WorkerService bound and the contents list
 * taken from the catalog server stand-in. It prints what the list shows.
 */
package apphost;

import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import catalogserver.CatalogServer;
import de.galvetix.dentaurum.dentalproducts.db.Configuration;
import de.galvetix.dentaurum.dentalproducts.kiosk.KioskActivity;

@RunWith(RobolectricTestRunner.class)
public class StartKiosk {

    @Test
    public void start() throws Exception {
        Configuration configuration = Configuration.getInstance();
        CatalogServer server = new CatalogServer(new File("stubs/catalog"),
                configuration.getHttpAuthLogin(), configuration.getHttpAuthPassword());
        server.start(0);
        System.setProperty("catalog.contents.url", server.getBaseUrl() + "/contents.plist");
        try {
            AndroidHost.bindWorkerService();
            ActivityController<KioskActivity> controller = Robolectric.buildActivity(KioskActivity.class).setup();
            ListView list = (ListView) controller.get().findViewById(R.id.lvItemsList);
            final ListAdapter adapter = list.getAdapter();
            AndroidHost.runUntil(() -> adapter.getCount() > 0, 30000);
            System.out.println("Kiosk list from " + configuration.getContentsPlistUrl() + ":");
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                System.out.println("  " + text(row, R.id.tvItemTextHeader) + " | "
                        + text(row, R.id.tvItemTextPublishedDate) + " | " + text(row, R.id.tvItemText)
                        + " | [" + ((Button) row.findViewById(R.id.btnDownloadCatalog)).getText() + "]");
            }
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
