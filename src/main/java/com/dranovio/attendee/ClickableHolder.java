/*
 * Abstract click-listener base that stores a view and a list position; subclasses supply onClick
 * and read position.
 */
package com.dranovio.attendee;

import android.view.View;

public abstract class ClickableHolder implements View.OnClickListener {
	
	private View view;
	protected int position;
	
	public ClickableHolder(View view, int position) {
		this.position = position;
		this.view = view;
	}
	
}
