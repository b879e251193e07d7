/*
 * Reads device identifiers and SIM-ready states for up to two SIM slots once, on the first
 * getInstance call, and caches them. Each value starts from the standard TelephonyManager call and
 * is then overwritten by reflective per-slot calls. The Gemini-named methods are tried first, and
 * the int-argument getDeviceId and getSimState second. Only the first slot's id is exposed.
 */
package ir.selnerio.soalatpnuapp;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public final class DeviceInfo {
	static private DeviceInfo instance;
	
	private String deviceId;
	private String deviceId2;
	private boolean simReady1;
	private boolean simReady2;

	private DeviceInfo() {
	}
	
	static public DeviceInfo getInstance(Context context) {
	    // The context is used only on the first call; later calls return the cached instance
	    // whatever context they pass.
	    if (instance == null) {
	        instance = new DeviceInfo();
	        TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	        instance.deviceId = tMgr.getDeviceId();
	        instance.deviceId2 = null;
	        // A reflective call that returns null sets the slot to null even if the plain call
	        // gave an id. If slot 0 succeeds but slot 1 throws, the fallback runs for both slots.
	        try {
				instance.deviceId = getDeviceIdReflective(context,"getDeviceIdGemini", 0);
				instance.deviceId2 = getDeviceIdReflective(context,"getDeviceIdGemini", 1);
			} catch (ReflectionException e1) {
				e1.printStackTrace();
				try {
					instance.deviceId = getDeviceIdReflective(context,"getDeviceId", 0);
					instance.deviceId2 = getDeviceIdReflective(context,"getDeviceId", 1);
				} catch (ReflectionException e) {
					e.printStackTrace();
				}
			}

	        instance.simReady1 = tMgr.getSimState() == TelephonyManager.SIM_STATE_READY;
	        instance.simReady2 = false;

	        try {
		        instance.simReady1 = isSimReadyReflective(context,"getSimStateGemini", 0);
		        instance.simReady2 = isSimReadyReflective(context, "getSimStateGemini", 1);
	        } catch (ReflectionException e) {
	        	e.printStackTrace();
				try {
					instance.simReady1 = isSimReadyReflective(context,"getSimState", 0);
					instance.simReady2 = isSimReadyReflective(context, "getSimState", 1);
				} catch (ReflectionException e1) {
					e1.printStackTrace();
				}
	        }

	    }
	    return instance;
	};

	/**
	 * Looks the method up by name, with one int parameter, on the manager's runtime class. Any
	 * failure, from a missing method to an exception thrown inside it, becomes a
	 * ReflectionException carrying the method name.
	 */
	private static String getDeviceIdReflective(Context context, String methodName, int simcardId) throws ReflectionException {
		TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class<?> telephonyClass = Class.forName(tMgr.getClass().getName());
			Method telephonyMethod = telephonyClass.getMethod(methodName, int.class);
			Object telephonyobject = telephonyMethod.invoke(tMgr, simcardId);
			if (telephonyobject != null) {
				return telephonyobject.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ReflectionException(methodName);
		}
		return null;
	}
	
	private static boolean isSimReadyReflective(Context context,String methodName,int simcardId) throws ReflectionException{
		TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class<?> telephonyClass = Class.forName(tMgr.getClass().getName());
			Method telephonyMethod = telephonyClass.getMethod(methodName, int.class);
			Object telephonyobject = telephonyMethod.invoke(tMgr, simcardId);
			if (telephonyobject != null) {
				// The reply is parsed as a number, so a non-numeric reply also ends in
				// ReflectionException rather than false.
				if (Integer.parseInt(telephonyobject.toString()) == TelephonyManager.SIM_STATE_READY){
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ReflectionException(methodName);
		}
		return false;
	}

	
	public String getDeviceId() {
		return deviceId;
	}
	
	/**
	 * Used only to switch from one reflective method name to the fallback name.
	 */
	private static class ReflectionException extends Exception {
		public ReflectionException(String message) {
			super(message);
		}
	}
}
