/*
 * Static helpers that draw onto a MIDP Graphics: a circled speed code, tiled boxes behind text,
 * thick lines, text that scrolls inside a clip width, bent arrows, text laid along a line, a lit
 * or dark fraction disc, a coloured signal dot, and sky plots of sample points and bodies. They
 * read shared state from Alerts (tile images, icon sheet, line width, clock, sine table, screen
 * width), AppState (palette, start time, debug flag) and SkyCalculator (position arrays). Several
 * helpers change the colour, font or clip of the Graphics and leave it changed, so callers should
 * set their own colour afterwards. drawAlignedText fills its box through tileImage, which draws
 * each piece through drawImageRegion. The instance fields are filled only by the constructor and
 * are not read by any static helper.
 */
package ralvaria;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Painter {
    // Have a single Painter class to draw various shapes.
    String label;
    /**
     * Coordinates are narrowed from int to short, so values outside -32768..32767 wrap around.
     */
    short atDistance, top, width, height;
    int colour;
    int id;
    
    /**
     * When ident is 0 the id is taken from text.hashCode(), so text must then be non-null; any
     * other ident is used as given.
     */
    public Painter(Alignment alignment, String text, int left, int t, int w, int h, int col, int ident) {
        label = text;
        atDistance = (short)left;
        top = (short)t;
        width = (short)w;
        height = (short)h;
        colour = col;
        if (ident == 0)
            id = text.hashCode();
        else
            id = ident;
    }
    
    /**
     * Leaves every field at its default: null label, zero coordinates, colour and id.
     */
    public Painter() {}
    
    /**
     * Draws a red disc of diameter d centred on (x, y), then a disc 3/4 as wide inset by d/8 on
     * each side; for d = 32 the boxes are (x-16, y-16, 32, 32) and (x-12, y-12, 24, 24). The text
     * is centred by putting its top half a font height above y, and f stays set on g afterwards.
     */
    protected static void drawCircleLabel(Graphics g, byte code, int x, int y, int d, Font f) {
        g.setColor(0xFF0000);
        g.fillArc(x-d/2, y-d/2, d, d, 0, 360);
        g.drawArc(x-d/2, y-d/2, d, d, 0, 360);
        g.setColor(AppState.colorOf(21));
        g.fillArc(x-d/2+d/8, y-d/2+d/8, d*3/4, d*3/4, 0, 360);
        g.drawArc(x-d/2+d/8, y-d/2+d/8, d*3/4, d*3/4, 0, 360);
        g.setColor(AppState.colorOf(20));
        g.setFont(f);
        g.drawString(TrackFormat.formatSpeedCode(code, false), x, y-f.getHeight()/2,
                Graphics.HCENTER|Graphics.TOP);
    }

    /**
     * The tile is the entry of Alerts.tileImages at the index returned by AppState.colorOf(15). If
     * one tile covers the area, its top-left part is drawn once. Otherwise copies are laid in
     * columns and rows, and Math.min crops the last column and row: width 50 with a 20-pixel tile
     * draws at offsets 0, 20 and 40 with widths 20, 20 and 10.
     */
    protected static void tileImage(Graphics g, int x, int y, int width, int height) {
        if(Alerts.tileImages[AppState.colorOf(15)].getWidth() >= width && 
                Alerts.tileImages[AppState.colorOf(15)].getHeight() >= height) {
            drawImageRegion(g, Alerts.tileImages[AppState.colorOf(15)], 0, 0, width, height, x, y, 0);
        } else {
            for(int i = 0; i < width; i += Alerts.tileImages[AppState.colorOf(15)].getWidth())
                for(int j = 0; j < height; j += Alerts.tileImages[AppState.colorOf(15)].getHeight())
                    drawImageRegion(g, Alerts.tileImages[AppState.colorOf(15)], 0, 0, Math.min(width-i, Alerts.tileImages[AppState.colorOf(15)].getWidth()), Math.min(height-j, Alerts.tileImages[AppState.colorOf(15)].getHeight()), i+x, j+y, 0);
        }
    }
    
    /**
     * Draws only when the icon sheet is loaded. The source cell starts at column 2, row 16 in
     * cellSize units and is cropped to 15/16 of a cell; with cellSize 16 that is a 15x15 region at
     * (32, 256). It lands at (2, 2) with a top-left anchor, whatever the other arguments are.
     */
    protected static void drawBadge(Graphics g, boolean oval, int cx, int cy, int w, int h) {
        if (Alerts.iconSheet != null)
            drawImageRegion(g, Alerts.iconSheet, 2*Alerts.cellSize, 16*Alerts.cellSize, Alerts.cellSize*15/16, Alerts.cellSize*15/16, 2, 2, Graphics.TOP | Graphics.LEFT);
    }
        
    /**
     * The region is drawn with transform 0 (no rotation or mirroring), and the last parameter is
     * passed on as the anchor, so 0 places the region by its top-left corner.
     */
    protected static void drawImageRegion(Graphics g, Image image, int xsrc, int ysrc,
	    int width, int height, int xdest, int ydest, int trans) {
        g.drawRegion(image, xsrc, ysrc, width, height, 0, xdest, ydest, trans);
    }
    
    /**
     * The box is two pixels wider than the text and two pixels shorter than the font, starting one
     * pixel below the text top. Only the six anchors tested below get a box, and an anchor of 0 is
     * treated as top-left. For RIGHT|TOP at x = 100 with text width 40, the box spans x 59..100.
     */
    protected static void drawAlignedText(Graphics g, String text, int x, int y, int alignment, int color, int boxColor) {
        final int w = g.getFont().stringWidth(text);
        
        g.setColor(boxColor);

        // Fill a tiled box behind the text according to its anchor
        if (alignment == Graphics.LEFT+Graphics.TOP || alignment == 0) {
            tileImage(g, x-1, y+1, w+2, g.getFont().getHeight()-2);
        } else if (alignment == Graphics.RIGHT+Graphics.TOP) {
            tileImage(g, x-w-1, y+1, w+2, g.getFont().getHeight()-2);
        } else if (alignment == Graphics.HCENTER+Graphics.TOP) {
            tileImage(g, x-w/2-1, y+1, w+2, g.getFont().getHeight()-2);
        } else if (alignment == Graphics.HCENTER+Graphics.BOTTOM) {
            tileImage(g, x-w/2-1, y-g.getFont().getHeight()+1, w+2, g.getFont().getHeight()-2);
        } else if (alignment == Graphics.LEFT+Graphics.BOTTOM) {
            tileImage(g, x-1, y-g.getFont().getHeight()+1, w+2, g.getFont().getHeight()-2);
        } else if (alignment == Graphics.RIGHT+Graphics.BASELINE) {
            // For a baseline anchor, y is the baseline, so the box top is found by subtracting the
            // font's baseline position.
            tileImage(g, x-w-1, y-g.getFont().getBaselinePosition()+1, w+2, g.getFont().getHeight()-2);
        }
        
        g.setColor(color);
        g.drawString(text, x, y, alignment);
    }
    
    /**
     * Uses the current colour. A width below 2 also draws the plain line, and the band is filled
     * in either case.
     */
    protected static void drawThickLine(Graphics g, int x1, int y1, int x2, int y2) {
        final int lineWidth = Alerts.lineWidth;
        if (lineWidth < 2)
            g.drawLine(x1,y1,x2,y2);
        // Fill the band around the line with two triangles
        if (Math.abs(x2-x1) > Math.abs(y2-y1)) {
            g.fillTriangle(x2, y2+lineWidth, x1, y1+lineWidth, x1, y1-lineWidth);
            g.fillTriangle(x2, y2+lineWidth, x2, y2-lineWidth, x1, y1-lineWidth);
        } else {
            g.fillTriangle(x2+lineWidth, y2, x1+lineWidth, y1, x1-lineWidth, y1);
            g.fillTriangle(x2+lineWidth, y2, x2-lineWidth, y2, x1-lineWidth, y1);
        }
    }

    protected static void drawScrollingText(Graphics g, String text, int x, int y,
	    int cliparea, int axis, int yoff, boolean recalculate) {
        final int w = g.getFont().stringWidth(text);
        // The current clip rectangle is saved so it can be restored after the narrowed clips
        // below.
        final int top = g.getClipX();
        final int left = g.getClipY();
        final int rightClip = g.getClipWidth();
        final int bottomClip = g.getClipHeight();
        final char dot = '\u2022';
        // A bullet with two spaces on each side, used to separate the copies of the scrolling
        // text.
        final String sep = new String("  "+dot+"  ");  // 2 spaces either side of the bullet

        // Right-anchored text is placed at the right edge of the clip area.
        if (w <= cliparea) {
            // Text fits: draw it in place
            g.drawString(text, x+(axis==Graphics.RIGHT?cliparea:0), y,
                    axis | yoff);
        } else if (w < cliparea * 3 / 2) {
            // Slightly too wide: oscillate the text to and fro
            final String t = text + " ";
            final int w2 = g.getFont().stringWidth(t);
            int angle;
            int dx = 0;

            if (recalculate) {
                // The phase is elapsed time divided by 4, taken modulo 1800 and clamped to
                // 450..1350. That clamp holds the offset still at each end of the cycle. The
                // resulting dx moves the text by up to w2-cliparea across the area; without
                // recalculate dx stays 0 and the text shows from its start.
                angle = Math.min(1350, Math.max(450, (int)((Alerts.currentTime-AppState.startTime)/4) % 1800));
                dx = (int)((1.0f-Alerts.sinTable[angle]) * (w2-cliparea) / 2);
            }

            // A HCENTER area is cliparea wide and centred on x. Any other axis clips from x
            // rightwards.
            if (axis == Graphics.HCENTER) {
                g.setClip(x-cliparea/2, left, cliparea, bottomClip);
                g.drawString(t,
                        x-dx-cliparea/2, y, Graphics.LEFT | yoff);
            } else {
                g.setClip(x, left, cliparea, bottomClip);
                g.drawString(t,
                        x-dx, y, Graphics.LEFT | yoff);
            }
        } else {
            // Much too wide: scroll a doubled copy of the text continuously
            final String t = text + sep;
            final int w2 = g.getFont().stringWidth(t);
            // Two copies are drawn so the second fills the gap as the first scrolls off. The
            // offset never exceeds one copy's width.
            final String dupText = t + t;
            int deltaX = 0;

            if (recalculate)
                deltaX = (int)((Alerts.currentTime-AppState.startTime)/30) % w2;

            if (axis == Graphics.HCENTER) {
                g.setClip(x-cliparea/2, left, cliparea, bottomClip);
                g.drawString(dupText,
                        x-deltaX-cliparea/2, y, Graphics.LEFT | yoff);
            } else {
                g.setClip(x, left, cliparea, bottomClip);
                g.drawString(dupText,
                        x-deltaX, y, Graphics.LEFT | yoff);
            }
        }
        // Restores the clip saved on entry, so callers see their own clip again whichever branch
        // ran.
        g.setClip(top, left, rightClip, bottomClip);
    }

    protected static void drawArrowHead(Graphics g, int tx, int ty, int hx, int hy, boolean outline) {
        // Draw the line with two barbs from (tx, ty) towards points beside its midpoint
        g.drawLine(tx, ty, hx, hy);
        // Barb ends sit at the midpoint pushed sideways by a fifth of the vector. For (0,0) to
        // (100,0) the midpoint is (50,0) and the ends are (50,-20) and (50,20), so the barbs meet
        // at (tx, ty).
        g.drawLine(tx, ty, (tx+hx)/2+(hy-ty)/5, (ty+hy)/2-(hx-tx)/5);
        g.drawLine(tx, ty, (tx+hx)/2-(hy-ty)/5, (ty+hy)/2+(hx-tx)/5);
    }

    protected static void drawRotatedArrow(Graphics g, float rot, int x, int y, int b, int a, boolean outline) {
        // Draw a turn arrow of half width b and length a, bent by rot degrees
        final float costh = (float)Math.cos(Math.toRadians(rot));
        final float sinth = (float)Math.sin(Math.toRadians(rot));
        // The stem is shifted left by 3/4 of the arm's horizontal reach so the bent arrow stays
        // roughly centred on x. The rectangle drawn next is 2b wide and runs 2a down from y-1.
        final int tail = (int)((double)(x-a*sinth*0.75));
        
        g.fillRect(tail-b, y-1, b<<1, a<<1);
        if (rot > 0) {
            // For positive rot the arm starts at the stem's right edge. With rot = 90 the first
            // two triangles make a rectangle from xOfPoint to xOfPoint+a and 2b high above y. The
            // third triangle is the head, with corners (xOfPoint+0.95a, y+b), (xOfPoint+0.95a,
            // y-3b) and (xOfPoint+2.25a, y-b), pointing right.
            final int xOfPoint = tail+b;
            g.fillTriangle(xOfPoint, y,
                    (int)(xOfPoint+a*sinth),
                    (int)((double)(y-a*costh)),
                    (int)((double)(xOfPoint+a*sinth-b*2*costh)),
                    (int)((double)(y-a*costh-b*2*sinth)));
            g.fillTriangle(xOfPoint, y,
                    (int)((double)(xOfPoint-b*2*costh)),
                    (int)((double)(y-b*2*sinth)),
                    (int)((double)(xOfPoint+a*sinth-b*2*costh)),
                    (int)((double)(y-a*costh-b*2*sinth)));
            g.fillTriangle(
                    (int)((double)(xOfPoint+a*sinth*0.95+b*costh)),
                    (int)((double)(y-a*costh*0.95+b*sinth)),
                    (int)((double)(xOfPoint+a*sinth*0.95-b*3*costh)),
                    (int)((double)(y-a*costh*0.95-b*3*sinth)),
                    (int)((double)(xOfPoint+a*sinth*2.25-b*costh)),
                    (int)((double)(y-a*costh*2.25-b*sinth)));
            if (outline) {
                // Ring at the foot of the arrow
                if (rot > 90.0f) {
                    // The outer ring uses the current colour and the inner disc colorOf(0), which
                    // stays set afterwards. Past 90 degrees the ring moves up by half of b and
                    // left by b*sinth; otherwise it moves left by b and up by half of b*sinth.
                    g.fillArc(xOfPoint-b*5/2-(int)(b*sinth), y-b*5/2-b/2, 5*b, 5*b, 0, 360);
                    g.setColor(AppState.colorOf(0));
                    g.fillArc(xOfPoint-b-(int)(b*sinth), y-b-b/2,
                            b<<1, b<<1, 0, 360);
                } else {
                    g.fillArc(xOfPoint-b*5/2-b, y-b*5/2-(int)(b*sinth/2),
                            5*b, 5*b, 0, 360);
                    g.setColor(AppState.colorOf(0));
                    g.fillArc(xOfPoint-b-b, y-b-(int)(b*sinth/2),
                            b<<1, b<<1, 0, 360);
                }
            } else {
                // Without outline, an arc of radius 2b centred on the arm's start starts at
                // 125-rot degrees and sweeps rot+60 degrees.
                g.fillArc(xOfPoint-(b<<1), y-(b<<1), b<<2, b<<2, 125-(int)rot, (int)rot+60);
            }
        } else {
            // Zero and negative rot use the mirrored layout, with the arm starting at the stem's
            // left edge and the width offsets reversed in sign.
            final int xOfPoint = tail-b;
            g.fillTriangle(xOfPoint, y,
                    (int)((double)(xOfPoint+a*sinth)),
                    (int)((double)(y-a*costh)),
                    (int)((double)(xOfPoint+a*sinth+b*2*costh)),
                    (int)((double)(y-a*costh+b*2*sinth)));
            g.fillTriangle(xOfPoint, y,
                    (int)((double)(xOfPoint+b*2*costh)),
                    (int)((double)(y+b*2*sinth)),
                    (int)((double)(xOfPoint+a*sinth+b*2*costh)),
                    (int)((double)(y-a*costh+b*2*sinth)));
            g.fillTriangle(
                    (int)((double)(xOfPoint+a*sinth*0.95-b*costh)),
                    (int)((double)(y-a*costh*0.95-b*sinth)),
                    (int)((double)(xOfPoint+a*sinth*0.95+b*3*costh)),
                    (int)((double)(y-a*costh*0.95+b*3*sinth)),
                    (int)((double)(xOfPoint+a*sinth*2.25+b*costh)),
                    (int)((double)(y-a*costh*2.25+b*sinth)));
            if (outline) {
                if (rot < -90.0f) {
                    g.fillArc(xOfPoint-b*5/2-(int)(b*sinth), y-b*5/2-b/2, 5*b, 5*b, 0, 360);
                    g.setColor(AppState.colorOf(0));
                    g.fillArc(xOfPoint-b-(int)(b*sinth), y-b-b/2,
                            b<<1, b<<1, 0, 360);
                } else{
                    g.fillArc(xOfPoint-b*5/2+b, y-b*5/2-Math.abs((int)(b*sinth/2)),
                            5*b, 5*b, 0, 360);
                    g.setColor(AppState.colorOf(0));
                    g.fillArc(xOfPoint-b+b, y-b-Math.abs((int)(b*sinth/2)),
                            b<<1, b<<1, 0, 360);
                }
            } else {
                // The joining arc here starts at -5 degrees and sweeps 90-rot degrees.
                g.fillArc(xOfPoint-(b<<1), y-(b<<1), b<<2, b<<2, -5, 90-(int)rot);
            }
        }
    }


    /**
     * Returns false when nothing is drawn: null or empty text, a line too short for the text, or a
     * line off screen. Otherwise it returns true. The font f stays set on the canvas.
     */
    protected static boolean drawCurvedText(Graphics canvas, String text, Font f, int tx, int ty, int hx, int hy) {
        // Write the text along the line from (tx, ty) to (hx, hy)
        if (text == null || text.length() == 0)
            return false;

        canvas.setFont(f);

        if (AppState.debugInfo) {
            // Debug: show the line
            canvas.drawLine(tx,ty,hx,hy);
        }

        // Up to three characters are centred on the line's midpoint with no length check.
        if (text.length() < 4) {
            canvas.drawString(text, (tx+hx)/2, (ty+hy)/2,
                    Graphics.BASELINE | Graphics.HCENTER);
            return true;
        }

        // Mostly horizontal lines must be at least as long as the text's width.
        if (Math.abs(tx-hx) > Math.abs(ty-hy)) {
            final int w = f.stringWidth(text);
            if (Math.abs(tx-hx) < w)
                return false;

            // Output text one character at a time according to its width
            final int bl = f.getHeight()/2;
            int textPos = 0;
            // Order arrow so method doesn't worry which end to draw
            if (tx > hx) {
                int d = hx;
                hx = tx;
                tx = d;
                d = hy;
                hy = ty;
                ty = d;
            }
            // Cull if on wrong side of screen
            if (hx < 0 || tx > Alerts.screenWidth)
                return false;

            final float m = (float)(hy-ty)/(hx-tx);
            // The text starts half its width before the midpoint, and y is moved by the same half
            // width times the slope, so the run is centred on the line.
            int xcentre = (tx+hx-w)/2, ypos = (ty+hy - (int)(m*w))/2;
            for (int i = 0; i < text.length(); i++) {
                final int d = f.charWidth(text.charAt(i));
                final int centre = textPos+d/2;
                canvas.drawString(text.substring(i,i+1), xcentre+centre,
                        ypos+(int)(m*centre)-bl,
                        Graphics.TOP | Graphics.HCENTER);
                if (AppState.debugInfo) {
                    // Debug: outline each character
                    canvas.drawRect(xcentre+centre-d/2, ypos+(int)(m*centre)-bl,
                            d, bl<<1);
                }
                // Advances by exactly the character width: d/2 + (d+1)/2 equals d for any integer,
                // for example 3 + 4 for d = 7.
                textPos = centre + (d+1)/2;    // Keep splitting advance width in two
            }
        }
        else {
            // Steep line: write the characters one below another, in capitals
            final String uppercase = text.toUpperCase();
            // The step between letters is the baseline position on a vertical line and shrinks as
            // the line tilts. With baseline 12 and |dx|/|dy| = 0.5 it is 12 * 2 / 2.5 = 9.6,
            // truncated to 9. The line's vertical extent must then cover step times letter count.
            int downStep = (int)(f.getBaselinePosition() * (2.5 - (double)Math.abs(tx-hx)/Math.abs(ty-hy))/2.5);
            if (Math.abs(ty-hy) < downStep*uppercase.length())
                return false;

            final int bl = f.getBaselinePosition()/2;
            // Cull if on wrong side of screen
            if (hx < 0 || tx > Alerts.screenWidth)
                return false;
            // Spread text along arrow rotating corresponding to its orientation
            final float m = (float)(tx-hx)/(ty-hy);
            // When m is below -0.25 the step is negated, so letters are laid upward, with x moving
            // by step times m.
            if (m < -0.25)
                downStep = -downStep;
            // Both start coordinates are moved back by half the run's total extent, so the column
            // is centred on the line's midpoint.
            int xcentre = (tx+hx-(int)(m*downStep*uppercase.length()))/2,
                         ypos = (ty+hy-(downStep*uppercase.length()))/2;
            for (int i = 0; i < uppercase.length(); i++) {
                canvas.drawString(uppercase.substring(i, i + 1),
                        xcentre+(int)(i*downStep*m),
                        ypos+i*downStep-bl, Graphics.TOP | Graphics.HCENTER);
                if (AppState.debugInfo) {
                    // Debug: outline each character
                    canvas.drawRect(xcentre+(int)(i*downStep*m)-8, ypos+i*downStep-bl,
                            16, Math.abs(downStep));
                }
            }
        }

        return true;
    }

    /**
     * For frac strictly between 0.02 and 0.98, a dark disc is drawn with a lit half of 9/10 its
     * radius. With MIDP angles counted anticlockwise from 3 o'clock, start 270 sweeping 180 lights
     * the right half, used below 0.5; start 90 lights the left half.
     */
    protected static void drawFractionPie(Graphics g, int ox, int oy, int r, double frac,
            int lit, int dark, int outline) {
        if(frac > 0.02 && frac < 0.98) {
            // Draw dark and lit halves of the disc
            g.setColor(dark);
            g.fillArc(ox-r, oy-r, r<<1, r<<1, 0, 360);
            int r2 = r * 9/10;
            g.setColor(lit);
            g.fillArc(ox-r2, oy-r2, r2<<1, r2<<1, frac < 0.5? 270:90, 180);
            g.setColor(0x888888);
            g.drawArc(ox-r2, oy-r2, r2<<1, r2<<1, frac < 0.5? 270:90, 180);
        
            if (frac < 0.25 || frac > 0.75) {
                // Dark ellipse over the lit half
                g.setColor(dark);
                // Below 0.25 or above 0.75 a dark ellipse is laid over the lit half. Its width
                // factor 4(|0.5-frac| - 0.25) is 0 at 0.25 and 0.75; at frac 0.1 it is 0.6.
                double scale = 4.0*(Math.abs(0.5-frac) - 0.25);
                --r2;
                g.fillArc(ox-(int)(scale*r2), oy-r2, (int)(scale*r2*2), r2<<1, 0, 360);
                g.setColor(0x888888);
                g.drawArc(ox-(int)(scale*r2), oy-r2, (int)(scale*r2*2), r2<<1, frac < 0.5? 270:90, 180);
            } else if (frac > 0.49 && frac < 0.51) {
                // Close to half: fully lit disc
                g.setColor(lit);
                g.fillArc(ox-r2, oy-r2, r2<<1, r2<<1, 0, 360);
                g.setColor(0x888888);
                g.drawArc(ox-r2, oy-r2, r2<<1, r2<<1, 0, 360);
            } else {
                // Lit ellipse over the dark half
                double scale = 1.0 - 4.0*Math.abs(0.5-frac);
                g.setColor(lit);    // Overdraw and then highlight
                g.fillArc(ox-(int)(scale*r2), oy-r2, (int)(scale*r2*2), r2<<1, 0, 360);
                g.setColor(0x888888);
                g.drawArc(ox-(int)(scale*r2), oy-r2, (int)(scale*r2*2), r2<<1, 
                        frac < 0.5? 90:270, 180);
            }
        } else {
            // Near 0 or 1: small disc marked with an N shape
            g.setColor(dark);
            // At the extremes an 8-pixel dark disc is drawn with an N of three grey strokes.
            g.fillArc(ox-4, oy-4, 8, 8, 0, 360);
            g.setColor(0x888888);
            g.drawLine(ox-3, oy+3, ox-3, oy-3);
            g.drawLine(ox-3, oy-3, ox+3, oy+3);
            g.drawLine(ox+3, oy+3, ox+3, oy-3);
        }
    }

    protected static void drawSignalIndicator(Graphics g, int ox, int oy, int r, double c_n,
            int colour, int shadow) {
        // Above 10, eight spokes are drawn first: 1.5r along the axes and r on the diagonals. The
        // disc drawn afterwards covers their centre.
        if ( c_n > 10 ) {
            g.setColor(colour);
            g.drawLine(ox-r*3/2, oy, ox+r*3/2, oy);
            g.drawLine(ox, oy-r*3/2, ox, oy+r*3/2);
            g.drawLine(ox-r, oy-r, ox+r, oy+r);
            g.drawLine(ox + r, oy-r, ox - r, oy+r);
        }
        // Fill is yellow above 0, orange above -6.5 and red otherwise. The outline ends in the
        // colour argument, which stays set.
        if  (c_n > 0) {
            g.setColor(0xFFFF00);
        } else if (c_n > -6.5) {
            g.setColor(0xFF8800);
        } else
            g.setColor(0xFF0000);

        g.fillArc(ox-r+1, oy-r+1, (r<<1)-2, (r<<1)-2, 0, 360);
        g.setColor(shadow);
        g.drawArc(ox-r, oy-r, r<<1, r<<1, 0, 360);
        g.setColor(colour);
        g.drawArc(ox-r+1, oy-r+1, (r<<1)-2, (r<<1)-2, 0, 360);
    }

    protected static void drawSatelliteDots(Graphics g, int cx, int cy, int r, double heading) {
        // Nothing is drawn unless SkyCalculator.isTrialActive() is true.
        if(!SkyCalculator.isTrialActive())
            return;
        double rad, x, y;
        for (int i = 0; i < 48; i++) {
            // Entries with a second value of -2 or less are skipped. Distance from the centre is
            // r*(1 - v/90), so v = 90 plots at the centre, 0 on the rim and 45 at r/2. Each point
            // is drawn as a 4x4 dot in the current colour.
            if (SkyCalculator.samples[i][1] > -2) {
                rad = Math.toRadians(GeoLocation.azimuthDegrees(SkyCalculator.samples[i][0]) + heading);
                x = r * (1-(SkyCalculator.samples[i][1]/90.0d)) * Math.sin(rad);
                // Screen y is subtracted, so with heading 0 an angle of 0 points up and increasing
                // angles turn clockwise.
                y = r * (1-(SkyCalculator.samples[i][1]/90.0d)) * Math.cos(rad);
                g.fillArc(cx + (int)x - 2, cy - (int)y - 2, 4, 4, 0, 360);
            }
        }
    }
    
    protected static void drawSatelliteLabels(Graphics g, int cx, int cy, int r, double heading, boolean indoors) {
        if(!SkyCalculator.isTrialActive())
            return;
        double rad, x, y, distance;
        int source;
        final Font font = g.getFont();
        final int bl = font.getHeight()/2;
        // Walks indices 9 down to 2, skipping 4 and any body whose second value is not positive,
        // so lower indices are drawn last and on top. Both values are in tenths: the angle is
        // divided by 10, and a second value of 450 plots at half the radius.
        for (source = 9; source >= 2; --source) {
            if (source == 4 || SkyCalculator.bodyPositions[source][1] <= 0)
                continue;
            rad = Math.toRadians(SkyCalculator.bodyPositions[source][0]/10d + heading);
            distance = r * (1d-(SkyCalculator.bodyPositions[source][1]/900d));
            x = distance * Math.sin(rad);
            y = distance * Math.cos(rad);
            
            g.setColor(SkyCalculator.bodyColors[source]);
            // Indoors, or at values of 5 or below, a body gets only a 7-pixel dot.
            if(indoors || SkyCalculator.bodyPositions[source][1] <= 5) { 
                g.fillArc(cx+(int)x-3, cy-(int)y-3, 7, 7, 0, 360);
                continue;
            }
            // Labelled disc with the body's initial
            g.fillArc(cx+(int)x-bl, cy-(int)y-bl, bl<<1, bl<<1, 0, 360);
            // The disc is one font height across, with the body's first letter and a ring drawn in
            // a contrasting colour.
            g.setColor(AppState.contrastColor(SkyCalculator.bodyColors[source]));
            g.drawString(SkyCalculator.bodyNames[source].substring(0, 1),
                    cx + (int)x, cy-(int)y - bl,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawArc(cx+(int)x-bl, cy-(int)y-bl, bl<<1, bl<<1, 0, 360);
        }
    }
}
