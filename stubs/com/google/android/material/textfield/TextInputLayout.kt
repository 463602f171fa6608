// Stand-in for Material's TextInputLayout: a text field layout with its end-icon area.
package com.google.android.material.textfield

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout

class TextInputLayout(context: Context) : LinearLayout(context) {
    /** The end-icon area. */
    val endLayout: EndCompoundLayout = EndCompoundLayout(context)

    init {
        addView(endLayout)
    }

    /** endIconView: the end icon's button. */
    class EndCompoundLayout(context: Context) : FrameLayout(context) {
        /**
         * A plain ImageButton here, where Material uses its CheckableImageButton.
         */
        val endIconView: ImageButton = ImageButton(context)

        init {
            addView(endIconView)
        }
    }
}
