/*
 * The start screen switches one layout between two modes: a fragment in R.id.container, or the
 * shared gridView listing projects, movies or reminders. showFragment hides the grid and replaces
 * the fragment, while showList removes any fragment and shows the grid with a new adapter, column
 * count and click listener. The current project id in PrefProvider is the shared state:
 * previewProject writes it together with overviewProjectId, and onResume compares the two to
 * rebuild the overview when another project has become current. onCreate picks the first screen
 * only on a fresh start.
 */
package dk.evvabex.facelapse.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import dk.evvabex.facelapse.Handler.ProjectHandler;
import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.adapters.ProjectsGridAdapter;
import dk.evvabex.facelapse.adapters.VideoGridAdapter;
import dk.evvabex.facelapse.fragments.BackupFragment;
import dk.evvabex.facelapse.fragments.CreateMovieFragment;
import dk.evvabex.facelapse.fragments.EditProjectFragment;
import dk.evvabex.facelapse.fragments.ProjectOverviewFragment;
import dk.evvabex.facelapse.notifications.NotificationsListAdapter;
import dk.evvabex.facelapse.notifications.ReminderNotifications;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.providers.PrefProvider;

/**
 * The start screen. It shows the current project's overview, or the projects grid when there is
 * none, and its menu leads to every other screen. The three lists (projects, movies, reminders)
 * share one grid; the other screens are fragments in the container above it.
 */
public class MainActivity extends AppCompatActivity implements ProjectOverviewFragment.ProjectOverviewInterface {
    /**
     * Extras of a reminder's notification: action 1 opens the camera for KEY_PROJECT_ID.
     */
    public static final String KEY_NOTIFICATION_ACTION = "KEY_NOTIFICATION_ACTION";
    /**
     * Read as a long extra with a default of 0.
     */
    public static final String KEY_PROJECT_ID = "KEY_PROJECT_ID";
    private GridView gridView;
    // The project whose overview is shown, so that onResume sees another one made current.
    private long overviewProjectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        gridView = (GridView) findViewById(R.id.gridViewMain);
        // Set before the saved-state check, so a recreated activity also starts from the stored
        // current project.
        overviewProjectId = PrefProvider.getCurrentProjectId(this);

        // On recreation the fragment manager restores the previous fragment, so the first-screen
        // choice and the camera launch are not repeated.
        if (savedInstanceState != null) return;
        // Only action 1 with an id that has a stored project opens it; otherwise notified is null
        // and the usual choice below applies.
        Project notified = getIntent().getIntExtra(KEY_NOTIFICATION_ACTION, 0) == 1
                ? ProjectHandler.getProject(this, getIntent().getLongExtra(KEY_PROJECT_ID, 0)) : null;
        if (notified != null) {
            // The project is made current before the camera opens.
            previewProject(notified);
            ProjectHandler.takeAndAddPicture(this);
        } else if (ProjectHandler.getProject(this, PrefProvider.getCurrentProjectId(this)) != null) {
            showFragment(ProjectOverviewFragment.newInstance());
        } else {
            showProjects();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lists change while other screens are in front.
        if (gridView.getVisibility() == View.VISIBLE && gridView.getAdapter() != null) {
            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
        }
        // A new project saved from the overview is the current one now.
        long currentId = PrefProvider.getCurrentProjectId(this);
        // Both conditions are needed: e.g. with the overview of project 1500 open, a new project
        // 1600 saved and made current elsewhere differs from overviewProjectId, so the overview is
        // rebuilt for 1600; when the grid is shown, or the id has no project, nothing changes.
        if (currentId != overviewProjectId && getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProjectOverviewFragment) {
            Project current = ProjectHandler.getProject(this, currentId);
            if (current != null) previewProject(current);
        }
    }

    /**
     * Makes the project current and shows its overview.
     */
    public void previewProject(Project project) {
        // The preference and overviewProjectId change together, so the next onResume sees no
        // difference and does not rebuild the same overview.
        PrefProvider.setCurrentProjectID(this, project.getId());
        overviewProjectId = project.getId();
        showFragment(ProjectOverviewFragment.newInstance());
    }

    private void showFragment(Fragment fragment) {
        // Hiding the grid also stops onResume from refreshing an adapter that is not on screen.
        gridView.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Only one mode shows at a time: the container's fragment is removed and the grid takes the
     * new adapter, column count and listener, where a null listener leaves taps without effect.
     */
    private void showList(BaseAdapter adapter, int columns, AdapterView.OnItemClickListener listener) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        // AUTO_FIT for the picture grids, 1 for the reminder list.
        gridView.setNumColumns(columns);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(listener);
        gridView.setVisibility(View.VISIBLE);
    }

    private void showProjects() {
        final ProjectsGridAdapter adapter = new ProjectsGridAdapter(this);
        showList(adapter, GridView.AUTO_FIT, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped project becomes current and its overview replaces the grid.
                previewProject(adapter.getItem(position));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read once for the actions that open a fragment for the current project; the other
        // actions ignore it.
        long currentId = PrefProvider.getCurrentProjectId(this);
        switch (item.getItemId()) {
            case R.id.action_projects:
                showProjects();
                return true;
            case R.id.action_new_project:
                // A separate activity; when it returns, onResume refreshes a visible grid.
                startActivity(new Intent(this, CreateNewProjectActivity.class));
                return true;
            case R.id.action_edit_project:
                showFragment(EditProjectFragment.newInstance(currentId));
                return true;
            case R.id.action_create_movie:
                showFragment(CreateMovieFragment.newInstance(currentId));
                return true;
            case R.id.action_movies:
                showList(new VideoGridAdapter(this), GridView.AUTO_FIT, null);
                return true;
            case R.id.action_reminders:
                // Final so the listener can look up the tapped reminder by position in this same
                // adapter.
                final NotificationsListAdapter adapter = new NotificationsListAdapter(this);
                showList(adapter, 1, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ReminderNotifications.editReminder(MainActivity.this, adapter.getItem(position));
                    }
                });
                return true;
            case R.id.action_new_reminder:
                ReminderNotifications.makeNew(this);
                return true;
            case R.id.action_backup:
                // The backup fragment is created with two null arguments.
                showFragment(BackupFragment.newInstance(null, null));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                // Items not handled here go to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }
}
