/*
 * Tracks the WebView's pending permission prompts and works out which Android permissions they
 * still need. A geolocation prompt needs fine location, and audio or video capture needs the
 * microphone or camera; permissions already granted are dropped. requestPermissions marks a
 * request as in progress and asks through the activity under REQUEST_CODE, and the result is later
 * matched by that code.
 */
package web

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest

/**
 * The WebView's pending permission state: a geolocation prompt (callback and origin) and a resource request
 * with the resources granted so far. pendingPermissions are the Android permissions these still need.
 */
class WebPermissionClient(val activity: Activity) {
    /**
     * Set by requestPermissions and left true until a result handler clears it.
     */
    var requestInProgress = false
    var geolocationCallback: GeolocationPermissions.Callback? = null
    var geolocationOrigin: String? = null
    var grantedResources: java.util.ArrayList<String>? = null
    var permissionRequest: PermissionRequest? = null

    val pendingPermissions: List<String>
        get() {
            val wanted = ArrayList<String>()
            if (geolocationCallback != null) {
                wanted.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            // Resources other than audio and video capture, such as the protected media id, need
            // no Android permission and add nothing.
            for (resource in permissionRequest?.resources.orEmpty()) {
                when (resource) {
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> wanted.add(Manifest.permission.RECORD_AUDIO)
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> wanted.add(Manifest.permission.CAMERA)
                }
            }
            // A geolocation prompt plus a video capture request, with CAMERA already granted,
            // yields only ACCESS_FINE_LOCATION. An empty list means nothing is left to ask for.
            return wanted.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        }

    fun requestPermissions(permissions: List<String>) {
        // The flag is set before asking because the answer arrives later, in the activity's
        // onRequestPermissionsResult.
        requestInProgress = true
        activity.requestPermissions(permissions.toTypedArray(), REQUEST_CODE)
    }

    companion object {
        /**
         * Results are matched by this code, so it must differ from the other request codes the
         * activity uses.
         */
        const val REQUEST_CODE = 5
    }
}
