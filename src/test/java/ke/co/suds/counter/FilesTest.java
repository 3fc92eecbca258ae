/*
 * Tests Files.save, which opens the system create-document dialog and writes the request's base64
 * data to the place the user picks. The save helper registers a stream for PLACE with the shadow
 * content resolver, sends the call and waits for the dialog. It then answers the dialog with the
 * given result and PLACE, so whatever the plugin writes lands in that stream.
 */
package ke.co.suds.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
  /**
   * The document the answered dialog hands back, and the URI that a successful save reports.
   */
  static final Uri PLACE = Uri.parse("content://documents/export.csv");

  /** Sends save, then answers the save dialog as the user would. */
  static JSONObject save(Page page, String options, int result, OutputStream place) throws Exception {
    shadowOf(page.activity.getContentResolver()).registerOutputStream(PLACE, place);
    page.send("save", "Files", "save", options);
    ShadowActivity.IntentForResult dialog = page.startedForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.getAction());
    shadowOf(page.activity).receiveResult(dialog.intent, result, new Intent().setData(PLACE));
    return page.answer("save", 20_000);
  }

  @Test
  public void anExportIsWrittenWhereTheUserChose() throws Exception {
    Page page = Page.launch();
    ByteArrayOutputStream place = new ByteArrayOutputStream();
    // The stream receives the decoded bytes, as the text asserted below shows.
    JSONObject saved = Page.data(save(page, "{name:'export.csv', base64:'YSxiCjEsMgo=', mimeType:'text/csv'}",
        Activity.RESULT_OK, place));
    assertEquals(PLACE.toString(), saved.getString("uri"));
    assertEquals("a,b\n1,2\n", place.toString());
  }

  @Test
  public void theDialogAsksForTheNameAndTypeAndCancelOrAFailedWriteSaveNothing() throws Exception {
    Page page = Page.launch();
    page.send("save", "Files", "save", "{name:'x.bin', base64:''}");
    Intent dialog = page.startedForResult().intent;
    assertEquals("x.bin", dialog.getStringExtra(Intent.EXTRA_TITLE));
    // Without a mimeType the dialog asks for application/octet-stream, and the file name goes in
    // as the suggested title.
    assertEquals("application/octet-stream", dialog.getType());
    assertEquals(Intent.CATEGORY_OPENABLE, dialog.getCategories().iterator().next());

    // Throws on every write, so any attempt to write shows up as a failure.
    OutputStream broken = new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        throw new IOException("read-only");
      }
    };
    // A cancelled dialog answers saved=false. It writes nothing, since any write to this stream
    // would have turned into an error.
    assertFalse(Page.data(save(page, "{name:'a.csv', base64:'YQ=='}", Activity.RESULT_CANCELED, broken))
        .getBoolean("saved"));
    assertEquals("Could not save the file there. Try another folder.",
        Page.error(save(page, "{name:'a.csv', base64:'YQ=='}", Activity.RESULT_OK, broken)));
    // A blank name is refused at once, without opening a dialog.
    assertEquals("There is nothing to save.", Page.error(page.call("Files", "save", "{name:' ', base64:'YQ=='}")));
  }
}
