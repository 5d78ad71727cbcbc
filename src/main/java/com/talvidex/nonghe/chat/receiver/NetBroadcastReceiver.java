/*
 * Turns connectivity broadcasts into a connected or disconnected report with a coarse network
 * label. onReceive asks the ConnectivityManager about the mobile and wifi networks and calls the
 * one NetContentListener. It fetches a label from getAPNType only when one of the two is
 * connected. getAPNType classifies the active network as "WIFI", "4G", "3G" or "2G", or returns an
 * empty string for other types. The listener has to be set before a broadcast arrives.
 */
package com.talvidex.nonghe.chat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetBroadcastReceiver extends BroadcastReceiver {

	private NetContentListener netContentListener;

	@Override
	public void onReceive(Context context, Intent intent) {

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// mobile data network
		NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// wifi
		NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A device with no mobile network entry gets no report at all. Otherwise the listener gets
		// false with an empty label when neither network is connected, and true with getAPNType's
		// label when either one is.
		if(mobNetInfo != null){
			if(!mobNetInfo.isConnected() && !wifiNetInfo.isConnected()){
				netContentListener.netContent(false,"");
			}else{
				String NetType = getAPNType(context);
				netContentListener.netContent(true,NetType);
			}
		}
	}

	/**
	 * @Description 返回当前网络类型
	 * @param context
	 * @return String
	 */
	public String getAPNType(Context context) {
		String netType = "";  
        ConnectivityManager connMgr = (ConnectivityManager) context  
                .getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();  
        // The active network's type decides the label; a type that is neither wifi nor mobile
        // leaves netType empty.
        int nType = networkInfo.getType();  
        if (nType == ConnectivityManager.TYPE_WIFI) {  
        	netType = "WIFI";  
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            int nSubType = networkInfo.getSubtype();  
            TelephonyManager mTelephony = (TelephonyManager) context  
                    .getSystemService(Context.TELEPHONY_SERVICE);  
            // LTE counts as 4G only when not roaming. Because && binds before ||, the roaming
            // tests in the 3G and 2G branches apply only to EVDO_0 and CDMA.
            if (nSubType == TelephonyManager.NETWORK_TYPE_LTE 
                    && !mTelephony.isNetworkRoaming()) {
            	netType = "4G";  
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS  
                    || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA   
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0   
                    && !mTelephony.isNetworkRoaming()) {  
            	netType = "3G";  
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_GPRS   
                    || nSubType == TelephonyManager.NETWORK_TYPE_EDGE   
                    || nSubType == TelephonyManager.NETWORK_TYPE_CDMA    
                    && !mTelephony.isNetworkRoaming()) {  
            	netType = "2G";  
            } else {    
            	netType = "2G";  
            }  
        } 
        return netType;
	}

	public void setNetContentListener(NetContentListener netContentListener){
		this.netContentListener = netContentListener;
	}

	public interface NetContentListener{
		void netContent(boolean network_state, String Net_type);
	}
}
