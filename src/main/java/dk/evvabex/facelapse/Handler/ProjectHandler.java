package dk.evvabex.facelapse.Handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;

import dk.evvabex.facelapse.Interfaces.ImageSavedCallback;
import dk.evvabex.facelapse.activities.CameraActivity;
import dk.evvabex.facelapse.activities.CropActivity;
import dk.evvabex.facelapse.objects.ImageData;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.providers.PrefProvider;
import dk.evvabex.facelapse.providers.StorageProvider;
import dk.evvabex.facelapse.services.EditProject;
import dk.evvabex.facelapse.utils.FileUtil;
import dk.evvabex.facelapse.utils.JSONUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Finds the stored projects and brings new pictures into a project, from the camera or from the
 * system's image picker.
 */
public class ProjectHandler {
    private static final String TAG = "ProjectHandler";
    /**
     * ProjectOverviewFragment.PICK_PHOTO
     */
    private static final int PICK_PHOTO = 11;
    /**
     * Picked pictures wait here from onActivityResult until the fragment resumes.
     */
    private static final ArrayList<Uri> uriQue = new ArrayList<>();

    public static ArrayList<Project> getProjects(Context c) {
        ArrayList<Project> projects = new ArrayList<>();
        for (File file : StorageProvider.getProjectFiles(c)) {
            projects.add(new Project(JSONUtil.loadFromFile(file)));
        }
        return projects;
    }

    /**
     * Returns null when the id has no project_info. Unlike StorageProvider.getProjectFile, the
     * lookup leaves no empty folder behind for a missing id.
     */
    public static Project getProject(Context c, long id) {
        File folder = new File(StorageProvider.projectsFolder(c), StorageProvider.FOLDER_PROJECT_PRE + id);
        if (!new File(folder, StorageProvider.FILE_PROJECT_INFO).exists()) return null;
        return StorageProvider.getProject(c, id);
    }

    /**
     * The current project, else the newest stored one, else null.
     */
    public static Project loadLatestProject(Context c) {
        Project latest = getProject(c, PrefProvider.getCurrentProjectId(c));
        if (latest == null) {
            for (Project project : getProjects(c)) {
                if (latest == null || project.getId() > latest.getId()) latest = project;
            }
        }
        return latest;
    }

    /**
     * Renders every picture of the project again, as its template or size may have changed.
     */
    public static void editAll(Context c, Project project) {
        Intent intent = new Intent(c, EditProject.class);
        intent.putExtra(EditProject.PROJECT_FILE, StorageProvider.getProjectFile(c, project.getId()).toString());
        c.startService(intent);
    }

    public static void takeAndAddPicture(Activity activity) {
        activity.startActivity(new Intent(activity, CameraActivity.class));
    }

    public static void pickImage(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        fragment.startActivityForResult(intent, PICK_PHOTO);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity, ImageSavedCallback callback) {
        if (requestCode == PICK_PHOTO && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            uriQue.add(data.getData());
        }
    }

    /**
     * Copies each queued picture to a file and hands it to the callback.
     */
    public static void checkUriQue(Activity activity, ImageSavedCallback callback) throws FileNotFoundException {
        while (!uriQue.isEmpty()) {
            Uri uri = uriQue.remove(0);
            File file = StorageProvider.getTempFile(activity, "picked.jpg");
            InputStream in = activity.getContentResolver().openInputStream(uri);
            try {
                try {
                    FileUtil.copy(in, file);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "checkUriQue: " + uri, e);
                continue;
            }
            callback.imageSaved(file);
        }
    }

    /**
     * Adds the file as a new picture of the project and opens the crop screen on it.
     */
    public static void addPictureFile(Context c, File file, Project project) {
        ImageData imageData = new ImageData(c, project);
        try {
            FileUtil.copy(file, imageData.getRaw(c));
        } catch (IOException e) {
            Log.e(TAG, "addPictureFile: " + file, e);
            return;
        }
        StorageProvider.saveImageData(c, imageData);

        Intent intent = new Intent(c, CropActivity.class);
        intent.putExtra(CropActivity.IMAGE_DATA_FILE, StorageProvider.pictureData(c, imageData).toString());
        c.startActivity(intent);
    }
}
