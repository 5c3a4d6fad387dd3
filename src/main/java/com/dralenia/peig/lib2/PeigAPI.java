/*
 * Sends HTTP requests to a server through one shared asynchronous client with a persistent cookie
 * store, and delivers each reply to a caller's Handler as a Message whose Bundle holds a Result
 * parcel under the key "result". The public dralenia calls store the caller's handler and base
 * URL, append a method path, and start a GET or POST. A successful reply goes to callPeig, which
 * parses it as a Result. If the Result carries a redirect URI, callPeig opens it through a URI
 * scheme and then sends a follow-up GET to the string that call returns; otherwise the body is
 * forwarded unchanged. Any transport failure sends the NTE error Result instead. The handler, url
 * and uri fields are overwritten by each call, so the callbacks restore the handler captured at
 * request time before replying.
 */
package com.dralenia.peig.lib2;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dralenia.impl.IPeigLibLauncherImpl;
import com.dralenia.peig.api.ApiCallbackInterface;
import com.dralenia.peig.api.IPeigLibLauncher;
import com.dralenia.peig.lib.R;
import com.dralenia.peig.lib.util.InvokeIntentsUtils;
import com.dralenia.peig.lib.util.PackageServiceUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.params.ClientPNames;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PeigAPI extends IPeigLibLauncherImpl implements IPeigLibLauncher.OnTimeoutAuthenticateListener, IPeigLibLauncher.OnFinishAuthenticationListener {
    private static final String LOG_TAG = PeigAPI.class.getSimpleName();

    private PeigAPI _self;

    private String packageName;
    private String targetPackageName;
    /**
     * Base URL of the most recent request; serverFinishOperationGet reads it when building its
     * follow-up URL.
     */
    private String url;
    /**
     * Redirect URI parsed in callPeig just before it is opened; serverFinishOperationGet reads its
     * authId query parameter.
     */
    private Uri uri;

    /**
     * Static, so every PeigAPI instance shares this client, including the redirect setting and the
     * cookie store that each constructor installs.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();
    private Handler handler;
    private Context context;

    /**
     * Fixed error Results with data KO, PNI and NTE; the same instance is parcelled into every
     * error message of that kind.
     */
    private final Result stdError = new Result("{\"status\":\"ERROR\",\"data\":\"KO\"}");
    private final Result pniError = new Result("{\"status\":\"ERROR\",\"data\":\"PNI\"}");
    private final Result networkError = new Result("{\"status\":\"ERROR\",\"data\":\"NTE\"}");

    private MyPersistentCookieStore cookieStore;

    public MyPersistentCookieStore getCookieStore() {
        return cookieStore;
    }

    public PeigAPI(Application application) {
        this(application, null);
    }

    public PeigAPI(Application application, ApiCallbackInterface apiCallbackInterface) {
        super(application, apiCallbackInterface);

        // Registers itself for both authentication events; onTimeout and onFinishAuthenticate are
        // empty, so neither event sends anything to the handler.
        setOnFinishAuthenticationListener(this);
        setOnTimeoutAuthenticateListener(this);

        context = application;
        packageName = application.getApplicationContext().getPackageName();
        // May be null; callPeig then opens the redirect URI without naming a target package.
        targetPackageName = PackageServiceUtils.findTargetPackage(application);

        client.getHttpClient().getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
        // Each new instance replaces the cookie store on the shared client, so requests from all
        // instances use the store of the instance built last.
        cookieStore = new MyPersistentCookieStore(application);
        client.setCookieStore(cookieStore);

    }

    @Override
    public void onTimeout() {
    }

    @Override
    public void onFinishAuthenticate(String requestUri) {

    }

    /**
     * Sends a GET to url plus methodName with no query parameters; the handler receives the reply
     * or an error Message.
     */
    public void draleniaContent(String url, String methodName, Handler handler) {
        this.handler = handler;
        draleniaFullOperationGet(url, methodName, null, handler);
    }

    public void draleniaAuthentication(String url, Handler handler) {
        this.handler = handler;
        draleniaFullOperationGet(url, context.getString(R.string.path_authenticate), null, handler);
    }

    public void draleniaFullOperationGet(String url, String methodName, RequestParams params, Handler handler) {
        this.handler = handler;
        this.url = url;
        serverStartOperationGet(url + methodName, params);
    }
    
    public void draleniaFullOperationPost(String url, String methodName, RequestParams params, Handler handler) {
        this.handler = handler;
        this.url = url;
        serverStartOperationPost(url + methodName, params);
    }
    
    /**
     * Unlike the RequestParams overload, this sends the JSON string as the request body.
     */
    public void draleniaFullOperationPost(String url, String methodName, String jsonPayload, Handler handler) {
        this.handler = handler;
        this.url = url;
        serverStartOperationPostWithEntity(url + methodName, jsonPayload);
    }

    /**
     * The callbacks keep the handler of their own call, and hand it back to the handler field
     * before the reply goes on, so a later call that replaces the handler does not take this
     * request's reply. Any success status goes to callPeig; any failure sends NTE. An empty body
     * is passed on as an empty string.
     */
    private void serverStartOperationGet(String url, RequestParams params) {
        Log.v(LOG_TAG, "RequestServerGetOperation, URL: " + url);
        // Captures the current handler so that the reply goes to the caller of this request even
        // if another call replaces the field first.
        final Handler caller = handler;
        // Any params are appended to the URL as a query string, and the GET is sent with an
        // application/json content type.
        client.get(null, AsyncHttpClient.getUrlWithQueryString(false, url, params), null, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform default charset.
                String response = responseBody == null ? "" : new String(responseBody);
                android.util.Log.v(LOG_TAG, "Success, received: " + response);
                handler = caller;
                callPeig(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                android.util.Log.v(LOG_TAG, "Failure, received");
                caller.sendMessage(createMessageNetworkError());
            }
        });
    }

    private void serverStartOperationGet(String url) {
        serverStartOperationGet(url, null);
    }

    private void serverStartOperationPost(String url) {
        serverStartOperationPost(url, null);
    }

    private void serverStartOperationPost(String url, RequestParams params) {
        android.util.Log.v(LOG_TAG, "RequestServerPostOperation, URL: " + url);
        final Handler caller = handler;
        // setContentType guarantees a non-null RequestParams, so callers may pass null.
        client.post(url, setContentType(params), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = responseBody == null ? "" : new String(responseBody);
                android.util.Log.v(LOG_TAG, "Success, received: " + response);
                handler = caller;
                callPeig(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                android.util.Log.v(LOG_TAG, "Failure, received");
                System.out.println("throwable = " + error);
                System.out.println("new String(bytes)) = " + (responseBody == null ? "" : new String(responseBody)));
                caller.sendMessage(createMessageNetworkError());
            }
        });
    }

    private void serverStartOperationPostWithEntity(String url, String jsonPayload) {
        StringEntity entity = null;
        try {
            // Encodes the payload as UTF-8 and labels the body application/json.
            entity = new StringEntity(jsonPayload, "application/json", "UTF-8");
            entity.setContentType("application/json");
        } catch (UnsupportedEncodingException e) {
        }

        final Handler caller = handler;
        client.post(context, url, entity, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                handler = caller;
                callPeig(responseBody == null ? "" : new String(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                caller.sendMessage(createMessageNetworkError());
            }
        });
    }

    /**
     * Adds Content-Type as a request parameter entry among the other parameters, creating an empty
     * RequestParams first when given null.
     */
    private RequestParams setContentType(RequestParams params) {
        if (params == null) {
            params = new RequestParams();
        }
        params.add("Content-Type", "application/json");
        return params;
    }

    /**
     * Decides how a successful reply is delivered: a null body sends KO, a redirect opens the URI
     * and starts the follow-up request, and any other body goes to the handler as a Result.
     */
    private void callPeig(String result) {

        if (result == null) {
            handler.sendMessage(createMessageStdError());
        } else {
            String peigOpenUri = null;
            Result peigResult = new Result(result);
            // peigOpenUri stays null unless the Result has both data and a redirect URL.
            if (peigResult.getData() != null && peigResult.getUriData().getRedirectUrl() != null) {
                peigOpenUri = peigResult.getUriData().getRedirectUrl();
            }

            // The lock is inherited; if it is already held when a reply arrives, this reply sends
            // no message at all.
            if (!lock.isLocked()) {
                lock.lock();
                try {

                    if (peigResult.containsRedirectUri()) {

                        // When checkPeigPackageName fails, the PNI error is sent and the method
                        // returns; the finally block still releases the lock.
                        if (checkPeigPackageName()) {
                            uri = Uri.parse(peigOpenUri);
                            if (targetPackageName == null) {
                                // The string returned by the URI-scheme call becomes the follow-up
                                // URL in handleFinished; a null return sends KO instead.
                                String finished = InvokeIntentsUtils.invokeViaUriScheme(this, peigOpenUri);
                                handleFinished(finished);
                            } else {
                                String finished = InvokeIntentsUtils.invokeViaUriScheme(this, peigOpenUri, targetPackageName);
                                handleFinished(finished);
                            }
                        } else {
                            handler.sendMessage(createMessagePniError());
                            return;
                        }

                    } else if (peigResult.isLogout()) {
                        sendHandlerResult(result);
                    } else if (peigResult.isOK()) {
                        sendHandlerResult(result);
                    } else {
                        sendHandlerResult(result);
                    }

                } finally {
                    lock.unlock();
                }
            }

        }
    }

    /**
     * Sends the follow-up GET to checkUrl. It turns off URL encoding on the shared client, and
     * nothing shown turns it back on, so later requests from every instance are affected.
     */
    private void serverFinishOperationGet(String checkUrl) {
        Log.d(LOG_TAG, "checkUrl: " + checkUrl);
        client.setURLEncodingEnabled(false);
        String params = "authId=";
        if (uri != null && uri.getQueryParameter("authId") != null) {
            params += URLEncoder.encode(uri.getQueryParameter("authId"));
        }
        Uri aux = Uri.parse(checkUrl);
        params = "";
        if (aux.getQueryParameter("authKey") != null) {
            params += "authKey=" + URLEncoder.encode(aux.getQueryParameter("authKey"));
        }

        String finalUrl = url + context.getString(R.string.path_authenticate_check) + "?" + params;
        // Swaps the check path for "/" plus the last path segment of checkUrl, so the logged URL
        // ends with the segment the server returned.
        finalUrl = finalUrl.replace(context.getString(R.string.path_authenticate_check), "/" + aux.getLastPathSegment());
        Log.d(LOG_TAG, "finalUrl: " + finalUrl);
        final Handler caller = handler;
        // The reply goes straight to sendHandlerResult and skips callPeig, so a redirect in this
        // reply is not followed.
        client.get(null, checkUrl, null, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = responseBody == null ? "" : new String(responseBody);
                android.util.Log.d(LOG_TAG, "onSuccess, " + response);
                handler = caller;
                sendHandlerResult(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                caller.sendMessage(createMessageNetworkError());
            }
        });
    }

    /**
     * Wraps the body in a new Result under the same "result" key that the error messages use, so a
     * receiver reads one key for every outcome.
     */
    private void sendHandlerResult(String result) {
        Message msg = new Message();
        Bundle msgData = new Bundle();
        msgData.putParcelable("result", new Result(result));
        msg.setData(msgData);
        handler.sendMessage(msg);
    }

    /**
     * Decides between failure and the follow-up request from the value returned by the URI-scheme
     * call.
     */
    private void handleFinished(String finished) {
        if (finished == null) {
            handler.sendMessage(createMessageStdError());
        } else {
            Log.d("peigFinished: ", finished);
            serverFinishOperationGet(finished);
        }
    }

    /**
     * The error Messages set no what code, so a receiver tells outcomes apart only by the Result's
     * status and data.
     */
    private Message createMessageStdError() {
        Message msg = new Message();
        Bundle msgData = new Bundle();
        msgData.putParcelable("result", stdError);
        msg.setData(msgData);
        return msg;
    }

    private Message createMessagePniError() {
        Message msg = new Message();
        Bundle msgData = new Bundle();
        msgData.putParcelable("result", pniError);
        msg.setData(msgData);
        return msg;
    }

    private Message createMessageNetworkError() {
        Message msg = new Message();
        Bundle msgData = new Bundle();
        msgData.putParcelable("result", networkError);
        msg.setData(msgData);
        return msg;
    }

}
