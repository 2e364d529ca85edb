package com.LorsaLin.everydayjigsaw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

public class ImagePickTest extends AppTestBase {
    /**
     * Single-entry result arrays answer a request for a single permission.
     */
    private static final int[] GRANTED = { PackageManager.PERMISSION_GRANTED };
    private static final int[] DENIED = { PackageManager.PERMISSION_DENIED };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Passes the folder path plus a slash as the prefix; without the permission, PickImage makes a
     * request, which is returned for the test to answer.
     */
    private ShadowActivity.PermissionsRequest pickWithoutPermission(MyActivity activity) {
        MyActivity.PickImage(folder.getRoot() + "/");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.READ_MEDIA_IMAGES }, request.requestedPermissions);
        return request;
    }

    @Test
    public void aPickedImageIsCopiedToTheTempFileOnceTheMediaPermissionIsGranted() throws Exception {
        MyActivity activity = launch().get();
        ShadowActivity.PermissionsRequest request = pickWithoutPermission(activity);
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, GRANTED);

        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The copy must reproduce exactly these bytes.
        byte[] image = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3 };
        File picked = folder.newFile("picked.png");
        Files.write(picked.toPath(), image);
        // The result comes back as a file Uri; the copy is waited for by polling instead of being
        // checked straight away.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        awaitNativeCalls(1);

        // The copy goes to the prefix followed by "temp".
        String copy = folder.getRoot() + "/temp";
        assertEquals("[imagePicked:" + copy + "]", nativeCalls.toString());
        assertArrayEquals(image, Files.readAllBytes(new File(copy).toPath()));

        // A content stream may report fewer available bytes than the image holds.
        Uri content = Uri.parse("content://media/external/images/media/7");
        shadowOf(context.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(image) {
            @Override
            public synchronized int available() {
                // The stream holds 8 bytes but reports only 1 available, so the copy has to read
                // to the end of the stream to write all 8.
                return 1;
            }
        });
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(content));
        // Waits for the second imagePicked call, since the list already holds the first.
        awaitNativeCalls(2);
        assertArrayEquals(image, Files.readAllBytes(new File(copy).toPath()));
    }

    /**
     * Polls up to 250 times, 20 ms apart, for about 5 seconds, idling the main looper each time so
     * work posted there runs; on timeout it returns without error and the assertion that follows
     * fails.
     */
    private void awaitNativeCalls(int count) throws InterruptedException {
        for (int wait = 0; wait < 250 && nativeCalls.size() < count; wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aCancelledPickSendsCancel() {
        MyActivity activity = launch().get();
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MyActivity.PickImage(folder.getRoot() + "/");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;

        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // An OK result carrying no data Uri is also reported as cancel.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());

        assertEquals("[imagePicked:cancel, imagePicked:cancel]", nativeCalls.toString());
    }

    @Test
    public void aDeniedOrEmptyPermissionAnswerSendsNothingPicked() {
        MyActivity activity = launch().get();
        ShadowActivity.PermissionsRequest request = pickWithoutPermission(activity);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);

        // Both answers send imagePicked with an empty payload.
        assertEquals("[imagePicked:, imagePicked:]", nativeCalls.toString());
    }

    @Test
    public void withoutAPickerNothingPickedIsSent() {
        MyActivity activity = launch().get();
        ShadowActivity.PermissionsRequest request = pickWithoutPermission(activity);
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // checkActivities(true) makes starting an activity with no handler throw, which here means
        // there is no picker.
        shadowOf((Application) context).checkActivities(true);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, GRANTED);
        // A second pick, with the permission now held, reaches the same missing picker and again
        // sends an empty result.
        MyActivity.PickImage(folder.getRoot() + "/");

        assertEquals("[imagePicked:, imagePicked:]", nativeCalls.toString());
    }

    @Test
    public void cameraAvailabilityPermissionAndItsAnswers() {
        MyActivity activity = launch().get();
        PackageManager packageManager = context.getPackageManager();
        // Availability follows the FEATURE_CAMERA_ANY system feature.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        assertFalse(MyActivity.isCameraAvailable());
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        assertTrue(MyActivity.isCameraAvailable());
        assertFalse(MyActivity.isCameraPermissionGranted());
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(MyActivity.isCameraPermissionGranted());

        MyActivity.requestCameraPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, request.requestedPermissions);
        // Each answer is passed on: granted gives true, and denied or empty gives false.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);

        assertEquals("[cameraPermission:true, cameraPermission:false, cameraPermission:false]", nativeCalls.toString());
    }
}
