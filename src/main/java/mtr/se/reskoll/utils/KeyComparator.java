/*
 * Orders string keys by their integer value, largest first; a non-numeric key makes parseInt
 * throw.
 */
package mtr.se.reskoll.utils;

import java.util.Comparator;
import java.util.Map;

public class KeyComparator implements Comparator<String> 
{
	Map<String,?> base;
	
	public KeyComparator(Map<String,?> base) 
	{
	    this.base = base;
	}
	
	public int compare(String a, String b) 
	{
	    return (Integer.parseInt(a)>=Integer.parseInt(b)?-1:1);
	}
}
