/*
 * Declares the native methods that Java code calls to report events to native code; BillingManager
 * catches UnsatisfiedLinkError around its purchase and consume calls.
 */
package com.LorsaLin.everydayjigsaw;

public class StaticCallProxy {

    public static native void callBackPressedNotification();
    
    public static native void callOnPauseNotification();

    public static native void callStartFridayFreePuzzleNotification();

    /**
     * Receives the product string from getProductsInfo, made of 'id##title##description##cost&&'
     * records, or an empty string on failure.
     */
    public static native void callPurchasesInfoNotification (String jsonPurchaseInfo);

    public static native void callPurchaseDoneNotification (String PurchaseInfo);

    public static native void callConsumeDoneNotification ();

    public static native void callCameraPermissionGrantedNotification (boolean bResult);

    public static native void callImagePickedNotification (String imagePath);

    public static native void callFeedbackSendNotification (String feedbackMessage);

    public static native void callFeedbackCancelNotification (String feedbackMessage);

}
