/*
 * Start/stop lifecycle contract that the RTSP and V720 camera clients implement.
 */
package dk.ixrolio.backupcam;

public interface CameraClient {

    void start();

    void stop();
}
