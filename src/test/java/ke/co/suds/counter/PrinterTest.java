/*
 * Tests the Printer plugin: print lays the document out in a separate WebView held in its
 * printView field, then hands a job to the print service, which the PrintSpooler stub records by
 * job name. The print helper reads printView by reflection, waits until it is set, and fires that
 * view's onPageFinished, so the plugin can go on to submit the job.
 */
package ke.co.suds.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.lang.reflect.Field;

import ke.co.suds.stubs.PrintSpooler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
  /** Sends print, plays the renderer's part once the page is loaded, and gives the loaded page. */
  static ShadowWebView print(Page page, String options) throws Exception {
    page.send("print", "Printer", "print", options);
    // printView is read by reflection, since the test needs the plugin's own WebView.
    Field field = PrinterPlugin.class.getDeclaredField("printView");
    field.setAccessible(true);
    Object plugin = page.activity.getBridge().getPlugin("Printer").getInstance();
    Page.until(() -> {
      try {
        return field.get(plugin) != null;
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    });
    WebView view = (WebView) field.get(plugin);
    // Finishing the page is what lets the plugin hand the job to the print service.
    shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
    Page.data(page.answer("print", 20_000));
    return shadowOf(view);
  }

  @Test
  public void aReceiptIsLaidOutAndHandedToThePrintService() throws Exception {
    Page page = Page.launch();
    assertTrue(Page.data(page.call("Printer", "isAvailable", "{}")).getBoolean("available"));
    ShadowWebView view = print(page, "{text:'1 x Tea & <cake>', jobName:'Till 1'}");
    String document = view.getLastLoadDataWithBaseURL().data;
    // Plain text is HTML-escaped and wrapped in a pre block, so "&" and "<cake>" print literally
    // in a monospace font.
    assertTrue(document, document.contains("<pre>1 x Tea &amp; &lt;cake&gt;</pre>"));
    assertTrue(document.contains("font-family: monospace"));
    assertEquals("Till 1", PrintSpooler.jobs.get(PrintSpooler.jobs.size() - 1));
  }

  @Test
  public void givenHtmlIsPrintedAsIsUnderTheDefaultNameAndBlankTextIsRefused() throws Exception {
    Page page = Page.launch();
    // Given html is loaded as it is, and with no jobName the job is called "Receipt".
    assertEquals("<b>Hi</b>", print(page, "{text:'Hi', html:'<b>Hi</b>'}").getLastLoadDataWithBaseURL().data);
    assertEquals("Receipt", PrintSpooler.jobs.get(PrintSpooler.jobs.size() - 1));
    // Blank text is refused even when html is present.
    assertEquals("There is nothing to print.", Page.error(page.call("Printer", "print", "{text:'  ', html:'<b>x</b>'}")));
  }
}
