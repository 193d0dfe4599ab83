// Stand-in for the AMap search SDK, written from the app's callers; it reaches no server.
package com.amap.api.services.geocoder;

/** Result of a forward geocode; the app never asks for one, so it stays empty. */
public class GeocodeResult {
}
