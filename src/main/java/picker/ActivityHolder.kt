package picker

import android.app.Activity

/** Holds the activity a picker result is delivered to. */
class ActivityHolder(val activity: Activity)
