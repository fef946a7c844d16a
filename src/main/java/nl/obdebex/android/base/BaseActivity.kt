/*
 * A common AppCompat base that every screen here extends, adding nothing of its own.
 */
package nl.obdebex.android.base

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
