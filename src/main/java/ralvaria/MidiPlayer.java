/*
 * Draws strings whose digits and a few symbols appear as seven-segment glyphs built from filled
 * rectangles and triangles, and plays a MIDI resource through the Mobile Media API. measureText
 * and drawSegmentText use the same advance for each character, so the width measured first is
 * exactly the distance the drawing loop moves x, which RIGHT and HCENTER anchoring rely on. The
 * one-argument constructor plays sound only when AppState.volume is positive. A PlayerListener
 * closes the player at end of media or on error, and closes the input stream once the player
 * reports CLOSED. If loading, creating or starting fails, the error is logged and a short tone
 * plays instead.
 */
package ralvaria;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Class to implement sounds
 */
public class MidiPlayer {

    /**
     * Creates an instance without loading or playing anything; the drawing helpers are static and
     * need no instance.
     */
    public MidiPlayer(){

    }

    // Width of text as drawn by drawSegmentText
    protected static int measureText(String text, int height, Font fnt) {
        // Sums a per-character advance over the whole string; an empty string gives 0. Example
        // with height 16: "12:30" has four digits at 16 each plus a colon at 8, giving 72.
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // Each case here must stay in step with the amount drawSegmentText adds to x for the
            // same character, or anchored text will be shifted.
            switch (text.charAt(i)) {
            // 43 is '+'. It joins the digits, '-' and '"' in taking a full advance of height,
            // which equals actualTextWidth + gap in the drawer.
            case 43:
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '-':
            case '\"':
                width += height;
                break;
            // These four are drawn half-width. Integer division rounds down, so an odd height such
            // as 15 gives 7, the same as (actualTextWidth + gap) / 2 in the drawer.
            case ':':
            case '\'':
            case '.':
            // 176 is the degree sign as a char code.
            case 176:
                width += height / 2;
                break;
            // Letters, spaces and any other character are measured with the given font, because
            // the drawer renders them with that font and advances by charWidth.
            default:
                width += fnt.charWidth(text.charAt(i));
            }
        }
        // Only the advances are summed; the lineWidth shift that drawSegmentText applies to the
        // starting x is not part of this width.
        return width;
    }

    // Draws digits and symbols as seven-segment glyphs, other characters with the given font
    protected static void drawSegmentText(Graphics g, String text, Font fnt, int height, int x, int y, int anchorh, int anchorv) {
        // totalHeight is 1.5 × height and serves as the box for vertical anchoring. With height 16
        // it is 24, and a digit fills that box: its lowest pixel lies lineWidth (2) + 2 ×
        // segmentHeight (20) + lineWidth (2) = 24 below the anchored top.
        int totalHeight = height * 3 / 2;
        // Both anchors are compared for equality, so each must be a single Graphics constant. Any
        // anchorh other than RIGHT or HCENTER draws left-aligned, and any anchorv other than
        // BOTTOM, VCENTER or BASELINE draws from the top.
        if (anchorh == Graphics.RIGHT) {
            x -= measureText(text, height, fnt);
        } else if (anchorh == Graphics.HCENTER){
            // Centring subtracts half the measured width; for "12:30" at height 16 that is 72 / 2
            // = 36 pixels.
            x -= measureText(text, height, fnt) / 2;
        }
        if (anchorv == Graphics.BOTTOM) {
            y -= totalHeight;
        } else if (anchorv == Graphics.VCENTER){
            y -= totalHeight / 2;
        } else if (anchorv == Graphics.BASELINE){
            // BASELINE places the given y four fifths of the way down the box, so with height 16,
            // y moves up by 24 × 4 / 5 = 19.
            y -= totalHeight * 4 / 5;
        }
        // lineWidth is half the thickness of a stroke, since every bar is 2 × lineWidth + 1 pixels
        // thick. It never drops below 1, so strokes stay visible at small heights. For height 16
        // the values are lineWidth 2, gap 6, segmentHeight max(4, 12 − 2) = 10 and actualTextWidth
        // 10.
        int lineWidth = Math.max(1, height / 8);
        int gap = lineWidth * 2 + 2;
        // segmentHeight is the spacing from the top bar's centre row to the middle bar's, and from
        // the middle to the bottom. The floor of 4 applies to small heights: height 4 gives 6 / 2
        // − 1 = 2, which is raised to 4.
        int segmentHeight = Math.max(4, totalHeight / 2 - lineWidth);
        y = y + lineWidth; //Makes sure every segment fits
        x = x + lineWidth; //Makes sure every segment fits
        // actualTextWidth is the distance between the left and right stroke centres. Adding gap
        // back gives exactly height, the advance of a full glyph, which keeps x equal to what
        // measureText predicts.
        int actualTextWidth = height - gap;
        // Every case draws at the current x and then advances it, so each glyph is placed relative
        // to the end of the previous one.
        for (int ii = 0; ii < text.length(); ii++) {
            switch (text.charAt(ii)) {
            // A bar is a fillRect body plus pointed caps. Horizontal bars are centred on rows y, y
            // + segmentHeight and y + 2 × segmentHeight, with tips at x + 1 and x +
            // actualTextWidth. Vertical bars are centred on columns x and x + actualTextWidth. '0'
            // has no middle bar, so its upper and lower verticals both end at y + segmentHeight
            // and join into one continuous side.
            case '0':
                // top:
                g.fillRect(x + 1 + lineWidth, y - lineWidth, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                // Each horizontal bar gets two caps that point outward and span lineWidth on
                // either side of the bar's centre row.
                g.fillTriangle(x + 1, y, x + 1 + lineWidth, y - lineWidth, x + 1 + lineWidth, y + lineWidth);
                g.fillTriangle(x + actualTextWidth, y, x + actualTextWidth - lineWidth, y - lineWidth, x + actualTextWidth - lineWidth, y + lineWidth);
                // top-left:
                g.fillRect(x - lineWidth, y + lineWidth + 1, lineWidth * 2 + 1, segmentHeight - lineWidth * 2 - 1);
                g.fillTriangle(x, y + 1, x - lineWidth, y + 1 + lineWidth, x + lineWidth, y + 1 + lineWidth);
                // Each drawLine after a vertical cap retraces one slanted edge of the triangle
                // just filled.
                g.drawLine(x, y + 1, x + lineWidth, y + 1 + lineWidth);
                g.fillTriangle(x, y + segmentHeight, x - lineWidth, y + segmentHeight - lineWidth, x + lineWidth, y + segmentHeight - lineWidth);
                g.drawLine(x, y + segmentHeight, x + lineWidth, y + segmentHeight - lineWidth);
                // top-right:
                g.fillRect(x - lineWidth + actualTextWidth, y + lineWidth + 1, lineWidth * 2 + 1, segmentHeight - lineWidth * 2 - 1);
                g.fillTriangle(x + actualTextWidth, y + 1, x - lineWidth + actualTextWidth, y + 1 + lineWidth, x + lineWidth + actualTextWidth, y + 1 + lineWidth);
                g.drawLine(x + actualTextWidth, y + 1, x + lineWidth + actualTextWidth, y + 1 + lineWidth);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight, x - lineWidth + actualTextWidth, y + segmentHeight - lineWidth, x + lineWidth + actualTextWidth, y + segmentHeight - lineWidth);
                g.drawLine(x + actualTextWidth, y + segmentHeight, x + lineWidth + actualTextWidth, y + segmentHeight - lineWidth);
                // bottom-left:
                g.fillRect(x - lineWidth, y + lineWidth + segmentHeight, lineWidth * 2 + 1, segmentHeight - lineWidth * 2);
                g.fillTriangle(x, y + segmentHeight, x - lineWidth, y + segmentHeight + lineWidth, x + lineWidth, y + segmentHeight + lineWidth);
                g.drawLine(x, y + segmentHeight, x + lineWidth, y + segmentHeight + lineWidth);
                g.fillTriangle(x, y + segmentHeight * 2 - 1, x - lineWidth, y + segmentHeight * 2 - lineWidth - 1, x + lineWidth, y + segmentHeight * 2 - lineWidth - 1);
                g.drawLine(x, y + segmentHeight * 2 - 1, x + lineWidth, y + segmentHeight * 2 - lineWidth - 1);
                // bottom-right:
                g.fillRect(x - lineWidth + actualTextWidth, y + lineWidth + segmentHeight, lineWidth * 2 + 1, segmentHeight - lineWidth * 2 - 1);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight, x - lineWidth + actualTextWidth, y + segmentHeight + lineWidth, x + lineWidth + actualTextWidth, y + segmentHeight + lineWidth);
                g.drawLine(x + actualTextWidth, y + segmentHeight, x + lineWidth + actualTextWidth, y + segmentHeight + lineWidth);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight * 2 - 1, x - lineWidth + actualTextWidth, y + segmentHeight * 2 - lineWidth - 1, x + lineWidth + actualTextWidth, y + segmentHeight * 2 - lineWidth - 1);
                g.drawLine(x + actualTextWidth, y + segmentHeight * 2 - 1, x + lineWidth + actualTextWidth, y + segmentHeight * 2 - lineWidth - 1);
                // bottom:
                g.fillRect(x + 1 + lineWidth, y - lineWidth + segmentHeight * 2, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y + segmentHeight * 2, x + 1 + lineWidth, y + segmentHeight * 2 - lineWidth, x + 1 + lineWidth, y + segmentHeight * 2 + lineWidth);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight * 2, x + actualTextWidth - lineWidth, y + segmentHeight * 2 - lineWidth, x + actualTextWidth - lineWidth, y + segmentHeight * 2 + lineWidth);
                // A full glyph advances by actualTextWidth + gap, which is height.
                x += actualTextWidth + gap;
                break;
            // '1' uses only the right column. Its outer ends have no horizontal bar to meet, so
            // they get symmetric tips pointing straight up, at y + 1 − lineWidth, and straight
            // down, at y + 2 × segmentHeight − 1 + lineWidth. The two halves meet at y +
            // segmentHeight.
            case '1':
                g.fillRect(x + actualTextWidth - lineWidth, y + 1, lineWidth * 2 + 1, segmentHeight - lineWidth - 1);
                g.fillTriangle(x + actualTextWidth, y - lineWidth + 1, x + actualTextWidth - lineWidth, y + 1, x + actualTextWidth + lineWidth, y + 1);
                g.drawLine(x + actualTextWidth, y + 1 - lineWidth, x + actualTextWidth + lineWidth, y + 1);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight, x - lineWidth + actualTextWidth, y + segmentHeight - lineWidth, x + lineWidth + actualTextWidth, y + segmentHeight - lineWidth);
                g.drawLine(x + actualTextWidth, y + segmentHeight, x + lineWidth + actualTextWidth, y + segmentHeight - lineWidth);
                // The lower rect starts at y + lineWidth + segmentHeight, just below the cap
                // shared with the upper half.
                g.fillRect(x + actualTextWidth - lineWidth, y + lineWidth + segmentHeight, lineWidth * 2 + 1, segmentHeight - lineWidth - 1);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight, x - lineWidth + actualTextWidth, y + segmentHeight + lineWidth, x + lineWidth + actualTextWidth, y + segmentHeight + lineWidth);
                g.drawLine(x + actualTextWidth, y + segmentHeight, x + lineWidth + actualTextWidth, y + segmentHeight + lineWidth);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight * 2 - 1 + lineWidth, x + actualTextWidth - lineWidth, y + segmentHeight * 2 - 1, x + actualTextWidth + lineWidth, y + segmentHeight * 2 - 1);
                g.drawLine(x + actualTextWidth, y + segmentHeight * 2 - 1 + lineWidth, x + actualTextWidth + lineWidth, y + segmentHeight * 2 - 1);
                x += actualTextWidth + gap;
                break;
            // When a middle bar is present, the vertical halves stop one pixel short of the middle
            // row, at segmentHeight − 1 and 1 + segmentHeight. Their rects are therefore two
            // pixels shorter than in '0', which leaves room for the middle bar's pointed ends.
            case '2':
                // top:
                g.fillRect(x + 1 + lineWidth, y - lineWidth, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y, x + 1 + lineWidth, y - lineWidth, x + 1 + lineWidth, y + lineWidth);
                g.fillTriangle(x + actualTextWidth, y, x + actualTextWidth - lineWidth, y - lineWidth, x + actualTextWidth - lineWidth, y + lineWidth);
                // top-right:
                g.fillRect(x - lineWidth + actualTextWidth, y + lineWidth + 1, lineWidth * 2 + 1, segmentHeight - lineWidth * 2 - 2);
                g.fillTriangle(x + actualTextWidth, y + 1, x - lineWidth + actualTextWidth, y + 1 + lineWidth, x + lineWidth + actualTextWidth, y + 1 + lineWidth);
                g.drawLine(x + actualTextWidth, y + 1, x + lineWidth + actualTextWidth, y + 1 + lineWidth);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight - 1, x - lineWidth + actualTextWidth, y + segmentHeight - 1 - lineWidth, x + lineWidth + actualTextWidth, y + segmentHeight - 1 - lineWidth);
                g.drawLine(x + actualTextWidth, y + segmentHeight - 1, x + lineWidth + actualTextWidth, y + segmentHeight - 1 - lineWidth);
                // middle:
                g.fillRect(x + 1 + lineWidth, y - lineWidth + segmentHeight, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y + segmentHeight, x + 1 + lineWidth, y + segmentHeight - lineWidth, x + 1 + lineWidth, y + segmentHeight + lineWidth);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight, x + actualTextWidth - lineWidth, y + segmentHeight - lineWidth, x + actualTextWidth - lineWidth, y + segmentHeight + lineWidth);
                // bottom-left:
                g.fillRect(x - lineWidth, y + lineWidth + 1 + segmentHeight, lineWidth * 2 + 1, segmentHeight - lineWidth * 2 - 2);
                g.fillTriangle(x, y + 1 + segmentHeight, x - lineWidth, y + 1 + lineWidth + segmentHeight, x + lineWidth, y + 1 + lineWidth + segmentHeight);
                g.drawLine(x, y + 1 + segmentHeight, x + lineWidth, y + 1 + lineWidth + segmentHeight);
                g.fillTriangle(x, y + segmentHeight * 2 - 1, x - lineWidth, y + segmentHeight * 2 - lineWidth - 1, x + lineWidth, y + segmentHeight * 2 - lineWidth - 1);
                g.drawLine(x, y + segmentHeight * 2 - 1, x + lineWidth, y + segmentHeight * 2 - lineWidth - 1);
                // bottom:
                g.fillRect(x + 1 + lineWidth, y - lineWidth + segmentHeight * 2, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y + segmentHeight * 2, x + 1 + lineWidth, y + segmentHeight * 2 - lineWidth, x + 1 + lineWidth, y + segmentHeight * 2 + lineWidth);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight * 2, x + actualTextWidth - lineWidth, y + segmentHeight * 2 - lineWidth, x + actualTextWidth - lineWidth, y + segmentHeight * 2 + lineWidth);
                x += actualTextWidth + gap;
                break;
            // '3' follows the layout of '2' but keeps both vertical halves in the right column,
            // giving the top, top-right, middle, bottom-right and bottom bars.
            case '3':
                // top:
                g.fillRect(x + 1 + lineWidth, y - lineWidth, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y, x + 1 + lineWidth, y - lineWidth, x + 1 + lineWidth, y + lineWidth);
                g.fillTriangle(x + actualTextWidth, y, x + actualTextWidth - lineWidth, y - lineWidth, x + actualTextWidth - lineWidth, y + lineWidth);
                // top-right:
                g.fillRect(x - lineWidth + actualTextWidth, y + lineWidth + 1, lineWidth * 2 + 1, segmentHeight - lineWidth * 2 - 2);
                g.fillTriangle(x + actualTextWidth, y + 1, x - lineWidth + actualTextWidth, y + 1 + lineWidth, x + lineWidth + actualTextWidth, y + 1 + lineWidth);
                g.drawLine(x + actualTextWidth, y + 1, x + lineWidth + actualTextWidth, y + 1 + lineWidth);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight - 1, x - lineWidth + actualTextWidth, y + segmentHeight - 1 - lineWidth, x + lineWidth + actualTextWidth, y + segmentHeight - 1 - lineWidth);
                g.drawLine(x + actualTextWidth, y + segmentHeight - 1, x + lineWidth + actualTextWidth, y + segmentHeight - 1 - lineWidth);
                // middle:	    
                g.fillRect(x + 1 + lineWidth, y - lineWidth + segmentHeight, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y + segmentHeight, x + 1 + lineWidth, y + segmentHeight - lineWidth, x + 1 + lineWidth, y + segmentHeight + lineWidth);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight, x + actualTextWidth - lineWidth, y + segmentHeight - lineWidth, x + actualTextWidth - lineWidth, y + segmentHeight + lineWidth);
                // bottom-right:
                g.fillRect(x - lineWidth + actualTextWidth, y + lineWidth + 1 + segmentHeight, lineWidth * 2 + 1, segmentHeight - lineWidth * 2 - 2);
                g.fillTriangle(x + actualTextWidth, y + 1 + segmentHeight, x - lineWidth + actualTextWidth, y + 1 + lineWidth + segmentHeight, x + lineWidth + actualTextWidth, y + 1 + lineWidth + segmentHeight);
                g.drawLine(x + actualTextWidth, y + 1 + segmentHeight, x + lineWidth + actualTextWidth, y + 1 + lineWidth + segmentHeight);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight * 2 - 1, x - lineWidth + actualTextWidth, y + segmentHeight * 2 - lineWidth - 1, x + lineWidth + actualTextWidth, y + segmentHeight * 2 - lineWidth - 1);
                g.drawLine(x + actualTextWidth, y + segmentHeight * 2 - 1, x + lineWidth + actualTextWidth, y + segmentHeight * 2 - lineWidth - 1);
                // bottom:
                g.fillRect(x + 1 + lineWidth, y - lineWidth + segmentHeight * 2, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y + segmentHeight * 2, x + 1 + lineWidth, y + segmentHeight * 2 - lineWidth, x + 1 + lineWidth, y + segmentHeight * 2 + lineWidth);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight * 2, x + actualTextWidth - lineWidth, y + segmentHeight * 2 - lineWidth, x + actualTextWidth - lineWidth, y + segmentHeight * 2 + lineWidth);
                x += actualTextWidth + gap;
                break;
            // '4' has no top bar, so both upper verticals start at y + 1 with tips pointing
            // straight up at y + 1 − lineWidth. The lower right stroke ends in a downward tip, as
            // in '1'.
            case '4':
                // top-left:
                g.fillRect(x - lineWidth, y + 1, lineWidth * 2 + 1, segmentHeight - lineWidth - 2);
                g.fillTriangle(x, y + 1 - lineWidth, x - lineWidth, y + 1, x + lineWidth, y + 1);
                g.drawLine(x, y + 1 - lineWidth, x + lineWidth, y + 1);
                g.fillTriangle(x, y + segmentHeight - 1, x - lineWidth, y + segmentHeight - lineWidth - 1, x + lineWidth, y + segmentHeight - lineWidth - 1);
                g.drawLine(x, y + segmentHeight - 1, x + lineWidth, y + segmentHeight - lineWidth - 1);
                // top-right:
                g.fillRect(x - lineWidth + actualTextWidth, y + 1, lineWidth * 2 + 1, segmentHeight - lineWidth - 2);
                g.fillTriangle(x + actualTextWidth, y + 1 - lineWidth, x - lineWidth + actualTextWidth, y + 1, x + lineWidth + actualTextWidth, y + 1);
                g.drawLine(x + actualTextWidth, y + 1 - lineWidth, x + lineWidth + actualTextWidth, y + 1);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight - 1, x - lineWidth + actualTextWidth, y + segmentHeight - lineWidth - 1, x + lineWidth + actualTextWidth, y + segmentHeight - lineWidth - 1);
                g.drawLine(x + actualTextWidth, y + segmentHeight - 1, x + lineWidth + actualTextWidth, y + segmentHeight - lineWidth - 1);
                // middle:
                g.fillRect(x + 1 + lineWidth, y - lineWidth + segmentHeight, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y + segmentHeight, x + 1 + lineWidth, y + segmentHeight - lineWidth, x + 1 + lineWidth, y + segmentHeight + lineWidth);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight, x + actualTextWidth - lineWidth, y + segmentHeight - lineWidth, x + actualTextWidth - lineWidth, y + segmentHeight + lineWidth);
                // bottom-right:
                g.fillRect(x - lineWidth + actualTextWidth, y + lineWidth + 1 + segmentHeight, lineWidth * 2 + 1, segmentHeight - lineWidth - 2);
                g.fillTriangle(x + actualTextWidth, y + 1 + segmentHeight, x - lineWidth + actualTextWidth, y + 1 + lineWidth + segmentHeight, x + lineWidth + actualTextWidth, y + 1 + lineWidth + segmentHeight);
                g.drawLine(x + actualTextWidth, y + 1 + segmentHeight, x + lineWidth + actualTextWidth, y + 1 + lineWidth + segmentHeight);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight * 2 - 1 + lineWidth, x + actualTextWidth - lineWidth, y + segmentHeight * 2 - 1, x + actualTextWidth + lineWidth, y + segmentHeight * 2 - 1);
                g.drawLine(x + actualTextWidth, y + segmentHeight * 2 - 1 + lineWidth, x + actualTextWidth + lineWidth, y + segmentHeight * 2 - 1);
                x += actualTextWidth + gap;
                break;
            // '5' mirrors '2': it uses top-left in place of top-right and bottom-right in place of
            // bottom-left.
            case '5':
                // top:
                g.fillRect(x + 1 + lineWidth, y - lineWidth, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y, x + 1 + lineWidth, y - lineWidth, x + 1 + lineWidth, y + lineWidth);
                g.fillTriangle(x + actualTextWidth, y, x + actualTextWidth - lineWidth, y - lineWidth, x + actualTextWidth - lineWidth, y + lineWidth);
                // top-left:
                g.fillRect(x - lineWidth, y + lineWidth + 1, lineWidth * 2 + 1, segmentHeight - lineWidth * 2 - 2);
                g.fillTriangle(x, y + 1, x - lineWidth, y + 1 + lineWidth, x + lineWidth, y + lineWidth + 1);
                g.drawLine(x, y + 1, x + lineWidth, y + lineWidth + 1);
                g.fillTriangle(x, y + segmentHeight - 1, x - lineWidth, y + segmentHeight - lineWidth - 1, x + lineWidth, y + segmentHeight - lineWidth - 1);
                g.drawLine(x, y + segmentHeight - 1, x + lineWidth, y + segmentHeight - lineWidth - 1);
                // middle:
                g.fillRect(x + 1 + lineWidth, y - lineWidth + segmentHeight, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y + segmentHeight, x + 1 + lineWidth, y + segmentHeight - lineWidth, x + 1 + lineWidth, y + segmentHeight + lineWidth);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight, x + actualTextWidth - lineWidth, y + segmentHeight - lineWidth, x + actualTextWidth - lineWidth, y + segmentHeight + lineWidth);
                // bottom-right:	    
                g.fillRect(x - lineWidth + actualTextWidth, y + lineWidth + 1 + segmentHeight, lineWidth * 2 + 1, segmentHeight - lineWidth * 2 - 2);
                g.fillTriangle(x + actualTextWidth, y + 1 + segmentHeight, x - lineWidth + actualTextWidth, y + 1 + lineWidth + segmentHeight, x + lineWidth + actualTextWidth, y + 1 + lineWidth + segmentHeight);
                g.drawLine(x + actualTextWidth, y + 1 + segmentHeight, x + lineWidth + actualTextWidth, y + 1 + lineWidth + segmentHeight);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight * 2 - 1, x - lineWidth + actualTextWidth, y + segmentHeight * 2 - lineWidth - 1, x + lineWidth + actualTextWidth, y + segmentHeight * 2 - lineWidth - 1);
                g.drawLine(x + actualTextWidth, y + segmentHeight * 2 - 1, x + lineWidth + actualTextWidth, y + segmentHeight * 2 - lineWidth - 1);
                // bottom:
                g.fillRect(x + 1 + lineWidth, y - lineWidth + segmentHeight * 2, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y + segmentHeight * 2, x + 1 + lineWidth, y + segmentHeight * 2 - lineWidth, x + 1 + lineWidth, y + segmentHeight * 2 + lineWidth);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight * 2, x + actualTextWidth - lineWidth, y + segmentHeight * 2 - lineWidth, x + actualTextWidth - lineWidth, y + segmentHeight * 2 + lineWidth);
                x += actualTextWidth + gap;
                break;
            // '6' is '5' with the bottom-left stroke added.
            case '6':
                // top:
                g.fillRect(x + 1 + lineWidth, y - lineWidth, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y, x + 1 + lineWidth, y - lineWidth, x + 1 + lineWidth, y + lineWidth);
                g.fillTriangle(x + actualTextWidth, y, x + actualTextWidth - lineWidth, y - lineWidth, x + actualTextWidth - lineWidth, y + lineWidth);
                // top-left:
                g.fillRect(x - lineWidth, y + lineWidth + 1, lineWidth * 2 + 1, segmentHeight - lineWidth * 2 - 2);
                g.fillTriangle(x, y + 1, x - lineWidth, y + 1 + lineWidth, x + lineWidth, y + lineWidth + 1);
                g.drawLine(x, y + 1, x + lineWidth, y + lineWidth + 1);
                g.fillTriangle(x, y + segmentHeight - 1, x - lineWidth, y + segmentHeight - lineWidth - 1, x + lineWidth, y + segmentHeight - lineWidth - 1);
                g.drawLine(x, y + segmentHeight - 1, x + lineWidth, y + segmentHeight - lineWidth - 1);
                // middle:	   
                g.fillRect(x + 1 + lineWidth, y - lineWidth + segmentHeight, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y + segmentHeight, x + 1 + lineWidth, y + segmentHeight - lineWidth, x + 1 + lineWidth, y + segmentHeight + lineWidth);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight, x + actualTextWidth - lineWidth, y + segmentHeight - lineWidth, x + actualTextWidth - lineWidth, y + segmentHeight + lineWidth);
                // bottom-left:
                g.fillRect(x - lineWidth, y + lineWidth + 1 + segmentHeight, lineWidth * 2 + 1, segmentHeight - lineWidth * 2 - 2);
                g.fillTriangle(x, y + 1 + segmentHeight, x - lineWidth, y + 1 + lineWidth + segmentHeight, x + lineWidth, y + 1 + lineWidth + segmentHeight);
                g.drawLine(x, y + 1 + segmentHeight, x + lineWidth, y + 1 + lineWidth + segmentHeight);
                g.fillTriangle(x, y + segmentHeight * 2 - 1, x - lineWidth, y + segmentHeight * 2 - lineWidth - 1, x + lineWidth, y + segmentHeight * 2 - lineWidth - 1);
                g.drawLine(x, y + segmentHeight * 2 - 1, x + lineWidth, y + segmentHeight * 2 - lineWidth - 1);
                // bottom-right:
                g.fillRect(x - lineWidth + actualTextWidth, y + lineWidth + 1 + segmentHeight, lineWidth * 2 + 1, segmentHeight - lineWidth * 2 - 2);
                g.fillTriangle(x + actualTextWidth, y + 1 + segmentHeight, x - lineWidth + actualTextWidth, y + 1 + lineWidth + segmentHeight, x + lineWidth + actualTextWidth, y + 1 + lineWidth + segmentHeight);
                g.drawLine(x + actualTextWidth, y + 1 + segmentHeight, x + lineWidth + actualTextWidth, y + 1 + lineWidth + segmentHeight);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight * 2 - 1, x - lineWidth + actualTextWidth, y + segmentHeight * 2 - lineWidth - 1, x + lineWidth + actualTextWidth, y + segmentHeight * 2 - lineWidth - 1);
                g.drawLine(x + actualTextWidth, y + segmentHeight * 2 - 1, x + lineWidth + actualTextWidth, y + segmentHeight * 2 - lineWidth - 1);
                // bottom:
                g.fillRect(x + 1 + lineWidth, y - lineWidth + segmentHeight * 2, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y + segmentHeight * 2, x + 1 + lineWidth, y + segmentHeight * 2 - lineWidth, x + 1 + lineWidth, y + segmentHeight * 2 + lineWidth);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight * 2, x + actualTextWidth - lineWidth, y + segmentHeight * 2 - lineWidth, x + actualTextWidth - lineWidth, y + segmentHeight * 2 + lineWidth);
                x += actualTextWidth + gap;
                break;
            // '7' is a top bar plus a full right column. The upper right end meets the top bar
            // with a slanted cap, and the lower end has a downward tip. The two right halves meet
            // at y + segmentHeight with no gap, because there is no middle bar.
            case '7':
                // top:
                g.fillRect(x + 1 + lineWidth, y - lineWidth, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y, x + 1 + lineWidth, y - lineWidth, x + 1 + lineWidth, y + lineWidth);
                g.fillTriangle(x + actualTextWidth, y, x + actualTextWidth - lineWidth, y - lineWidth, x + actualTextWidth - lineWidth, y + lineWidth);
                // top-right:
                g.fillRect(x - lineWidth + actualTextWidth, y + lineWidth + 1, lineWidth * 2 + 1, segmentHeight - lineWidth * 2 - 1);
                g.fillTriangle(x + actualTextWidth, y + 1, x - lineWidth + actualTextWidth, y + 1 + lineWidth, x + lineWidth + actualTextWidth, y + 1 + lineWidth);
                g.drawLine(x + actualTextWidth, y + 1, x + lineWidth + actualTextWidth, y + 1 + lineWidth);
                // bottom - right:
                g.fillTriangle(x + actualTextWidth, y + segmentHeight, x - lineWidth + actualTextWidth, y + segmentHeight - lineWidth, x + lineWidth + actualTextWidth, y + segmentHeight - lineWidth);
                g.drawLine(x + actualTextWidth, y + segmentHeight, x + lineWidth + actualTextWidth, y + segmentHeight - lineWidth);
                // This rect spans segmentHeight − lineWidth − 1 pixels from just below the middle
                // row down to the downward tip.
                g.fillRect(x - lineWidth + actualTextWidth, y + lineWidth + segmentHeight, lineWidth * 2 + 1, segmentHeight - lineWidth - 1);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight, x - lineWidth + actualTextWidth, y + segmentHeight + lineWidth, x + lineWidth + actualTextWidth, y + segmentHeight + lineWidth);
                g.drawLine(x + actualTextWidth, y + segmentHeight, x + lineWidth + actualTextWidth, y + segmentHeight + lineWidth);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight * 2 - 1 + lineWidth, x + actualTextWidth - lineWidth, y + segmentHeight * 2 - 1, x + actualTextWidth + lineWidth, y + segmentHeight * 2 - 1);
                g.drawLine(x + actualTextWidth, y + segmentHeight * 2 - 1 + lineWidth, x + actualTextWidth + lineWidth, y + segmentHeight * 2 - 1);
                x += actualTextWidth + gap;
                break;
            // '8' draws all seven bars. The case below, '9', is the same without the bottom-left
            // stroke.
            case '8':
                // top:
                g.fillRect(x + 1 + lineWidth, y - lineWidth, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y, x + 1 + lineWidth, y - lineWidth, x + 1 + lineWidth, y + lineWidth);
                g.fillTriangle(x + actualTextWidth, y, x + actualTextWidth - lineWidth, y - lineWidth, x + actualTextWidth - lineWidth, y + lineWidth);
                // top-left:
                g.fillRect(x - lineWidth, y + lineWidth + 1, lineWidth * 2 + 1, segmentHeight - lineWidth * 2 - 2);
                g.fillTriangle(x, y + 1, x - lineWidth, y + 1 + lineWidth, x + lineWidth, y + lineWidth + 1);
                g.drawLine(x, y + 1, x + lineWidth, y + lineWidth + 1);
                g.fillTriangle(x, y + segmentHeight - 1, x - lineWidth, y + segmentHeight - lineWidth - 1, x + lineWidth, y + segmentHeight - lineWidth - 1);
                g.drawLine(x, y + segmentHeight - 1, x + lineWidth, y + segmentHeight - lineWidth - 1);
                // top-right:
                g.fillRect(x - lineWidth + actualTextWidth, y + lineWidth + 1, lineWidth * 2 + 1, segmentHeight - lineWidth * 2 - 2);
                g.fillTriangle(x + actualTextWidth, y + 1, x - lineWidth + actualTextWidth, y + 1 + lineWidth, x + lineWidth + actualTextWidth, y + lineWidth + 1);
                g.drawLine(x + actualTextWidth, y + 1, x + lineWidth + actualTextWidth, y + lineWidth + 1);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight - 1, x - lineWidth + actualTextWidth, y + segmentHeight - lineWidth - 1, x + lineWidth + actualTextWidth, y + segmentHeight - lineWidth - 1);
                g.drawLine(x + actualTextWidth, y + segmentHeight - 1, x + lineWidth + actualTextWidth, y + segmentHeight - lineWidth - 1);
                // middle:		    
                g.fillRect(x + 1 + lineWidth, y - lineWidth + segmentHeight, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y + segmentHeight, x + 1 + lineWidth, y + segmentHeight - lineWidth, x + 1 + lineWidth, y + segmentHeight + lineWidth);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight, x + actualTextWidth - lineWidth, y + segmentHeight - lineWidth, x + actualTextWidth - lineWidth, y + segmentHeight + lineWidth);
                // bottom-left:
                g.fillRect(x - lineWidth, y + lineWidth + 1 + segmentHeight, lineWidth * 2 + 1, segmentHeight - lineWidth * 2 - 2);
                g.fillTriangle(x, y + 1 + segmentHeight, x - lineWidth, y + 1 + lineWidth + segmentHeight, x + lineWidth, y + 1 + lineWidth + segmentHeight);
                g.drawLine(x, y + 1 + segmentHeight, x + lineWidth, y + 1 + lineWidth + segmentHeight);
                g.fillTriangle(x, y + segmentHeight * 2 - 1, x - lineWidth, y + segmentHeight * 2 - lineWidth - 1, x + lineWidth, y + segmentHeight * 2 - lineWidth - 1);
                g.drawLine(x, y + segmentHeight * 2 - 1, x + lineWidth, y + segmentHeight * 2 - lineWidth - 1);
                // bottom-right:
                g.fillRect(x - lineWidth + actualTextWidth, y + lineWidth + 1 + segmentHeight, lineWidth * 2 + 1, segmentHeight - lineWidth * 2 - 2);
                g.fillTriangle(x + actualTextWidth, y + 1 + segmentHeight, x - lineWidth + actualTextWidth, y + 1 + lineWidth + segmentHeight, x + lineWidth + actualTextWidth, y + 1 + lineWidth + segmentHeight);
                g.drawLine(x + actualTextWidth, y + 1 + segmentHeight, x + lineWidth + actualTextWidth, y + 1 + lineWidth + segmentHeight);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight * 2 - 1, x - lineWidth + actualTextWidth, y + segmentHeight * 2 - lineWidth - 1, x + lineWidth + actualTextWidth, y + segmentHeight * 2 - lineWidth - 1);
                g.drawLine(x + actualTextWidth, y + segmentHeight * 2 - 1, x + lineWidth + actualTextWidth, y + segmentHeight * 2 - lineWidth - 1);
                // bottom:
                g.fillRect(x + 1 + lineWidth, y - lineWidth + segmentHeight * 2, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y + segmentHeight * 2, x + 1 + lineWidth, y + segmentHeight * 2 - lineWidth, x + 1 + lineWidth, y + segmentHeight * 2 + lineWidth);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight * 2, x + actualTextWidth - lineWidth, y + segmentHeight * 2 - lineWidth, x + actualTextWidth - lineWidth, y + segmentHeight * 2 + lineWidth);
                x += actualTextWidth + gap;
                break;
            case '9':
                // top:
                g.fillRect(x + 1 + lineWidth, y - lineWidth, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y, x + 1 + lineWidth, y - lineWidth, x + 1 + lineWidth, y + lineWidth);
                g.fillTriangle(x + actualTextWidth, y, x + actualTextWidth - lineWidth, y - lineWidth, x + actualTextWidth - lineWidth, y + lineWidth);
                // top-left:
                g.fillRect(x - lineWidth, y + lineWidth + 1, lineWidth * 2 + 1, segmentHeight - lineWidth * 2 - 2);
                g.fillTriangle(x, y + 1, x - lineWidth, y + 1 + lineWidth, x + lineWidth, y + lineWidth + 1);
                g.drawLine(x, y + 1, x + lineWidth, y + lineWidth + 1);
                g.fillTriangle(x, y + segmentHeight - 1, x - lineWidth, y + segmentHeight - lineWidth - 1, x + lineWidth, y + segmentHeight - lineWidth - 1);
                g.drawLine(x, y + segmentHeight - 1, x + lineWidth, y + segmentHeight - lineWidth - 1);
                // top-right	    
                g.fillRect(x - lineWidth + actualTextWidth, y + lineWidth + 1, lineWidth * 2 + 1, segmentHeight - lineWidth * 2 - 2);
                g.fillTriangle(x + actualTextWidth, y + 1, x - lineWidth + actualTextWidth, y + 1 + lineWidth, x + lineWidth + actualTextWidth, y + lineWidth + 1);
                g.drawLine(x + actualTextWidth, y + 1, x + lineWidth + actualTextWidth, y + lineWidth + 1);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight - 1, x - lineWidth + actualTextWidth, y + segmentHeight - lineWidth - 1, x + lineWidth + actualTextWidth, y + segmentHeight - lineWidth - 1);
                g.drawLine(x + actualTextWidth, y + segmentHeight - 1, x + lineWidth + actualTextWidth, y + segmentHeight - lineWidth - 1);
                // middle:	    
                g.fillRect(x + 1 + lineWidth, y - lineWidth + segmentHeight, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y + segmentHeight, x + 1 + lineWidth, y + segmentHeight - lineWidth, x + 1 + lineWidth, y + segmentHeight + lineWidth);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight, x + actualTextWidth - lineWidth, y + segmentHeight - lineWidth, x + actualTextWidth - lineWidth, y + segmentHeight + lineWidth);
                // bottom-right:
                g.fillRect(x - lineWidth + actualTextWidth, y + lineWidth + 1 + segmentHeight, lineWidth * 2 + 1, segmentHeight - lineWidth * 2 - 2);
                g.fillTriangle(x + actualTextWidth, y + 1 + segmentHeight, x - lineWidth + actualTextWidth, y + 1 + lineWidth + segmentHeight, x + lineWidth + actualTextWidth, y + 1 + lineWidth + segmentHeight);
                g.drawLine(x + actualTextWidth, y + 1 + segmentHeight, x + lineWidth + actualTextWidth, y + 1 + lineWidth + segmentHeight);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight * 2 - 1, x - lineWidth + actualTextWidth, y + segmentHeight * 2 - lineWidth - 1, x + lineWidth + actualTextWidth, y + segmentHeight * 2 - lineWidth - 1);
                g.drawLine(x + actualTextWidth, y + segmentHeight * 2 - 1, x + lineWidth + actualTextWidth, y + segmentHeight * 2 - lineWidth - 1);
                // bottom:
                g.fillRect(x + 1 + lineWidth, y - lineWidth + segmentHeight * 2, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
                g.fillTriangle(x + 1, y + segmentHeight * 2, x + 1 + lineWidth, y + segmentHeight * 2 - lineWidth, x + 1 + lineWidth, y + segmentHeight * 2 + lineWidth);
                g.fillTriangle(x + actualTextWidth, y + segmentHeight * 2, x + actualTextWidth - lineWidth, y + segmentHeight * 2 - lineWidth, x + actualTextWidth - lineWidth, y + segmentHeight * 2 + lineWidth);
                x += actualTextWidth + gap;
                break;
            // The two dots are squares 2 × lineWidth + 1 wide, centred halfway down the upper and
            // lower segments. With segmentHeight 10 their centres are at y + 5 and y + 15. The
            // colon advances half a glyph.
            case ':':
                g.fillRect(x, y + segmentHeight / 2 - lineWidth, lineWidth * 2 + 1, lineWidth * 2 + 1);
                g.fillRect(x, y + segmentHeight * 3 / 2 - lineWidth, lineWidth * 2 + 1, lineWidth * 2 + 1);
                x += (actualTextWidth + gap) / 2;
                break;
            // A double quote is two bars, each 2 × lineWidth wide and 4 × lineWidth tall, hanging
            // from the top row. The second starts 3 × lineWidth to the right, which leaves a
            // lineWidth gap between them. It takes a full advance.
            case '\"':
                g.fillRect(x, y, lineWidth * 2, lineWidth * 4);
                g.fillRect(x + lineWidth * 3, y, lineWidth * 2, lineWidth * 4);
                x += actualTextWidth + gap;
                break;
            // The single quote is the first bar of '"' alone and advances half a glyph.
            case '\'':
                g.fillRect(x, y, lineWidth * 2, lineWidth * 4);
                x += (actualTextWidth + gap) / 2;
                break;
            // '-' is the middle bar alone, with the same body and caps as the digits' middle bars.
            case '-':
		g.fillRect(x + 1 + lineWidth, y - lineWidth + segmentHeight, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
		g.fillTriangle(x + 1, y + segmentHeight, x + 1 + lineWidth, y + segmentHeight - lineWidth, x + 1 + lineWidth, y + segmentHeight + lineWidth);
		g.fillTriangle(x + actualTextWidth, y + segmentHeight, x + actualTextWidth - lineWidth, y + segmentHeight - lineWidth, x + actualTextWidth - lineWidth, y + segmentHeight + lineWidth);
                x += actualTextWidth + gap;
		break;
            // '+' adds a vertical bar centred on x + actualTextWidth / 2 across the middle bar. It
            // is actualTextWidth − 2 × lineWidth − 1 pixels long, roughly as tall as the
            // horizontal bar is wide.
            case '+':
		g.fillRect(x - lineWidth + actualTextWidth/2, y + segmentHeight - actualTextWidth/2 + lineWidth + 1, 1 + lineWidth * 2, actualTextWidth - lineWidth * 2 - 1);
		g.fillRect(x + 1 + lineWidth, y - lineWidth + segmentHeight, actualTextWidth - lineWidth * 2 - 1, 1 + lineWidth * 2);
		g.fillTriangle(x + 1, y + segmentHeight, x + 1 + lineWidth, y + segmentHeight - lineWidth, x + 1 + lineWidth, y + segmentHeight + lineWidth);
		g.fillTriangle(x + actualTextWidth, y + segmentHeight, x + actualTextWidth - lineWidth, y + segmentHeight - lineWidth, x + actualTextWidth - lineWidth, y + segmentHeight + lineWidth);
                x += actualTextWidth + gap;
		break;
            // '.' is a square centred on the bottom row, y + 2 × segmentHeight, and advances half
            // a glyph.
            case '.':
                g.fillRect(x, y + segmentHeight * 2 - lineWidth, lineWidth * 2 + 1, lineWidth * 2 + 1);
                x += (actualTextWidth + gap) / 2;
                break;
            case 176://Only degree sign, not letters
		{
		    // The ring diameter is three stroke widths, capped at 16 pixels; lineWidth 2 gives 6.
		    // Five full-circle arcs, each offset by one pixel in a plus pattern, thicken the
		    // outline.
		    int r = Math.min(16, lineWidth * 3);
		    g.drawArc(x - lineWidth + 1, y, r, r, 0, 360);
		    g.drawArc(x - lineWidth, y + 1, r, r, 0, 360);
		    g.drawArc(x - lineWidth + 1, y + 1, r, r, 0, 360);
		    g.drawArc(x - lineWidth + 2, y + 1, r, r, 0, 360);
		    g.drawArc(x - lineWidth + 1, y + 2, r, r, 0, 360);
		    x += (actualTextWidth + gap) / 2;
		}
		break;
            default:
		//Use normal font when rendering letters
		g.setFont(fnt);
		// The character is drawn 3 pixels left of x, with its baseline at y + segmentHeight × 1.6,
		// which is 16 pixels below y when segmentHeight is 10.
		g.drawString(text.substring(ii, ii + 1), x - 3, y + (int)(segmentHeight * 1.6), Graphics.BASELINE | Graphics.LEFT);
		// This advances by the same charWidth that measureText adds for this character.
		x += fnt.charWidth(text.charAt(ii));
            }
        }
    }

    /**
     * Does nothing when AppState.volume is 0 or less. Otherwise it starts playback and returns,
     * keeping no field for the Player, so only the listener holds on to it afterwards.
     */
    public MidiPlayer(String midifile) {
        if (AppState.volume > 0)
            try {
                // The stream is final so the anonymous listener can capture it. It stays open
                // while the player may read it and is closed only after the CLOSED event.
                final InputStream stream = this.getClass().getResourceAsStream(midifile);
                // "audio/midi" is the MIME content type the Manager uses to select a MIDI player
                // for the stream.
                Player player = Manager.createPlayer(stream, "audio/midi");
                player.addPlayerListener(new PlayerListener() {
                    public void playerUpdate(Player p, String event, Object data) {
                        // Closing the player on end of media or error causes a CLOSED event, which
                        // reaches the branch below and closes the stream. This ties the stream's
                        // lifetime to the player's.
                        if (END_OF_MEDIA.equals(event) || ERROR.equals(event)) {
                            p.close();
                        } else if (CLOSED.equals(event)) {
                            try {
                                // An IOException while closing the stream is ignored, because
                                // playback is already over.
                                stream.close();
                            } catch (IOException ioerr) { }
                        }
                    }
                });
                // If start fails, the player is closed at once and the exception is rethrown. The
                // outer handler then still logs it and plays the fallback tone.
                try {
                    player.start();
                } catch (Exception starterr) {
                    player.close();
                    throw starterr;
                }
                try {
                    // The volume is applied after start succeeds. getControl returns null when the
                    // player offers no VolumeControl, and the default level then stays. Any
                    // exception here is swallowed, so a volume problem never stops playback.
                    // setLevel works on the MMAPI range 0 to 100.
                    VolumeControl volume_control = (VolumeControl) player.getControl("VolumeControl");
                    if (volume_control != null)
                        volume_control.setLevel(AppState.volume);
                } catch (Exception volerr) { }
            } catch (Exception err) {
                // Failures in getting the resource, creating the player or starting it all land
                // here. The error text is logged with the tag "MidiPlayer" before the fallback
                // sound.
                AppState.logError(err.toString(), "MidiPlayer");
                try {
                    // The fallback is a 300 ms tone of MIDI note 74 at AppState.volume. Any error
                    // from it is ignored, so no Exception escapes the constructor.
                    Manager.playTone(74, 300, AppState.volume);
                } catch (Exception tone_err) { }
            }
    }

}
