package com.dralenia.demo.lockiot;

import static com.dralenia.demo.lockiot.Host.nextStarted;
import static com.dralenia.demo.lockiot.Host.waitFor;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import com.dralenia.demo.lockiot.activity.MainActivity;
import com.dralenia.demo.lockiot.fragment.MainFragment;
import com.dralenia.peig.lib.util.Intents;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import peig.PeigApp;

/**
 * The backend stand-in on a free port of this machine, the app's "server" setting pointing at it,
 * and the PEIG stand-in installed.
 */
public abstract class StandIns {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected BackendServer backend;
    protected String server;
    protected PeigApp peig;

    @Before
    public void startStandIns() throws Exception {
        backend = new BackendServer(0);
        backend.start();
        server = "http://localhost:" + backend.getPort();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", server).commit();
        PeigApp.install(Intents.PEIG_PACKAGE_NAME);
        peig = new PeigApp(server);
    }

    @After
    public void stopStandIns() {
        backend.stop();
    }

    /** The QR text that the lock shows. */
    protected String lockCode(int lockId) throws Exception {
        try (InputStream in = new URL(server + "/Lock/Qr?lockId=" + lockId).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** MainActivity as ScannerActivity starts it with the lock's code, user confirming in PEIG both times it is asked. */
    protected ActivityController<MainActivity> signIn(String user, int lockId) throws Exception {
        Intent intent = new Intent(app, MainActivity.class).putExtra("uri", lockCode(lockId) + "&eqr=3");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        peig.answer(nextStarted(), user);
        peig.answer(nextStarted(), user);
        return controller;
    }

    protected static MainFragment fragment(MainActivity activity) {
        return (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main);
    }

    /** The list's labels after row 0, once it has rows - 1 users. */
    protected static String labels(MainActivity activity, int rows) throws Exception {
        ListAdapter adapter = fragment(activity).getListAdapter();
        waitFor(() -> adapter.getCount() == rows);
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < adapter.getCount(); i++) {
            sb.append(i == 1 ? "" : ",").append(adapter.getItem(i));
        }
        return sb.toString();
    }
}
