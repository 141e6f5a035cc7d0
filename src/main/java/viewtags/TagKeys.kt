package viewtags

import com.caltefen.fitpix.R

/**
 * View tag keys of the disposables list and of the flag (ids in libcopies_ids.xml).
 */
internal object TagKeys {
    val disposables = R.id.view_disposables_tag
    val flag = R.id.view_flag_tag
}
