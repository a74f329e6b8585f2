/*
 * Declares an empty public class with no fields or methods, so it adds no behaviour.
 */
package com.sytezo.scoreswidget.test;

public class GameTests {
}
