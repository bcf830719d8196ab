/*
 * Shows the elementary and junior high school names for a school district, each in its own row.
 * bindSchoolDistrict hides both rows and the frame, then shows the frame and each row whose name
 * is non-null. A null object or two null names leave the frame hidden. The rows are found by
 * initViews during construction.
 */
package jp.co.weltalin.android.realestate.views

import aireport.SchoolDistrictContextValueObject
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.weltalin.android.realestate.R

class AIReportSchoolDistrictModuleView : FrameLayout {

    constructor (context: Context) : super(context) {
        initViews()
    }

    constructor (context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor (context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initViews()
    }

    /**
     * These row containers are the parts toggled on and off; the name text views sit inside them.
     */
    private lateinit var juniorHighSchoolView: LinearLayout
    private lateinit var elementarySchoolView: LinearLayout
    private lateinit var juniorNameText: TextView
    private lateinit var elementaryNameText: TextView

    private fun initViews() {
        inflate(context, R.layout.ai_report_school_district_module_view, this).apply {
            juniorHighSchoolView = findViewById(R.id.school_district_juniorhigh_view)
            elementarySchoolView = findViewById(R.id.school_district_elementary_view)

            juniorNameText = findViewById(R.id.school_district_name_juniorhigh_school_text)
            elementaryNameText = findViewById(R.id.school_district_name_elementary_text)
        }
    }

    fun bindSchoolDistrict(m: SchoolDistrictContextValueObject?) {

        // Reset first so a name from an earlier call does not stay visible when the new data lacks
        // it.
        elementarySchoolView.visibility = GONE
        juniorHighSchoolView.visibility = GONE
        visibility = GONE

        // Only null hides a row, so an empty name still shows the row with blank text.
        m?.elementarySchoolName?.let {
            visibility = VISIBLE
            elementarySchoolView.visibility = VISIBLE
            elementaryNameText.text = it
        }
        m?.juniorHighSchoolName?.let {
            visibility = VISIBLE
            juniorHighSchoolView.visibility = VISIBLE
            juniorNameText.text = it
        }
    }
}
