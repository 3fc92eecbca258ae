/*
 * Stand-in for the device's WebView service-worker controller, which Robolectric's WebView lacks
 * (ServiceWorkerController.getInstance throws there). It keeps the client that Capacitor hands it,
 * as the device's WebView would, so the bridge can come up. Registered in robolectric.properties.
 */
package ke.co.suds.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ServiceWorkers {
  /** The client that service workers' requests go to. */
  public static ServiceWorkerClient client;

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        throw new UnsupportedOperationException();
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient serviceWorkerClient) {
        client = serviceWorkerClient;
      }
    };
  }
}
