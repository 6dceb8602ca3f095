/*
 * Shows a screen that turns a project's edited photos into an animated GIF. The project comes from
 * the id argument, or from the current project when there are no arguments. The spinners and speed
 * bar are restored from preferences in onViewCreated and saved back in onPause. Tapping the create
 * button first checks storage permissions on Android M and later, then starts a background task
 * that reads the fps and file name from the UI, encodes each available edited frame at the chosen
 * square size and renames the result with a .gif suffix. Analytics events record screen views and
 * movie creation.
 */
package dk.evvabex.facelapse.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dk.evvabex.facelapse.AnalyticsApplication;
import dk.evvabex.facelapse.GifEncoder.AnimatedGifEncoder;
import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.activities.MainActivity;
import dk.evvabex.facelapse.objects.ImageData;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.providers.PrefProvider;
import dk.evvabex.facelapse.providers.StorageProvider;
import dk.evvabex.facelapse.utils.BitmapUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class CreateMovieFragment extends Fragment {
    private static final String TAG = "CreateMovieFragment";
    /**
     * Argument key holding the project id, read back in onCreate.
     */
    private static final String ARG_PROJECT = "project";
    /**
     * Preference keys for the three choices kept between visits.
     */
    private static final String PREF_SPINNER_ANIMATION_SELECTION = "PREF_SPINNER_ANIMATION_SELECTION";
    private static final String PREF_SEEK_BAR_FPS_SELECTION = "PREF_SEEK_BAR_FPS_SELECTION";
    private static final String PREF_SPINNER_RESOLUTION_SELECTION = "PREF_SPINNER_RESOLUTION_SELECTION";


    /**
     * Filled by ButterKnife.bind in onCreateView, so these are null until the view exists.
     */
    @Bind(R.id.spinnerAnimation) Spinner spinnerAnimation;
    @Bind(R.id.seekBarPlaySpeed) SeekBar seekBarPlayspeed;
    @Bind(R.id.spinnerResolution) Spinner spinnerResolution;
    @Bind(R.id.fab_create_movie) FloatingActionButton fabCreateMovie;
    @Bind(R.id.editTextFileOutputName) EditText editTextFileOutputName;
    @Bind(R.id.textViewFpsCounter) TextView textViewFpsCounter;

    private Project project;
    private Tracker mTracker;


    public CreateMovieFragment() {
        // Required empty public constructor
    }

    /**
     * @param projectId Id of the project to create a movie from.
     * @return A new instance of fragment CreateMovieFragment.
     */
    public static CreateMovieFragment newInstance(long projectId) {
        // The id travels in the arguments bundle, so the system can recreate the fragment through
        // the empty constructor and still find it.
        CreateMovieFragment fragment = new CreateMovieFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PROJECT, projectId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With arguments the project is looked up by id. A fragment built without arguments falls
        // back to the current project.
        if (getArguments() != null) {
            long projectId = getArguments().getLong(ARG_PROJECT);
            project = StorageProvider.getProject(getContext(), projectId);
        } else {
            project = StorageProvider.currentProject(getContext());
        }

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_create_movie, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        spinnerAnimation.setSelection(PrefProvider.getInt(getContext(), PREF_SPINNER_ANIMATION_SELECTION,0));
        // The animation choice is restored and stored but hidden, so the user cannot change it on
        // this screen.
        spinnerAnimation.setVisibility(View.INVISIBLE);

        seekBarPlayspeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress starts at 0, so the counter shows progress plus one. makeGif later
                // parses this text as the frame rate: for example, progress 3 shows and encodes 4
                // fps.
                textViewFpsCounter.setText(""+(progress+1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // With a maximum of 49, the displayed rate runs from 1 to 50.
        seekBarPlayspeed.setMax(49);
        // Default progress 3 gives 4 fps on first use. The listener is attached first so that the
        // counter text follows this value.
        seekBarPlayspeed.setProgress(PrefProvider.getInt(getContext(), PREF_SEEK_BAR_FPS_SELECTION, 3));


        // Default position 1 selects the second entry of the resolution list.
        spinnerResolution.setSelection(PrefProvider.getInt(getContext(), PREF_SPINNER_RESOLUTION_SELECTION, 1));

        // The project name becomes the default output file name.
        editTextFileOutputName.setText(project.getName());
    }

    @OnClick(R.id.fab_create_movie)
    public void createMovie() {
        // From Android M, storage access is a runtime permission, so both read and write must
        // already be granted before encoding starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int write = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int read  = getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (write != PackageManager.PERMISSION_GRANTED || read != PackageManager.PERMISSION_GRANTED) {

                // No explanation needed; request the permission
                getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},1);
            }
            else {
                Toast.makeText(getContext(), "Creating Movie", Toast.LENGTH_SHORT).show();
                // The task runs asynchronously, so the preview below opens while encoding
                // continues.
                new makeGif().execute();

                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Create movie").build());

                if (getActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.previewProject(project);
                }
            }
        }
        else{
            Toast.makeText(getContext(), "Creating Movie", Toast.LENGTH_SHORT).show();
            new makeGif().execute();

            mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Create movie").build());

            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                activity.previewProject(project);
            }
        }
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
        // Stores the choices that onViewCreated restores.
        PrefProvider.setInt(getContext(), PREF_SPINNER_ANIMATION_SELECTION, spinnerAnimation.getSelectedItemPosition());
        PrefProvider.setInt(getContext(), PREF_SEEK_BAR_FPS_SELECTION, seekBarPlayspeed.getProgress());
        PrefProvider.setInt(getContext(), PREF_SPINNER_RESOLUTION_SELECTION, spinnerResolution.getSelectedItemPosition());
    }
    
    /**
     * Reads the pixel edge from the resolutions_values array at the spinner's position and returns
     * it as a square size; for example, an entry of 480 gives 480 by 480. The spinner position
     * must be a valid index into that array.
     */
    private Point getSize(Context context){
        int res = context.getResources().getIntArray(R.array.resolutions_values)[spinnerResolution.getSelectedItemPosition()];
        return new Point(res,res);
    }

    /**
     * Encodes the project to a file off the UI thread. onPreExecute captures UI values on the main
     * thread, doInBackground writes the frames, and onProgressUpdate and onPostExecute report back
     * with toasts.
     */
    private class makeGif extends AsyncTask<Void, Integer, File> {
        int total;
        private int fps;
        /**
         * Captured when the task is constructed, while the fragment is attached, and reused from
         * the background thread.
         */
        Context context = getContext();
        Point res = new Point();
        private String name;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The counter text must be a plain integer; it holds the seek bar value plus one.
            fps = Integer.parseInt((String) textViewFpsCounter.getText());
            name = editTextFileOutputName.getText().toString();
        }

        @Override
        protected File doInBackground(Void... voids) {
            File tempFile = null;
            try {
                res = getSize(context);
                ArrayList<ImageData> files = project.getImageDatas(context);
                AnimatedGifEncoder g = new AnimatedGifEncoder();
                g.setDelay(fps);
                g.setSize(res.x, res.y);
                g.setFrameRate(fps);
                // The output name comes straight from the text field, with no extension. Any
                // earlier file of that name is removed before writing.
                tempFile = new File(StorageProvider.getMovieFilesDir(context),name);
                if (tempFile.exists()) tempFile.delete();
                g.start(new FileOutputStream(tempFile));
                int addedPicture = 0;
                total = files.size();
                // Images without an edited file are skipped as frames but still counted, so
                // progress reaches the total even when fewer frames are written. For example, 10
                // images with 7 edited give 7 frames and progress 10 / 10.
                for (ImageData anim : files) {
                    if(anim.getEdited(context).exists()) {
                        g.addFrame(BitmapUtil.loadBitmapFromFile(anim.getEdited(context), res.x, res.y));
                    }
                    publishProgress(addedPicture + 1);
                    addedPicture++;
                }
                g.finish();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                tempFile = null;
            }

            return tempFile;
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);
            if (result == null) {
                Toast.makeText(context,"Movie not created",Toast.LENGTH_LONG).show();
                return;
            }
            // The toast shows the file that holds the movie: the ".gif" one once renamed.
            File gif = new File(result.getAbsoluteFile()+".gif");
            // renameTo returns false on failure, and then result still names the unsuffixed file,
            // for example Holiday instead of Holiday.gif.
            if (result.renameTo(gif)) result = gif;
            Toast.makeText(context,result.toString(),Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            setProgress(values[0]);
            // One toast per image, showing the count so far over the total set in doInBackground.
            Toast.makeText(context,"addedPicture: "+values[0] +" / " + total,Toast.LENGTH_SHORT).show();
        }
    }

    private void setProgress(Integer integer) {
        //Todo: add a progress bar.

    }
}
