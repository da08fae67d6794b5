/*
 * Pads or cuts strings to a fixed width counted in bytes of the default charset, adding fill on
 * the right, the left or both sides. When the static CSVMODE flag is set, leftAdjust and
 * leftAdjust2 append a comma and rightAdjust prepends one, with no padding; centerAdjust ignores
 * the flag.
 */
package com.video.util;

import java.io.Serializable;

public class StringUtils implements Serializable {
	public static boolean CSVMODE = false;
	public final static int LEADING = 0;
	public final static int TRAILING = 1;

	public static String leftAdjust(String strSrc, int nLen) {
		return leftAdjust(strSrc, nLen, " ");
	}

	/**
	 * Drops characters from the end until the byte count fits, then appends addString once per
	 * missing byte: ("ab", 5) gives "ab   " and ("hello", 3) gives "hel". A negative nLen returns
	 * the input unchanged.
	 */
	public static String leftAdjust(String strSrc, int nLen, String addString) {
		if (CSVMODE)
			return strSrc + ",";
		if (nLen < 0) {
			return strSrc;
		}
		String strRet = strSrc;
		if (strRet == null) {
			strRet = "";
		}

		while (strRet.getBytes().length > nLen) {
			strRet = strRet.substring(0, strRet.length() - 1);
		}
		int ldiff = nLen - strRet.getBytes().length;
		if (ldiff > 0) {
			for (int i = 0; i < ldiff; i++) {
				strRet += addString;
			}
		}
		return strRet;
	}

	/**
	 * Follows the same steps as the three-argument leftAdjust.
	 */
	public static String leftAdjust2(String strSrc, int nLen, String addString) {
		if (CSVMODE)
			return strSrc + ",";
		if (nLen < 0) {
			return strSrc;
		}

		String strRet = strSrc;
		if (strRet == null) {
			strRet = "";
		}

		while (strRet.getBytes().length > nLen) {
			strRet = strRet.substring(0, strRet.length() - 1);
		}
		int ldiff = nLen - strRet.getBytes().length;
		if (ldiff > 0) {
			for (int i = 0; i < ldiff; i++) {
				strRet += addString;
			}
		}
		return strRet;
	}

	public static String rightAdjust(String strSrc, int nLen) {
		return rightAdjust(strSrc, nLen, " ");
	}

	/**
	 * Cuts from the front and pads on the left: ("12.50", 8) gives "   12.50" and ("123456", 4)
	 * gives "3456".
	 */
	public static String rightAdjust(String strSrc, int nLen, String addString) {
		String strRet = strSrc;
		if (CSVMODE) {
			return ","+strSrc;
		}
		if (strRet == null) {
			strRet = "";
		}
		while (strRet.getBytes().length > nLen) {
			strRet = strRet.substring(1, strRet.length());
		}
		int ldiff = nLen - strRet.getBytes().length;
		if (ldiff > 0) {
			for (int i = 0; i < ldiff; i++) {
				strRet = addString + strRet;
			}
		}
		return strRet;
	}

	public static String centerAdjust(String strSrc, int nLen) {
		return centerAdjust(strSrc, nLen, " ");
	}

	public static String centerAdjust(String strSrc, int nLen, String addString) {
		String strRet = strSrc;
		if (strRet == null) {
			strRet = "";
		}
		while (strRet.getBytes().length > nLen) {
			strRet = strRet.substring(0, strRet.length() - 1);
		}
		// Half of the shortfall, rounded down, goes in front and the rest goes behind: ("ab", 7)
		// has lf 5, so two fills lead and three trail, giving "  ab   ".
		int lf = nLen - strRet.getBytes().length;
		if (lf > 0) {
			int lf1 = lf / 2;
			for (int i = 0; i < lf1; i++) {
				strRet = addString + strRet;
			}
			int l = nLen - strRet.getBytes().length;
			for (int i = 0; i < l; i++) {
				strRet += addString;
			}
		}
		return strRet;
	}

	/**
	 * Counts characters whose one-character substring encodes to a single byte, so under a UTF-8
	 * default only ASCII characters count.
	 */
	public static int getAlphaLength(String str) {
		int i = 0;
		int l;
		for (l = 0; l < str.length(); ++l) {
			if (str.substring(l, l + 1).getBytes().length == 1)
				++i;

		}

		return i;
	}

	public static String chopForBytes(String str, int bytelen) {
		if (str.getBytes().length <= bytelen)
			return str;

		// Cuts to at most bytelen characters, then drops trailing ones until the byte count fits, so no
		// character is split.
		String retval = str.substring(0, Math.min(bytelen, str.length()));
		// Single-byte text returns here, for example "abcdef" with bytelen 4 returns "abcd".
		if (retval.getBytes().length <= bytelen)
			return retval;

		while (retval.getBytes().length > bytelen) {
			retval = retval.substring(0, retval.length() - 1);
		}
		return retval;
	}

	public StringUtils() {
	}

	public static void main(String[] arg) {
	}
}
