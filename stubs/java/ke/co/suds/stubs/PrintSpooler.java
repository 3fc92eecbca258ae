/*
 * Stand-in for the device's print service: Robolectric's PrintManager has no service behind it and
 * drops every job. This one queues each job that reaches it, by name, as the print spooler would.
 * Registered in robolectric.properties.
 */
package ke.co.suds.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintSpooler {
  /** The names of the jobs queued, oldest first. */
  public static final List<String> jobs = new CopyOnWriteArrayList<>();

  @Implementation
  protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
    jobs.add(printJobName);
    return null;
  }
}
