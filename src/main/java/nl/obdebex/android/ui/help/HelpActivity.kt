package nl.obdebex.android.ui.help

import nl.obdebex.android.base.BaseActivity

/**
 * A plain screen that shows its title.
 */
class HelpActivity : BaseActivity()
