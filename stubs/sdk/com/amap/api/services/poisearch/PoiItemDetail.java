// Stand-in for the AMap search SDK's place detail (com.amap.api.services.poisearch.PoiItemDetail), which no
// registry serves. The app asks for no place detail (it only implements the listener callback), so the
// stand-in search never produces one.
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
