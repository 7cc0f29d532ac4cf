/*
 * Runs the host's sequence and prints each step instead of asserting. The text from latest is
 * parsed straight into download's arguments. Then install is called once before and once after the
 * install grant is set on the package manager shadow.
 */
package ch.briritor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Does the host's part against https://updates.example: see the README. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Makes the installed app carry David's certificate, as setUp does in
        // VesnoUpdaterPluginTest.
        VesnoUpdaterPluginTest.installedSignedBy(VesnoUpdaterPluginTest.davidsCertificate());
        VesnoUpdaterPlugin plugin = new VesnoUpdaterPlugin();
        plugin.load(app);
        plugin.addListener((event, data) -> System.out.println(event + " " + data));
        JSObject latest = VesnoUpdaterPluginTest.call(plugin::latest, new JSObject());
        System.out.println("latest " + latest.optString("text", latest.toString()));
        // If latest was rejected there is no text key, so getString throws and the run ends here.
        JSObject args = new JSObject(latest.getString("text"));
        System.out.println("download " + VesnoUpdaterPluginTest.call(plugin::download, args));
        System.out.println("install " + VesnoUpdaterPluginTest.call(plugin::install, new JSObject()));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);  // the user grants it
        System.out.println("install " + VesnoUpdaterPluginTest.call(plugin::install, new JSObject()));
    }
}
