/*
 * Binds the two TextView fields of VerifyingDialogFragment to views looked up by id in a given
 * source, and clears them again. inject must run before either field is read, and a missing view
 * fails at once with IllegalStateException instead of leaving the field null.
 */
package com.jaldelor.hookt.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Views;

import com.jaldelor.hookt.R;

public class VerifyingDialogFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final VerifyingDialogFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.verifying_count_down);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131624165' for field 'countDownText' was not found. If this field binding is optional add '@Optional'.");
    }
    target.countDownText = (TextView) view;
    view = finder.findById(source, R.id.status);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131624129' for field 'statusText' was not found. If this field binding is optional add '@Optional'.");
    }
    target.statusText = (TextView) view;
  }

  /**
   * Nulls both bindings so the fragment holds no view references; inject has to run again before
   * the fields are used.
   */
  public static void reset(VerifyingDialogFragment target) {
    target.countDownText = null;
    target.statusText = null;
  }
}
