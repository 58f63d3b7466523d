/*
 * Turns download commands for a URL into intents for a service in the app's own package, and keeps
 * the shared progress notification in step. Each public method builds an intent whose action comes
 * from the intent_filter string, limits it to this package and adds a numeric type extra, plus the
 * URL where one applies. Only the type value and the URL differ between the calls. Starting a
 * download checks storage, starts the service, posts the notification and resets the static status
 * in NotificationCreator. Cancelling sets that status to -1. deleteData removes local files
 * directly rather than going through the service.
 */
package de.lorvitro.android.ics.download;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.galdetec.download.utils.StorageUtils;

import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.app.ApplicationContextProvider;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class MyDownloadManager {

	private final static String TAG = "DownloadManager";

	/**
	 * One NotificationCreator per manager; its constructor also resets the shared static download
	 * status to 0.
	 */
	private NotificationCreator mNote = new NotificationCreator();

	public void startDownload(String url) {
		// The check only shows a toast on failure; the intent below is sent either way.
		checkStorage();
		Log.v(TAG, "Trying to start download: " + url);

		Intent intent = new Intent(ApplicationContextProvider.getContext()
				.getString(R.string.intent_filter));
		// Limiting the intent to this package lets startService accept it, since newer Android
		// versions reject implicit service intents.
		intent.setPackage(ApplicationContextProvider.getContext().getPackageName());
		intent.putExtra("type", 6);
		intent.putExtra("url", url);
		ApplicationContextProvider.getContext().startService(intent);
		mNote.send();
		// send() has already set 0, so this keeps the notification thread polling an empty bar
		// until the status is updated elsewhere.
		NotificationCreator.setDownloadStatus(0);
	}

	public void pauseDownload(String url) {
		Intent intent = new Intent(ApplicationContextProvider.getContext()
				.getString(R.string.intent_filter));
		intent.setPackage(ApplicationContextProvider.getContext().getPackageName());
		intent.putExtra("type", 3);
		intent.putExtra("url", url);
		ApplicationContextProvider.getContext().startService(intent);
	}

	public void cancelDownload(String url) {
		Intent intent = new Intent(ApplicationContextProvider.getContext()
				.getString(R.string.intent_filter));
		intent.setPackage(ApplicationContextProvider.getContext().getPackageName());
		intent.putExtra("type", 4);
		intent.putExtra("url", url);
		ApplicationContextProvider.getContext().startService(intent);
		// -1 makes the notification thread cancel the notification and skip the completion text.
		NotificationCreator.setDownloadStatus(-1);
	}

	public void resumeDownload(String url) {
		Intent intent = new Intent(ApplicationContextProvider.getContext()
				.getString(R.string.intent_filter));
		intent.setPackage(ApplicationContextProvider.getContext().getPackageName());
		intent.putExtra("type", 5);
		intent.putExtra("url", url);
		ApplicationContextProvider.getContext().startService(intent);
	}

	public void killDownloadTask() {
		Intent intent = new Intent(ApplicationContextProvider.getContext()
				.getString(R.string.intent_filter));
		intent.setPackage(ApplicationContextProvider.getContext().getPackageName());
		intent.putExtra("type", 7);
		ApplicationContextProvider.getContext().startService(intent);
	}

	/**
	 * check that the SD card is present and writeable and create the
	 * download directory
	 */
	private void checkStorage() {
		if (!StorageUtils.isSDCardPresent()) {
			Toast.makeText(ApplicationContextProvider.getContext(),
					"No SDCard present", Toast.LENGTH_LONG).show();
		} else if (!StorageUtils.isSdCardWrittenable()) {
			Toast.makeText(ApplicationContextProvider.getContext(),
					"SDCard is not writeable", Toast.LENGTH_LONG).show();
		} else {
			try {
				// Reached only when the card is present and writable; an IOException is printed
				// and otherwise ignored.
				StorageUtils.mkdir();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteData(String url) {
		URL netUrl = null;
		try {
			netUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// The local name is the last segment of the URL's file part, which includes any query
		// string: the file part "/media/a/film.mp4" gives "film.mp4".
		File f = new File(netUrl.getFile());

		String name = f.getName();

		File fd = new File(StorageUtils.FILE_ROOT, name);
		// If this file is absent or cannot be deleted, the partial file with the ".download"
		// suffix is deleted instead.
		boolean b = fd.delete();

		if (!b) {
			// the download may not be finished yet
			File fs = new File(StorageUtils.FILE_ROOT, name + ".download");
			fs.delete();
		}

		Log.d("Download", "delete " + name);
	}
}
