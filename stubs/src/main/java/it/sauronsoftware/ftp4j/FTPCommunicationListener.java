// Stands in for ftp4j's FTPCommunicationListener, which no registry here serves.
package it.sauronsoftware.ftp4j;

/**
 * Told of each command sent to the server and of each reply received from it.
 */
public interface FTPCommunicationListener {
    void sent(String statement);
    void received(String statement);
}
