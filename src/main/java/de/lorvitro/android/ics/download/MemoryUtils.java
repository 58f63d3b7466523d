/*
 * Checks whether a download fits into free storage: it asks the server for the file's size and
 * subtracts any partial .download file already on disk. It also formats byte counts for display.
 * getSize returns the size from the last checkSpace call, or 0 before any call.
 */
package de.lorvitro.android.ics.download;

import com.galdetec.download.http.AndroidHttpClient;
import com.galdetec.download.utils.StorageUtils;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class MemoryUtils {
    private AndroidHttpClient client;
    private HttpGet httpGet;
    private HttpResponse response;
    private long previousFileSize;
    private File tempFile;
    private File file;
    private long totalSize;

    public boolean checkSpace(String fileName, String fileUrl)
            throws IOException {
        tempFile = new File(StorageUtils.FILE_ROOT, fileName + ".download");
        client = AndroidHttpClient.newInstance("DownloadTask");
        httpGet = new HttpGet(fileUrl);
        response = client.execute(httpGet);
        // An unknown length is reported as -1, which makes the remaining size negative, so the
        // check passes.
        totalSize = response.getEntity().getContentLength();
        client.close();

        long freeSpace = StorageUtils.getAvailableStorage();

        // true if the remaining part of the download fits into free storage
        return (totalSize - tempFile.length()) <= freeSpace;

    }

    public long getSize() {
        return totalSize;
    }

    public String toGB(long num) {
        String end = num + "";

        // Uses decimal units with one truncated digit: 1500000000 gives "1.5 GB" and 2345678 gives
        // "2.3 MB". Exactly 1000000000 is not greater, so it gives "1000.0 MB", and values of
        // 1000000 or less stay a bare number.
        if (num > 1000000000) {
            end = num / 1000000000 + "." + (num % 1000000000 / 100000000)
                + " GB";
        } else if (num > 1000000) {
            end = num / 1000000 + "." + (num % 1000000 / 100000) + " MB";
        }

        return end;

    }
}
