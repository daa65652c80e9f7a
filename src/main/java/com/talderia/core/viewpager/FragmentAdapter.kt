/*
 * Serves fragments from the given list by position, so the list's order is the page order.
 */
package com.talderia.core.viewpager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** Pages of fragments, with optional tab titles in the same order. */
class FragmentAdapter(
    fm: FragmentManager,
    private val fragments: List<Fragment>,
    private val titles: List<String>?
) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    /**
     * Pages with no titles list, or beyond the end of that list, have no title.
     */
    override fun getPageTitle(position: Int): CharSequence? = titles?.getOrNull(position)
}
