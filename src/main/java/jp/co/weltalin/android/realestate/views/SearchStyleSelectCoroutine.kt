/*
 * Loads the stored, encrypted inquiry form data for the current article kind. It turns that data
 * into a map from each key to its set of values, then hands the map and the first-line URL to the
 * activity's inquiry form.
 */
package jp.co.weltalin.android.realestate.views

import app.realestate.core.CrashReporter
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.extensions.launchDefault
import jp.co.weltalin.android.realestate.TopActivity
import app.util2.AnalyticsLogger
import app.util2.AppPrefs
import app.util2.CipherHelper
import java.io.IOException
import java.util.HashMap
import java.util.HashSet

internal suspend fun SearchStyleSelectFragment.openCampaign(
  context: TopActivity,
  spContext: TopActivity,
  activity: TopActivity
) {
  try {
    AnalyticsLogger
        .sendScreenLog(context, PageScreen.SEARCH_STYLE, "select", "inquiry", "0",
            intentManager?.articleKind?.code)

    // 受付フォーム情報を読み込む
    articleKind = EstateCategory.findByKindWord(intentManager?.articleKind?.code)
    // The preference key depends on the article kind resolved just above, so that assignment must
    // come first.
    val inquiryKey = AppPrefs.getInquiryKey(articleKind)
    val inquiryValue =
      CipherHelper.decrypt(AppPrefs.getKeyValue(spContext, inquiryKey))

    // 1行目と「キー,値」の行に分解する
    if (inquiryValue.isNotEmpty()) {
      // The first line is the URL. Any line that splits into exactly two comma-separated parts
      // adds its second part to the set under its first, so duplicate pairs collapse.
      val inquiry = inquiryValue.split("\n")

      val url = inquiry[0]

      val prefectureMap = HashMap<String, HashSet<String>>()

      for (i in inquiry.indices) {
        val shopCodeAndPrefecture = inquiry[i].split(",")
        if (shopCodeAndPrefecture.size == 2) {
          if (prefectureMap.containsKey(shopCodeAndPrefecture[0])) {
            prefectureMap[shopCodeAndPrefecture[0]]?.add(shopCodeAndPrefecture[1])
          } else {
            val set = HashSet<String>()
            set.add(shopCodeAndPrefecture[1])
            prefectureMap.put(shopCodeAndPrefecture[0], set)
          }
        }
      }

      // 受付フォーム処理
      launchDefault {
        activity.showInquiryForm(prefectureMap, url)
      }
    }
  } catch (e: IOException) {
    AnalyticsLogger.logError(SearchStyleSelectFragment::class.java.simpleName,
        e.message, e)
    CrashReporter.recordException(e)
  }
}
