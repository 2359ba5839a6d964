package com.Zenvonia.domain;

/**
 * One form field of a request: NewHttp and SyncHttp send each as name=value.
 */
public class Parameter {

	private String name;
	private String value;

	public Parameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
