/*
 * Pairs a text and a style with the CroutonView that will show them. show() hands both to the
 * view, which does the colouring and the timed hide.
 */
package com.cyrinia.crouton;

/**
 * A short message shown on a CroutonView, on the colour its style names, that hides itself after a
 * few seconds.
 */
public class Crouton
{
	/**
	 * A style is the colour resource the text is shown on.
	 */
	public static final int STYLE_ALERT = R.color.crouton_alert;

	private final CroutonView mCroutonView;
	private final CharSequence mText;
	private final int mStyle;

	private Crouton(CroutonView croutonView, CharSequence text, int style)
	{
		mCroutonView = croutonView;
		mText = text;
		mStyle = style;
	}

	/**
	 * The resource id is resolved at once through the view's resources.
	 */
	public static Crouton makeText(CroutonView croutonView, int resId, int style)
	{
		return makeText(croutonView, croutonView.getResources().getText(resId), style);
	}

	public static Crouton makeText(CroutonView croutonView, CharSequence text, int style)
	{
		return new Crouton(croutonView, text, style);
	}

	public void show()
	{
		mCroutonView.show(mText, mStyle);
	}
}
