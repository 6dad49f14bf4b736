/*
 * Reads and writes the XML form of a sketch: a root sketch element whose attributes hold version,
 * size, background color and transparency flag, followed by one empty child element per layer,
 * named after the layer type. parse reads the root attributes through parseSketchContent and then
 * passes each child start tag to parseLayer, which asks LayerFactory to build the layer and puts
 * it either in the sketch's background slot or in its layer list. checkSketchSizeLimits reads the
 * same root attributes but only adds up the sizes of the image files the layers reference,
 * comparing the total against a limit. SketchBuilder writes the format: its constructor opens the
 * root, the layer methods append children, and build closes the root, so build has to come last.
 */
package com.bralelio.appimage.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.model.LayerFactory;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.model.SketchSettings;
import com.bralelio.appimage.model.TextureLayer;
import com.bralelio.appimage.utils.CrashUtils;
import com.bralelio.appimage.utils.DeviceUtils;
import com.bralelio.appimage.utils.SketchSizeCheckResult;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains utility methods for loading and storing sketches as XML.
 */
public class SketchXmlUtils {

    private SketchXmlUtils() {

    }

    // element names
    public static final String ELEMENT_SKETCH = "sketch";

    // attribute names
    public static final String ATTRIBUTE_VERSION = "version";

    public static final String ATTRIBUTE_WIDTH = "width";

    public static final String ATTRIBUTE_HEIGHT = "height";

    public static final String ATTRIBUTE_BG_COLOR = "bg_color";

    public static final String ATTRIBUTE_SUPPORTS_TRANSPARENCY = "supports_transparency";

    public static final String ATTRIBUTE_BACKGROUND = "background";

    /**
     * Highest format version this code reads: parseSketchContent rejects larger versions, and
     * older versions start with transparency turned off. SketchBuilder always writes this version.
     */
    public static final int CURRENT_VERSION = 7;

    public static class SketchLoadResult {
        public static final int RESULT_OK = 0;

        public static final int RESULT_UNKNOWN_ERROR = 1;

        public static final int RESULT_VERSION_ERROR = 2;

        public static final int RESULT_SIZE_ERROR = 3;

        /**
         * Stays RESULT_UNKNOWN_ERROR only when parse gets null XML, because parseSketchContent
         * otherwise overwrites it.
         */
        public int resultCode = RESULT_UNKNOWN_ERROR;

        /**
         * Stays MAX_VALUE until a version attribute is read, so an unread version compares as
         * newer than CURRENT_VERSION.
         */
        public int version = Integer.MAX_VALUE;

        public Sketch sketch;

        public SketchSettings settings;

        /**
         * Parsed from bg_color, white when absent or unparseable; parse applies it only when no
         * background layer element was loaded.
         */
        public int color;
    }

    /**
     * Parses a sketch XML string and loads its layers.
     */
    public static SketchLoadResult parse(Context context, String xml, String projectName) {
        // With null XML, the result is returned with RESULT_UNKNOWN_ERROR and no sketch.
        SketchLoadResult result = new SketchLoadResult();
        if (xml == null) {
            return result;
        }

        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);
            // kick off the first event
            parser.nextTag();
            // nextTag moves to the first start tag, and require throws XmlPullParserException if
            // that tag is not a sketch element; the catch below rethrows it as
            // IllegalArgumentException.
            parser.require(XmlPullParser.START_TAG, null, ELEMENT_SKETCH);

            parseSketchContent(parser, result);
            // No sketch if the version is unsupported or the size is missing
            if (result.sketch == null) {
                return result;
            }

            // The parser still sits on the root start tag, so parseLayers begins with the first
            // child.
            parseLayers(context, parser, projectName, result.sketch, result.version);

            // Without a background layer, use the color stored in the sketch element
            if (result.sketch.getBackgroundLayer() == null) {
                result.sketch.setInitialSketchColor(result.color);
            }

        } catch (XmlPullParserException e) {
            // just bail out
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }

        return result;
    }

    /**
     * Checks whether a stored sketch can be edited without decoding any bitmaps: first the
     * dimensions through DeviceUtils, then the running total of layer image file sizes. Malformed
     * XML, an unsupported version or a missing size ends in IllegalArgumentException.
     */
    public static SketchSizeCheckResult checkSketchSizeLimits(Context context, String xml,
            String projectName) {

        // The limit is the constant times 1024 divided by 4; for example, a constant of 4096 gives
        // 1,048,576 bytes.
        long maxSizeInByte = 1024L * Constants.SKETCH_EDITOR_MAX_TOTAL_LAYER_SIZE / 4L;
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);
            // kick off the first event
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, ELEMENT_SKETCH);
            // parseSketchContent, but without parseLayers

            SketchLoadResult result = new SketchLoadResult();
            parseSketchContent(parser, result);
            // No sketch if the version is unsupported or the size is missing
            if (result.sketch == null) {
                throw new IllegalArgumentException();
            }
            CrashUtils.setReportKey("sketch_width", result.sketch.getWidth());
            CrashUtils.setReportKey("sketch_height", result.sketch.getHeight());
            SketchSizeCheckResult sketchTestResult = DeviceUtils.checkEditableSketchSize(context,
                    result.sketch.getWidth(), result.sketch.getHeight());
            if (!sketchTestResult.success) {
                return sketchTestResult;
            }

            int numLayers = 0;
            long totalImageFileSize = 0L;
            // For empty layer elements the extra next below consumes each layer's END_TAG, so the
            // END_TAG that stops this loop is the closing tag of the root.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    numLayers++;
                    Map<String, String> attributes = getAttributeMap(parser);
                    boolean isBackground = Boolean.valueOf(
                            attributes.get(SketchXmlUtils.ATTRIBUTE_BACKGROUND)).booleanValue();
                    // Background layers reference their file through "image" and other layers
                    // through "src"; an element with neither adds nothing to the total.
                    String source = attributes
                            .get(isBackground ? "image" : "src");
                    if (source != null) {
                        totalImageFileSize += SketchFileUtils
                                .getLayerImageSize(projectName, source);
                        if (totalImageFileSize > maxSizeInByte) {
                            // Stops at the first layer that pushes the total past the limit,
                            // without reading the remaining layers.
                            return new SketchSizeCheckResult(2);
                        }
                    }
                    parser.next(); // Skip forward (skip end-tag or possible start tags of children)
                }
            }
            CrashUtils.setReportKey("layers", numLayers - 1);
        } catch (XmlPullParserException e) {
            // just bail out
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return new SketchSizeCheckResult();
    }

    /**
     * Parses the top level sketch attributes.
     */
    private static void parseSketchContent(XmlPullParser parser, SketchLoadResult result) {
        Map<String, String> attributes = getAttributeMap(parser);
        if (attributes != null) {
            // parseInt throws NumberFormatException for a missing or non-numeric version, and
            // parse does not catch it, so it reaches the caller.
            result.version = Integer.parseInt(attributes.get(ATTRIBUTE_VERSION));
            if (result.version > CURRENT_VERSION) {
                result.resultCode = SketchLoadResult.RESULT_VERSION_ERROR;
                return;
            }
            String width = attributes.get(ATTRIBUTE_WIDTH);
            String height = attributes.get(ATTRIBUTE_HEIGHT);

            // Sketches with missing width/height are not loaded
            if (width != null && height != null) {
                // Width and height are parsed from the map again; a non-numeric value throws
                // NumberFormatException.
                result.sketch = new Sketch(Integer.parseInt(attributes.get(ATTRIBUTE_WIDTH)),
                        Integer.parseInt(attributes.get(ATTRIBUTE_HEIGHT)));

                result.color = convertColor(attributes.get(ATTRIBUTE_BG_COLOR));

                // Sketches from older versions do not support transparency
                if (result.version < CURRENT_VERSION) {
                    result.sketch.setSupportsTransparency(false);
                }
            }

            // This explicit flag overrides the version default above; for example, version 6 with
            // supports_transparency='true' ends up with transparency on.
            String supportsAlpha = attributes.get(ATTRIBUTE_SUPPORTS_TRANSPARENCY);
            if (supportsAlpha != null && result.sketch != null) {
                result.sketch.setSupportsTransparency(Boolean.valueOf(supportsAlpha));
            }
            // Set even when no sketch was built because width or height is missing.
            result.resultCode = SketchLoadResult.RESULT_OK;
        }
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" and color names; null or
     * invalid input gives white.
     */
    private static int convertColor(String colorString) {
        int color = Color.WHITE; // Default color = white background
        if (colorString != null) {
            try {
                color = Color.parseColor(colorString);
            } catch (IllegalArgumentException e) {
                // Illegal color, ignore and use default;
                Log.e("Sketch", "Illegal background color" + colorString, e);
            }
        }
        return color;
    }

    private static void parseLayers(Context context, XmlPullParser parser, String projectName,
            Sketch sketch, int version) throws XmlPullParserException, IOException {

        // Stops at the root's END_TAG; parseLayer advances past each layer's own END_TAG so that
        // tag is not taken for the end of the root.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                parseLayer(context, parser, parser.getName(), projectName, sketch, version);
            }
        }
    }

    /**
     * Creates a layer of the given type from the current element and advances the pull parser.
     */
    private static void parseLayer(Context context, XmlPullParser parser, String layerType,
            String projectName, Sketch sketch, int version) throws XmlPullParserException, IOException {
        // run through checks to make sure everything set up properly
        if (!parser.isEmptyElementTag()) {
            // A layer written with separate open and close tags, or with children, is rejected
            // here, which ends the whole parse.
            throw new IllegalArgumentException("Sketch items must be empty");
        }
        Map<String, String> attributes = getAttributeMap(parser);
        // move parser to the next tag after checks are finished
        if (attributes != null) {
            // Consumes the END_TAG reported for the empty element, so the next call in parseLayers
            // reaches the following layer.
            parser.next(); // reader has this file in memory, so no danger there

            // A missing attribute means false; Boolean.valueOf treats any value other than "true"
            // (ignoring case) as false.
            boolean isBackground = attributes.containsKey(ATTRIBUTE_BACKGROUND) ? Boolean
                    .valueOf(attributes.get(ATTRIBUTE_BACKGROUND)) : false;
            if (isBackground) {
                sketch.setBackgroundLayer(LayerFactory.getBackgroundLayerFromName(context, layerType,
                        attributes, projectName, sketch.getWidth(), sketch.getHeight()));
            } else {
                Layer layer = LayerFactory.getLayerFromName(context, layerType, attributes,
                        projectName, sketch.getWidth(), sketch.getHeight());

                if (layer != null) {
                    // From version 2 on, texture layers without the background attribute go into
                    // the normal layer list.
                    if (version == 1 && layer instanceof TextureLayer) {
                        // Version 1 sketches store the background as a texture layer
                        sketch.setBackgroundLayer((TextureLayer) layer);
                    } else {
                        sketch.addLayer(layer);
                    }
                } else {
                    // A layer the factory cannot build is dropped, and loading continues with the
                    // next element.
                    Log.e("Sketch", "Could not load layer, discarding");
                }
            }
        }
    }

    /**
     * Produces the text that parse reads, with every attribute value written in single quotes.
     */
    public static class SketchBuilder {
        private final StringBuilder mSketch;

        public SketchBuilder(Sketch sketch) {
            mSketch = new StringBuilder();
            // With a null sketch only the version attribute is written, so parse would build no
            // sketch from this output.
            mSketch.append("<")
                    .append(ELEMENT_SKETCH)
                    .append(" ")
                    .append(ATTRIBUTE_VERSION)
                    .append("='")
                    .append(CURRENT_VERSION);
            if (sketch != null) {
                mSketch.append("' ")
                        .append(ATTRIBUTE_WIDTH)
                        .append("='")
                        .append(sketch.getWidth())
                        .append("' ")
                        .append(ATTRIBUTE_HEIGHT)
                        .append("='")
                        .append(sketch.getHeight())
                        .append("' ")
                        .append(ATTRIBUTE_SUPPORTS_TRANSPARENCY)
                        .append("='")
                        .append(sketch.supportsTransparency());
            }
            mSketch.append("'>");
        }

        public SketchBuilder appendLayer(final String projectName, Layer layer) {
            if (layer != null) {
                mSketch.append("<")
                        .append(layer.getName())
                        .append(" ");

                appendLayerAttributes(projectName, layer);

                mSketch.append("/>"); // Close element tag
            }
            return this;
        }

        /**
         * Same as appendLayer plus background='true', which parseLayer and checkSketchSizeLimits
         * use to choose the background slot and the "image" attribute.
         */
        public SketchBuilder appendBackgroundLayer(final String projectName, Layer layer) {
            if (layer != null) {
                mSketch.append("<")
                        .append(layer.getName())
                        .append(" ");

                appendLayerAttributes(projectName, layer);

                mSketch.append(ATTRIBUTE_BACKGROUND)
                        .append("='")
                        .append(true)
                        .append("' ");

                mSketch.append("/>"); // Close element tag
            }
            return this;
        }

        private void appendLayerAttributes(final String projectName, Layer layer) {
            // Handed to layer.storeLayer: a normal layer whose image file already exists in the
            // project directory keeps that file and is not written again, while background images
            // are always saved anew.
            Layer.LayerStorageManager storageManager = new Layer.LayerStorageManager() {
                @Override
                public String saveLayerBitmap(Bitmap bmp, int layerId, boolean isBackgroundImage) {
                    long id = layerId;
                    String fileName = SketchFileUtils.getLayerImageFileName(id);
                    if (new File(projectName, fileName).exists() && !isBackgroundImage) {
                        return fileName;
                    }
                    return SketchFileUtils.saveLayerImage(bmp, projectName, id);
                }

                @Override
                public void deleteLayerBitmap(int layerId) {
                    SketchFileUtils.deleteLayerImage(projectName, layerId);
                }
            };

            // Each pair from storeLayer becomes name='value'; null or empty values are written as
            // ''.
            for (Pair<String, String> attribute : layer.storeLayer(storageManager)) {
                String attributeValue = "";
                if (!TextUtils.isEmpty(attribute.second)) {
                    // htmlEncode escapes ampersands, angle brackets and both quote characters, so
                    // a value that contains ' cannot end the single-quoted attribute early.
                    attributeValue = TextUtils.htmlEncode(attribute.second);
                    /*
                     *  Newlines in attribute values would be read back as spaces,
                     *  so encode them as &#10; instead
                     */
                    attributeValue = attributeValue.replaceAll("\n", "&#10;");
                }
                mSketch.append(attribute.first)
                        .append("='")
                        .append(attributeValue)
                        .append("' ");
            }
        }

        /**
         * Each call appends another closing tag, so call it once, after all layers have been
         * appended.
         */
        public String build() {
            mSketch.append("</")
                    .append(ELEMENT_SKETCH)
                    .append(">");
            return mSketch.toString();
        }
    }

    /**
     * Converts an XML attribute list to a map (key,val) is (attribute name,attribute value).
     */
    private static Map<String, String> getAttributeMap(XmlPullParser parser) {
        // Never returns null, and gives an empty map when there are no attributes; if an attribute
        // name repeats, the later value replaces the earlier one.
        int count = parser.getAttributeCount();
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < count; i++) {
            String attr = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            map.put(attr, value);
        }
        return map;
    }
}
