package mtr.se.reskoll.utils;

//Class for calculating the difference in time between the current time
//And the departure time of a subtrip

//Both times are given in milliseconds

public class TimeCalculator 
{
	long currentTime;
	long departureTime;   // in milliseconds
	
	public TimeCalculator(long current, long departure)
	{
		currentTime =  current;
		departureTime = departure;
	}
	
	//Get the difference in time in minutes
	public int getTimeDifference()
	{				
		return toMinutes(departureTime)-toMinutes(currentTime);
	}
	
	//Convert time from milliseconds to minutes
	private int toMinutes(long millis)
	{
		long seconds = millis / 1000;
		long minutes = seconds / 60;	
				
		return (int) minutes;
	}
}
