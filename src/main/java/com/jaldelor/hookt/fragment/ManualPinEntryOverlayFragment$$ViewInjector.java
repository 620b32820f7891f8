/*
 * Binds the three views of a ManualPinEntryOverlayFragment by looking up each id in the source
 * through the given finder and casting the result into the matching field, and reset clears those
 * fields again.
 */
package com.jaldelor.hookt.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Views;

import com.jaldelor.hookt.R;

public class ManualPinEntryOverlayFragment$$ViewInjector {
  /**
   * Lookups run in field order, and the first id that is not found throws IllegalStateException.
   * Fields bound before it stay set and the later ones stay untouched.
   */
  public static void inject(Views.Finder finder, final com.jaldelor.hookt.fragment.ManualPinEntryOverlayFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.pin_edit);
    if (view == null) {
      throw new IllegalStateException("Required view with id '"
          + "2131624104" + "' for field 'pinEdit' was not found. If this field binding is optional add '@Optional'.");
    }
    target.pinEdit = (EditText) view;
    view = finder.findById(source, R.id.button_done);
    if (view == null) {
      throw new IllegalStateException("Required view with id '"
          + "2131623969" + "' for field 'doneButton' was not found. If this field binding is optional add '@Optional'.");
    }
    target.doneButton = (Button) view;
    view = finder.findById(source, R.id.verify_text);
    if (view == null) {
      throw new IllegalStateException("Required view with id '"
          + "2131624164" + "' for field 'tryAgain' was not found. If this field binding is optional add '@Optional'.");
    }
    target.tryAgain = (TextView) view;
  }

  /**
   * Nulls every bound field, so the fragment keeps no references to views that have been torn
   * down.
   */
  public static void reset(com.jaldelor.hookt.fragment.ManualPinEntryOverlayFragment target) {
    target.pinEdit = null;
    target.doneButton = null;
    target.tryAgain = null;
  }
}
