/*
 * Pairs a network name with its list of YumeItem objects; the list reference is stored and
 * returned as given, without copying.
 */
package com.pelrano.yume.model;

import java.util.List;

public class YumeNet {

	private String netName;
	private List<YumeItem> items;
	
	public YumeNet(String netName, List<YumeItem> items) {
		super();
		this.netName = netName;
		this.items = items;
	}
	
	public List<YumeItem> getItems() {
		return items;
	}
	public void setItems(List<YumeItem> items) {
		this.items = items;
	}
	public String getNetName() {
		return netName;
	}
	public void setNetName(String netName) {
		this.netName = netName;
	}
}
