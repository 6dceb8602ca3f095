/*
 * Confirmation dialog that, on yes, sends the deletion to a DeleteInterface implementer: the
 * target fragment when the arguments hold "nr", otherwise the hosting activity. Callers must
 * therefore set a target fragment implementing the interface when passing nr, or host the dialog
 * in an activity that implements it.
 */
package dk.evvabex.facelapse.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import dk.evvabex.facelapse.R;

/**
 * Asks before deleting. With an "nr" argument the target fragment's delete(nr) is called,
 * otherwise the activity's deleteCurrent().
 */
public class DeleteDialogFragment extends DialogFragment {
    private static final String ARG_NR = "nr";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.delete_question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // containsKey rather than a default value, so an nr of 0 still counts as
                        // given.
                        if (getArguments() != null && getArguments().containsKey(ARG_NR)) {
                            ((DeleteInterface) getTargetFragment()).delete(getArguments().getInt(ARG_NR));
                        } else {
                            ((DeleteInterface) getActivity()).deleteCurrent();
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }

    public interface DeleteInterface {
        void deleteCurrent();

        /**
         * nr is the int passed under ARG_NR.
         */
        void delete(int nr);
    }
}
