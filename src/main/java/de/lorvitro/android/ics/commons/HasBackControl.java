/*
 * Contract for an object that stores and reports whether a film list is shown.
 */
package de.lorvitro.android.ics.commons;

public interface HasBackControl {
	public abstract boolean getFilmListShown();
	
	public abstract void setFilmListShown(boolean shown);
}
