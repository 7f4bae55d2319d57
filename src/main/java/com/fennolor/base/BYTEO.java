package com.fennolor.base;

/**
 * Nibbles of a byte.
 */
public class BYTEO {
	/** high 4 bits, 0-15 */
	public static int getH4(byte b) {
		// The mask undoes the sign extension of >>. 0xA5 is -91 as a byte, -91 >> 4 is -6, and -6
		// & 0x0F is 10.
		return (b >> 4) & 0x0F;
	}

	/** low 4 bits, 0-15 */
	public static int getL4(byte b) {
		return b & 0x0F;
	}
}
