/*
 * Binds the notification editor's five views to the activity's fields by resource id: the time
 * picker, frequency field, frequency-unit spinner, project spinner and confirm button. None gets a
 * click handler here, because the activity attaches the confirm listener itself. unbind sets all
 * five fields back to null.
 */
package dk.evvabex.facelapse.activities;

import android.view.View;

import butterknife.ButterKnife;

import dk.evvabex.facelapse.R;

public class EditNotificationActivity$$ViewBinder<T extends EditNotificationActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A view missing from the layout makes findRequiredView fail with an error naming the quoted
    // field.
    view = finder.findRequiredView(source, R.id.timePicker, "field 'timePicker'");
    target.timePicker = finder.castView(view, R.id.timePicker, "field 'timePicker'");
    view = finder.findRequiredView(source, R.id.editTextFrequency, "field 'editTextFrequency'");
    target.editTextFrequency = finder.castView(view, R.id.editTextFrequency, "field 'editTextFrequency'");
    view = finder.findRequiredView(source, R.id.spinnerFrequency, "field 'spinnerFrequency'");
    target.spinnerFrequency = finder.castView(view, R.id.spinnerFrequency, "field 'spinnerFrequency'");
    view = finder.findRequiredView(source, R.id.spinnerProjectLink, "field 'spinnerProjectLink'");
    target.spinnerProjectLink = finder.castView(view, R.id.spinnerProjectLink, "field 'spinnerProjectLink'");
    view = finder.findRequiredView(source, R.id.fabConfirmNotification, "field 'fabConfirm'");
    target.fabConfirm = finder.castView(view, R.id.fabConfirmNotification, "field 'fabConfirm'");
  }

  @Override public void unbind(T target) {
    target.timePicker = null;
    target.editTextFrequency = null;
    target.spinnerFrequency = null;
    target.spinnerProjectLink = null;
    target.fabConfirm = null;
  }
}
