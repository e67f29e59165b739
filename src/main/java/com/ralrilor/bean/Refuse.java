/*
 * Carries only the time text; the row's id is not kept.
 */
package com.ralrilor.bean;

/**
 * The time of a call answered on this phone, as stored in play.db's receive table.
 */
public class Refuse {
	public String time;
}
