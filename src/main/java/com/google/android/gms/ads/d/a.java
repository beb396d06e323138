/*
 * Holds seven integer constants in a nested class, each set once in a static initializer; the
 * class declares nothing else.
 */
package com.google.android.gms.ads.d;

public final class a {
   public static final class a_2 {
      public static final int s1;
      public static final int s2;
      public static final int s3;
      public static final int s4;
      public static final int s5;
      public static final int s6;
      public static final int s7;

      static {
         s1 = 2131558439;
         s2 = 2131558440;
         s3 = 2131558441;
         s4 = 2131558442;
         s5 = 2131558443;
         s6 = 2131558444;
         s7 = 2131558445;
      }
   }
}
