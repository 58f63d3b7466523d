// Stands in for the download library's DownloadManager: only the action its download broadcasts carry.
package com.galdetec.download.services;

public class DownloadManager {
    public static String ACTION_FILTER;
}
