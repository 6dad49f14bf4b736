/*
 * Builds a layer from a saved element name and its attribute map, with one method for foreground
 * layers and one for background layers. An unknown name logs a warning, and an
 * IllegalArgumentException from a constructor, such as ImageLayer's check for a missing bitmap,
 * logs an error; both return null, so callers get null for a discarded layer.
 */
package com.bralelio.appimage.model;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class LayerFactory {
	private LayerFactory() {}

	public static Layer getLayerFromName(Context context, String layerName, Map<String, String> attrs, String tempLayerId,
										 int sketchWidth, int sketchHeight) {
		try {
			// Images from saved data are built with the compressed flag false.
			if (layerName.equals(ImageLayer.ELEMENT_IMAGE)) {
				return new ImageLayer(context, attrs, tempLayerId, sketchWidth, sketchHeight, false);
			}
			if (layerName.equals("drawing")) {
				return new DrawingLayer(context, attrs, tempLayerId, sketchWidth, sketchHeight);
			}
			if (layerName.equals("texture")) {
				return new TextureLayer(attrs, tempLayerId, sketchWidth, sketchHeight);
			}
			if (layerName.equals("text")) {
				return new TextLayer(context, attrs, tempLayerId, sketchWidth, sketchHeight);
			}
			Log.w("Sketch", "Invalid element name. Discarding layer: " + layerName);
		} catch (IllegalArgumentException e) {
			Log.e("Sketch", "Invalid layer arguments. Discarding layer: " + layerName, e);
		}
		return null;
	}

	/**
	 * Only "texture" and "background_image" are valid here; any other name, "image" included,
	 * returns null.
	 */
	public static BackgroundLayer getBackgroundLayerFromName(Context context, String layerName, Map<String, String> attrs, 
															 String tempLayerId, int sketchWidth, int sketchHeight) {
		try {
			if (layerName.equals("texture")) {
				return new TextureLayer(attrs, tempLayerId, sketchWidth, sketchHeight);
			} else if (layerName.equals("background_image")) {
				return new BackgroundImageLayer(context, attrs, tempLayerId, sketchWidth, sketchHeight);
			}
			Log.w("Sketch", "Invalid element name. Discarding layer: " + layerName);
		} catch (IllegalArgumentException e) {
			Log.e("Sketch", "Invalid layer arguments. Discarding layer: " + layerName, e);
		}
		
		return null;
	}
}
