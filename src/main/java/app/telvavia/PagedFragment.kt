/*
 * Abstract base for top child fragments that also receive ViewPager page-change callbacks.
 */
package app.telvavia

import androidx.viewpager.widget.ViewPager
import jp.co.weltalin.android.realestate.views.TopChildFragment

abstract class PagedFragment : TopChildFragment(), ViewPager.OnPageChangeListener
