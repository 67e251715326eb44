package testapp;

/** Loaded only after a runtime-monitoring engine exists. */
public class Worker {
  public void run() {
    System.out.println("worker ran");
  }
}
