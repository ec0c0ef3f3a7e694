/*
 * Reads cell and operator identifiers from the TelephonyManager as strings, through one shared
 * instance. The constructor subscribes to service-state changes so networkOperator follows the
 * current operator, which getMcc slices. The cell id, area code and system id are read fresh from
 * getCellLocation on each call. Each getter returns a fixed string ("-1", "460" or "0") when the
 * location is neither CDMA nor GSM or the source string is empty or too short.
 */
package cn.dorrenex.device;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

public final class CellNetworkInfo {

	private TelephonyManager telephonyManager;

	private String networkOperator;

	/**
	 * Created by the first getInstance call; the Context passed to any later call is ignored.
	 */
	private static CellNetworkInfo instance;

	private CellNetworkInfo(Context context) {
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Each service-state change overwrites networkOperator with the numeric operator, so
		// getMcc follows operator changes without a new instance.
		telephonyManager.listen(new PhoneStateListener() {
			@Override
			public void onServiceStateChanged(ServiceState serviceState) {
				networkOperator = serviceState.getOperatorNumeric();
				super.onServiceStateChanged(serviceState);
			}

		}, PhoneStateListener.LISTEN_SERVICE_STATE);
		// Seeds the field from the current operator so getMcc has a value before any callback
		// arrives.
		networkOperator = telephonyManager.getNetworkOperator();
	}

	public static final CellNetworkInfo getInstance(Context context) {
		if (null == instance) {
			instance = new CellNetworkInfo(context);
		}
		return instance;
	}

	public final String getCellId() {
		// A null location, or any type other than CDMA and GSM, falls through to "-1".
		CellLocation location = telephonyManager.getCellLocation();
		if (location instanceof CdmaCellLocation) {
			return String.valueOf(((CdmaCellLocation) location)
					.getBaseStationId());
		} else if (location instanceof GsmCellLocation) {
			return String.valueOf(((GsmCellLocation) location).getCid());
		}
		return "-1";
	}

	public final String getLac() {
		CellLocation location = telephonyManager.getCellLocation();
		if (location instanceof CdmaCellLocation) {
			// On CDMA the network id fills the area-code slot, just as the base station id fills
			// the cell-id slot in getCellId.
			return String.valueOf(((CdmaCellLocation) location).getNetworkId());
		} else if (location instanceof GsmCellLocation) {
			return String.valueOf(((GsmCellLocation) location).getLac());
		}
		return "-1";
	}

	public final String getMcc() {
		try {
			// A null or empty operator, or one of three characters or fewer, yields "460";
			// otherwise the first three characters are returned, e.g. "12345" gives "123".
			if (TextUtils.isEmpty(networkOperator)
					|| networkOperator.length() <= 3) {
				return "460";
			}
			return networkOperator.substring(0, 3);
		} catch (StringIndexOutOfBoundsException e) {
			return "460";
		}
	}

	public final String getSystemId() {
		String result = "";
		// On CDMA the system id is returned; any other location, including null, falls back to
		// getMnc.
		if (telephonyManager.getCellLocation() instanceof CdmaCellLocation) {
			CdmaCellLocation location = (CdmaCellLocation) telephonyManager
					.getCellLocation();
			return String.valueOf(location.getSystemId());
		}
		result = getMnc();
		return result;
	}

	private String getMnc() {
		try {
			String imsi = telephonyManager.getSubscriberId();
			if (TextUtils.isEmpty(imsi)) {
				return "0";
			}
			// Takes the two characters after the first three, e.g. "123456789" gives "45". An id
			// shorter than five characters throws, and the catch returns "0", the same as for an
			// empty or null id.
			return imsi.substring(3, 5);
		} catch (StringIndexOutOfBoundsException e) {
			return "0";
		}
	}

	public final String getNetworkTypeName() {
		// A network type with no case below keeps "UNKNOWN", which differs from the
		// "NETWORK_TYPE_UNKNOWN" returned for TelephonyManager.NETWORK_TYPE_UNKNOWN itself.
		String networkTypeName = "UNKNOWN";
		switch (telephonyManager.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			networkTypeName = "NETWORK_TYPE_UNKNOWN";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			networkTypeName = "NETWORK_TYPE_GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			networkTypeName = "NETWORK_TYPE_EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			networkTypeName = "NETWORK_TYPE_UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			networkTypeName = "NETWORK_TYPE_HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			networkTypeName = "NETWORK_TYPE_HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			networkTypeName = "NETWORK_TYPE_HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			networkTypeName = "NETWORK_TYPE_CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			networkTypeName = "NETWORK_TYPE_EVDO_0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			networkTypeName = "NETWORK_TYPE_EVDO_A";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			networkTypeName = "NETWORK_TYPE_EVDO_B";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			networkTypeName = "NETWORK_TYPE_1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			networkTypeName = "NETWORK_TYPE_LTE";
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			networkTypeName = "NETWORK_TYPE_EHRPD";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			networkTypeName = "NETWORK_TYPE_IDEN";
			break;
		}
		return networkTypeName;
	}

}
