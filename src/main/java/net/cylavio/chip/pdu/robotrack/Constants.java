/*
 * Holds one mutable app-wide static flag, hasPot, initially true.
 */
package net.cylavio.chip.pdu.robotrack;

public class Constants {

	public static boolean hasPot = true;
}
