/*
 * Wraps an EditText in a composite layout inflated from edit_text_ex, adding an error message
 * line, a fading clear icon on the right and an optional context icon on the left. Styling comes
 * from EditTextEx XML attributes read once in initialize, and most setters pass straight through
 * to the inner field, including the tag and background overrides. The untrimmed original text is
 * stored in the inflated root's tag so reset can restore it after edits. Validation errors swap in
 * an error background and text color, saving the previous ones so dismissal can put them back; the
 * first edit after an error also restores the text color.
 */
package com.jaldelor.hookt.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGString;
import com.jaldelor.hookt.util.airGView;

public class EditTextEx extends LinearLayout {

	/**
	 * Root of the inflated layout; its tag holds the original text, which stays apart from the tag
	 * API because setTag and getTag are redirected to the field.
	 */
	private View mMainView;
	private RelativeLayout mClearIconContainer;
	private ImageView mClearIcon;
	private RelativeLayout mContextIconContainer;
	private ImageView mContextIcon;
	private EditText mEditTextField;
	/**
	 * Field padding as inflated, before any attribute is applied; both icon padding methods fall
	 * back to it when hiding and use it as a floor when showing.
	 */
	private Rect mEditTextFieldPadding;
	private TextView mErrorMessage;
	/**
	 * Background saved by showValidationErrorMessage before it installs the error background; null
	 * until the first error shown with an error background set.
	 */
	private Drawable mEditTextFieldBackground;
	private Drawable mEditTextFieldErrorBackground;
	/**
	 * Error text color; 0 means none, so showValidationErrorMessage leaves the text color alone.
	 */
	private int mEditTextFieldErrorForeground = 0;
	/**
	 * Text colors snapshotted by setErrorForegroundColor; restored on dismissal and before any
	 * text change, and null if no error color was ever set.
	 */
	private ColorStateList mOriginalEditTextColorStateList = null;
	private Resources mResources;
	/**
	 * These three flags start false, so a view built without attributes does no focus handling and
	 * never calls mFocusChangeListener.
	 */
	private boolean mEnableFocusChangeProcessing;
	private boolean mEnableClearIcon;
	private boolean mResetOnFocusChange;
	/**
	 * Listener given to setOnFocusChangeListener; called from the field's focus listener with this
	 * layout as the view.
	 */
	private View.OnFocusChangeListener mFocusChangeListener;
	
	/**
	 * Fade duration for the clear icon, in milliseconds as passed to Animation.setDuration.
	 */
	private static final int CLEAR_ICON_ANIMATION_DURATION = 250;
	
	public EditTextEx(Context context) {
		
        super(context);
        
        initialize(context,null);
        
    }

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context,attrs);
    }

	public void initialize(Context context, AttributeSet attrs)
	{
        // Inflating the layout for this custom composite control
        LayoutInflater inflater = airGAndroidOS.getLayoutInflater(context);
        
        mResources = context.getResources();
        
        mMainView = inflater.inflate(R.layout.edit_text_ex, null);
	 
	 mErrorMessage = (TextView)mMainView.findViewById(R.id.editTextExErrorMessage);
	 
	 View fieldContainer = mMainView.findViewById(R.id.editTextExFieldContainer);
	 mEditTextField = (EditText)fieldContainer.findViewById(R.id.editTextExField);
	 mClearIconContainer = (RelativeLayout)fieldContainer.findViewById(R.id.editTextExClearIconContainer);
	 mClearIcon = (ImageView)mClearIconContainer.findViewById(R.id.editTextExClearIcon);
	 mContextIconContainer = (RelativeLayout)fieldContainer.findViewById(R.id.editTextExContextIconContainer);
	 mContextIcon = (ImageView)mContextIconContainer.findViewById(R.id.editTextExContextIcon);
	 
	 addView(mMainView);
	 
	 // Seeds the main view tag with an empty string so getOriginalText returns "" rather than null
	 // before any setText.
	 setOriginalText(null);
	 
	 // Must run before loadAttributes: loading the context icon attribute calls showContextIcon,
	 // which reads this rect, so moving this line below would throw a NullPointerException.
	 mEditTextFieldPadding = new Rect(mEditTextField.getPaddingLeft(), mEditTextField.getPaddingTop(), mEditTextField.getPaddingRight(), mEditTextField.getPaddingBottom());
	 
	 if(attrs != null)
	    {
	    	
	    	TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.EditTextEx);
	    	
	    	loadAttributes(values);
	    	values.recycle();
	    	
	    }
	    
	    // Focus changes are handled on the inner field; the work runs only while focus processing
	    // is on, in this order: clear icon fade, reset on focus loss, then the outside listener.
	    mEditTextField.setOnFocusChangeListener(new OnFocusChangeListener()
	    {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(mEnableFocusChangeProcessing == true)
				{
					if(mEnableClearIcon == true)
						showClearIcon(hasFocus);
					if(mResetOnFocusChange == true)
					{
						if(hasFocus == false)
							reset();
					}
					if(mFocusChangeListener != null)
						mFocusChangeListener.onFocusChange(EditTextEx.this, hasFocus);
				}
				
			}
	    });
	    
	    // The click handler uses the application context when asking airGView for the soft
	    // keyboard.
	    final Context applicationContext = context.getApplicationContext();
	    
	    mClearIconContainer.setOnClickListener(new OnClickListener()
	    {

			@Override
			public void onClick(View v) {
				
				// Setting null empties the field and fires the text watchers, including the color
				// restore below.
				mEditTextField.setText(null);
				
				airGView.showSoftKeyboard(mEditTextField, applicationContext, 0);
				
			}
	    	
	    });
	    
	    mEditTextField.addTextChangedListener(new TextWatcher()
	    {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

				// Any typing restores the colors saved by setErrorForegroundColor, so the error
				// text color lasts only until the first edit.
				if(mOriginalEditTextColorStateList != null)
					mEditTextField.setTextColor(mOriginalEditTextColorStateList);
				
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
	    	
	    });
	    
	    
	}
	
	/**
	 * Attribute groups load in a fixed order; the error group must follow the text group because
	 * setErrorForegroundColor snapshots the text colors set there.
	 */
	private void loadAttributes(TypedArray values)
	{
		if(values != null)
        {
			loadTextAttributes(values);
			loadHintAttributes(values);
			loadBackgroundAttributes(values);
			loadErrorTextAttributes(values);
			loadClearIconAttributes(values);
			loadContextIconAttributes(values);
			loadInputAttributes(values);
			loadCustomAttributes(values);
        }
	}
	
	private void loadTextAttributes(TypedArray values)
	{
    	String attributeValue;
    	int attributeIntegerValue;
    	int attributeColorValue;
    	
    	attributeValue = values.getString(R.styleable.EditTextEx_fieldText);
    	if(attributeValue != null)
    		setText(attributeValue);
    	
    	// A resource id means a color state list, otherwise a plain color value
    	attributeColorValue = values.getResourceId(R.styleable.EditTextEx_fieldTextColor, -1);
    	if(attributeColorValue == -1)
    	{
    		// getColor defaults to 0 and 0 is skipped, so a color value of exactly 0 is treated as
    		// unset.
    		attributeColorValue = values.getColor(R.styleable.EditTextEx_fieldTextColor, 0);
    		if(attributeColorValue != 0)
    			setTextColor(attributeColorValue);
    	}
    	else
    	{
    		setTextColor(mResources.getColorStateList(attributeColorValue));
    	}
    	
    	// Size is read in pixels and applied with COMPLEX_UNIT_PX so the dimension is not scaled a
    	// second time.
    	attributeIntegerValue = values.getDimensionPixelSize(R.styleable.EditTextEx_fieldTextSize, -1);
    	if(attributeIntegerValue != -1)
    		mEditTextField.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributeIntegerValue);
    	
    	// The style integer goes to setTextStyle, which keeps the current typeface family.
    	attributeIntegerValue = values.getInteger(R.styleable.EditTextEx_fieldTextStyle, -1);
    	if(attributeIntegerValue != -1)
    		setTextStyle(attributeIntegerValue);
    	
    	attributeIntegerValue = values.getInteger(R.styleable.EditTextEx_fieldMaxLength, -1);
    	// Only non-negative lengths are applied; the -1 default and any negative value leave the
    	// length limit as it is.
    	if(attributeIntegerValue >= 0)
    		setMaxLength(attributeIntegerValue);
    	
    	
	}

	private void loadHintAttributes(TypedArray values)
	{
    	String attributeValue;
    	int attributeIntegerValue;
    	
    	attributeValue = values.getString(R.styleable.EditTextEx_fieldHint);
    	if(attributeValue != null)
    		setHint(attributeValue);
    	
    	// Same reference-or-color rule as the text color: a resource id loads a color state list,
    	// else a nonzero plain color is used.
    	attributeIntegerValue = values.getResourceId(R.styleable.EditTextEx_fieldHintColor, -1);
    	if(attributeIntegerValue == -1)
    	{
    		attributeIntegerValue = values.getColor(R.styleable.EditTextEx_fieldHintColor, 0);
    		if(attributeIntegerValue != 0)
    			setHintTextColor(attributeIntegerValue);
    	}
    	else
    		setHintTextColor(mResources.getColorStateList(attributeIntegerValue));
    	

	}
	
	private void loadBackgroundAttributes(TypedArray values)
	{
    	int attributeIntegerValue;
    	
    	// Goes through this class's background overrides, so the attribute styles the inner field,
    	// not this layout.
    	attributeIntegerValue = values.getResourceId(R.styleable.EditTextEx_fieldBackground, -1);
    	if(attributeIntegerValue == -1)
    	{
    		attributeIntegerValue = values.getColor(R.styleable.EditTextEx_fieldBackground, 0);
    		if(attributeIntegerValue != 0)
    			setBackgroundColor(attributeIntegerValue);
    	}
    	else
    		setBackgroundResource(attributeIntegerValue);
    	
    	// The error background is only stored here; showValidationErrorMessage installs it.
    	attributeIntegerValue = values.getResourceId(R.styleable.EditTextEx_fieldErrorBackground, -1);
    	if(attributeIntegerValue == -1)
    	{
    		attributeIntegerValue = values.getColor(R.styleable.EditTextEx_fieldErrorBackground, 0);
    		if(attributeIntegerValue != 0)
    			setErrorBackgroundColor(attributeIntegerValue);
    	}
    	else
    		setErrorBackgroundResource(attributeIntegerValue);

	}
	
	private void loadErrorTextAttributes(TypedArray values)
	{
    	String attributeValue;
    	int attributeIntegerValue;
    	
    	attributeValue = values.getString(R.styleable.EditTextEx_errorText);
    	if(attributeValue != null)
    		setErrorText(attributeValue);
    	
    	attributeIntegerValue = values.getResourceId(R.styleable.EditTextEx_errorTextColor, -1);
    	if(attributeIntegerValue == -1)
    	{
    		attributeIntegerValue = values.getColor(R.styleable.EditTextEx_errorTextColor, 0);
    		if(attributeIntegerValue != 0)
    			setErrorTextColor(attributeIntegerValue);
    	}
    	else
    		setErrorTextColor(mResources.getColorStateList(attributeIntegerValue));
    	
    	// Read in pixels and applied with COMPLEX_UNIT_PX, as for the field text size.
    	attributeIntegerValue = values.getDimensionPixelSize(R.styleable.EditTextEx_errorTextSize, -1);
    	if(attributeIntegerValue != -1)
    		mErrorMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributeIntegerValue);
    	
    	attributeIntegerValue = values.getInteger(R.styleable.EditTextEx_errorTextStyle, -1);
    	if(attributeIntegerValue != -1)
    		setErrorTextStyle(attributeIntegerValue);
    	
    	attributeIntegerValue = values.getDimensionPixelSize(R.styleable.EditTextEx_errorTextBottomMargin, -1);
    	if(attributeIntegerValue != -1)
    		setErrorTextBottomMargin(attributeIntegerValue);
    	
    	// Error foreground accepts only a plain color, with no resource branch, and 0 means none.
    	attributeIntegerValue = values.getColor(R.styleable.EditTextEx_fieldErrorForeground, 0);
    	if(attributeIntegerValue != 0)
    		setErrorForegroundColor(attributeIntegerValue);

	}
	
	private void loadClearIconAttributes(TypedArray values)
	{
		int attributeIntegerValue;
    	
    	// The clear icon defaults to enabled when attributes are given; setEnableClearIcon
    	// animates it only if the field already has focus.
    	boolean attributeBooleanValue = values.getBoolean(R.styleable.EditTextEx_enableClearIcon, true);
    		setEnableClearIcon(attributeBooleanValue);
    	
    	attributeIntegerValue = values.getResourceId(R.styleable.EditTextEx_clearIconSrc, -1);
    	
    	if(attributeIntegerValue != -1)
    		setClearIconResource(attributeIntegerValue);
    	
    	// Width sets both minimum and maximum to the same value, pinning the icon to that size;
    	// height below works the same way.
    	attributeIntegerValue = values.getDimensionPixelSize(R.styleable.EditTextEx_clearIconWidth, -1);
    	if(attributeIntegerValue != -1)
    	{
    		setClearIconMinimumWidth(attributeIntegerValue);
    		setClearIconMaximumWidth(attributeIntegerValue);
    	}
    	
    	attributeIntegerValue = values.getDimensionPixelSize(R.styleable.EditTextEx_clearIconHeight, -1);
    	if(attributeIntegerValue != -1)
    	{
    		setClearIconMinimumHeight(attributeIntegerValue);
    		setClearIconMaximumHeight(attributeIntegerValue);
    	}
    	
    	
    	// The integer is taken as an index into ImageView.ScaleType.values(); only indices from 1
    	// to length - 1 are applied.
    	attributeIntegerValue = values.getInteger(R.styleable.EditTextEx_clearIconScaleType, -1);
    	if(attributeIntegerValue != -1)
    	{
    		ImageView.ScaleType[] scaleTypes = ImageView.ScaleType.values();
    		if(attributeIntegerValue > 0 && 
    				attributeIntegerValue < scaleTypes.length)
    		{
    			ImageView.ScaleType scaleType = scaleTypes[attributeIntegerValue];
    			
    			setClearIconScaleType(scaleType);
    			
    		}
    	}
    	
	}
	
	private void loadContextIconAttributes(TypedArray values)
	{
		int attributeIntegerValue;
    	
    	// The context icon defaults to off, and showContextIcon runs either way, so its visibility
    	// and the field's left padding are set during loading.
    	boolean attributeBooleanValue = values.getBoolean(R.styleable.EditTextEx_enableContextIcon, false);
    		setEnableContextIcon(attributeBooleanValue);
    	
    	
    	attributeIntegerValue = values.getResourceId(R.styleable.EditTextEx_contextIconSrc, -1);
    	
    	if(attributeIntegerValue != -1)
    		setContextIconResource(attributeIntegerValue);
    	
    	attributeIntegerValue = values.getDimensionPixelSize(R.styleable.EditTextEx_contextIconWidth, -1);
    	if(attributeIntegerValue != -1)
    	{
    		setContextIconMinimumWidth(attributeIntegerValue);
    		setContextIconMaximumWidth(attributeIntegerValue);
    	}
    	
    	attributeIntegerValue = values.getDimensionPixelSize(R.styleable.EditTextEx_contextIconHeight, -1);
    	if(attributeIntegerValue != -1)
    	{
    		setContextIconMinimumHeight(attributeIntegerValue);
    		setContextIconMaximumHeight(attributeIntegerValue);
    	}
    	
    	attributeIntegerValue = values.getInteger(R.styleable.EditTextEx_contextIconScaleType, -1);
    	if(attributeIntegerValue != -1)
    	{
    		ImageView.ScaleType[] scaleTypes = ImageView.ScaleType.values();
    		if(attributeIntegerValue > 0 && 
    				attributeIntegerValue < scaleTypes.length)
    		{
    			ImageView.ScaleType scaleType = scaleTypes[attributeIntegerValue];
    			
    			setContextIconScaleType(scaleType);
    			
    		}
    	}
    	
	}
	
	private void loadInputAttributes(TypedArray values)
	{
    	int attributeIntegerValue;
    	
		// Input type and IME options are always applied, falling back to TYPE_CLASS_TEXT and
		// IME_NULL when absent.
		attributeIntegerValue = values.getInteger(R.styleable.EditTextEx_fieldInputType, EditorInfo.TYPE_CLASS_TEXT);
    		setInputType(attributeIntegerValue);
    	
    	attributeIntegerValue = values.getInteger(R.styleable.EditTextEx_fieldImeOptions, EditorInfo.IME_NULL);
    	setImeOptions(attributeIntegerValue);
    	
    	String attributeValue = values.getString(R.styleable.EditTextEx_fieldImeActionLabel);
    	// The label is paired with the IME options value read above as its action id.
    	if(attributeValue != null)
    		setImeActionLabel(attributeValue, attributeIntegerValue);
	}
	
	private void loadCustomAttributes(TypedArray values)
	{
    	// Both custom flags default to true when attributes exist, unlike the false field defaults
    	// of a view built without attributes.
    	boolean attributeBooleanValue = values.getBoolean(R.styleable.EditTextEx_enableFocusChangeProcessing, true);
    		setEnableFocusChangeProcessing(attributeBooleanValue);
    	
    	attributeBooleanValue = values.getBoolean(R.styleable.EditTextEx_resetOnFocusChange, true);
    		setResetOnFocusChange(attributeBooleanValue);
    	
	}
	
	/**
	 * Shows airGString.trimString(text) in the field but stores text itself (null as "") as the
	 * original, which resetText restores later.
	 */
	public void setText(String text)
	{
		mEditTextField.setText(airGString.trimString(text));
		setOriginalText(text);
	}
	
	// The original text is kept in the main view's tag, since this view's own tag goes to the edit field
	private void setOriginalText(String text)
	{
		
		if(text == null)
			text = "";
		
		mMainView.setTag(text);
	}
	
	/**
	 * Changes the field without touching the stored original, so resetText undoes it.
	 */
	public void setDirtyText(String text)
	{
		mEditTextField.setText(airGString.trimString(text));
	}
	
	public void setTextSize(float size)
	{
		mEditTextField.setTextSize(size);
	}
	
	public void setTextColor(int color)
	{
		mEditTextField.setTextColor(color);
	}
	
	public void setTextColor(ColorStateList colors)
	{
		mEditTextField.setTextColor(colors);
	}
	
	public void setTextStyle(int typeStyle)
	{
		mEditTextField.setTypeface(mEditTextField.getTypeface(), typeStyle);
	}
	
	public void setMaxLength(int maxLength)
	{
		airGView.setEditTextMaxLength(mEditTextField, maxLength);
	}

	/**
	 * Tags go to the inner field, so getTag on this layout returns the field's tag and the main
	 * view tag stays free for the original text.
	 */
	@Override
	public void setTag(Object tag)
	{
		mEditTextField.setTag(tag);
	}

	@Override
	public void setTag(int key, Object tag)
	{
		mEditTextField.setTag(key, tag);
	}
	
	public void setHint(String text)
	{
		mEditTextField.setHint(text);
	}
	
	public void setHintTextColor(int color)
	{
		mEditTextField.setHintTextColor(color);
	}
	
	public void setHintTextColor(ColorStateList colors)
	{
		mEditTextField.setHintTextColor(colors);
	}
	
	public String getHint()
	{
		CharSequence hint = mEditTextField.getHint();
		// Converts the field hint to a String, passing null through.
		return hint == null ? null : hint.toString();
	}

	/**
	 * Redirected to the inner field; this layout's own background is left unchanged.
	 */
	@Override
	public void setBackgroundColor(int color)
	{
		mEditTextField.setBackgroundColor(color);
	}

	@Override
	public void setBackgroundResource(int resourceId)
	{
		mEditTextField.setBackgroundResource(resourceId);
	}
	
	public void setErrorBackgroundColor(int color)
	{
		mEditTextFieldErrorBackground = new ColorDrawable(color);
	}
	
	public void setErrorForegroundColor(int color)
	{
		// Snapshots the field's current colors as the ones to restore; a later setTextColor is not
		// captured unless this is called again.
		mOriginalEditTextColorStateList = mEditTextField.getTextColors();
		mEditTextFieldErrorForeground = color;
	}
	public void setErrorBackgroundResource(int resourceId)
	{
		mEditTextFieldErrorBackground = mResources.getDrawable(resourceId);
	}
	
	public void setErrorText(String text)
	{
		mErrorMessage.setText(text);
	}
	
	public void setErrorTextSize(float size)
	{
		mErrorMessage.setTextSize(size);
	}
	
	public void setErrorTextColor(int color)
	{
		mErrorMessage.setTextColor(color);
	}
	
	public void setErrorTextColor(ColorStateList colors)
	{
		mErrorMessage.setTextColor(colors);
	}
	
	public void setErrorTextStyle(int typeStyle)
	{
		mErrorMessage.setTypeface(mErrorMessage.getTypeface(), typeStyle);
	}
	
	public void setErrorTextBottomMargin(int margin)
	{
		// Casts to LinearLayout.LayoutParams, so the error message must sit directly in a
		// LinearLayout; the other three margins are kept.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mErrorMessage.getLayoutParams();
		
		params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, margin);
	}
	
	public void setClearIconResource(int resourceId)
	{
		mClearIcon.setImageResource(resourceId);
	}
	
	public void setClearIconMinimumWidth(int minWidth)
	{
		mClearIcon.setMinimumWidth(minWidth);
	}
	
	public void setClearIconMaximumWidth(int maxWidth)
	{
		mClearIcon.setMaxWidth(maxWidth);
	}
	
	public void setClearIconMinimumHeight(int minHeight)
	{
		mClearIcon.setMinimumHeight(minHeight);
	}
	
	public void setClearIconMaximumHeight(int maxHeight)
	{
		mClearIcon.setMaxHeight(maxHeight);
	}
	
	public void setClearIconScaleType(ImageView.ScaleType scaleType)
	{
		mClearIcon.setScaleType(scaleType);
	}
	
	public void setContextIconResource(int resourceId)
	{
		mContextIcon.setImageResource(resourceId);
	}
	
	public void setContextIconMinimumWidth(int minWidth)
	{
		mContextIcon.setMinimumWidth(minWidth);
	}
	
	public void setContextIconMaximumWidth(int maxWidth)
	{
		mContextIcon.setMaxWidth(maxWidth);
	}
	
	public void setContextIconMinimumHeight(int minHeight)
	{
		mContextIcon.setMinimumHeight(minHeight);
	}
	
	public void setContextIconMaximumHeight(int maxHeight)
	{
		mContextIcon.setMaxHeight(maxHeight);
	}
	
	public void setContextIconScaleType(ImageView.ScaleType scaleType)
	{
		mContextIcon.setScaleType(scaleType);
	}
	
	public void setInputType(int type)
	{
		mEditTextField.setInputType(type);
	}
	
	public void setImeOptions(int imeOptions)
	{
		mEditTextField.setImeOptions(imeOptions);
	}
	
	public void setImeActionLabel(String label, int actionId)
	{
		mEditTextField.setImeActionLabel(label, actionId);
	}
	
	public void setEnableFocusChangeProcessing(boolean enableFocusChangeProcessing)
	{
		mEnableFocusChangeProcessing = enableFocusChangeProcessing;
	}
	
	public void setResetOnFocusChange(boolean resetOnFocusChange)
	{
		mResetOnFocusChange = resetOnFocusChange;
	}
	
	public void setOnEditorActionListener(TextView.OnEditorActionListener editorActionListener)
	{
		mEditTextField.setOnEditorActionListener(editorActionListener);
	}
	
	@Override
	public void setOnFocusChangeListener(View.OnFocusChangeListener focusChangeListener)
	{
		mFocusChangeListener = focusChangeListener;
	}
	
	public void addTextChangedListener(TextWatcher watcher)
	{
		mEditTextField.addTextChangedListener(watcher);
	}
	
	public String getText()
	{
		// Returns the field content passed through airGString.trimString, while getOriginalText
		// returns the stored value unchanged.
		return airGString.trimString(mEditTextField.getText().toString());
	}
	
	public String getOriginalText()
	{
		// Never null after initialize, since setOriginalText maps null to an empty string.
		return (String)mMainView.getTag();
	}
	
	public void resetText()
	{
		// Setting the text fires beforeTextChanged, which also restores any saved text colors.
		mEditTextField.setText(getOriginalText());
	}
	
	
	@Override
	public Object getTag()
	{
		return (mEditTextField.getTag());
	}

	@Override
	public Object getTag(int key)
	{
		return mEditTextField.getTag(key);
	}

	
	public void showValidationErrorMessage(String message)
	{
		
		// The message line is updated only for a message airGString.isDefined accepts; otherwise
		// any earlier message text and visibility stay as they were.
		if(airGString.isDefined(message) == true)
		{
			airGView.setTextViewText(mErrorMessage, message);
			airGView.setViewVisibility(mErrorMessage, true);
		}
		
		if(mEditTextFieldErrorBackground != null)
		{
			// Saves the current background only if it is not already the error one, so repeated
			// calls keep the real background. Example: the first call saves background A and
			// installs E; a second call sees E and leaves A saved.
			if(mEditTextField.getBackground() != mEditTextFieldErrorBackground)
				mEditTextFieldBackground = mEditTextField.getBackground();
			mEditTextField.setBackgroundDrawable(mEditTextFieldErrorBackground);
		}
		
		// The text color changes only if an error foreground was set; the first edit afterwards
		// reverts it.
		if(mEditTextFieldErrorForeground != 0)
		{
			mEditTextField.setTextColor(mEditTextFieldErrorForeground);
		}
	}
	
	public void dismissValidationErrorMessage()
	{
			airGView.setViewVisibility(mErrorMessage, false);
			
			// The saved background is kept after restoring, so a later dismissal without a new
			// error sets it again.
			if(mEditTextFieldBackground != null)
				mEditTextField.setBackgroundDrawable(mEditTextFieldBackground);
			
			if(mOriginalEditTextColorStateList != null)
				mEditTextField.setTextColor(mOriginalEditTextColorStateList);
	}
	
	public void reset()
	{
		// Text is reset first, and that text change restores colors; then the dismissal hides the
		// message and restores the background.
		resetText();
		dismissValidationErrorMessage();
	}
	
	public void setEnableClearIcon(boolean enableClearIcon)
    {
    	mEnableClearIcon = enableClearIcon;
    	
    	// Without focus nothing animates now; the focus listener shows or hides the icon on the
    	// next focus change.
    	if(mEditTextField.hasFocus())
    		showClearIcon(enableClearIcon);
    }
	
	public void setEnableContextIcon(boolean enableContextIcon)
    {
    		showContextIcon(enableContextIcon);
    }
    
    /**
     * Times visibility and padding around the fade: when showing, the container is shown and
     * padded at the start so the fade-in is seen; when hiding, both wait until the end so the
     * fade-out is seen.
     */
    private class ClearIconAnimationListener implements Animation.AnimationListener
    {

    	private boolean mShowing = false;
    	
    	public ClearIconAnimationListener(boolean showing)
    	{
    		mShowing = showing;
    	}
    	
		@Override
		public void onAnimationStart(Animation animation) {
			
			if(mShowing == true)
			{
				airGView.setViewVisibility(mClearIconContainer, mShowing);
				updateClearIconPadding(mShowing);
			}
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			
			if(mShowing == false)
			{
				updateClearIconPadding(mShowing);
				airGView.setViewVisibility(mClearIconContainer, mShowing);
			}
			
		}
    	
    }
    
    /**
     * Moves the field's right padding to clear the icon, keeping the other three sides as they
     * are.
     */
    private void updateClearIconPadding(boolean showing)
    {
    	int paddingLeft, paddingTop, paddingRight, paddingBottom;
    	
    	paddingLeft = mEditTextField.getPaddingLeft();
		paddingTop = mEditTextField.getPaddingTop();
		paddingRight = mEditTextField.getPaddingRight();
		paddingBottom = mEditTextField.getPaddingBottom();
		
		if(showing == true)
		{
			// An unmeasured container reports 0, so it is measured on the spot with -1 specs
			// before its width is read.
			paddingRight = mClearIconContainer.getMeasuredWidth();
			
			if(paddingRight <= 0)
			{
				mClearIconContainer.measure(-1, -1);
				paddingRight = mClearIconContainer.getMeasuredWidth();
			}
			
			// Never less than the inflated padding. Example: a 48 px container with original right
			// padding 12 gives 48; an 8 px container gives 12.
			paddingRight = Math.max(paddingRight, mEditTextFieldPadding.right);
		}
		else
		{
			// Reset padding so that it is the same as when the field is initialized (via xml)
			paddingRight = mEditTextFieldPadding.right;
		}
		
		
		mEditTextField.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
    
    private void showClearIcon(boolean showing)
    {
    	float fromAlpha, toAlpha;
    	
    	if(showing == true)
    	{
    		fromAlpha = 0.0f;
    		toAlpha = 1.0f;
    	}
    	else
    	{
    		fromAlpha = 1.0f;
    		toAlpha = 0.0f;
    	}
    	
    	// Alpha runs from 0 to 1 to show or from 1 to 0 to hide over
    	// CLEAR_ICON_ANIMATION_DURATION; the listener handles visibility and padding.
    	AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
    	animation.setAnimationListener(new ClearIconAnimationListener(showing));
		animation.setDuration(CLEAR_ICON_ANIMATION_DURATION);
		mClearIconContainer.startAnimation(animation);
    }
    
    /**
     * Same padding rule as updateClearIconPadding, on the left side, but with no animation:
     * padding and visibility change at once.
     */
    private void showContextIcon(boolean showing)
    {
    	int paddingLeft, paddingTop, paddingRight, paddingBottom;
    	
    	paddingLeft = mEditTextField.getPaddingLeft();
		paddingTop = mEditTextField.getPaddingTop();
		paddingRight = mEditTextField.getPaddingRight();
		paddingBottom = mEditTextField.getPaddingBottom();
		
		if(showing == true)
		{
			paddingLeft = mContextIconContainer.getMeasuredWidth();
			
			if(paddingLeft <= 0)
			{
				mContextIconContainer.measure(-1, -1);
				paddingLeft = mContextIconContainer.getMeasuredWidth();
			}
			
			paddingLeft = Math.max(paddingLeft, mEditTextFieldPadding.left);
		}
		else
		{
			// Reset padding so that it is the same as when the field is initialized (via xml)
			paddingLeft = mEditTextFieldPadding.left;
		}
		
		mEditTextField.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		
		airGView.setViewVisibility(mContextIconContainer, showing);
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
    	// Only the inner field is enabled or disabled; super.setEnabled is not called, so this
    	// layout's own enabled state does not change.
    	mEditTextField.setEnabled(enabled);
    }
}
