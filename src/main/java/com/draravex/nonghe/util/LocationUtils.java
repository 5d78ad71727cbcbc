/*
 * Asks the AMap location client for a fix in high-accuracy mode and reports the result through a
 * caller-supplied listener. The listener is set first and the options are applied before
 * startLocation. When a non-null result arrives, it becomes a getLocation callback JSON string,
 * success with coordinates or fail with an empty payload, and is passed to reSend. The client is
 * then stopped and destroyed, so each call uses its own client.
 */
package com.draravex.nonghe.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.apkfuns.logutils.LogUtils;

public class LocationUtils {
    /**
     * Receives the finished callback JSON string, ready to hand back to the page.
     */
    public interface OnLocationListener {
        void reSend(String msg);
    }

    /**
     * Returns at once. The reply arrives later through onLocationListener, and execution is copied
     * into the callback so the page can match it.
     */
    public static void getLocation(final Context context, final String execution, final OnLocationListener onLocationListener){

        //初始化定位
        AMapLocationClient mlocationClient = new AMapLocationClient(context);
        //初始化定位参数
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //设置定位监听
        mlocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                if (amapLocation != null) {
                    if (amapLocation.getErrorCode() == 0) {
                        //定位成功回调信息，设置相关消息
                        amapLocation.getLocationType();
                        amapLocation.getLatitude();
                        amapLocation.getLongitude();
                        amapLocation.getAccuracy();//获取精度信息

                        LogUtils.tag("main").i("经度：" + amapLocation.getLongitude());
                        LogUtils.tag("main").i("纬度：" + amapLocation.getLatitude());
                        LogUtils.tag("main").i("精度信息：" + amapLocation.getAccuracy());
                        // The float accuracy widens to double here, and the three values end up
                        // under result.res in a success callback.
                        onLocationListener.reSend(JsonUtils.getLocationResult(amapLocation.getLatitude(),
                                amapLocation.getLongitude(),
                                amapLocation.getAccuracy(),
                                execution));
                    } else {
                        //显示错误信息
                        Log.i("main", "location Error, ErrCode:"
                                + amapLocation.getErrorCode() + ", errInfo:"
                                + amapLocation.getErrorInfo());
                        // Besides the toast, the page still gets a fail callback whose res is an
                        // empty object.
                        Toast.makeText(context, "定位失败,请检查是否开启定位权限…", Toast.LENGTH_SHORT).show();
                        onLocationListener.reSend(JsonUtils.getWebViewCallbackJson(JsonUtils.ACTION_GETLOCATION,
                                JsonUtils.CALLBACK_STATUS_FAIL, execution));
                    }
                    // Without this stop, the client keeps reporting every 2 s and reSend fires
                    // repeatedly. A null result does not reach this line, so the client keeps
                    // running. One request, one client: it is released here.
                    mlocationClient.stopLocation();
                    // Called after stopLocation, and this client isn't used again.
                    mlocationClient.onDestroy();
                }
            }
        });
        //设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(2000);
        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        //启动定位
        mlocationClient.startLocation();
    }
}
