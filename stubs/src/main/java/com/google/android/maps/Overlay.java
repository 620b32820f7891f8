/*
 * Stand-in for com.google.android.maps.Overlay of the Google Maps v1 add-on (see MapView): a layer
 * over the map. This stand-in draws no map, so an overlay draws nothing either.
 */
package com.google.android.maps;

public abstract class Overlay {
}
