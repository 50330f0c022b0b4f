/*
 * Subclass of EnergyTankWidgetProvider that adds nothing and inherits all of its behavior.
 */
package com.quamelia.android.energytank;

public class EnergyTankWidgetProviderResizable extends EnergyTankWidgetProvider { }
