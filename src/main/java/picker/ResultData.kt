package picker

import android.content.Intent

/** An activity's result code (-1 = RESULT_OK) and data. */
class ResultData(val resultCode: Int, val data: Intent?)
