/*
 * Runs MainFlow.checkForUpdate on a separate thread once started.
 */
package bridano;

final class StartupThread
  extends Thread
{
  public void run() {
    MainFlow.checkForUpdate();
  }
}
