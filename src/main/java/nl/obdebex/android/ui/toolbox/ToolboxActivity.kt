package nl.obdebex.android.ui.toolbox

import nl.obdebex.android.base.BaseActivity

/**
 * A plain screen that shows its title.
 */
class ToolboxActivity : BaseActivity()
