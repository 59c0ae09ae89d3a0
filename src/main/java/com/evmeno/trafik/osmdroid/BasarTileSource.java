package com.evmeno.trafik.osmdroid;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Tiles from the tile server: its base URL with the tile's zoom, x and y.
 */
public class BasarTileSource extends OnlineTileSourceBase {

	public BasarTileSource(String aName, ResourceProxy.string aResourceId, int aZoomMinLevel,
			int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String... aBaseUrl) {
		super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels,
				aImageFilenameEnding, aBaseUrl);
	}

	@Override
	public String getTileURLString(MapTile aTile) {
		return getBaseUrl() + "?z=" + aTile.getZoomLevel() + "&x=" + aTile.getX() + "&y=" + aTile.getY();
	}
}
