/*
 * An EditText that opts out of autofill on API 26+ in every constructor and, when the back key is
 * released, first tries to close the soft keyboard before back is handled further.
 */
package jp.co.weltalin.android.realestate.views.widget

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText

class EditTextWithOnKeyEventView : AppCompatEditText {

    constructor(context: Context) : super(context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO
        }
    }

    lateinit var activity: Activity

    /**
     * Runs before the input method sees the key. On back release, if hideSoftInputFromWindow
     * reports that the keyboard was hidden, returning false lets the event continue through normal
     * dispatch; otherwise the event goes to onKeyDown. Every other key, and the back press-down,
     * is sent through dispatchKeyEvent.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) {
                val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val result = inputManager.hideSoftInputFromWindow(
                        this.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)

                // hidden.
                if (result) {
                    return false
                }
                return super.onKeyDown(keyCode, event)
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
