/*
 * Looks up the six widgets of the create-movie layout in the given source by resource id and casts
 * each into the matching field of the target fragment. It also sends clicks on the floating create
 * button to the fragment's createMovie method, and unbind clears the same six fields so the
 * fragment keeps no view references afterwards.
 */
package dk.evvabex.facelapse.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import dk.evvabex.facelapse.R;

public class CreateMovieFragment$$ViewBinder<T extends dk.evvabex.facelapse.fragments.CreateMovieFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description if the id is absent from the source, so
    // every one of these widgets must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.spinnerAnimation, "field 'spinnerAnimation'");
    target.spinnerAnimation = finder.castView(view, R.id.spinnerAnimation, "field 'spinnerAnimation'");
    view = finder.findRequiredView(source, R.id.seekBarPlaySpeed, "field 'seekBarPlayspeed'");
    target.seekBarPlayspeed = finder.castView(view, R.id.seekBarPlaySpeed, "field 'seekBarPlayspeed'");
    view = finder.findRequiredView(source, R.id.spinnerResolution, "field 'spinnerResolution'");
    target.spinnerResolution = finder.castView(view, R.id.spinnerResolution, "field 'spinnerResolution'");
    view = finder.findRequiredView(source, R.id.fab_create_movie, "field 'fabCreateMovie' and method 'createMovie'");
    target.fabCreateMovie = finder.castView(view, R.id.fab_create_movie, "field 'fabCreateMovie'");
    // The listener goes on the button view fetched just above. The debouncing base class drops a
    // click that follows another too closely, so one tap starts one movie.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.createMovie();
        }
      });
    view = finder.findRequiredView(source, R.id.editTextFileOutputName, "field 'editTextFileOutputName'");
    target.editTextFileOutputName = finder.castView(view, R.id.editTextFileOutputName, "field 'editTextFileOutputName'");
    view = finder.findRequiredView(source, R.id.textViewFpsCounter, "field 'textViewFpsCounter'");
    target.textViewFpsCounter = finder.castView(view, R.id.textViewFpsCounter, "field 'textViewFpsCounter'");
  }

  /**
   * Only the fields are cleared here; the click listener stays on the button view itself.
   */
  @Override public void unbind(T target) {
    target.spinnerAnimation = null;
    target.seekBarPlayspeed = null;
    target.spinnerResolution = null;
    target.fabCreateMovie = null;
    target.editTextFileOutputName = null;
    target.textViewFpsCounter = null;
  }
}
