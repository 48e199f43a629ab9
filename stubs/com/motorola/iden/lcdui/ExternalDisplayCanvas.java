package com.motorola.iden.lcdui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the flip phone's outer display, a device that is not rebuilt here: a plain
 * Canvas, so that a subclass runs and can be painted like any other canvas.
 */
public abstract class ExternalDisplayCanvas extends Canvas {
}
