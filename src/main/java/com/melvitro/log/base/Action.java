/*
 * Wraps an action name that toString gives back unchanged. DTO_DELETE_TREE is the name used for
 * tree deletes.
 */
package com.melvitro.log.base;

/**
 * The action an archive log message tells of.
 */
public class Action {

	public static final String DTO_DELETE_TREE = "DTO_DELETE_TREE";

	private String name;

	public Action(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
