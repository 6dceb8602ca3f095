/*
 * Builds an alert dialog around a ProjectTemplateView made from the project passed in the
 * arguments, and forwards the fragment's resume and pause to that view so it only runs while the
 * dialog is shown. The view is created in onCreateDialog, which a DialogFragment runs before
 * onResume, so templateView is set by the time resume or pause uses it.
 */
package dk.evvabex.facelapse.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;

import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.surfaceViews.ProjectTemplateView;

/**
 * Lets the user place the template's eyes on a face. OK hands the points, as fractions of the
 * template, to the target fragment's setEyes.
 */
public class ProjectTemplateDialogFragment extends DialogFragment {
    private ProjectTemplateView templateView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Precondition: the arguments carry a Serializable Project under the key "project".
        Project project = (Project) getArguments().getSerializable("project");
        FrameLayout frame = (FrameLayout) View.inflate(getActivity(), R.layout.fragment_project_template, null);
        templateView = new ProjectTemplateView(getActivity(), project);
        // The template view is placed inside the inflated frame, and that frame becomes the
        // dialog's content.
        frame.addView(templateView);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.edit_template)
                .setView(frame)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TemplateInterface) getTargetFragment()).setEyes(templateView.getRpr(), templateView.getLpr());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        templateView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        templateView.pause();
    }

    public interface TemplateInterface {
        void setEyes(PointF pointRight, PointF pointLeft);
    }
}
