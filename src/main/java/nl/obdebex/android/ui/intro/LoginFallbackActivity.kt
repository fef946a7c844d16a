package nl.obdebex.android.ui.intro

import nl.obdebex.android.base.BaseActivity

/**
 * A plain screen that shows its title.
 */
class LoginFallbackActivity : BaseActivity()
