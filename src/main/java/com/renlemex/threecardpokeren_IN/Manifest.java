/*
 * Declares a static string constant naming the PAYMENT_INFO permission.
 */
package com.renlemex.threecardpokeren_IN;

public final class Manifest {
    public static final class permission {
        public static final String PAYMENT_INFO="com.renlemex.threecardpokeren_IN.PAYMENT_INFO";
    }
}
