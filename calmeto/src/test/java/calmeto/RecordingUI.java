/*
 * Extends the console interface to record every log, debug and fatal line and to count "Still
 * Here!" heartbeats per worker class name. Tests poll these from their own thread while the
 * workers write from theirs, so the collections are concurrent and the stop flag is volatile.
 * end() raises the flag and then joins each worker.
 */
package calmeto;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The console interface, remembering what the workers report and stopping them at the end of a
 * test.
 */
class RecordingUI extends NullUI {

    final List<String> logs = new CopyOnWriteArrayList<String>();
    final List<String> fatals = new CopyOnWriteArrayList<String>();
    final Map<String, Integer> rounds = new ConcurrentHashMap<String, Integer>();
    volatile boolean stop = false;

    @Override
    public void log(String desc) {
        // String.valueOf turns a null message, such as a null ex.getMessage(), into "null", so
        // logged() never meets a null line.
        logs.add(String.valueOf(desc));
        super.log(desc);
    }

    @Override
    public void debug(String desc) {
        logs.add(String.valueOf(desc));
        super.debug(desc);
    }

    @Override
    public void fatal(String desc) {
        fatals.add(desc);
        super.fatal(desc);
    }

    @Override
    public boolean shouldStop() {
        return stop;
    }

    /**
     * The parent method is not called. Only "Still Here!" beats are counted, one per round, keyed
     * by the class name the worker sends; an "Ended" beat adds nothing.
     */
    @Override
    public void heartbeat(String header, String message) {
        if ("Still Here!".equals(message)) {
            rounds.merge(header, 1, Integer::sum);
        }
    }

    int rounds(Class<?> worker) {
        // A worker that has not yet sent a heartbeat counts as 0 rounds.
        return rounds.getOrDefault(worker.getName(), 0);
    }

    boolean logged(String part) {
        return logs.stream().anyMatch(line -> line.contains(part));
    }

    /**
     * Each join waits at most ten seconds, so a stuck worker delays cleanup but does not hang it.
     */
    void end() throws InterruptedException {
        stop = true;
        for (FTPSBaseClass worker : execs) {
            worker.join(10000);
        }
    }
}
