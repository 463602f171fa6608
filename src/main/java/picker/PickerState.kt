/*
 * Gives access to the camera output uri that the crop activity stored.
 */
package picker

import android.net.Uri
import com.canhub.cropper.CropImageActivity

/** The crop picker's state; pendingUri is the camera output uri the activity stored before launching. */
class PickerState(val owner: ActivityHolder) {
    /**
     * The held activity is cast on every read, so any activity other than CropImageActivity throws
     * ClassCastException.
     */
    val pendingUri: Uri?
        get() = (owner.activity as CropImageActivity).cameraImageUri
}
