/*
 * Robolectric shadow that replaces StaticCallProxy's static notification methods in tests. Each
 * @Implementation method passes a fixed name and its argument to call, which either throws or
 * appends to the shared static list calls. Both calls and nativeMissing are static and nothing
 * here resets them, so a test sets nativeMissing and clears calls itself.
 */
package com.LorsaLin.everydayjigsaw;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Plays the native side: records each notification as "name:argument", or throws while nativeMissing. */
@Implements(StaticCallProxy.class)
public class ShadowStaticCallProxy {
    /**
     * Entries keep call order and the argument goes through string concatenation, so
     * callCameraPermissionGrantedNotification(true) records "cameraPermission:true", an
     * argument-free call records e.g. "pause:", and a null path records "imagePicked:null".
     */
    static final List<String> calls = new ArrayList<>();
    static boolean nativeMissing = false;

    private static void call(String name, Object argument) {
        if (nativeMissing) {
            // UnsatisfiedLinkError is what Java raises when a native method has no linked library;
            // it carries the name as its message, and nothing is recorded.
            throw new UnsatisfiedLinkError(name);
        }
        calls.add(name + ":" + argument);
    }

    @Implementation
    protected static void callBackPressedNotification() {
        call("backPressed", "");
    }

    @Implementation
    protected static void callOnPauseNotification() {
        call("pause", "");
    }

    @Implementation
    protected static void callStartFridayFreePuzzleNotification() {
        call("startFridayFreePuzzle", "");
    }

    @Implementation
    protected static void callPurchasesInfoNotification(String info) {
        call("purchasesInfo", info);
    }

    @Implementation
    protected static void callPurchaseDoneNotification(String info) {
        call("purchaseDone", info);
    }

    @Implementation
    protected static void callConsumeDoneNotification() {
        call("consumeDone", "");
    }

    @Implementation
    protected static void callCameraPermissionGrantedNotification(boolean granted) {
        call("cameraPermission", granted);
    }

    @Implementation
    protected static void callImagePickedNotification(String path) {
        call("imagePicked", path);
    }

    @Implementation
    protected static void callFeedbackSendNotification(String text) {
        call("feedbackSend", text);
    }

    @Implementation
    protected static void callFeedbackCancelNotification(String text) {
        call("feedbackCancel", text);
    }
}
