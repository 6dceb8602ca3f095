/*
 * Wires the edit-image screen's views to its activity. bind looks up each view by resource id in
 * the source and stores the date label, time label, done button and raw image view in the target's
 * fields. It also attaches click handlers that call the target's openDateDialog, openTimeDialog,
 * done, reset and cancel. unbind clears those same four fields.
 */
package dk.evvabex.facelapse.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import dk.evvabex.facelapse.R;

public class EditImageDataActivity$$ViewBinder<T extends EditImageDataActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error naming the quoted field and method when the id is
    // absent from the layout, so every view listed here must exist in it.
    view = finder.findRequiredView(source, R.id.textViewDate, "field 'mTextViewDate' and method 'openDateDialog'");
    target.mTextViewDate = finder.castView(view, R.id.textViewDate, "field 'mTextViewDate'");
    // The debouncing listener ignores further clicks that arrive before a handled click has
    // finished, so a quick double tap opens one dialog rather than two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.openDateDialog();
      }
    });
    view = finder.findRequiredView(source, R.id.textViewTime, "field 'mTextViewTime' and method 'openTimeDialog'");
    target.mTextViewTime = finder.castView(view, R.id.textViewTime, "field 'mTextViewTime'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.openTimeDialog();
      }
    });
    view = finder.findRequiredView(source, R.id.fabDone, "field 'fabDone' and method 'done'");
    target.fabDone = finder.castView(view, R.id.fabDone, "field 'fabDone'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.done();
      }
    });
    view = finder.findRequiredView(source, R.id.imageViewRawImage, "field 'imageViewRaw'");
    target.imageViewRaw = finder.castView(view, R.id.imageViewRawImage, "field 'imageViewRaw'");
    // The reset and cancel buttons only get click handlers; no field holds them, so unbind has
    // nothing to clear for them.
    view = finder.findRequiredView(source, R.id.buttonReset, "method 'reset'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.reset();
      }
    });
    view = finder.findRequiredView(source, R.id.buttonCancel, "method 'cancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.cancel();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mTextViewDate = null;
    target.mTextViewTime = null;
    target.fabDone = null;
    target.imageViewRaw = null;
  }
}
