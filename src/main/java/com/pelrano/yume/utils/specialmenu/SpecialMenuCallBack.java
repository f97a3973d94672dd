/*
 * Single-method callback that is handed an int menu id when invoked.
 */
package com.pelrano.yume.utils.specialmenu;

public interface SpecialMenuCallBack {

    public void subMenuEvent(int menuid);
}
