/*
 * Runs the host's runService on its own thread once started.
 */
package bridano;

// service thread
final class ServiceThread extends Thread {
  private ServiceHost host;

  public ServiceThread(ServiceHost host) {
    this.host = host;
  }

  public void run() {
    host.runService();
  }
}
