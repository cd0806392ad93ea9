/*
 * Holds one location entry: a number, two name strings and the link AkariActivity opens.
 */
package com.talrolia.akari;

public class PinpointLink {
	public int    nKenNum;
	public String sKen;
	public String sShi;
	public String sLink;
	PinpointLink(int nKenNum0, String sKen0, String sShi0, String sLink0) {
		nKenNum  = nKenNum0;
		sKen     = sKen0;
		sShi     = sShi0;
		sLink    = sLink0;
	}
}
