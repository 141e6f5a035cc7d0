package app.beauty

import androidx.lifecycle.ViewModel

/**
 * The body tool's own view model; the dialog keeps its state in its fields and shares results
 * through the editor's view model.
 */
class BeautyViewModel : ViewModel()
