package com.fenrozo.epx.scanning.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.fenrozo.epx.scanning.api.Customizable;
import com.fenrozo.epx.scanning.api.ScanError;
import com.fenrozo.epx.scanning.api.ScanStatus;
import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;
import com.fenrozo.epx.scanning.api.Symbology;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utilities {
	private static final String TAG = Utilities.class.getSimpleName();
	private static Pattern unicodeChar = Pattern.compile("\\\\u([A-Fa-f0-9]{4})");

	public static String decodeString(String s) {
		s = s.replace("\\b", "\b");
		s = s.replace("\\f", "\f");
		s = s.replace("\\n", "\n");
		s = s.replace("\\r", "\r");
		s = s.replace("\\t", "\t");
		// Searches from the start again after each replacement, because replaceFirst changes only
		// the first match.
		for (;;) {
			Matcher matcher = unicodeChar.matcher(s);
			if (!matcher.find())
				break;
			String c = matcher.group(1);
			Log.d(TAG, "encoding unicode char \\u" + c);
			int i = Integer.valueOf(c, 16);
			// A null locale applies no localization. %c with an int writes the char for that code,
			// quoted so that a decoded '$' or '\\' is not read as replacement syntax.
			s = matcher.replaceFirst(Matcher.quoteReplacement(String.format((Locale) null, "%c", i)));
		}
		return s;
	}

	public static String encodeString(String s) {
		// escape backspace, form feed, newline, carriage return and tab
		s = s.replace("\b", "\\b");
		s = s.replace("\f", "\\f");
		s = s.replace("\n", "\\n");
		s = s.replace("\r", "\\r");
		s = s.replace("\t", "\\t");
		// escape remaining control characters as \\uXXXX
		String e = "";
		for (int i = 0; i < s.length(); ++i) {
			if (Character.isISOControl(s.charAt(i)))
				e += String.format("\\u%04X", (int) s.charAt(i));
			else
				e += s.charAt(i);
		}
		return e;
	}
	
    /**
     * Null-safe equality where two nulls are equal.
     */
    public static boolean eq(Object o1, Object o2) {
        return (o1 == o2) || ((o1 != null) && o1.equals(o2));
    }
    
    public static List<SettingGroup> getAllSettingGroups() {
    	ArrayList <SettingGroup> settingGroups = new ArrayList <SettingGroup> ();
    	
    	for (Customizable customizable : CustomizableImpl.getAll()) {
    		// Matches SettingGroupImpl and its subclasses, so SymbologyImpl objects are included.
    		if (customizable instanceof SettingGroupImpl)
    			settingGroups.add((SettingGroupImpl) customizable);
    	}
    	return settingGroups;
    }
    
    public static List<Setting> getAllSettings() {
    	ArrayList <Setting> settings = new ArrayList <Setting> ();
    	
    	for (Customizable customizable : CustomizableImpl.getAll()) {
    		if (customizable instanceof SettingImpl)
    			settings.add((SettingImpl) customizable);
    	}
    	return settings;
    }
    
    public static List<Symbology> getAllSymbologies() {
    	ArrayList <Symbology> symbologies = new ArrayList <Symbology> ();
    	
    	for (Customizable customizable : CustomizableImpl.getAll()) {
    		// Tests the Symbology interface, not the implementation class.
    		if (customizable instanceof Symbology)
    			symbologies.add((Symbology) customizable);
    	}
    	return symbologies;
    }
    
    public static ScanError getScanError(long id) {
    	Customizable item = CustomizableImpl.get(id);
    	
    	// An unknown id, or an item that is not a ScanError, gives ERROR_GENERIC rather than null.
    	return (item instanceof ScanError) ? (ScanError) item : com.fenrozo.epx.scanning.api.Constants.ScanErrors.ERROR_GENERIC;
    }

	public static Intent getScanServiceIntent() {
		Intent intent = new Intent();

		// The explicit class name means this intent resolves only to that package and class.
		intent.setClassName("com.fenrozo.epx.scanning.core", "com.fenrozo.epx.scanning.scanservice.ScanService");
		return intent;
	}

	public static SettingImpl getSetting(long id) {
        Customizable item = CustomizableImpl.get(id);
        
        return (item instanceof SettingImpl) ? (SettingImpl) item : null;
    }
	
	public static SettingGroup getSettingGroup(long id) {
        Customizable item = CustomizableImpl.get(id);
        
        return (item instanceof SettingGroupImpl) ? (SettingGroupImpl) item : null;
    }
	
	public static StatusImpl getStatus(long id) {
        Customizable item = CustomizableImpl.get(id);
        
        return (item instanceof StatusImpl) ? (StatusImpl) item : null;
	}
	
	public static StatusImpl getStatusImpl(Status iface) {
		Customizable item = CustomizableImpl.get(iface.getId());
		
		return (item instanceof StatusImpl) ? (StatusImpl) item : null;
	}

	public static Symbology getSymbology(long id) {
        Customizable item = CustomizableImpl.get(id);
        
        return (item instanceof Symbology) ? (Symbology) item : null;
    }

	public static ScanStatus makeScanStatus(Intent receivedIntent) {
		return new ScanStatusImpl(receivedIntent);
	}

	/**
	 * Helper method to determine if a service exists for an intent. 
	 * The service may be in any package.
	 * The serviceIntent will be modified to include a complete component name for the matching service.
	 * @param context Application context used to make service call
	 * @param serviceIntent an Intent used to identify the service
	 * @return the modified Intent specifying a specific component, or null if no service matches
	 */
	public static Intent resolveService(Context context, Intent serviceIntent) {
		ResolveInfo resolveInfo = context.getPackageManager().resolveService(serviceIntent, 0);
		// resolveService returns null when nothing matches. On a match, the caller's intent is
		// changed in place.
		if (resolveInfo == null)
			serviceIntent = null;
		else
			serviceIntent.setComponent(
					new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name));
		return serviceIntent;
	}
}
