/*
 * An abstract FragmentActivity base that declares no members.
 */
package com.galnovex.einvoice.details.appUpdater;

import android.support.v4.app.FragmentActivity;

public abstract class IMainFragment extends FragmentActivity {
}
