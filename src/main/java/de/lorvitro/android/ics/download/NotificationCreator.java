/*
 * Shows one download progress notification and refreshes it from a polling thread. Progress comes
 * in through the static, volatile downloadStatus, which other classes set with setDownloadStatus.
 * Values below 100 update the bar, 100 or more ends the loop with a completion text, and -1
 * removes the notification. The notification manager is also static, so removeNote needs an
 * instance to have been constructed first.
 */
package de.lorvitro.android.ics.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.app.ApplicationContextProvider;

public class NotificationCreator {
	private static final String TAG = "NotificationCreator";
	private NotificationCompat.Builder mBuilder;
	public static NotificationManager mNotificationManager;
	public static volatile int downloadStatus;
	/**
	 * One id for notify and cancel, so each update replaces the same notification.
	 */
	private static final int mId = 45613;

	public NotificationCreator() {
		downloadStatus = 0;
		mBuilder = new NotificationCompat.Builder(
				ApplicationContextProvider.getContext())
				.setSmallIcon(R.drawable.app_icon)
				.setContentTitle(
						ApplicationContextProvider.getContext().getString(
								R.string.app_name))
				.setContentText("Download läuft...").setAutoCancel(true);

		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(
				ApplicationContextProvider.getContext(),
				FromNoteActivity.class);

		// FLAG_UPDATE_CURRENT reuses the single pending intent for request code 0 and updates it
		// rather than creating another.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
				ApplicationContextProvider.getContext(), 0, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		mNotificationManager = (NotificationManager) ApplicationContextProvider
				.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void send() {

		mNotificationManager.notify(mId, mBuilder.build());
		downloadStatus = 0;

		// Polls every 5 seconds, so a status of 40 shows as 40 of 100. A change is seen on the
		// next pass, so a jump to 100 can take up to 5 seconds to appear as finished.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (downloadStatus < 100) {
					mBuilder.setProgress(100, downloadStatus, false);
					mNotificationManager.notify(mId, mBuilder.build());
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						Log.d(TAG, "sleep failure");
					}
					// Checked after the sleep, so a cancel removes the notification at most one
					// interval later and the completion text below is skipped.
					if (downloadStatus == -1) {
						mNotificationManager.cancel(mId);
						break;
					}
				}
				if (downloadStatus > -1) {
					mBuilder.setContentText("Download abeschlossen")
							.setProgress(0, 0, false).setAutoCancel(true);
					mNotificationManager.notify(mId, mBuilder.build());
				}
			}
		}).start();

	}

	public static void setDownloadStatus(int status) {
		downloadStatus = status;
	}

	public static void removeNote() {
		mNotificationManager.cancel(mId);
	}
}
