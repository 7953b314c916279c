/*
 * Fetches a Google OAuth token for one account and scope off the main thread and passes it to
 * UserGoogle.onGetToken. Before fetching, it removes any token UserGoogle last stored from
 * Google's cache so that a fresh one is issued. If Google needs user consent, the task opens the
 * recovery screen on the main thread and sets mRecovering, which suppresses the callback for this
 * run.
 */
package org.cocos2dx.plugin.util;

import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

import org.cocos2dx.plugin.PluginWrapper;
import org.cocos2dx.plugin.UserGoogle;

public class GetTokenTask extends AsyncTask<Void, Void, Void> {
	
	protected UserGoogle userGoogle;
    protected String     mScope;
    protected String     mEmail;
    /**
     * Set only when a recoverable error has launched the consent screen.
     */
    protected boolean    mRecovering;

    public GetTokenTask(UserGoogle userGoogle, String email, String scope) {
    	UserGoogle.LogD("GetTokenTask " + email);
    	this.userGoogle = userGoogle;
        mScope = scope;
        mEmail = email;
    }
    
	@Override
	protected Void doInBackground(Void... arg0) {
		try {
            UserGoogle.LogD("doInBackground fetchToken");
            String token = fetchToken();
            // When recovery was started, no callback fires here. A null token from an
            // unrecoverable auth error is still passed on.
            if (!mRecovering)
			    userGoogle.onGetToken(token);
        } catch (IOException e) {
        	// On an I/O failure, null is reported so the caller learns that the fetch failed.
        	userGoogle.onGetToken(null);
        }
		return null;
	}

	 /**
     * Gets an authentication token from Google and handles any
     * GoogleAuthException that may occur.
     */
	private String fetchToken() throws IOException {
         String token = null;
         UserGoogle.LogD("fetchToken Google");
         
         if (userGoogle.lastAccessToken != null) {
        		try {
					GoogleAuthUtil.clearToken(userGoogle.getActivity(),
	        				userGoogle.lastAccessToken);
				} catch (GoogleAuthException e) {
					e.printStackTrace();
				}
        	// Reset whether or not clearToken succeeded.
        	userGoogle.lastAccessToken = null;
         }
         try {
        	 UserGoogle.LogD("fetchToken: " + mEmail);
             token = GoogleAuthUtil.getToken(userGoogle.getActivity(), mEmail, mScope);
         } catch (final UserRecoverableAuthException userRecoverableException) {
        	 // Recoverable only through user interaction: the user is asked, and UserGoogle fetches again on the answer.
        	 UserGoogle.LogD("UserRecoverableAuthException: " + userRecoverableException.getMessage());
        	 mRecovering = true;
        	 // Posted to the main thread because this code runs inside doInBackground on a worker
        	 // thread.
        	 PluginWrapper.runOnMainThread(new Runnable() {
        		 @Override
        		 public void run() {
        			 userGoogle.getActivity().startActivityForResult(userRecoverableException.getIntent(),
        					 UserGoogle.REQUEST_CODE_RECOVER_AUTH);
        		 }
        	 });
         } catch (GoogleAuthException fatalException) {
             // Some other type of unrecoverable exception has occurred.
        	 UserGoogle.LogD("GoogleAuthException: " + fatalException.getMessage());
         }
         // Null when either auth exception was caught.
         return token;
     }
}
