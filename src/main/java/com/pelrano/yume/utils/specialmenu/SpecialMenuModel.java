/*
 * Mutable holder of a public name string and an int Rid, without behaviour.
 */
package com.pelrano.yume.utils.specialmenu;

public class SpecialMenuModel {
	
	public String name;
	public int Rid;

}
