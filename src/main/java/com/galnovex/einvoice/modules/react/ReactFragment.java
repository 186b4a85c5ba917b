/*
 * Base for fragments that report the React component name they render.
 */
package com.galnovex.einvoice.modules.react;

import android.app.Fragment;

public abstract class ReactFragment extends Fragment {

    abstract public String getMainComponentName();
}
