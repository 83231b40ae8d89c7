/*
 * Lets the user pick a destination on a Google map. The map opens over Stockholm, a tap drops a
 * single marker, and the marker's info window fills in a street address looked up on a background
 * thread. Tapping the info window starts a trip search to that point: from the latest GPS fix when
 * one has arrived, and otherwise with only the destination filled in. GPS updates are requested in
 * onCreate and removed in onDestroy, and the latest fix is kept in latLng for the click handler.
 */
package mtr.se.reskoll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import mtr.se.reskoll.utils.HelperMethods;
import mtr.se.reskoll.view.models.Station;

public class MapPicker extends FragmentActivity {
	MapView mMapView;
	private GoogleMap googleMap;
	GoogleMapOptions options = new GoogleMapOptions();
	LinearLayout sok, real, mer;
	LinearLayout storn, fav;
	public LocationManager lm;
	/**
	 * Latest GPS fix as latitude and longitude strings; null until the first update, and that
	 * decides which screen the info window click opens.
	 */
	String[] latLng = null;
	ViewGroup placeholder;
	Context mContext;
	View mLayout;
	Activity activity;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.map_picker);
		mContext = this;
		
		lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Asks for updates at most every 500 ms and after at least 1 m of movement, delivered to
		// locationListener.
		lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 500, 1,
				locationListener);
		
		callMap();

		
		
	}
	
	public void callMap()
	{
		final ViewGroup mapHost = (ViewGroup) findViewById(R.id.mapHost);
	    mapHost.requestTransparentRegion(mapHost);
	    // The map is set up only once; if getMap gives null, none of the listeners below are
	    // registered.
	    if (googleMap == null) {
	      googleMap = ((MapFragment) getFragmentManager()
	          .findFragmentById(R.id.map)).getMap();
	      // Check if we were successful in obtaining the map.

	      if (googleMap != null) {
	        // The Map is verified. It is now safe to manipulate the map.
	    	  LatLng stockholm = new LatLng(59.3294, 18.0686);
	    	  // The camera jumps without animation to Stockholm at zoom level 8.
	    	  googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stockholm,8));

	    	  googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

	    	        // One contents view is reused for every info window, so its text is whatever
	    	        // the last lookup wrote.
	    	        private final View contents = getLayoutInflater().inflate(R.layout.info_window, null);
	    	        // The marker whose address contents shows or waits for.
	    	        private Marker addressMarker;

	    	        @Override
	    	        public View getInfoWindow(Marker marker) {
	    	            // Returning null makes the map draw its default window frame around what
	    	            // getInfoContents returns.
	    	            return null;
	    	        }

	    	        // Defines the contents of the InfoWindow
	    	        @Override
	    	        public View getInfoContents(Marker marker) {
	    	            TextView addressView = ((TextView) contents.findViewById(R.id.infoWindowAddress));
	    	            // The address is looked up once for each marker, off the UI thread, and the window
	    	            // is shown again when it has come.
	    	            if (marker.equals(addressMarker))
	    	            	return contents;
	    	            // A new marker clears the old address before its own lookup starts.
	    	            addressMarker = marker;
	    	            addressView.setText("");
	    	            
	    	            Geocoder gcd = new Geocoder(getBaseContext(), Locale.getDefault());
	    	            new Thread(new Runnable() {
	    	            public void run() {
	    	            
	    	            List<Address> addresses=null;
	    	    	    String title= "";
	    	    	    
	    	    	    try {
	    	    	        // Only the first result is used, with its address lines joined by
	    	    	        // spaces, so lines A and B give "A B ". Any exception leaves the title
	    	    	        // empty.
	    	    	        addresses = gcd.getFromLocation(marker.getPosition().latitude, marker.getPosition().longitude,1);
	    	    	        if (addresses.size() > 0)
	    	    	        {
	    	    	        	for(int i=0; i<=addresses.get(0).getMaxAddressLineIndex(); i++)
	    	    	        		title += addresses.get(0).getAddressLine(i) +" ";
	    	    	        }
	    	    	    } 
	    	    	    catch (IOException ex) 
	    	    	    {
	    	    	        ex.printStackTrace();
	    	    	    }
	    	    	    catch (Exception e)
	    	    	    {
	    	    	    	e.printStackTrace();
	    	    	    }
	    	            
	    	            final String address = title;
	    	            runOnUiThread(new Runnable() {
	    	            	public void run() {
	    	            		// Results for a marker that has since been replaced are dropped.
	    	            		// showInfoWindow makes the map ask for contents again, and that
	    	            		// call now returns the filled view at once.
	    	            		if (marker.equals(addressMarker)) {
	    	            			addressView.setText(address);
	    	            			marker.showInfoWindow();
	    	            		}
	    	            	}
	    	            });
	    	            }
	    	            }).start();

	    	            // Returning the view containing InfoWindow contents
	    	            return contents;
	    	        }

	    	    });

	    	  googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				
				@Override
				public void onMapClick(LatLng latLng) {
					// Clearing first keeps at most one marker on the map.
					googleMap.clear();
					
					Marker marker = googleMap.addMarker(new MarkerOptions()
				      .position(latLng)
				      .title("Ta mig till den har platsen"));
					marker.showInfoWindow();
					
				}
			});
	    	  
	    	  googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
		            @Override
		            public void onInfoWindowClick(Marker marker) {     
	                	// The tapped point becomes a Station with id -1 and position text in the
	                	// form "lat,lng".
	                	Station clickedPosition = new Station();
	                	String[] latLongClicked = new String[2];
	                	latLongClicked[0] = Double.toString(marker.getPosition().latitude);
	                	latLongClicked[1] = Double.toString(marker.getPosition().longitude);
	                	Log.w("latLng clicked", latLongClicked[0] + "," + latLongClicked[1]);
	                	clickedPosition.setLatLng(latLongClicked[0] + "," + latLongClicked[1]);
	                	clickedPosition.setName("Map Position");
	                	clickedPosition.setId(-1);
	                	Station myPosition = new Station();
	                	// With a fix, TripsScreen gets fromStation, toStation and the current
	                	// dateTime; without one, SokResa gets only toStation.
	                	if(latLng != null)
	                	{
		                	myPosition.setLatLng(latLng[0] + "," + latLng[1]);
		                	myPosition.setName("My Position");
		                	myPosition.setId(-1);
		                	Log.w("latLng my position", myPosition.getLatLng());
		                	Intent i = new Intent(mContext, TripsScreen.class);
		                	Bundle b = new Bundle();
		                	b.putSerializable("fromStation", myPosition);
		                	i.putExtras(b);
		                	b.putSerializable("toStation", clickedPosition);
		                	i.putExtras(b);
		                	b.putString("dateTime", HelperMethods.getCurrentDateTime());
		                	i.putExtras(b);
		                	startActivity(i);
		                	finish();
	                	}
	                	else
	                	{
		                	Intent i = new Intent(mContext, SokResa.class);
		                	Bundle b = new Bundle();
		                	b.putSerializable("toStation", clickedPosition);
		                	i.putExtras(b);
		                	startActivity(i);
		                	finish();
	                	}
		            }
		        });
	    	  

	      }
	    }
	}
	
	 final LocationListener locationListener = new LocationListener() {
		 
	    public void onLocationChanged(Location location) {
	    	// A new array is made on every update; a null location leaves both entries null.
	    	latLng = new String[2];
	    	if (location != null)
			{
				
				latLng[0] = Double.toString(location.getLatitude());
				latLng[1] = Double.toString(location.getLongitude());
			}
	    }

		@Override
		public void onProviderDisabled(String provider) {
			Log.w("provider disabled gps", "ok");
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.w("provider enabled gps", "ok");
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.w("status changed gps", "ok");
			
		}
	  };
	  
	  @Override
		public void onBackPressed() {
	        // Back opens SokResa with a slide-out animation and finishes this screen.
	        Intent intent = new Intent(mContext, SokResa.class);
	        startActivity(intent);
	        overridePendingTransition(R.anim.appear_instantly, R.anim.slide_out_to_right);
	        finish();
	    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// GPS updates end with the screen.
		lm.removeUpdates(locationListener);
	}
	
	private void setHeader()
	{
	}

}
