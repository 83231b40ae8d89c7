package mtr.se.reskoll.utils;

import android.content.Context;

//Singleton used to create a token for the user
//Implemented as singleton to handle the calls from several activities without having to store/pass the primitive token between activities

public class Token 
{
	public String TOKEN; //Public token 
	private static Token instance; //The class singleton implementation
	
	public static void initInstance() 
	{
		if(instance == null)
		{
			instance = new Token();
		}
	}
	
	public static Token getInstance() 
	{
		return instance;
	}
	
	//Private constructor prevents instantiation from other classes
	private Token(){}	

	public void createToken(Context context)
	{		
		//Create the token
		CreateToken ct = new CreateToken(context);
		TOKEN = ct.getUuid();
	}
	
	public void setToken(String s)
	{
		TOKEN = s;
	}
}
