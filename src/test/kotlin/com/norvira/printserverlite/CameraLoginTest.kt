/*
 * Drives the camera QR login screen with two registered cameras. A real QR image is rendered into
 * a preview frame and fed to whichever Camera the scanner library opened until the outlet dialog
 * appears; picking an outlet must save it, set Config and start MainActivity. Switching cameras
 * and a denied camera permission are covered as well. The helpers find the library's TextureView
 * by walking the view tree and reach its Camera through private fields by reflection.
 */
package com.norvira.printserverlite

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Robolectric's camera shadow stands in for the device. The test plays the display (it hands the
 * library's TextureView a surface) and the sensor (it feeds an NV21 preview frame of a real QR
 * image); the library decodes the frame and calls the app back.
 */
@RunWith(RobolectricTestRunner::class)
class CameraLoginTest : AppTestBase() {

    @Before
    fun cameras() {
        // The id doubles as facing (0 back, 1 front) with orientation 0, so the back and front
        // cameras are ids 0 and 1.
        for (id in 0..1) ShadowCamera.addCameraInfo(id, Camera.CameraInfo().apply { facing = id; orientation = 0 })
    }

    /**
     * Depth-first search returning the first TextureView at or under view, or null if there is
     * none.
     */
    private fun textureView(view: View): TextureView? = when (view) {
        is TextureView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textureView(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Walks up the superclass chain because declaredFields lists only the fields of that exact
     * class; returns null if no class in the chain declares name.
     */
    private fun field(target: Any, name: String): Any? {
        var type: Class<*>? = target.javaClass
        while (type != null) {
            type.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(target) }
            type = type.superclass
        }
        return null
    }

    /** Gives the preview its surface, then returns the camera the library opened once it previews. */
    private fun previewingCamera(scanner: BarcodeView): Camera {
        val texture = textureView(scanner)!!
        val surfaceTexture = SurfaceTexture(0)
        texture.setSurfaceTexture(surfaceTexture)
        // The listener is called by hand with the same surface and the view's size, so the library
        // can start its preview on it.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surfaceTexture, texture.width, texture.height)
        idleUntil { scanner.isPreviewActive }
        // cameraManager and camera are private names inside the library; if either is missing,
        // field returns null and the !! fails the test.
        val manager = field(scanner.cameraInstance, "cameraManager")!!
        var camera: Camera? = null
        // Polls until the reflected camera exists and its shadow reports previewing.
        idleUntil { camera = field(manager, "camera") as Camera?; camera?.let { shadowOf(it).isPreviewing } == true }
        return camera!!
    }

    /** An NV21 frame of the camera's preview size showing [text] as a QR code in its middle. */
    private fun qrFrame(camera: Camera, text: String): ByteArray {
        // The frame must match the preview size the library chose, or it would not be read as that
        // size.
        val size = camera.parameters.previewSize
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160)
        // NV21 holds a full-size luma plane followed by a half-size interleaved chroma plane, so
        // width*height*3/2 bytes, e.g. 640x480 → 460800. Starting every byte at 128 leaves the
        // chroma neutral.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        // Centring offsets, e.g. a 640-wide preview with the 160-wide code gives left 240.
        val left = (size.width - code.width) / 2
        val top = (size.height - code.height) / 2
        for (y in 0 until size.height) for (x in 0 until size.width) {
            // The range checks run first, so code[...] is only read inside the code's bounds;
            // pixels outside it are white.
            val black = x - left in 0 until code.width && y - top in 0 until code.height && code[x - left, y - top]
            // Only the luma plane is written: 0 is black and 255 is white.
            frame[y * size.width + x] = if (black) 0 else 255.toByte()
        }
        return frame
    }

    @Test
    fun aStaffQrCodeSeenByTheCameraLogsIn() {
        // Granted before launch, so the scan screen can open a camera without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val methods = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        methods.findViewById<View>(R.id.cardCameraQrScan).performClick()
        val screen = launch(shadowOf(methods).nextStartedActivity)
        val scanner = screen.findViewById<DecoratedBarcodeView>(R.id.barcodeView).barcodeView
        // The scan screen opens camera 1 first.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())

        val camera = previewingCamera(scanner)
        val frame = qrFrame(camera, "STAFF-QR-0001")
        // The decoder asks for one frame at a time; show it the code until a dialog answers.
        idleUntil {
            val answered = ShadowDialog.getLatestDialog()?.isShowing == true
            if (!answered) shadowOf(camera).invokePreviewCallback(frame)
            answered
        }
        val list = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        assertEquals("S002", list.adapter.getItem(1))
        // performItemClick takes the row view, position and id, as a real tap would pass them.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1))
        // The screen finishes only after the outlet is handled, so the checks below wait for that.
        idleUntil { screen.isFinishing }
        assertEquals("S002", AppPrefs.getOutlet(app))
        assertEquals("S002", Config.currentOutlet)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun switchCameraMovesBetweenCamerasOneAndZero() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val screen = launch(Intent(app, CameraQrScanActivity::class.java))
        val scanner = screen.findViewById<DecoratedBarcodeView>(R.id.barcodeView).barcodeView
        // Each press moves to the other camera, from 1 to 0 and then back to 1; both the requested
        // id and the id actually opened must match.
        for (expected in listOf(0, 1)) {
            screen.findViewById<Button>(R.id.buttonSwitchCamera).performClick()
            idleUntil { scanner.cameraSettings.requestedCameraId == expected && ShadowCamera.getLastOpenedCameraId() == expected }
        }
    }

    @Test
    fun withoutCameraPermissionTheScreenClosesWithItsToast() {
        val screen = launch(Intent(app, CameraQrScanActivity::class.java))
        // At launch the screen requests the camera permission and nothing else.
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
        // The denial is delivered directly, as the system would after the request; the screen must
        // close and show its toast.
        screen.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(screen.isFinishing)
        assertEquals("Camera permission is required to scan QR codes", ShadowToast.getTextOfLatestToast())
    }
}
