/*
 * Fetches a token reply in the background. doInBackground posts the udid and a SHA-1 sig from
 * getSig as a form to the first URL given, then reads the whole body as text. On the UI thread,
 * onPostExecute parses that text as JSON and hands it to the Splash activity. When the body is
 * missing or is not JSON, it shows a no-connection toast instead. The parent activity must be a
 * Splash, or the cast fails.
 */
package mtr.se.reskoll.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import mtr.se.reskoll.R;
import mtr.se.reskoll.Splash;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

//Retrieve MTR token from webservice
public class GetTokenAsync extends AsyncTask<String, Void, String> 
{
	Activity mParentActivity;
	String token;
	
	public GetTokenAsync(Activity act, String tokenValue)
	{
		mParentActivity = act;
		token = tokenValue;
	}
	
	
	@Override
    protected String doInBackground(String... url) 
    {
		BufferedReader in = null;
		String page = null;
		
	    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    nameValuePairs.add(new BasicNameValuePair("udid", token));
	    // getSig hashes the token field, which the constructor has already set.
	    nameValuePairs.add(new BasicNameValuePair("sig", getSig()));
	    
	    Log.i("PARAMS", nameValuePairs.toString());
	    
		HttpClient client = new DefaultHttpClient();
		try
		{                
			
			client.getParams().setParameter("http.useragent", "");
	        
	        HttpPost request = new HttpPost();  
	        request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
	        // Only the first URL passed to execute is used; any further ones are ignored.
	        request.setURI(new URI(url[0]));
	        	        
			HttpResponse response = client.execute(request); 	

			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");

			String NL = System.getProperty("line.separator");			
			String line;			
			
			// readLine strips each line break, and the platform separator is added back after
			// every line, so the text always ends with one.
			while ((line = in.readLine()) != null) {		
			    sb.append(line + NL);
			}
			
			in.close();				
            page = sb.toString();
			return page; 
		}
		catch(ClientProtocolException e)
		{	
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch (URISyntaxException e) 
		{					
			e.printStackTrace(); 
		}
		finally
		{
			if(in!=null)
			{
				try
				{		
			        // Close the reader
					in.close();
				}
				catch(IOException e)
				{
					Log.d("BBB", e.toString());
				}
			}
			// Runs on both the success and the failure paths, so the client's connections are
			// released even after the early return.
			client.getConnectionManager().shutdown();
		}
		
		// Reached only after a caught exception, so page is still null and onPostExecute shows the
		// toast.
		return page;

		
	}
	
	
	//On completion, set the token
	@Override
	protected void onPostExecute(String json)
	{
		super.onPostExecute(json);

		JSONObject obj = null;

		try {
			// json is null when the request failed (no reply, a timeout)
			if (json != null) {
				obj = new JSONObject(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Without a token reply the app stays on the splash screen, as it does without a connection.
		if (obj == null) {
			Toast.makeText(mParentActivity, mParentActivity.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
			return;
		}

		// If setToken throws, the error is only printed and no toast appears.
		try {
			((Splash)mParentActivity).setToken(obj);
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}
	
	//Set the SIG
	public String getSig()
	{						
		String s = "udid" + token; //UDID parameter + query

		// The hashed text is the token, then "udid", then the token again, then the production key
		// string; a token "abc" gives "abcudidabc" followed by the key.
		Sha1 sha1 = new Sha1(token+s+mParentActivity.getString(R.string.secret_key_production));		
		return sha1.getSha1String();		
	}

}
