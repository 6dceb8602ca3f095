package dk.evvabex.facelapse.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.fragments.EditProjectFragment;

/**
 * Hosts EditProjectFragment without a project id, so that it makes a new project. The fragment
 * finishes this activity on save or cancel.
 */
public class CreateNewProjectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container);
        setContentView(container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new EditProjectFragment())
                    .commit();
        }
    }
}
