package mtr.se.reskoll.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

//SHA-1 hash of a string, used to sign the requests to the webservice
public class Sha1 
{
	private String text;
	
	public Sha1(String s)
	{
		text = s;
	}
	
	//The hash as a lower case hex string
	public String getSha1String()
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			for(byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
			{
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
