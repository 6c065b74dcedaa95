/*
 * Checks cValueInfo's parsing: the text before the first slash splits at a colon into type and
 * value, and a segment with no colon gives invalid with both fields empty.
 */
package com.welvobex.bilimonble

import org.junit.Assert.assertEquals
import org.junit.Test

class cValueInfoTest {
    private fun parsed(text: String) = cValueInfo(text).let { listOf(it.checkValid(), it.valueType, it.value) }

    @Test
    fun parsesTypeAndValueUpToTheFirstSlash() {
        assertEquals(listOf(true, "V1", "3.3"), parsed("V1:3.3/A1:2/"))
        assertEquals(listOf(true, "Millis", "1200"), parsed("Millis:1200"))
        assertEquals(listOf(false, "", ""), parsed("x/V1:3.3"))
        assertEquals(listOf(false, "", ""), parsed("no colon/"))
    }
}
