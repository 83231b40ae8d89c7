package mtr.se.reskoll.rest;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Arrays;
import java.util.concurrent.Executors;

import mtr.se.reskoll.R;
import mtr.se.reskoll.utils.Sha1;
import mtr.se.reskoll.utils.Token;

//Middleman class that holds the logic for the components in the rest package
public class MTRClient
{
	//Base URL for all http calls
	//The system property reskoll.gateway, where set, points it at another gateway (the stand-in in stubs/)
	private static final String BASE_URL = System.getProperty("reskoll.gateway", "http://gateway.example/latest/");
	
	// Create one instance of AsyncHttpClient to use
	private static AsyncHttpClient client = new AsyncHttpClient();
	static
	{
		// One request at a time: all requests of the client share one HttpContext, and overlapping
		// ones could read each other's released connection from it and fail.
		client.setThreadPool(Executors.newFixedThreadPool(1));
	}
	
	//Function for making GET requests
	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler)
	{
		client.get(getAbsoluteUrl(url), params, responseHandler); 
	}
	
	//Function for making post requests. A sig is added to sign the request.
	//Extra parameter: context (used for getting the production key from strings resource file)
	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, Context context)
	{
		client.setConnectTimeout(8000);		
		client.post(getAbsoluteUrl(url), createSig(params, context), responseHandler);
	}
	
	private static String getAbsoluteUrl(String relativeUrl) 
	{
	    return BASE_URL + relativeUrl;
	}
	
	//Creates the sig for a set of RequestParams instance (POST urls)
	private static RequestParams createSig(RequestParams rp, Context context)
	{
		StringBuilder params = new StringBuilder();
		
		String[] vars = rp.toString().split("&");		
		Arrays.sort(vars, String.CASE_INSENSITIVE_ORDER); //Sort the key=value pairs, ignoring case
		
		for(int i=0;i<vars.length;i++)
		{
			params.append(vars[i].replace("=", ""));
		}
		
		rp.put("sig", new Sha1(Token.getInstance().TOKEN+params.toString()+context.getString(R.string.secret_key_production)).getSha1String());		
		Log.i("PARAMS", rp.toString());
		
	    return rp;
	}		
}
