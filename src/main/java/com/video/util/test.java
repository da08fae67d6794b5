/*
 * Prints a label and the 8 characters from index 13, which are "$123$456".
 */
package com.video.util;

public class test {

  public static void main(String[] args) {
    String s = "abcdefg      $123$456";
    int idx = 13;
    System.out.println("s.substring(idx,s.length()) = <" + s.substring(idx, idx + 8));
  }
}
