package nl.obdebex.android.ui.inspection.public_

import nl.obdebex.android.base.BaseActivity

/**
 * A plain screen that shows its title.
 */
class PublicInspectionsActivity : BaseActivity()
