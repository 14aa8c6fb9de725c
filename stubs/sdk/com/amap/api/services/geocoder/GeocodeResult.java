// Stand-in for the AMap search SDK's address search result (com.amap.api.services.geocoder.GeocodeResult),
// which no registry serves. The app looks up no address (it only implements the listener callback), so the
// stand-in never produces one.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
