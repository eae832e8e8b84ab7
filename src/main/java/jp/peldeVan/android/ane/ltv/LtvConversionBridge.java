/*
 * Exposes LTV conversion sending to the runtime through three FREFunction classes that share
 * static managers. initManagers creates the ad manager and the LTV manager on first use and reuses
 * them after that. The expected order is zero or more AddParamFunction calls, then one send; every
 * send ends with clearParam, so the parameters that were added apply only to the next send. In
 * every function, an exception is printed and swallowed, and null is returned.
 */
package jp.peldeVan.android.ane.ltv;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.peldeVan.android.AdManager;
import jp.peldeVan.android.LtvManager;
import jp.peldeVan.android.ane.PeldeVanContext;

public final class LtvConversionBridge {
	public static LtvManager ltvManager;

	// The AdManager is shared with the other bridge in this package
	private static void initManagers(FREContext context) {
		if (AdManagerHolder.adManager == null){
			AdManagerHolder.adManager = new AdManager(((PeldeVanContext)context).getActivity());			
		}
		if (ltvManager == null){
			ltvManager = new LtvManager(AdManagerHolder.adManager);
		}
	}
	
	private static void clearManagers() {
		AdManagerHolder.adManager = null;
		ltvManager = null;
	}
	
	/**
	 * A null uid selects the single-argument overload; otherwise the uid is passed along as well.
	 * For example, after addParam("k","v"), sendConversion(ctx, 3, null) calls
	 * sendLtvConversion(3) and then clears the parameters.
	 */
	private static void sendConversion(FREContext context, int pointFlg, String uid) {
		initManagers(context);
		if (uid==null){
			ltvManager.sendLtvConversion(pointFlg);
		}
		else{
			ltvManager.sendLtvConversion(pointFlg, uid);
		}
		ltvManager.clearParam();
	}

	public final class AddParamFunction implements FREFunction {
		public final FREObject call(FREContext context, FREObject[] args) {
			try {
				LtvConversionBridge.initManagers(context);
				// Both arguments are read as strings; a missing index or a value of the wrong type
				// throws, and the exception is caught below.
				String key = args[0].getAsString();
				String value = args[1].getAsString();
				ltvManager.addParam(key, value);			
				}
			catch (Exception e){
				e.printStackTrace();
				if(e.getCause()!=null)
					e.getCause().printStackTrace();
				}
			return null;
		}		
	}

	public final class SendConversionFunction implements FREFunction {
		public final FREObject call(FREContext context, FREObject[] args) {
			try {
				int pointFlg = args[0].getAsInt();
				sendConversion(context, pointFlg, null);
			}
			catch (Exception e){
				e.printStackTrace();
				if(e.getCause()!=null)
					e.getCause().printStackTrace();
				}
			return null;
		}		
	}	
	
	public final class SendConversionWithParamFunction implements FREFunction {
		public final FREObject call(FREContext context, FREObject[] args) {
			try {
				int pointFlg = args[0].getAsInt();
				String uid = args[1].getAsString();
				sendConversion(context, pointFlg, uid);
				}
			catch (Exception e){
				e.printStackTrace();
				if(e.getCause()!=null)
					e.getCause().printStackTrace();
				}
			return null;
		}		
	}	
	
}
