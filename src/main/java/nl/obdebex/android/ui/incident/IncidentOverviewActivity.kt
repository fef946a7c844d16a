package nl.obdebex.android.ui.incident

import nl.obdebex.android.base.BaseActivity

/**
 * A plain screen that shows its title.
 */
class IncidentOverviewActivity : BaseActivity()
