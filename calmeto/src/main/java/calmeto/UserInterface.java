/*
 * Contract between the workers and their host: settings access, worker registration, start and
 * stop checks, logging and per-item heartbeats.
 */
package calmeto;

import java.io.File;
import java.util.Properties;

public interface UserInterface {
    void init(File settings);
    void addThreads(FTPSBaseClass exec);
    boolean canStart();
    Properties getCurrentSettings();
    boolean shouldStop();
    void debug(String desc);
    void log(String desc);
    void fatal(String desc);
    void fatal(Exception ex);
    void heartbeat(String header, String message);
}
