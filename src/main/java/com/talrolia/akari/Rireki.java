/*
 * Plain record of six public fields with no behavior.
 */
package com.talrolia.akari;

// 履歴
public class Rireki {
	public int nDate;
	public String sKeido;
	public String sIdo;
	public int nFlg;
	public int nShiId;
	public int nType;
}
