/*
 * Reordering these constants changes which branch each source takes, because their ordinals shift.
 */
package app.cropper

/** Where the crop activity takes its picture from; CropSourceHandler picks the branch by ordinal. */
enum class ImageSource {
    CAMERA,
    GALLERY,
}
