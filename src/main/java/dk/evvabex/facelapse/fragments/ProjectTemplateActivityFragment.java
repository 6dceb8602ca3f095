/*
 * Inflates the project template layout as this fragment's view. The fragment holds no state,
 * arguments or behavior of its own.
 */
package dk.evvabex.facelapse.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.evvabex.facelapse.R;

/**
 * A placeholder fragment containing a simple view.
 */
public class ProjectTemplateActivityFragment extends Fragment {

    /**
     * The empty public constructor lets the framework recreate the fragment, for example after a
     * configuration change.
     */
    public ProjectTemplateActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_project_template, container, false);
        return rootView;
    }
}
