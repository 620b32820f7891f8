/*
 * Lets the user pick an integer in a configurable [min, max] range with a SeekBar in a dialog, and
 * shows the value both in the preference summary and in a label inside the dialog. The SeekBar
 * works in 0..(max − min), so values are shifted by minValue on the way in and out. A new value is
 * committed only when the dialog closes with the positive button and the change listener approves
 * it, and it is then persisted as an int. A non-persistent instance keeps its value across
 * recreation through SavedState.
 */
package com.jaldelor.hookt.preferences.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaldelor.hookt.R;

import java.util.Locale;

public final class SliderPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    /**
     * Carries the current value through save and restore. It writes the super state and then the
     * int, and reads them back in the same order.
     */
    private static class SavedState extends Preference.BaseSavedState {
        final int value;

        public SavedState(final Parcel source) {
            super(source);
            value = source.readInt();
        }

        public SavedState(final Parcelable state, final int value) {
            super(state);
            this.value = value;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        /**
         * Parcelable requires this creator so the framework can rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
    }

    private static final int DEFAULT_MIN_VALUE = 0;
    private static final int DEFAULT_MAX_VALUE = 100;
    /**
     * Used when no attributes are given and as the fallback in onGetDefaultValue. When attributes
     * exist but omit defaultValue, the midpoint is used instead, e.g. min 10 and max 60 give 35.
     */
    private static final int DEFAULT_DEFEAULT_VALUE = 50;

    private final int minValue;
    private final int maxValue;
    private final int defaultValue;

    // slider's progress value is 0 based so save 'real' value
    private int progress;

    /**
     * Becomes true once the dialog view is bound and summary and slider point at its widgets. It
     * guards every use of the dialog label.
     */
    private boolean bound;
    private TextView summary;
    private SeekBar slider;

    public SliderPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        if (attrs == null) {
            minValue = DEFAULT_MIN_VALUE;
            maxValue = DEFAULT_MAX_VALUE;
            defaultValue = DEFAULT_DEFEAULT_VALUE;
        }
        else {
            final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.slider_preference, 0, 0);

            try {
                minValue = a.getInt(R.styleable.slider_preference_minValue, DEFAULT_MIN_VALUE);
                maxValue = a.getInt(R.styleable.slider_preference_maxValue, DEFAULT_MAX_VALUE);
                defaultValue = a.getInt(R.styleable.slider_preference_defaultValue, (minValue + maxValue) / 2);
            }
            finally {
                a.recycle();
            }
        }

        bound = false;
        this.progress = defaultValue;

        setDialogLayoutResource(R.layout.slider_preference_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    /**
     * Rejects values outside the inclusive range with IllegalStateException; with min 0 and max
     * 100, both 0 and 100 pass and 101 throws. It then refreshes the summary, and also the dialog
     * label once bound.
     */
    private void updateValue(final int value) {
        this.progress = value;

        if (this.progress > maxValue)
            throw new IllegalStateException(String.format(Locale.ENGLISH, "Invalid value %d is outside the acceptable range of %d-%d", value, minValue, maxValue));

        if (this.progress < minValue)
            throw new IllegalStateException(String.format(Locale.ENGLISH, "Invalid value %d is outside the acceptable range of %d-%d", value, minValue, maxValue));

        final String text = getContext().getString(R.string.slider_preference_format, value);

        setSummary(text);

        if (!bound)
            return;

        summary.setText(text);
    }

    /**
     * Updates the value, then persists it. A dependency change is signalled only when the disable
     * state differs before and after the update.
     */
    private void setValue(final int value) {
        final boolean wasBlocking = shouldDisableDependents();

        updateValue(value);
        persistInt(value);

        final boolean isBlocking = shouldDisableDependents();

        if (isBlocking == wasBlocking)
            return;

        notifyDependencyChange(isBlocking);
    }

    public int getValue() {
        return progress;
    }

    @Override
    public boolean shouldDisableDependents() {
        return false;
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);

        this.summary = (TextView) view.findViewById(android.R.id.summary);

        slider = (SeekBar) view.findViewById(android.R.id.progress);
        // Example: with min 10, max 60 and a stored value of 35, the bar gets max 50 and position
        // 25.
        slider.setMax(maxValue - minValue);
        slider.setOnSeekBarChangeListener(this);
        slider.setProgress(progress - minValue);

        bound = true;

        updateValue(progress);
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (!positiveResult)
            return;

        // Reverses the shift: a bar position of 25 with min 10 gives 35.
        final int value = slider.getProgress() + minValue;

        // A change listener returning false vetoes the change and leaves the stored value as it
        // was.
        if (!callChangeListener(value))
            return;

        setValue(value);
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // Only an exact SavedState class match is unpacked. Null or any other state goes to the
        // superclass alone.
        if ((state == null) || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setValue(savedState.value);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        // A persistent preference reloads its value from storage, so only a non-persistent one
        // needs the value in saved state.
        if (isPersistent())
            return superState;

        return new SavedState(superState, progress);
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        return a.getInt(index, DEFAULT_DEFEAULT_VALUE);
    }

    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
        // When restoring, a missing stored int falls back to the computed defaultValue field.
        // Otherwise the XML default from onGetDefaultValue is applied without being persisted.
        updateValue(restoreValue ? getPersistedInt(this.defaultValue) : (Integer) defaultValue);
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Shows the live position while dragging, shifted back to the real value. Nothing is saved
        // until the dialog closes.
        if (bound)
            summary.setText(getContext().getString(R.string.slider_preference_format, progress + minValue));
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }

}
