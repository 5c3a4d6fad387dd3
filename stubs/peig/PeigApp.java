/*
 * Stand-in for the PEIG authenticator app (another app on the phone), run inside the Robolectric
 * host. install() registers a PEIG package with Robolectric's package manager; answer() takes what
 * the PEIG library started (an ACTION_INVOKE of IPeigLibLauncher.startAuth, or the URI that
 * InvokeIntentsUtils opened through its scheme), decides that authId at the backend stand-in as a
 * chosen user, and answers the way the library waits for.
 */
package peig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.dralenia.peig.lib.util.Intents;
import com.dralenia.peig.lib.util.URLEncoder;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class PeigApp {

    private final String backend;

    /** backend: the backend stand-in's base URL. */
    public PeigApp(String backend) {
        this.backend = backend;
    }

    /**
     * Installs PEIG under packageName (Intents.PEIG_PACKAGE_NAME or PEIG_SNAPSHOT_PACKAGE_NAME). PEIG
     * holds the permission that guards the library's callback receiver.
     */
    public static void install(String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app).grantPermissions(Intents.PERMISSION_CALLBACK);
    }

    /**
     * Confirms the started authId as user, or rejects it when user is null, then, for ACTION_INVOKE,
     * broadcasts ACTION_INVOKE_CALLBACK with EXTRA_API_RESPONSE "authId=…" to the calling package.
     * Returns the authId.
     */
    public String answer(Intent started, String user) throws IOException {
        boolean invoked = Intents.ACTION_INVOKE.equals(started.getAction());
        Uri uri = invoked ? Uri.parse(started.getStringExtra(Intents.EXTRA_API_REQUEST)) : started.getData();
        String authId = uri.getQueryParameter("authId");
        String url = backend + (user == null ? "/Peig/Reject?authId=" + URLEncoder.encode(authId)
                : "/Peig/Confirm?authId=" + URLEncoder.encode(authId) + "&user=" + URLEncoder.encode(user));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        connection.disconnect();
        if (code != 200) {
            throw new IOException("The backend refused " + url + ": " + code);
        }
        if (invoked) {
            Intent answer = new Intent(Intents.ACTION_INVOKE_CALLBACK);
            answer.setPackage(started.getStringExtra(Intents.EXTRA_PACKAGE));
            answer.putExtra(Intents.EXTRA_API_RESPONSE, "authId=" + authId);
            RuntimeEnvironment.getApplication().sendBroadcast(answer);
        }
        return authId;
    }
}
