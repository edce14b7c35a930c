/*
 * Remote configuration shared across screens as static fields, filled by Login from its cache or
 * from Firebase; the defaults hold until then.
 */
package com.briravan.elvis.TVsic;

public class Variables {
    public static int activo=0;
    public static String apk = "";
    public static String imagenFondo="";
    public static String imagenInicio ="";
    public static String imagenRepro ="";
    public static String imagenRetroceder ="";
    public static String version="";
    public static String xtreamip ="";
}
