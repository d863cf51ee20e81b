/*
 * Base for the fragments: provides the Application instance as appLike and requires a display
 * name.
 */
package com.briretix.student.lib.fragment;

import android.app.Fragment;

import com.briretix.student.lib.AppLike;

public abstract class BaseFragment extends Fragment {
    protected AppLike appLike = AppLike.getAppLike();

    public abstract String getName();
}
