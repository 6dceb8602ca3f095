/*
 * Wires a BackupFragment to its inflated layout. bind finds the project spinner and three buttons
 * in the source view, stores the spinner in the fragment's field and gives each button a debounced
 * click listener that calls export, importZip or openFolder. findRequiredView fails with the given
 * description if a view is absent. unbind clears only the spinner field, and the listeners stay on
 * their views.
 */
package dk.evvabex.facelapse.fragments;

import android.view.View;
import android.widget.Spinner;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import dk.evvabex.facelapse.R;

public class BackupFragment$$ViewBinder<T extends dk.evvabex.facelapse.fragments.BackupFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.spinnerProjectLink, "field 'spinnerProjectLink'");
    // castView turns the found View into the field's Spinner type.
    target.spinnerProjectLink = finder.castView(view, R.id.spinnerProjectLink, "field 'spinnerProjectLink'");
    view = finder.findRequiredView(source, R.id.buttonExport, "method 'export'");
    // The debouncing listener filters out rapid repeat clicks, so one tap starts one export.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.export();
        }
      });
    view = finder.findRequiredView(source, R.id.buttonImport, "method 'importZip'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.importZip();
        }
      });
    view = finder.findRequiredView(source, R.id.buttonExportsFolder, "method 'openFolder'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.openFolder();
        }
      });
  }

  @Override public void unbind(T target) {
    // Only the field is released; the button listeners are left attached.
    target.spinnerProjectLink = null;
  }
}
