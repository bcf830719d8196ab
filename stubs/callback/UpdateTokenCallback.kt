// Stand-in for the push platform SDK's result callback (callback.UpdateTokenCallback, from the
// maker's push SDK that no registry serves). It reports null on success, else the failure.
package callback

import jp.co.weltalin.pushpf.util.PushException

fun interface UpdateTokenCallback {
    fun onComplete(e: PushException?)
}
