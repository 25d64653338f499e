/*
 * Registers the device for push messaging and reports that registration to a device server. The
 * result is an Either holding either the server's boolean result or the exception that stopped the
 * chain. onStartup first takes a registration id cached in private preferences. It registers with
 * the messaging service and caches the new id only when none is stored. It then posts the id, the
 * project id and a device-derived secret to the server. Failures at each step are caught and
 * carried as a Left rather than thrown, and both outcomes are logged.
 */
package com.belvalio.lily;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.norrovia.functional.Either;
import org.norrovia.functional.Func;
import org.norrovia.functional.Left;
import org.norrovia.functional.Right;

public final class Cloud {
	private final String TAG = "Cloud";
	
    final Context ctx_;
    
    public Cloud(Context ctx) {
    	ctx_ = ctx;
    }
    
    /**
     * The register call makes a blocking network request, so this runs off the UI thread; any
     * exception from the sender id lookup or from register becomes a Left.
     */
    private Either<Exception,String> registerCloud() {
    	try {
    		String senderId = CloudSetting.getSenderId();
    		Log.d(TAG,"Sender ID: " + senderId); 
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx_);
			String regid = gcm.register(senderId);
			return new Right<Exception, String>(saveRegistrationId(regid));
		} catch (Exception e) {
			return new Left<Exception,String>(e);
		}
	}
    
    private SharedPreferences sharedPreferences() {
		return ctx_.getSharedPreferences("GCM_REG_ID",Context.MODE_PRIVATE);
	}
    /**
     * The id is returned whatever commit reports, so a failed write only means a later startup
     * registers again.
     */
    private String saveRegistrationId(String id) {
    	sharedPreferences().edit().putString("RegId",id).commit();
    	return id;
    }
    /**
     * A missing key yields a Left holding FileNotFoundException, which getRegistrationId treats as
     * the cue to register.
     */
    private Either<Exception,String> loadRegistrationId() {
    	SharedPreferences sp = sharedPreferences();
    	if(sp.contains("RegId")) {
    		return new Right<Exception,String>(sp.getString("RegId", null));
    	} else {
    		return new Left<Exception,String>(new FileNotFoundException());
    	}
    }
    /**
     * A cached id wins; only a Left from the cache triggers a fresh registration, and that
     * registration's own Left is passed through unchanged.
     */
    private Either<Exception,String> getRegistrationId() {
    	Either<Exception,String> regId = loadRegistrationId();
    	if(!regId.isRight()) {
    		regId = registerCloud();
    	}
    	return regId;
    }
    /**
     * Posts secret, project_id and device_id as a UTF-8 form, and the endpoint can be overridden
     * with the lily.deviceApi system property. Any status other than 200 becomes a Left. On 200
     * the body must be JSON with a boolean result field; otherwise the parse exception becomes a
     * Left.
     */
    private Either<Exception,Boolean> sendToServer(String projectId, String regId) {
    	try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String sec = Identifer.getIdentifier();
			params.add(new BasicNameValuePair("secret",sec));
			params.add(new BasicNameValuePair("project_id",projectId));
			params.add(new BasicNameValuePair("device_id", regId));
			Log.d(TAG,"Send Server: " + projectId + " / " + regId);
			
			HttpClient cl = new DefaultHttpClient();
			HttpPost post = new HttpPost(System.getProperty("lily.deviceApi", "https://device-api.example/api/device.php"));
			post.setEntity( new UrlEncodedFormEntity(params,"UTF-8") );
			final HttpResponse resp = cl.execute(post);
			if(resp.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK ) {
				return new Left<Exception,Boolean>( new Exception( "Status line is not 200: " + resp.getStatusLine().getStatusCode()) );
			} else {
				final String res = EntityUtils.toString(resp.getEntity());
				Log.d(TAG,"Server seponsed: \n" + res);
				JSONObject j = new JSONObject(res);
				return new Right<Exception,Boolean>(j.getBoolean("result"));
			}
			
		} catch (final Exception e) {
			return new Left<Exception,Boolean>(e);
		}
    }
    /**
     * bind calls sendToServer only when a registration id was obtained, ifRight and ifLeft log the
     * outcome, and the Either produced by the chain is returned.
     */
    public Either<Exception,Boolean> onStartup(final String projectId) {
    	Log.d(TAG,"OnStartup");
    	return getRegistrationId().bind(new Func<String,Either<Exception,Boolean>>(){
			@Override public final Either<Exception, Boolean> apply(final String regId) {
				return sendToServer(projectId,regId);
			}
		}).ifRight(new Func<Boolean,Void>(){
			@Override public Void apply(final Boolean result) {
				Log.d(TAG,"Result: "  +result);
				return null;
			}
		}).ifLeft(new Func<Exception,Void>(){
			@Override public Void apply(final Exception error) {
				Log.e(TAG,"Result: ",error);
				return null;
			}
		});
    }
}
