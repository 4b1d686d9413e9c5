/*
 * Declares an empty public class in the download package, with no members.
 */
package com.ixlalor.opbackup.download;

public class DownloadHelper {
}
