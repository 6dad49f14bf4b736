/*
 * Source of stroke colours: reset with a base colour, then draw successive colours.
 */
package com.bralelio.appimage.drawing;

public interface ColorGenerator {
void reset(int color);

	int nextColor();
}
