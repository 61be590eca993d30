/*
 * A Gallery subclass with only the layout-inflation constructor, so it can be created from XML but
 * not with a plain context.
 */
package com.valvitra;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The chat tab's gallery of hosts, as a layout declares it.
 */
@SuppressWarnings("deprecation")
public class Gallery3D extends Gallery {
	public Gallery3D(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
