/*
 * Reads once from the card reader, prints the result, then closes it.
 */
package com.ixveto;

public class main {

	public static void main(String[] args) {
		ReadCard rc = new ReadCard();
		System.out.println(rc.getCard_no());
		if (rc.Isopen()) rc.close();
	}

}
