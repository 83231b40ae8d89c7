package mtr.se.reskoll.utils;

import android.content.Context;

import java.util.UUID;

//Class for creating a UID which will serve as a token for the user
public class CreateToken 
{
	private String uuid;
	
	CreateToken(Context context)
	{
		uuid = UUID.randomUUID().toString(); //Create the token (UUID)
	}

	public String getUuid() {
		return uuid;
	}
}
