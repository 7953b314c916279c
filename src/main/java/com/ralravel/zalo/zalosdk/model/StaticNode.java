package com.ralravel.zalo.zalosdk.model;

public class StaticNode {
	public String name;
	public String id;
	public String text;

	public StaticNode(String name, String id, String text) {
		this.name = name;
		this.id = id;
		this.text = text;
	}
}
