/*
 * Registers the device with Amazon Device Messaging for a Unity game. The ADM class is probed by
 * name first, so devices without it get regID "FAILED" instead of an exception. The shared adm
 * instance is created lazily by whichever method needs it first. When an ID already exists,
 * Register reports SUCCESS to the named Unity game object.
 */
package com.valvirio.hoshinodq.amazon;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.unity3d.player.UnityPlayer;

public class KindleMobilePushApp {
    static ADM adm=null;
    static String regID = "";
    public static String RegisterGameObjectName = "";
    
    /**
     * ADMメッセージを受信させるためServiceを起動させる(Kindle Fireデバイス向け)
     * @param _activity
     */
    public static void DoMakeService(Activity _activity){
        try{
            // Errors raised while starting the service are logged and not rethrown.
            _activity.startService(new Intent(_activity,ADMMessageHandler.class));
        }catch(Error e) {
            Log.i("■Fail to Make Service", "■ Fail to Make Service on DoMakeService(). Class : ADMMessageHandler");
        }
    }
    
    /**
     * 初回起動時、「com.amazon.device.messaging.ADM」が存在するかどうか確認（Kindle Fireデバイス向け）
     * @param _activity
     * @param _objectName
     */
    public static void DoRegister(Activity _activity, String _objectName){
        try {
            //KindleFireでなければこのあたりでClassNotFoundExceptionが発生する。
           Log.i("■tryADM", "■StartDoRegister");
           // Throws ClassNotFoundException when the ADM library is absent, which skips both the
           // service start and the registration below.
           Class.forName("com.amazon.device.messaging.ADM");

           //ADMメッセージを受信させるためのServiceを起動させる
           DoMakeService(_activity);

         //端末がKindleFireだった場合、regIDを取得してUnityに返す。
           Register(_activity,_objectName);

       } catch(ClassNotFoundException e) {
           Log.i("■NoneADM", "■System Can not Find Amazon Device Messaging");
           regID = "FAILED";
       }
   }
    
    public static String GetRegisteredID(Activity _activity) {
        if(adm == null) {
            adm = new ADM(_activity);
        }
        // Reads the ID from ADM on every call and caches it in regID, unlike GetSetRegID, which
        // returns the cached value only.
        regID = adm.getRegistrationId();
        return regID;
    }
    
    public static String GetSetRegID() {
        return regID;
    }
    
    public static boolean IsSupportADM(Activity _activity) {
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            if(adm == null) {
                adm = new ADM(_activity);
            }
            return adm.isSupported();
          
        } catch(ClassNotFoundException e) {
            Log.i("■NoneADM", "■System Can not Find Amazon Device Messaging");
            regID = "FAILED";
            return false;
         }
    }    
    
    /**
     * 端末登録。当端末からのpush通知を受け取るためにはregIDが必要（Kindle Fireデバイス向け）
     * @param _activity
     * @param _objectName
     */
    private static void Register(Activity _activity, String _objectName){
        RegisterGameObjectName = _objectName;
        // regID is cleared first, so after this call it is empty if registration had to be
        // started, the existing ID, or "FAILED".
        regID = "";
        if(adm == null) {
            adm = new ADM(_activity);
        }
       if (adm.isSupported()) {
               regID = adm.getRegistrationId();

               // With no ID yet, registration is started; otherwise AmazonHandler_Register on the
               // Unity object receives SUCCESS at once.
               if (regID == null) {
                       Log.i("■StartRegister", "■StartRegister");
                       adm.startRegister();
               } else {
                       Log.i("■getRegistrationId failed", "■getRegistrationId failed: may already " + "have Registration ID for This Device:" + regID);   

                       UnityPlayer.UnitySendMessage(RegisterGameObjectName, "AmazonHandler_Register", "SUCCESS");
               }
       } else {
               Log.i("■adm is not supported", "■adm is not supported");
               regID = "FAILED";
       }
   }
    
    /**
     * Admライブラリの解除。Admライブラリが所持しているregIDも一緒に破棄される。(Kindle Fireデバイス向け)
     * @param _activity
     * @param _objectName
     */
   public static void UnregisterDevice(Activity _activity, String _objectName){
        // The game object name is stored the same way as in Register before unregistration starts.
        RegisterGameObjectName = _objectName;
       if(adm == null) {
           adm = new ADM(_activity);
       }
          adm.startUnregister();  
   }
     
     
}
