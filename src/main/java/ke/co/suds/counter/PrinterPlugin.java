/*
 * Prints either caller-supplied HTML or plain text wrapped in a minimal monospaced page, by
 * loading it into an off-screen WebView on the UI thread and handing that view's print adapter to
 * the system print manager once the page finishes loading.
 */
package ke.co.suds.counter;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Printer")
public class PrinterPlugin extends Plugin {

    /**
     * Strong reference to the latest off-screen view; each print call replaces it.
     */
    private WebView printView;

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        // Reports only whether a print service exists, not whether any printer is reachable.
        result.put("available", getContext().getSystemService(Context.PRINT_SERVICE) != null);
        call.resolve(result);
    }

    @PluginMethod
    public void print(PluginCall call) {
        String text = call.getString("text");
        // Text is required even when html is given, so a blank text rejects the call whatever the
        // html holds.
        if (text == null || text.trim().isEmpty()) {
            call.reject("There is nothing to print.");
            return;
        }

        String jobName = call.getString("jobName", "Receipt");
        String html = call.getString("html");
        // Non-blank html wins and is used as is; otherwise the text is escaped into a pre block.
        String document = (html == null || html.trim().isEmpty()) ? asDocument(text) : html;

        // WebView must be created and loaded on the UI thread, so all printing work happens inside
        // this runnable.
        getActivity().runOnUiThread(() -> {
            PrintManager manager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
            if (manager == null) {
                call.reject("This device has no printing service.");
                return;
            }

            WebView view = new WebView(getContext());
            view.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView loadedView, String url) {
                    // Built only after the page has loaded, so the adapter prints the finished
                    // content.
                    PrintDocumentAdapter adapter = loadedView.createPrintDocumentAdapter(jobName);
                    manager.print(jobName, adapter, new PrintAttributes.Builder().build());
                    call.resolve();
                }
            });

            // A null base URL means relative links in the document resolve to nothing.
            view.loadDataWithBaseURL(null, document, "text/HTML", "UTF-8", null);
            // Held so the view lives until the page has loaded and printed.
            printView = view;
        });
    }

    private static String asDocument(String text) {
        return "<!doctype html><html><head><meta charset=\"utf-8\">"
            + "<style>@page { margin: 0; }"
            + "body { margin: 0; padding: 2mm; }"
            + "pre { font-family: monospace; font-size: 9pt; line-height: 1.25; white-space: pre; margin: 0; }"
            + "</style></head><body><pre>" + escapeHtml(text) + "</pre></body></html>";
    }

    /**
     * "&" must be replaced first. Otherwise the "&" in "&lt;" would become "&amp;lt;". Quotes are
     * left alone; they are harmless inside pre text.
     */
    private static String escapeHtml(String value) {
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;");
    }
}
