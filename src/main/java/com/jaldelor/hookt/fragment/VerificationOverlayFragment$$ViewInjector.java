/*
 * Binds nine views of a VerificationOverlayFragment to its package-visible fields and later clears
 * them again. inject looks up each id through the given Finder against the source object, stops
 * with an IllegalStateException at the first id it cannot find, and casts each match to that
 * field's widget type. reset sets the same nine fields back to null. inject needs a source whose
 * view hierarchy already holds all nine ids, and reset undoes exactly what inject set.
 */
package com.jaldelor.hookt.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Views;

import com.jaldelor.hookt.R;

public class VerificationOverlayFragment$$ViewInjector {
  /**
   * Fields are bound one at a time in a fixed order, so a missing view aborts the call with the
   * earlier fields already set and the later ones untouched. Each cast throws ClassCastException
   * if the layout puts a different widget type under that id.
   */
  public static void inject(Views.Finder finder, final com.jaldelor.hookt.fragment.VerificationOverlayFragment target, Object source) {
    // One local is reused to hold each lookup result through its null check and cast.
    View view;
    view = finder.findById(source, R.id.scrollview);
    // A null result means the id is absent from source. Every binding here is required, so inject
    // has no path that finishes with one of these fields left null.
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131624121' for field 'scrollView' was not found. If this field binding is optional add '@Optional'.");
    }
    target.scrollView = (ScrollView) view;
    view = finder.findById(source, R.id.verify_text);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131624164' for field 'verifyText' was not found. If this field binding is optional add '@Optional'.");
    }
    target.verifyText = (TextView) view;
    view = finder.findById(source, R.id.verify_code_receive_text);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131624160' for field 'codeReceiveText' was not found. If this field binding is optional add '@Optional'.");
    }
    target.codeReceiveText = (TextView) view;
    view = finder.findById(source, R.id.verify_have_code_text);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131624161' for field 'haveCodeText' was not found. If this field binding is optional add '@Optional'.");
    }
    target.haveCodeText = (TextView) view;
    view = finder.findById(source, R.id.verify_terms_of_service_text);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131624163' for field 'termsOfServiceText' was not found. If this field binding is optional add '@Optional'.");
    }
    target.termsOfServiceText = (TextView) view;
    view = finder.findById(source, R.id.verify_button);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131624159' for field 'verifyButton' was not found. If this field binding is optional add '@Optional'.");
    }
    target.verifyButton = (Button) view;
    view = finder.findById(source, R.id.country_spinner);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131623981' for field 'countrySpinner' was not found. If this field binding is optional add '@Optional'.");
    }
    target.countrySpinner = (Spinner) view;
    view = finder.findById(source, R.id.phone_number_edit);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131624101' for field 'phoneNumberEdit' was not found. If this field binding is optional add '@Optional'.");
    }
    target.phoneNumberEdit = (EditText) view;
    view = finder.findById(source, R.id.verify_number);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131624162' for field 'verifyNumber' was not found. If this field binding is optional add '@Optional'.");
    }
    target.verifyNumber = (TextView) view;
  }

  /**
   * Clears exactly the fields inject sets, in the same order. It needs neither the Finder nor the
   * source, so it can run after the view hierarchy is gone.
   */
  public static void reset(com.jaldelor.hookt.fragment.VerificationOverlayFragment target) {
    target.scrollView = null;
    target.verifyText = null;
    target.codeReceiveText = null;
    target.haveCodeText = null;
    target.termsOfServiceText = null;
    target.verifyButton = null;
    target.countrySpinner = null;
    target.phoneNumberEdit = null;
    target.verifyNumber = null;
  }
}
