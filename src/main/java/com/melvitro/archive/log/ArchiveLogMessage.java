/*
 * Pairs an action with a text and renders them as "action: text", the form used when a delete is
 * logged.
 */
package com.melvitro.archive.log;

import com.melvitro.log.base.Action;

/**
 * A message of the archive log: an action and its text.
 */
public class ArchiveLogMessage {

	private Action action;
	private String text;

	public ArchiveLogMessage(Action action, String text) {
		this.action = action;
		this.text = text;
	}

	public String toString() {
		return action + ": " + text;
	}
}
