package mtr.se.reskoll.utils;

import android.app.Application;

//Default Application context (all activities etc. live in this context) for the Reskoll app
//We override the default Application context, because the app implements singletons like Token

public class ReskollApp extends Application 
{
    @Override
    public void onCreate() 
    {
        super.onCreate();

        initSingletons();
    }

    //Initialize the singleton classes
    protected void initSingletons()
    {
    	Token.initInstance();
    }

    public void customAppMethod()
    {
    }
}
