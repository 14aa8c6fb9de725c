/*
 * Holds the cosine constants cos(k*pi/16), for k from 1 to 7, that implementing classes use as
 * butterfly weights in an 8-point discrete cosine transform.
 */
package com.acme.timebox.ab.util.dct;

public interface DCT {
    public static final double C1 = 0.98078528;// cos(pi/16)
    public static final double C2 = 0.923879532;// cos(2*pi/16)
    public static final double C3 = 0.831469612;// cos(3*pi/16)
    public static final double C4 = 0.707106781;// cos(4*pi/16)
    public static final double C5 = 0.555570233;// cos(5*pi/16)
    public static final double C6 = 0.382683432;// cos(6*pi/16)
    public static final double C7 = 0.195090322;// cos(7*pi/16)
}
