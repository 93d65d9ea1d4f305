/*
 * Robolectric test of the export screen. It writes a CSV into the app home directory and lets the
 * shadow content resolver capture the MediaStore insert and its output. It then ticks the file's
 * checkbox and presses OK. Finally it checks the inserted name, the copied bytes and the done
 * toast.
 */
package pl.pw.btool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import pl.pw.btool.config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class ActivityFilesExportTest {

    @After
    public void tearDown() throws Exception {
        // Resets TestConnection after each test, so the next test starts from it reset.
        TestConnection.reset();
    }

    @Test
    public void checkedFileIsCopiedToDownloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File home = new File(AppConfig.getInstance(app).getString(AppConfig.ConfigKey.APP_HOME_DIR));
        // The screen should list this file, and the test expects it in the first row.
        Files.write(new File(home, "live-data.csv").toPath(), "Time;Rpm\n".getBytes(StandardCharsets.UTF_8));
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The resolver counts up from this value, so the insert gets id 1 and writes into the
        // stream registered below for .../1.
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream download = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), download);

        ActivityFilesExport screen = Robolectric.buildActivity(ActivityFilesExport.class).setup().get();
        TableLayout table = screen.findViewById(R.id.tbl_files_export_selection);
        // The checkbox is the first child of the first table row.
        CheckBox file = (CheckBox) ((TableRow) table.getChildAt(0)).getChildAt(0);
        assertEquals("live-data.csv", file.getText().toString());
        file.performClick();
        screen.findViewById(R.id.btn_files_export_ok).performClick();

        assertEquals("live-data.csv", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Downloads.DISPLAY_NAME));
        // Compares the captured download with the file's contents, read back as UTF-8 text.
        assertEquals("Time;Rpm\n", download.toString("UTF-8"));
        assertEquals(app.getString(R.string.msg_done), ShadowToast.getTextOfLatestToast());
    }
}
