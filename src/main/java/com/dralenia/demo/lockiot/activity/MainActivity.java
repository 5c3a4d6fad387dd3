/*
 * Runs the lock-sharing screen: it takes an authentication URI from its launching intent,
 * authenticates through libLauncherImpl, checks the auth status with the server, then loads
 * account info, the lock list and the users of the authenticated lock into MainFragment. Each
 * server request carries one of the controller_* codes, and onFinishRemoteContent switches on that
 * code to store the reply and start the next request. The steps share their state through fields
 * such as actionAuthResult, actionResultAuthId, deviceListResult, authenticatedDevice,
 * userListResult and hasUserPeigResult. Order matters because of this: the device list must be
 * loaded before get_actions is resolved, and authenticatedDevice must be set before users are
 * added or removed.
 */
package com.dralenia.demo.lockiot.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dralenia.common.ApplicationUtils;
import com.dralenia.common.CoreUtils;
import com.dralenia.common.Intents;
import com.dralenia.demo.lockiot.R;
import com.dralenia.demo.lockiot.entity.ActionAuthResult;
import com.dralenia.demo.lockiot.entity.ActionDeviceResult;
import com.dralenia.demo.lockiot.entity.ActionResult;
import com.dralenia.demo.lockiot.entity.AutocompleteResult;
import com.dralenia.demo.lockiot.entity.DeviceListResult;
import com.dralenia.demo.lockiot.entity.DeviceResult;
import com.dralenia.demo.lockiot.entity.HasUserPeigResult;
import com.dralenia.demo.lockiot.entity.UserListResult;
import com.dralenia.demo.lockiot.entity.UserResult;
import com.dralenia.demo.lockiot.fragment.MainFragment;
import com.dralenia.impl.IPeigLibLauncherImpl;
import com.dralenia.peig.api.ApiCallbackEnum;
import com.dralenia.peig.api.ApiCallbackInterface;
import com.dralenia.peig.api.IPeigLibLauncher;
import com.dralenia.peig.lib.util.URLEncoder;
import com.dralenia.peig.lib2.MyPersistentCookieStore;
import com.dralenia.peig.lib2.Result;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.util.HashMap;
import java.util.List;

public class MainActivity extends BaseActivity
        implements ApiCallbackInterface, IPeigLibLauncher.OnFinishAuthenticationListener {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * Request code for AuthenticateCodeActivity; onActivityResult acts only on results that carry
     * it.
     */
    public static final int REQUEST_AUTHENTICATE_USER = 1;

    /**
     * Request codes sent with each remote call and switched on in onFinishRemoteContent. Codes 1
     * and 2 have no case of their own, so auth status replies fall into the default branch and are
     * parsed as ActionResult.
     */
    public static final int controller_home_raw_auth_status = 1;
    public static final int controller_home_auth_status = 2;
    public static final int controller_home_register = 3;
    public static final int controller_home_start_authentication = 4;

    public static final int controller_account_has_user_peig = 10;
    public static final int controller_account_change_name = 11;

    public static final int controller_locks_get_devices = 20;
    public static final int controller_locks_add_user_to_lock = 21;
    public static final int controller_locks_get_users = 22;
    public static final int controller_locks_get_actions = 23;
    public static final int controller_locks_get_user_autocomplete = 24;
    public static final int controller_locks_remove_user_from_lock = 25;
    public static final int controller_locks_get_share_auth_status = 26;

    static final int list_users = 1;
    static final int list_locks = 2;

	MainFragment fragment;
    /**
     * Null until onFinishStartAuth parses a reply. Whether it is set decides which status endpoint
     * remoteCheckAccess queries and which default branch handles the reply.
     */
    private ActionAuthResult actionAuthResult;
    private ActionResult actionResult;
    private AutocompleteResult autocompleteResult;
    private DeviceListResult deviceListResult;
    /**
     * The lock whose users are listed. It is set from the device list, either as the first device
     * or by matching the actions reply, and add, remove and refresh all use its id.
     */
    private DeviceResult authenticatedDevice;
    private UserListResult userListResult;
    private ActionDeviceResult actionDeviceResult;
    private ActionResult authenticatedNewUser;
    private HasUserPeigResult hasUserPeigResult;
    /**
     * Set on the first, raw status check. Once non-null, a loaded device list is resolved through
     * get_actions instead of taking the first device.
     */
    private String actionResultAuthId;
    private IPeigLibLauncherImpl libLauncherImpl;

    private AuthProc authProc;

    /**
     * cookieStore and cookies are assigned together in authenticateNewUser, so whenever cookies is
     * non-null, cookieStore is set for the restore in onActivityResult.
     */
    private MyPersistentCookieStore cookieStore;

	private int type = list_users;
    private List<Cookie> cookies = null;

	public MainActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, ".onCreate");
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);

	    fragment = new MainFragment();

	    getSupportFragmentManager().beginTransaction()
        .replace(R.id.main, fragment).commitAllowingStateLoss();

        // Registering this activity as listener routes the launcher's result URI to
        // onFinishAuthenticate.
        this.libLauncherImpl = new IPeigLibLauncherImpl(getApplication(), this);
        libLauncherImpl.setOnFinishAuthenticationListener(this);

        // One AuthProc per activity instance, so its memory of seen authIds lasts as long as the
        // activity.
        authProc = new AuthProc();
    	this.type = list_users;
	}

    @Override
    public void onStart() {
        Log.d(LOG_TAG, ".onStart");
        super.onStart();
        Intents.dumpIntent(getIntent());
    }

	@Override
	public void onResume() {
		Log.d(LOG_TAG, ".onResume");
		super.onResume();
        // onResume runs on every return to the activity with the same getIntent(), so only
        // AuthProc's duplicate check keeps one URI from being authenticated again and again.
        authProc.startAuth(getIntent());
	}

	@Override
	public void onBackPressed() {
		// Back opens ScannerActivity instead of using the default back handling.
		Intent i = Intents.getClearTopActivity(this, ScannerActivity.class);
		startActivity(i);
	}

	/**
	 * Both actions do something only while type is list_users.
	 */
	public void onActionLeft() {
		switch (type) {
			case list_users:
                loadLocks();
				break;
			default:
				break;
		}
	}

	public void onActionRight() {
		switch (type) {
			case list_users:
                authenticateNewUser();
				break;
			default:
				break;
		}
	}

	public void switchType() {
	}

	@Override
	public void onActionFinished(ApiCallbackEnum val) {
	}

	@Override
	public void onFinishAuthenticate(String uri) {
		Log.d(LOG_TAG, "Finish auth: " + uri);
		// Only results starting with authId= go on; a null, empty or other URI silently ends the
		// flow here.
		if(uri == null || uri.isEmpty() || !uri.startsWith("authId=")) {
			return;
		}
		// The "test?" prefix gives the bare query a URL form, so remoteCheckAccess can read authId
		// from it as a parameter.
		remoteCheckAccess("test?" + uri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_AUTHENTICATE_USER) {
			// Puts back the cookie snapshot taken in authenticateNewUser, replacing whatever the
			// store holds after AuthenticateCodeActivity returns. This happens for every result
			// code, not only RESULT_OK.
			if(cookies != null) {
				cookieStore.clear();
				for(Cookie cookie: cookies) {
					cookieStore.addCookie(cookie);
				}
			}
			if(resultCode == RESULT_OK) {
				// The message_id extra is used as the id of the user to add to the current lock.
				addUserToLock(data.getStringExtra("message_id"));
			}
		}
	}
	
    private class AuthProc {
		private HashMap<String, String> buff = new HashMap<String, String>();

		private AuthProc() {
		}
		
    	private void startAuth(final Intent intent) {
	        // The check and the launch run as a task posted to mHandler, not inline in onResume.
	        mHandler.post(new Runnable() {
				@Override
				public void run() {
		        	 // An intent without a "uri" extra starts nothing.
		        	 if (intent.hasExtra("uri")) {
		        		 String uri = intent.getStringExtra("uri");
		        		 if(checkAllowUri(uri)) {
		        			 Log.d(LOG_TAG, "Start auth with " + uri);
		    	             libLauncherImpl.startAuth(uri, false);
		        		 }
		             }
				}
			});
		}

		// Allows each authId only once
		private boolean checkAllowUri(String uri) {
			boolean allowed = false;
			if(uri != null) {
				String id;
				Uri u = Uri.parse(uri);
				id = u.getQueryParameter("authId");
				if(!buff.containsKey(id)) {
					buff.put(id, uri);
					allowed = true;
				}
			}
			return allowed;
		}
    }
    
    private boolean remoteCheckAccess(String url) {
        boolean valid = true;
        HashMap<String, String> params = CoreUtils.retrieveURLParams(url);
        String authId = params.get("authId");
        if(authId == null) {
            valid = false;
        } else {
            // Example: on the first check actionAuthResult is null, so the raw status is queried.
            // After onFinishStartAuth has stored a result for "abc", a second check for "abc"
            // matches and queries the full auth status. Both sides are URL-encoded, so the
            // comparison works on the same form.
            if((actionAuthResult == null) ||
                    !(URLEncoder.encode(actionAuthResult.getAuthId()).equals(URLEncoder.encode(authId)))) {
                // Remembered so that the later device list is resolved through this authId.
                actionResultAuthId = authId;
                loadRemoteContent(getString(R.string.controller_home_raw_auth_status) + "authId=" + URLEncoder.encode(authId), controller_home_raw_auth_status);
            } else {
                loadRemoteContent(getString(R.string.controller_home_auth_status) + "authId=" + URLEncoder.encode(authId), controller_home_auth_status);
            }
        }
        return valid;
    }

	@Override
	public void onFinishRemoteContent(Result result, int code) {
        System.out.println("onFinishRemoteContent, result = " + result);
        System.out.println("--> code = " + code);
		// A null result ends the chain: nothing is stored and no follow-up request is made.
		if(result != null) {
            System.out.println("--> content = " + result.getContent());
			switch(code) {
                case controller_home_register:
                    // After registration, the new user is looked up by name, and the first
                    // autocomplete match is added to the lock.
                    getUserAutocomplete(authenticatedNewUser.user);
                    break;
                case controller_account_has_user_peig:
                    hasUserPeigResult = new HasUserPeigResult(result.getContent());
                    fragment.getAdapter().setInactiveLabel(hasUserPeigResult.firstName);
                    fragment.notifyDataChange();

                    // A first name made only of digits is replaced with the name from
                    // ApplicationUtils.getName. Both paths end in loadLocks.
                    if(ApplicationUtils.containsNumber(hasUserPeigResult.firstName)) {
                        changeAccountName(ApplicationUtils.getName(this));
                    } else {
                        loadLocks();
                    }
                    break;
                case controller_account_change_name:
                    // The rename reply has the same shape as the account reply, so the label is
                    // refreshed from it before the locks load.
                    hasUserPeigResult = new HasUserPeigResult(result.getContent());
                    fragment.getAdapter().setInactiveLabel(hasUserPeigResult.firstName);
                    fragment.notifyDataChange();

                    loadLocks();
                    break;
                case controller_locks_get_devices:
                    deviceListResult = new DeviceListResult(result.getContent());
                    // An empty device list stops the chain, and no user list is loaded.
                    if(deviceListResult.hasFirst()) {
                        if(actionResultAuthId != null) {
                            getActionsLock(actionResultAuthId);
                        } else {
                            authenticatedDevice = deviceListResult.getFirst();
                            getUsersLock(authenticatedDevice.id);
                        }
                    }
                    break;
                case controller_locks_add_user_to_lock:
                    if("true".equals(result.getContent())) {
                        Toast.makeText(MainActivity.this, R.string.add_user_success, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(MainActivity.this, R.string.add_user_failed, Toast.LENGTH_LONG).show();
                    }

                    // The user list is reloaded whether or not the add succeeded, so the screen
                    // shows the server's current state.
                    getUsersLock(authenticatedDevice.id);
                    break;
                case controller_locks_get_users:
                    userListResult = new UserListResult(result.getContent());
                    fragment.setList(userListResult);
                    break;
                case controller_locks_get_actions:
                    actionDeviceResult = new ActionDeviceResult(result.getContent());
                    // find relies on deviceListResult from the get_devices reply that triggered
                    // this request.
                    authenticatedDevice = deviceListResult.find(actionDeviceResult);
                    if(authenticatedDevice != null) {
                        getUsersLock(authenticatedDevice.id);
                    } else {
                        // No matching lock: the user list is left as it was.
                        Toast.makeText(MainActivity.this, R.string.lock_npt_found, Toast.LENGTH_LONG).show();
                    }
                    break;
                case controller_locks_get_user_autocomplete:
                    autocompleteResult = new AutocompleteResult(result.getContent());
                    // Only the first suggestion is used; with no suggestions nothing is added.
                    if(autocompleteResult.hasFirst()) {
                        addUserToLock(autocompleteResult.getFirst().id);
                    }
                    break;
                case controller_locks_remove_user_from_lock:
                    // Reloads the list so the removed user disappears.
                    getUsersLock(authenticatedDevice.id);
                    break;
                default: {
                    // Handles the codes with no case, which are the two auth status queries. A
                    // status of -1 is ignored in both branches. The first pass, while
                    // actionAuthResult is null, goes to processActionResult; once
                    // onFinishStartAuth has set it, the reply updates actionAuthResult and account
                    // loading begins.
                    ActionResult actionResult = new ActionResult(result.getContent());
                    if((actionAuthResult == null) && (actionResult.getStatus() != -1)) {
                        processActionResult(actionResult);
                    } else if((actionAuthResult != null) && actionResult.getStatus() != -1) {
                        actionAuthResult.parse(result.getContent());
                        loadUserInfo();
                    }
                    break;
                }
			}
		}
    }

    @Override
    public void onFinishStartAuth(Result result) {
        System.out.println("onFinishStartAuth, result = " + result);
        if(result != null) {
            System.out.println("--> result.getContent() = " + result.getContent());
            // Setting this makes the next remoteCheckAccess for the same authId query the full
            // auth status.
            actionAuthResult = new ActionAuthResult(result.getContent());
            if(actionAuthResult.getRedirectUrl() != null) {
                Log.d(LOG_TAG, "Start user auth with " + actionAuthResult.getRedirectUrl());
                // The redirect goes through the library again, and its result returns through
                // onFinishAuthenticate. "&eqr=3" is appended just as ScannerActivity.startAuth
                // does.
                libLauncherImpl.startAuth(actionAuthResult.getRedirectUrl() + "&eqr=3", false);
            } else if(actionAuthResult.getStatus() == ActionResult.PEIGAuthStatus.Authenticated.getValue()) {
                System.out.println("OK");
            }
        }
    }

    private void processActionResult(ActionResult result) {
        actionResult = result;
        // Only the Authenticated status leads on to the start_authentication request. Any other
        // status is stored, and the flow stops there.
        if(result.getStatus() == ActionResult.PEIGAuthStatus.Authenticated.getValue()) {
            startAuth(getString(R.string.controller_home_start_authentication));
        }
    }

    /**
     * Compares against user ids and returns at the first exact match. The result is false when
     * no list is loaded or the list is empty.
     */
    private boolean userExists(String userId) {
        boolean exists = false;
        if(userListResult != null && userListResult.hasFirst()) {
            for(int i = 0; i < userListResult.list.size(); i++) {
                UserResult user = userListResult.list.get(i);
                if(user.id.equals(userId)) {
                    System.out.println("User " + userId + " already exists in lock.");
                    return true;
                }
            }
        }
        return exists;
    }

    private void authenticateNewUser() {
        // The session cookies are saved before AuthenticateCodeActivity starts, so
        // onActivityResult can restore them afterwards.
        cookieStore = app.getPeigAPI().getCookieStore();
        cookies = cookieStore.getCookies();
        startActivityForResult(Intents.getStandAloneStartIntent(this, AuthenticateCodeActivity.class), REQUEST_AUTHENTICATE_USER);
    }

    private void loadLocks() {
        loadRemoteContent(getString(R.string.controller_locks_get_devices), controller_locks_get_devices);
    }

    private void loadUserInfo() {
        loadRemoteContent(getString(R.string.controller_account_has_user_peig), controller_account_has_user_peig);
    }

    /**
     * Without authenticatedDevice no lock is known to add to. Users are always added as non-admin.
     */
    private void addUserToLock(String user) {
        // The check covers only the user list currently loaded for this lock.
        boolean exists = userExists(user);
        if(authenticatedDevice == null) {
            Toast.makeText(this, R.string.lock_npt_found, Toast.LENGTH_LONG).show();
        } else if(exists) {
            Toast.makeText(this, R.string.user_exists, Toast.LENGTH_LONG).show();
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("id", user);
            // The lock id is sent as a decimal string, for example 7 becomes "7".
            params.put("lockId", String.valueOf(authenticatedDevice.id));
            params.put("admin", "false");

            loadRemotePostContent(getString(R.string.controller_locks_add_user_to_lock), params, controller_locks_add_user_to_lock);
        }
    }

    private void changeAccountName(String name) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", name);

        loadRemotePostContent(getString(R.string.controller_account_change_name), params, controller_account_change_name);
    }

    private void removeUserFromLock(String user) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", user);
        params.put("lockId", String.valueOf(authenticatedDevice.id));

        loadRemotePostContent(getString(R.string.controller_locks_remove_user_from_lock), params, controller_locks_remove_user_from_lock);
    }

    private void registerUser(String user, String authId) {
        HashMap<String, String> params = new HashMap<String, String>();
        // Unlike the other post parameters, the authId is URL-encoded before it is sent.
        params.put("AuthId", URLEncoder.encode(authId));
        params.put("DraleniaId", authenticatedNewUser.draleniaId);
        params.put("User", user);
        loadRemotePostContent(getString(R.string.controller_home_register), params, controller_home_register);
    }

    private void getUsersLock(int lockId) {
        // The resource string gives the path prefix, and the query parameter is appended to it
        // directly.
        loadRemoteContent(getString(R.string.controller_locks_get_users) + "lockId=" + (lockId), controller_locks_get_users);
    }

    private void getUserAutocomplete(String term) {
        loadRemoteContent(getString(R.string.controller_locks_get_user_autocomplete) + "term=" + URLEncoder.encode(term), controller_locks_get_user_autocomplete);
    }

    private void getActionsLock(String authId) {
        loadRemoteContent(getString(R.string.controller_locks_get_actions) + "AuthId=" + URLEncoder.encode(authId), controller_locks_get_actions);
    }

    public UserListResult getUserListResult() {
        return userListResult;
    }

    public void clickOnItem(int position) {
        System.out.println("position = " + position);
        // Row 0 is the add-user entry, so list rows are offset by one: position 3 maps to
        // userListResult.list index 2.
        if(position == 0) {
            // add user
            authenticateNewUser();
        } else {
            UserResult result = userListResult.list.get(position - 1);
            // The signed-in account, matched by name against hasUserPeigResult.userName, cannot
            // remove itself from the lock.
            if(result.name.equals(hasUserPeigResult.userName)) {
                Toast.makeText(MainActivity.this, R.string.unable_delete_signed_user, Toast.LENGTH_LONG).show();
            } else {
                removeUserFromLock(result.id);
            }
        }
    }

}
