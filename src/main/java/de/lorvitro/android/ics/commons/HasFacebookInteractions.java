/*
 * Contract that exposes a Facebook session check and actions on a Film: watching, liking, liking
 * Lorvitro and undoing the last share.
 */
package de.lorvitro.android.ics.commons;

import de.lorvitro.android.ics.model.Film;

public interface HasFacebookInteractions {
	public abstract boolean isSessionOpen();

	public abstract void watchesMovie(Film f);

	public abstract void likeMovie(Film f);

	public abstract void likeLorvitro();

	public abstract void undoLastShare();
}
