/*
 * Callback that receives the like count fetched for a link.
 */
package de.lorvitro.android.ics.app;

public interface FacebookListener {
	void onLikeUpdate(String url, String likeCount);
}
