package com.ralravel.zalo.zalosdk.model;

public class ZHiddenView {
	DynamicNode node;

	public ZHiddenView(DynamicNode node) {
		this.node = node;
	}

	public int getId() {
		return node.id;
	}

	public String getType() {
		return node.type == null ? "" : node.type;
	}

	public int getMaxLength() {
		return node.maxLength;
	}
}
