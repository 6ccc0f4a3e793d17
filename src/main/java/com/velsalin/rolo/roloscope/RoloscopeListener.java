/*
 * Three no-argument callbacks: onShow, onHide and onDismiss.
 */
package com.velsalin.rolo.roloscope;

public interface RoloscopeListener {
	public void onShow();
	public void onHide();
	public void onDismiss();
}
