/*
 * Contract for an object that can be asked to fetch its home screen data.
 */
package de.lorvitro.android.ics.commons;

public interface HasHomeScreenData {
	public abstract void fetchHomeScreenData();
}
