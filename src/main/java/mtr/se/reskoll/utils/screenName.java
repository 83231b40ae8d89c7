package mtr.se.reskoll.utils;

//Enum for handling the actions in the drawer menu 
	
public enum screenName
{
	FAVORITER, SOKRESA, REALTID, STORNINGAR, MER;
}
