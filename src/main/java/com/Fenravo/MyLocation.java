package com.Fenravo;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Keeps the best fix seen so far and copies it into Data; the provider callbacks are left empty.
 */
public class MyLocation implements LocationListener{   
	private static final String TAG="Mobile159-Location";
	private static final int CHECK_INTERVAL=30*1000;
	LocationManager locationManager;
	Location currentLocation;
    public MyLocation(LocationManager lm) {
        locationManager=lm; 
    }    
    
    @Override
    public void onLocationChanged(Location location) {
    	// The first fix is taken without comparison. Later fixes replace currentLocation only when
    	// isBetterLocation approves them.
    	if(currentLocation!=null) {
    		if(isBetterLocation(location,currentLocation)) {
    			if(Utils.deBug) { Log.v(TAG,"It's a better location"); }
    			currentLocation=location;
    			showLocation(location);
    		} else {	
    			if(Utils.deBug) { Log.v(TAG,"Not very good!"); }
    		}
    		
    	} else { 
    		if(Utils.deBug) { Log.v(TAG,"It's first location"); }
    		currentLocation=location;
    		showLocation(location);
        }
    	
    }
    
    /**
     * Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     * @return true if the new Location is better than the current one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }
        
        // Check whether the new location fix is newer or older
        long timeDelta=location.getTime()-currentBestLocation.getTime();
        // Location times are in milliseconds, so CHECK_INTERVAL is 30 s. A fix 40,000 ms newer
        // gives a delta over 30,000 and wins whatever its accuracy.
        boolean isSignificantlyNewer=timeDelta>CHECK_INTERVAL;
        boolean isSignificantlyOlder=timeDelta<-CHECK_INTERVAL;
        boolean isNewer=timeDelta>0;
        
        // If it's been more than thirty seconds since the current location, use the new location
        // because the user has likely moved
        if(isSignificantlyNewer) return true;
        // If the new location is more than thirty seconds older, it must be worse
        else if(isSignificantlyOlder) return false;
        
        
        
        // Check whether the new location fix is more or less accurate
        int accuracyDelta=(int)(location.getAccuracy()-currentBestLocation.getAccuracy());
        // Accuracy is a radius in meters, so a larger value is worse. The cast truncates: a 0.6 m
        // difference becomes 0 and counts as neither more nor less accurate.
        boolean isLessAccurate=accuracyDelta>0;
        boolean isMoreAccurate=accuracyDelta<0;
        // Example: new 250 m against current 30 m gives 220, which is over 200, so the fix is
        // rejected even if it is newer and from the same provider.
        boolean isSignificantlyLessAccurate=accuracyDelta>200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider=isSameProvider(location.getProvider(),currentBestLocation.getProvider());
        
        
        
        // Determine location quality using a combination of timeliness and accuracy
        if(isMoreAccurate) return true;
        else if(isNewer&&!isLessAccurate) return true;
        else if(isNewer&&!isSignificantlyLessAccurate&&isFromSameProvider) return true;
		return false;
    }
    
    private void showLocation(Location location){
    	if(Utils.deBug) { 
    		Log.v(TAG,"Latitude:"+location.getLatitude());
    		Log.v(TAG,"Longitude:"+location.getLongitude());
    		Log.v(TAG,"Accuracy:"+location.getAccuracy());
    		Log.v(TAG,"Provider:"+location.getProvider());
    	}
    	Data.lat=location.getLatitude();
    	Data.lng=location.getLongitude();
    	// Data.locatProvider codes: 'G' for GPS, 'A' for network, 'N' for anything else.
    	if(location.getProvider().equals(LocationManager.GPS_PROVIDER))  Data.locatProvider='G'; //使用GPS精確定位
    	else if(location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) Data.locatProvider='A'; //使用電信網路定位
    	else Data.locatProvider='N'; //不開定位
    }
    
    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider.
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }

	@Override
	public void onProviderDisabled(String provider) {
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
}
