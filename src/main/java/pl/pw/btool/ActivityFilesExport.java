/*
 * Lists the files in the configured app home directory, newest first, as a table of checkboxes,
 * and exports the checked ones through FileExporter when the confirm button is pressed. onCreate
 * fills items with each file's name and absolute path. setupDataTable builds one row per entry,
 * and its checkbox adds or removes that path in selections. saveSelection then opens each selected
 * path and passes the stream to FileExporter.exportToDownloads. Both collections are cleared in
 * onCreate, so a recreated activity starts with nothing checked.
 */
package pl.pw.btool;

import android.content.Context;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.data.FileExporter;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;

public class ActivityFilesExport extends AppCompatActivity {
    private final static Logger log = Log4jHelper.getLogger(ActivityFilesExport.class);

    /**
     * Absolute paths of checked files; being a set, a path is held once however often it is
     * checked.
     */
    private Set<String> selections = new HashSet<>();
    /**
     * Display name to absolute path; the LinkedHashMap keeps insertion order, so rows appear in
     * the sorted order.
     */
    private HashMap<String, String> items = new LinkedHashMap<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSwitch.applySelectedTheme(this);

        setContentView(R.layout.activity_files_export);
        Button okDownloadButton = findViewById(R.id.btn_files_export_ok);
        okDownloadButton.setOnClickListener(view -> {
            // An empty selection also returns true, so the done message shows even when nothing
            // was checked.
            if (saveSelection()) {
                Toaster.toast(this, R.string.msg_done);
            }
        });

        Button cancelDownloadButton = findViewById(R.id.btn_files_export_back);
        cancelDownloadButton.setOnClickListener(view -> finish());

        String appHome = AppConfig.getInstance(this).getString(AppConfig.ConfigKey.APP_HOME_DIR);
        selections.clear();
        items.clear();
        File dir = new File(appHome);
        File[] files = dir.listFiles();
        // listFiles returns null when the directory is missing or unreadable, leaving the table
        // empty.
        if (dir.exists() && files != null) {
            // newest files first
            Arrays.sort(files, (f1, f2) ->
                    f2.lastModified() < f1.lastModified() ? -1 : (f2.lastModified() == f1.lastModified() ? 0 : 1));
            for (File file : files) {
                items.put(file.getName(), file.getAbsolutePath());
            }
        }
        setupDataTable();
    }

    private boolean saveSelection() {
        if (selections.isEmpty()) {
            return true;
        }
        // Stops at the first failure, so files exported before it stay exported and the rest are
        // skipped; HashSet iteration order decides which come first.
        for (String fileName : selections) {
            InputStream fis = null;
            try {
                File fileToDownload = new File(fileName);
                fis = new FileInputStream(fileToDownload);
                FileExporter.exportToDownloads(fileToDownload.getName(), fis, this);
            } catch (Exception e) {
                log.warn("Cannot export files", e);
                Toaster.toast(this, e.getMessage());
                return false;
            } finally {
                // Runs on the failure path too, so the stream is closed before returning false.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        log.warn("Cannot close stream", e);
                        e.printStackTrace();
                    }
                }
            }
        }
        return true;
    }

    private void setupDataTable() {
        final int evenRowColor = AppResources.getThemeColor(this, R.attr.rowEvenColor);
        final int oddRowColor = AppResources.getThemeColor(this, R.attr.rowOddColor);
        TableLayout layout = findViewById(R.id.tbl_files_export_selection);
        layout.removeAllViews();
        // The first row gets the odd colour, then colours alternate.
        boolean isOdd = true;
        for (Map.Entry<String, String> entry : items.entrySet()) {
            TableRow row = new TableRow(this);
            row.setBackgroundColor(isOdd ? oddRowColor : evenRowColor);
            isOdd = !isOdd;
            layout.addView(row);
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(entry.getKey());
            checkBox.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    // Stores the path, not the label, so saveSelection can open the file directly.
                    selections.add(entry.getValue());
                } else {
                    selections.remove(entry.getValue());
                }
            });
            checkBox.setEllipsize(TextUtils.TruncateAt.END);
            checkBox.setMaxLines(2);
            row.addView(checkBox);
        }
    }
}
