/*
 * Wires the overview fragment's views. It finds the required menu view and stores it in the
 * target's fabMenu field, then attaches click listeners to the two add-photo buttons that call
 * takeAndAdd and pickAndAdd on the target. unbind clears only fabMenu, and the click listeners
 * stay on their views.
 */
package dk.evvabex.facelapse.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.getbase.floatingactionbutton.FloatingActionsMenu;

import dk.evvabex.facelapse.R;

public class ProjectOverviewFragment$$ViewBinder<T extends ProjectOverviewFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fab_add_menu, "field 'fabMenu'");
    target.fabMenu = finder.castView(view, R.id.fab_add_menu, "field 'fabMenu'");
    view = finder.findRequiredView(source, R.id.fab_take_and_add_photo, "method 'takeAndAdd'");
    // The debouncing listener keeps quick repeated taps from starting the same action twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.takeAndAdd();
      }
    });
    view = finder.findRequiredView(source, R.id.fab_pick_and_add_photo, "method 'pickAndAdd'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.pickAndAdd();
      }
    });
  }

  @Override public void unbind(T target) {
    target.fabMenu = null;
  }
}
