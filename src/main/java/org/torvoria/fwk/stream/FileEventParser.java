/*
 * Replays a folder of RDF files as a stream: init lists and sorts the matching files once, then
 * each call to nextEvent takes the next file when the rate allows and reads its whole content as
 * UTF-8 into an RdfEvent. isDone and shutdown let a caller stop polling, and done is volatile so
 * shutdown may come from another thread.
 */
package org.torvoria.fwk.stream;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.torvoria.fwk.Configuration;
import org.torvoria.fwk.id.IdType;
import org.torvoria.fwk.id.ObjectIdFactory;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.RdfFormat;
import org.torvoria.fwk.time.Time;
import org.torvoria.fwk.time.TimeReference;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.PrimitiveUtils;

/**
 * Creates one event per file of a folder whose name matches a glob pattern (e.g. "*.ttl"), in
 * name order, at most one every eventRateSeconds.
 */
public class FileEventParser
{
    private static final Logger log = LogManager.getLogger();

    protected final WavesId streamId;
    private final File folder;
    private final String filePattern;
    private final long eventRateMillis;

    private Iterator<File> files;
    private long lastEvent;
    private volatile boolean done = false;

    public FileEventParser(WavesId streamId, File folder, String filePattern, int eventRateSeconds) {
        this.streamId = Args.notNull(streamId, "streamId");
        this.folder = Args.notNull(folder, "folder");
        this.filePattern = Args.notEmpty(filePattern, "filePattern");
        this.eventRateMillis = Time.seconds(Args.nonNegative(eventRateSeconds, "eventRateSeconds"));
    }

    public void init() {
        PathMatcher m = FileSystems.getDefault().getPathMatcher("glob:" + filePattern);
        // The glob is matched against the file name alone, not the full path, and subfolders are
        // skipped.
        File[] l = folder.listFiles(f -> f.isFile() && m.matches(f.toPath().getFileName()));
        // listFiles gives null when the folder is not a readable directory; the empty array then
        // makes the parser done at once.
        if (l == null)
            l = new File[0];
        Arrays.sort(l);
        log.info("Stream {}: {} files matching \"{}\" in {}", streamId, PrimitiveUtils.wrap(l.length), filePattern, folder);
        files = Arrays.asList(l).iterator();
        // Backdating by one period lets the first call emit at once: with a 5 s rate and init at
        // 100000 ms, a call at 100000 sees 5000 >= 5000.
        lastEvent = TimeReference.millis() - eventRateMillis;
    }

    /**
     * The next file's event once eventRateSeconds have passed since the previous one, else null.
     */
    public Event<?> nextEvent() {
        Event<?> evt = null;
        long now = TimeReference.millis();
        if (!isDone() && now - lastEvent >= eventRateMillis) {
            // The slot and the file are used up even when reading fails, so an unreadable file is
            // skipped and that turn returns null.
            lastEvent = now;
            File f = files.next();
            try {
                evt = createEvent(f, now);
            }
            catch (IOException e) {
                log.error("Failed to read event from {}", f, e);
            }
        }
        return evt;
    }

    public boolean isDone() {
        // Also true before init, while files is still null.
        return done || files == null || !files.hasNext();
    }

    public void shutdown() {
        done = true;
    }

    protected Event<?> createEvent(File f, long timestamp) throws IOException {
        String name = f.getName();
        // The format comes from the text after the last dot; a name without a dot hands its whole
        // name to fromSuffix.
        RdfFormat format = RdfFormat.fromSuffix(name.substring(name.lastIndexOf('.') + 1));
        String data = new String(Files.readAllBytes(f.toPath()), Configuration.UTF_8);
        return new RdfEvent(newEventId(), streamId, timestamp, format, data);
    }

    protected WavesId newEventId() {
        return ObjectIdFactory.newId(IdType.Event, streamId);
    }
}
