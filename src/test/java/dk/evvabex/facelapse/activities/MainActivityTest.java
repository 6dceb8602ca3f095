/*
 * Checks what MainActivity shows on start. With no project it shows the projects grid, visible and
 * empty, and no fragment. With a current project that holds pictures it shows that project's
 * overview and hides the projects grid.
 */
package dk.evvabex.facelapse.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.GridView;

import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.TestData;
import dk.evvabex.facelapse.adapters.ProjectsGridAdapter;
import dk.evvabex.facelapse.fragments.ProjectOverviewFragment;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.providers.StorageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startWithoutProjectShowsEmptyProjectsGrid() {
        // setupActivity runs create, start and resume before the views are read.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.gridViewMain);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertTrue(grid.getAdapter() instanceof ProjectsGridAdapter);
        // With no stored project the adapter has no items.
        assertEquals(0, grid.getAdapter().getCount());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container));
        // Looking for a current project leaves no empty project folder behind.
        assertEquals(0, StorageProvider.projectsFolder(app).list().length);
    }

    @Test
    public void startWithCurrentProjectShowsItsOverview() throws Exception {
        Project project = TestData.project(app, "Me");
        // One picture per colour; the count of 3 asserted below relies on TestData.colors giving
        // three.
        for (int color : TestData.colors()) TestData.picture(app, project, color, 1000);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The container holds the overview fragment for the current project.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProjectOverviewFragment);
        GridView overview = (GridView) activity.findViewById(R.id.gridView);
        assertEquals(3, overview.getAdapter().getCount());
        // The projects grid is hidden while the overview is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.gridViewMain).getVisibility());
    }
}
