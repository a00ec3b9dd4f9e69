package com.fenrozo.epx.scanning.api;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.fenrozo.epx.scanning.api.Constants.SettingGroups;
import com.fenrozo.epx.scanning.api.Constants.Settings;
import com.fenrozo.epx.scanning.internal.CustomizableImpl;
import com.fenrozo.epx.scanning.internal.Debug;
import com.fenrozo.epx.scanning.internal.IScanReceiver;
import com.fenrozo.epx.scanning.internal.IScanService;
import com.fenrozo.epx.scanning.internal.IScanServiceCallback;
import com.fenrozo.epx.scanning.internal.ParcelableObject;
import com.fenrozo.epx.scanning.internal.SettingAndValue;
import com.fenrozo.epx.scanning.internal.SettingCache;
import com.fenrozo.epx.scanning.internal.SettingParcel;
import com.fenrozo.epx.scanning.internal.StickyBinder;
import com.fenrozo.epx.scanning.internal.Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint({"DefaultLocale", "UseSparseArrays"})
public class ScanManager
{
	private static final String   TAG         = ScanManager.class.getSimpleName();
	private static final boolean  LOCAL_DEBUG = false;

	private ApiCallback           callback;
	private boolean               mClosed;
	private Context               mContext;
	private HashSet<Scanner>      mScanners   = new HashSet<Scanner>();

	private HashMap<String, Object>                          lastApiCallback   = new HashMap<String, Object>();

	private static Context                                   sAppContext;
	private static IScanService                              sScanService      = null;

	private static ConnectionState                           sConnectionState  = ConnectionState.DISCONNECTED;
	private static HashMap<Long, Set<Scanner>>               sScannerMap       = new HashMap<Long, Set<Scanner>>();
	private static ConcurrentHashMap<Long, ScannerInfo>      sScannerInfoMap   = new ConcurrentHashMap<Long, ScannerInfo>();
	private static ConcurrentHashMap<Long, ScannerInfo>      sScannerReadyMap  = new ConcurrentHashMap<Long, ScannerInfo>();
	private static HashSet<ScanManager>                      sScanManagerSet   = new HashSet<ScanManager>();

	// One stub is shared by every ScanManager in the process, and the service is given it once per
	// connection. Its methods fan each event out to all open managers or to every Scanner with a
	// matching id.
	private static IScanServiceCallback.Stub                 sScanCallback     = new IScanServiceCallback.Stub()
	{
		@Override
		public void onScannersAvailable(ParcelableObject scannerParcel)
		{
			// Events that arrive after the connection is marked lost are dropped, so clients are
			// not told about scanners they can no longer open.
			if (!staticIsConnected()) {
				Log.e(TAG, "Ignoring onScannersAvailable() callback while disconnected");
				return;
			}

			// Duplicate lists are filtered out per client in onScannersAvailable()

			@SuppressWarnings("unchecked")
			List<ScannerInfo> newScannerList = (List<ScannerInfo>) scannerParcel.getObject();
			// Sorting by name makes the same set of scanners always produce the same id string in
			// scannerListToString. Without it, a reordered but identical list would get past the
			// duplicate filter in differentApiCallback.
			sortScannerList(newScannerList);

			debug(TAG, String.format("onScannersAvailable(" + newScannerList + ")"));

			// The ready map must be rebuilt before any client is notified, because
			// notifyOpenScanners and getAvailableScanners both read it.
			updateScannerMaps(newScannerList);
			for (ScanManager sm : getOpenScanManagers()) {
				// Each open Scanner hears about its readiness before the manager's ApiCallback
				// gets the new list.
				sm.notifyOpenScanners();
				sm.onScannersAvailable(newScannerList);
			}
		}

		@Override
		public void onSettingsChanged(long scannerId, ParcelableObject parcel)
		{
			try {
				@SuppressWarnings("unchecked")
				ArrayList<SettingParcel> settings = (ArrayList<SettingParcel>) parcel.getObject();
				if (settings != null) {
					// getMatchingScanners returns a copy, so a callback that closes a scanner
					// cannot disturb this loop.
					for (Scanner scanner : getMatchingScanners(scannerId)) {
						scanner.updateSettings(settings);
					}
				}
			}
			catch (Exception ex) {
				// Any failure here, including an unexpected parcel type, is only logged, so one
				// bad update cannot break the service callback.
				Log.e(TAG, "onSettingsChanged:", ex);
			}
		}

		@Override
		public void onScanStatus(long scannerId, Intent statusIntent)
		{
			if (!staticIsConnected()) {
				debug(TAG, "Ignoring onScanStatus callback while disconnected");
				return;
			}

			for (Scanner scanner : getMatchingScanners(scannerId)) {
				Callback.onScanStatus(scanner, statusIntent);
			}
		}
	};

	private static Comparator<ScannerInfo> scannerComparator = new Comparator<ScannerInfo>()
	{
		@Override
		public int compare(ScannerInfo lhs, ScannerInfo rhs)
		{
			// Null entries and entries with a null name sort before named ones. Names are compared
			// by case-sensitive String order.
			if (lhs == null || lhs.getName() == null) return -1;
			if (rhs == null || rhs.getName() == null) return 1;
			return lhs.getName().compareTo(rhs.getName());
		}
	};

	private static StickyBinder stickyBinder;
	private static ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			Log.i(TAG, "Connected to scanner service");

			sScanService = IScanService.Stub.asInterface(binder);
			// The state is set before notifyConnected runs, because staticIsConnected needs both
			// this state and a non-null sScanService.
			sConnectionState = ConnectionState.CONNECTED;

			try {
				ApplicationInfo appInfo = sAppContext.getApplicationInfo();
				final PackageManager pm = sAppContext.getPackageManager();
				String appName = pm.getApplicationLabel(appInfo).toString();

				debug(TAG, "sScanService.setCallback(sScanCallback, \"" + appName + "\")");
				// Open managers get onConnected, and each fetches the scanner list, before
				// sScanCallback is registered with the service.
				notifyConnected(true);
				sScanService.setCallback(sScanCallback, appName);
			}
			catch (Exception e) {
				Log.e(TAG, "Exception in onServiceConnected:", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			Log.i(TAG, "Lost connection to scanner service");
			sScanService = null;
			sConnectionState = ConnectionState.DISCONNECTED;
			// With the state already DISCONNECTED, notifyConnected(false) empties the ready map,
			// so every open scanner reports not ready and clients get a final scanner list.
			notifyConnected(false);
		}
	};

	private static ScanError mConnectionError;

    /**
     * Disconnect this ScanManager client from the API  If there are no more
     * instances of ScanManager, then disconnect from the API engine.
     */
    public void disconnect()
    {
    	// Holds the same lock as the constructor, so binding and unbinding do not interleave.
    	synchronized (ScanManager.class) {
    		debug(TAG, "disconnect()");

    		// This stops the constructor's polling task at its next run.
    		mClosed = true;

    		// Unregister this client
    		removeScanManager(this);

    		// Close all open scanners
    		for (Scanner scanner : getOpenScanners()) {
    			// getOpenScanners returns a copy, and that matters here because Scanner.close
    			// removes the scanner from mScanners.
    			scanner.close();
    		}

    		mScanners.clear();

    		// Only unbind once no other ScanManager remains open
    		int openScanManagers = sScanManagerSet.size();
    		// The service binding is shared by all instances, so it is released only when the last
    		// ScanManager has disconnected. This instance was already removed from the set above.
    		if (openScanManagers > 0) {
        		debug(TAG, openScanManagers + " ScanManager objects are still open; not disconnecting yet");
    		}
    		else {
	    		debug(TAG, "Disconnecting from Scan Service");

	    		try {
	    			if (stickyBinder != null) stickyBinder.unbind();
	    			stickyBinder = null;
	    		}
	    		catch (Exception e) {
	    			Log.e(TAG, "disconnect() error:", e);
	    		}

	    		// Clearing the state here is needed because unbind does not lead to
	    		// onServiceDisconnected, so nothing else would reset it.
	    		sConnectionState = ConnectionState.DISCONNECTED;
	    		sScanService = null;
    		}
    	}
    }

    /**
     * Call to determine whether this client is connected to the scanning service
     * @return true if connected, otherwise false.
     */
    public boolean isConnected()
    {
    	return staticIsConnected();
    }

    /**
     * Get a list of available scanners.  Use this list to open a scanner.
     * @return A List of available scanners.  This list is already sorted by scanner name.
     */
    @SuppressWarnings("unchecked")
	public List<ScannerInfo> getAvailableScanners()
    {
    	List<ScannerInfo> retVal = new ArrayList<ScannerInfo>();
    	if (staticIsConnected()) {
    		// Only scanners in the latest reported list are returned. When disconnected, the
    		// result is an empty list rather than null.
    		for (ScannerInfo info : sScannerReadyMap.values()) {
    			if (info == null) {
    				Log.e(TAG, "getAvailableScanners(): ignoring null ScannerInfo");
    				continue;
    			}

    			retVal.add(info);
    		}
    		
    		sortScannerList(retVal);
    	}

    	return retVal;
    }

    /**
     * Determine the default scanner to use when one is not specified
     * @return The default scanner, or null if it is not set or not available.
     */
    public ScannerInfo getDefaultScanner()
    {
    	debug(TAG, "getDefaultScanner()");
    	ScannerInfo retval = null;
    	try {
    		// Scanner id 0 addresses settings of the scan service itself rather than of one
    		// scanner. If the service is null, or it returns no value, the unboxing throws. The
    		// catch below then turns that into a null result.
    		long scannerId = (Long)sScanService.get(0, com.fenrozo.epx.scanning.internal.Constants.SCAN_SERVICE.getId(), Constants.Settings.DEFAULT_SCANNER.getId()).getObject();
            // A default scanner that is not in the current ready list also gives null.
            retval = sScannerReadyMap.get(scannerId);
        }
        catch (Exception ex) {
        	// Not connected or no default set; return null
        }

    	return retval;
    }

    /**
     * Change the preferred default scanner.
     * @param newDefault defines the new default scanner to use
     * @throws ScanException if communication with the scan service fails or the service rejects the scanner.
     */
    public void setDefaultScanner(ScannerInfo newDefault)
    		throws ScanException
    {
    	debug(TAG, "setDefaultScanner()");
    	// The field is copied once, as in registerScanReceiver, so a lost connection gives
    	// ScanException rather than NullPointerException.
    	IScanService service = sScanService;
    	if (service == null) {
    		throw new ScanException(Constants.ScanErrors.ERROR_NOT_CONNECTED);
    	}
    	try {
        	// newDefault must not be null; a null argument throws NullPointerException, not
        	// ScanException.
        	long retError = service.set(
        			0,
        			com.fenrozo.epx.scanning.internal.Constants.SCAN_SERVICE.getId(),
        			Constants.Settings.DEFAULT_SCANNER.getId(),
        			new ParcelableObject(Long.valueOf(newDefault.getId())));
    		// Any result other than SUCCESS is mapped to its ScanError and thrown.
    		if (retError != com.fenrozo.epx.scanning.internal.Constants.SUCCESS.getId()) {
    			throw new ScanException(Utilities.getScanError(retError));
    		}
    	}
    	catch (RemoteException e) {
    		throw new ScanException(Constants.ScanErrors.ERROR_NOT_CONNECTED);
    	}
    }

    /**
     * Open a specific scanner using the definition returned by getAvailableScanners()
     * @param scanner defines the scanner to open
     * @return Scanner object corresponding to the selected scanner
     * @throws ScanException in the following cases:
     * <ul>
     * <li>Failed to connect to the scan service
     * <li>The requested scanner is not available
     * </ul>
     */
    public Scanner openScanner(ScannerInfo scanner)
    		throws ScanException
    {
    	debug(TAG, String.format("openScanner(%s)", scanner));
    	if (!isConnected()) {
    		// No connection to the scan service
    		throw new ScanException(Constants.ScanErrors.ERROR_NOT_CONNECTED);
    	}

    	// The scanner must be in the latest ready list, not just one seen earlier.
    	if (scanner == null || !isScannerAvailable(scanner)) {
    		// Requested scanner does not exist
    		throw new ScanException(Constants.ScanErrors.ERROR_NO_SCANNER);
    	}

    	// Every call creates a new Scanner, even for the same ScannerInfo. All of them are kept in
    	// sScannerMap under the same id, and each receives its own callbacks.
    	Scanner newScanner = new Scanner(this, scanner);
    	addScanner(newScanner);

    	return newScanner;
    }

    /**
     * Register a listener with the scan service that receives scan results for the named receiver.
     * @param name identifies the scan receiver
     * @param flags is passed to the scan service along with the receiver
     * @param listener receives the scan results
     * @throws ScanException if not connected to the scan service
     */
    public void registerScanReceiver(String name, int flags, final ScanStatusListener listener)
    		throws ScanException
    {
    	// The field is copied once, so a disconnect that sets it to null between the check and the
    	// call cannot cause a NullPointerException.
    	IScanService service = sScanService;
    	if (service == null) {
    		throw new ScanException(Constants.ScanErrors.ERROR_NOT_CONNECTED);
    	}

    	debug(TAG, "registerScanReceiver(\"" + name + "\")");
    	IScanReceiver.Stub receiver = new IScanReceiver.Stub()
    	{
    		@Override
    		public void onScanStatus(Intent statusIntent)
    		{
    			// This may run on a binder thread; the listener has to deal with any thread
    			// switching itself.
    			listener.onScanStatus(Utilities.makeScanStatus(statusIntent));
    		}
    	};

    	try {
    		service.addScanReceiver(name, flags, receiver);
    	}
    	catch (RemoteException e) {
    		throw new ScanException(Constants.ScanErrors.ERROR_NOT_CONNECTED);
    	}
    }

    /**
     * Set the callback that receives connection, scanner list and error events.
     * @param apiCallback This callback will receive interface callbacks using the ApiCallback
     */
    public void setCallback(ApiCallback apiCallback)
    {
    	this.callback = apiCallback;
    	// Clearing the history means the next onScannersAvailable is delivered to the new callback
    	// even if the list has not changed.
    	lastApiCallback.clear();
    	if (apiCallback != null) {
	    	if (isConnected()) {
	    		debug(TAG, "setCallback: Already connected to ScanService");
	    		// A callback set after the connection was made still gets onConnected(true) and
	    		// the current scanner list.
	    		notifyConnected(this, true);
	    	}
	    	else if (mConnectionError != null) {
	    		// mConnectionError is static, so this replays the last bind failure from any
	    		// instance.
	    		apiCallback.onError(mConnectionError);
	    	}
    	}
    }

    /**
     * Constructor
     * @param context This is typically an Activity or Service.
     */
    public ScanManager(Context context)
    {
    	if (context == null) {
    		throw new RuntimeException("Context must not be null");
    	}

    	mContext = context;

    	synchronized (ScanManager.class) {
	    	// The instance is registered before any binding starts, so notifyConnected reaches it
	    	// even if the service connects right away.
	    	addScanManager(this);

	    	// The application context is used for starting and binding the service, so the binding
	    	// is not tied to the lifetime of an Activity passed in as context.
	    	sAppContext = mContext.getApplicationContext();

	    	if (staticIsConnected()) {
	    		debug(TAG, "Already connected to ScanService");
	    	}
	    	else if (sConnectionState.compareTo(ConnectionState.BINDING) >= 0) {
	    		debug(TAG, "Still connecting to Scan Service");
	    	}
	    	else {
	    		Intent i = Utilities.getScanServiceIntent();

	    		try {
					debug(TAG, "Starting service " + i);

	    			// Starting the service as well as binding to it lets it keep running after the
	    			// last client unbinds. A failure here is only logged, and binding is still
	    			// tried.
	    			sAppContext.startService(i);
	    		}
	    		catch (Exception e) {
	    			Log.e(TAG, "startService exception:", e);
	    		}

				debug(TAG, "Binding to service " + i);
				sConnectionState = ConnectionState.BINDING;

				// The StickyBinder is kept across instances and is only dropped by disconnect(),
				// so it is reused on later binds.
				if (stickyBinder == null) {
					stickyBinder = new StickyBinder(sAppContext, serviceConnection, i);
					stickyBinder.setLogTag(TAG);
				}

				boolean isBinding = stickyBinder.bindWithRetry(null);

				// The error is reset for every bind attempt. It is set only when the bind could
				// not start, and the cause is told apart by whether the service intent resolves.
				mConnectionError = null;

				if (!isBinding) {
		    		if (!isScanServiceInstalled(mContext)) {
		    			mConnectionError = Constants.ScanErrors.ERROR_NO_SERVICE;
		    		}
		    		else {
		    			mConnectionError = Constants.ScanErrors.ERROR_CONNECT_FAILED;
		    		}
	    		}
    		}
	    }

		// Poll the open scanners for setting changes every second until closed
    	final Handler handler = new Handler();
    	// Handler() uses the Looper of the constructing thread, so the constructor has to run on a
    	// thread that has one, such as the main thread. The task polls every 1000 ms until
    	// disconnect sets mClosed.
    	final Runnable pollTask = new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			if (!mClosed) {
    				getChanges();
    				// mClosed is checked again because disconnect may have run during getChanges.
    				if (!mClosed) handler.postDelayed(this, 1000);
    			}
    		}
    	};
    	handler.postDelayed(pollTask, 1000);
    }

    /**
     * Fetch setting changes from the scan service for every open scanner.
     */
    void getChanges()
    {
    	for (Scanner scanner : getOpenScanners()) {
    		scanner.getChanges();
    	}
    }

    /**
     * Load a Customizable from the scan service and register it in memory.
     * @param id ScanManager-assigned ID
     * @return Customizable object or null
     *
     * @hide
     */
    Customizable getCustomizable(long id)
	{
    	IScanService service = sScanService;

		Customizable retval = null;
		if (service == null) {
    		Log.e(TAG, "getCustomizable(): not connected to scanner service");
		}
		else {
			try {
		    	retval = (Customizable) service.getCustomizable(id).getObject();
		    	if (retval != null) {
		        	try {
		        		// The object is still returned when CustomizableImpl.add rejects it with
		        		// IllegalArgumentException.
		        		CustomizableImpl.add(retval);
		        	}
		        	catch (IllegalArgumentException ex) {
		        		// IGNORE - already registered
		        	}
		    	}
			}
			catch (RemoteException e) {
				// Ids are logged in hex: an id of 255 shows as 0xFF.
				Log.e(TAG, String.format("Error in getCustomizable(0x%X):", id), e);
				retval = null;
			}
		}

		return retval;
	}

    private static class Callback
    {
    	public static void onScanStatus(final Scanner scanner, Intent statusIntent)
    	{
    		if (scanner == null) return;

    		final ScannerCallback scannerCallback = scanner.mScannerCallback;
    		if (scannerCallback != null) {
    			debug(TAG, "Calling " + scannerCallback + ".onScanStatus() for scanner " + scanner);
    			scannerCallback.onScanStatus(Utilities.makeScanStatus(statusIntent));
    		}
    	}

    	public static void onScannerReady(Scanner scanner, boolean isReady)
    	{
    		Callback.onScannerReady(scanner, isReady, false);
    	}

    	public static void onScannerReady(Scanner scanner, boolean isReady, boolean forceCallback)
    	{
    		if (scanner == null) return;

    		final ScannerCallback scannerCallback = scanner.mScannerCallback;
    		if (scannerCallback != null) {
    			// Repeat calls with the same state are suppressed unless forceCallback is set. The
    			// last state is recorded only when a callback was actually called, so a scanner
    			// without a callback keeps its old recorded state.
    			if (forceCallback || scanner.mLastScannerReadyState != isReady) {
    				debug(TAG, "Calling " + scannerCallback + ".onScannerReady(" + isReady + ") for " + scanner);
    				scannerCallback.onScannerReady(isReady);
    				scanner.mLastScannerReadyState = isReady;
    			}
    			else {
    				debug(TAG, "Skipping duplicate onScannerReady(" + isReady + ") callback for " + scanner);
    			}
    		}
    	}

    	public static void onSettingsChanged(final Scanner scanner, List<SettingInfo> changedSettings)
    	{
    		if (scanner == null) return;

    		final ScannerCallback scannerCallback = scanner.mScannerCallback;
    		if (scannerCallback != null) {
    			debug(TAG, String.format("Calling " + scannerCallback + ".onSettingsChanged()"));
    			scannerCallback.onSettingsChanged(changedSettings);
    		}
    	}
    }

    private static boolean isScannerAvailable(ScannerInfo info)
    {
    	// A scanner counts as available only while connected and while its id is in the latest
    	// ready list.
    	return (info != null && staticIsConnected() && sScannerReadyMap.get(info.getId()) != null);
    }

    private static boolean isScanServiceInstalled(Context context)
    {
    	return Utilities.resolveService(context, Utilities.getScanServiceIntent()) != null;
    }

    private void onScannersAvailable(List<ScannerInfo> list)
    {
    	final ApiCallback apiCallback = callback;
    	if (apiCallback != null) {
    		// The list is compared by its id string only, so a change in name or other fields
    		// alone does not trigger a new callback.
    		if (differentApiCallback("onScannersAvailable", scannerListToString(list))) {
    			debug(TAG, "Calling " + apiCallback + ".onScannersAvailable(" + list + ")");
    			apiCallback.onScannersAvailable(list);
    		}
    		else {
    			debug(TAG, "Skipping duplicate onScannersAvailable() callback");
    		}
    	}
    }

    private boolean differentApiCallback(String methodName, Object newCallback)
    {
    	final Object lastCallback = lastApiCallback.get(methodName);
    	// The new value is stored even when it matches the old one. The first call for a method
    	// name compares against an empty history.
    	lastApiCallback.put(methodName, newCallback);

		verbose(TAG, String.format("Last callback [%s] vs new callback [%s]", lastCallback, newCallback));

    	return !Utilities.eq(lastCallback, newCallback);
    }

    private static String scannerListToString(List<ScannerInfo> list)
    {
    	String retval = "";
    	for (ScannerInfo info : list) {
    		// Ids are joined in list order with single spaces: ids 3 and 7 give "3 7". That is why
    		// callers sort the list first.
    		retval += info.getId() + " ";
    	}

    	return retval.trim();
    }

    private static void verbose(String tag, String msg)
    {
		Debug.verbose(tag, msg);
    }

    private static void verbose(String tag, String msg, Throwable t)
    {
		Debug.verbose(tag, msg, t);
    }

    private static void debug(String tag, String msg)
    {
		Debug.debug(tag, msg);
    }

    private static void debug(String tag, String msg, Throwable t)
    {
		Debug.debug(tag, msg, t);
    }

    private static void sortScannerList(List<ScannerInfo> list)
    {
		Collections.sort(list, scannerComparator);
    }

    private void addScanner(Scanner scanner)
    {
    	synchronized (sScannerMap) {
    		Set<Scanner> scannerSet = sScannerMap.get(scanner.mScannerId);
    		if (scannerSet == null) {
    			sScannerMap.put(scanner.mScannerId, scannerSet = new HashSet<Scanner>());
    		}

    		scannerSet.add(scanner);
    		mScanners.add(scanner);
    	}
    }

    private void removeScanner(Scanner scanner)
    {
    	synchronized (sScannerMap) {
    		Set<Scanner> scannerSet = sScannerMap.get(scanner.mScannerId);
    		if (scannerSet != null) scannerSet.remove(scanner);
    		mScanners.remove(scanner);
    	}
    }

    private static Collection<ScanManager> getOpenScanManagers()
    {
    	synchronized (sScanManagerSet) {
    		// A copy is returned so callbacks can create or disconnect managers while the caller
    		// is iterating.
    		return (sScanManagerSet != null ? new ArrayList<ScanManager>(sScanManagerSet) : Collections.<ScanManager> emptySet());
    	}
    }

    private Collection<Scanner> getOpenScanners()
    {
    	// The lock addScanner and removeScanner hold while they change mScanners.
    	synchronized (sScannerMap) {
    		return (mScanners != null ? new ArrayList<Scanner>(mScanners) : Collections.<Scanner> emptySet());
    	}
    }

    private static Collection<Scanner> getMatchingScanners(long scannerId)
    {
    	synchronized (sScannerMap) {
    		Collection<Scanner> mappedScanners = sScannerMap.get(scannerId);
    		return (mappedScanners != null ? new ArrayList<Scanner>(mappedScanners) : Collections.<Scanner> emptySet());
    	}
    }

	private static Collection<ScannerInfo> getKnownScanners()
    {
    	return sScannerInfoMap.values();
    }

    private static void addScanManager(ScanManager manager)
    {
    	synchronized (sScanManagerSet) {
    		sScanManagerSet.add(manager);
    	}
    }

    private static void removeScanManager(ScanManager manager)
    {
    	synchronized (sScanManagerSet) {
    		sScanManagerSet.remove(manager);
    	}
    }
    
    private void notifyOpenScanners()
    {
    	// A copy, so a ready callback that closes or opens a scanner cannot disturb this loop.
    	for (Scanner scanner : getOpenScanners()) {
    		boolean isReady = scanner.isScannerReady();
    		verbose(TAG, String.format("Scanner " + scanner + " ready? " + isReady + ")"));
    		Callback.onScannerReady(scanner, isReady);
    	}
    }

    private static void notifyConnected(boolean isConnected)
    {
    	for (ScanManager sm : getOpenScanManagers()) {
    		if (sm == null) continue;
    		notifyConnected(sm, isConnected);
    	}
    }

    private static void notifyConnected(ScanManager scanManager, boolean isConnected)
    {
    	// onConnected is called before the scanner list is fetched and before any onScannerReady
    	// or onScannersAvailable.
    	final ApiCallback apiCallback = scanManager.callback;
    	if (apiCallback != null) {
    		debug(TAG, String.format(apiCallback + ".onConnected(" + isConnected + ")"));
    		apiCallback.onConnected(isConnected);
    	}

    	final List<ScannerInfo> scannerList;
		if (isConnected) {
    		// Fetch the full scanner list from the service
    		@SuppressWarnings("unchecked")
			List<ScannerInfo> serviceScannerList;
			try {
				// Scanner id 0 again addresses the scan service itself. If the fetch fails, the
				// ready map keeps its previous contents.
				serviceScannerList = (List<ScannerInfo>)sScanService.get(0, com.fenrozo.epx.scanning.internal.Constants.SCAN_SERVICE.getId(), com.fenrozo.epx.scanning.internal.Constants.SCANNERS.getId()).getObject();
				updateScannerMaps(serviceScannerList);
			}
			catch (Exception e) {
				Log.e(TAG, "notifyConnected():", e);
			}
    	}
    	else {
    		// On disconnect, an empty list clears the ready map, so every scanner reports not
    		// ready.
    		updateScannerMaps(Collections.<ScannerInfo> emptyList());
    	}

		scanManager.notifyOpenScanners();

		// Sending an initial OnScannersAvailable() callback to the UI when there are no scanners
		// can be annoying, so only send it when it is not empty... or on disconnect
		scannerList = scanManager.getAvailableScanners();
		// An empty list is held back right after connecting, but always sent on disconnect, so
		// clients see their scanners go away.
		if (!isConnected || scannerList.size() > 0) {
			scanManager.onScannersAvailable(scannerList);
		}
		else {
			debug(TAG, "Not sending empty scanner list because we just connected");
		}
    }

    private static boolean staticIsConnected()
    {
    	// Both conditions are needed: the state can be CONNECTED while the service reference is
    	// null, and the other way round.
    	return (sConnectionState == ConnectionState.CONNECTED && sScanService != null);
    }

    private static void updateScannerMaps(List<ScannerInfo> scannerInfoList)
    {
		try {
			// The ready map holds only the latest list. sScannerInfoMap keeps every scanner ever
			// reported and is never cleared. A null list throws here, which leaves the ready map
			// empty, and the exception is only logged.
			sScannerReadyMap.clear();
			for (ScannerInfo si : scannerInfoList) {
				if (si == null) {
					Log.e(TAG, "updateScannerMaps(): ignoring null ScannerInfo object");
					continue;
				}

				sScannerInfoMap.put(si.getId(), si);
				sScannerReadyMap.put(si.getId(), si);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Exception in updateScannerMaps()", e);
		}
    }

    // The constructor compares these with compareTo, so the declaration order has meaning.
    // Reordering them changes which states count as a connection in progress.
    private static enum ConnectionState
    {
    	DISCONNECTED,
    	BINDING,
    	CONNECTED
    }

    /**
     * ApiCallback is used for general client callbacks during the scanner API's connection events.
     */
    public static class ApiCallback
    {
    	/**
    	 * Implement this callback to synchronize API connections and begin accessing scanners.  If
    	 * <code>isConnected</code> is true, openScanner() may be called successfully.  You do not need
    	 * to disconnect from a lost connection.
    	 *
    	 * @param isConnected true iff ScanService is connected
    	 */
    	@SuppressWarnings("unused")
		public void onConnected(boolean isConnected) {}

    	/**
    	 * Implement this callback to see whenever a list of available scanners has changed.
    	 * @param list contains the list of available scanners, which may be empty
    	 */
    	@SuppressWarnings("unused")
		public void onScannersAvailable(List<ScannerInfo> list) {}

    	/**
    	 * Implement this callback when an error occurs during the early stages of initial
    	 * connections and other operations that don't depend on a particular Scanner object.
    	 * @param error describes the error that occured
    	 */
    	@SuppressWarnings("unused")
		public void onError(ScanError error) {}
    }

    /**
     * @hide
     */
    public static class EasyScanner
    {
    	private final Scanner scanner;

    	public EasyScanner(Scanner scanner)
    	{
    		// The wrapper never holds a null scanner. Every method below delegates to it and
    		// inherits its closed-state behaviour.
    		if (scanner == null) throw new RuntimeException("Scanner parameter must not be null");
    		this.scanner = scanner;
    	}

    	public void close()
    	{
    		scanner.close();
    	}

    	public Uri getFailureBeepSound()
    			throws ScanException
    	{
    		return Uri.parse((String)scanner.getValue(SettingGroups.BEEP_FAIL, Settings.URI));
    	}

    	public String getKeyboardWedgePrefix()
    	{
    		return (String)scanner.getValue(SettingGroups.KBD_WEDGE, Settings.PREFIX, "");
    	}
 
    	public String getKeyboardWedgeSuffix()
    	{
    		return (String)scanner.getValue(SettingGroups.KBD_WEDGE, Settings.SUFFIX, "");
    	}

    	@SuppressWarnings("unchecked")
		public List<ScanReceiver> getScanReceivers()
    	{
    		// If any entry is not a ScanReceiver, the whole result becomes an empty, immutable
    		// list.
    		List<ScanReceiver> retval = Collections.emptyList();
    		ArrayList<ScanReceiver> receivers = new ArrayList<ScanReceiver>();
    		for (Setting s : scanner.getSettings(SettingGroups.RECEIVERS)) {
    			if (s instanceof ScanReceiver) {
    				receivers.add((ScanReceiver)s);
    			}
    			else {
    				Log.e(TAG, "getSettings(RECEIVERS) returned wrong list type");
    				return retval;
    			}
    		}

    		return retval = receivers;
    	}

    	public Scanner getScanner()
    	{
    		return scanner;
    	}

    	public ScannerInfo getScannerInfo()
    	{
    		return scanner.getScannerInfo();
    	}

    	public SettingInfo getSettingInfo(Symbology symbology, Setting setting)
    	{
    		return scanner.getSettingInfo(symbology, setting);
    	}

    	public Uri getSuccessBeepSound()
    			throws ScanException
    	{
    		return Uri.parse((String)scanner.getValue(SettingGroups.BEEP_SUCCESS, Settings.URI));
    	}

    	@SuppressWarnings("unchecked")
		public List<Symbology> getSupportedSymbologies()
    	{
    		// TODO: find a way to use a List<S> instead of List<SettingGroup>
    		ArrayList<Symbology> retval = new ArrayList<Symbology>();
    		for (SettingGroup group : scanner.getSettingGroups()) {
    			if (group instanceof Symbology) retval.add((Symbology)group);
    		}

    		return retval;
    	}

    	public Object getSymbologySettingValue(Symbology symbology, Setting ss, Object defaultValue)
    	{
    		return scanner.getValue(symbology, ss, defaultValue);
    	}

    	@SuppressWarnings("unchecked")
		public List<Setting> getSymbologySettings(Symbology symbology)
    	{
    		// TODO: find a way to use a List<S> instead of List<Setting>
    		return (List<Setting>)scanner.getSettings(symbology);
    	}

    	public boolean isFailureBeepEnabled()
    			throws ScanException
    	{
    		return (Boolean)scanner.getValue(SettingGroups.BEEP_FAIL, Settings.ENABLE);
    	}

    	public boolean isHardwareFailureBeepEnabled()
    	{
    		boolean retval = false;
			try {
				// Returns false when the value cannot be read, or is null as on a closed scanner.
				retval = Boolean.TRUE.equals(scanner.getValue(SettingGroups.BEEP_FAIL, Settings.ENABLE));
			} catch (ScanException e) {}
    		
    		return retval;
    	}

    	public boolean isHardwareSuccessBeepEnabled()
    	{
    		boolean retval = false;
			try {
				retval = Boolean.TRUE.equals(scanner.getValue(SettingGroups.BEEP_SUCCESS, Settings.ENABLE));
			} catch (ScanException e) {}
    		
    		return retval;
    	}

    	public boolean isKeyboardWedgeEnabled()
    	{
    		// The default of false covers both read errors and a closed scanner.
    		return (Boolean)scanner.getValue(SettingGroups.KBD_WEDGE, Settings.ENABLE, false);
    	}

    	public boolean isScannerEnabled()
    	{
    		return (Boolean)scanner.getValue(SettingGroups.SCANNER, Settings.ENABLE, false);
    	}

    	public boolean isScannerReady()
    	{
    		return scanner.isScannerReady();
    	}

    	public boolean isSuccessBeepEnabled()
    			throws ScanException
    	{
    		return (Boolean)scanner.getValue(SettingGroups.BEEP_SUCCESS, Settings.ENABLE);
    	}

    	public boolean isSymbologyEnabled(Symbology s)
    	{
    		return (Boolean)scanner.getValue(s, Settings.ENABLE, false);
    	}

    	public void setFailureBeepEnabled(boolean isFail)
    			throws ScanException
    	{
    		scanner.setValue(SettingGroups.BEEP_FAIL, Settings.ENABLE, isFail);
    	}

    	public void setFailureBeepSound(Uri soundUri)
    			throws ScanException
    	{
    		scanner.setValue(SettingGroups.BEEP_FAIL, Settings.URI, soundUri.toString());
    	}

    	public void setHardwareFailureBeepEnabled(boolean mute)
    			throws ScanException
    	{
    		// The argument is written directly as the ENABLE value, in the same way as
    		// setFailureBeepEnabled.
    		scanner.setValue(SettingGroups.BEEP_FAIL, Settings.ENABLE, mute);
    	}

    	public void setHardwareSuccessBeepEnabled(boolean mute)
    			throws ScanException
    	{
    		scanner.setValue(SettingGroups.BEEP_SUCCESS, Settings.ENABLE, mute);
    	}

    	public void setKeyboardWedgeEnabled(boolean enable)
    			throws ScanException
    	{
    		scanner.setValue(SettingGroups.KBD_WEDGE, Settings.ENABLE, enable);
    	}

    	public void setKeyboardWedgePrefix(String prefix)
    			throws ScanException
    	{
    		scanner.setValue(SettingGroups.KBD_WEDGE, Settings.PREFIX, prefix);
    	}

    	public void setKeyboardWedgeSuffix(String suffix)
    			throws ScanException
    	{
    		scanner.setValue(SettingGroups.KBD_WEDGE, Settings.SUFFIX, suffix);
    	}

    	public void setScanReceiverEnabled(ScanReceiver receiver, boolean enable)
    			throws ScanException
    	{
    		scanner.setValue(SettingGroups.RECEIVERS, receiver, enable);
    	}

    	public void setScanTimeout(int milliseconds)
    			throws ScanException
    	{
    		scanner.setValue(SettingGroups.SCANNER, Settings.SCAN_TIMEOUT, milliseconds);
    	}

    	public void setScannerEnabled(boolean enable)
    			throws ScanException
    	{
    		scanner.setValue(SettingGroups.SCANNER, Settings.ENABLE, enable);
    	}

    	public void setSuccessBeepEnabled(boolean isSuccess)
    			throws ScanException
    	{
    		scanner.setValue(SettingGroups.BEEP_SUCCESS, Settings.ENABLE, isSuccess);
    	}

    	public void setSuccessBeepSound(Uri soundUri)
    			throws ScanException
    	{
    		scanner.setValue(SettingGroups.BEEP_SUCCESS, Settings.URI, soundUri.toString());
    	}

    	public void setSymbologyEnabled(Symbology symbology, boolean enable)
    			throws ScanException
    	{
    		scanner.setValue(symbology, Settings.ENABLE, enable);
    	}

    	public void setSymbologySettingValue(Symbology symbology, Setting ss, Object value)
    			throws ScanException
    	{
    		scanner.setValue(symbology, ss, value);
    	}

    	public void startScan()
    			throws ScanException
    	{
    		// A scan is started and stopped by writing the START_SCAN setting, not by a separate
    		// service call.
    		scanner.setValue(SettingGroups.SCANNER, Settings.START_SCAN, true);
    	}

    	public void startScannerSettingsActivity()
    	{
    		scanner.startScannerSettingsActivity();
    	}

    	public void stopScan()
    			throws ScanException
    	{
    		scanner.setValue(SettingGroups.SCANNER, Settings.START_SCAN, false);
    	}
    }

    /**
     * ScanStatusListener listens for incoming scan results.
     */
    public interface ScanStatusListener
    {
        /**
         * Define the behavior when a scan result occurs.
         * @param status is the data read by the barcode scanner.
         */
    	public void onScanStatus(ScanStatus status);
    }

    /**
     * This is the primary ScanManager.Scanner interface class that Applications will
     * register.
     */
    public static class ScannerCallback
    {
    	/**
    	 * onSettingsChanged() changes whenever the configuration of this scanner changes.
    	 * @param changedSettings defines the list of settings that have changed since this
    	 * scanner was first initialized or when the last onSettingsChanged() event occurred.
    	 */
    	@SuppressWarnings("unused")
		public void onSettingsChanged(List<SettingInfo> changedSettings) {}

        /**
         * Implement this callback to specify behavior when a scan result occurs.
         * @param packet is the data read by the barcode scanner.
         */
    	@SuppressWarnings("unused")
		public void onScanStatus(ScanStatus packet) {}

    	/**
    	 * Implement this callback to synchronize your scanner object's availability and begin
    	 * scanning.  A false callback means that the scanner is not available.
    	 * @param isReady tells whether the scanner is open and assigned to this client
    	 */
    	@SuppressWarnings("unused")
    	public void onScannerReady(boolean isReady) {}
    }

    /**
     * Implementation scanning functionality for a specific bar code scanning device.  Most
     * properties such as data capture happen asynchronously using one of the
     * ScanManager.Scanner interface callbacks such as onScanStatus().
     * <p>
     * Use the convenience class EasyScanner or make your settings calls asynchronously in
     * an exception handler.
     */
    public static class Scanner
    {
    	private ScanManager                scanManager;
    	private long                       mScannerId;
    	private ScannerInfo                mScannerInfo;

    	/**
    	 * Local cache of this scanner's settings. It is filled by getChanges and by successful
    	 * reads and writes, and emptied by close.
    	 */
    	private SettingCache               allSettings             = new SettingCache();
		/**
		 * Time of the last successful sync in local milliseconds. 0 asks the service for changes
		 * since time 0.
		 */
		private long                       lastUpdate;
    	private ScannerCallback            mScannerCallback        = null;
    	private boolean                    mLastScannerReadyState  = false;
		/**
		 * The poll task, setValue and the constructor can all call getChanges. This lock keeps
		 * lastUpdate and the cache updates in step.
		 */
		private Object                     getChangesMutex         = new Object();

    	private Scanner(ScanManager scanManager, ScannerInfo info)
    	{
    		this.scanManager = scanManager;
    		this.mScannerId = info.getId();
    		this.mScannerInfo = info;
    		this.lastUpdate = 0;

    		// Pull the initial settings immediately
    		getChanges();
    	}

    	private void getChanges()
    	{
    		synchronized (getChangesMutex) {
    			getChangesLocked();
    		}
    	}

    	private void getChangesLocked()
		{
			IScanService service = sScanService;
			if (service == null) return;
			// The service is not asked about a scanner that is missing from the ready list.
			// lastUpdate stays unchanged until it comes back.
			if (!isScannerReady()) return;

	    	try {
	    		verbose(TAG, String.format("getChangesSince(%d, 0x%X)", lastUpdate, mScannerId));
	    		// The time is taken before the request, so changes made while the request is
	    		// running fall inside the next window rather than being missed.
	    		long newUpdateTime = System.currentTimeMillis();
	    		// TODO: verify that the lastUpdate versus newUpdateTime check in the service really works
	    		// TODO: can we get all changes at once and dispatch the last one as part of ScannerCallback when we would otherwise send only one?
				@SuppressWarnings("unchecked")
	    		ArrayList<SettingParcel> settings = (ArrayList<SettingParcel>) service.getChangesSince(mScannerId, lastUpdate).getObject();
				if (settings != null) {
					updateSettings(settings);
					// lastUpdate moves forward only after a non-null result. After a failure the
					// same window is asked for again.
					lastUpdate = newUpdateTime; // Successful sync; use the old newUpdateTime
				}
				else {
					// TODO: Failure; track failures to decide when to change polling frequency?
					Log.e(TAG, "Null settings for scanner " + mScannerInfo);
				}
	    	}
	    	catch (Exception e) {
	    		Log.e(TAG, "Error:", e);
	    	}
		}

    	private Object getValueInternal(SettingGroup group, Setting s)
    	{
    		Object returnValue = null;

    		IScanService service = sScanService;
    		if (service == null) {
    			Log.e(TAG, "Not connected to scan service (mScanManager == null)");
	    		// Errors are returned as ScanError values rather than thrown; getValue turns them
	    		// into a ScanException.
	    		returnValue = Constants.ScanErrors.ERROR_NOT_CONNECTED;
    		}
    		else {
    			try {
    				// Return the value in cache or null
    				returnValue = allSettings.getValue(group, s);

    				// Not in cache, we need to load it and add to cache
    				if (returnValue == null) {
    					// get value from server
    					ParcelableObject poReturn = service.get(mScannerId, group.getId(), s.getId());
    					if (poReturn == null) {
    						Log.e(TAG, "sScanService.get() returned null ParcelableObject!");

    						// TODO: any other error handling?
    						returnValue = Constants.ScanErrors.ERROR_GENERIC;
    					}
    					else {
    						returnValue = poReturn.getObject();
	    					// Error results are passed back but never cached, so the next read
	    					// asks the service again.
	    					if (!(returnValue instanceof ScanError)) {
	    						// Only settings already in the cache are updated, so this does not
	    						// add new entries.
	    						updateCachedValue(group, s, returnValue);
	    					}
    					}
    				}

    			}
    			catch (DeadObjectException e) {
    				Log.e(TAG, "DeadObjectException in get()", e);
    	    		returnValue = Constants.ScanErrors.ERROR_NOT_CONNECTED;
    			}
    			catch (Exception e) {
    				Log.e(TAG, "Exception in get()", e);
    	    		returnValue = Constants.ScanErrors.ERROR_GENERIC;
    			}
    		}

    		return returnValue;
    	}

    	private void updateCachedValue(SettingGroup group, Setting s, Object value)
    	{
    		SettingAndValue sav = allSettings.get(group, s);
    		if (sav != null) {
    			sav.setValue(value);
    		}
    		else if (sav == null) {
    			verbose(TAG, String.format("updateCachedValue(%s, %s, ...): setting not found", group, s));
    		}
    	}

    	private void updateSettings(ArrayList<SettingParcel> settings)
    	{
    		if (settings == null) return;
    		if (settings.size() == 0) return;

    		verbose(TAG, String.format("Got %d new settings for %s", settings.size(), mScannerInfo));

    		ArrayList<SettingInfo> changedSettingList = new ArrayList<SettingInfo>();

    		// Now add the new settings in such a way we don't remove and add our current setting
    		// unnecessarily
    		for (SettingParcel sp : settings) {
				// Unknown group and setting ids are loaded and registered first, so that
				// SettingAndValue can resolve them in the next step.
				if (Utilities.getSettingGroup(sp.groupId) == null) {
					// Force in-memory caching using Scanner.getCustomizable()
					scanManager.getCustomizable(sp.groupId);
				}
				if (Utilities.getSetting(sp.settingId) == null) {
					// Force in-memory caching using Scanner.getCustomizable()
					scanManager.getCustomizable(sp.settingId);
				}

	    		SettingAndValue cachedSav = new SettingAndValue(sp);
    			// Entries whose group or setting still cannot be resolved are skipped and not
    			// reported.
    			if (cachedSav.group == null) {
    				Log.e(TAG, "Null SettingGroup for id " + sp.groupId);
    				continue;
    			}
    			else if (cachedSav.setting == null) {
    				Log.e(TAG, "Null Setting for id " + sp.settingId);
    				continue;
    			}

	    		verbose(TAG, "Processing setting " + cachedSav);

	    		SettingAndValue oldSav = allSettings.get(cachedSav.group, cachedSav.setting);
	    		if (oldSav != null) {
	    			// Entries equal to the cached one are not reported, so repeated polls of an
	    			// unchanged setting stay silent.
	    			if (!Utilities.eq(oldSav, cachedSav)) {
			    		if (cachedSav.isDeleted()) {
				    		verbose(TAG, "Removing setting " + cachedSav);
				    		allSettings.remove(cachedSav.group, cachedSav.setting);
				    		changedSettingList.add(cachedSav);
			    		}
			    		else {
				    		verbose(TAG, "Updating setting " + cachedSav);
				    		allSettings.put(cachedSav);
				    		changedSettingList.add(cachedSav);
			    		}
	    			}
	    		}
    			else if (oldSav == null) { // can only happen if it isn't already in cache
		    		// A deletion for a setting that was never cached is ignored and not reported.
		    		if (cachedSav.isDeleted()) {
			    		verbose(TAG, "Ignoring deleted setting " + cachedSav);
			    		continue;
		    		}
		    		else {
			    		verbose(TAG, "Adding new setting " + cachedSav);
	    				allSettings.put(cachedSav);
	    				changedSettingList.add(cachedSav);
		    		}
	    		}
    		}

    		// Clients get one callback per batch and none for a batch with no real change.
    		if (changedSettingList.size() > 0) {
        		Callback.onSettingsChanged(this, changedSettingList);
    		}
    	}

    	/**
    	 * This method is used to disconnect and clean up a scanner.  The scanner object
    	 * should no longer be used after close() is called.
    	 */
    	public void close()
    	{
        	// Removing the scanner from the maps stops service events for it. Setting mScannerInfo
        	// to null makes isClosed true; after that, getValue returns null or the fail value and
        	// setValue does nothing.
        	scanManager.removeScanner(this);
        	allSettings.clear();
        	mScannerCallback = null;
        	mScannerInfo = null;
    	}

    	/**
    	 * Get information about the scanner represented by this object.
    	 * @return A ScannerInfo object filled out at least with the scanner ID, type, and a user-friendly name.
    	 */
    	public ScannerInfo getScannerInfo()
    	{
    		return mScannerInfo;
    	}

    	/**
    	 * Get a list of all known top-level setting groups that can be used for display,
    	 * filtering, and parameterizing the corresponding <code>getSettings()</code> calls.
    	 * @return the list of all settings groups, whether or not they have any settings inside of them
    	 */
    	public List<SettingGroup> getSettingGroups()
    	{
    		ArrayList<SettingGroup> retval = new ArrayList<SettingGroup>(allSettings.getSettingGroups());
    		debug(TAG, "getSettingGroups() returns " + retval.size() + " groups");
    		return retval;
    	}

    	/**
    	 * Get information that can be used to get, set, display, and filter individual settings.
    	 * @param group defines the group where the setting appears
    	 * @param setting identifies the setting to be queried.
    	 * @return a SettingInfo object corresponding to the indicated setting and current value, or null if the setting does not exist.
    	 */
    	public SettingInfo getSettingInfo(SettingGroup group, Setting setting)
    	{
    		SettingAndValue s = allSettings.get(group, setting);
    		return (s == null ? null : s.getSettingInfo());
    	}

    	/**
    	 * Get a list of all known settings within the specified SettingGroup type, whether
    	 * or not the setting group is enabled.
    	 *
    	 * @param group filters the desired settings
    	 * @return a list of all settings within the specified Group
    	 */
    	public List<Setting> getSettings(SettingGroup group)
    	{
    		// TODO: throw a NPE for group == null?

    		final ArrayList<Setting> settings = new ArrayList<Setting>();
    		// Only children the cache reports as live are listed, so an empty list can also mean
    		// the settings have not been synced yet.
    		for (Setting setting : allSettings.getLiveChildren(group)) {
    			settings.add(setting);
    		}

			verbose(TAG, "getSettings(" + group + ") returns list of size " + settings.size());

    		return settings;
    	}

    	/**
    	 * Get the value of the setting identified by the specified group and setting type.
    	 * <p>
			 * This method always returns a synchronous result; for callbacks used to detect
			 * add, remove, and change events, use {@link com.fenrozo.epx.scanning.api.ScanManager.ScannerCallback#onSettingsChanged(List)} instead.
    	 * @param group defines the group where the setting appears
    	 * @param s identifies the setting to be queried.
    	 * @return the current value of the specified setting, or null if the scanner is closed.
    	 * @throws ScanException indicates that the current setting is not supported or did not execute
    	 * successfully.
    	 */
    	public Object getValue(SettingGroup group, Setting s)
    			throws ScanException
    	{
    		Object retval = null;
    		// A closed scanner returns null without an exception.
    		if (mScannerInfo != null) {
	    		retval = getValueInternal(group, s);
	    		verbose(TAG, String.format("getValue(%s, %s) returns %s", group, s, retval));
	    		if (retval instanceof ScanError) throw new ScanException((ScanError)retval);
    		}

    		return retval;
    	}

    	/**
    	 * Get the value of the setting identified by the specified group and setting type.
    	 * <p>
			 * This method always returns a synchronous result; for callbacks used to detect
			 * add, remove, and change events, use {@link com.fenrozo.epx.scanning.api.ScanManager.ScannerCallback#onSettingsChanged(List)} instead.
    	 * @param group defines the group where the setting appears
    	 * @param setting identifies the setting to be queried.
    	 * @param fail defines an alternate return value for errors
    	 * @return the current value of the specified setting, or fail on error or if the scanner is closed.
    	 */
    	public Object getValue(SettingGroup group, Setting setting, Object fail)
    	{
    		Object retval = fail;
    		if (mScannerInfo != null) {
	    		try {
	    			retval = getValue(group, setting);
	    		}
	    		catch (ScanException e) {
	    			// IGNORE; use fail
	    		}
    		}

    		return retval;
    	}

    	/**
    	 * isClosed() is used to determine whether a scanner has been shut down.
    	 * @return true if the scanner is closed, otherwise false.
    	 */
    	public boolean isClosed()
    	{
    		return (mScannerInfo == null);
    	}

    	/**
    	 * isScannerReady is used to determine when the requested scanner is ready to be used.
    	 * @return true when the scanner is open, connected and reported as available, otherwise false.
    	 */
    	public boolean isScannerReady()
    	{
    		// Same test as isScannerAvailable; it becomes false after close, after a disconnect,
    		// or when the id leaves the ready list.
    		return (mScannerInfo != null && staticIsConnected() && sScannerReadyMap.get(mScannerInfo.getId()) != null);
    	}

    	/**
    	 * setCallback() sets the ScannerCallback for this object.  The client can then make
    	 * API calls and receive filtered feedback based on the scanner.
    	 * @param scannerCallback defines how this client will be notified of changes to the
    	 * scanner programmatically and by the user.
    	 */
    	public void setCallback(ScannerCallback scannerCallback)
    	{
    		debug(TAG, "setCallback(" + scannerCallback + ")");
    		mScannerCallback = scannerCallback;

    		if (scannerCallback != null) {
    			// force the callback in case it has not changed since last setCallback call
    			boolean isReady = isScannerReady();
    			// Forcing the callback means a newly set callback always hears the current state,
    			// even when it equals the last one sent.
    			Callback.onScannerReady(this, isReady, true);
    		}
    	}

    	/**
    	 * setValue() is a synchronous API that is used to enable or disable a scanner, set
    	 * or clear a predefined setting, etc...  It is vitally important that apps using this
    	 * API always check for exceptions, especially ScanException.
    	 * @param group defines the group where the setting appears
    	 * @param s is an arbitrary setting that may be a predefined type
    	 * @param value specifies the new value for the setting
    	 * @throws ScanException reports a synchronous error from the ScanService
    	 */
    	public void setValue(SettingGroup group, Setting s, Object value)
    			throws ScanException
    	{
    		// On a closed scanner, the call returns without error and without contacting the
    		// service.
    		if (mScannerInfo != null) {
	    		debug(TAG, String.format("setValue(%s, %s, %s)", group, s, value));

	    		IScanService service = sScanService;
	    		if (service == null) {
	    			Log.e(TAG, "Not connected to scan service (mScanManager == null)");
	    			throw new ScanException(Constants.ScanErrors.ERROR_NOT_CONNECTED);
	    		}

	    		try {
		    		long result = service.set(mScannerId, group.getId(), s.getId(), new ParcelableObject(value));
		    		if (result == com.fenrozo.epx.scanning.internal.Constants.SUCCESS.getId()) {
		    			// it worked
		    		}
		    		else {
		    			// throw the error back to the caller
		    			throw new ScanException(Utilities.getScanError(result));
		    		}
		    		// The cache is updated only after the service reports success. The refresh
		    		// that follows picks up any side effects on other settings.
		    		updateCachedValue(group, s, value);

		    		// Refresh the cached settings from the service
		    		getChanges();
	    		}
	    		catch (DeadObjectException e) {
	    			Log.e(TAG, String.format("DeadObjectException in setValue(%s, %s, %s):", group, s, value), e);
	    			throw new ScanException(Constants.ScanErrors.ERROR_NOT_CONNECTED);
	    		}
	    		catch (ScanException e) {
	    			Log.w(TAG, String.format("ScanException in setValue(%s, %s, %s): %s", group, s, value, e.getMessage()));
	    			throw e;
	    		}
	    		catch (Exception e) {
	    			Log.e(TAG, String.format("Exception in setValue(%s, %s, %s):", group, s, value), e);
	    			throw new ScanException(Constants.ScanErrors.ERROR_GENERIC);
	    		}
    		}
    	}

    	/**
    	 * Launch the ScannerSettings Activity associated with the current scanner.
    	 */
    	public void startScannerSettingsActivity()
    	{
    		if (mScannerInfo != null) {
	    		Intent scannerSettingsIntent = new Intent();
	    		scannerSettingsIntent.setClassName("com.fenrozo.epx.scanning.core", "com.fenrozo.epx.scanning.settings.ScannerSettings");
	    		scannerSettingsIntent.putExtra("com.fenrozo.epx.scanning.intent.extra.SCANNER_ID", getScannerInfo().getId());
	
	    		try {
	    			scanManager.mContext.startActivity(scannerSettingsIntent);
	    		}
	    		catch (AndroidRuntimeException ex) {
	    			// startActivity from a non-Activity context throws AndroidRuntimeException
	    			// unless FLAG_ACTIVITY_NEW_TASK is set, so a failed first try is repeated with
	    			// it.
	    			scannerSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    			scannerSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    			scanManager.mContext.startActivity(scannerSettingsIntent);
	    		}
    		}
    	}

    	@Override
    	public String toString()
    	{
    		return mScannerInfo != null ? mScannerInfo.toString() : "[closed]";
    	}
    }
}
