/*
 * Converts SketchSettings to and from a small XML document: a settings root holding an optional
 * brushes list of brush elements (name, width, color) and an optional colors list of color
 * elements (argb). createSettingsXml builds the text by string concatenation, and parse walks it
 * with a pull parser: parseContent dispatches each child to parseBrushes, parseColors or
 * skipElement. Colors are written as #aarrggbb and read back with Color.parseColor, so they
 * round-trip. Every parse failure reaches the caller as IllegalArgumentException, either wrapped
 * or thrown directly.
 */
package com.bralelio.appimage.storage;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.bralelio.appimage.model.SketchSettings;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A utility class to handle serialization of sketch settings to and from XML.
 */
public class SketchSettingsXmlUtils {

    private SketchSettingsXmlUtils() {
    }

    /**
     * Element and attribute names shared by the writer and the parser; changing one side breaks
     * reading of files already saved.
     */
    public static final String ELEMENT_BRUSHES = "brushes";
    public static final String ELEMENT_COLORS = "colors";
    public static final String ELEMENT_SETTINGS = "settings";

    public static final String ELEMENT_COLOR = "color";
    public static final String ATTRIBUTE_COLOR_ARGB = "argb";

    public static final String ELEMENT_BRUSH = "brush";
    public static final String ATTRIBUTE_BRUSH_NAME = "name";
    public static final String ATTRIBUTE_BRUSH_WIDTH = "width";
    public static final String ATTRIBUTE_BRUSH_COLOR = "color";

    /**
     * A null brushes or colors list is left out entirely, so parsing the result leaves that field
     * as a new SketchSettings has it.
     */
    public static String createSettingsXml(SketchSettings settings) {
        StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append("<?xml version='1.0' encoding='UTF-8'?>");
        resultBuilder.append("<").append(ELEMENT_SETTINGS).append(">");

        if (settings.brushes != null) {
            resultBuilder.append("<").append(ELEMENT_BRUSHES).append(">");
            for (SketchSettings.BrushSettings brush : settings.brushes) {
                // %08x prints the int as eight hex digits, with negative values in two's
                // complement: 0xFF112233 becomes "#ff112233", which Color.parseColor reads back as
                // the same value.
                String brushColor = String.format(Locale.US, "#%08x", brush.color);
                // Attributes are single-quoted; htmlEncode escapes quotes and ampersands in the
                // name so they cannot end the attribute early. A null name is written as the text
                // "null".
                resultBuilder.append("<").append(ELEMENT_BRUSH)
                        .append(" ").append(ATTRIBUTE_BRUSH_NAME).append("='")
                        .append(TextUtils.htmlEncode(String.valueOf(brush.name)))
                        .append("' ").append(ATTRIBUTE_BRUSH_WIDTH).append("='").append(brush.width)
                        .append("' ").append(ATTRIBUTE_BRUSH_COLOR).append("='").append(brushColor)
                        .append("' />");
            }
            resultBuilder.append("</").append(ELEMENT_BRUSHES).append(">");
        }

        if (settings.colors != null) {
            resultBuilder.append("<").append(ELEMENT_COLORS).append(">");
            for (Integer color : settings.colors) {
                String colorArgb = String.format(Locale.US, "#%08x", color);
                resultBuilder.append("<").append(ELEMENT_COLOR)
                        .append(" ").append(ATTRIBUTE_COLOR_ARGB).append("='").append(colorArgb)
                        .append("' />");
            }
            resultBuilder.append("</").append(ELEMENT_COLORS).append(">");
        }

        resultBuilder.append("</").append(ELEMENT_SETTINGS).append(">");
        return resultBuilder.toString();
    }

    public static SketchSettings parse(String settingsXml) {
        if (settingsXml == null) {
            throw new IllegalArgumentException("settingsXml cannot be null");
        }

        SketchSettings settings = new SketchSettings();
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(settingsXml);

        try {
            parser.setInput(reader);
            // nextTag moves past the XML declaration and whitespace to the root element, and
            // require rejects any root other than settings.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, ELEMENT_SETTINGS);
            parseContent(parser, settings);
        } catch (XmlPullParserException e) {
            // Parser and I/O errors are wrapped so callers only need to handle
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }

        return settings;
    }

    private static void parseContent(XmlPullParser parser, SketchSettings settings)
            throws XmlPullParserException, IOException {
        // Ends at the settings end tag; each child handler consumes its own end tag, so the next
        // END_TAG seen here is the root's. If brushes or colors appears twice, the later list
        // replaces the earlier one.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals(ELEMENT_BRUSHES)) {
                settings.brushes = parseBrushes(parser);
            } else if (name.equals(ELEMENT_COLORS)) {
                settings.colors = parseColors(parser);
            } else {
                // Unknown elements are logged and skipped.
                Log.w("Sketch", "Unknown element in settings XML: " + name);
                skipElement(parser);
            }
        }
    }

    /**
     * Must be called while on a START_TAG, and returns once its matching end tag has been
     * consumed. For <a><b/></a> the depth goes 1, 2, 1, 0.
     */
    private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth != 0) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            } else if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    private static List<Integer> parseColors(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Integer> colors = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // Any child of colors other than color makes require throw.
            parser.require(XmlPullParser.START_TAG, null, ELEMENT_COLOR);
            colors.add(parseColor(parser));
        }

        return colors;
    }

    private static int parseColor(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Only self-closing <color .../> elements are accepted; <color></color> is rejected.
        if (!parser.isEmptyElementTag()) {
            throw new IllegalArgumentException("color element must be empty");
        }

        String argbValue = parser.getAttributeValue(null, ATTRIBUTE_COLOR_ARGB);
        if (argbValue == null) {
            throw new IllegalArgumentException("missing attribute: " + ATTRIBUTE_COLOR_ARGB);
        }

        // Moves onto the element's END_TAG so that the caller's next() continues with the
        // following sibling.
        parser.next(); // Skip to end tag.
        return Color.parseColor(argbValue);
    }

    private static List<SketchSettings.BrushSettings> parseBrushes(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        List<SketchSettings.BrushSettings> brushes = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            parser.require(XmlPullParser.START_TAG, null, ELEMENT_BRUSH);
            brushes.add(parseBrush(parser));
        }

        return brushes;
    }

    private static SketchSettings.BrushSettings parseBrush(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // As with colors, brushes must be self-closing elements.
        if (!parser.isEmptyElementTag()) {
            throw new IllegalArgumentException("brushelement must be empty");
        }

        String brushName = parser.getAttributeValue(null, ATTRIBUTE_BRUSH_NAME);
        if (brushName == null) {
            throw new IllegalArgumentException("missing attribute: " + ATTRIBUTE_BRUSH_NAME);
        }

        String widthValue = parser.getAttributeValue(null, ATTRIBUTE_BRUSH_WIDTH);
        if (widthValue == null) {
            throw new IllegalArgumentException("missing attribute: " + ATTRIBUTE_BRUSH_WIDTH);
        }

        String colorValue = parser.getAttributeValue(null, ATTRIBUTE_BRUSH_COLOR);

        parser.next(); // Skip to end tag.

        // parseInt rejects non-integer widths such as "2.5" with NumberFormatException, itself an
        // IllegalArgumentException. When the color attribute is absent, a fixed default color
        // value is used.
        return new SketchSettings.BrushSettings(
                brushName,
                Integer.parseInt(widthValue),
                colorValue != null ? Color.parseColor(colorValue) : -13382401);
    }
}
