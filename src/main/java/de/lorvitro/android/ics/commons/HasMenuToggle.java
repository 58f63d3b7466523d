/*
 * Contract for an object that exposes its SlidingMenu so callers can act on it.
 */
package de.lorvitro.android.ics.commons;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public interface HasMenuToggle {
    public abstract SlidingMenu getSlidingMenu();
}
