package com.fenrozo.epx.scanning.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Binds to a service. In retry mode it keeps rebinding every 5 seconds until connected, and starts
 * again after each disconnect. Binding, unbinding and the retries hold this object's lock, so a
 * retry on the timer thread cannot bind again after unbind.
 */
public class StickyBinder {
	public interface Callback {
		public void onAsyncBind();
	}
	
	private String TAG = "StickyBinder for ";
	private Timer rebindTimer;
    private TimerTask timerTask;
	private boolean bound = false;
	private volatile boolean connected = false;
	private boolean first = true;
	private Intent clientIntent;
	private Context clientContext;
	private Callback callback;
	private ServiceConnection scanServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			Debug.verbose(TAG, "onServiceConnected to " + name.flattenToShortString());
			// Once connected, the retry timer is no longer needed.
			stopTimer();
			connected = true;
			clientServiceConnection.onServiceConnected(name, service);
		}
		public void onServiceDisconnected(ComponentName name) {
			Debug.verbose(TAG, "onServiceDisconnected " + name.flattenToShortString());
			connected = false;
			clientServiceConnection.onServiceDisconnected(name);
			// Stop first so startTimer sees no task and schedules a fresh one. Otherwise it does
			// nothing while a task exists.
			stopTimer();
			startTimer();
		}
	};
	private ServiceConnection clientServiceConnection;

	public StickyBinder(Context context, ServiceConnection sc, Intent intent) {
		clientContext = context;
		clientServiceConnection = sc;
		clientIntent = intent;
		if (clientContext == null)
			throw new RuntimeException("Context must not be null!");
		if (clientServiceConnection == null)
			throw new RuntimeException("ServiceConnection must not be null!");
		if (clientIntent == null)
			throw new RuntimeException("Intent must not be null!");
		// Runs after the null checks because getPackageName needs the context.
		TAG += clientContext.getPackageName();
	}
	
	private synchronized boolean bind(boolean retry) {
		Debug.verbose(TAG, "bind(" + retry + ")");
		tryToBind();
		if (retry)
			startTimer();
		// Cleared after the first attempt, so timer retries log less and may fire the callback.
		first = false;
		return bound;
	}

	private synchronized void startTimer() {
		Debug.verbose(TAG, "startTimer()");
		// Only one task at a time. It first runs after 5000 ms and repeats every 5000 ms.
		if (!connected && (timerTask == null)) {
			stopTimer();
			// The timer thread exists only from the first retry until unbind.
			if (rebindTimer == null)
				rebindTimer = new Timer("StickyBinder rebind timer");
            timerTask = new RebindTimerTask();
            rebindTimer.schedule(timerTask, 5000, 5000);
        }
	}

	private synchronized void stopTimer() {
		Debug.verbose(TAG, "stopTimer()");
    	if (timerTask != null)
    		timerTask.cancel();
    	timerTask = null;
	}
	
	private void tryToBind() {
		Debug.verbose(TAG, "tryToBind()");
		if (!canResolveService()) {
			if (first || (Debug.debugLevel <= 2))
				Log.e(TAG, "Cannot resolve service " + clientIntent);
		}
		else {
			if (first || (Debug.debugLevel <= 2)) 
				Debug.debug(TAG, "Binding to service " + clientIntent);
			bound = clientContext.bindService(clientIntent, scanServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
			if (bound) {
				if (first || (timerTask == null))
					Debug.debug(TAG, "Bound to service " + clientIntent);
			}
			else {
				// report repeated failures only at a more verbose debug level
				if (first || (Debug.debugLevel <= 3))
					Log.e(TAG, "Could not bind to service " + clientIntent);
			}
			// Fires only for a bind that succeeds after the first attempt, which means one made by
			// the retry timer.
			if (bound && !first && (callback != null))
				callback.onAsyncBind();
		}
	}
	
	public boolean bind() {
		Debug.verbose(TAG, "bind()");
		first = true;
		return bind(false);
	}
	
	public boolean bindWithRetry(Callback callback) {
		Debug.verbose(TAG, "bindWithRetry()");
		this.callback = callback;
		first = true;
		return bind(true);
	}

	boolean canResolveService() {
		Debug.verbose(TAG, "canResolveService()");
		return clientContext.getPackageManager().resolveService(clientIntent, 0) != null;
	}
	
	public void setLogTag(String tag) {
		TAG = tag;
	}

	public synchronized void unbind() {
		Debug.verbose(TAG, "unbind()");
		stopTimer();
		if (rebindTimer != null)
			rebindTimer.cancel();
		rebindTimer = null;
		if (bound) {
			Debug.debug(TAG, "Unbinding from service " + clientIntent);
			// Exceptions from unbinding are ignored so the flags below are still reset.
			try { clientContext.unbindService(scanServiceConnection); } catch (Exception e) { }
		}
		bound = false;
		connected = false;
	}

	private class RebindTimerTask extends TimerTask {
	    public void run() {
			Debug.verbose(TAG, "Running TimerTask");
	        // Runs on the Timer thread. Its bind(true) leaves this same task scheduled, because
	        // startTimer skips when timerTask is set. A task that unbind or a connection has
	        // stopped meanwhile no longer binds.
	        synchronized (StickyBinder.this) {
	        	if (!connected && timerTask == this) {
					Debug.verbose(TAG, "Not connected, so calling bind(true)");
					bind(true);
	        	}
	        }
	    }
	}
}
