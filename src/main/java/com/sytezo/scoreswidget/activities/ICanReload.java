/*
 * Lets a screen be asked to reload its shown data.
 */
package com.sytezo.scoreswidget.activities;

public interface ICanReload {
	void reload();
}
