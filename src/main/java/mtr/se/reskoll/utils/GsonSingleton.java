/*
 * Lazily builds one shared Gson, checking and creating it inside a class lock so concurrent first
 * callers get the same object.
 */
package mtr.se.reskoll.utils;

import com.google.gson.Gson;

public class GsonSingleton 
{
    private static Gson json = null;

    public static Gson getInstance() 
    {
            synchronized (GsonSingleton.class) 
            {
                    if (json == null) 
                    {
                            json = new Gson();
                    }
            }

            return json;
    }

}
