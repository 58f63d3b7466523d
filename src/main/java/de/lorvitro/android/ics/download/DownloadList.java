/*
 * Keeps the record of downloaded films in the activity's private SharedPreferences, and keeps
 * serialized Film objects in app-private files. Each downloaded file has two entries: its file
 * name mapped to the film name, and the file name plus "date" mapped to the save time in
 * milliseconds. getMap rebuilds the list from these entries, and the existence and time-left
 * checks it calls delete stale entries as a side effect. A separate flag and file record a single
 * film as the active download, so it can be restored after the app exits.
 */
package de.lorvitro.android.ics.download;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galdetec.download.utils.StorageUtils;

import de.lorvitro.android.ics.activities.categories.CategoryListFragment;
import de.lorvitro.android.ics.activities.categories.MainActivity;
import de.lorvitro.android.ics.model.Film;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class DownloadList {

    @SuppressWarnings("unused")
    private static final String TAG = "DownloadList";
    /**
     * Milliseconds in one day; used to turn the remaining time into whole days.
     */
    private static final long DAY_IN_MILLI = 86400000;
    private Activity activity;
    /**
     * Each inner list holds the file name at index 0 and, only when the preference value is a
     * String, the film name at index 1; every getMap call replaces this list.
     */
    public ArrayList<ArrayList<String>> downloadedFilms;

    public DownloadList(Activity act, CategoryListFragment menu) {
        activity = act;
        downloadedFilms = new ArrayList<ArrayList<String>>();

        // Fills downloadedFilms straight away and prunes stale preference entries during
        // construction.
        getMap();
        Log.d("Size: ", "" + downloadedFilms.size());
    }

    public ArrayList<ArrayList<String>> getMap() {
        downloadedFilms = new ArrayList<ArrayList<String>>();

        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        Map<String, ?> keys = sharedPref.getAll();

        for (Map.Entry<String, ?> entry : keys.entrySet()) {

            // The conditions short-circuit in order: only .mp4 keys are checked on disk, and only
            // files that exist have their time checked. Both checks remove data: a missing file
            // drops its two keys, and a missing date deletes the file and its keys. Files whose
            // dated window has run out are excluded but left in place.
            if ((entry.getKey()).endsWith(".mp4")
                && checkIfFileExists(entry.getKey())
                && getTimeLeft(entry.getKey()) > 0) {

                Log.d("DownloadList getMap",
                    entry.getKey() + ": " + entry.getValue().toString());
                ArrayList<String> filmInfo = new ArrayList<String>();
                filmInfo.add(entry.getKey());
                // only String values carry the film name
                if (entry.getValue() instanceof String) {
                    filmInfo.add(entry.getValue().toString());
                }
                downloadedFilms.add(filmInfo);
            }

        }
        // Logging pass only. An entry without a film name has no index 1, so get(1) throws and the
        // catch logs the missing name instead.
        for (int i = 0; i < downloadedFilms.size(); i++) {
            Log.d("DownloadList getMap", "fileName: " + downloadedFilms.get(i)
                .get(0));

            try {
                Log.d("DownloadList getMap", "filmName: "
                    + downloadedFilms.get(i).get(1));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("DownloadList getMap", downloadedFilms.get(i).get(0)
                    + ": missing Filename");
            }
        }
        return downloadedFilms;
    }

    public boolean checkIfFileExists(String fileName) {
        boolean exists = false;

        File file = new File(StorageUtils.FILE_ROOT, fileName);

        // A missing file removes both the name key and the date key, so the entry is not listed
        // again.
        if (!file.exists()) {
            SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.remove(fileName);
            editor.remove(fileName + "date");
            editor.commit();

            Log.v("DownloadList", "File " + fileName + "does not exist");
        } else {
            exists = true;
        }
        return exists;
    }

    public boolean delete(String fileName) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.remove(fileName);
        editor.remove(fileName + "date");
        editor.commit();

        File file = new File(StorageUtils.FILE_ROOT, fileName);
        // The preferences are cleared first, so the entry is gone even when the file delete fails
        // and false is returned.
        boolean deleted = file.delete();

        return deleted;
    }

    public int getTimeLeft(String fileName) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        long dateAdded = sharedPref.getLong(fileName + "date", -1);
        // 2678400000 ms is 31 days of DAY_IN_MILLI, so this gives the whole days left in a 31-day
        // window, truncated toward zero. A file saved 10 days ago gives (2678400000 - 864000000) /
        // 86400000 = 21. A file saved 30.5 days ago gives 0, which getMap treats as expired. With
        // no date stored, dateAdded is -1, the elapsed time exceeds the window and the result is
        // negative.
        int timeLeft = (int) ((2678400000L - (new Date().getTime() - dateAdded)) / DAY_IN_MILLI);
        Log.d("DownloadList", "Time Now: " + new Date().getTime());
        Log.d("DownloadList", "Time Alive: " + dateAdded);
        Log.d("DownloadList", "Time Left: "
            + (new Date().getTime() - dateAdded));
        // A negative date means no date key exists; in that case the file and both of its keys are
        // deleted.
        if (dateAdded >= 0) {
            Log.v("DownloadList", "File " + fileName + "has time left "
                + timeLeft);
        } else {
            Log.v("DownloadList", fileName + " is not downloaded");
            this.delete(fileName);
        }
        return timeLeft;
    }

    public void save(String fileName, String filmName) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Storing the date next to the name is what keeps the entry alive in getTimeLeft; a name
        // without its date key is deleted on the next getMap.
        editor.putLong(fileName + "date", new Date().getTime());
        editor.putString(fileName, filmName);
        editor.commit();

        Log.v("DownloadList", "File " + fileName
            + " added to SharedPreferences as downloaded");
        // Also serializes MainActivity.downloadingfilm, so that static must hold the film for this
        // download when save is called.
        saveFilmFile(MainActivity.downloadingfilm);
    }

    public String toFileName(String url) {
        URL mURL;
        String fileName = "";
        try {
            mURL = new URL(url);
            fileName = new File(mURL.getFile()).getName();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return fileName;
    }

    @SuppressWarnings("resource")
    public void setActiveDownload(Film film) {

        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // The flag is committed before the film is written, so getActiveDownload can find the flag
        // set while the file is missing, and then it returns null.
        editor.putBoolean("exitedOnDownload", true);
        editor.commit();

        FileOutputStream fos = null;

        try {
            // Overwrites the single private file downloadFilm, so only one active download is
            // remembered at a time.
            fos = activity.openFileOutput("downloadFilm", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        ObjectOutputStream os;
        try {
            os = new ObjectOutputStream(fos);
            os.writeObject(film);
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (film != null) {
            Log.d("DownloadList", film.title + "set as active Download");
        }
    }

    @SuppressWarnings("resource")
    public void saveFilmFile(Film film) {
        FileOutputStream fos = null;

        try {
            // Slashes are replaced because a private file name cannot contain a path separator.
            // getActiveFilmeFile builds the same name, so a title "A/B" is stored as "A_Bfile".
            fos = activity.openFileOutput(film.title.replace('/', '_') + "file", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        ObjectOutputStream os;
        try {
            os = new ObjectOutputStream(fos);
            os.writeObject(film);
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (film != null) {
            Log.d("DownloadList", film.title + "filmdata saved");
        }
    }

    /**
     * Reads back a Film that saveFilmFile stored for the given title. Returns null when no such
     * file exists or it cannot be deserialized.
     */
    public Film getActiveFilmeFile(String film) {
        Film returnFilm = null;
        String s = film.replace('/', '_') + "file";

        FileInputStream fis = null;
        try {
            fis = activity.openFileInput(s);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return null;
        }
        ObjectInputStream is = null;
        try {
            is = new ObjectInputStream(fis);
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // If the stream header could not be read, is stays null and no film is read.
            returnFilm = is == null ? null : (Film) is.readObject();
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            (is == null ? fis : is).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (returnFilm != null) {
            Log.d("DownloadList", returnFilm.title + "got as File");
        }

        return returnFilm;
    }

    public Film getActiveDownload() {
        Film returnFilm = null;

        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        boolean exitedOnDownload = sharedPref.getBoolean("exitedOnDownload",
            false);

        // The file is read only while the flag is set, so removeActiveDownload hides an old file
        // without deleting it.
        if (exitedOnDownload) {

            FileInputStream fis = null;
            try {
                fis = activity.openFileInput("downloadFilm");
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                return null;
            }
            ObjectInputStream is = null;
            try {
                is = new ObjectInputStream(fis);
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                returnFilm = is == null ? null : (Film) is.readObject();
            } catch (OptionalDataException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                (is == null ? fis : is).close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (returnFilm != null) {
            Log.d("DownloadList", returnFilm.title + "got as active Download");
        }

        return returnFilm;
    }

    public void removeActiveDownload() {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Only the flag is removed; the downloadFilm file stays until setActiveDownload overwrites
        // it.
        editor.remove("exitedOnDownload");
        editor.commit();
    }
}
