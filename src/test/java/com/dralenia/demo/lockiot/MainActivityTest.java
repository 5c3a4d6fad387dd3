/*
 * Robolectric tests drive MainActivity through the helpers and fixtures of StandIns. They cover
 * signing in against a scanned lock, reloading, destroying the activity while a request is out,
 * and pressing back. They check the list labels, the renamed all-digit first name, the not-found
 * toast, that loading dialogs close, and the intent that starts the scanner.
 */
package com.dralenia.demo.lockiot;

import static com.dralenia.demo.lockiot.Host.nextStarted;
import static com.dralenia.demo.lockiot.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;

import com.dralenia.common.ApplicationUtils;
import com.dralenia.demo.lockiot.activity.MainActivity;
import com.dralenia.demo.lockiot.activity.ScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandIns {

    @Test
    public void signInListsTheScannedLocksUsers() throws Exception {
        // lock 2 is alice's second lock
        MainActivity activity = signIn("alice", 2).get();
        assertEquals("Alice,4711", labels(activity, 3));
    }

    @Test
    public void allDigitFirstNameIsChangedBeforeTheList() throws Exception {
        MainActivity activity = signIn("dave", 2).get();
        // The expected label comes from ApplicationUtils.getName itself, so the test does not fix
        // the replacement name.
        assertEquals("Alice," + ApplicationUtils.getName(activity), labels(activity, 3));
    }

    @Test
    public void lockNotAmongTheUsersDevicesIsNotFound() throws Exception {
        signIn("carol", 2);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.lock_npt_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void actionLeftReloadsTheLock() throws Exception {
        MainActivity activity = signIn("alice", 1).get();
        labels(activity, 4);
        // Clearing the list first means the labels read next can only come from the reload.
        fragment(activity).setList(null);
        activity.onActionLeft();
        assertEquals("Alice,Bob,Carol", labels(activity, 4));

        // a second reload before the first is answered leaves no loading dialog behind
        activity.onActionLeft();
        activity.onActionLeft();
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void replyAfterTheActivityIsGoneGoesNowhere() throws Exception {
        ActivityController<MainActivity> controller = signIn("alice", 1);
        labels(controller.get(), 4);
        controller.get().onActionLeft();
        Dialog loading = ShadowDialog.getLatestDialog();
        int dialogs = ShadowDialog.getShownDialogs().size();
        controller.pause().stop().destroy();
        // Destroying the activity closes the loading dialog at once, before any reply arrives.
        assertFalse(loading.isShowing());
        // Gives the request in flight time to be answered and the main looper time to run the
        // reply.
        Host.settle();
        // the reply started no next request, so no loading dialog
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backStartsTheScannerAsANewClearedTask() throws Exception {
        Intent intent = new Intent(app, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        activity.onBackPressed();
        Intent started = nextStarted();
        assertEquals(ScannerActivity.class.getName(), started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking checks only these two flags, so other flags on the intent do not matter.
        assertEquals(flags, started.getFlags() & flags);
    }
}
