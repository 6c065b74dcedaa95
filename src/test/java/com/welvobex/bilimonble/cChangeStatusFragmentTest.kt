/*
 * Checks under Robolectric that cChangeStatusFragment, added to a bare activity's content view,
 * has a root view with id ll_changestatus that the activity can find.
 */
package com.welvobex.bilimonble

import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class cChangeStatusFragmentTest {
    @Test
    fun showsItsLayout() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = cChangeStatusFragment()
        // commitNow runs the transaction at once, so requireView works on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        assertEquals(R.id.ll_changestatus, fragment.requireView().id)
        assertEquals(fragment.requireView(), activity.findViewById(R.id.ll_changestatus))
    }
}
