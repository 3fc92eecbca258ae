/*
 * Saves a base64 payload from the web app to a place the user picks. save checks the input and
 * opens the system create-document dialog with the given MIME type and suggested name. Capacitor
 * then passes the result and the same call to written, which decodes the base64 from that call and
 * writes it to the chosen URI.
 */
package ke.co.suds.counter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves an exported file from the Suds web app.
 *
 * The system save dialog lets the user pick where the file goes, and the bytes
 * are then written there as an ordinary file.
 */
@CapacitorPlugin(name = "Files")
public class FilesPlugin extends Plugin {
  @PluginMethod
  public void save(PluginCall call) {
    String name = call.getString("name");
    String base64 = call.getString("base64");
    if (name == null || name.trim().isEmpty() || base64 == null) {
      call.reject("There is nothing to save.");
      return;
    }
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType(call.getString("mimeType", "application/octet-stream"));
    intent.putExtra(Intent.EXTRA_TITLE, name);
    // The last argument must match the name of the callback method below.
    startActivityForResult(call, intent, "written");
  }

  @ActivityCallback
  private void written(PluginCall call, ActivityResult result) {
    if (call == null) return;
    JSObject out = new JSObject();
    Uri uri = result.getData() != null ? result.getData().getData() : null;
    // A missing URI counts as a cancel, so the call resolves with saved false rather than
    // rejecting.
    if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
      out.put("saved", false); // dialog cancelled
      call.resolve(out);
      return;
    }
    // The "wt" mode truncates, so a chosen existing file is fully replaced.
    try (OutputStream stream = getContext().getContentResolver().openOutputStream(uri, "wt")) {
      if (stream == null) throw new IOException("no stream");
      // Malformed base64 throws here and ends in the rejection below.
      stream.write(Base64.decode(call.getString("base64", ""), Base64.DEFAULT));
      out.put("saved", true);
      out.put("uri", uri.toString());
      call.resolve(out);
    } catch (Exception e) {
      call.reject("Could not save the file there. Try another folder.");
    }
  }
}
