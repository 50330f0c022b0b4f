/*
 * Empty subclass that inherits all behavior and is listed for updates before Honeycomb.
 */
package com.quamelia.android.energytank;

public class EnergyTankWidgetProvider1x3 extends EnergyTankWidgetProvider { }
