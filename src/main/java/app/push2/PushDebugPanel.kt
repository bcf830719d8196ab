/*
 * Extension functions on EstatePushManager that build a push debug panel. showTopicList fetches
 * topic status and adds one tappable row per topic to the given layout, filling two caller-owned
 * lists as rows are built and tapped. showInstanceId fetches the messaging token on a new thread
 * and hands it to InstanceIdDisplayCallback. subscribeTopics removes duplicate topic IDs before
 * subscribing.
 */
package app.push2

import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessaging

import app.util2.PushPfUtils
import app.util2.StringUtils

import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.EstatePushManager
import jp.co.weltalin.pushpf.util.PushException

import kotlin.concurrent.thread

/**
 * [EstatePushManager]を参照。
 * トピックリストの表示
 */
fun EstatePushManager.showTopicList(
    view: LinearLayout,
    intentManager: IntentManager,
    deleteList: MutableList<String>,
    deleteAllList: MutableList<String>
) {
    // Rows are only built after fetchTopicStatus calls back, so both lists can still be empty when
    // this function returns.
    val resultCallback: (Map<String, Boolean>?, PushException?) -> Unit = { topicList, e ->
        if (e == null && topicList != null) {
            for (topicId in topicList.entries) {
                val layout = LinearLayout(intentManager)
                layout.orientation = LinearLayout.HORIZONTAL
                view.addView(layout)

                val textView = TextView(intentManager)
                // An entry with key "news" and value true appears as "news:true".
                textView.text = topicId.key + ":" + topicId.value
                textView.setTextColor(
                    ContextCompat.getColor(
                        intentManager,
                        R.color.white
                    )
                )
                layout.addView(textView)

                // The tag carries the topic key so the shared click handler can tell which row was
                // tapped.
                layout.tag = topicId.key
                // タップで削除対象への追加・解除を切り替える
                layout.setOnClickListener { v ->
                    val tag = v.tag as String
                    // The first tap adds the key and turns the row blue, and a second tap removes
                    // it and turns the row black again, so the list never holds the same key twice
                    // from tapping.
                    if (deleteList.contains(tag)) {
                        deleteList.remove(tag)
                        v.setBackgroundColor(ContextCompat.getColor(intentManager, R.color.black))
                    } else {
                        deleteList.add(tag)
                        v.setBackgroundColor(ContextCompat.getColor(intentManager, R.color.blue))
                    }
                }

                // test・all・"topic_"を含むもの以外を全削除対象にする
                if (!StringUtils.isMatch(topicId.key, "test") && !StringUtils.isMatch(
                        topicId.key,
                        "all"
                    ) && !topicId.key.contains("topic_")
                ) {
                    // This list only grows, so calling showTopicList again appends keys that are
                    // already there.
                    deleteAllList.add(topicId.key)
                }
            }
        } else {
            // Reached on any error, and also when there is no error but the map is null.
            val layout = LinearLayout(intentManager)
            layout.orientation = LinearLayout.HORIZONTAL
            view.addView(layout)

            val textView = TextView(intentManager)
            // With no exception this shows "error:null".
            textView.text = "error:" + e?.message
            layout.addView(textView)

        }
    }
    PushPfUtils.fetchTopicStatus(resultCallback)
}

fun EstatePushManager.showInstanceId(instanceIdView: TextView?) {
    // The thread only starts the token request, and the view is updated later by the callback.
    thread {
        FirebaseMessaging.getInstance()
            .token
            .addOnSuccessListener(InstanceIdDisplayCallback(instanceIdView))
    }
}

fun EstatePushManager.subscribeTopics(topicId: List<String>) {
    // Duplicate IDs collapse into one, and their original order is not kept.
    val topicIds = HashSet<String>()
    topicIds.addAll(topicId)
    PushPfUtils.subscribeTopics(topicIds)
}
