package com.dralenia.demo.lockiot;

import static com.dralenia.demo.lockiot.Host.nextStarted;
import static com.dralenia.demo.lockiot.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.dralenia.demo.lockiot.entity.ActionResult;
import com.dralenia.demo.lockiot.entity.HasUserPeigResult;
import com.dralenia.impl.IPeigLibLauncherImpl;
import com.dralenia.peig.api.ApiCallbackEnum;
import com.dralenia.peig.api.IPeigLibLauncher;
import com.dralenia.peig.lib.util.Intents;
import com.dralenia.peig.lib.util.PackageServiceUtils;
import com.dralenia.peig.lib2.PeigAPI;
import com.dralenia.peig.lib2.Result;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import peig.PeigApp;

@RunWith(RobolectricTestRunner.class)
public class PeigLibraryTest extends StandIns {

    /**
     * Filled only when the main looper runs handler, which waitFor does on each poll.
     */
    private final List<Result> replies = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Each reply carries its Result under the key result in the message data.
            replies.add(msg.getData().getParcelable("result"));
        }
    };

    /**
     * n counts from 1: reply(2) waits until two replies are in and returns the second.
     */
    private Result reply(int n) throws Exception {
        waitFor(() -> replies.size() >= n);
        return replies.get(n - 1);
    }

    private PeigAPI appApi() {
        // The cast holds only when the test application is a DemoApplication.
        return ((DemoApplication) app).getPeigAPI();
    }

    private void uninstallPeig() {
        shadowOf(app.getPackageManager()).deletePackage(Intents.PEIG_PACKAGE_NAME);
    }

    @Test
    public void callsDeliverTheRepliesInTheSameSession() throws Exception {
        PeigAPI api = appApi();
        api.draleniaContent(server, app.getString(R.string.controller_home_start_authentication), handler);
        // The first reply is read as a plain object with redirectUrl at its top, not as an
        // envelope.
        String redirect = new JSONObject(reply(1).getContent()).getString("redirectUrl");
        String authId = peig.answer(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)), "alice");
        api.draleniaFullOperationGet(server, "/Home/RawAuthStatus", new RequestParams("authId", authId), handler);
        // An authenticated status here shows the second call ran in the session the first one
        // started.
        assertEquals(ActionResult.PEIGAuthStatus.Authenticated.getValue(), new ActionResult(reply(2).getContent()).getStatus());

        api.draleniaFullOperationPost(server, "/Account/ChangeName", new RequestParams("name", "Al"), handler);
        assertEquals("Al", new HasUserPeigResult(reply(3).getContent()).firstName);
        // The same change is sent as a JSON string body instead of form parameters; é checks that
        // non-ASCII text survives.
        api.draleniaFullOperationPost(server, "/Account/ChangeName", "{\"name\":\"Ren\u00e9e\"}", handler);
        assertEquals("Ren\u00e9e", new HasUserPeigResult(reply(4).getContent()).firstName);
        api.draleniaFullOperationGet(server, "/Account/HasUserPeig", null, handler);
        // A GET with no parameters reads the name back, showing the last change was stored.
        assertEquals("Ren\u00e9e", new HasUserPeigResult(reply(5).getContent()).firstName);
    }

    @Test
    public void httpFailureGivesNte() throws Exception {
        // refused: not signed in
        appApi().draleniaFullOperationGet(server, "/Account/HasUserPeig", null, handler);
        assertEquals("NTE", reply(1).getData());
        int port;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so the call below cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        appApi().draleniaContent("http://localhost:" + port, "/Home/StartAuthentication", handler);
        assertEquals("NTE", reply(2).getData());
    }

    @Test
    public void authenticationOpensPeigAndDeliversTheCheckedReply() throws Exception {
        // built as on a phone where PEIG was there first
        new PeigAPI(app).draleniaAuthentication(server, handler);
        Intent opened = nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Intents.PEIG_PACKAGE_NAME, opened.getPackage());
        assertEquals("dralenia", opened.getData().getScheme());
        // After settling, replies must still be empty, because the reply waits for PEIG's
        // confirmation.
        Host.settle();
        assertTrue("no reply before PEIG confirms", replies.isEmpty());

        peig.answer(opened, "alice");
        Result checked = reply(1);
        assertTrue(checked.isOK());
        // The checked reply's data is itself an auth status object.
        assertEquals(ActionResult.PEIGAuthStatus.Authenticated.getValue(), new ActionResult(checked.getData()).getStatus());
    }

    @Test
    public void authenticationWithoutCheckGivesKoAndWithoutPeigGivesPni() throws Exception {
        // PEIG there, but no app of it takes the URI, so there is no URL to check
        shadowOf(app).checkActivities(true);
        // With activity checks on, starting a view intent that nothing resolves throws
        // ActivityNotFoundException, so there is no URL to check.
        appApi().draleniaAuthentication(server, handler);
        assertEquals("KO", reply(1).getData());

        uninstallPeig();
        appApi().draleniaAuthentication(server, handler);
        assertEquals("PNI", reply(2).getData());
    }

    @Test
    public void launcherHandsTheUriToPeigAndPassesItsAnswerOn() throws Exception {
        List<String> answers = new ArrayList<>();
        List<ApiCallbackEnum> actions = new ArrayList<>();
        IPeigLibLauncher launcher = new IPeigLibLauncherImpl(app, actions::add);
        launcher.setOnFinishAuthenticationListener(answers::add);
        launcher.setOnTimeoutAuthenticateListener(() -> answers.add("timeout"));
        launcher.startAuth(lockCode(1) + "&eqr=3", false);
        Intent started = nextStarted();
        assertEquals(Intents.ACTION_INVOKE, started.getAction());
        assertEquals(Intents.PEIG_PACKAGE_NAME, started.getPackage());
        // EXTRA_PACKAGE names this app, the package PEIG sends its callback broadcast to.
        assertEquals(app.getPackageName(), started.getStringExtra(Intents.EXTRA_PACKAGE));

        String authId = peig.answer(started, "alice");
        waitFor(() -> !answers.isEmpty());
        // Running the clock a full TIMEOUT later adds no timeout entry, since the answer's
        // stopWaiting removed the pending runnable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(IPeigLibLauncher.TIMEOUT));
        // The listener gets the broadcast's response string, which here is authId= followed by the
        // id.
        assertEquals(List.of("authId=" + authId), answers);
        assertTrue(actions.isEmpty());
    }

    @Test
    public void launcherWithoutAnswerTimesOutAndDropsALateOne() throws Exception {
        List<String> answers = new ArrayList<>();
        IPeigLibLauncher launcher = new IPeigLibLauncherImpl(app, action -> { });
        launcher.setOnFinishAuthenticationListener(answers::add);
        launcher.setOnTimeoutAuthenticateListener(() -> answers.add("timeout"));
        launcher.startAuth(lockCode(1), false);
        Intent started = nextStarted();
        // The runnable is posted for 60000 ms: after 59999 nothing has fired, and one more
        // millisecond fires it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(IPeigLibLauncher.TIMEOUT - 1));
        assertTrue(answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("timeout"), answers);

        // The late answer comes after stopWaiting unregistered the receiver, so it reaches no
        // listener.
        peig.answer(started, "alice");
        Host.settle();
        assertEquals(List.of("timeout"), answers);
    }

    @Test
    public void launcherWithoutPeigReportsNotInstalled() throws Exception {
        uninstallPeig();
        List<ApiCallbackEnum> actions = new ArrayList<>();
        new IPeigLibLauncherImpl(app, actions::add).startAuth(lockCode(1), false);
        // The report is made before startAuth returns, and no activity is started.
        assertEquals(List.of(ApiCallbackEnum.PEIG_NOT_INSTALLED), actions);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void resultReadsPeigsEnvelopeAndPassesPlainRepliesThrough() {
        // An envelope with status OK and, as data, an object holding redirectUrl.
        Result redirect = new Result("{\"status\":\"OK\",\"data\":{\"redirectUrl\":\"dralenia://callback?authId=1\"}}");
        assertTrue(redirect.isOK());
        assertFalse(redirect.isLogout());
        assertTrue(redirect.containsRedirectUri());
        assertEquals("dralenia://callback?authId=1", redirect.getUriData().getRedirectUrl());

        // Data that is a plain string is returned as is, but UriData cannot read it as an object,
        // so there is no redirect.
        Result logout = new Result("{\"status\":\"LOGOUT\",\"data\":\"bye\"}");
        assertTrue(logout.isLogout());
        assertFalse(logout.isOK());
        assertEquals("bye", logout.getData());
        assertFalse(logout.containsRedirectUri());

        Result error = new Result("{\"status\":\"ERROR\",\"data\":\"KO\"}");
        assertFalse(error.isOK());
        assertEquals("KO", error.getData());

        // None of these is an object with a data key: true, 5, the array and the empty string fail
        // to parse as an object, and the object has redirectUrl only at its top.
        for (String plain : new String[] {"true", "5", "[{\"Id\":1}]", "{\"Status\":2,\"redirectUrl\":\"x\"}", ""}) {
            Result result = new Result(plain);
            assertEquals(plain, result.getContent());
            assertNull(result.getData());
            assertFalse(result.containsRedirectUri());
            assertFalse(result.isOK());
        }

        Parcel parcel = Parcel.obtain();
        redirect.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Only the content is written, so the copy parses status and data again and finds the same
        // redirect.
        Result copy = Result.CREATOR.createFromParcel(parcel);
        assertEquals(redirect.getContent(), copy.getContent());
        assertTrue(copy.containsRedirectUri());
    }

    @Test
    public void targetPackageIsReleaseElseSnapshot() throws PackageManager.NameNotFoundException {
        assertEquals(Intents.PEIG_PACKAGE_NAME, PackageServiceUtils.findTargetPackage(app));
        PeigApp.install(Intents.PEIG_SNAPSHOT_PACKAGE_NAME);
        // With both packages installed the release one wins, because it is tried first.
        assertEquals(Intents.PEIG_PACKAGE_NAME, PackageServiceUtils.findTargetPackage(app));
        uninstallPeig();
        assertEquals(Intents.PEIG_SNAPSHOT_PACKAGE_NAME, PackageServiceUtils.findTargetPackage(app));
        shadowOf(app.getPackageManager()).deletePackage(Intents.PEIG_SNAPSHOT_PACKAGE_NAME);
        assertNull(PackageServiceUtils.findTargetPackage(app));
    }
}
