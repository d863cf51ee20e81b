/*
 * Fragment with no view or logic of its own beyond returning its display name.
 */
package com.briretix.student.lib.fragment;

/** 更大程序里的页面，这里只是空白页。 */
public class MyClassFragmentT extends BaseFragment {

    @Override
    public String getName() {
        return "我的班级";
    }
}
