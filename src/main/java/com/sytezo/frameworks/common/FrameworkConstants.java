/*
 * Holds one shared delimiter string constant for framework code.
 */
package com.sytezo.frameworks.common;

public class FrameworkConstants {
    public static final String SEPARATOR = "OV=I=XseparatorX=I=VO";
}
