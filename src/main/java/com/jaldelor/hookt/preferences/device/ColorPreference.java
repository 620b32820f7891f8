package com.jaldelor.hookt.preferences.device;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.preferences.DevicePreferences;

/**
 * Implementation for color-preference selector and in-view-swatch
 * 
 */
public class ColorPreference extends DialogPreference implements ColorPickerView.OnColorChangedListener {
	/**
	 * Holds the LED colour shown on the swatch and handed to the picker.
	 */
	private int mColor = 0;

	private View mColorChip;
	
	/**
	 * Ctor
	 */
	public ColorPreference(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Ctor
	 */
	public ColorPreference(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		// Seeds the colour so the swatch is correct before any dialog has been opened.
		mColor = DevicePreferences.getLEDColor(context);
	}
	
	/**
	 * Called when the dialog is to be created.  We'll update the color before creating the view for the dialog.
	 */
	@Override
	protected View onCreateDialogView() {
		// The framework calls this before onPrepareDialogBuilder, so refreshing here makes
		// makeView start the picker from the stored colour rather than the one read at
		// construction.
		mColor = DevicePreferences.getLEDColor(getContext());
		return super.onCreateDialogView();
	}
		
	/**
	 * Called by the framework to create the view.  We override the default implementation so that we can create
	 * a swatch and a frame to host the default preference view.
	 */
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		// the inflated view is the root that will be returned to the framework.
		final RelativeLayout me = (RelativeLayout) 
		((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.color_pref_view, null);
		
		// The chip is kept so colorChanged can recolour it without rebuilding the row.
		mColorChip = me.findViewById(R.id.colorPrefs_colorChip);
		mColorChip.setBackgroundColor(mColor);

		// the default preference view is hosted inside the container
		final FrameLayout container = (FrameLayout) me.findViewById(R.id.colorPrefs_Container);
		// The standard title and summary view is nested inside the frame, below the custom root.
		container.addView(super.onCreateView(container));
		
		return me;
	}
	
	/**
	 * Create view for the color picker dialog.
	 */
	private View makeView()
	{
		final Context c = getContext();
		
		// create the picker that'll go 'in' the view.
		final ColorPickerView picker = new ColorPickerView(c, this, mColor);
		
		// create a view to host the picker.
		final View v = ((LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.color_pref_dialog, null);
		
		final LinearLayout pickerHouse = (LinearLayout) v.findViewById(R.id.colorPrefs_colorPickerContainer);
		pickerHouse.addView(picker);
		
		return v;
	}

	/**
	 * Called when preparing the dialog builder.  We'll build the dialog here with the color picker view.
	 */
	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);

		// This replaces any content view built by onCreateDialogView, so the picker layout is the
		// only dialog body.
		builder.setView(makeView());
		
		// Only a cancel button is added, so a colour is applied solely by picking one.
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
			public void onClick(final DialogInterface dialog, final int which)
			{
				dialog.dismiss();
			}
		});
	}

	/**
	 * Called when the dialog is closed.  This is overridden intentionally so that we stop the default 'OK'/'Cancel' processing.
	 */
	@Override
	protected void onDialogClosed(final boolean positiveResult)
	{
	}
	
	/**
	 * Callback from the color picker indicating change in color.
	 */
	@Override
	public void colorChanged(final int color) {
        // The chip is recoloured only if the colour was actually stored. If storing fails, mColor
        // still changes but the swatch keeps the old colour.
        mColor = color;
        
        if(persistInt(mColor))
        	mColorChip.setBackgroundColor(mColor);

        // Closing here makes the pick itself confirm the choice. onDialogClosed does nothing, so
        // closing never saves or reverts anything.
        getDialog().dismiss();
    }
}
