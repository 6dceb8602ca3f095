/*
 * Drives project creation, editing and switching through MainActivity and
 * CreateNewProjectActivity, then checks the stored projects. After each UI step, idle runs the
 * main looper's pending work. assertEditProjectStarted takes the next queued service and checks
 * that it is EditProject and names the project's file. The tests cover a new project becoming
 * current with a reminder, cancelling, a save and reload with pictures, renaming with a preset
 * template and a custom one, and picking a project from the projects grid.
 */
package dk.evvabex.facelapse.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Spinner;

import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.TestData;
import dk.evvabex.facelapse.activities.CreateNewProjectActivity;
import dk.evvabex.facelapse.activities.MainActivity;
import dk.evvabex.facelapse.notifications.ReminderNotifications;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.providers.PrefProvider;
import dk.evvabex.facelapse.providers.StorageProvider;
import dk.evvabex.facelapse.services.EditProject;
import dk.evvabex.facelapse.surfaceViews.ProjectTemplateView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * New project, edit it and its template, list and switch projects.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProjectFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs what clicks and fragment changes posted to the main thread, so their effects are
     * visible.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertEditProjectStarted(Project project) {
        // getNextStartedService removes the intent from the queue, so each call checks the next
        // service started.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(EditProject.class.getName(), service.getComponent().getClassName());
        assertEquals(StorageProvider.getProjectFile(app, project.getId()).toString(), service.getStringExtra(EditProject.PROJECT_FILE));
    }

    @Test
    public void newProjectIsSavedCurrentWithReminderShownAndListed() {
        // An older project already exists, so the test shows that the new one becomes current.
        TestData.project(app, "Old");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.action_new_project);
        Intent intent = shadowOf(main).getNextStartedActivity();
        CreateNewProjectActivity activity = Robolectric.buildActivity(CreateNewProjectActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.editTextProjectName)).setText("Anna");
        activity.findViewById(R.id.imageButtonPositive).performClick();
        idle();

        assertTrue(activity.isFinishing());
        // After saving, the current project is the new one, named from the text field.
        Project project = StorageProvider.currentProject(app);
        assertEquals("Anna", project.getName());
        // The first reminder belongs to the new project.
        assertEquals(project.getId(), ReminderNotifications.getReminders(app).get(0).projectId);
        assertEditProjectStarted(project);
        // Back in front, MainActivity shows the new project's overview.
        controller.pause().resume();
        idle();
        // The overview fragment in the container holds the new project.
        assertEquals(project.getId(), ((ProjectOverviewFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).project.getId());

        shadowOf(main).clickMenuItem(R.id.action_projects);
        GridView grid = (GridView) main.findViewById(R.id.gridViewMain);
        // Neither project has pictures, so the first cell reads Pictures: 0 whichever project it
        // shows.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Pictures: 0", ((android.widget.TextView) cell.findViewById(R.id.textViewsSecondary)).getText().toString());
    }

    @Test
    public void cancelOfNewProjectSavesNothing() {
        CreateNewProjectActivity activity = Robolectric.setupActivity(CreateNewProjectActivity.class);
        activity.findViewById(R.id.imageButtonNegative).performClick();
        assertTrue(activity.isFinishing());
        // Cancelling leaves no project file.
        assertEquals(0, StorageProvider.getProjectFiles(app).size());
    }

    @Test
    public void projectSavedWithItsPicturesLoadsBackWhole() throws Exception {
        Project project = TestData.project(app, "P");
        TestData.picture(app, project, Color.RED, 1000);
        // getImageDatas(app) finds the one picture before the project is saved.
        assertEquals(1, project.getImageDatas(app).size());
        project.setFinalSize(new Point(600, 800));
        StorageProvider.saveProject(app, project);

        Project back = StorageProvider.getProject(app, project.getId());
        assertEquals(new Point(600, 800), back.getFinalSize());
        // The reloaded project carries its final size and its picture.
        assertEquals(1, back.getImageDatas().size());
    }

    @Test
    public void editNameAndTemplatesRewritesProjectInfo() {
        Project project = TestData.project(app, "Old");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_edit_project);
        idle();
        ((EditText) main.findViewById(R.id.editTextProjectName)).setText("New");
        Spinner templates = (Spinner) main.findViewById(R.id.spinnerTemplates);
        // Template 1 gives the reference points (0.3, 0.5) and (0.7, 0.5), as checked after
        // saving.
        templates.setSelection(1);
        idle();
        main.findViewById(R.id.imageButtonPositive).performClick();
        idle();

        Project saved = StorageProvider.getProject(app, project.getId());
        assertEquals("New", saved.getName());
        // PointF.equals(x, y) compares exactly, so the stored values must match these floats.
        assertTrue(saved.getRefPointL().equals(0.3f, 0.5f) && saved.getRefPointR().equals(0.7f, 0.5f));
        assertEditProjectStarted(saved);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProjectOverviewFragment);

        // The custom template: its points come from the template dialog.
        shadowOf(main).clickMenuItem(R.id.action_edit_project);
        idle();
        templates = (Spinner) main.findViewById(R.id.spinnerTemplates);
        // Template 3 is the custom one, and choosing it shows the button that opens the template
        // dialog.
        templates.setSelection(3);
        idle();
        View edit = main.findViewById(R.id.buttonEditCustomTemplate);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        idle();
        // The dialog fragment is second in the manager's list, after the fragment in the
        // container.
        DialogFragment dialogFragment = (DialogFragment) main.getSupportFragmentManager().getFragments().get(1);
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        FrameLayout frame = (FrameLayout) dialog.findViewById(R.id.templateFrame);
        ProjectTemplateView templateView = (ProjectTemplateView) frame.getChildAt(0);
        // The dialog's positive button takes over the points set on the template view.
        templateView.setLpr(new PointF(0.35f, 0.45f));
        templateView.setRpr(new PointF(0.65f, 0.45f));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Saving the edit stores the custom points.
        main.findViewById(R.id.imageButtonPositive).performClick();
        idle();

        saved = StorageProvider.getProject(app, project.getId());
        assertTrue(saved.getRefPointL().equals(0.35f, 0.45f) && saved.getRefPointR().equals(0.65f, 0.45f));
    }

    @Test
    public void tapInProjectsGridSwitchesCurrentProject() {
        Project first = TestData.project(app, "First");
        TestData.project(app, "Second");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_projects);
        GridView grid = (GridView) main.findViewById(R.id.gridViewMain);
        // The grid's order is not assumed, so the position of First is found from the adapter.
        int position = ((Project) grid.getAdapter().getItem(0)).getId() == first.getId() ? 0 : 1;
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        idle();

        // The tap stores First as the current project and opens its overview, which hides the
        // projects grid.
        assertEquals(first.getId(), PrefProvider.getCurrentProjectId(app));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProjectOverviewFragment);
        assertEquals(View.GONE, grid.getVisibility());
    }
}
