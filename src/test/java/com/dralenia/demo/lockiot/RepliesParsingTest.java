package com.dralenia.demo.lockiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dralenia.common.ApplicationUtils;
import com.dralenia.common.CoreUtils;
import com.dralenia.demo.lockiot.entity.ActionAuthResult;
import com.dralenia.demo.lockiot.entity.ActionDeviceResult;
import com.dralenia.demo.lockiot.entity.ActionResult;
import com.dralenia.demo.lockiot.entity.DeviceListResult;
import com.dralenia.demo.lockiot.entity.HasUserPeigResult;
import com.dralenia.demo.lockiot.entity.UserListResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The rules that the sign-in chain rests on: the entities' accepted and rejected reply shapes, and
 * the parameters read from PEIG's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class RepliesParsingTest {

    @Test
    public void actionResultTakesEitherSpellingOrAPlainNumber() {
        // The reply carries both "userName" and "User", and getUser is expected to return the
        // "userName" value, not the "User" one.
        ActionResult result = new ActionResult("{\"Status\":2,\"userName\":\"alice\",\"User\":\"x\",\"draleniaId\":\"d\",\"userId\":\"u\"}");
        assertEquals(2, result.getStatus());
        assertEquals("alice", result.getUser());
        assertEquals("d", result.getDraleniaId());
        assertEquals("u", result.userId);
        // A reply that is only a number is taken as the status itself.
        assertEquals(4, new ActionResult("4").getStatus());
        // Both a JSON object lacking "Status" and a bare boolean give the status -1.
        assertEquals(-1, new ActionResult("{\"other\":1}").getStatus());
        assertEquals(-1, new ActionResult("true").getStatus());

        ActionAuthResult auth = new ActionAuthResult("{\"Status\":0,\"authId\":\"a\",\"redirectUrl\":\"r\"}");
        assertEquals("a", auth.getAuthId());
        assertEquals("r", auth.getRedirectUrl());
        // With status 2 the redirect URL is not kept, even though the reply carries one.
        auth = new ActionAuthResult("{\"Status\":2,\"redirectUrl\":\"r\"}");
        assertEquals(2, auth.getStatus());
        assertNull(auth.getRedirectUrl());
    }

    @Test
    public void devicesAreFoundByTheirActions() {
        // The third array element is the number 3, not an object, and must be skipped without
        // failing the parse.
        DeviceListResult devices = new DeviceListResult("{\"devices\":["
                + "{\"Id\":1,\"Name\":\"Front\",\"IsAdmin\":true,\"RentalDevice\":false,\"Actions\":[]},"
                + "{\"Id\":2,\"Name\":\"Garage\",\"Actions\":[{\"Id\":7,\"Type\":1,\"AuthId\":\"a\",\"User\":\"u\",\"Ident\":\"i\",\"Message\":\"m\",\"Created\":\"c\"}]},"
                + "3]}");
        // Two devices remain out of three elements, and the Garage entry, which has no "IsAdmin"
        // key, reads as not admin.
        assertEquals(2, devices.list.size());
        assertTrue(devices.getFirst().isAdmin);
        assertEquals("Garage", devices.list.get(1).name);
        assertFalse(devices.list.get(1).isAdmin);

        ActionDeviceResult action = new ActionDeviceResult("[{\"Id\":7,\"Type\":1,\"AuthId\":\"a\",\"User\":\"u\",\"Ident\":\"i\",\"Message\":\"m\",\"Created\":\"c\"}]");
        assertEquals("c", action.created);
        // find matches the device whose "Actions" list holds an action with the same id, 7, and
        // returns that same object.
        assertSame(devices.list.get(1), devices.find(action));
        assertNull(devices.find(new ActionDeviceResult("[{\"Id\":8}]")));
        // An empty action array leaves the id at 0.
        assertEquals(0, new ActionDeviceResult("[]").id);

        // A top-level array, not an object with a "devices" key, yields no devices.
        assertFalse(new DeviceListResult("[{\"Id\":1}]").hasFirst());
    }

    @Test
    public void usersAndAccountSkipIncompleteEntries() {
        // Of five entries, those missing "Id" or "UserName", or whose "UserName" is the literal
        // text "null", are dropped, leaving alice and bob.
        UserListResult users = new UserListResult("[{\"Id\":\"alice\",\"UserName\":\"alice\",\"FirstName\":\"Alice\",\"IsAdmin\":true},"
                + "{\"Id\":\"x\"},{\"UserName\":\"y\"},{\"Id\":\"n\",\"UserName\":\"null\"},"
                + "{\"Id\":\"bob\",\"UserName\":\"bob\"}]");
        assertEquals(2, users.list.size());
        assertTrue(users.getFirst().isAdmin);
        assertEquals("bob", users.list.get(1).name);
        assertNull(users.list.get(1).firstName);
        assertFalse(new UserListResult("{}").hasFirst());

        HasUserPeigResult account = new HasUserPeigResult("{\"UserName\":\"dave\",\"FirstName\":\"4711\",\"PeigId\":\"p\",\"RentalMaster\":false,\"HasPeig\":true}");
        assertEquals("4711", account.firstName);
        assertTrue(account.hasPeig);
        // Without "PeigId" and "RentalMaster", hasPeig is expected to be false even though
        // "HasPeig" is true.
        account = new HasUserPeigResult("{\"UserName\":\"dave\",\"FirstName\":\"D\",\"HasPeig\":true}");
        assertEquals("D", account.firstName);
        assertFalse(account.hasPeig);
    }

    @Test
    public void urlParamsAreSplitLiterallyAndDecoded() {
        Map<String, String> expected = new HashMap<>();
        expected.put("authId", "a+b c");
        expected.put("eqr", "3");
        expected.put("empty", "");
        // "a%2Bb+c" decodes to "a+b c": the escaped %2B becomes a plus, the bare plus becomes a
        // space, and a key with nothing after "=" maps to an empty string.
        assertEquals(expected, CoreUtils.retrieveURLParams("test?authId=a%2Bb+c&eqr=3&empty="));
        // Text without a "?" gives no parameters, and so does text with two.
        assertTrue(CoreUtils.retrieveURLParams("authId=1").isEmpty());
        assertTrue(CoreUtils.retrieveURLParams("a?b?authId=1").isEmpty());
    }

    @Test
    public void bitmapScalesByFractionsOfEachSide() {
        // 101 × 0.5 is 50.5 and is truncated to 50, while 60 × 0.5 gives exactly 30.
        Bitmap scaled = ApplicationUtils.resizeBitmapScaled(Bitmap.createBitmap(101, 60, Bitmap.Config.ARGB_8888), 0.5, 0.5);
        assertEquals(50, scaled.getWidth());
        assertEquals(30, scaled.getHeight());
    }
}
