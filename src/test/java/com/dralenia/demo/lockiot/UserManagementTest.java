package com.dralenia.demo.lockiot;

import static com.dralenia.demo.lockiot.Host.nextStarted;
import static com.dralenia.demo.lockiot.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralenia.demo.lockiot.activity.AuthenticateCodeActivity;
import com.dralenia.demo.lockiot.activity.MainActivity;
import com.dralenia.demo.lockiot.adapter.UserListAdapter;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UserManagementTest extends StandIns {

    private MainActivity main;
    private Intent authenticateIntent;
    private ActivityController<AuthenticateCodeActivity> authenticateController;
    private AuthenticateCodeActivity authenticate;

    /** alice signed in at lock 2, her second lock; row 0 tapped; the QR code shown and polled. */
    private String addUserShowsCode() throws Exception {
        main = signIn("alice", 2).get();
        // Three rows means the add row plus two users, and waiting for them ensures the sign-in
        // has finished before row 0 is tapped.
        labels(main, 3);
        // Row 0 is the add-user row, and clicking its view must start AuthenticateCodeActivity.
        fragment(main).getListAdapter().getView(0, null, new FrameLayout(main)).performClick();
        authenticateIntent = nextStarted();
        assertEquals(AuthenticateCodeActivity.class.getName(), authenticateIntent.getComponent().getClassName());
        authenticateController = Robolectric.buildActivity(AuthenticateCodeActivity.class, authenticateIntent).setup();
        authenticate = authenticateController.get();
        return shownCode();
    }

    /** The text of the QR code that the dialog shows. */
    private String shownCode() throws Exception {
        // The dialog may not have appeared yet when this is called, so the wait covers both its
        // creation and its showing.
        waitFor(() -> codeDialog() != null && codeDialog().isShowing());
        ImageView image = codeDialog().findViewById(R.id.dialog_image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // ZXing reads the ARGB pixels as luminance and binarizes them before decoding, which
        // yields the exact text encoded in the shown image.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    private Dialog codeDialog() {
        // Null until the activity has created the dialog with id 1.
        return shadowOf(authenticate).getDialogById(1);
    }

    /** The new user's PEIG scans the code and decides; the poll 5 s on sees it. */
    private void peigAnswersCode(String code, String user, Callable<Boolean> seen) throws Exception {
        // A null user stands for PEIG refusing the request, as
        // rejectedAuthenticationReturnsCanceled relies on.
        peig.answer(new Intent(Intent.ACTION_VIEW, Uri.parse(code)), user);
        Host.settle();
        // Before the looper moves 5 seconds on, the outcome must not yet be visible, which shows
        // that it is the poll that notices the answer.
        assertFalse("polled again before 5 s", seen.call());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(seen);
    }

    private void returnToMain(int resultCode, Intent data) {
        // Delivers the result to MainActivity as if the activity started by authenticateIntent had
        // finished with it.
        shadowOf(main).receiveResult(authenticateIntent, resultCode, data);
    }

    @Test
    public void addedUserJoinsTheScannedLock() throws Exception {
        peigAnswersCode(addUserShowsCode(), "erin", authenticate::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(authenticate).getResultCode());
        // The result's "message_id" extra carries the new user's name.
        assertEquals("erin", shadowOf(authenticate).getResultIntent().getStringExtra("message_id"));
        returnToMain(Activity.RESULT_OK, shadowOf(authenticate).getResultIntent());
        // The list grows to four rows with Erin after the existing users.
        assertEquals("Alice,4711,Erin", labels(main, 4));
        assertEquals(app.getString(R.string.add_user_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codeShownAgainAfterLeavingStillAddsTheUser() throws Exception {
        String first = addUserShowsCode();
        Dialog left = codeDialog();
        authenticateController.pause().resume();
        // Pausing and resuming replaces the dialog, and this waits for the new one before decoding
        // it.
        waitFor(() -> codeDialog() != left);
        String second = shownCode();
        // The code shown again differs from the first one.
        assertNotEquals(first, second);
        // Android's removeDialog dismisses the dialog it replaces; Robolectric's only drops it
        left.dismiss();
        Host.settle();
        // Dismissing the replaced dialog must not end the activity, otherwise the new code could
        // never be answered.
        assertFalse(authenticate.isFinishing());
        peigAnswersCode(second, "erin", authenticate::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(authenticate).getResultCode());
    }

    /** The add-user flow comes back OK with id; main only shows message, with no request and so no loading dialog. */
    private void returnedUserOnlyShows(String id, int message) throws Exception {
        // Starts the add-user flow from the action bar instead of the list row, so that an intent
        // exists to return a result for.
        main.onActionRight();
        authenticateIntent = nextStarted();
        // The number of dialogs shown before the result arrives, compared afterwards to show that
        // no loading dialog opened.
        int dialogs = ShadowDialog.getShownDialogs().size();
        returnToMain(Activity.RESULT_OK, new Intent().putExtra("message_id", id));
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void userAddedBeforeTheLockIsKnownIsNotSent() throws Exception {
        // Built without a "uri" extra, so no lock has been scanned.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        returnedUserOnlyShows("erin", R.string.lock_npt_found);
    }

    @Test
    public void userAlreadyOnTheLockIsNotAddedAgain() throws Exception {
        main = signIn("alice", 2).get();
        labels(main, 3);
        // dave is expected to be on lock 2 already, so he is reported rather than sent again.
        returnedUserOnlyShows("dave", R.string.user_exists);
    }

    @Test
    public void cancelReturnsCanceledAndChangesNothing() throws Exception {
        addUserShowsCode();
        ((AlertDialog) codeDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(authenticate::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(authenticate).getResultCode());
        returnToMain(Activity.RESULT_CANCELED, shadowOf(authenticate).getResultIntent());
        Host.settle();
        // After cancelling, the list still shows only the two original users.
        assertEquals("Alice,4711", labels(main, 3));
    }

    @Test
    public void rejectedAuthenticationReturnsCanceled() throws Exception {
        String code = addUserShowsCode();
        Dialog dialog = codeDialog();
        // The poll's reaction to a refusal is to remove the dialog, so the wait ends once no
        // dialog with id 1 is left.
        peigAnswersCode(code, null, () -> codeDialog() == null);
        // Robolectric's removeDialog drops the dialog without the dismissal that Android's makes
        dialog.dismiss();
        waitFor(authenticate::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(authenticate).getResultCode());
    }

    @Test
    public void tappedUserIsRemovedFromTheLock() throws Exception {
        main = signIn("alice", 2).get();
        labels(main, 3);
        // Row 2 is the user after the signed-in one, and tapping it removes that user, leaving
        // only Alice.
        main.clickOnItem(2);
        assertEquals("Alice", labels(main, 2));
    }

    @Test
    public void signedInUserCannotBeRemoved() throws Exception {
        main = signIn("alice", 2).get();
        labels(main, 3);
        // Row 1 holds the signed-in user, whom the activity refuses to remove.
        main.clickOnItem(1);
        assertEquals(app.getString(R.string.unable_delete_signed_user), ShadowToast.getTextOfLatestToast());
        Host.settle();
        assertEquals("Alice,4711", labels(main, 3));
    }

    @Test
    public void adapterRows() {
        UserListAdapter adapter = new UserListAdapter(new String[] {"Alice", "Bob"}, app);
        adapter.setInactiveLabel("Alice");
        final int[] clicked = {-1};
        adapter.setOnClickListener((view, position) -> clicked[0] = position);
        FrameLayout parent = new FrameLayout(app);
        // Two names give three rows, because row 0 is always the add row.
        assertEquals(3, adapter.getCount());

        View add = adapter.getView(0, null, parent);
        // The add row has no title, the add-person icon and no remove mark.
        assertEquals("", ((TextView) add.findViewById(R.id.item_title)).getText().toString());
        assertEquals(R.drawable.ic_action_person_add, shadowOf(((ImageView) add.findViewById(R.id.layoutRowImage)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, add.findViewById(R.id.item_image_remove).getVisibility());

        View signedIn = adapter.getView(1, null, parent);
        assertEquals("Alice", ((TextView) signedIn.findViewById(R.id.item_title)).getText().toString());
        // The inactive label's row shows no remove mark.
        assertEquals(View.GONE, signedIn.findViewById(R.id.item_image_remove).getVisibility());

        // The add row's view is passed back for reuse, so row 2 must reset the icon and the remove
        // mark that row 0 left on it.
        View other = adapter.getView(2, add, parent);
        assertEquals("Bob", ((TextView) other.findViewById(R.id.item_title)).getText().toString());
        assertEquals(R.drawable.ic_action_people, shadowOf(((ImageView) other.findViewById(R.id.layoutRowImage)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, other.findViewById(R.id.item_image_remove).getVisibility());
        other.performClick();
        // The listener receives the adapter position of the clicked row.
        assertEquals(2, clicked[0]);

        adapter.setItems(new String[0]);
        // With no names, only the add row is left.
        assertEquals(1, adapter.getCount());
    }
}
