/*
 * Runs a server-side authentication from this screen. On each resume it asks the backend to start
 * an authentication, shows the returned redirect URL as a QR code in a dialog, and checks the auth
 * status every 5 seconds until the reply is Authenticated or NotAuthenticated. Requests go through
 * BaseActivity's startAuth and loadRemoteContent, whose replies come back in onFinishStartAuth and
 * onFinishRemoteContent, keyed by MainActivity action codes. An Authenticated status finishes with
 * RESULT_OK and the reply content; the Cancel button, back, or cancelling the dialog finish with
 * RESULT_CANCELED. The authProc field gates the checks: onPause clears it so the next check sends
 * nothing, and onResume builds a new one and starts over.
 */
package com.dralenia.demo.lockiot.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dralenia.common.ApplicationUtils;
import com.dralenia.common.CoreUtils;
import com.dralenia.common.QRGenerator;
import com.dralenia.demo.lockiot.R;
import com.dralenia.demo.lockiot.entity.ActionAuthResult;
import com.dralenia.demo.lockiot.entity.ActionResult;
import com.dralenia.demo.lockiot.entity.HasUserPeigResult;
import com.dralenia.peig.api.ApiCallbackEnum;
import com.dralenia.peig.api.ApiCallbackInterface;
import com.dralenia.peig.api.IPeigLibLauncher;
import com.dralenia.peig.lib.util.URLEncoder;
import com.dralenia.peig.lib2.Result;
import com.google.zxing.WriterException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own dialog cancel and dismiss listener, so the dialogs built in onCreateDialog
 * report to onCancel and onDismiss, which both end the activity.
 */
public class AuthenticateCodeActivity extends BaseActivity implements ApiCallbackInterface, IPeigLibLauncher.OnFinishAuthenticationListener,
        DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	private static final String LOG_TAG = AuthenticateCodeActivity.class.getSimpleName();
    /**
     * Managed-dialog ids shared by showDialog, removeDialog and onCreateDialog.
     */
    private static final int DIALOG_IMAGE_MESSAGE = 1;
    private static final int DIALOG_EDIT = 2;
    /**
     * QR image for the image dialog; it must be set before showDialog, because onCreateDialog
     * reads it only when building.
     */
    private Drawable DIALOG_verifyDrawable;
    /**
     * Last image dialog built, kept so a replacement can detach its dismiss listener first.
     */
    private Dialog imageDialog;
    private ActionResult actionResult;
    /**
     * Start-auth reply; every delayed check reads its authId, so checks assume onFinishStartAuth
     * has already run.
     */
    private ActionAuthResult actionAuthResult = null;
    /**
     * Last authId sent by remoteCheckAccess.
     */
    private String requestedAuthId;
    
    /**
     * Non-null from onCreate or onResume until onPause; while it is null remoteCheckAccess sends
     * nothing, which ends the checking chain.
     */
    private AuthProc authProc = null;

    public void onCreate(Bundle savedState) {
    	Log.d(LOG_TAG, ".onCreate");
        super.onCreate(savedState);
        authProc = new AuthProc();
    }

    public void onStart() {
    	Log.d(LOG_TAG, ".onStart");
        super.onStart();
    }

    public void onResume() {
    	Log.d(LOG_TAG, ".onResume");
        super.onResume();
        // onPause drops the auth procedure
        if (authProc == null) {
            authProc = new AuthProc();
        }
        // Each resume starts a fresh authentication, so coming back from a pause shows a new QR
        // code rather than continuing the old checks.
        authProc.startAuth(getIntent());
    }
    
    public void onPause() {
    	super.onPause();
    	authProc = null;
    }
    
    /**
     * Required by ApiCallbackInterface; does nothing here.
     */
    @Override
    public void onActionFinished(ApiCallbackEnum action) {
    }

    /**
     * Starts the authentication at the server and remembers the auth ids already seen.
     */
    private class AuthProc {
    	/**
    	 * Maps each authId seen by checkAllowUri to the first uri that carried it.
    	 */
    	private HashMap<String, String> buff = new HashMap<String, String>();
    	
    	private void startAuth(Intent intent) {
    		// Posted to the shared handler, so the request goes out on a later turn of its loop
    		// rather than inside onResume.
    		AuthenticateCodeActivity.this.mHandler.post(new Runnable() {
        		@Override
				public void run() {
					AuthenticateCodeActivity.this.startAuth(getString(R.string.controller_home_start_authentication));
				}
        	});
    	}

    	/**
    	 * Returns true only the first time an authId is seen, recording it; a repeated authId or a
    	 * null uri gives false. A uri without authId uses the null key, so only the first such uri
    	 * passes.
    	 */
    	private boolean checkAllowUri(String uri) {
    		if (uri != null) {
	    		Uri u = Uri.parse(uri);
	    		String authId = u.getQueryParameter("authId");
	    		if (!this.buff.containsKey(authId)) {
	    			this.buff.put(authId, uri);
	    			return true;
	    		}
    		}
    		return false;
    	}
    }

	/**
	 * Required by OnFinishAuthenticationListener; does nothing here.
	 */
	@Override
	public void onFinishAuthenticate(String authId) {
	}
    
    @Override
    public void onCancel(DialogInterface dialog) {
        cancelDialog();
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reached from any dismissal, including removeDialog, once onCreateDialog has made this
        // activity the dismiss listener.
        cancelDialog();
    }
    
    
    /**
     * Returns false without a request when paused or when the uri has no authId. Otherwise it asks
     * for the auth status, and the answer arrives as
     * controller_locks_get_share_auth_status.
     */
    private boolean remoteCheckAccess(String uri) {
        if (this.authProc == null) {
            return false;
        }
        // Only the authId parameter of the uri is read.
        Map<String, String> params = CoreUtils.retrieveURLParams(uri);
        String authId = params.get("authId");
        if (authId != null) {
            this.requestedAuthId = authId;
            // The status path resource is joined directly to "authId=", so that resource supplies
            // the separator before it.
            loadRemoteContent(getString(R.string.controller_locks_get_share_auth_status) + "authId=" + URLEncoder.encode(authId), MainActivity.controller_locks_get_share_auth_status);
            return true;
        }
        return false;
    }

    /**
     * Sends AuthId and DraleniaId URL-encoded and User as given; the reply comes back under
     * controller_home_register, which has no case in onFinishRemoteContent.
     */
    private void registerUser(String user, String authId, String draleniaId) {
        HashMap<String, String> params = new HashMap<String, String>();

        System.out.println("Register user");
        System.out.println("    user = " + user);
        System.out.println("    draleniaId = " + draleniaId);
        System.out.println("    authId = " + authId);

        params.put("AuthId", URLEncoder.encode(authId));
        params.put("DraleniaId", URLEncoder.encode(draleniaId));
        params.put("User", user);
        loadRemotePostContent(getString(R.string.controller_home_register), params, MainActivity.controller_home_register);
    }

    @Override
    public void onFinishRemoteContent(Result result, int actionCode) {
        System.out.println("onFinishRemoteContent, result = " + result);
        System.out.println("code = " + actionCode);

        // A null result is ignored, and because nothing is re-posted, any checking chain stops
        // here.
        if (result != null) {
            System.out.println("result.getContent() = " + result.getContent());
            switch (actionCode) {
                // Authenticated here only re-enables the loading dialog without finishing; the
                // check it schedules reports under controller_locks_get_share_auth_status, not
                // this code.
                case MainActivity.controller_home_raw_auth_status:
                    actionResult = new ActionResult(result.getContent());
                    if (actionResult.getStatus() == ActionResult.PEIGAuthStatus.Authenticated.getValue()) {
                        showLoadingDialog = true;
                    } else if (actionResult.getStatus() == ActionResult.PEIGAuthStatus.NotAuthenticated.getValue()) {
                        removeDialog(DIALOG_IMAGE_MESSAGE);
                    } else {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                remoteCheckAccess("test?authId=" + URLEncoder.encode(actionAuthResult.getAuthId()));
                            }
                        }, 5000);
                    }
                    break;
                case MainActivity.controller_home_auth_status:
                    actionResult = new ActionResult(result.getContent());
                    // On success, chains to the user PEIG query, whose answer arrives as
                    // controller_account_has_user_peig.
                    if (actionResult.getStatus() == ActionResult.PEIGAuthStatus.Authenticated.getValue()) {
                        loadRemoteContent(getString(R.string.controller_account_has_user_peig), MainActivity.controller_account_has_user_peig);
                    } else if (actionResult.getStatus() == ActionResult.PEIGAuthStatus.NotAuthenticated.getValue()) {
                        removeDialog(DIALOG_IMAGE_MESSAGE);
                    } else {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                remoteCheckAccess("test?authId=" + URLEncoder.encode(actionAuthResult.getAuthId()));
                            }
                        }, 5000);
                    }
                    break;
                case MainActivity.controller_account_has_user_peig:
                    // The parsed HasUserPeigResult is discarded; the raw content is returned
                    // instead.
                    new HasUserPeigResult(result.getContent());
                    // Re-enables the loading dialogs that onFinishStartAuth turned off for
                    // checking.
                    showLoadingDialog = true;
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("message", result.getContent());
                    // message_id is the authId of this authentication, whereas
                    // controller_locks_get_share_auth_status returns the userId.
                    resultIntent.putExtra("message_id", actionAuthResult.getAuthId());
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                    break;
                // Every remoteCheckAccess call reports under this code, so this case decides the
                // outcome: Authenticated returns RESULT_OK with the content and userId,
                // NotAuthenticated removes the QR dialog, and anything else checks again.
                case MainActivity.controller_locks_get_share_auth_status:
                    actionResult = new ActionResult(result.getContent());
                    if (actionResult.getStatus() == ActionResult.PEIGAuthStatus.Authenticated.getValue()) {
                        Intent intent = new Intent();
                        intent.putExtra("message", result.getContent());
                        intent.putExtra("message_id", actionResult.userId);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else if (actionResult.getStatus() == ActionResult.PEIGAuthStatus.NotAuthenticated.getValue()) {
                        // On the SDK17 branch this activity is the dialog's dismiss listener, so
                        // removing the dialog also finishes with RESULT_CANCELED.
                        removeDialog(DIALOG_IMAGE_MESSAGE);
                    } else {
                        // Each check is one round trip plus a 5000 ms wait; the chain ends once
                        // remoteCheckAccess finds authProc null after a pause.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                remoteCheckAccess("test?authId=" + URLEncoder.encode(actionAuthResult.getAuthId()));
                            }
                        }, 5000);
                    }
                    break;
            }
        }
    }

    @Override
    public void onFinishStartAuth(Result result) {
        System.out.println("onFinishStartAuth, result = " + result);

        if (result != null) {
            System.out.println("--> result.getContent() = " + result.getContent());
            actionAuthResult = new ActionAuthResult(result.getContent());
            // Without a redirect URL the reply is ignored, and no dialog is shown and no check
            // starts.
            if (actionAuthResult.getRedirectUrl() != null) {
                Log.d(LOG_TAG, "Show QR code " + actionAuthResult.getRedirectUrl());
                String message = actionAuthResult.getRedirectUrl();

                int width = Resources.getSystem().getDisplayMetrics().widthPixels;
                int height = Resources.getSystem().getDisplayMetrics().heightPixels;
                // The QR side is the shorter screen edge less 20 pixels; for example, 1080 by 1920
                // gives 1080, then 1060.
                width = height = Math.min(width, height);
                width = height = width - 20;


                try {
                    Bitmap bitmap = QRGenerator.generate(message, width);
                    DIALOG_verifyDrawable = new BitmapDrawable(getResources(), bitmap);
                    // The dialog swap is posted, so it runs after the first status request below
                    // has been sent.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A managed dialog is built only once, so it is removed first to make
                            // onCreateDialog pick up the new drawable. The dialog it replaces is
                            // dismissed without ending the activity.
                            if (imageDialog != null) {
                                imageDialog.setOnDismissListener(null);
                            }
                            removeDialog(DIALOG_IMAGE_MESSAGE);
                            showDialog(DIALOG_IMAGE_MESSAGE);
                        }
                    });
                    // Turned off so the 5-second checks don't each show a progress dialog over the
                    // QR code; the dialog from startAuth was already dismissed before this
                    // callback ran.
                    showLoadingDialog = false;
                    // Starts the checking chain with the authId from this start reply.
                    remoteCheckAccess("test?authId=" + URLEncoder.encode(actionAuthResult.getAuthId()));
                } catch (UnsupportedEncodingException e) {
                } catch (WriterException e) {
                }

            }
        }
    }

    @Override
	protected Dialog onCreateDialog(int id) {
    	AlertDialog.Builder builder;
    	Dialog dialog = null;
    	switch (id) {
        	case DIALOG_IMAGE_MESSAGE:
        		// The Cancel button finishes with RESULT_CANCELED.
        		builder = new AlertDialog.Builder(this).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int whichButton) {
        				cancelDialog();
        			}
        		});
		        View viewRoot = LayoutInflater.from(this).inflate(R.layout.image_dialog, null);
		        ImageView imageView = viewRoot.findViewById(R.id.dialog_image);
		        // Takes the drawable current at build time; a managed dialog keeps it until it is
		        // removed.
		        imageView.setImageDrawable(DIALOG_verifyDrawable);
		        builder.setView(viewRoot);
		
		        dialog = builder.create();
		        // Kept so onFinishStartAuth can detach this dialog's dismiss listener before
		        // replacing it.
		        imageDialog = dialog;

                // Must be set before the dialog is shown, which showDialog does after
                // onCreateDialog returns.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // To hide title from dialog
                dialog.setOnCancelListener(this);
                // Without the dismiss listener, only Cancel, back and explicit cancel end the
                // activity. With it, any removeDialog of this dialog finishes it too, except when a
                // new QR code replaces it.
                if (ApplicationUtils.isSdk17()) {
                    dialog.setOnDismissListener(this);
                }
                
                // Touching outside neither cancels nor dismisses, so only the button, back or code
                // can close it.
                dialog.setCanceledOnTouchOutside(false);
        		break;
	        case DIALOG_EDIT:
	            builder = new AlertDialog.Builder(this);
	            builder.setTitle(R.string.enter_username);
	
	            final EditText input = new EditText(this);
	            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	            input.setLayoutParams(lp);
	            builder.setView(input);
	            input.setText("");
	            // Puts the cursor at the end of the empty text, index 0.
	            input.setSelection(input.getText().length());
	
	            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    String username = input.getText().toString();
	                    // Blank input, including all whitespace, shows a toast and rebuilds the
	                    // dialog with an empty field; a non-empty name is neither stored nor sent
	                    // here.
	                    if (username.trim().isEmpty()) {
	                        Toast.makeText(getApplicationContext(), getString(R.string.username_empty), Toast.LENGTH_SHORT).show();
	                        removeDialog(DIALOG_EDIT);
	                        showDialog(DIALOG_EDIT);
	                    }
	                }
	            });
	            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    removeDialog(DIALOG_EDIT);
	                }
	            });
	            input.addTextChangedListener(new TextWatcher() {
	                @Override
	                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	
	                }
	
	                @Override
	                public void onTextChanged(CharSequence s, int start, int before, int count) {
	
	                }
	
	                @Override
	                public void afterTextChanged(Editable s) {
	
	                }
	            });
	
	            dialog = builder.create();
                // As with the image dialog, on this branch any dismissal, including the automatic
                // one after an OK or Cancel click, ends the activity through onDismiss.
                if (ApplicationUtils.isSdk17()) {
                    dialog.setOnDismissListener(this);
                }
                dialog.setCanceledOnTouchOutside(false);
	            break;
    	}
    	return dialog;
	}
    
    @Override
    public void onBackPressed() {
    	// super.onBackPressed is not called; the QR dialog is removed and the activity finishes
    	// with RESULT_CANCELED.
    	removeDialog(DIALOG_IMAGE_MESSAGE);
        cancelDialog();
    }
    
    private void cancelDialog() {
    	// The result data is an empty intent, not null.
    	setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }
    
}
