/*
 * An applet class with no members beyond those inherited from JApplet.
 */
package kz.fenlelin;

import javax.swing.JApplet;

public class ZAGSSigner  extends JApplet {
}
