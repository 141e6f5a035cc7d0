/*
 * Wraps a lambda as an Observer whose equality and hash come from the wrapped function. Any
 * Observer that is also a FunctionAdapter with the same delegate therefore compares equal to it.
 */
package app.photoeditor

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver(private val function: (Any) -> Unit) : Observer<Any>,
    FunctionAdapter {
  override fun onChanged(t: Any) {
    function.invoke(t)
  }

  override fun getFunctionDelegate(): Function<*> {
    return function
  }

  override fun equals(other: Any?): Boolean {
    return other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate
  }

  override fun hashCode(): Int {
    return functionDelegate.hashCode()
  }

}
