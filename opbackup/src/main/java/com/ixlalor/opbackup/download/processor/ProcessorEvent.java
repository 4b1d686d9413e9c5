/*
 * Event posted on the EventBus. ScreenProcessor acts only when eventType equals
 * EVENT_ENABLE_DOWNLOAD.
 */
package com.ixlalor.opbackup.download.processor;

import com.ixlalor.opbackup.download.DownloadHelper;

public class ProcessorEvent extends DownloadHelper {
    public static final int EVENT_ENABLE_DOWNLOAD = 0;

    public int eventType;
}
