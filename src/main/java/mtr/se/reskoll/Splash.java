/*
 * A start-up activity that gets an auth token and then opens the SokResa screen. onCreate creates
 * a local token and, when a network is connected, runs GetTokenAsync against the gateway's token
 * endpoint; without one, it shows a toast and stays on this screen. setToken stores the "data"
 * field of a reply as the token and calls changeScreen, which waits one second, starts SokResa and
 * finishes this activity. getAuth posts through MTRClient instead and shows the reply's status as
 * a toast.
 */
package mtr.se.reskoll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import mtr.se.reskoll.rest.MTRClient;
import mtr.se.reskoll.utils.GetTokenAsync;
import mtr.se.reskoll.utils.ReskollApp;
import mtr.se.reskoll.utils.Token;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity {

    protected ReskollApp app;
    Context mContext;
    String res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_page);
        this.mContext = this;

        this.app = (ReskollApp) getApplication();
        Token.getInstance().createToken(this);
        
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnected()) {
        	GetTokenAsync gta = new GetTokenAsync(this, Token.getInstance().TOKEN);
        	// The gateway base comes from the "reskoll.gateway" system property, with a built-in
        	// default, and "auth/token/get" is appended.
        	gta.execute(System.getProperty("reskoll.gateway", "https://gateway.example/latest/") + "auth/token/get");
        } else {
        	Toast.makeText(mContext, mContext.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
    }



    private void changeScreen() {
        // A 1000 ms timer with a 1000 ms interval: ticks are ignored, and the switch happens once,
        // in onFinish.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                    Intent intent = new Intent(mContext, SokResa.class);
                    startActivity(intent);
                    // Finishing removes the splash, so Back from SokResa does not return to it.
                    finish();
            }
        }.start();
    }
    public void setToken(JSONObject jo) throws JSONException {
        // If "data" is missing, getString throws and the screen does not change.
        Token.getInstance().setToken(jo.getString("data"));
        changeScreen();
    }


    public void getAuth(RequestParams params) throws JSONException {
        MTRClient.post("auth/token/get", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                try {
                    // If either field is missing, res keeps whatever it held before, and the toast
                    // shows that.
                    res = response.getString("status") + " -- " + response.getString("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(mContext, res, Toast.LENGTH_SHORT).show();
                // Any success reply moves on to the next screen, whatever its status.
                changeScreen();
            }
            
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONArray timeline) {

            }
            
            @Override
            public void onFailure(int status, Header[] h, Throwable t, org.json.JSONObject errorResponse) {
                try {
                    // A failure without a JSON body (no reply, a timeout) shows the no-connection text.
                    res = errorResponse == null ? mContext.getString(R.string.no_connection)
                            : errorResponse.getString("status") + " -- " + errorResponse.getString("errorMsg");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A failure stays on the splash screen and shows the message as a long toast.
                Toast.makeText(mContext, res, Toast.LENGTH_LONG).show();
            }
        }, this);
    }


}
