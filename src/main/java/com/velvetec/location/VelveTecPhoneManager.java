/*
 * Gathers the GSM cell towers the device can see, for the geolocation request built from a
 * CellData. getCellTowerData goes on only for a GSM phone. It takes the neighbouring cells from
 * getNeighboringCells, splits the network operator string into country and network codes, and adds
 * one CellTower per neighbour to a single CellData. Integer.MAX_VALUE marks every value that is
 * unknown.
 */
package com.velvetec.location;

import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import com.velvetec.core.Constants;
import com.velvetec.util.GCLogger;
import com.velvetec.util.WeakContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 
 * This class contains methods for analysis of system telephone manager features.
 *
 */
public class VelveTecPhoneManager {
	
	/**
	 * @return Return true if a system radio phone is available.
	 */
	public static boolean isPhoneRadioAvailable() {
		TelephonyManager mTM = (TelephonyManager)WeakContext.getSystemService(Context.TELEPHONY_SERVICE);
		// A CDMA phone, or one with no radio, gives false here.
		return TelephonyManager.PHONE_TYPE_GSM == mTM.getPhoneType();
	}
	
	public static CellData getCellTowerData(){
		CellData cellData = null;
		// Both codes stay at the unknown marker when the operator string is null or shorter than
		// three characters.
		int MobileNetworkCode = Integer.MAX_VALUE;
		int MobileCountryCode = Integer.MAX_VALUE;
		final TelephonyManager mTM = (TelephonyManager)WeakContext.getSystemService(Context.TELEPHONY_SERVICE);
        switch (mTM.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_GSM:
            {
            	GCLogger.info("The Phone Type is GSM.");
            	List<NeighboringCellInfo> list = getNeighboringCells(mTM);
            	// A null or empty cell list, or a null carrier name, leaves cellData null, so the
            	// caller gets no data at all rather than partial data.
            	if(null == list) {
            		GCLogger.warn("Couldn't get a list of Cell Towers. The list is NULL.");
            		break;
            	}
            	else if(0 == list.size()) {
            		GCLogger.warn("Couldn't get a list of Cell Towers. The list is empty.");
            		break;
            	}
            	String carrierName = mTM.getNetworkOperatorName();
            	if(null == carrierName) {
            		GCLogger.info("The telephony manager couldn't get a Network Operator Name.");
            		break;
            	}
            	String operator = mTM.getNetworkOperator();
               	if(null != operator && 3 <= operator.length()) {
               		// The first three digits are the country code and the rest the network code,
               		// so "310260" gives 310 and 260.
               		MobileCountryCode = Integer.parseInt(operator.substring(0, 3));  // get MobileCountryCode from NetworkOperator.
               		MobileNetworkCode = Integer.parseInt(operator.substring(3));  // get MobileNetworkCode from NetworkOperator.
               	}
            	cellData = new CellData(MobileCountryCode, MobileNetworkCode, "gsm", carrierName);
            	//Get information for each cell tower.
                for (final NeighboringCellInfo  info : list) {
                	int signalStrength = Integer.MAX_VALUE;
                	if(NeighboringCellInfo.UNKNOWN_RSSI != info.getRssi()) {
                		// The RSSI is an ASU value, and this turns it into dBm; for example, ASU
                		// 10 gives -113 + 20 = -93 dBm.
                		signalStrength = -113 + 2 * info.getRssi();
                	}
                    CellTower tower = new CellTower(
                            info.getCid(),
                            info.getLac(),
                            MobileCountryCode,
                            MobileNetworkCode,
                            Integer.MAX_VALUE,
                            signalStrength,
                            Integer.MAX_VALUE,
                            Constants.DEFAULT_TTL_MS);  //5 minutes age.
                    cellData.addCellTower(tower);
                }
                break;
                }
            case TelephonyManager.PHONE_TYPE_CDMA:
            {
            	GCLogger.warn("The telephony manager has a CDMA Type, but this type is not supported by the system.");
            	break;
            }
            default:
        	{
            	GCLogger.warn("The telephony manager has no support of any Radio Type.");
            	break;
        	}		            
        }		
		// Null unless a GSM phone gave a non-empty cell list and a carrier name.
		return cellData;
	}

	/**
	 * The neighbouring GSM cells: the platform's list below Q; from Q on, where apps targeting Q
	 * and later can't have that list, the unregistered GSM cells of getAllCellInfo.
	 */
	@SuppressWarnings("deprecation")
	private static List<NeighboringCellInfo> getNeighboringCells(TelephonyManager tm) {
		// Below Q the platform's list is returned unchanged, and it may be null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return tm.getNeighboringCellInfo();
		}
		List<CellInfo> cells = tm.getAllCellInfo();
		// Passing null on lets getCellTowerData log its null-list warning.
		if (cells == null) {
			return null;
		}
		List<NeighboringCellInfo> list = new ArrayList<>();
		for (CellInfo cell : cells) {
			// The registered serving cell and all non-GSM cells are left out, so the result can be
			// an empty list.
			if (cell instanceof CellInfoGsm && !cell.isRegistered()) {
				CellIdentityGsm id = ((CellInfoGsm) cell).getCellIdentity();
				// GSM lac and cid are 16 bits each: the location string is their 8 hex digits.
				list.add(new NeighboringCellInfo(((CellInfoGsm) cell).getCellSignalStrength().getAsuLevel(),
						String.format(Locale.US, "%04x%04x", id.getLac() & 0xffff, id.getCid() & 0xffff),
						TelephonyManager.NETWORK_TYPE_GPRS));
			}
		}
		return list;
	}
}
