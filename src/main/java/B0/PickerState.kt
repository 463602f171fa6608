package B0

import com.canhub.cropper.CropImageActivity
import z0.ActivityHolder

/** The crop picker's state; pendingUri is the camera output uri the activity stored before launching. */
class PickerState(val owner: ActivityHolder) {
    val pendingUri: Any?
        get() = (owner.activity as CropImageActivity).l
}
