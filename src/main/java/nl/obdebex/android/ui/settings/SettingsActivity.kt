package nl.obdebex.android.ui.settings

import nl.obdebex.android.base.BaseActivity

/**
 * A plain screen that shows its title.
 */
class SettingsActivity : BaseActivity()
