package com.ixlalor.stubs.vendor;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the kernel's inotify behind {@code android.os.FileObserver} (a Robolectric shadow,
 * registered by {@link VendorShadows}, whose name sorts before Robolectric's own provider, so this
 * shadow takes the place of Robolectric's).
 *
 * <p>It watches through the JVM's WatchService, which gives a rename inside a watched folder as a
 * delete of the old name and a create of the new one in the same batch of events; a device reports
 * that as {@code MOVED_FROM} (old name) and {@code MOVED_TO} (new name), and so does this. A
 * deletion stays {@code DELETE}, a new file {@code CREATE}, a write {@code MODIFY}. Only events in
 * the observer's mask reach {@code onEvent}, on the watcher's own thread, with the name relative to
 * the watched folder, as on a device.
 */
@Implements(FileObserver.class)
public class ShadowFileObserver {
    /** How long a batch ending with a delete waits for the create of a rename that comes with it. */
    private static final long RENAME_PAIR_MS = 20;

    @RealObject
    private FileObserver realObserver;
    /** Watched folder, and the names watched in it (empty: all of its entries). */
    private final Map<Path, Set<String>> folders = new HashMap<>();
    private int mask;
    private WatchService watchService;

    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        this.mask = mask;
        for (File file : files) {
            Path path = file.toPath().toAbsolutePath();
            if (Files.isDirectory(path)) {
                folders.computeIfAbsent(path, key -> new HashSet<>());
            } else {
                // A plain file is watched through its parent folder, and its events carry its file
                // name, where on a device the file itself is watched and onEvent gets a null path.
                folders.computeIfAbsent(path.getParent(), key -> new HashSet<>()).add(path.getFileName().toString());
            }
        }
    }

    @Implementation
    protected synchronized void startWatching() {
        if (watchService != null) {
            return;
        }
        try {
            watchService = FileSystems.getDefault().newWatchService();
            for (Path folder : folders.keySet()) {
                if (Files.isDirectory(folder)) {
                    // Only creates, deletes and writes are watched, so the device's ACCESS,
                    // ATTRIB, OPEN, CLOSE_WRITE and self events never reach onEvent here.
                    folder.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                            StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot watch " + folders.keySet(), e);
        }
        WatchService service = watchService;
        Thread watcher = new Thread(() -> watch(service), "FileObserver");
        watcher.setDaemon(true);
        watcher.start();
    }

    @Implementation
    protected synchronized void stopWatching() {
        if (watchService != null) {
            try {
                watchService.close();
            } catch (IOException e) {
                // the watcher ends all the same
            }
            watchService = null;
        }
    }

    private void watch(WatchService service) {
        while (true) {
            WatchKey key;
            List<WatchEvent<?>> events;
            try {
                key = service.take();
                events = new ArrayList<>(key.pollEvents());
                if (!events.isEmpty() && events.get(events.size() - 1).kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                    // the create of a rename may still be on its way into this key
                    Thread.sleep(RENAME_PAIR_MS);
                    events.addAll(key.pollEvents());
                }
            } catch (InterruptedException | ClosedWatchServiceException e) {
                return;
            }
            Path folder = (Path) key.watchable();
            for (int i = 0; i < events.size(); i++) {
                WatchEvent.Kind<?> kind = events.get(i).kind();
                String name = String.valueOf(events.get(i).context());
                // Any delete followed by a create in one batch counts as a rename, and a file
                // moved in from elsewhere comes as CREATE, where inotify pairs moves by cookie and
                // gives MOVED_TO.
                if (kind == StandardWatchEventKinds.ENTRY_DELETE && i + 1 < events.size()
                        && events.get(i + 1).kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                    deliver(folder, FileObserver.MOVED_FROM, name);
                    deliver(folder, FileObserver.MOVED_TO, String.valueOf(events.get(++i).context()));
                } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                    deliver(folder, FileObserver.DELETE, name);
                } else if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                    deliver(folder, FileObserver.CREATE, name);
                } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                    deliver(folder, FileObserver.MODIFY, name);
                }
            }
            key.reset();
        }
    }

    private void deliver(Path folder, int event, String name) {
        Set<String> names = folders.get(folder);
        if ((mask & event) == 0 || !(names.isEmpty() || names.contains(name))) {
            return;
        }
        realObserver.onEvent(event, name);
    }
}
