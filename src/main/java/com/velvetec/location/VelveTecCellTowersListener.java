package com.velvetec.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.velvetec.core.Constants;
import com.velvetec.util.GCLogger;
import com.velvetec.util.WeakContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VelveTecCellTowersListener extends PhoneStateListener {
	
	/**
	 * Guards the tower map and writes to timeTTL. getTTLTime() reads timeTTL without taking it.
	 */
	private Lock lock = new ReentrantLock(); 

	/** Map to keep list of cell towers. */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, CellTower> cellTowersMap = new HashMap<Integer, CellTower>();
	
	/** Time after which a cell tower entry is removed from the map.*/
	private long timeTTL = Constants.DEFAULT_TTL_MS; // 5 minutes by default

	/**
	 * Registers for signal-strength and cell-location callbacks as soon as the object is
	 * constructed.
	 */
	public VelveTecCellTowersListener(long ttlTime) {
		timeTTL = ttlTime;
		cellTowersMap.clear();
		TelephonyManager mTelephonyManager = 
		   (TelephonyManager)WeakContext.getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyManager.listen(this, 
			   PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION);
	}
	
	public void setTTLTime(long value) {
		try {
			lock.lock();
			timeTTL = value;
		} finally {
			lock.unlock();
		}
	}
	
	public long getTTLTime() {
		return timeTTL;
	}
	
	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		try {
			lock.lock();
			// remove old cell towers
			removeOldCellTowers();		
			
			TelephonyManager telephonyManager = 
					(TelephonyManager)WeakContext.getSystemService(Context.TELEPHONY_SERVICE);	
			CellLocation cl = telephonyManager.getCellLocation();
	        if (cl instanceof GsmCellLocation) {
	        	GsmCellLocation gsm = (GsmCellLocation) cl;
	        	// SignalStrength carries no cell id, so the serving cell is read again here. A
	        	// serving cell that is not recorded (or has expired while the phone stayed in it)
	        	// is recorded again as onCellLocationChanged records it.
	        	if (!cellTowersMap.containsKey(gsm.getCid())) {
	        		onCellLocationChanged(gsm);
	        	}
	        	if (cellTowersMap.containsKey(gsm.getCid())) {
	        		// Converts ASU to dBm as 2 * asu - 113. For example, asu 31 gives -51 dBm and
	        		// asu 0 gives -113 dBm. ASU 99 means unknown and leaves the strength unknown.
	        		int asu = signalStrength.getGsmSignalStrength();
	        		cellTowersMap.get(gsm.getCid()).setSignalStrength(asu == 99 ? CellTower.NOT_AVAIABLE : asu * 2 - 113);
	        	}
	    	}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * The caller must hold the lock. Entries are removed through the iterator so the map is not
	 * modified during iteration.
	 */
	private void removeOldCellTowers() {
		Iterator<Map.Entry<Integer, CellTower>> iterator = cellTowersMap.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<Integer, CellTower> entry = iterator.next();
			// The creation time is never refreshed, so an entry expires timeTTL after it was first
			// recorded. For example, an entry created at t with the default 300000 ms TTL is
			// removed after t + 300000.
			if (entry.getValue().getTTL() + timeTTL < System.currentTimeMillis())
			{
				iterator.remove();
			}
		}
	}
	
	@Override
	public void onCellLocationChanged(CellLocation location) {
		try {
			lock.lock();
			// remove old cell towers
			removeOldCellTowers();
			final int NOT_AVAIABLE = Integer.MAX_VALUE;
	        if (location instanceof GsmCellLocation) {
	        	GsmCellLocation gsm = (GsmCellLocation) location;
	        	// A cell id already in the map keeps its original entry and timestamp. Cell id -1
	        	// means the cell is unknown (e.g. no service): no tower is recorded.
	        	if (gsm.getCid() != -1 && !cellTowersMap.containsKey(gsm.getCid())) {
		        	int mcc = NOT_AVAIABLE, mnc = NOT_AVAIABLE;
		            TelephonyManager telephonyManager = 
		            		(TelephonyManager)WeakContext.getSystemService(Context.TELEPHONY_SERVICE);
		            String networkOperator = telephonyManager.getNetworkOperator();
		            if (null != networkOperator && networkOperator.length() >= 3) {
		                // The operator string is split into its first three digits and the rest.
		                // For example, "310260" gives mcc 310 and mnc 260.
		                mcc = Integer.parseInt(networkOperator.substring(0, 3));
		                mnc = Integer.parseInt(networkOperator.substring(3));
		            }
		            // Age, signal strength and timing advance start as unknown. Only signal
		            // strength is filled in later.
		            CellTower ct = new CellTower(gsm.getCid(), gsm.getLac(), mcc, mnc, 
		            		NOT_AVAIABLE, NOT_AVAIABLE, NOT_AVAIABLE, System.currentTimeMillis());
		            cellTowersMap.put(gsm.getCid(), ct);
	        	}
	    	} else {
	    		GCLogger.warn ("There is only GsmCellLocation supported! You need to extend this callback in order to support CDMA raido!");
	    	}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * The returned list is a new list on each call, but it holds the same CellTower objects. Later
	 * signal-strength updates therefore show up through it.
	 */
	public List<CellTower> getNeighboringCellInfo() {
		List<CellTower> result = new ArrayList<CellTower>();
		try {
			lock.lock();
			for(Iterator<Map.Entry<Integer, CellTower>> it = cellTowersMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Integer, CellTower> entry = it.next();
				result.add(entry.getValue());
			}
		} finally {
			lock.unlock();
		}
        return result; 
	}
	
	public boolean isEmpty() {
		boolean result = false;
		try {
			lock.lock();
			result = cellTowersMap.isEmpty();
		} finally {
			lock.unlock();
		}
		return result;
	}
}
