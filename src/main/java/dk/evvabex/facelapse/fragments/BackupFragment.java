/*
 * Backup screen where the user picks a project and exports it as a zip in the background, imports
 * a zip, or opens the list of exports. Views are bound in onViewCreated, and onResume then loads
 * the latest project and rebuilds the spinner, preselecting that project. Each button action first
 * checks storage permission on Android 6 and later; if it is missing, the action requests it and
 * returns, so the work only happens on a later tap. An analytics tracker taken from the
 * application in onCreate records the screen on each resume and one event per action.
 */
package dk.evvabex.facelapse.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dk.evvabex.facelapse.AnalyticsApplication;
import dk.evvabex.facelapse.Handler.BackupManager;
import dk.evvabex.facelapse.Handler.ProjectHandler;
import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.activities.BackupListActivity;
import dk.evvabex.facelapse.objects.Project;

import java.util.ArrayList;

public class BackupFragment extends Fragment {
    private final static String TAG = "BackupFragment";

    private Tracker mTracker;


    Project project;

    @Bind(R.id.spinnerProjectLink)
    Spinner spinnerProjectLink;

    private ArrayList<Project> projects;

    public static BackupFragment newInstance(String param1, String param2) {
        BackupFragment fragment = new BackupFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public BackupFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }

        // The host activity's application must be an AnalyticsApplication, or this cast throws.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_backup, container, false);
    }

    private void setProjectsSpinner() {
        // projects and the spinner's names are built in the same order, so spinner position i
        // always names projects.get(i); export relies on this.
        projects = ProjectHandler.getProjects(getContext());

        ArrayList<String> projectNames = new ArrayList<>();

        for (Project project : projects) {
            projectNames.add(project.getName());
        }


        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_dropdown_item, projectNames);

        spinnerProjectLink.setAdapter(adapter);

        // Preselect the latest project
        for (int i = 0; i < projects.size(); i++) {
            // Matching is by id because the latest project is loaded apart from this list; if
            // several entries share that id, the last one stays selected.
            if (project.getId() == projects.get(i).getId())
                spinnerProjectLink.setSelection(i);
        }

    }

    @OnClick(R.id.buttonExport)
    void export() {

        // Runtime permissions exist only from API 23, so older devices skip straight to the
        // export.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWriteStoragePermission = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
                return;
            }
        }

        // With no projects the spinner has no selection, and there is nothing to export.
        if (spinnerProjectLink.getSelectedItemPosition() < 0) return;

        // The toast is shown on the main thread before the task is queued.
        Toast.makeText(getContext(), "Backup Started", Toast.LENGTH_SHORT).show();
        // Export runs off the main thread; the selected project is read now, on the main thread,
        // and passed as the task's only argument. The application context outlives this screen,
        // so the task can finish after the user has left it.
        final Context context = getContext().getApplicationContext();
        new AsyncTask<Project, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Project... projects) {


                // projects[0] is the single project handed to execute below; this line runs on the
                // background thread.
                BackupManager.exportZip(projects[0], context);
                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the main thread, so the toast can be shown here with the
                // stored application context.
                Toast.makeText(context, "done", Toast.LENGTH_SHORT).show();
                super.onPostExecute(aVoid);
            }
        }.execute(projects.get(spinnerProjectLink.getSelectedItemPosition()));


        // The event is sent once the task is queued, not when the export finishes.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("export zip")
                .build());
    }


    @OnClick(R.id.buttonImport)
    void importZip() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadStoragePermission = getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasReadStoragePermission != PackageManager.PERMISSION_GRANTED) {
                getActivity().requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
                return;
            }
        }

        // Unlike export, import starts here on the main thread and is given the activity rather
        // than a context.
        BackupManager.importZip(getActivity());

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Import Zip")
                .build());
    }


    @OnClick(R.id.buttonExportsFolder)
    void openFolder() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadStoragePermission = getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasReadStoragePermission != PackageManager.PERMISSION_GRANTED) {
                getActivity().requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
                return;
            }
        }

        // The same read-permission gate as import applies before the exports list opens.
        Intent intent = new Intent(getContext(), BackupListActivity.class);
        startActivity(intent);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Open Exports folder")
                .build());

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding here, once the view exists, fills spinnerProjectLink before onResume uses it in
        // setProjectsSpinner.
        ButterKnife.bind(this, view);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The project is reloaded on every resume, so the preselection follows whichever project
        // is latest when the screen comes back.
        this.project = ProjectHandler.loadLatestProject(getContext());

        setProjectsSpinner();

        // A screen view is recorded on every resume, including a return from BackupListActivity.
        mTracker.setScreenName("BackupFragment");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


}
