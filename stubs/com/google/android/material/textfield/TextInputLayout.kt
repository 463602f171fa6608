// Stand-in for Material's TextInputLayout: a text field layout with its end-icon area.
package com.google.android.material.textfield

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout

class TextInputLayout(context: Context) : LinearLayout(context) {
    /** The end-icon area. */
    val j_2: EndIconLayout = EndIconLayout(context)

    init {
        addView(j_2)
    }

    /** n: the end icon's button. */
    class EndIconLayout(context: Context) : FrameLayout(context) {
        val n: ImageButton = ImageButton(context)

        init {
            addView(n)
        }
    }
}
