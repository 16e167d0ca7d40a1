// Stand-in for androidx.viewbinding:viewbinding (ViewBinding), which no registry here serves.
// A small replacement written from the app's calls (the generated classes in com.jason.common.databinding).
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A class that holds the views of one inflated layout. */
public interface ViewBinding {

    /** The outermost view of the bound layout. */
    @NonNull
    View getRoot();
}
