package com.ralravel.zalo.zalosdk.model;

public class DynamicNode {
	public int id;
	public String name;
	public String value;
	public String param;
	public String require;
	public String errClientMess;
	public String cache;
	public String regex;
	public String encode;
	public String regexes;
	public String pattern;
	public String label;
	public String type;
	public String text;
	public String hint;
	public int maxLength;
	public String width;
	public String height;
	public String scaleType;
	public String enable;
	public String background;
	public String backgroundEnable;
}
