// Stand-in for the views that the Kotlin Android Extensions compiler plugin, which does not run under
// Maven, makes for layout activity_main: each looks its view up by id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.viewpagerindicator.CirclePageIndicator
import nl.obdebex.android.wl.enterprise.R

/**
 * Each read calls findViewById again, where the plugin's accessors cache the view per activity.
 */
val Activity.bottomSheet: LinearLayout get() = findViewById(R.id.bottomSheet)
val Activity.viewPager: ViewPager get() = findViewById(R.id.viewPager)
val Activity.indicator: CirclePageIndicator get() = findViewById(R.id.indicator)
val Activity.welcomeText: TextView get() = findViewById(R.id.welcomeText)
val Activity.noContentText: TextView get() = findViewById(R.id.noContentText)
val Activity.noContentImage: ImageView get() = findViewById(R.id.noContentImage)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
