// Stand-in for androidx.viewbinding.ViewBinding, which no registry here serves: a generated
// binding hands out the root view of the layout it bound.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
