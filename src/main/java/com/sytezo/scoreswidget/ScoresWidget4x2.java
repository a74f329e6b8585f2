/*
 * A concrete widget provider that inherits all behaviour from ScoresWidgetProvider.
 */
package com.sytezo.scoreswidget;

public class ScoresWidget4x2 extends ScoresWidgetProvider {

    public ScoresWidget4x2() {

        super();
    }
}
