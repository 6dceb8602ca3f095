/*
 * Edits a project's name and its eye reference template, either loading the project from a saved
 * JSON file by id or starting a new one. A template spinner maps three preset positions to fixed
 * left and right reference points. A fourth, custom position takes its points from a dialog that
 * calls back setEyes. The positive button saves the project and applies it through
 * ProjectHandler.editAll, then either previews it in MainActivity or, inside
 * CreateNewProjectActivity, stores a reminder and closes. The negative button reloads the stored
 * state, discarding unsaved edits.
 */
package dk.evvabex.facelapse.fragments;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dk.evvabex.facelapse.AnalyticsApplication;
import dk.evvabex.facelapse.Handler.ProjectHandler;
import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.activities.CreateNewProjectActivity;
import dk.evvabex.facelapse.activities.MainActivity;
import dk.evvabex.facelapse.dialogs.ProjectTemplateDialogFragment;
import dk.evvabex.facelapse.notifications.ReminderNotifications;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.objects.Reminder;
import dk.evvabex.facelapse.providers.StorageProvider;
import dk.evvabex.facelapse.utils.JSONUtil;
import dk.evvabex.facelapse.utils.UiUtil;

import java.io.File;

/**
 * Implements the template dialog's callback, so custom eye points chosen there land in this
 * fragment's project.
 */
public class EditProjectFragment extends Fragment implements ProjectTemplateDialogFragment.TemplateInterface{
    private static final String ARG_PROJECT_ID = "projectId";
    private static final String TAG = "EditProjectFragment";

    /**
     * Zero means no saved project; loadProject also resets it to zero when the project file is
     * missing.
     */
    private long projectId;
    private Project project;
    EditText editTextProjectName;
    Spinner templateSpinner;
    private ImageButton buttonEditCustomTemplate;
    private Tracker mTracker;


    public EditProjectFragment() {
        // Required empty public constructor
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.

     * @param currentProjectId Id of the project to edit.
     * @return A new instance of fragment EditProjectFragment.
     */
    public static EditProjectFragment newInstance(long currentProjectId) {
        EditProjectFragment fragment = new EditProjectFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PROJECT_ID, currentProjectId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before the view exists, so loadProject only builds the project here and skips
        // its widget refresh.
        loadProject();

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_project, container, false);

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UiUtil.setupUI(view, getActivity());
        // Only the root view is passed, with no target, so the widgets below are found with
        // findViewById instead.
        ButterKnife.bind(view);
        view.findViewById(R.id.imageButtonPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order matters: the name from the text field is copied into the project and
                // stored before ProjectHandler.editAll receives it.
                save();
                ProjectHandler.editAll(getContext(), project);
                Activity activity = getActivity();
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Save project").build());
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.previewProject(project);
                }
                // When a project is being created, a default reminder is tied to its id and saved
                // before the activity closes.
                if (activity instanceof CreateNewProjectActivity){
                    Reminder reminder = new Reminder(getContext());
                    reminder.projectId = project.getId();
                    ReminderNotifications.saveReminder(reminder,getContext());
                    activity.finish();
                }
            }
        });
        view.findViewById(R.id.imageButtonNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // When a project is being created, cancel also closes the activity.
                if (activity instanceof CreateNewProjectActivity){
                    activity.finish();
                }
                // run is called directly rather than start, so the reload happens synchronously on
                // the click's thread. It rereads the saved project and, because the widgets now
                // exist, resets the name and spinner.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadProject();
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("cancel edit project").build());
                    }
                }).run();
            }
        });
        buttonEditCustomTemplate = (ImageButton) view.findViewById(R.id.buttonEditCustomTemplate);
        editTextProjectName = (EditText) view.findViewById(R.id.editTextProjectName);

        templateSpinner = (Spinner) view.findViewById(R.id.spinnerTemplates);

        templateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long i) {
                // Presets keep both eyes at half height and place them symmetrically about the
                // centre; for example, position 1 puts the right eye at 0.7 and the left at 0.3
                // horizontally. Any other position leaves the points as they are.
                switch (position) {
                    case 0:
                        project.setRefPointR(new PointF(0.62f, 0.5f));
                        project.setRefPointL(new PointF(0.38f, 0.5f));
                        break;
                    case 1:
                        project.setRefPointR(new PointF(0.7f, 0.5f));
                        project.setRefPointL(new PointF(0.3f, 0.5f));
                        break;
                    case 2:
                        project.setRefPointR(new PointF(0.6f, 0.5f));
                        project.setRefPointL(new PointF(0.4f, 0.5f));
                        break;
                    default:
                }

                // Position 3 is the custom entry and the only one that shows the edit button.
                if (position == 3){
                    buttonEditCustomTemplate.setVisibility(View.VISIBLE);
                } else buttonEditCustomTemplate.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        buttonEditCustomTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                openCustomTemplateDialog();
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Open Project template editor").build());
            }
        });
        editTextProjectName.setText(project.getName());
        // The selection is derived from the project's current points rather than stored
        // separately.
        loadSpinner(templateSpinner, project);
    }

    private void openCustomTemplateDialog() {
        ProjectTemplateDialogFragment projectTemplateDialogFragment = new ProjectTemplateDialogFragment();
        Bundle bundle = new Bundle();
        // The project goes into the arguments and this fragment is set as the target, which is how
        // the dialog reaches setEyes.
        bundle.putSerializable("project", project);
        projectTemplateDialogFragment.setArguments(bundle);
        projectTemplateDialogFragment.setTargetFragment(this, 0);
        projectTemplateDialogFragment.show(getFragmentManager(), getTag());
    }

    private void loadSpinner(Spinner templateSpinner, Project project) {
        // Compares the stored points exactly against the three presets. Any pair that differs in
        // any coordinate, such as one set in the custom dialog, selects the custom position 3.
        if ((project.getRefPointL().equals(0.38f, 0.5f)) && (project.getRefPointR().equals(0.62f, 0.5f))) {
            templateSpinner.setSelection(0);
        } else if ((project.getRefPointL().equals(0.30f, 0.5f)) && (project.getRefPointR().equals(0.70f, 0.5f))) {
            templateSpinner.setSelection(1);
        } else if ((project.getRefPointL().equals(0.40f, 0.5f)) && (project.getRefPointR().equals(0.60f, 0.5f))) {
            templateSpinner.setSelection(2);
        } else {
            templateSpinner.setSelection(3);
        }
    }
    private void save() {

        // Only the name is read from the UI here; the spinner or setEyes has already written the
        // reference points into the project.
        project.setName(editTextProjectName.getText().toString());
        StorageProvider.saveProject(getContext(), project);

        Toast.makeText(getContext(), "Project saved", Toast.LENGTH_SHORT).show();
    }



    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * With arguments, a nonzero id whose file exists is loaded from JSON. An id of 0 or a missing
     * file yields a new project, as does having no arguments at all.
     */
    private void loadProject() {
        if (getArguments() != null) {
            projectId = getArguments().getLong(ARG_PROJECT_ID);
            if (projectId != 0) {
                File projectFile = StorageProvider.getProjectFile(getContext(), projectId);
                if (projectFile.exists()) {
                    project = new Project(JSONUtil.loadFromFile(projectFile));
                } else {
                    projectId = 0;
                }
            }
            if (projectId == 0){
                project = new Project(getContext());
            }
        }
        else project = new Project(getContext());

        // The widgets are null during onCreate, so this refresh applies only to later reloads such
        // as cancel.
        if (editTextProjectName != null && templateSpinner!=null){
            editTextProjectName.setText(project.getName());
            loadSpinner(templateSpinner, project);
        }
    }

    @Override
    public void setEyes(PointF pointRight, PointF pointLeft) {
        project.setRefPointL(pointLeft);
        project.setRefPointR(pointRight);
    }
}
