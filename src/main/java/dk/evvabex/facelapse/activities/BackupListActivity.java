/*
 * Shows the names of the files StorageProvider.getBackupFiles returns in a ListView built in code;
 * its rows have no click handling.
 */
package dk.evvabex.facelapse.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.providers.StorageProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the exported backups by file name.
 */
public class BackupListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> names = new ArrayList<>();
        for (File file : StorageProvider.getBackupFiles(this)) {
            names.add(file.getName());
        }
        ListView listView = new ListView(this);
        // The names are read once in onCreate, so a backup made later appears only when the
        // activity is created again.
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item, names));
        setContentView(listView);
    }
}
