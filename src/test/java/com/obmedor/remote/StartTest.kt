package com.obmedor.remote

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun unpairedShowsThePairScreen() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Ui.idle()
        assertTrue(Ui.texts().toString(), Ui.shows("Pair with your station"))
    }
}
