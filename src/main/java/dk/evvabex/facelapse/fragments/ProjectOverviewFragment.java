package dk.evvabex.facelapse.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dk.evvabex.facelapse.AnalyticsApplication;
import dk.evvabex.facelapse.Handler.ProjectHandler;
import dk.evvabex.facelapse.Interfaces.ImageSavedCallback;
import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.activities.CropActivity;
import dk.evvabex.facelapse.activities.EditImageDataActivity;
import dk.evvabex.facelapse.adapters.ProjectOverviewGridAdapter;
import dk.evvabex.facelapse.dialogs.DeleteDialogFragment;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.providers.StorageProvider;
import dk.evvabex.facelapse.services.EditImage;
import dk.evvabex.facelapse.utils.BitmapUtil;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * This fragment shows details about the project {@link dk.evvabex.facelapse.objects.Project}
 * It shows a gridview with all the images in the project {@link dk.evvabex.facelapse.adapters.ProjectOverviewGridAdapter}
 * When clicking one of the images, a menu is shown with the option to edit or delete the image
 * The fragment also has a fab menu {@link com.getbase.floatingactionbutton.FloatingActionsMenu}
 * that gives the user the option to select or take a picture and add it
 *
 * to manage the images it uses the {@link dk.evvabex.facelapse.Handler.ProjectHandler} class.
 *
 * <p/>
 * Use the {@link ProjectOverviewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class ProjectOverviewFragment extends Fragment implements ImageSavedCallback, DeleteDialogFragment.DeleteInterface {

    private static final String TAG = "ProjectOverviewFragment";
    private static final int MENU_ITEM_DELETE = 1;
    private static final int MENU_ITEM_EDIT = 2;
    private static final int MENU_ITEM_EDIT_DATE = 3;
    private static final int PICK_PHOTO = 11;
    ProjectOverviewGridAdapter adapter;
    @Bind(R.id.fab_add_menu)
    FloatingActionsMenu fabMenu;
    GridView gridView;
    Project project;
    private DataUpdateReceiver dataUpdateReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Tracker mTracker;
    private ProjectOverviewInterface mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ProjectOverviewFragment.
     */
    public static ProjectOverviewFragment newInstance() {
        ProjectOverviewFragment fragment = new ProjectOverviewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * onResume overridden for updating the gridview, check for incomming images
     * and analytics
     */
    @Override
    public void onResume() {
        super.onResume();
        // Refresh the grid every time the fragment comes back into view, since images may have
        // been added or edited while another screen was in front.
        adapter.notifyDataSetChanged();
        gridView.invalidate();
        try {
            // A missing file only prints a stack trace, so the analytics hit and the receiver
            // registration below still run.
            ProjectHandler.checkUriQue(getActivity(), this);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        //Tell the analytics tracker that the users has switched to this fragment
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // The receiver is created once and reused. It is registered on every resume and
        // unregistered in onPause, so each registration is paired with one removal.
        if (dataUpdateReceiver == null) dataUpdateReceiver = new DataUpdateReceiver();
        // This action string must match the one checked in DataUpdateReceiver.onReceive.
        IntentFilter intentFilter = new IntentFilter(EditImage.REFRESH_DATA_INTENT);
        localBroadcastManager.registerReceiver(dataUpdateReceiver, intentFilter);
    }

    /**
     * Inflate the menu toolbar
     *
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_project_overview, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Getting the current project and setting up analytics
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There must be a current project at this point, because onViewCreated calls
        // project.getId() without checking for null.
        project = StorageProvider.currentProject(getContext());
        // Inform the system that the fragment has a toolbar menu
        setHasOptionsMenu(true);
        if (getArguments() != null) {
        }
        // Obtain the shared Tracker instance for google analytics
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        // Obtain the local broadcast manager for receiving data update broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
    }

    /**
     * onpause, used for local broadcast receiver
     */
    @Override
    public void onPause() {
        super.onPause();
        //Unregister the bradcast reciever if it is registered
        if (dataUpdateReceiver != null)
            localBroadcastManager.unregisterReceiver(dataUpdateReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_project_overview, container, false);
    }

    @OnClick(R.id.fab_take_and_add_photo)
    public void takeAndAdd() {
        fabMenu.collapse();
        ProjectHandler.takeAndAddPicture(getActivity());
        //Tell the analytics tracker that the user took some action
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("take and add photo")
                .build());
    }

    @OnClick(R.id.fab_pick_and_add_photo)
    public void pickAndAdd() {
        fabMenu.collapse();
        ProjectHandler.pickImage(this);
        //Tell the analytics tracker that the user took some action
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("pick and add photo")
                .build());
    }

    /**
     * Creating and instantiating the grid view
     * Adding a clicklistener for the grid containing the images,
     * showing a context menu with edit anddelete
     *
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must happen before the FAB handlers run, because it sets fabMenu and attaches
        // both FAB click listeners.
        ButterKnife.bind(this, view);

        gridView = (GridView) view.findViewById(R.id.gridView);
        // The adapter receives only the project id, not the Project object.
        adapter = new ProjectOverviewGridAdapter(getContext(), project.getId());

        // The column count is fixed when the view is created, so it is not recalculated until the
        // view is rebuilt.
        gridView.setNumColumns(calcColumns());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                PopupMenu popupMenu = new PopupMenu(getContext(), view);
                Menu menu = popupMenu.getMenu();
                menu.add(Menu.NONE, MENU_ITEM_DELETE, 1, R.string.context_menu_delete);
                menu.add(Menu.NONE, MENU_ITEM_EDIT, 2, R.string.edit_picture);
                menu.add(Menu.NONE, MENU_ITEM_EDIT_DATE, 3, R.string.edit_date);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case MENU_ITEM_DELETE:
                                deleteDialog(position);
                                //Tell the analytics tracker that the user took some action
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Action")
                                        .setAction("delete")
                                        .build());
                                break;
                            case MENU_ITEM_EDIT:
                                editImage(position);
                                //Tell the analytics tracker that the user took some action
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Action")
                                        .setAction("edit")
                                        .build());
                                break;
                            case MENU_ITEM_EDIT_DATE:
                                Intent intent = new Intent(getContext(), EditImageDataActivity.class);
                                intent.putExtra(EditImageDataActivity.KEY_IMAGE_DATA_PATH,
                                        adapter.getItem(position).getImageDataFile(getContext()).toString());
                                startActivity(intent);
                                break;
                            default:
                                break;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
    }

    /**
     * Starting the cropper activity
     *
     * @param image is an int with the image position in the gridview
     */
    public void editImage(int image) {
        // Negative positions and a missing project are ignored. Otherwise the position indexes the
        // project's image list and must be within its size.
        if (image > -1 && project != null) {
            Intent intent = new Intent(getContext(), CropActivity.class);
            intent.putExtra(CropActivity.IMAGE_DATA_FILE,
                    StorageProvider.pictureData(getContext(),
                            project.getImageDatas(getContext()).get(image)).toString());
            startActivity(intent);
        }
    }

    /**
     * Creating delete dialog
     *
     * @param nr is the current image position in the grid
     */
    private void deleteDialog(int nr) {
        // Create the delete dialog
        DeleteDialogFragment delete = new DeleteDialogFragment();
        //Add a bundle with the current image position
        Bundle nrBundle = new Bundle();
        // The dialog reaches this fragment through setTargetFragment. It reads the position from
        // the "nr" argument and passes it back to delete(int).
        nrBundle.putInt("nr", nr);
        delete.setArguments(nrBundle);
        //setting the target fragment
        delete.setTargetFragment(this, 0);
        //show the dialog
        delete.show(getFragmentManager(), TAG);
    }

    /**
     * Method from ImageSavedCallback interface implementation
     *
     * @param file is the image file
     */
    @Override
    public void imageSaved(File file) {
        // The file is added to the project that was loaded in onCreate or last reloaded by
        // DataUpdateReceiver.
        ProjectHandler.addPictureFile(getContext(), file, this.project);
    }

    /**
     * Method reicieving file from reply
     *
     * @param requestCode requested activity
     * @param resultCode  result from replied activity
     * @param data        the returning file data object
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed to ProjectHandler together with this fragment, which acts as the
        // ImageSavedCallback for picked images.
        ProjectHandler.onActivityResult(requestCode, resultCode, data, getActivity(), this);
    }

    /**
     * Method to calculate how many columns that should be used for the grid
     *
     * @return an amount of columns
     */
    private int calcColumns() {
        // Integer division rounds down. On a 1080 px screen where 200 dp is 600 px, 1080 / 600 = 1
        // column. Where 200 dp is 400 px, it gives 2 columns. A screen narrower than 200 dp gives
        // 0, which is raised to 1 below.
        int num = getContext().getResources().getDisplayMetrics().widthPixels / BitmapUtil.dpToPx(200, getContext());
        if (num < 1) num = 1;
        return num;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ProjectOverviewInterface, otherwise attaching the
        // fragment throws.
        if (context instanceof ProjectOverviewInterface) {
            mListener = (ProjectOverviewInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ProjectOverviewInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void deleteCurrent() {

    }

    /**
     * deleting a specific image
     *
     * @param nr is the image position
     */
    @Override
    public void delete(int nr) {
        // Only the item's image data file is deleted from disk. The grid then reloads through the
        // adapter. nr must be a valid adapter position.
        adapter.getItem(nr).getImageDataFile(getContext()).delete();
        adapter.notifyDataSetChanged();

    }

    /**
     * fragment contract
     */
    public interface ProjectOverviewInterface {
    }

    /**
     * This receiver only receives broadcasts between onResume and onPause, so it reacts only while
     * the fragment is in front.
     */
    private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(EditImage.REFRESH_DATA_INTENT)) {
                Toast.makeText(getContext(), "Image saved", Toast.LENGTH_SHORT).show();
                //Refresh the project data
                project = StorageProvider.currentProject(getContext());
                adapter.notifyDataSetChanged();
            }
        }
    }
}
