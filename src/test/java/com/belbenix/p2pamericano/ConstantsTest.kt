/*
 * Checks Constants.getFullUrl: null and empty give null, a URL with a scheme passes through
 * unchanged, and a path with a leading slash is joined to BASE_URL without that slash.
 */
package com.belbenix.p2pamericano

import com.belbenix.p2pamericano.util.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ConstantsTest {
    @Test
    fun getFullUrlKeepsAbsoluteAndResolvesRelative() {
        assertNull(Constants.getFullUrl(null))
        assertNull(Constants.getFullUrl(""))
        assertEquals("http://cdn.example/a.png", Constants.getFullUrl("http://cdn.example/a.png"))
        assertEquals(Constants.BASE_URL + "img/logo.png", Constants.getFullUrl("/img/logo.png"))
    }
}
