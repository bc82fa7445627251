package com.telrarel.app.filemanager;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.util.Xml;

import com.telrarel.app.BitmapLayer;
import com.telrarel.app.AppUtils;
import com.telrarel.app.Layer;
import com.telrarel.app.ColorGradient;
import com.telrarel.app.ColorLayer;
import com.telrarel.app.LayerDocument;
import com.telrarel.app.ShapeLayer;
import com.telrarel.app.SketchLayer;
import com.telrarel.app.TextLayer;
import com.telrarel.app.TransformableLayer;
import com.telrarel.app.shapelayers.OutlinedShape;
import com.telrarel.app.shapelayers.ResizableCurveShape;
import com.telrarel.app.shapelayers.ResizableShape;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * a class to manage coding and decoding Layer and it's document into xml file
 *
 */
public class SketchXmlCodec {

    private SketchFileManager fileManager;

    /**
     * The file manager is used only to load layer bitmaps by name while reading.
     */
    SketchXmlCodec(SketchFileManager fileManager) {
        this.fileManager = fileManager;
    }

    /**
     * a method to read a Layer object from input stream to design ResizableCurve
     * it uses points in the file to reconstruct the object with the same transformations and properties
     *
     * @param document the sketch document
     * @param xmlPP      input xml file
     * @return Layer object
     * @throws Exception when there is a problem with reading item from xml
     */
    private Layer readCurveLayer(LayerDocument document, XmlPullParser xmlPP) throws Exception {
        int w = document.getWidth();
        int h = document.getHeight();
        // The layer is built at the document's current size, which readSketch has already taken
        // from the root tag.
        ResizableCurveShape layer = new ResizableCurveShape(w, h);

        int type;
        String curveType = xmlPP.getAttributeValue("", "curve_type");
        if (curveType != null)
            type = Integer.parseInt(curveType);
        else
            type = 4;
        layer.setShapeType(type);
        // the curve type decides how many points are stored for the curve
        float[][] points;
        // The point count follows from the curve type: type 4 stores 2 points, type 5 stores 3 and
        // type 6 stores 4. Any other value aborts the whole sketch read. These numbers must stay
        // in step with the branches in writeCurveLayer.
        switch (type) {
            case 4:
                points = new float[2][];
                break;
            case 5:
                points = new float[3][];
                break;
            case 6:
                points = new float[4][];
                break;
            default:
                throw new Exception("undefined curve type");
        }
        String rawValueX_0 = xmlPP.getAttributeValue("", "x_0");
        String rawValueY_0 = xmlPP.getAttributeValue("", "y_0");
        // A point is set only when both its x and y attributes are present. Otherwise that slot of
        // the array stays null and is passed to setPoints as it is.
        if (rawValueX_0 != null && rawValueY_0 != null) {
            points[0] = new float[]{
                    Float.parseFloat(rawValueX_0), Float.parseFloat(rawValueY_0)
            };
        }
        String rawValueX_1 = xmlPP.getAttributeValue("", "x_1");
        String rawValueY_1 = xmlPP.getAttributeValue("", "y_1");
        if (rawValueX_1 != null && rawValueY_1 != null) {
            points[1] = new float[]{
                    Float.parseFloat(rawValueX_1), Float.parseFloat(rawValueY_1)
            };
        }
        if (type == 5 || type == 6) {
            String rawValueX_2 = xmlPP.getAttributeValue("", "x_2");
            String rawValueY_2 = xmlPP.getAttributeValue("", "y_2");
            if (rawValueX_2 != null && rawValueY_2 != null) {
                points[2] = new float[]{
                        Float.parseFloat(rawValueX_2), Float.parseFloat(rawValueY_2)
                };
            }
        }
        if (type == 6) {
            String rawValueX_3 = xmlPP.getAttributeValue("", "x_3");
            String rawValueY_3 = xmlPP.getAttributeValue("", "y_3");
            if (rawValueX_3 != null && rawValueY_3 != null) {
                points[3] = new float[]{
                        Float.parseFloat(rawValueX_3), Float.parseFloat(rawValueY_3)
                };
            }
        }
        layer.setPoints(points);
        readOutlineProperties(xmlPP, layer);
        return layer;
    }

    /**
     * a method to read a Layer object from input stream to design TextLayer
     * it uses the text and font in the file to reconstruct the object with the same transformations and properties
     *
     * @param document the sketch document
     * @param xmlPP      input xml file
     * @return Layer object
     */
    private Layer readTextLayer(LayerDocument document, XmlPullParser xmlPP) {
        int w = document.getWidth();
        int h = document.getHeight();
        TextLayer layer = new TextLayer(w,h);
        String rawValueText = xmlPP.getAttributeValue("", "text");
        if (rawValueText != null) {
            layer.setText(rawValueText);
        }
        String rawValueFontFamily = xmlPP.getAttributeValue("", "font_family");
        if (rawValueFontFamily != null) {
            layer.setFontFamily(rawValueFontFamily);
        }
        String rawValueFontStyle = xmlPP.getAttributeValue("", "font_style");
        if (rawValueFontStyle != null) {
            layer.setFontStyle(Integer.parseInt(rawValueFontStyle));
        }
        readShapeProperties(xmlPP, layer);
        return layer;
    }

    /**
     * a method to read XML file and reconstruct the document and its items
     * it uses the start tag of each layer to decide which layer has to reconstructed
     * a layer contains all information essential to reconstruct again an object similar to original
     *
     * @param document the sketch document
     * @param inputStream     layer input stream
     * @param isTempSketch flag passed on when loading the layer bitmaps
     * @throws Exception throws every exception which is a problem in reading file
     */
    void readSketch(LayerDocument document, InputStream inputStream, boolean isTempSketch) throws Exception {
        List<Layer> newLayers = new ArrayList<>();
        XmlPullParser xmlPP = Xml.newPullParser();
        // A null encoding lets the parser detect the encoding from the stream itself.
        xmlPP.setInput(inputStream, null);
        xmlPP.next();
        // The first event after the document start must be the sketch root tag. Anything else
        // makes require throw before any layer is read.
        xmlPP.require(XmlPullParser.START_TAG, "", "sketch");
        String rawValueW = xmlPP.getAttributeValue("", "width");
        String rawValueH = xmlPP.getAttributeValue("", "height");
        // The document size is set before any layer is read, because every layer reader builds its
        // layer from document.getWidth() and getHeight(). If either attribute is missing, the
        // document keeps its current size.
        if (rawValueW != null && rawValueH != null) {
            document.setSize(Integer.parseInt(rawValueW), Integer.parseInt(rawValueH));
        }
        Layer layer;
        // The loop stops at the first END_TAG it meets at this level. Each layer case consumes its
        // own end tag, so that first END_TAG is the closing sketch tag. The layer order in the
        // file becomes the order of the document's layers.
        while (xmlPP.next() != XmlPullParser.END_TAG) {
            if (xmlPP.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlPP.getName();
            // Tag names not listed below leave type at -1, and none of the cases below handles
            // that value.
            int type = -1;
            switch (name) {
                case "background":
                    type = 0;
                    break;
                case "sketch_layer":
                    type = 1;
                    break;
                case "text_layer":
                    type = 2;
                    break;
                case "image_layer":
                    type = 3;
                    break;
                case "basic_shape_layer":
                    type = 4;
                    break;
                case "curve_layer":
                    type = 5;
                    break;
            }
            switch (type) {
                case 0:
                    xmlPP.require(XmlPullParser.START_TAG, "", "background");
                    layer = readBackgroundLayer(document, xmlPP);
                    newLayers.add(layer);
                    // Each layer element must be empty, because all of its data is in attributes.
                    // The next event must be its end tag, or require throws and the whole read is
                    // abandoned.
                    xmlPP.next();
                    xmlPP.require(XmlPullParser.END_TAG, "", "background");
                    break;

                case 1:
                    xmlPP.require(XmlPullParser.START_TAG, "", "sketch_layer");
                    layer = readSketchLayer(document, xmlPP, isTempSketch);
                    newLayers.add(layer);
                    xmlPP.next();
                    xmlPP.require(XmlPullParser.END_TAG, "", "sketch_layer");
                    break;

                case 2:
                    xmlPP.require(XmlPullParser.START_TAG, "", "text_layer");
                    layer = readTextLayer(document, xmlPP);
                    newLayers.add(layer);
                    xmlPP.next();
                    xmlPP.require(XmlPullParser.END_TAG, "", "text_layer");
                    break;

                case 3:
                    xmlPP.require(XmlPullParser.START_TAG, "", "image_layer");
                    layer = readImageLayer(document, xmlPP, isTempSketch);
                    newLayers.add(layer);
                    xmlPP.next();
                    xmlPP.require(XmlPullParser.END_TAG, "", "image_layer");
                    break;

                case 4:
                    xmlPP.require(XmlPullParser.START_TAG, "", "basic_shape_layer");
                    layer = readBasicShapeLayer(document, xmlPP);
                    newLayers.add(layer);
                    xmlPP.next();
                    xmlPP.require(XmlPullParser.END_TAG, "", "basic_shape_layer");
                    break;

                case 5:
                    xmlPP.require(XmlPullParser.START_TAG, "", "curve_layer");
                    layer = readCurveLayer(document, xmlPP);
                    newLayers.add(layer);
                    xmlPP.next();
                    xmlPP.require(XmlPullParser.END_TAG, "", "curve_layer");
                    break;
            }
        }
        inputStream.close();
        // Layers are collected in a local list and installed only here. If any layer fails to
        // read, the document keeps its previous layers, although the size from the root tag may
        // already have been applied.
        document.setLayers(newLayers);
    }

    /**
     * a method to read a Layer object from input stream to resizable shape
     * it uses some properties in the file to reconstruct such as type of shape
     * by using properties in the file the object is reconstructed with the same transformations and properties
     *
     * @param document the sketch document
     * @param xmlPP      input xml file
     * @return Layer object
     */
    private Layer readBasicShapeLayer(LayerDocument document, XmlPullParser xmlPP) {
        int w = document.getWidth();
        int h = document.getHeight();
        ResizableShape layer = new ResizableShape(w,h);
        String rawValueShapeType = xmlPP.getAttributeValue("", "shape_type");
        if (rawValueShapeType != null) {
            layer.setShapeType(Integer.parseInt(rawValueShapeType));
        }
        // These width and height belong to the shape and are separate from the document's own
        // width and height, which are stored on the root tag. Both must be present, or the shape
        // keeps the size it was given at construction.
        String rawValueW = xmlPP.getAttributeValue("", "width");
        String rawValueH = xmlPP.getAttributeValue("", "height");
        if (rawValueW != null && rawValueH != null) {
            layer.setSize(Float.parseFloat(rawValueW), Float.parseFloat(rawValueH));
        }
        readOutlineProperties(xmlPP, layer);
        return layer;
    }

    /**
     * a method to write the document and all of its layers into an xml file
     *
     * @param document the sketch document
     * @param fos             output file that everything is written on
     * @throws IOException when problem happens during writing
     */
    void writeSketch(LayerDocument document, FileOutputStream fos) throws IOException {
        List<Layer> layers = document.getLayers();
        XmlSerializer xmlSerializer = Xml.newSerializer();
        xmlSerializer.setOutput(fos, null);
        xmlSerializer.startTag("", "sketch");
        // The document size is stored on the root tag so that readSketch can apply it before it
        // builds any layer.
        xmlSerializer.attribute("", "width", document.getWidth() + "");
        xmlSerializer.attribute("", "height", document.getHeight() + "");
        // Layers are written in list order, so the stacking order survives a save and reload.
        // Items that match none of these classes are left out of the file. With an empty layer
        // list, only the bare sketch element is written.
        for (Layer item : layers) {
            // Each write method has a matching read case in readSketch. The tag names and
            // attribute names used here must stay identical to the ones the readers look up.
            if (item instanceof ColorLayer) {
                writeBackgroundLayer(xmlSerializer, (ColorLayer) item);
            } else if (item instanceof SketchLayer) {
                writeSketchLayer(xmlSerializer, (SketchLayer) item);
            } else if (item instanceof TextLayer) {
                writeTextLayer(xmlSerializer, (TextLayer) item);
            } else if (item instanceof BitmapLayer) {
                writeImageLayer(xmlSerializer, (BitmapLayer) item);
            } else if (item instanceof ResizableShape) {
                writeBasicShapeLayer(xmlSerializer, (ResizableShape) item);
            } else if (item instanceof ResizableCurveShape) {
                writeCurveLayer(xmlSerializer, (ResizableCurveShape) item);
            }
        }
        xmlSerializer.endTag("", "sketch");
        xmlSerializer.endDocument();
        fos.close();
    }

    /**
     * a method to read a Layer object from input stream to ColorLayer
     * it reads the color of the background layer
     *
     * @param document the sketch document
     * @param xmlPP      input xml file
     * @return Layer object
     */
    private Layer readBackgroundLayer(LayerDocument document, XmlPullParser xmlPP) {
        int w = document.getWidth();
        int h = document.getHeight();
        ColorLayer layer = new ColorLayer(w,h);
        String rawValueColor = xmlPP.getAttributeValue("", "color");
        if (rawValueColor != null) {
            // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException on anything else. The value written by
            // AppUtils.colorToHex must therefore stay in one of those forms.
            layer.setColor(Color.parseColor(rawValueColor));
        }
        return layer;
    }

    /**
     * a method to read a Layer object from input stream to SketchLayer
     * it uses some properties in the file to reconstruct such as the image created on it
     *
     * @param document the sketch document
     * @param xmlPP      input xml file
     * @param isTempSketch flag passed on when loading the layer bitmap
     * @return Layer object
     * @throws Exception when the layer bitmap could not be loaded
     */
    private Layer readSketchLayer(LayerDocument document, XmlPullParser xmlPP, boolean isTempSketch) throws Exception {
        int w = document.getWidth();
        int h = document.getHeight();
        SketchLayer layer = new SketchLayer(w,h);
        String rawValueBitmapName = xmlPP.getAttributeValue("", "bitmap_file_name");
        // The bitmap is looked up by the file name stored in the attribute. writeSketchLayer fills
        // that attribute from the layer's label, and the name is passed on as null if the
        // attribute is missing. A bitmap that cannot be loaded aborts the whole sketch read.
        Bitmap bitmap = fileManager.loadLayerBitmap(document, rawValueBitmapName, isTempSketch);
        if (bitmap == null) {
            throw new Exception("ImageLayer bitmap seems to be not exist");
        }
        layer.setBitmap(bitmap);
        readTransformProperties(xmlPP, layer);
        return layer;
    }

    /**
     * a method to read a Layer object from input stream to BitmapLayer
     * it uses some properties in the file to reconstruct such as the image imported on it
     *
     * @param document the sketch document
     * @param xmlPP      input xml file
     * @param isTempSketch flag passed on when loading the layer bitmap
     * @return Layer object
     * @throws Exception when the layer bitmap could not be loaded
     */
    private Layer readImageLayer(LayerDocument document, XmlPullParser xmlPP, boolean isTempSketch) throws Exception {
        int w = document.getWidth();
        int h = document.getHeight();
        BitmapLayer layer = new BitmapLayer(w,h);
        String rawValueBitmapName = xmlPP.getAttributeValue("", "bitmap_file_name");
        // Same lookup as for sketch layers. The name written by writeImageLayer is the layer's
        // label.
        Bitmap bitmap = fileManager.loadLayerBitmap(document, rawValueBitmapName, isTempSketch);
        if (bitmap == null) {
            throw new Exception("ImageLayer bitmap seems to be not exist");
        }
        layer.setBitmap(bitmap);
        readTransformProperties(xmlPP, layer);
        return layer;
    }

    /**
     * a method to read properties of a ShapeLayer object from the file such as color and gradient
     *
     * @param xmlPP input xml file
     * @param layer object
     */
    private void readShapeProperties(XmlPullParser xmlPP, ShapeLayer layer) {
        String colorAndGradient = xmlPP.getAttributeValue("", "color_and_gradient");
        if (colorAndGradient != null) {
            Log.d("XmlParser", colorAndGradient);
            // The raw gradient string is logged before it is decoded, so the exact text can be
            // seen if ColorGradient.deserialize rejects it.
            layer.setBrush(ColorGradient.deserialize(colorAndGradient));
        }
        // A text layer reaches this method directly, so it has color and transform attributes but
        // no stroke attributes.
        readTransformProperties(xmlPP, layer);
    }

    /**
     * a method to read an OutlineShape object from input stream and set properties related to that
     *
     * @param xmlPP input xml file
     * @param layer object
     */
    private void readOutlineProperties(XmlPullParser xmlPP, OutlinedShape layer) {
        String stroked = xmlPP.getAttributeValue("", "stroke");
        if (stroked != null) {
            layer.setStroked(Boolean.parseBoolean(stroked));
        }
        String strokeScale = xmlPP.getAttributeValue("", "stroke_scale");
        if (strokeScale != null) {
            layer.setStrokeWidth(Float.parseFloat(strokeScale));
        }
        // Outline properties end by reading the shape properties, and those end by reading the
        // transform properties. All of them come from the same start tag, so attribute names must
        // be unique across the three levels.
        readShapeProperties(xmlPP, layer);
    }

    /**
     * a method to read properties of a TransformableLayer object from input xml file
     * by reading these properties a TransformableLayer can be reconstructed accordingly
     *
     * @param xmlPP the start tag of the layer
     * @param layer object
     */
    private void readTransformProperties(XmlPullParser xmlPP, TransformableLayer layer) {
        String translateX = xmlPP.getAttributeValue("", "x");
        String translateY = xmlPP.getAttributeValue("", "y");
        // Translation is applied only when both x and y are present. The writer emits each one
        // separately, only when its getter is non-null, so a layer with only one of them loses its
        // translation on reload.
        if (translateX != null && translateY != null) {
            layer.setTranslation(Float.parseFloat(translateX), Float.parseFloat(translateY));
        }
        String scale = xmlPP.getAttributeValue("", "scale");
        if (scale != null) {
            layer.setContentScale(Float.parseFloat(scale));
        }
        String rotation = xmlPP.getAttributeValue("", "rotation");
        if (rotation != null) {
            layer.setRotation(Float.parseFloat(rotation));
        }
        String alpha = xmlPP.getAttributeValue("", "opacity");
        if (alpha != null) {
            layer.setAlpha(Float.parseFloat(alpha));
        }
        String hue = xmlPP.getAttributeValue("", "hue");
        // Integer.parseInt and Float.parseFloat throw NumberFormatException on malformed text. The
        // exception is unchecked, so it reaches the caller of readSketch even from methods that
        // declare no exception.
        if (hue != null) {
            layer.setHueRotation(Integer.parseInt(hue));
        }
        String saturation = xmlPP.getAttributeValue("", "saturation");
        if (saturation != null) {
            layer.setSaturation(Integer.parseInt(saturation));
        }
        String brightness = xmlPP.getAttributeValue("", "brightness");
        if (brightness != null) {
            layer.setBrightness(Integer.parseInt(brightness));
        }
        String contrast = xmlPP.getAttributeValue("", "contrast");
        if (contrast != null) {
            layer.setContrast(Integer.parseInt(contrast));
        }
        String temperature = xmlPP.getAttributeValue("", "temperature");
        if (temperature != null) {
            layer.setWarmth(Integer.parseInt(temperature));
        }
        String visibility = xmlPP.getAttributeValue("", "visibility");
        // Boolean.parseBoolean gives true only for "true", ignoring case. Any other text reads as
        // false, so for example a malformed visibility value hides the layer.
        if (visibility != null) {
            layer.setEnabled(Boolean.parseBoolean(visibility));
        }
        String horizontallyFlipped = xmlPP.getAttributeValue("", "horizontally_flipped");
        if (horizontallyFlipped != null) {
            layer.setFlippedHorizontally(Boolean.parseBoolean(horizontallyFlipped));
        }
        String verticallyFlipped = xmlPP.getAttributeValue("", "vertically_flipped");
        if (verticallyFlipped != null) {
            layer.setFlippedVertically(Boolean.parseBoolean(verticallyFlipped));
        }
    }

    /**
     * a method to write a SketchLayer object in xml format
     * a SketchLayer contains its transformation and the file name of its bitmap which are stored in the xml file
     *
     * @param xmlSerializer xmlSerializer to create an XML file
     * @param layer a Sketch Layer to be written into xml file
     * @throws IOException when there is a problem while writing into the xml file
     */
    private void writeSketchLayer(XmlSerializer xmlSerializer, SketchLayer layer) throws IOException {
        xmlSerializer.startTag("", "sketch_layer");
        // Attributes may be added only between startTag and endTag, with no content in between.
        // The transform attributes and the file name therefore all land on this one element.
        writeTransformProperties(xmlSerializer, layer);
        String fileName = layer.getLabel();
        xmlSerializer.attribute("", "bitmap_file_name", fileName);
        xmlSerializer.endTag("", "sketch_layer");
    }

    /**
     * a method to write a ColorLayer object in xml format
     * only the color of the background layer is stored in the xml file
     *
     * @param xmlSerializer xmlSerializer to create an XML file
     * @param layer       a Background Layer to be written into xml file
     * @throws IOException when there is a problem while writing into the xml file
     */
    private void writeBackgroundLayer(XmlSerializer xmlSerializer, ColorLayer layer) throws IOException {
        xmlSerializer.startTag("", "background");
        int color = layer.getColor();
        xmlSerializer.attribute("", "color", AppUtils.colorToHex(color));
        xmlSerializer.endTag("", "background");
    }

    /**
     * a method to write a TextLayer object in xml format
     * a TextLayer contains its transformation, color, text and font which are stored in the xml file
     *
     * @param xmlSerializer xmlSerializer to create an XML file
     * @param layer       a Text Layer to be written into xml file
     * @throws IOException when there is a problem while writing into the xml file
     */
    private void writeTextLayer(XmlSerializer xmlSerializer, TextLayer layer) throws IOException {
        xmlSerializer.startTag("", "text_layer");
        writeShapeProperties(xmlSerializer, layer);
        xmlSerializer.attribute("", "text", layer.getText());
        xmlSerializer.attribute("", "font_family", layer.getFontFamily());
        // The font style is written as an integer so that readTextLayer can parse it back with
        // Integer.parseInt.
        xmlSerializer.attribute("", "font_style", layer.getFontStyle() + "");
        xmlSerializer.endTag("", "text_layer");
    }

    /**
     * a method to write an BitmapLayer object in xml format
     * similar to SketchLayer but a little bit different
     * an Image Layer contains its transformation and the file name of its bitmap which are stored in the xml file
     *
     * @param xmlSerializer xmlSerializer to create an XML file
     * @param layer       an Image Layer to be written into xml file
     * @throws IOException when there is a problem while writing into the xml file
     */
    private void writeImageLayer(XmlSerializer xmlSerializer, BitmapLayer layer) throws IOException {
        xmlSerializer.startTag("", "image_layer");
        writeTransformProperties(xmlSerializer, layer);
        String fileName = layer.getLabel();
        xmlSerializer.attribute("", "bitmap_file_name", fileName);
        xmlSerializer.endTag("", "image_layer");
    }

    /**
     * a method to write a ResizableShape object in xml format
     * a ResizableShape contains its transformation, outline, shape type and size which are stored in the xml file
     *
     * @param xmlSerializer xmlSerializer to create an XML file
     * @param layer       a ResizableShape Layer which is to be written into xml file
     * @throws IOException when there is a problem while writing into the xml file
     */
    private void writeBasicShapeLayer(XmlSerializer xmlSerializer, ResizableShape layer) throws IOException {
        xmlSerializer.startTag("", "basic_shape_layer");
        writeOutlineProperties(xmlSerializer, layer);
        // shape_type is written as an integer and read back with Integer.parseInt.
        xmlSerializer.attribute("", "shape_type", layer.getShapeType() + "");
        xmlSerializer.attribute("", "width", layer.getWidth() + "");
        xmlSerializer.attribute("", "height", layer.getHeight() + "");
        xmlSerializer.endTag("", "basic_shape_layer");
    }

    /**
     * a method to write a CurveShapeLayer object in xml format
     * a CurveShapeLayer contains its transformation, outline, curve type and points which are stored in the xml file
     *
     * @param xmlSerializer xmlSerializer to create an XML file
     * @param layer       a CurvedShape Layer which is to be written into xml file
     * @throws IOException when there is a problem while writing into the xml file
     */
    private void writeCurveLayer(XmlSerializer xmlSerializer, ResizableCurveShape layer) throws IOException {
        xmlSerializer.startTag("", "curve_layer");
        writeOutlineProperties(xmlSerializer, layer);
        int shapeType = layer.getShapeType();
        xmlSerializer.attribute("", "curve_type", shapeType + "");
        xmlSerializer.attribute("", "x_0", layer.getPoints()[0][0] + "");
        xmlSerializer.attribute("", "y_0", layer.getPoints()[0][1] + "");
        xmlSerializer.attribute("", "x_1", layer.getPoints()[1][0] + "");
        xmlSerializer.attribute("", "y_1", layer.getPoints()[1][1] + "");
        // The writer emits x_2/y_2 for types 5 and 6 and x_3/y_3 for type 6 only. This mirrors
        // readCurveLayer. The point array must hold at least 3 or 4 entries for those types, or
        // this throws ArrayIndexOutOfBoundsException.
        if (shapeType == 5 || shapeType == 6) {
            xmlSerializer.attribute("", "x_2", layer.getPoints()[2][0] + "");
            xmlSerializer.attribute("", "y_2", layer.getPoints()[2][1] + "");
        }
        if (shapeType == 6) {
            xmlSerializer.attribute("", "x_3", layer.getPoints()[3][0] + "");
            xmlSerializer.attribute("", "y_3", layer.getPoints()[3][1] + "");
        }
        xmlSerializer.endTag("", "curve_layer");
    }

    /**
     * writing into xml about item status of an Outlined shape
     *
     * @param xmlSerializer xmlSerializer to create an XML file
     * @param layer       an Outlined Shape to be written into xml file
     * @throws IOException when there is a problem while writing into the xml file
     */
    private void writeOutlineProperties(XmlSerializer xmlSerializer, OutlinedShape layer) throws IOException {
        xmlSerializer.attribute("", "stroke", Boolean.toString(layer.isStroked()));
        xmlSerializer.attribute("", "stroke_scale", Float.toString(layer.getStrokeWidth()));
        // The write chain mirrors the read chain: outline, then shape, then transform. Everything
        // goes as attributes of the one open tag, so each attribute must be added before that
        // tag's endTag.
        writeShapeProperties(xmlSerializer, layer);
    }

    /**
     * writing into xml about item status and color of a Shape
     *
     * @param xmlSerializer xmlSerializer to create an XML file
     * @param layer       a shape to be written into xml file
     * @throws IOException when there is a problem while writing into the xml file
     */
    private void writeShapeProperties(XmlSerializer xmlSerializer, ShapeLayer layer) throws IOException {
        xmlSerializer.attribute("", "color_and_gradient", ColorGradient.serialize(layer.getBrush()));
        writeTransformProperties(xmlSerializer, layer);
    }

    /**
     * writing layer's transformation and adjustment properties to the xml file
     * so that they can be set accordingly when the layer is reconstructed
     *
     * @param xmlSerializer xmlSerializer to create an XML file
     * @param layer       a transformable item to be written into xml file
     * @throws IOException when there is a problem while writing into the xml file
     */
    private void writeTransformProperties(XmlSerializer xmlSerializer, TransformableLayer layer) throws IOException {
        // The translation getters may return null, and a null value is left out of the file
        // instead of being written as the text "null".
        if (layer.getTranslateX() != null) {
            xmlSerializer.attribute("", "x", layer.getTranslateX() + "");
        }
        if (layer.getTranslateY() != null) {
            xmlSerializer.attribute("", "y", layer.getTranslateY() + "");
        }
        xmlSerializer.attribute("", "scale", layer.getContentScale() + "");
        xmlSerializer.attribute("", "opacity", layer.getAlpha() + "");
        xmlSerializer.attribute("", "rotation", layer.getRotation() + "");
        xmlSerializer.attribute("", "hue", layer.getHueRotation() + "");
        xmlSerializer.attribute("", "saturation", layer.getSaturation() + "");
        xmlSerializer.attribute("", "brightness", layer.getBrightness() + "");
        xmlSerializer.attribute("", "contrast", layer.getContrast() + "");
        xmlSerializer.attribute("", "temperature", layer.getWarmth() + "");
        xmlSerializer.attribute("", "visibility", layer.isEnabled() + "");
        xmlSerializer.attribute("", "horizontally_flipped", layer.isFlippedHorizontally() + "");
        xmlSerializer.attribute("", "vertically_flipped", layer.isFlippedVertically() + "");
    }
}
