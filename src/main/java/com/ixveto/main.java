package com.ixveto;

public class main {

	public static void main(String[] args) {
		ReadCard rc = new ReadCard();
		rc.getCard_no();
	}

}
