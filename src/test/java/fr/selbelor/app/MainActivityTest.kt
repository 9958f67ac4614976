package fr.selbelor.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opens() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println(a.window.decorView)
    }
}
