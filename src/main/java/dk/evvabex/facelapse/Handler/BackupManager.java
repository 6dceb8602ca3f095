/*
 * Exports a project's folder as a zip on external storage and restores a chosen zip into the
 * projects folder. exportZip walks the folder through addToZip, which names each file entry by its
 * path below the projects folder, so restore can resolve every entry name against that folder and
 * rebuild the same layout. importZip shows the names from StorageProvider.getBackupFiles in a
 * dialog and restores the picked file inside the click handler. Failures are logged, and import
 * also reports the outcome in a toast.
 */
package dk.evvabex.facelapse.Handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.providers.StorageProvider;
import dk.evvabex.facelapse.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backups are zips of a project's folder, with paths relative to the projects folder, e.g.
 * project1500/pictures/1600/raw.jpg.
 */
public class BackupManager {
    private static final String TAG = "BackupManager";

    /**
     * Writes "<project name>.zip" where getBackupFiles finds it.
     */
    public static void exportZip(Project project, Context c) {
        // The zip is named after the project, so a second export of the same project writes to the
        // same file.
        File zip = new File(StorageProvider.externalStorage(c), project.getName() + ".zip");
        try {
            // The try/finally closes the zip stream even when adding a file fails partway; an
            // IOException from either place ends in the catch below.
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
            try {
                File folder = project.getFolder(c);
                // The root entry name is the folder's own name, e.g. project1500, so every entry
                // starts with it.
                addToZip(out, folder, folder.getName());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "exportZip: " + zip, e);
        }
    }

    /**
     * Directories get no entry of their own, only their files, each named parent name + "/" +
     * child name; e.g. project1500 holding pictures/1600/raw.jpg gives the entry
     * project1500/pictures/1600/raw.jpg, and an empty directory leaves nothing in the zip.
     */
    private static void addToZip(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                addToZip(out, child, name + "/" + child.getName());
            }
            return;
        }
        // The entry must be opened before its bytes are copied and closed after them.
        out.putNextEntry(new ZipEntry(name));
        InputStream in = new FileInputStream(file);
        try {
            FileUtil.copy(in, out);
        } finally {
            in.close();
        }
        out.closeEntry();
    }

    /**
     * Lets the user choose one of the backups and restores it into the projects folder.
     */
    public static void importZip(final Activity activity) {
        final ArrayList<File> backups = StorageProvider.getBackupFiles(activity);
        String[] names = new String[backups.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = backups.get(i).getName();
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.choose_backup)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            restore(backups.get(which), activity);
                            Toast.makeText(activity, "Imported", Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            Log.e(TAG, "importZip: " + backups.get(which), e);
                            Toast.makeText(activity, "Import failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
    }

    /**
     * Each entry name is resolved against the projects folder, and parent folders are made first
     * because the zip holds file entries only.
     */
    private static void restore(File zip, Context c) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(StorageProvider.projectsFolder(c), entry.getName());
                file.getParentFile().mkdirs();
                // The ZipInputStream yields only the current entry's bytes until getNextEntry is
                // called again.
                FileUtil.copy(in, file);
            }
        } finally {
            in.close();
        }
    }
}
