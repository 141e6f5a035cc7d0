/*
 * Declares an empty lifecycle ViewModel with no state or methods.
 */
package app.beauty

import androidx.lifecycle.ViewModel

class EditorViewModel : ViewModel()
