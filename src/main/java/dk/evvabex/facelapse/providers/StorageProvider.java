package dk.evvabex.facelapse.providers;

import android.content.Context;
import android.media.ExifInterface;
import android.os.Environment;

import dk.evvabex.facelapse.objects.ImageData;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.utils.DateParserHelper;
import dk.evvabex.facelapse.utils.FileUtil;
import dk.evvabex.facelapse.utils.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class StorageProvider {

    public static final String FOLDER_PROJECTS = "projects";
    public static final String FOLDER_PROJECT_PRE = "project";
    public static final String FOLDER_PICTURES = "pictures";
    public static final String FILE_PROJECT_INFO = "project_info";
    public static final String FILE_IMAGE_RAW = "raw.jpg";
    public static final String FILE_IMAGE_INFO = "image_info";
    public static final String FILE_IMAGE_EDITED = "edited.jpg";

    public static File internalStoragePath(Context c) {
        return c.getFilesDir();
    }

    public static File projectFolder(Context c, long timestamp) {
        // For timestamp 1500 this is files/projects/project1500, because the id is appended to the
        // prefix with no separator.
        File folder = new File(projectsFolder(c), FOLDER_PROJECT_PRE + String.valueOf(timestamp));
        folder.mkdirs();
        return folder;
    }

    public static File projectsFolder(Context c) {
        File folder = new File(internalStoragePath(c), FOLDER_PROJECTS);
        folder.mkdirs();
        return folder;
    }

    public static File getProjectFile(Context c, long timestamp) {
        // Only the folder is created here; the project_info file itself exists only after
        // saveProject writes it.
        return new File(projectFolder(c, timestamp), FILE_PROJECT_INFO);
    }

    public static File picturesFolder(Context c, long timestamp) {
        File folder = new File(projectFolder(c, timestamp), FOLDER_PICTURES);
        folder.mkdirs();
        return folder;
    }

    public static File pictureFolder(Context c, long pTimestamp, long iTimestamp) {
        File folder = new File(picturesFolder(c, pTimestamp), String.valueOf(iTimestamp));
        folder.mkdirs();
        return folder;
    }

    public static File pictureFolder(Context c, ImageData i) {
        // Same path as the three-argument overload, taken from the image's parent id and its own
        // timestamp.
        File folder = new File(picturesFolder(c, i.getParentId()), String.valueOf(i.getTimestamp()));
        folder.mkdirs();
        return folder;
    }

    public static File getRawPicture(Context c, long pTimestamp, long iTimestamp) {
        // A file named plain raw in the image folder is copied to raw.jpg and then removed, so
        // later calls find raw.jpg directly. If the copy throws, the old file stays and the
        // raw.jpg path is still returned.
        if (new File(pictureFolder(c, pTimestamp, iTimestamp), "raw").exists()) {
            try {
                FileUtil.copy(new File(pictureFolder(c, pTimestamp, iTimestamp), "raw"),
                        new File(pictureFolder(c, pTimestamp, iTimestamp), FILE_IMAGE_RAW));
                new File(pictureFolder(c, pTimestamp, iTimestamp), "raw").delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return new File(pictureFolder(c, pTimestamp, iTimestamp), FILE_IMAGE_RAW);
    }

    public static File getEditedPicture(Context c, long pTimestamp, long iTimestamp) {
        // Same renaming as getRawPicture, from edited to edited.jpg.
        if (new File(pictureFolder(c, pTimestamp, iTimestamp), "edited").exists()) {
            try {
                FileUtil.copy(new File(pictureFolder(c, pTimestamp, iTimestamp), "edited"),
                        new File(pictureFolder(c, pTimestamp, iTimestamp), FILE_IMAGE_EDITED));
                new File(pictureFolder(c, pTimestamp, iTimestamp), "edited").delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return new File(pictureFolder(c, pTimestamp, iTimestamp), FILE_IMAGE_EDITED);
    }

    public static File pictureData(Context c, long pTimestamp, long iTimestamp) {
        return new File(pictureFolder(c, pTimestamp, iTimestamp), FILE_IMAGE_INFO);
    }

    public static ArrayList<File> getProjectFiles(Context c) {
        ArrayList<File> folders = new ArrayList<>();
        File f = projectsFolder(c);

        // Only subfolders that already contain project_info count, so project folders created by
        // the folder getters but never saved are skipped.
        for (File folder : f.listFiles()) {
            if (folder.isDirectory()) {
                File check = new File(folder, FILE_PROJECT_INFO);
                if (check.exists()) {
                    folders.add(check);
                }
            }
        }

        return folders;
    }

    public static ArrayList<File> getEditedImageFiles(Context c, Project p) {
        ArrayList<File> fileArrayList = new ArrayList<>();
        File f = picturesFolder(c, p.getId());

        // Collects edited.jpg from each image folder that has one, in the order listFiles gives,
        // which File does not guarantee to be sorted.
        for (File folder : f.listFiles()) {
            if (folder.isDirectory()) {
                File check = new File(folder, FILE_IMAGE_EDITED);
                if (check.exists()) {
                    fileArrayList.add(check);
                }
            }
        }

        return fileArrayList;
    }

    public static void saveProject(Context c, Project p) {
        JSONUtil.saveToFile(getProjectFile(c, p.getId()), p.toJSON());
        // Saving a project also makes it the current one, so currentProject returns it next.
        PrefProvider.setCurrentProjectID(c, p.getId());
    }

    public static Project currentProject(Context c) {
        Project project = null;
        long id = PrefProvider.getCurrentProjectId(c);

        // An id of 0 is the preference default, meaning no project was ever saved, so null is
        // returned.
        if (id != 0) {
            File projectFile = StorageProvider.getProjectFile(c, id);
            JSONObject projectData = JSONUtil.loadFromFile(projectFile);
            project = new Project(projectData);
        }

        return project;
    }

    /**
     * Reads the EXIF DateTime tag and returns it as epoch milliseconds. Returns 0 if the file
     * can't be opened as EXIF, the tag is missing or DateParserHelper returns null.
     */
    public static long getTimestampFromfile(File image) {
        ExifInterface exif = null;
        long time = 0;

        try {
            exif = new ExifInterface(image.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null) {
            String exifTimestamp = exif.getAttribute(ExifInterface.TAG_DATETIME);
            Date date = DateParserHelper.parse(exifTimestamp);
            if (date != null) {
                time = date.getTime();
            }
        }

        return time;
    }

    public static void saveImageData(Context c, ImageData i) {
        long timestampFromfile = getTimestampFromfile(i.getRaw(c));
        // The taken timestamp is replaced only when EXIF gave one; otherwise the value already in
        // i is kept before the JSON is written.
        if (timestampFromfile != 0) {
            i.setTakenTimestamp(timestampFromfile);
        }
        // The JSON goes to image_info in the folder for the image's parent project and its own
        // timestamp.
        JSONUtil.saveToFile(pictureData(c, i.getParentId(), i.getTimestamp()), i.toJSON());
    }

    public static File pictureData(Context c, ImageData i) {
        return pictureData(c, i.getParentId(), i.getTimestamp());
    }

    public static File getEditedPicture(Context c, ImageData i) {
        return getEditedPicture(c, i.getParentId(), i.getTimestamp());
    }

    public static ArrayList<File> getRawImageFiles(Context c, Project p) {
        ArrayList<File> fileArrayList = new ArrayList<>();
        File f = picturesFolder(c, p.getId());

        // Same scan as getEditedImageFiles, but for raw.jpg.
        for (File folder : f.listFiles()) {
            if (folder.isDirectory()) {
                File check = new File(folder, FILE_IMAGE_RAW);
                if (check.exists()) {
                    fileArrayList.add(check);
                }
            }
        }

        return fileArrayList;
    }

    public static ArrayList<File> getImageDataFiles(Context c, Project p) {
        ArrayList<File> fileArrayList = new ArrayList<>();
        File f = picturesFolder(c, p.getId());

        // Collects the image_info JSON of each image folder; folders without it are skipped.
        for (File folder : f.listFiles()) {
            if (folder.isDirectory()) {
                File check = new File(folder, FILE_IMAGE_INFO);
                if (check.exists()) {
                    fileArrayList.add(check);
                }
            }
        }

        return fileArrayList;
    }

    public static File getTempJpgFile(Context c) {
        File file = new File(c.getFilesDir(), "temp.jpg");
        return file;
    }

    public static File getTempFile(Context c, String name) {
        // The file sits directly in internal storage; unlike the project paths, no folder is
        // created.
        File file = new File(c.getFilesDir(), "" + name);
        return file;
    }

    public static Project getProject(Context c, long timestamp) {
        // Loads project_info for the given id without checking that the file exists.
        return new Project(JSONUtil.loadFromFile(StorageProvider.getProjectFile(c, timestamp)));
    }

    public static File getMovieFilesDir(Context c) {
        // When external storage is mounted, movies go to the app's own DCIM folder on it;
        // otherwise they fall back to internal storage.
        Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        File path = c.getFilesDir();

        if (isSDPresent) {
            path = c.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        }

        return path;
    }

    public static ArrayList<File> getVideoFiles(Context c) {
        ArrayList<File> fileArrayList = new ArrayList<>();
        File f = getMovieFilesDir(c);

        // Lists files whose names end in .gif, matched case-sensitively.
        for (File file : f.listFiles()) {
            if (file.getName().endsWith(".gif")) {
                if (file.exists()) {
                    fileArrayList.add(file);
                }
            }
        }

        return fileArrayList;
    }


    public static File externalStorage(Context c) {
        Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        File path = c.getFilesDir();

        if (isSDPresent) {
            // Unlike getMovieFilesDir, this is the root of shared external storage, not an
            // app-specific folder.
            path = Environment.getExternalStorageDirectory();
        }

        return path;
    }

    public static ArrayList<File> getBackupFiles(Context c) {
        ArrayList<File> fileArrayList = new ArrayList<>();
        File f = externalStorage(c);

        // Backups are found as .zip files directly in that root; subfolders are not searched.
        for (File file : f.listFiles()) {
            if (file.getName().endsWith(".zip")) {
                if (file.exists()) {
                    fileArrayList.add(file);
                }
            }
        }

        return fileArrayList;
    }
}
