/*
 * Robolectric tests that drive the backup screen of MainActivity through its menu and buttons. The
 * first test exports a project with two pictures to a zip in external storage, lists the exports,
 * deletes the project and imports it back, then compares the result. The second test checks that
 * an export with no projects shows no toast.
 */
package dk.evvabex.facelapse.Handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.TestData;
import dk.evvabex.facelapse.activities.BackupListActivity;
import dk.evvabex.facelapse.activities.MainActivity;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.providers.StorageProvider;
import dk.evvabex.facelapse.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void exportListAndImportBringBackTheProject() throws Exception {
        Project project = TestData.project(app, "P");
        // A distinctive left reference point, checked after the import to within 1e-6.
        project.setRefPointL(new PointF(.3f, .45f));
        StorageProvider.saveProject(app, project);
        // Two pictures with different colours and taken times; the import must bring back both.
        TestData.picture(app, project, TestData.colors()[0], 1000);
        TestData.picture(app, project, TestData.colors()[1], 2000);
        // Storage permissions are granted before the activity starts, so the backup screen can
        // read and write external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_backup);
        // Runs pending main-looper work so the backup screen is shown before its buttons are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.buttonExport).performClick();
        // Leaving the screen at once: the export still finishes.
        shadowOf(main).clickMenuItem(R.id.action_projects);
        // Polls every 20 ms, idling the looper, for up to 10 seconds until the export's "done"
        // toast appears.
        TestData.idleUntil(() -> "done".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("done", ShadowToast.getTextOfLatestToast());
        // The zip is named after the project.
        assertTrue(new File(StorageProvider.externalStorage(app), "P.zip").isFile());
        shadowOf(main).clickMenuItem(R.id.action_backup);
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.buttonExportsFolder).performClick();
        // Robolectric records the intent started by the button instead of launching it; the list
        // activity is then built from that intent.
        Intent list = shadowOf(main).getNextStartedActivity();
        BackupListActivity exports = Robolectric.buildActivity(BackupListActivity.class, list).setup().get();
        // The list is taken as the first child of the content root.
        ListView listView = (ListView) ((ViewGroup) exports.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("P.zip", listView.getAdapter().getItem(0));

        FileUtil.deleteFolderAndContent(project.getFolder(app));
        // With its folder deleted the project no longer appears in getProjects, so the import has
        // to recreate it.
        assertTrue(ProjectHandler.getProjects(app).isEmpty());
        main.findViewById(R.id.buttonImport).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser offers the zip names; clicking the first one imports P.zip.
        assertEquals("P.zip", shadowOf(chooser).getItems()[0].toString());
        shadowOf(chooser).clickOnItem(0);

        // Checked straight after the click without idling, so the import must finish within the
        // click.
        ArrayList<Project> projects = ProjectHandler.getProjects(app);
        assertEquals(1, projects.size());
        Project back = projects.get(0);
        assertEquals("P", back.getName());
        // The import keeps the project id, not just its name.
        assertEquals(project.getId(), back.getId());
        assertEquals(.3f, back.getRefPointL().x, 1e-6);
        assertEquals(.45f, back.getRefPointL().y, 1e-6);
        assertEquals(project.getRefPointR(), back.getRefPointR());
        assertEquals(2, back.getImageDatas(app).size());
    }

    @Test
    public void exportWithoutProjectsDoesNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_backup);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.buttonExport).performClick();
        // Lets the click handler enable clicks again, for the tests that follow.
        shadowOf(Looper.getMainLooper()).idle();
        // No toast at all, not even "done", when there is nothing to export.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
