package com.solsatra.android.GAND.GloftSPHF.config;

import java.lang.reflect.Array;

public final class TileMapRenderer {
    private static int savedLayer;
    private static int textWidth;
    private static int textHeight;
    private static short[] lineBreaks;
    static int[] scratchBuffer;
    private static int[] altScratchBuffer;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    private static int boundsBottom;
    private static boolean hasSkipChar;
    private static char skipChar;
    static int[] backBuffer;
    static int viewWidth;
    static int viewHeight;
    static int viewMode;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    private static boolean bufferHasAlpha;
    // CRC-32 lookup table
    private static int[] crcTable = new int[256];
    static int textStart;
    static int textEnd;
    private static int textLimit;
    private static int measureMode;
    static int screenWidth;
    static int screenHeight;
    private static int[] rotateOrderA;
    private static int[] flipHOrder;
    private static int[] flipVOrder;
    private static int[] rotateOrderB;
    private static int[] tmpRect;
    private static boolean drawGuard;
    private static char separatorChar;
    private static boolean hasPendingHighlight;
    private static int pendingIndex;
    private static int savedIndex;
    private byte[][] frameCopies;
    private byte[] frameBlob;
    private byte frameCount;
    private byte[][] frameSources;
    private int lineHeight;
    private int lineSpacing;
    private int spaceWidth;
    private int offsetX;
    private byte[] cellTileLow;
    private byte[] cellFlags;
    private short[] cellX16;
    private short[] cellY16;
    private byte[] cellX8;
    private byte[] cellY8;
    private byte[] cellPalette;
    private byte[] layerCellCounts;
    short[] layerStart;
    private byte[] cellIdxByte;
    private short[] cellIdxShort;
    private byte[] cellExtra;
    private short[] cellOffsetX16;
    private short[] cellOffsetY16;
    private byte[] cellOffsetX8;
    private byte[] cellOffsetY8;
    private byte[] cellMeta;
    private short[][] remapTables;
    private int remapIndex;
    private byte[] pixelData;
    private int[] pixelDataOffsets;
    int featureFlags;
    int[][][] frameCache;
    int paletteCount;
    private int[] paletteSizes;
    private int currentFrame;
    private short[][] glyphMap;
    private short glyphMapBuckets;
    private int cellCount;
    private short[] cellPivotX;
    private short[] cellPivotY;
    private short[] cellWidths;
    private short[] cellHeights;
    private short[] attrPool;
    private short[] attrIndex;
    private byte[] itemCellCounts;
    private short[] itemStart;
    private byte[] boxBytes;
    private short[] boxShorts;
    private byte[] cellRectBytes;
    private short[] cellRectShorts;
    private short[] itemPrefix;
    private boolean hasColorKey;
    private boolean hasAlpha;
    private int drawFlags;
    private short compression;
    private int[] codeMask;
    private int[] codeShift;
    private a.a.b.z[][] textureCache;
    private a.a.b.z[][][] textureCacheByRemap;
    private byte[] cellKind;
    private byte[] cellPaletteIndex;
    private int[] cellColor;
    private boolean extraSpacingOn = false;
    private boolean underlineOn = false;
    private int scalePercent = -1;

    static {
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int bit = 8; bit > 0; bit--) {
                if ((c & 1) == 1) {
                    c = c >>> 1 ^ 0xedb88320;
                } else {
                    c >>>= 1;
                }
            }
            crcTable[i] = c;
        }
        textStart = -1;
        textEnd = -1;
        textLimit = -1;
        measureMode = 0;
        screenWidth = 400;
        screenHeight = 240;
        rotateOrderA = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
        flipHOrder = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
        flipVOrder = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
        rotateOrderB = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
        tmpRect = new int[4];
        drawGuard = true;
        separatorChar = '|';
        hasPendingHighlight = false;
        pendingIndex = -1;
        savedIndex = -1;
    }

    private int findAttrIndex(int module) {
        if (this.attrIndex != null) {
            for (int i = 0; i < this.attrIndex.length; i += 2) {
                if (this.attrIndex[i] == module) {
                    return this.attrIndex[i + 1];
                }
            }
        }
        return -1;
    }

    private int[] decodeFrame(int module) {
        if (pixelDataOffsets != null && this.pixelData != null) {
            int palette = cellPaletteIndexAt(module);
            byte[] data = this.pixelData;
            int pos = getPixelOffset(module);
            int width = cellWidth(module);
            int size = cellHeight(module) * width;
            if (scratchBuffer == null) {
                scratchBuffer = new int[20000];
            }
            int[] colors = (int[]) getFrameData(palette, currentFrame);
            boolean decoded;
            if (colors == null) {
                decoded = false;
            } else {
                if (compression == 25840) {
                    // packed run length and color index in one byte
                    int src = pos;
                    int dst = 0;
                    while (dst < size) {
                        int value = data[src++] & 0xff;
                        int color = colors[codeMask[palette] & value];
                        int run = value >> codeShift[palette];
                        while (run >= 0) {
                            scratchBuffer[dst] = color;
                            run--;
                            dst++;
                        }
                    }
                } else if (compression == 10225) {
                    int dst = 0;
                    while (dst < size) {
                        int value = data[pos++] & 0xff;
                        if (value > 127) {
                            int color = colors[data[pos++] & 0xff];
                            int run = value - 128;
                            while (run > 0) {
                                scratchBuffer[dst] = color;
                                run--;
                                dst++;
                            }
                            continue;
                        }
                        scratchBuffer[dst] = colors[value];
                        dst++;
                    }
                } else if (compression == 22258) {
                    size--;
                    int src = pos - 1;
                    int dst = -1;
                    while (dst < size) {
                        src++;
                        int count = data[src];
                        if (count < 0) {
                            count += 128;
                            do {
                                dst++;
                                src++;
                                scratchBuffer[dst] = colors[data[src] & 0xff];
                            } while (--count > 0);
                            continue;
                        }
                        src++;
                        int color = colors[data[src] & 0xff];
                        do {
                            dst++;
                            scratchBuffer[dst] = color;
                        } while (--count > 0);
                    }
                } else if (compression == 5632) {
                    int src = pos;
                    int count = ((size & 1) == 0 ? 0 : 2) + size >> 1;
                    int dst = 0;
                    while (--count >= 0) {
                        byte b = data[src];
                        scratchBuffer[dst++] = colors[b >> 4 & 0xf];
                        scratchBuffer[dst++] = colors[b & 0xf];
                        src++;
                    }
                } else if (compression == 1024) {
                    int src = pos;
                    int count = ((size & 3) == 0 ? 0 : 4) + size >> 2;
                    int dst = 0;
                    while (--count >= 0) {
                        byte b = data[src++];
                        scratchBuffer[dst++] = colors[b >> 6 & 3];
                        scratchBuffer[dst++] = colors[b >> 4 & 3];
                        scratchBuffer[dst++] = colors[b >> 2 & 3];
                        scratchBuffer[dst++] = colors[b & 3];
                    }
                } else if (compression == 512) {
                    int src = pos;
                    int count = ((size & 7) == 0 ? 0 : 8) + size >> 3;
                    int dst = 0;
                    while (--count >= 0) {
                        byte b = data[src++];
                        scratchBuffer[dst++] = colors[b >> 7 & 1];
                        scratchBuffer[dst++] = colors[b >> 6 & 1];
                        scratchBuffer[dst++] = colors[b >> 5 & 1];
                        scratchBuffer[dst++] = colors[b >> 4 & 1];
                        scratchBuffer[dst++] = colors[b >> 3 & 1];
                        scratchBuffer[dst++] = colors[b >> 2 & 1];
                        scratchBuffer[dst++] = colors[b >> 1 & 1];
                        scratchBuffer[dst++] = colors[b & 1];
                    }
                } else if (compression == -23978) {
                    // color indices first, then a separate alpha stream
                    int dst = 0;
                    while (dst < size) {
                        int value = data[pos++] & 0xff;
                        if (value > 127) {
                            int run = value - 128;
                            while (run > 0) {
                                scratchBuffer[dst] = colors[data[pos] & 0xff];
                                run--;
                                dst++;
                                pos++;
                            }
                            continue;
                        }
                        int color = colors[data[pos++] & 0xff];
                        int run = value;
                        while (run > 0) {
                            scratchBuffer[dst] = color;
                            run--;
                            dst++;
                        }
                    }
                    int alphaDst = 0;
                    int src = pos;
                    while (alphaDst < size) {
                        int value = data[src++] & 0xff;
                        if (value == 254) {
                            int run = data[src++] & 0xff;
                            int alpha = data[src++] & 0xff;
                            while (run > 0) {
                                scratchBuffer[alphaDst] = alpha << 24 | scratchBuffer[alphaDst] & 0xffffff;
                                alphaDst++;
                                run--;
                            }
                            continue;
                        }
                        scratchBuffer[alphaDst] = value << 24 | scratchBuffer[alphaDst] & 0xffffff;
                        alphaDst++;
                    }
                }
                decoded = true;
            }
            if (decoded) {
                return scratchBuffer;
            }
        }
        return null;
    }

    private int charToGlyph(int c) {
        short glyph;
        if (glyphMap == null) {
            glyph = 0;
        } else {
            int bucket = c % glyphMapBuckets;
            if (glyphMap[bucket][0] == c) {
                glyph = glyphMap[bucket][1];
            } else {
                int i = 2;
                int length = glyphMap[bucket].length;
                for (; i < length && glyphMap[bucket][i] != c; i += 2) {}
                if (i >= length) {
                    glyph = 1;
                } else {
                    glyph = glyphMap[bucket][i + 1];
                }
            }
        }
        return glyph;
    }

    private final int glyphWidth(int glyph) {
        return scalePercent >= 0 ? cellXOf(glyph, 0) * scalePercent >> 8 : cellXOf(glyph, 0);
    }

    static final int getTextWidth() {
        return textWidth;
    }

    static final int getTextHeight() {
        return textHeight;
    }

    private int spaceAdvance() {
        return scalePercent >= 0 ? spaceWidth * scalePercent >> 8 : spaceWidth;
    }

    private static final int getLineEnd(short[] lines, int line) {
        return lines[line * 3 + 1];
    }

    private void drawChildren(int palette, int frame, int remap) {
        boolean guard = drawGuard;
        if (drawGuard) {
            drawGuard = false;
        }
        int count = itemCellCountOf(frame);
        for (int i = 0; i < count; i++) {
            int module = cellTileIdOf(frame, i);
            if ((cellFlagsAt(frame, i) & 0x10) != 0) {
                drawChildren(palette, module, remap);
            } else {
                if (remap >= 0) {
                    module = remapTables[remap][module];
                }
                int modulePalette;
                if ((featureFlags & 0x4000) != 0 && (drawFlags & 0x10) == 0) {
                    if ((featureFlags & 0x4000) != 0) {
                        modulePalette = cellPalette[itemStart[frame] + i];
                    } else {
                        modulePalette = currentFrame;
                    }
                } else {
                    modulePalette = palette;
                }
                if ((textureCache != null && modulePalette >= 0 && modulePalette < textureCache.length
                        && textureCache[modulePalette] != null && module >= 0
                        && module < textureCache[modulePalette].length
                        ? textureCache[modulePalette][module] : null) == null) {
                    cacheFrame(modulePalette, module, module, -1);
                }
            }
        }
        drawGuard = guard;
    }

    private void drawCellPrimitive(a.a.b.y g, int module, int x, int y, int flags, int[] size) {
        if (remapIndex >= 0) {
            module = remapTables[remapIndex][module];
        }
        int srcWidth = size[0];
        int srcHeight = size[1];
        int height;
        int width;
        if ((flags & 4) != 0) {
            height = srcWidth;
            width = srcHeight;
        } else {
            height = srcHeight;
            width = srcWidth;
        }
        if (cellKindAt(module) != 0 && g != null) {
            if (GLLib.isRenderFlagSet(13)) {
                int scaleX = GLLib.getScaleX();
                int scaleY = GLLib.getScaleY();
                width = width * scaleX / 100;
                height = height * scaleY / 100;
            }
            g.setColor(cellColor[module]);
            switch (cellKind[module]) {
                case 1:
                    GLLib.drawRect(g, x, y, width - 1, height - 1);
                    break;
                case 2:
                    if ((cellColor[module] & ~0xffffff) != -16777216 && (cellColor[module] & ~0xffffff) != 0) {
                        GLLib.setAlphaColor(cellColor[module]);
                        GLLib.fillAlphaRect(g, x, y, width, height);
                        break;
                    }
                    GLLib.fillRect(g, x, y, width, height);
                    break;
                case 3:
                case 4:
                    {
                        int attr = findAttrIndex(module);
                        if (attr != -1) {
                            int startAngle = this.attrPool[attr];
                            short arc = this.attrPool[attr + 1];
                            if ((flags & 1) != 0) {
                                startAngle = 90 - startAngle;
                            }
                            int arcAngle;
                            if ((flags & 2) != 0) {
                                arcAngle = -arc;
                                startAngle = -startAngle;
                            } else {
                                arcAngle = arc;
                            }
                            if ((flags & 4) != 0) {
                                startAngle -= 90;
                            }
                            if (cellKind[module] == 3) {
                                GLLib.drawArc(g, x, y, width, height, startAngle, arcAngle);
                                break;
                            }
                            GLLib.fillArc(g, x, y, width, height, startAngle, arcAngle);
                        }
                        break;
                    }
                case 6:
                case 7:
                    {
                        int attr = findAttrIndex(module);
                        if (attr != -1) {
                            short rawX1 = this.attrPool[attr];
                            short rawY1 = this.attrPool[attr + 1];
                            int x2 = this.attrPool[attr + 2];
                            short rawY2 = this.attrPool[attr + 3];
                            int x1;
                            int originX;
                            if ((flags & 1) != 0) {
                                x1 = -rawX1;
                                x2 = -x2;
                                originX = (GLLib.abs(x1) > GLLib.abs(x2) ? GLLib.abs(x1) : GLLib.abs(x2)) + x;
                            } else {
                                x1 = rawX1;
                                originX = x;
                            }
                            int y1;
                            int y2;
                            int baseY;
                            if ((flags & 2) != 0) {
                                y1 = -rawY1;
                                y2 = -rawY2;
                                baseY = (GLLib.abs(y1) > GLLib.abs(y2) ? GLLib.abs(y1) : GLLib.abs(y2)) + y;
                            } else {
                                y1 = rawY1;
                                y2 = rawY2;
                                baseY = y;
                            }
                            int vx1;
                            int vy1;
                            int vx2;
                            int vy2;
                            int originY;
                            if ((flags & 4) != 0) {
                                int extent = GLLib.abs(y1) > GLLib.abs(y2) ? GLLib.abs(y1) : GLLib.abs(y2);
                                originY = originX - x + y;
                                originX = x - (baseY - y) + extent;
                                vy2 = x2;
                                vx1 = -y1;
                                vx2 = -y2;
                                vy1 = x1;
                            } else {
                                vy2 = y2;
                                originY = baseY;
                                vx1 = x1;
                                vy1 = y1;
                                vx2 = x2;
                            }
                            if (cellKind[module] == 6) {
                                GLLib.drawLine(g, originX, originY, originX + vx1, originY + vy1);
                                GLLib.drawLine(g, vx1 + originX, vy1 + originY, originX + vx2, originY + vy2);
                                GLLib.drawLine(g, originX, originY, originX + vx2, vy2 + originY);
                                break;
                            }
                            GLLib.fillTriangle(g, originX, originY, vx1 + originX, vy1 + originY, vx2 + originX,
                                    originY + vy2);
                        }
                        break;
                    }
                case 8:
                    {
                        int right = x + width;
                        int bottom = y + height;
                        int left;
                        if ((flags & 1) != 0) {
                            left = right;
                            right = x;
                        } else {
                            left = x;
                        }
                        int top;
                        if ((flags & 2) != 0) {
                            top = bottom;
                            bottom = y;
                        } else {
                            top = y;
                        }
                        if ((flags & 4) != 0) {
                            int tmp = left;
                            left = right;
                            right = tmp;
                        }
                        GLLib.drawLine(g, left, top, right, bottom);
                        break;
                    }
                case 9:
                    {
                        int attr = findAttrIndex(module);
                        if (attr != -1) {
                            int startColor = cellColor[module];
                            int otherColor = this.attrPool[attr] & 0xffff | this.attrPool[attr + 1] << 16 & ~0xffff;
                            short direction = this.attrPool[attr + 2];
                            if ((flags & 1) == 0 || direction >= 2) {
                                int tmp = otherColor;
                                otherColor = startColor;
                                startColor = tmp;
                            }
                            int endColor;
                            if ((flags & 2) != 0 && direction > 1) {
                                endColor = otherColor;
                            } else {
                                endColor = startColor;
                                startColor = otherColor;
                            }
                            int gradient;
                            if (direction == 0) {
                                gradient = 4;
                            } else if (direction == 1) {
                                gradient = 8;
                            } else if (direction == 2) {
                                gradient = 16;
                            } else {
                                gradient = 32;
                            }
                            if ((flags & 4) != 0) {
                                if (gradient == 4) {
                                    gradient = 16;
                                } else if (gradient == 8) {
                                    gradient = 32;
                                } else if (gradient == 16) {
                                    gradient = 8;
                                } else if (gradient == 32) {
                                    gradient = 4;
                                }
                            }
                            GLLib.fillGradientRect(g, x, y, width, height, startColor, endColor, gradient);
                        }
                        break;
                    }
                default:
                    break;
            }
        } else if (measureMode == 1) {
            if (cellKindAt(module) == 5) {
                x -= width >> 1;
                y -= height >> 1;
            }
            if (x < boundsLeft) {
                boundsLeft = x;
            }
            if (y < boundsTop) {
                boundsTop = y;
            }
            if (x + width > boundsRight) {
                boundsRight = width + x;
            }
            if (y + height > boundsBottom) {
                boundsBottom = height + y;
            }
        } else if (cellKindAt(module) == 0 && width > 0 && height > 0
                && (!GLLib.hasClip(g) || intersectsClip(g, x, y, width, height))) {
            a.a.b.z image;
            int drawHeight;
            int drawWidth;
            if ((featureFlags & 0x20000000) != 0) {
                int regionWidth;
                int regionHeight;
                if ((flags & 4) != 0) {
                    regionWidth = height;
                    regionHeight = width;
                } else {
                    regionWidth = width;
                    regionHeight = height;
                }
                if ((featureFlags & 0x20000000) != 0) {
                    if (textureCache == null || textureCache[this.currentFrame] == null) {
                        cacheFrame(this.currentFrame, 0, 0, 0);
                    }
                    short regionX;
                    short regionY;
                    if ((featureFlags & 0x20) != 0) {
                        regionX = cellPivotX[module];
                        regionY = cellPivotY[module];
                    } else {
                        regionX = 0;
                        regionY = 0;
                    }
                    int palette = cellPaletteIndexAt(module);
                    image = textureCache[this.currentFrame][palette];
                    if (GLLib.transformEnabled && GLLib.getTransformMode() != 0) {
                        boolean colorKey = this.hasColorKey;
                        int[] pixels = getScratchBuffer((int[]) null);
                        GLLib.getRGB(image, pixels, regionWidth, regionX, regionY, regionWidth, regionHeight);
                        int[] transformed = GLLib.transformPixels(g, pixels, x, y, srcWidth, srcHeight, flags, colorKey,
                                hasAlpha, true);
                        if (transformed == null) {
                            return;
                        }
                        x = GLLib.transformedX;
                        y = GLLib.transformedY;
                        drawWidth = GLLib.transformedWidth;
                        drawHeight = GLLib.transformedHeight;
                        GLLib.drawRGB(g, transformed, drawWidth, x, y, drawWidth, drawHeight, colorKey);
                        flags = 0;
                    } else if (backBuffer != null) {
                        boolean alpha = GLLib.transformedAlpha;
                        int[] pixels = getScratchBuffer((int[]) null);
                        GLLib.getRGB(image, pixels, regionWidth, regionX, regionY, regionWidth, regionHeight);
                        GLLib.drawRGBTransformed(g, pixels, 0, regionWidth, x, y, regionWidth, regionHeight, alpha,
                                alpha, flags);
                        drawHeight = srcHeight;
                        drawWidth = srcWidth;
                    } else {
                        if (image != null) {
                            g.a(image, regionX, regionY, regionWidth, regionHeight, rotateOrderA[flags & 7], x, y, 0);
                        }
                        drawHeight = srcHeight;
                        drawWidth = srcWidth;
                    }
                } else {
                    image = null;
                    drawHeight = srcHeight;
                    drawWidth = srcWidth;
                }
            } else {
                image = null;
                drawHeight = srcHeight;
                drawWidth = srcWidth;
            }
            if ((featureFlags & 0x1000008) != 0) {
                if (textureCache != null && textureCache[this.currentFrame] != null) {
                    image = textureCache[this.currentFrame][module];
                }
                boolean colorKey = this.hasColorKey;
                if (image == null) {
                    int[] pixels = decodeFrame(module);
                    if (pixels != null) {
                        boolean drawn = false;
                        if (GLLib.transformEnabled && GLLib.getTransformMode() != 0) {
                            pixels = GLLib.transformPixels(g, pixels, x, y, drawWidth, drawHeight, flags, colorKey,
                                    hasAlpha, true);
                            if (pixels == null) {
                                return;
                            }
                            colorKey = GLLib.transformedAlpha;
                            x = GLLib.transformedX;
                            y = GLLib.transformedY;
                            drawWidth = GLLib.transformedWidth;
                            drawHeight = GLLib.transformedHeight;
                            GLLib.drawRGBTransformed(g, pixels, 0, drawWidth, x, y, drawWidth, drawHeight, colorKey,
                                    colorKey, 0);
                            drawn = true;
                            flags = 0;
                        }
                        if (!drawn) {
                            GLLib.drawRGBRegion(g, pixels, drawWidth, x, y, drawWidth, drawHeight, colorKey, colorKey,
                                    flags);
                        }
                    }
                } else if (GLLib.transformEnabled && GLLib.getTransformMode() != 0) {
                    int[] pixels = GLLib.transformImage(g, image, x, y, drawWidth, drawHeight, flags, colorKey,
                            hasAlpha, true);
                    if (pixels != null) {
                        boolean alpha = GLLib.transformedAlpha;
                        int transformedX = GLLib.transformedX;
                        int transformedY = GLLib.transformedY;
                        int transformedWidth = GLLib.transformedWidth;
                        GLLib.drawRGB(g, pixels, transformedWidth, transformedX, transformedY, transformedWidth,
                                GLLib.transformedHeight, alpha);
                    }
                } else if (backBuffer != null) {
                    int[] pixels = getScratchBuffer(backBuffer);
                    GLLib.getRGB(image, pixels, srcWidth, 0, 0, srcWidth, srcHeight);
                    GLLib.drawRGBTransformed(g, pixels, 0, srcWidth, x, y, srcWidth, srcHeight, colorKey, colorKey,
                            flags);
                } else if (image != null) {
                    if (rotateOrderA[flags & 7] == 0) {
                        g.b(image, x, y, 0);
                    } else {
                        g.a(image, 0, 0, srcWidth, srcHeight, rotateOrderA[flags & 7], x, y, 0);
                    }
                }
            }
        }
    }

    private void drawTextLine(a.a.b.y g, String s, int x, int y, int anchor, boolean restorePalette) {
        drawText(g, s, null, x, y, anchor, restorePalette, true);
    }

    private void drawWrappedText(a.a.b.y g, String s, short[] lines, int x, int y, int startLine, int lineCount,
            int anchor, int unusedLimit, boolean unusedFlag) {
        short total = lines[0];
        int height = getLineHeight();
        if (lineCount == -1) {
            lineCount = total;
        }
        if (startLine + lineCount > total) {
            lineCount = total - startLine;
        }
        int step = getLineSpacing() + height;
        int top = (anchor & 0x20) != 0 ? y - (lineCount - 1) * step
                : (anchor & 2) != 0 ? y - ((lineCount - 1) * step >> 1) : y;
        savedLayer = currentFrame;
        boolean underline = this.underlineOn;
        boolean extraSpacing = this.extraSpacingOn;
        int clipTop = GLLib.getClipY(g);
        int clipBottom = GLLib.getClipHeight(g) + clipTop;
        int minY = clipTop - step;
        int maxY = clipBottom + step;
        for (int line = 0; startLine < total && line <= lineCount - 1; line++, startLine++) {
            textStart = startLine > 0 ? getLineEnd(lines, startLine - 1) : 0;
            textEnd = getLineEnd(lines, startLine);
            if (textStart < s.length() && s.charAt(textStart) == '\n') {
                textStart++;
            }
            int lineY = line * step + top;
            if (lineY >= minY) {
                if (lineY > maxY) {
                    break;
                }
                int lineX;
                if ((anchor & 0x2b) != 0) {
                    if (scalePercent >= 0) {
                        if ((anchor & 8) != 0) {
                            lineX = x - (getLineWidth(lines, startLine) * scalePercent >> 8);
                        } else if ((anchor & 1) != 0) {
                            lineX = x - (getLineWidth(lines, startLine) * scalePercent >> 9);
                        } else {
                            lineX = x;
                        }
                    } else if ((anchor & 8) != 0) {
                        lineX = x - getLineWidth(lines, startLine);
                    } else if ((anchor & 1) != 0) {
                        lineX = x - (getLineWidth(lines, startLine) >> 1);
                    } else {
                        lineX = x;
                    }
                    if ((anchor & 0x20) != 0) {
                        lineY -= getLineHeight();
                    } else if ((anchor & 2) != 0) {
                        lineY -= getLineHeight() >> 1;
                    }
                } else {
                    lineX = x;
                }
                // style word: palette in the low 12 bits, then two style flags
                short style = lines[startLine * 3 + 3];
                this.underlineOn = (style & 0x1000) != 0;
                this.extraSpacingOn = (style & 0x2000) != 0;
                selectCell(style & 0xfff);
                drawTextLine(g, s, lineX, lineY, 0, false);
            }
        }
        textStart = -1;
        textEnd = -1;
        textLimit = -1;
        currentFrame = savedLayer;
        this.underlineOn = underline;
        this.extraSpacingOn = extraSpacing;
    }

    private void measureText(String s, char[] chars) {
        if (s != null || chars != null) {
            textWidth = 0;
            textHeight = getLineHeight();
            boolean fromString = s != null;
            int i = textStart >= 0 ? textStart : 0;
            int end = fromString ? textEnd >= 0 ? textEnd : s.length() : textEnd >= 0 ? textEnd : chars.length;
            boolean underline = this.underlineOn;
            int lineWidth = 0;
            for (; i < end; i++) {
                char c = fromString ? s.charAt(i) : chars[i];
                if (c == '\\') {
                    i++;
                    if ((fromString ? s.charAt(i) : chars[i]) == '^') {
                        underline = !underline;
                    }
                } else {
                    int glyph;
                    if (c > ' ') {
                        if (hasSkipChar && c == skipChar) {
                            continue;
                        }
                        glyph = charToGlyph(c);
                    } else {
                        if (c == ' ' || c == separatorChar) {
                            if (c == ' ') {
                                lineWidth += spaceAdvance();
                            }
                            continue;
                        }
                        if (c == ' ') {
                            lineWidth += spaceAdvance();
                            continue;
                        }
                        if (c == '\n') {
                            if (lineWidth > textWidth) {
                                textWidth = lineWidth;
                            }
                            textHeight += getLineSpacing() + getLineHeight();
                            lineWidth = 0;
                            continue;
                        }
                        if (c == '\u0001') {
                            i++;
                            continue;
                        }
                        if (c != '\u0002') {
                            continue;
                        }
                        i++;
                        glyph = fromString ? s.charAt(i) : chars[i];
                    }
                    lineWidth = glyphWidth(glyph) + letterSpacingOf() + lineWidth;
                    if (underline) {
                        lineWidth++;
                    }
                }
            }
            if (lineWidth > textWidth) {
                textWidth = lineWidth;
            }
            if (textWidth > 0) {
                textWidth -= letterSpacingOf();
            }
        }
    }

    private void fillCellBounds(int[] rect, int frame) {
        computeCellBounds(rect, frame, 0, 0, 0, false, true);
    }

    private static void setBackBuffer(int[] buffer, int width, int height) {
        if (buffer == null) {
            width = GLLib.getScreenWidth();
            height = GLLib.getScreenHeight();
        }
        backBuffer = buffer;
        screenWidth = width;
        screenHeight = height;
        viewMode = 2;
        viewWidth = width;
        viewHeight = height;
        GLLib.setClip(0, 0, width, height);
    }

    static void fillRectBlend(int[] buffer, int bufferWidth, int bufferHeight, int blendMode, int x, int y, int width,
            int height, int color) {
        if (width > 0 && height > 0) {
            int left = x > 0 ? x : 0;
            int right = x + width < bufferWidth ? x + width : bufferWidth;
            int top = y > 0 ? y : 0;
            int bottom = y + height < bufferHeight ? y + height : bufferHeight;
            if (left <= clipX) {
                left = clipX;
            }
            if (right >= clipX + clipWidth) {
                right = clipX + clipWidth;
            }
            if (top <= clipY) {
                top = clipY;
            }
            if (bottom >= clipY + clipHeight) {
                bottom = clipY + clipHeight;
            }
            if (left <= right && top <= bottom) {
                int alpha = color >>> 24;
                if (alpha != 0) {
                    int cols = right - left;
                    int rows = bottom - top;
                    int skip = bufferWidth - cols;
                    int pos = bufferWidth * top + left - 1;
                    if (alpha == 255) {
                        while (--rows >= 0) {
                            int n = cols;
                            while (--n >= 0) {
                                pos++;
                                buffer[pos] = color;
                            }
                            pos += skip;
                        }
                    } else {
                        int redBlue = 0xff00ff & color;
                        int green = 0xff00 & color;
                        if (blendMode == 0) {
                            int inverse = 255 - alpha;
                            while (--rows >= 0) {
                                int n = cols;
                                while (--n >= 0) {
                                    pos++;
                                    buffer[pos] = 0xff000000
                                            | (((buffer[pos] & 0xff00ff) - redBlue) * inverse >> 8) + redBlue & 0xff00ff
                                            | (((buffer[pos] & 0xff00) - green) * inverse >> 8) + green & 0xff00;
                                }
                                pos += skip;
                            }
                        } else {
                            while (--rows >= 0) {
                                int n = cols;
                                while (--n >= 0) {
                                    pos++;
                                    int dstAlpha = buffer[pos] >>> 24;
                                    if (dstAlpha == 0) {
                                        buffer[pos] = color;
                                        continue;
                                    }
                                    if (dstAlpha == 255) {
                                        int inverse = 255 - alpha;
                                        buffer[pos] = 0xff000000
                                                | (((buffer[pos] & 0xff00ff) - redBlue) * inverse >> 8) + redBlue & 0xff00ff
                                                | (((buffer[pos] & 0xff00) - green) * inverse >> 8) + green & 0xff00;
                                        continue;
                                    }
                                    int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                                    if (outAlpha == 0) {
                                        buffer[pos] = 0;
                                        continue;
                                    }
                                    int dstWeight = dstAlpha * (255 - alpha);
                                    int r = (((buffer[pos] >> 16 & 0xff) * dstWeight >> 8) + (color >> 16 & 0xff) * alpha)
                                            / outAlpha;
                                    int gr = (((buffer[pos] >> 8 & 0xff) * dstWeight >> 8) + (color >> 8 & 0xff) * alpha)
                                            / outAlpha;
                                    int b = ((dstWeight * (buffer[pos] & 0xff) >> 8) + (color & 0xff) * alpha) / outAlpha;
                                    if (r > 255) {
                                        r = 255;
                                    }
                                    if (gr > 255) {
                                        gr = 255;
                                    }
                                    if (b > 255) {
                                        b = 255;
                                    }
                                    buffer[pos] = b | (outAlpha << 24 | r << 16 | gr << 8);
                                }
                                pos += skip;
                            }
                        }
                    }
                }
            }
        }
    }

    static void blitBuffer(int[] dst, int dstWidth, int dstHeight, int blendMode, int x, int y, int[] src, int width,
            int height, int mode, int transform, int unused) {
        if (width > 0 && height > 0) {
            int spanW;
            int spanH;
            if ((transform & 4) == 0) {
                spanW = width;
                spanH = height;
            } else {
                spanW = height;
                spanH = width;
            }
            int left = x > 0 ? x : 0;
            int right = x + spanW < dstWidth ? x + spanW : dstWidth;
            int top = y > 0 ? y : 0;
            int bottom = y + spanH < dstHeight ? y + spanH : dstHeight;
            if (left <= clipX) {
                left = clipX;
            }
            if (right >= clipX + clipWidth) {
                right = clipX + clipWidth;
            }
            if (top <= clipY) {
                top = clipY;
            }
            if (bottom >= clipY + clipHeight) {
                bottom = clipY + clipHeight;
            }
            if (left <= right && top <= bottom) {
                int inner = right - left;
                int rows = bottom - top;
                int srcSkip = spanW - inner;
                int orientation = transform & 7;
                int srcStride;
                int outer;
                int extent;
                if ((orientation & 4) != 0) {
                    srcStride = spanH;
                    srcSkip = spanH - rows;
                    outer = inner;
                    inner = rows;
                    extent = spanW;
                } else {
                    srcStride = spanW;
                    outer = rows;
                    extent = spanH;
                }
                int step;
                int dstPos;
                int srcPos;
                int rowSkip;
                if (orientation == 0) {
                    step = 1;
                    dstPos = dstWidth * top + left - 1;
                    srcPos = left - x + (top - y) * srcStride - 1;
                    rowSkip = dstWidth - inner;
                } else if (orientation == 1) {
                    step = -1;
                    dstPos = dstWidth * top + right;
                    srcPos = srcStride - (right - x) + (top - y) * srcStride - 1;
                    rowSkip = dstWidth + inner;
                } else if (orientation == 2) {
                    rowSkip = -(dstWidth + inner);
                    step = 1;
                    dstPos = dstWidth * (bottom - 1) + left - 1;
                    srcPos = (extent - (bottom - y)) * srcStride + (left - x) - 1;
                } else if (orientation == 3) {
                    rowSkip = -(dstWidth - inner);
                    step = -1;
                    dstPos = dstWidth * (bottom - 1) + right;
                    srcPos = (extent - (bottom - y)) * srcStride + (srcStride - (right - x)) - 1;
                } else if (orientation == 4) {
                    step = dstWidth;
                    srcPos = (extent - (right - x)) * srcStride + (top - y) - 1;
                    rowSkip = -(dstWidth * inner) - 1;
                    dstPos = (top - 1) * dstWidth + right - 1;
                } else if (orientation == 5) {
                    rowSkip = dstWidth * inner - 1;
                    step = -dstWidth;
                    dstPos = dstWidth * bottom + right - 1;
                    srcPos = srcStride - (bottom - y) + (extent - (right - x)) * srcStride - 1;
                } else if (orientation == 6) {
                    step = dstWidth;
                    srcPos = (left - x) * srcStride + (top - y) - 1;
                    rowSkip = -(dstWidth * inner) + 1;
                    dstPos = (top - 1) * dstWidth + left;
                } else if (orientation == 7) {
                    rowSkip = dstWidth * inner + 1;
                    step = -dstWidth;
                    dstPos = dstWidth * bottom + left;
                    srcPos = srcStride - (bottom - y) + (left - x) * srcStride - 1;
                } else {
                    srcPos = 0;
                    dstPos = 0;
                    rowSkip = 0;
                    step = 0;
                }
                if (mode == 0) {
                    while (--outer >= 0) {
                        int n = inner;
                        while (--n >= 0) {
                            dstPos += step;
                            srcPos++;
                            dst[dstPos] = src[srcPos];
                        }
                        dstPos += rowSkip;
                        srcPos += srcSkip;
                    }
                } else if (mode == 1) {
                    while (--outer >= 0) {
                        int n = inner;
                        while (--n >= 0) {
                            dstPos += step;
                            srcPos++;
                            if ((src[srcPos] & ~0xffffff) != 0) {
                                dst[dstPos] = src[srcPos];
                            }
                        }
                        dstPos += rowSkip;
                        srcPos += srcSkip;
                    }
                } else if (blendMode == 0) {
                    while (--outer >= 0) {
                        int n = inner;
                        while (--n >= 0) {
                            dstPos += step;
                            srcPos++;
                            int srcAlpha = src[srcPos] >>> 24;
                            if (srcAlpha == 255) {
                                dst[dstPos] = src[srcPos];
                                continue;
                            }
                            if (srcAlpha != 0) {
                                int redBlue = dst[dstPos] & 0xff00ff;
                                int blended = 0xff000000
                                        | redBlue + (((src[srcPos] & 0xff00ff) - redBlue) * srcAlpha >> 8) & 0xff00ff;
                                int green = dst[dstPos] & 0xff00;
                                dst[dstPos] = (srcAlpha * ((src[srcPos] & 0xff00) - green) >> 8) + green & 0xff00
                                        | blended;
                            }
                        }
                        dstPos += rowSkip;
                        srcPos += srcSkip;
                    }
                } else if (mode == 3) {
                    while (--outer >= 0) {
                        int n = inner;
                        while (--n >= 0) {
                            dstPos += step;
                            srcPos++;
                            if (src[srcPos] != -1) {
                                dst[dstPos] = src[srcPos];
                            }
                        }
                        dstPos += rowSkip;
                        srcPos += srcSkip;
                    }
                } else {
                    while (--outer >= 0) {
                        int n = inner;
                        while (--n >= 0) {
                            dstPos += step;
                            srcPos++;
                            int dstAlpha = dst[dstPos] >>> 24;
                            int srcAlpha = src[srcPos] >>> 24;
                            if (dstAlpha != 0 && srcAlpha != 255) {
                                if (srcAlpha != 0) {
                                    if (dstAlpha == 255) {
                                        int redBlue = dst[dstPos] & 0xff00ff;
                                        int blended = 0xff000000
                                                | redBlue + (((src[srcPos] & 0xff00ff) - redBlue) * srcAlpha >> 8)
                                                & 0xff00ff;
                                        int green = dst[dstPos] & 0xff00;
                                        dst[dstPos] = blended
                                                | (srcAlpha * ((src[srcPos] & 0xff00) - green) >> 8) + green & 0xff00;
                                        continue;
                                    }
                                    int outAlpha = 65025 - (255 - dstAlpha) * (255 - srcAlpha) >> 8;
                                    if (outAlpha == 0) {
                                        dst[dstPos] = 0;
                                        continue;
                                    }
                                    int dstWeight = dstAlpha * (255 - srcAlpha);
                                    int r = (((dst[dstPos] >> 16 & 0xff) * dstWeight >> 8)
                                            + (src[srcPos] >> 16 & 0xff) * srcAlpha) / outAlpha;
                                    int gr = (((dst[dstPos] >> 8 & 0xff) * dstWeight >> 8)
                                            + (src[srcPos] >> 8 & 0xff) * srcAlpha) / outAlpha;
                                    int b = ((dstWeight * (dst[dstPos] & 0xff) >> 8) + srcAlpha * (src[srcPos] & 0xff))
                                            / outAlpha;
                                    int red = r > 255 ? 255 : r;
                                    int greenValue = gr > 255 ? 255 : gr;
                                    if (b > 255) {
                                        b = 255;
                                    }
                                    dst[dstPos] = b | (red << 16 | outAlpha << 24 | greenValue << 8);
                                }
                                continue;
                            }
                            dst[dstPos] = src[srcPos];
                        }
                        dstPos += rowSkip;
                        srcPos += srcSkip;
                    }
                }
            }
        }
    }

    private void computeCellBounds(int[] rect, int frame, int x, int y, int flags, boolean unused, boolean measure) {
        if (!measure) {
            int boxLeft = boxX(frame);
            int boxTop = boxY(frame);
            int boxW = boxWidth(frame);
            int boxH = boxHeight(frame);
            if ((flags & 1) != 0) {
                boxLeft = -boxLeft - boxW;
            }
            if ((flags & 2) != 0) {
                boxTop = -boxTop - boxH;
            }
            int left;
            int width;
            if ((flags & 4) != 0) {
                left = -boxTop - boxH;
                width = boxH;
                boxH = boxW;
                boxTop = boxLeft;
            } else {
                left = boxLeft;
                width = boxW;
            }
            boundsLeft = left + x;
            boundsTop = boxTop + y;
            boundsRight = width + boundsLeft;
            boundsBottom = boundsTop + boxH;
        } else {
            boundsLeft = Integer.MAX_VALUE;
            boundsTop = Integer.MAX_VALUE;
            boundsRight = Integer.MIN_VALUE;
            boundsBottom = Integer.MIN_VALUE;
            measureMode = 1;
            drawCellSimpleAt(null, frame, x, y, flags);
            measureMode = 0;
        }
        rect[0] = boundsLeft;
        rect[1] = boundsTop;
        rect[2] = boundsRight;
        rect[3] = boundsBottom;
    }

    static void copyRect(int[] src, int srcWidth, int srcHeight, int[] dst, int unused, int dstWidth, int x, int y,
            int width, int height) {
        int left = x > 0 ? x : 0;
        int right = x + width < srcWidth ? x + width : srcWidth;
        int top = y > 0 ? y : 0;
        int bottom = y + height < srcHeight ? y + height : srcHeight;
        if (left <= right && top <= bottom) {
            int cols = right - left;
            int dstPos = width - (right - left) + (height - (bottom - top)) * dstWidth - 1;
            int srcPos = x + width - (right - left) + (y + height - (bottom - top)) * srcWidth - 1;
            int rows = bottom - top;
            while (--rows >= 0) {
                int n = cols;
                while (--n >= 0) {
                    dstPos++;
                    srcPos++;
                    dst[dstPos] = src[srcPos];
                }
                dstPos = dstWidth - cols + dstPos;
                srcPos += srcWidth - cols;
            }
        }
    }

    private static boolean intersectsClip(a.a.b.y g, int x, int y, int width, int height) {
        int clipLeft = GLLib.getClipX(g);
        int clipTop = GLLib.getClipY(g);
        int clipW = GLLib.getClipWidth(g);
        int clipH = GLLib.getClipHeight(g);
        if (GLLib.isRenderFlagSet(13)) {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            width = scaleX * width / 100;
            height = scaleY * height / 100;
        } else if (GLLib.isRenderFlagSet(15)) {
            return true;
        }
        return width + x >= clipLeft && height + y >= clipTop && x < clipLeft + clipW && y < clipTop + clipH;
    }

    static int[] getScratchBuffer(int[] buffer) {
        int[] result;
        if (buffer != null && buffer == scratchBuffer) {
            if (buffer != null && buffer == altScratchBuffer) {
                result = null;
            } else {
                if (altScratchBuffer == null) {
                    altScratchBuffer = new int[20000];
                }
                result = altScratchBuffer;
            }
        } else {
            if (scratchBuffer == null) {
                scratchBuffer = new int[20000];
            }
            result = scratchBuffer;
        }
        return result;
    }

    private int letterSpacingOf() {
        return scalePercent >= 0 ? scalePercent * 0 >> 8 : 0;
    }

    static void enableSkipChar() {
        hasSkipChar = true;
    }

    static void resetSkipChar() {
        skipChar = '|';
    }

    private static int crc32(byte[] data, int offset, int length, int crc) {
        int value = ~crc;
        while (true) {
            int remaining = length - 1;
            if (length == 0) {
                return ~value;
            }
            value = value >>> 8 ^ crcTable[(data[offset] ^ value) & 0xff];
            length = remaining;
            offset++;
        }
    }

    private static final int getLineWidth(short[] lines, int line) {
        return lines[line * 3 + 2];
    }

    private void storeFrameData(int unused, int palette, int[] colors) {
        if ((featureFlags & 0x20000000) != 0) {
            int count = paletteSizes[0];
            int colorSize = count * 3 + 4;
            int alphaSize = count + 4;
            int stride = colorSize + alphaSize;
            int colorPos = palette * stride;
            int alphaPos = colorPos + colorSize;
            int n = 0;
            while (n < count) {
                frameBlob[alphaPos] = (byte) (colors[n] >> 24);
                frameBlob[colorPos++] = (byte) (colors[n] >> 16);
                frameBlob[colorPos++] = (byte) (colors[n] >> 8);
                frameBlob[colorPos++] = (byte) colors[n];
                n++;
                alphaPos++;
            }
            int seed = crc32(pixelData, 37, 4, 0);
            int crc = crc32(frameBlob, palette * stride, colorSize - 4, seed);
            int pos = palette * stride + colorSize - 4;
            frameBlob[pos] = (byte) (crc >> 24);
            frameBlob[pos + 1] = (byte) (crc >> 16);
            frameBlob[pos + 2] = (byte) (crc >> 8);
            frameBlob[pos + 3] = (byte) crc;
            int alphaSeed = crc32(pixelData, colorSize + 41 + 4, 4, 0);
            int alphaCrc = crc32(frameBlob, colorSize + palette * stride, alphaSize - 4, alphaSeed);
            int alphaCrcPos = (palette + 1) * stride - 4;
            frameBlob[alphaCrcPos] = (byte) (alphaCrc >> 24);
            frameBlob[alphaCrcPos + 1] = (byte) (alphaCrc >> 16);
            frameBlob[alphaCrcPos + 2] = (byte) (alphaCrc >> 8);
            frameBlob[alphaCrcPos + 3] = (byte) alphaCrc;
        } else {
            frameCache[0][palette] = colors;
        }
    }

    private void renderItemToBuffer2(a.a.b.y g, int frame, int part, int x, int y, int flags, int hx, int hy) {
        int pos = itemStart[frame] + part;
        int moduleFlags = cellFlags[pos] & 0xff;
        int id = cellTileLow[pos] & 0xff | (moduleFlags & 0xc0) << 2;
        if ((featureFlags & 0x4000) != 0 && (drawFlags & 0x10) == 0) {
            currentFrame = cellPalette[pos] & 0xff;
        }
        int module;
        if ((moduleFlags & 0x10) == 0 && remapIndex >= 0) {
            module = remapTables[remapIndex][id];
        } else {
            module = id;
        }
        int height;
        int width;
        if ((moduleFlags & 0x10) == 0) {
            width = cellWidth(module);
            height = cellHeight(module);
        } else {
            height = 0;
            width = 0;
        }
        int offX = cellXAt(pos) + 0;
        int offY = cellYAt(pos) + 0;
        int extentY;
        int extentX;
        if ((moduleFlags & 4) != 0) {
            extentY = width;
            extentX = height;
        } else {
            extentY = height;
            extentX = width;
        }
        if ((flags & 1) != 0) {
            moduleFlags = moduleFlags & ~7 | flipHOrder[moduleFlags & 7];
            offX = -offX - extentX;
        }
        if ((flags & 2) != 0) {
            moduleFlags = moduleFlags & ~7 | flipVOrder[moduleFlags & 7];
            offY = -offY - extentY;
        }
        if ((flags & 4) != 0) {
            moduleFlags = moduleFlags & ~7 | rotateOrderB[moduleFlags & 7];
            int rotated = -offY - extentY;
            offY = offX;
            offX = rotated;
        }
        if (GLLib.isRenderFlagSet(13) && measureMode != 1) {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            offX = offX * scaleX / 100;
            offY = offY * scaleY / 100;
        }
        int drawX = x + offX;
        int drawY = y + offY;
        if ((drawFlags & 0x20) != 0 && hasPendingHighlight) {
            hasPendingHighlight = false;
            savedIndex = pendingIndex;
        }
        if ((moduleFlags & 0x10) != 0) {
            drawFrameAt(g, module, drawX, drawY, moduleFlags & 0xf, hx, hy);
        } else {
            drawCellWithDataAt(g, id, drawX, drawY, moduleFlags & 0xf, width, height);
        }
    }

    static void drawRectOutline(int[] buffer, int bufferWidth, int bufferHeight, int blendMode, int x, int y, int width,
            int height, int color) {
        drawLine(buffer, bufferWidth, bufferHeight, blendMode, x, y, x + width, y, color);
        drawLine(buffer, bufferWidth, bufferHeight, blendMode, x, y, x, y + height, color);
        drawLine(buffer, bufferWidth, bufferHeight, blendMode, x + width, y, x + width, y + height, color);
        drawLine(buffer, bufferWidth, bufferHeight, blendMode, x, y + height, x + width, y + height, color);
    }

    private int[] renderItemToBuffer(int frame, int palette, int[] unused, int unusedMode, int unusedFlags) {
        int width = boxWidth(frame);
        int height = boxHeight(frame);
        int boxLeft = boxX(frame);
        int boxTop = boxY(frame);
        int offX = -boxLeft;
        int offY = -boxTop;
        if (GLLib.isRenderFlagSet(13)) {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            width = width * scaleX / 100;
            height = height * scaleY / 100;
            offX = offX * scaleX / 100;
            offY = offY * scaleY / 100;
        }
        int size = width * height;
        int[] buffer;
        if (width != 0 && height != 0) {
            buffer = new int[size];
            int saved = this.currentFrame;
            this.currentFrame = palette;
            setBackBuffer(buffer, width, height);
            drawCellSimpleAt(GLLib.graphics, frame, offX, offY, 0);
            setBackBuffer(null, 0, 0);
            bufferHasAlpha = true;
            this.currentFrame = saved;
        } else {
            buffer = null;
        }
        return buffer;
    }

    static final int[] copyScratchBuffer(int[] buffer) {
        return getScratchBuffer(buffer);
    }

    static final int[] rotateBuffer(int[] src, int width, int height, int transform) {
        int start = 0;
        int[] dst;
        if ((transform & 7) == 0) {
            dst = src;
        } else {
            dst = getScratchBuffer(src);
            switch (transform & 7) {
                case 1:
                    {
                        int srcPos = (height - 1) * width;
                        int dstPos = width * height;
                        while (--height >= 0) {
                            int n = width;
                            while (--n >= 0) {
                                dstPos--;
                                dst[dstPos] = src[srcPos];
                                srcPos++;
                            }
                            srcPos -= width << 1;
                        }
                        break;
                    }
                case 2:
                    {
                        int dstPos = (height - 1) * width;
                        while (--height >= 0) {
                            System.arraycopy(src, start, dst, dstPos, width);
                            dstPos -= width;
                            start += width;
                        }
                        break;
                    }
                case 3:
                    {
                        int srcPos = width * height - 1;
                        while (srcPos >= 0) {
                            dst[start] = src[srcPos];
                            srcPos--;
                            start++;
                        }
                        break;
                    }
                case 4:
                    {
                        int dstPos = width * height;
                        int col = height;
                        while (--col >= 0) {
                            int n = width;
                            int srcPos = col;
                            while (--n >= 0) {
                                dstPos--;
                                dst[dstPos] = src[srcPos];
                                srcPos += height;
                            }
                        }
                        break;
                    }
                case 5:
                    {
                        int dstPos = width * height;
                        int col = height;
                        while (--col >= 0) {
                            int n = width;
                            int srcPos = height - 1 - col;
                            while (--n >= 0) {
                                dstPos--;
                                dst[dstPos] = src[srcPos];
                                srcPos += height;
                            }
                        }
                        break;
                    }
                case 6:
                    {
                        int dstPos = width * height;
                        int srcPos = dstPos - 1;
                        int col = height;
                        while (--col >= 0) {
                            int next = srcPos - 1;
                            int n = width;
                            while (--n >= 0) {
                                dstPos--;
                                dst[dstPos] = src[srcPos];
                                srcPos -= height;
                            }
                            srcPos = next;
                        }
                        break;
                    }
                case 7:
                    {
                        int dstPos = width * height;
                        int srcPos = dstPos - height;
                        int col = height;
                        while (--col >= 0) {
                            int next = srcPos + 1;
                            int n = width;
                            while (--n >= 0) {
                                dstPos--;
                                dst[dstPos] = src[srcPos];
                                srcPos -= height;
                            }
                            srcPos = next;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        return dst;
    }

    static void drawLine(int[] buffer, int bufferWidth, int bufferHeight, int blendMode, int x1, int y1, int x2, int y2,
            int color) {
        int alpha = color >>> 24;
        if (alpha != 0) {
            int minX = clipX > 0 ? clipX : 0;
            int maxX = clipX + clipWidth < bufferWidth ? clipX + clipWidth : bufferWidth;
            int minY = clipY > 0 ? clipY : 0;
            int maxY = clipY + clipHeight < bufferHeight ? clipY + clipHeight : bufferHeight;
            maxX--;
            maxY--;
            if ((x1 > x2 ? x1 : x2) >= minX && (x1 < x2 ? x1 : x2) <= maxX && (y1 > y2 ? y1 : y2) >= minY
                    && (y1 < y2 ? y1 : y2) <= maxY) {
                int dx = x2 - x1;
                int dy = y2 - y1;
                // step along the longer axis
                boolean steep;
                int majorStart;
                int majorEnd;
                int minorStart;
                int minorEnd;
                int majorMin;
                int majorMax;
                int minorMin;
                int minorMax;
                if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
                    steep = true;
                    majorStart = y1;
                    majorEnd = y2;
                    minorStart = x1;
                    minorEnd = x2;
                    majorMin = minY;
                    majorMax = maxY;
                    minorMin = minX;
                    minorMax = maxX;
                } else {
                    steep = false;
                    majorStart = x1;
                    majorEnd = x2;
                    minorStart = y1;
                    minorEnd = y2;
                    majorMin = minX;
                    majorMax = maxX;
                    minorMin = minY;
                    minorMax = maxY;
                }
                if (majorStart > majorEnd) {
                    int tmp = minorStart;
                    minorStart = minorEnd;
                    minorEnd = tmp;
                    tmp = majorStart;
                    majorStart = majorEnd;
                    majorEnd = tmp;
                }
                int length = majorEnd - majorStart;
                int delta = minorEnd - minorStart < 0 ? -(minorEnd - minorStart) : minorEnd - minorStart;
                int error = length / 2;
                int minorStep = minorStart < minorEnd ? 1 : -1;
                if (majorStart < majorMin) {
                    for (; majorStart < majorMin; majorStart++) {
                        error -= delta;
                        if (error < 0) {
                            minorStart += minorStep;
                            error += length;
                        }
                    }
                    majorStart = majorMin;
                }
                while (minorStart < minorMin || minorStart > minorMax) {
                    majorStart++;
                    error -= delta;
                    if (error < 0) {
                        minorStart += minorStep;
                        error += length;
                    }
                }
                int count = (majorEnd < majorMax ? majorEnd : majorMax) - (majorStart - 1);
                int majorStride;
                int minorStride;
                int pos;
                if (steep) {
                    pos = majorStart * bufferWidth + minorStart;
                    majorStride = bufferWidth;
                    minorStride = minorStep;
                } else {
                    pos = minorStart * bufferWidth + majorStart;
                    majorStride = 1;
                    minorStride = minorStep <= 0 ? -bufferWidth : bufferWidth;
                }
                if (alpha == 255) {
                    while (--count >= 0) {
                        buffer[pos] = color;
                        pos += majorStride;
                        error -= delta;
                        if (error < 0) {
                            minorStart += minorStep;
                            pos += minorStride;
                            error += length;
                            if (minorStart < minorMin || minorStart > minorMax) {
                                return;
                            }
                        }
                    }
                    return;
                }
                if (blendMode == 0) {
                    while (--count >= 0) {
                        int redBlue = buffer[pos] & 0xff00ff;
                        int green = buffer[pos] & 0xff00;
                        buffer[pos] = 0xff000000 | redBlue + (((0xff00ff & color) - redBlue) * alpha >> 8) & 0xff00ff
                                | green + (((0xff00 & color) - green) * alpha >> 8) & 0xff00;
                        pos += majorStride;
                        error -= delta;
                        if (error < 0) {
                            minorStart += minorStep;
                            pos += minorStride;
                            error += length;
                            if (minorStart < minorMin || minorStart > minorMax) {
                                return;
                            }
                        }
                    }
                    return;
                }
                while (--count >= 0) {
                    int dstAlpha = buffer[pos] >>> 24;
                    if (dstAlpha == 0) {
                        buffer[pos] = color;
                    } else if (dstAlpha == 255) {
                        int redBlue = buffer[pos] & 0xff00ff;
                        int green = buffer[pos] & 0xff00;
                        buffer[pos] = 0xff000000 | redBlue + (((0xff00ff & color) - redBlue) * alpha >> 8) & 0xff00ff
                                | green + (((0xff00 & color) - green) * alpha >> 8) & 0xff00;
                    } else {
                        int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                        if (outAlpha == 0) {
                            buffer[pos] = 0;
                        } else {
                            int dstWeight = dstAlpha * (255 - alpha);
                            int r = (((buffer[pos] >> 16 & 0xff) * dstWeight >> 8) + (color >> 16 & 0xff) * alpha)
                                    / outAlpha;
                            int gr = (((buffer[pos] >> 8 & 0xff) * dstWeight >> 8) + (color >> 8 & 0xff) * alpha)
                                    / outAlpha;
                            int b = ((dstWeight * (buffer[pos] & 0xff) >> 8) + (color & 0xff) * alpha) / outAlpha;
                            if (r > 255) {
                                r = 255;
                            }
                            if (gr > 255) {
                                gr = 255;
                            }
                            if (b > 255) {
                                b = 255;
                            }
                            buffer[pos] = b | (outAlpha << 24 | r << 16 | gr << 8);
                        }
                    }
                    pos += majorStride;
                    error -= delta;
                    if (error < 0) {
                        minorStart += minorStep;
                        pos += minorStride;
                        error += length;
                        if (minorStart < minorMin || minorStart > minorMax) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private int cellPaletteIndexAt(int module) {
        return cellPaletteIndex == null ? 0 : (int) cellPaletteIndex[module];
    }

    private void allocCellKinds(int count) {
        if (cellKind == null) {
            cellKind = new byte[count];
            for (int i = 0; i < count; i++) {
                cellKind[i] = 0;
            }
        }
        if (cellColor == null) {
            cellColor = new int[count];
        }
    }

    private int cellFlagsAt(int frame, int part) {
        return cellFlags[itemStart[frame] + part] & 0xff;
    }

    private int cellXOf(int frame, int part) {
        return cellXAt(itemStart[frame] + part);
    }

    private int itemCellCountOf(int frame) {
        return itemCellCounts[frame] & 0xff;
    }

    private int cellYOf(int frame, int part) {
        return cellYAt(itemStart[frame] + part);
    }

    private int cellKindAt(int module) {
        return cellKind != null ? (int) cellKind[module] : 0;
    }

    private int cellWidth(int module) {
        return cellWidths[module] & 0xffff;
    }

    private Object getFrameData(int set, int palette) {
        if (palette >= 0 && palette < paletteCount) {
            if ((featureFlags & 0x20000000) != 0) {
                if (frameBlob != null) {
                    int count = paletteSizes[0];
                    int[] colors = new int[count];
                    int pos = (count * 3 + 4 + (count + 4)) * palette;
                    for (int n = 0; n < count; n++) {
                        colors[n] = (frameBlob[pos] & 0xff) << 16 | (frameBlob[pos + 1] & 0xff) << 8
                                | frameBlob[pos + 2] & 0xff;
                        pos += 3;
                    }
                    int alphaPos = pos + 4;
                    for (int n = 0; n < count; n++, alphaPos++) {
                        colors[n] = (frameBlob[alphaPos] & 0xff) << 24 | colors[n];
                    }
                    return colors;
                }
                return null;
            }
            if (frameCache != null && palette < frameCache[set].length) {
                return frameCache[set][palette];
            }
        }
        return null;
    }

    private int cellHeight(int module) {
        return cellHeights[module] & 0xffff;
    }

    private int countMatchingCells(int frame, int filter) {
        int count = itemCellCountOf(frame);
        int matches = 0;
        for (int i = 0; i < count; i++) {
            int module = cellTileIdOf(frame, i);
            if ((cellFlagsAt(frame, i) & 0x10) == 0 && cellKindAt(module) == 5 && (filter == -1 || filter == module)) {
                matches++;
            }
        }
        return matches;
    }

    static final void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    static final void setTextRange(int start, int end) {
        textStart = start;
        textEnd = end;
    }

    private int cellXAt(int pos) {
        return (featureFlags & 0x400) != 0 ? (int) cellX16[pos] : (int) cellX8[pos];
    }

    private int cellYAt(int pos) {
        return (featureFlags & 0x400) != 0 ? (int) cellY16[pos] : (int) cellY8[pos];
    }

    private int getPixelOffset(int module) {
        return pixelDataOffsets != null ? pixelDataOffsets[module] : -1;
    }

    final void measureString(String s) {
        measureText(s, null);
    }

    final int[] renderItem(int frame) {
        return renderItemToBuffer(frame, currentFrame, null, 2, 0);
    }

    final void setLineSpacing(int spacing) {
        this.lineSpacing = spacing;
    }

    final int getTextBlockHeight(int lines) {
        return getLineHeight() * lines + (lines - 1) * getLineSpacing();
    }

    final void selectCell(int palette) {
        if (palette < paletteCount && palette >= 0) {
            this.currentFrame = palette;
        }
    }

    final void selectLastCell(int palette) {
        applyColorKey(palette, paletteCount - 1);
    }

    final void release() {
        cellPivotY = null;
        cellPivotX = null;
        cellWidths = null;
        cellHeights = null;
        cellTileLow = null;
        itemCellCounts = null;
        cellIdxShort = null;
        cellIdxByte = null;
        layerCellCounts = null;
        itemStart = null;
        boxBytes = null;
        boxShorts = null;
        cellRectBytes = null;
        cellRectShorts = null;
        itemPrefix = null;
        layerStart = null;
        if (remapTables != null) {
            for (int i = 0; i < remapTables.length; i++) {
                remapTables[i] = null;
            }
            remapTables = null;
        }
        if (frameCache != null) {
            for (int i = 0; i < frameCache.length; i++) {
                frameCache[i] = null;
            }
            frameCache = null;
        }
        clearTextureCache();
    }

    final void releaseBuffers() {
        if ((featureFlags & 0x20000000) != 0) {
            frameBlob = null;
        }
        frameBlob = null;
        frameCache = null;
        pixelData = null;
        pixelDataOffsets = null;
        if (drawGuard) {}
    }

    final int getItemCount() {
        return itemCellCounts == null ? 0 : itemCellCounts.length;
    }

    final short[][] getGlyphMap() {
        return glyphMap;
    }

    final int getLineSpacing() {
        return scalePercent >= 0 ? lineSpacing * scalePercent >> 8 : lineSpacing;
    }

    final void cacheFrame(int palette, int first, int last, int sourcePalette) {
        if (textureCache == null) {
            textureCache = new a.a.b.z[paletteCount][];
        }
        if (textureCache[palette] == null) {
            textureCache[palette] = new a.a.b.z[cellCount];
        }
        if (cellCount != 0) {
            if (last == -1) {
                last = cellCount - 1;
            }
            if ((featureFlags & 0x1000008) != 0) {
                if (sourcePalette >= 0) {
                    for (; first <= last; first++) {
                        textureCache[palette][first] = textureCache[sourcePalette][first];
                    }
                } else {
                    int saved = this.currentFrame;
                    this.currentFrame = palette;
                    if (drawGuard) {}
                    for (; first <= last; first++) {
                        if (cellKindAt(first) == 0) {
                            int width = cellWidth(first);
                            int height = cellHeight(first);
                            if (width > 0 && height > 0) {
                                int[] pixels = decodeFrame(first);
                                if (pixels != null) {
                                    if (GLLib.transformEnabled && GLLib.getTransformMode() != 0) {
                                        pixels = GLLib.transformPixels(null, pixels, 0, 0, width, height, 0, hasColorKey,
                                                hasAlpha, false);
                                        width = GLLib.transformedBufferWidth;
                                        height = GLLib.transformedBufferHeight;
                                    }
                                    int size = width * height;
                                    boolean translucent = false;
                                    for (int p = 0; p < size; p++) {
                                        if ((pixels[p] & ~0xffffff) != -16777216) {
                                            translucent = true;
                                            break;
                                        }
                                    }
                                    textureCache[palette][first] = GLLib.createRGBImage(pixels, width, height,
                                            translucent);
                                }
                            }
                        }
                    }
                    if (drawGuard) {}
                    this.currentFrame = saved;
                }
            }
            if ((featureFlags & 0x20000000) != 0) {
                try {
                    if (textureCache[palette] == null) {
                        if ((featureFlags & 0x40000000) != 0) {
                            textureCache[palette] = new a.a.b.z[frameCount];
                        } else {
                            textureCache[palette] = new a.a.b.z[1];
                        }
                    }
                    byte[] data = this.pixelData;
                    // copy this palette's color and alpha chunks into the image data
                    if ((featureFlags & 0x40000000) != 0) {
                        for (int n = 0; n < frameCount; n++) {
                            int colorSize = paletteSizes[n] * 3 + 4;
                            int alphaSize = paletteSizes[n] + 4;
                            System.arraycopy(frameSources[n], (colorSize + alphaSize) * palette, frameCopies[n], 41,
                                    colorSize);
                            System.arraycopy(frameSources[n], (colorSize + alphaSize) * palette + colorSize,
                                    frameCopies[n], colorSize + 41 + 8, alphaSize);
                        }
                    } else {
                        int colorSize = paletteSizes[0] * 3 + 4;
                        int alphaSize = paletteSizes[0] + 4;
                        System.arraycopy(frameBlob, (colorSize + alphaSize) * palette, data, 41, colorSize);
                        System.arraycopy(frameBlob, (colorSize + alphaSize) * palette + colorSize, data,
                                colorSize + 41 + 8, alphaSize);
                    }
                    if ((featureFlags & 0x40000000) != 0) {
                        for (int n = 0; n < frameCount; n++) {
                            textureCache[palette][n] = GLLib.createImage(frameCopies[n], frameCopies[n].length);
                        }
                    } else {
                        textureCache[palette][0] = GLLib.createImage(data, data.length);
                    }
                } catch (Exception e) {}
            }
            if (drawGuard) {}
        }
    }

    final void cacheItemTextures2(int anim, int frame, int rectIndex, int[] rect, int flags) {
        int pos = layerStart[anim] + frame;
        int id;
        if ((featureFlags & 0x200000) != 0) {
            id = cellIdxShort[pos];
        } else {
            id = cellIdxByte[pos] & 0xff;
        }
        if ((featureFlags & 0x200000) == 0) {
            id |= (cellMeta[pos] & 0xc0) << 2;
        }
        int frameFlags = cellMeta[pos] & 0xf ^ flags;
        if (this.itemPrefix != null && rect != null) {
            short start = this.itemPrefix[id];
            int count = this.itemPrefix[id + 1] - start;
            if (count > 0 && rectIndex < count) {
                int p = start + rectIndex << 2;
                if ((featureFlags & 0x400) != 0) {
                    if (this.cellRectShorts != null) {
                        rect[0] = this.cellRectShorts[p];
                        rect[1] = this.cellRectShorts[p + 1];
                        rect[2] = this.cellRectShorts[p + 2] & 0xffff;
                        rect[3] = this.cellRectShorts[p + 3] & 0xffff;
                    }
                } else if (this.cellRectBytes != null) {
                    rect[0] = this.cellRectBytes[p];
                    rect[1] = this.cellRectBytes[p + 1];
                    rect[2] = this.cellRectBytes[p + 2] & 0xff;
                    rect[3] = this.cellRectBytes[p + 3] & 0xff;
                }
                if ((frameFlags & 1) != 0) {
                    rect[0] = -rect[0] - rect[2];
                }
                if ((frameFlags & 2) != 0) {
                    rect[1] = -rect[1] - rect[3];
                }
            } else {
                rect[0] = 0;
                rect[1] = 0;
                rect[2] = 0;
                rect[3] = 0;
            }
        }
    }

    final void setRemapTable(int index, byte[] data) {
        if (remapTables[index] == null) {
            remapTables[index] = new short[cellCount];
            for (int n = 0; n < cellCount; n++) {
                remapTables[index][n] = (short) n;
            }
        }
        if (data != null) {
            for (int p = 0; p < data.length; p += 4) {
                int from = (data[p] & 0xff) + ((data[p + 1] & 0xff) << 8);
                int to = ((data[p + 3] & 0xff) << 8) + (data[p + 2] & 0xff);
                remapTables[index][from] = (short) to;
            }
        }
    }

    final void drawAnimFrame(a.a.b.y g, int anim, int frame, int x, int y, int flags) {
        drawAnimFrameAt(g, anim, frame, x, y, flags, 0, 0);
    }

    final void drawFrameAt(a.a.b.y g, int frame, int x, int y, int flags, int hx, int hy) {
        paintFrame(g, frame, x, y, flags, hx, hy);
    }

    final void drawAnimFrameAt(a.a.b.y g, int anim, int frame, int x, int y, int flags, int hx, int hy) {
        int pos = layerStart[anim] + frame;
        int id;
        if ((featureFlags & 0x200000) != 0) {
            id = cellIdxShort[pos];
        } else {
            id = cellIdxByte[pos] & 0xff;
        }
        int frameId = (featureFlags & 0x200000) == 0 ? id | (cellMeta[pos] & 0xc0) << 2 : id;
        int offX = animOffsetXAt(pos);
        int offY = animOffsetYAt(pos);
        int frameFlags = cellMeta[pos] & 0xf;
        if ((flags & 1) != 0) {
            frameFlags = frameFlags & ~7 | flipHOrder[frameFlags & 7];
            offX = -offX;
        }
        if ((flags & 2) != 0) {
            frameFlags = frameFlags & ~7 | flipVOrder[frameFlags & 7];
            offY = -offY;
        }
        int dy;
        if ((flags & 4) != 0) {
            frameFlags = frameFlags & ~7 | rotateOrderB[frameFlags & 7];
            dy = offX;
            offX = -offY;
        } else {
            dy = offY;
        }
        if (GLLib.isRenderFlagSet(13)) {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            offX = offX * scaleX / 100;
            dy = dy * scaleY / 100;
        }
        drawFrameAt(g, frameId, x + offX, y + dy, frameFlags, 0, 0);
    }

    final void drawTextScaled(a.a.b.y g, String s, int x, int y, int percent) {
        GLLib.setRenderFlag(13);
        GLLib.setScalePercent(percent);
        scalePercent = percent * 255 / 100;
        drawTextLine(g, s, x, y, 3, true);
        GLLib.clearRenderFlag(13);
        scalePercent = -1;
    }

    final void drawText(a.a.b.y g, String s, char[] chars, int x, int y, int anchor, boolean restorePalette,
            boolean unused) {
        if (s != null || chars != null) {
            int penY;
            if (scalePercent >= 0) {
                penY = (offsetX * scalePercent >> 8) + y;
            } else {
                penY = offsetX + y;
            }
            boolean fromString = s != null;
            measureText(s, chars);
            if ((anchor & 0x2b) != 0) {
                if ((anchor & 8) != 0) {
                    x -= textWidth;
                } else if ((anchor & 1) != 0) {
                    x -= textWidth >> 1;
                }
                if ((anchor & 0x20) != 0) {
                    penY -= textHeight;
                } else if ((anchor & 2) != 0) {
                    penY -= textHeight >> 1;
                }
            }
            if (restorePalette) {
                savedLayer = currentFrame;
            }
            int i = textStart >= 0 ? textStart : 0;
            int end;
            if (fromString) {
                if (textEnd >= 0) {
                    end = textEnd;
                } else {
                    end = s.length();
                }
            } else if (textEnd >= 0) {
                end = textEnd;
            } else {
                end = chars.length;
            }
            int limit = textLimit >= 0 && end > textLimit ? textLimit : end;
            int penX = x;
            for (; i < limit; i++) {
                char c = fromString ? s.charAt(i) : chars[i];
                if (c == '\\') {
                    i++;
                    char code = fromString ? s.charAt(i) : chars[i];
                    if (code == '_') {
                        extraSpacingOn = !extraSpacingOn;
                    } else if (code == '^') {
                        underlineOn = !underlineOn;
                    } else {
                        selectCell((code & 0xff) - 48);
                    }
                } else if (c != separatorChar) {
                    int glyph;
                    if (c > ' ') {
                        if (hasSkipChar && c == skipChar) {
                            continue;
                        }
                        glyph = charToGlyph(c);
                    } else {
                        if (c == ' ') {
                            if (extraSpacingOn) {
                                int underscore = charToGlyph(95);
                                drawCellSimpleAt(g, underscore, penX + (spaceAdvance() - glyphWidth(underscore) >> 1),
                                        penY, 0);
                            }
                            penX = spaceAdvance() + penX;
                            continue;
                        }
                        if (c == '\n') {
                            penY = getLineSpacing() + getLineHeight() + penY;
                            penX = x;
                            continue;
                        }
                        if (c == '\u0001') {
                            i++;
                            char code = fromString ? s.charAt(i) : chars[i];
                            if (code < paletteCount) {
                                selectCell(code);
                            }
                            if (code == '\u00ff') {
                                currentFrame = savedLayer;
                            }
                            continue;
                        }
                        if (c != '\u0002') {
                            continue;
                        }
                        i++;
                        glyph = fromString ? s.charAt(i) : chars[i];
                    }
                    drawCellSimpleAt(g, glyph, penX, penY, 0);
                    if (extraSpacingOn) {
                        int underscore = charToGlyph(95);
                        drawCellSimpleAt(g, underscore, penX + (glyphWidth(glyph) - glyphWidth(underscore) >> 1), penY,
                                0);
                    }
                    if (underlineOn) {
                        penX++;
                        drawCellSimpleAt(g, glyph, penX, penY, 0);
                    }
                    penX += glyphWidth(glyph) + letterSpacingOf();
                }
            }
            if (restorePalette) {
                currentFrame = savedLayer;
            }
        }
    }

    final void drawWrappedTextScaled(a.a.b.y g, String s, short[] lines, int x, int y, int percent) {
        GLLib.setRenderFlag(13);
        GLLib.setScalePercent(percent);
        scalePercent = percent * 255 / 100;
        drawWrappedText(g, s, lines, 205, y, 0, -1, 3, -1, false);
        GLLib.clearRenderFlag(13);
        scalePercent = -1;
    }

    final void drawWrappedLines(a.a.b.y g, String s, short[] lines, int x, int y, int startLine, int lineCount,
            int anchor) {
        drawWrappedText(g, s, lines, x, y, startLine, lineCount, anchor, -1, false);
    }

    final void load(byte[] data, int unused) {
        if (data != null) {
            try {
                if (drawGuard) {}
                featureFlags = (data[2] & 0xff) + ((data[3] & 0xff) << 8) + ((data[4] & 0xff) << 16)
                        + ((data[5] & 0xff) << 24);
                int low = data[6] & 0xff;
                int pos = 6 + 1 + 1;
                cellCount = (short) (low + ((data[7] & 0xff) << 8));
                if (cellCount > 0) {
                    if ((featureFlags & 0x20) != 0) {
                        this.cellPivotX = new short[cellCount];
                        this.cellPivotY = new short[cellCount];
                    }
                    this.cellWidths = new short[cellCount];
                    this.cellHeights = new short[cellCount];
                    if ((featureFlags & 4) != 0) {
                        cellPaletteIndex = new byte[cellCount];
                    }
                    int attrTotal = 0;
                    boolean readPivot = false;
                    boolean readColor = false;
                    short[][] attrs = null;
                    boolean readSize = false;
                    int attrCount = 0;
                    for (int m = 0; m < cellCount; m++) {
                        boolean gradient;
                        boolean arc;
                        boolean triangle;
                        int type = data[pos] & 0xff;
                        if (type == 0) {
                            pos++;
                            readSize = true;
                            if ((featureFlags & 4) != 0) {
                                cellPaletteIndex[m] = data[pos];
                                pos++;
                            }
                            gradient = false;
                            readPivot = true;
                            arc = false;
                            triangle = false;
                            readColor = false;
                        } else if (type == 255) {
                            allocCellKinds(cellCount);
                            cellKind[m] = 1;
                            readSize = true;
                            pos++;
                            gradient = false;
                            readPivot = false;
                            arc = false;
                            triangle = false;
                            readColor = true;
                        } else if (type == 254) {
                            allocCellKinds(cellCount);
                            cellKind[m] = 2;
                            readSize = true;
                            pos++;
                            gradient = false;
                            readPivot = false;
                            arc = false;
                            triangle = false;
                            readColor = true;
                        } else if (type == 253) {
                            allocCellKinds(cellCount);
                            cellKind[m] = 5;
                            readSize = true;
                            pos++;
                            gradient = false;
                            readPivot = false;
                            arc = false;
                            triangle = false;
                            readColor = false;
                        } else if (type == 252) {
                            allocCellKinds(cellCount);
                            cellKind[m] = 3;
                            readSize = true;
                            pos++;
                            gradient = false;
                            readPivot = false;
                            arc = true;
                            triangle = false;
                            readColor = true;
                        } else if (type == 251) {
                            allocCellKinds(cellCount);
                            cellKind[m] = 4;
                            readSize = true;
                            pos++;
                            gradient = false;
                            readPivot = false;
                            arc = true;
                            triangle = false;
                            readColor = true;
                        } else if (type == 250) {
                            allocCellKinds(cellCount);
                            cellKind[m] = 6;
                            readSize = false;
                            pos++;
                            gradient = false;
                            readPivot = false;
                            arc = false;
                            triangle = true;
                            readColor = true;
                        } else if (type == 249) {
                            allocCellKinds(cellCount);
                            cellKind[m] = 7;
                            readSize = false;
                            pos++;
                            gradient = false;
                            readPivot = false;
                            arc = false;
                            triangle = true;
                            readColor = true;
                        } else if (type == 248) {
                            allocCellKinds(cellCount);
                            cellKind[m] = 8;
                            readSize = true;
                            pos++;
                            gradient = false;
                            readPivot = false;
                            arc = false;
                            triangle = false;
                            readColor = true;
                        } else if (type == 247) {
                            allocCellKinds(cellCount);
                            cellKind[m] = 9;
                            arc = false;
                            readPivot = false;
                            readSize = true;
                            readColor = true;
                            triangle = false;
                            pos++;
                            gradient = true;
                        } else {
                            gradient = false;
                            arc = false;
                            triangle = false;
                        }
                        if (readColor) {
                            cellColor[m] = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                    + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                            pos += 4;
                        }
                        if (gradient) {
                            if (attrs == null) {
                                attrs = new short[cellCount][];
                            }
                            short[] attr = new short[3];
                            int color = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                    + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                            attr[0] = (short) color;
                            attr[1] = (short) (color >> 16);
                            attr[2] = (short) data[pos + 4];
                            attrs[m] = attr;
                            attrTotal += 3;
                            pos += 5;
                            attrCount++;
                        }
                        if (readPivot && (featureFlags & 0x20) != 0) {
                            this.cellPivotX[m] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            this.cellPivotY[m] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            pos += 4;
                        }
                        if (readSize) {
                            if ((featureFlags & 0x10) == 0) {
                                this.cellWidths[m] = (short) (data[pos] & 0xff);
                                this.cellHeights[m] = (short) (data[pos + 1] & 0xff);
                                pos += 2;
                            } else {
                                this.cellWidths[m] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                this.cellHeights[m] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                                pos += 4;
                            }
                        }
                        if (arc) {
                            if (attrs == null) {
                                attrs = new short[cellCount][];
                            }
                            short[] attr = new short[2];
                            attr[0] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            attr[1] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            attrs[m] = attr;
                            attrTotal += 2;
                            pos += 4;
                            attrCount++;
                        }
                        if (triangle) {
                            if (attrs == null) {
                                attrs = new short[cellCount][];
                            }
                            short[] attr = new short[4];
                            attr[0] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            attr[1] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            attr[2] = (short) (((data[pos + 5] & 0xff) << 8) + (data[pos + 4] & 0xff));
                            attr[3] = (short) (((data[pos + 7] & 0xff) << 8) + (data[pos + 6] & 0xff));
                            attrs[m] = attr;
                            attrTotal += 4;
                            pos += 8;
                            attrCount++;
                        }
                    }
                    if (attrCount > 0) {
                        attrPool = new short[attrTotal];
                        attrIndex = new short[attrCount << 1];
                        int slot = 0;
                        int poolPos = 0;
                        for (int m = 0; m < cellCount; m++) {
                            int size;
                            if (cellKind[m] != 3 && cellKind[m] != 4) {
                                if (cellKind[m] != 6 && cellKind[m] != 7) {
                                    if (cellKind[m] == 9) {
                                        size = 3;
                                    } else {
                                        size = -1;
                                    }
                                } else {
                                    size = 4;
                                }
                            } else {
                                size = 2;
                            }
                            if (size > 0) {
                                attrIndex[slot << 1] = (short) m;
                                attrIndex[(slot << 1) + 1] = (short) poolPos;
                                for (int n = 0; n < size; n++) {
                                    attrPool[poolPos] = attrs[m][n];
                                    poolPos = (short) (poolPos + 1);
                                }
                                attrs[m] = null;
                                slot++;
                            }
                        }
                    }
                }
                short moduleRefs = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                if (moduleRefs > 0) {
                    this.cellTileLow = new byte[moduleRefs];
                    if ((featureFlags & 0x400) != 0) {
                        this.cellX16 = new short[moduleRefs];
                        this.cellY16 = new short[moduleRefs];
                    } else {
                        this.cellX8 = new byte[moduleRefs];
                        cellY8 = new byte[moduleRefs];
                    }
                    cellFlags = new byte[moduleRefs];
                    if ((featureFlags & 0x4000) != 0) {
                        cellPalette = new byte[moduleRefs];
                    }
                    for (int n = 0; n < moduleRefs; n++) {
                        this.cellTileLow[n] = data[pos++];
                        if ((featureFlags & 0x400) != 0) {
                            this.cellX16[n] = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                            this.cellY16[n] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            pos += 4;
                        } else {
                            this.cellX8[n] = data[pos];
                            cellY8[n] = data[pos + 1];
                            pos += 2;
                        }
                        if ((featureFlags & 0x4000) != 0) {
                            cellPalette[n] = data[pos];
                            pos++;
                        }
                        cellFlags[n] = data[pos];
                        pos++;
                    }
                }
                if ((featureFlags & 0x8000) != 0) {
                    short rectCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    pos += 2;
                    if ((featureFlags & 0x400) == 0) {
                        cellRectBytes = new byte[rectCount << 2];
                        System.arraycopy(data, pos, cellRectBytes, 0, rectCount << 2);
                        pos = (rectCount << 2) + pos;
                    } else {
                        this.cellRectShorts = new short[rectCount << 2];
                        int total = rectCount << 2;
                        for (int n = 0; n < total; n++) {
                            this.cellRectShorts[n] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            pos += 2;
                        }
                    }
                }
                short frames = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                if (frames > 0) {
                    this.itemCellCounts = new byte[frames];
                    this.itemStart = new short[frames];
                    if ((featureFlags & 0x8000) != 0) {
                        itemPrefix = new short[frames + 1];
                    }
                    short rectTotal = 0;
                    for (int n = 0; n < frames; n++) {
                        this.itemCellCounts[n] = data[pos];
                        this.itemStart[n] = (short) (((data[pos + 2] & 0xff) << 8) + (data[pos + 1] & 0xff));
                        pos += 3;
                        if ((featureFlags & 0x8000) != 0 && (featureFlags & 0x8000) != 0) {
                            itemPrefix[n] = rectTotal;
                            rectTotal += data[pos];
                            pos++;
                        }
                    }
                    if ((featureFlags & 0x8000) != 0) {
                        itemPrefix[itemPrefix.length - 1] = rectTotal;
                    }
                    if ((featureFlags & 0x1000) == 0) {
                        int boxSize = frames << 2;
                        if ((featureFlags & 0x400) == 0) {
                            this.boxBytes = new byte[boxSize];
                            for (int n = 0; n < boxSize; n++) {
                                this.boxBytes[n] = data[pos];
                                pos++;
                            }
                        } else {
                            this.boxShorts = new short[boxSize];
                            for (int n = 0; n < boxSize; n++) {
                                this.boxShorts[n] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                pos += 2;
                            }
                        }
                    }
                }
                short animFrames = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                if (animFrames > 0) {
                    if ((featureFlags & 0x200000) != 0) {
                        this.cellIdxShort = new short[animFrames];
                    } else {
                        cellIdxByte = new byte[animFrames];
                    }
                    this.cellExtra = new byte[animFrames];
                    if ((featureFlags & 0x40000) != 0) {
                        this.cellOffsetX16 = new short[animFrames];
                        this.cellOffsetY16 = new short[animFrames];
                    } else {
                        this.cellOffsetX8 = new byte[animFrames];
                        cellOffsetY8 = new byte[animFrames];
                    }
                    cellMeta = new byte[animFrames];
                    for (int n = 0; n < animFrames; n++) {
                        if ((featureFlags & 0x200000) != 0) {
                            this.cellIdxShort[n] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            pos += 2;
                        } else {
                            cellIdxByte[n] = data[pos];
                            pos++;
                        }
                        this.cellExtra[n] = data[pos];
                        pos++;
                        if ((featureFlags & 0x40000) != 0) {
                            if ((featureFlags & 0x40000) == 0) {
                                this.cellOffsetX16[n] = (short) data[pos];
                                this.cellOffsetY16[n] = (short) data[pos + 1];
                                pos += 2;
                            } else {
                                this.cellOffsetX16[n] = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                                this.cellOffsetY16[n] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                                pos += 4;
                            }
                        } else {
                            this.cellOffsetX8[n] = data[pos];
                            cellOffsetY8[n] = data[pos + 1];
                            pos += 2;
                        }
                        cellMeta[n] = data[pos];
                        pos++;
                    }
                }
                short anims = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                if (anims > 0) {
                    this.layerCellCounts = new byte[anims];
                    this.layerStart = new short[anims];
                    for (int n = 0; n < anims; n++) {
                        this.layerCellCounts[n] = data[pos];
                        this.layerStart[n] = (short) (((data[pos + 2] & 0xff) << 8) + (data[pos + 1] & 0xff));
                        pos += 3;
                    }
                }
                if (cellCount <= 0) {
                    if (drawGuard) {}
                } else {
                    if ((featureFlags & 0x1000000) != 0 && (featureFlags & 0x1000000) != 0 && pos < data.length) {
                        short format = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        int p = pos + 2;
                        byte sets = 1;
                        if ((featureFlags & 0x40000000) != 0) {
                            sets = data[p];
                            p++;
                        }
                        if (paletteSizes == null) {
                            paletteSizes = new int[sets];
                        }
                        for (int set = 0; set < sets; set++) {
                            paletteCount = data[p] & 0xff;
                            int colors = data[p + 1] & 0xff;
                            p += 2;
                            if (colors == 0) {
                                colors = 256;
                            }
                            paletteSizes[set] = colors;
                            if (frameCache == null) {
                                int[] dims = {sets, 16};
                                frameCache = (int[][][]) Array.newInstance(int[].class, dims);
                            }
                            for (int pal = 0; pal < paletteCount; pal++) {
                                frameCache[set][pal] = new int[colors];
                                int[] palette = frameCache[set][pal];
                                if (format == -30584) {
                                    // 32-bit ARGB entries
                                    for (int c = 0; c < colors; c++) {
                                        int argb = (data[p] & 0xff) + ((data[p + 1] & 0xff) << 8)
                                                + ((data[p + 2] & 0xff) << 16) + ((data[p + 3] & 0xff) << 24);
                                        p += 4;
                                        if ((~0xffffff & argb) != -16777216) {
                                            hasColorKey = true;
                                            if ((~0xffffff & argb) != 0) {
                                                hasAlpha = true;
                                            }
                                        }
                                        palette[c] = argb;
                                    }
                                } else if (format == 21781) {
                                    // 16-bit entries with a 1-bit alpha flag
                                    for (int c = 0; c < colors; c++) {
                                        short value = (short) ((data[p] & 0xff) + ((data[p + 1] & 0xff) << 8));
                                        p += 2;
                                        int alpha = -16777216;
                                        if ((0x8000 & value) != 32768) {
                                            alpha = 0;
                                            hasColorKey = true;
                                        }
                                        int argb = (value & 0x1f) << 3
                                                | (alpha | (value & 0x7c00) << 9 | (value & 0x3e0) << 6);
                                        if (argb == 16253176) {
                                            argb = 16711935;
                                        }
                                        palette[c] = argb;
                                    }
                                }
                            }
                        }
                        compression = (short) (((data[p + 1] & 0xff) << 8) + (data[p] & 0xff));
                        pos = p + 2;
                        if (compression == -23978) {
                            hasColorKey = true;
                            hasAlpha = true;
                        }
                        if (compression == 25840 || compression == -22976) {
                            if (codeMask == null) {
                                codeMask = new int[sets];
                                codeShift = new int[sets];
                            }
                            for (int set = 0; set < sets; set++) {
                                int bits = paletteSizes[set] - 1;
                                codeMask[set] = 1;
                                codeShift[set] = 0;
                                while (bits != 0) {
                                    bits >>= 1;
                                    codeMask[set] <<= 1;
                                    codeShift[set]++;
                                }
                                codeMask[set]--;
                            }
                        }
                        if (cellCount > 0) {
                            pixelDataOffsets = new int[cellCount];
                            int scan = pos;
                            int total = 0;
                            for (int m = 0; m < cellCount; m++) {
                                int length;
                                int start;
                                if ((featureFlags & 0x80) != 0) {
                                    length = (data[scan] & 0xff) + ((data[scan + 1] & 0xff) << 8)
                                            + ((data[scan + 2] & 0xff) << 16) + ((data[scan + 3] & 0xff) << 24);
                                    start = scan + 4;
                                } else {
                                    length = (short) ((data[scan] & 0xff) + ((data[scan + 1] & 0xff) << 8));
                                    start = scan + 2;
                                }
                                pixelDataOffsets[m] = total;
                                total += length;
                                scan = length + start;
                            }
                            pixelData = new byte[total];
                            for (int m = 0; m < cellCount; m++) {
                                int length;
                                int start;
                                if ((featureFlags & 0x80) != 0) {
                                    length = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                            + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                                    start = pos + 4;
                                } else {
                                    length = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                    start = pos + 2;
                                }
                                System.arraycopy(data, start, pixelData, getPixelOffset(m), length);
                                pos = length + start;
                            }
                        }
                    }
                    if ((featureFlags & 0x20000000) != 0 && (featureFlags & 0x20000000) != 0) {
                        if ((featureFlags & 0x40000000) != 0) {
                            frameCount = data[pos];
                            frameSources = new byte[frameCount][];
                            pos++;
                        } else {
                            frameCount = 1;
                        }
                        paletteSizes = new int[frameCount];
                        frameCopies = new byte[frameCount][];
                        for (int set = 0; set < frameCount; set++) {
                            if ((featureFlags & 0x40000000) != 0) {
                                pos++;
                                pos = pos + 1 + 1 + 1;
                            }
                            int length;
                            int start;
                            if ((featureFlags & 0x80) != 0) {
                                length = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                        + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                                start = pos + 4;
                            } else {
                                length = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                start = pos + 2;
                            }
                            int next;
                            if ((featureFlags & 0x40000000) != 0) {
                                frameCopies[set] = new byte[length];
                                System.arraycopy(data, start, frameCopies[set], 0, length);
                                next = length + start;
                            } else {
                                pixelData = new byte[length];
                                System.arraycopy(data, start, pixelData, 0, length);
                                next = length + start;
                            }
                            paletteCount = data[next] & 0xff;
                            int colors;
                            int dataStart = next + 2;
                            colors = data[next + 1] & 0xff;
                            if (colors == 0) {
                                colors = 256;
                            }
                            int colorSize = colors * 3 + 4;
                            int alphaSize = colors + 4;
                            int stride = colorSize + alphaSize;
                            if ((featureFlags & 0x40000000) != 0) {
                                frameSources[set] = new byte[paletteCount * stride];
                                System.arraycopy(frameCopies[set], 41, frameSources[set], 0, colorSize);
                                System.arraycopy(frameCopies[set], colorSize + 41 + 8, frameSources[set], colorSize,
                                        alphaSize);
                                System.arraycopy(data, dataStart, frameSources[set], stride, (paletteCount - 1) * stride);
                                pos = dataStart + (paletteCount - 1) * stride;
                            } else {
                                frameBlob = new byte[paletteCount * stride];
                                System.arraycopy(pixelData, 41, frameBlob, 0, colorSize);
                                System.arraycopy(pixelData, colorSize + 41 + 8, frameBlob, colorSize, alphaSize);
                                System.arraycopy(data, dataStart, frameBlob, stride, (paletteCount - 1) * stride);
                                pos = dataStart + (paletteCount - 1) * stride;
                                int alphaPos = colorSize;
                                for (int pal = 0; pal < paletteCount; pal++) {
                                    for (int c = 0; c < colors; c++) {
                                        int alpha = frameBlob[alphaPos] & 0xff;
                                        if (alpha != 255) {
                                            hasColorKey = true;
                                            if (alpha != 0) {
                                                hasAlpha = true;
                                            }
                                        }
                                        alphaPos++;
                                    }
                                    alphaPos = colorSize + 4 + alphaPos;
                                }
                            }
                            paletteSizes[set] = colors;
                        }
                    }
                    remapIndex = -1;
                    remapTables = new short[16][];
                    if ((featureFlags & 0x1000) != 0) {
                        int frameTotal = getItemCount();
                        if (frameTotal > 0) {
                            // compute frame bounding boxes from the frame contents
                            if ((featureFlags & 0x400) == 0 && (drawFlags & 4) == 0) {
                                this.boxBytes = new byte[frameTotal << 2];
                                int p = 0;
                                for (int f = 0; f < frameTotal; f++) {
                                    fillCellBounds(tmpRect, f);
                                    this.boxBytes[p++] = (byte) tmpRect[0];
                                    this.boxBytes[p++] = (byte) tmpRect[1];
                                    this.boxBytes[p++] = (byte) (tmpRect[2] - tmpRect[0]);
                                    this.boxBytes[p++] = (byte) (tmpRect[3] - tmpRect[1]);
                                }
                            } else {
                                this.boxShorts = new short[frameTotal << 2];
                                int p = 0;
                                for (int f = 0; f < frameTotal; f++) {
                                    fillCellBounds(tmpRect, f);
                                    this.boxShorts[p++] = (short) tmpRect[0];
                                    this.boxShorts[p++] = (short) tmpRect[1];
                                    this.boxShorts[p++] = (short) (tmpRect[2] - tmpRect[0]);
                                    this.boxShorts[p++] = (short) (tmpRect[3] - tmpRect[1]);
                                }
                            }
                        }
                    } else if ((drawFlags & 4) != 0) {
                        drawFlags &= ~4;
                    }
                    boolean guard = drawGuard;
                }
            } catch (Exception e) {}
        }
    }

    final void getFrameBounds(int[] rect, int x, int y, int flags) {
        computeCellBounds(rect, 14, x, y, flags, false, false);
    }

    final void getAnimFrameBounds(int[] rect, int anim, int frame, int x, int y, int flags) {
        int frameFlags = cellMeta[layerStart[anim] + frame] & 0xf;
        if ((flags & 1) != 0) {
            frameFlags = frameFlags & ~7 | flipHOrder[frameFlags & 7];
        }
        if ((flags & 2) != 0) {
            frameFlags = frameFlags & ~7 | flipVOrder[frameFlags & 7];
        }
        int finalFlags = (flags & 4) != 0 ? frameFlags & ~7 | rotateOrderB[frameFlags & 7] : frameFlags;
        int frameId = getAnimFrameId(anim, frame);
        int offX = getAnimFrameOffsetX(anim, frame);
        int offY = getAnimFrameOffsetY(anim, frame);
        if ((flags & 1) != 0) {
            offX = -offX;
        }
        if ((flags & 2) != 0) {
            offY = -offY;
        }
        if ((flags & 4) != 0) {
            int rotated = -offY;
            offY = offX;
            offX = rotated;
        }
        computeCellBounds(rect, frameId, x + offX, y + offY, finalFlags, false, false);
    }

    final void setGlyphMap(short[] map) {
        glyphMapBuckets = map[0];
        glyphMap = new short[glyphMapBuckets][];
        int i = 0;
        int p = 1;
        while (i < glyphMapBuckets) {
            glyphMap[i] = new short[2];
            glyphMap[i][0] = map[p];
            glyphMap[i][1] = map[p + 1];
            i++;
            p += 2;
        }
        // extra entries for buckets with collisions
        while (p < map.length) {
            short bucket = map[p];
            short extra = map[p + 1];
            short[] entries = new short[(extra << 1) + 2];
            entries[0] = glyphMap[bucket][0];
            entries[1] = glyphMap[bucket][1];
            p += 2;
            for (int n = 0; n < extra; n++) {
                entries[(n << 1) + 2] = map[p];
                entries[(n << 1) + 3] = map[p + 1];
                p += 2;
            }
            glyphMap[bucket] = entries;
        }
        offsetX = -cellYOf(0, 0);
        lineHeight = cellYOf(0, 1) + offsetX;
        lineSpacing = cellYOf(0, 2) - cellYOf(0, 1);
        spaceWidth = cellXOf(charToGlyph(32), 0);
    }

    final int[] getPivotPoints(int anim, int frame, int[] unused, int mode, int filter) {
        int frameId = getAnimFrameId(anim, frame);
        int count = countMatchingCells(frameId, filter);
        int[] points;
        if (count > 0) {
            points = new int[(count << (mode & 1) + 1) + (mode > 1 ? 1 : 0)];
            int parts = itemCellCountOf(frameId);
            int withIds;
            int p;
            if (mode > 1) {
                points[0] = count;
                p = 0 + 1;
                withIds = mode - 2;
            } else {
                p = 0;
                withIds = mode;
            }
            for (int n = 0; n < parts; n++) {
                int module = cellTileIdOf(frameId, n);
                if ((cellFlagsAt(frameId, n) & 0x10) == 0 && cellKindAt(module) == 5
                        && (filter == -1 || filter == module)) {
                    points[p] = cellXOf(frameId, n);
                    points[p + 1] = cellYOf(frameId, n);
                    if (withIds == 0) {
                        p += 2;
                    } else {
                        points[p + 2] = module;
                        points[p + 3] = n;
                        p += 4;
                    }
                }
            }
        } else {
            points = null;
        }
        if (points != null) {
            int total = mode != 2 && mode != 3 ? countMatchingCells(frameId, filter) : points[0];
            int animFlags = getAnimFrameFlags(anim, frame);
            int offX = getAnimFrameOffsetX(anim, frame);
            int offY = getAnimFrameOffsetY(anim, frame);
            int stride = mode != 0 && mode != 2 ? 4 : 2;
            int p = mode != 2 && mode != 3 ? 0 : 1;
            for (int n = 0; n < total; n++) {
                points[p] += offX;
                points[p + 1] += offY;
                if ((animFlags & 1) != 0) {
                    points[p] = -points[p];
                    points[p] += offX << 1;
                }
                if ((animFlags & 2) != 0) {
                    points[p + 1] = -points[p + 1];
                    points[p + 1] += offY << 1;
                }
                p += stride;
            }
        }
        return points;
    }

    final short[] wrapText(String s, int maxWidth, boolean unused) {
        if (lineBreaks == null) {
            lineBreaks = new short[1000];
        }
        int length = s.length();
        boolean lineUnderline = this.underlineOn;
        boolean lineExtra = this.extraSpacingOn;
        int linePalette = this.currentFrame;
        boolean hasBreak = false;
        boolean underline = this.underlineOn;
        boolean extra = this.extraSpacingOn;
        int palette = this.currentFrame;
        short width = 0;
        int breakPos = 0;
        short wordWidth = 0;
        int style = palette & 0xfff | (underline ? 4096 : 0) | (extra ? 8192 : 0);
        // each entry: line end, line width, style word
        short out = 1;
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (c != ' ' && (!hasSkipChar || c != skipChar) && c != separatorChar) {
                if (c == '\\') {
                    i++;
                    char code = s.charAt(i);
                    if (code == '^') {
                        underline = !underline;
                    } else if (code == '_') {
                        extra = !extra;
                    } else {
                        int selected = (code & 0xff) - 48;
                        if (selected < paletteCount) {
                            palette = selected;
                        }
                    }
                } else if (c == '\n') {
                    lineBreaks[out] = (short) i;
                    lineBreaks[out + 1] = width;
                    lineBreaks[out + 2] = (short) style;
                    style = palette & 0xfff | (underline ? 4096 : 0) | (extra ? 8192 : 0);
                    out = (short) (out + 3);
                    width = 0;
                    wordWidth = 0;
                } else {
                    int glyph;
                    if (c < ' ') {
                        if (c == '\u0001') {
                            i++;
                            continue;
                        }
                        if (c != '\u0002') {
                            continue;
                        }
                        i++;
                        glyph = s.charAt(i);
                    } else {
                        glyph = charToGlyph(c);
                    }
                    if (glyph > getItemCount()) {
                        glyph = 0;
                    }
                    int advance = glyphWidth(glyph) + letterSpacingOf();
                    if (underline) {
                        advance++;
                    }
                    wordWidth += (short) advance;
                    width += (short) advance;
                    if (width > maxWidth) {
                        boolean noBreak = !hasBreak;
                        if (noBreak) {
                            width -= (short) advance;
                            i = (short) (i - 1);
                        } else {
                            i = breakPos;
                        }
                        for (int j = i; j >= 0
                                && (s.charAt(j) == ' ' || s.charAt(j) == separatorChar || hasSkipChar && s.charAt(j) == skipChar); j--) {
                            if (s.charAt(j) == ' ') {
                                width -= (short) spaceAdvance();
                            }
                        }
                        if (noBreak) {
                            wordWidth = 0;
                        } else {
                            palette = linePalette;
                            extra = lineExtra;
                            underline = lineUnderline;
                        }
                        lineBreaks[out] = (short) (i + 1);
                        lineBreaks[out + 1] = (short) (width - wordWidth);
                        lineBreaks[out + 2] = (short) style;
                        style = palette & 0xfff | (underline ? 4096 : 0) | (extra ? 8192 : 0);
                        lineExtra = extra;
                        lineUnderline = underline;
                        breakPos = i;
                        out = (short) (out + 3);
                        linePalette = palette;
                        width = 0;
                        hasBreak = false;
                    }
                }
            } else {
                if (c == ' ') {
                    width = (short) ((short) spaceAdvance() + width);
                }
                short at = (short) i;
                if (width > maxWidth) {
                    for (int j = at; j >= 0
                            && (s.charAt(j) == ' ' || hasSkipChar && c == skipChar || s.charAt(j) == separatorChar); j--) {
                        if (s.charAt(j) == ' ') {
                            width -= (short) spaceAdvance();
                        }
                    }
                    int j;
                    for (j = at; j < length
                            && (s.charAt(j) == ' ' || s.charAt(j) == separatorChar || hasSkipChar && c == skipChar); j = (short) (j + 1)) {}
                    short last = (short) (j - 1);
                    lineBreaks[out] = (short) (last + 1);
                    lineBreaks[out + 1] = width;
                    lineBreaks[out + 2] = (short) style;
                    style = palette & 0xfff | (underline ? 4096 : 0) | (extra ? 8192 : 0);
                    lineUnderline = underline;
                    breakPos = last;
                    out = (short) (out + 3);
                    width = 0;
                    hasBreak = false;
                    linePalette = palette;
                    i = last;
                    wordWidth = 0;
                    lineExtra = extra;
                } else {
                    lineUnderline = underline;
                    breakPos = at;
                    wordWidth = 0;
                    hasBreak = true;
                    lineExtra = extra;
                    linePalette = palette;
                }
            }
        }
        lineBreaks[out] = (short) length;
        lineBreaks[out + 1] = width;
        lineBreaks[out + 2] = (short) style;
        lineBreaks[0] = (short) ((short) (out + 3) / 3);
        return lineBreaks;
    }

    final int getLineHeight() {
        return scalePercent >= 0 ? lineHeight * scalePercent >> 8 : lineHeight;
    }

    final int getCurrentFrame() {
        return currentFrame;
    }

    final void cacheFrameTextures(int unused, int first, int last) {
        int frames = getItemCount();
        int end = last != -1 && last < frames ? last : frames - 1;
        if (textureCacheByRemap == null) {
            textureCacheByRemap = new a.a.b.z[paletteCount][][];
        }
        int remap = remapIndex + 1;
        if (textureCacheByRemap[0] == null) {
            int length;
            if (remapTables != null) {
                if (remapTables.length != 16) {
                    length = remapTables.length;
                } else {
                    for (length = 15; length >= 0 && remapTables[length] == null; length--) {}
                    length++;
                }
            } else {
                length = 0;
            }
            length++;
            textureCacheByRemap[0] = new a.a.b.z[length][];
        }
        if (textureCacheByRemap[0][remap] == null) {
            textureCacheByRemap[0][remap] = new a.a.b.z[frames];
        }
        for (; first <= end; first++) {
            a.a.b.z[] images = textureCacheByRemap[0][remap];
            int width = boxWidth(first);
            int height = boxHeight(first);
            if (GLLib.isRenderFlagSet(13)) {
                int scaleX = GLLib.getScaleX();
                int scaleY = GLLib.getScaleY();
                width = width * scaleX / 100;
                height = height * scaleY / 100;
            }
            a.a.b.z image;
            if (width != 0 && height != 0) {
                int[] pixels = renderItemToBuffer(first, 0, null, 2, 0);
                image = pixels == null ? null : GLLib.createRGBImage(pixels, width, height, bufferHasAlpha);
            } else {
                image = null;
            }
            images[first] = image;
        }
    }

    final void cacheAnimTextures(int palette, int unusedFirst, int unusedLast, int unusedFlags) {
        int anims = layerCellCounts == null ? 0 : layerCellCounts.length;
        boolean guard = drawGuard;
        if (drawGuard) {
            drawGuard = false;
        }
        for (int anim = 0; anim < anims; anim++) {
            boolean innerGuard = drawGuard;
            if (drawGuard) {
                drawGuard = false;
            }
            int frames = getAnimFrameCount(anim);
            for (int f = 0; f < frames; f++) {
                drawChildren(palette, getAnimFrameId(anim, f), -1);
            }
            drawGuard = innerGuard;
        }
        drawGuard = guard;
    }

    final void drawCellSimpleAt(a.a.b.y g, int frame, int x, int y, int flags) {
        drawFrameAt(g, frame, x, y, flags, 0, 0);
    }

    final void paintFrame(a.a.b.y g, int frame, int x, int y, int flags, int hx, int hy) {
        int parts;
        if (measureMode == 0) {
            int palette = this.currentFrame;
            int remap = remapIndex + 1;
            if (textureCacheByRemap != null && textureCacheByRemap[palette] != null
                    && textureCacheByRemap[palette][remap][frame] != null) {
                boolean drawn = false;
                int width = boxWidth(frame);
                int height = boxHeight(frame);
                int offY = boxX(frame);
                int offX = boxY(frame);
                if ((flags & 4) == 0) {
                    int tmp = offX;
                    offX = offY;
                    offY = tmp;
                }
                if ((flags & 1) != 0) {
                    offX = -offX - width;
                }
                if ((flags & 2) != 0) {
                    offY = -offY - height;
                }
                if ((flags & 4) != 0) {
                    int tmp = offX;
                    offX = -offY - height;
                    offY = tmp;
                }
                int drawX = x + offX;
                int drawY = y + offY;
                if (GLLib.isRenderFlagSet(13)) {
                    int scaleX = GLLib.getScaleX();
                    int scaleY = GLLib.getScaleY();
                    offX -= scaleX * offX / 100;
                    offY -= scaleY * offY / 100;
                    drawX -= offX;
                    drawY -= offY;
                }
                if (GLLib.isRenderFlagSet(15)) {
                    drawX -= offX;
                    drawY -= offY;
                }
                if (GLLib.hasClip(g) && !intersectsClip(g, drawX, drawY, width, height)) {
                    drawn = true;
                } else {
                    int cachePalette = this.currentFrame;
                    a.a.b.z image;
                    if (textureCacheByRemap != null && textureCacheByRemap[cachePalette] != null) {
                        image = textureCacheByRemap[cachePalette][remapIndex + 1][frame];
                    } else {
                        image = null;
                    }
                    if (image != null) {
                        boolean handled = false;
                        if (GLLib.transformEnabled && GLLib.getTransformMode() != 0) {
                            int[] pixels = GLLib.transformImage(g, image, drawX, drawY, width, height, flags,
                                    hasColorKey, hasAlpha, true);
                            if (pixels != null) {
                                GLLib.drawRGBTransformed(g, pixels, 0, GLLib.transformedBufferWidth, drawX, drawY,
                                        GLLib.transformedBufferWidth, GLLib.transformedBufferHeight,
                                        GLLib.transformedAlpha, true, 0);
                            }
                            handled = true;
                        }
                        if (!handled) {
                            if (flags == 0) {
                                g.b(image, drawX, drawY, 0);
                            } else {
                                g.a(image, 0, 0, width, height, rotateOrderA[flags & 7], drawX, drawY, 0);
                            }
                        }
                        drawn = true;
                    }
                }
                if (drawn) {
                    parts = -1;
                } else {
                    parts = itemCellCountOf(frame);
                }
            } else {
                parts = itemCellCountOf(frame);
            }
        } else {
            parts = itemCellCountOf(frame);
        }
        if (parts > 0) {
            for (int n = 0; n < parts; n++) {
                if ((drawFlags & 0x20) != 0) {
                    int module = cellTileIdOf(frame, n);
                    if (cellKindAt(module) == 5) {
                        hasPendingHighlight = true;
                        pendingIndex = module;
                    }
                    renderItemToBuffer2(g, frame, n, x, y, flags, hx, hy);
                } else {
                    renderItemToBuffer2(g, frame, n, x, y, flags, hx, hy);
                }
            }
            if ((drawFlags & 0x20) != 0 && savedIndex >= 0) {
                savedIndex = -1;
            }
        }
    }

    final void drawString(a.a.b.y g, String s, int x, int y, int anchor) {
        drawTextLine(g, s, x, y, anchor, true);
    }

    final short[] wrapString(String s, int maxWidth) {
        return wrapText(s, maxWidth, false);
    }

    final String insertLineBreaks(String s, int unused) {
        short[] lines = wrapText(s, 350, false);
        short start = 0;
        String result = "";
        for (int n = 0; n < lines[0]; n++) {
            if (start != 0 && (start >= s.length() || s.charAt(start) != '\n')) {
                result = result + "\n";
            }
            result = result + s.substring(start, lines[n * 3 + 1]);
            start = lines[n * 3 + 1];
        }
        return result;
    }

    final void drawCellAt(a.a.b.y g, int module, int x, int y, int flags) {
        int width = cellWidth(module);
        int height = cellHeight(module);
        tmpRect[0] = width;
        tmpRect[1] = height;
        drawCellPrimitive(g, module, x, y, flags, tmpRect);
    }

    final void drawCellWithDataAt(a.a.b.y g, int module, int x, int y, int flags, int width, int height) {
        tmpRect[0] = width;
        tmpRect[1] = height;
        drawCellPrimitive(g, module, x, y, flags, tmpRect);
    }

    final int getAnimFrameTime(int anim, int frame) {
        return cellExtra[layerStart[anim] + frame] & 0xff;
    }

    final int getAnimFrameFlags(int anim, int frame) {
        return cellMeta[layerStart[anim] + frame] & 0xf;
    }

    final int getAnimFrameOffsetX(int anim, int frame) {
        return animOffsetXAt(layerStart[anim] + frame);
    }

    final int getAnimFrameOffsetY(int anim, int frame) {
        return animOffsetYAt(layerStart[anim] + frame);
    }

    final int cellTileIdOf(int frame, int part) {
        int pos = itemStart[frame] + part;
        int moduleFlags = cellFlags[pos] & 0xff;
        return cellTileLow[pos] & 0xff | (moduleFlags & 0xc0) << 2;
    }

    final void setRemapIndex(int index) {
        this.remapIndex = index;
    }

    final void setHighlight(boolean enabled) {
        if (enabled) {
            drawFlags |= 0x20;
        } else {
            drawFlags &= ~0x20;
        }
    }

    final int getAnimFrameCount(int anim) {
        return layerCellCounts[anim] & 0xff;
    }

    final void cacheFrameModules() {
        drawChildren(0, 0, -1);
    }

    final int getAnimFrameId(int anim, int frame) {
        int pos = layerStart[anim] + frame;
        int id;
        if ((featureFlags & 0x200000) != 0) {
            id = cellIdxShort[pos];
        } else {
            id = cellIdxByte[pos] & 0xff;
        }
        return (featureFlags & 0x200000) == 0 ? (cellMeta[pos] & 0xc0) << 2 | id : id;
    }

    final void clearTextureCache() {
        if (textureCache != null) {
            for (int i = 0; i < textureCache.length; i++) {
                textureCache[i] = null;
            }
            textureCache = null;
        }
    }

    final int animOffsetXAt(int pos) {
        return (featureFlags & 0x40000) != 0 ? (int) cellOffsetX16[pos] : (int) cellOffsetX8[pos];
    }

    final int animOffsetYAt(int pos) {
        return (featureFlags & 0x40000) != 0 ? (int) cellOffsetY16[pos] : (int) cellOffsetY8[pos];
    }

    final void setPaletteAlpha(int palette, int alpha) {
        boolean colorKey = this.hasColorKey;
        boolean alphaChannel = this.hasAlpha;
        int[] colors = (int[]) getFrameData(0, palette);
        int length = colors.length;
        if (alphaChannel) {
            for (int n = length - 1; n >= 0; n--) {
                colors[n] = ((colors[n] >>> 24) * alpha >> 8 & 0xff) << 24 | colors[n] & 0xffffff;
            }
        } else if (colorKey) {
            int alphaBits = (alpha & 0xff) << 24;
            for (int n = length - 1; n >= 0; n--) {
                if ((colors[n] & 0xffffff) != 16711935 && colors[n] >> 24 != 0) {
                    colors[n] = colors[n] & 0xffffff | alphaBits;
                }
            }
        } else {
            int alphaBits = (alpha & 0xff) << 24;
            for (int n = length - 1; n >= 0; n--) {
                colors[n] = colors[n] & 0xffffff | alphaBits;
            }
        }
        if ((featureFlags & 0x20000000) != 0) {
            storeFrameData(0, palette, colors);
        }
    }

    final void applyColorKey(int palette, int source) {
        hasColorKey = true;
        hasAlpha = true;
        int[] colors = (int[]) getFrameData(0, palette);
        int[] sourceColors = (int[]) getFrameData(0, source);
        for (int n = 0; n < colors.length; n++) {
            if ((colors[n] & 0xffffff) != 16711935 && colors[n] >> 24 != 0) {
                colors[n] &= 0xffffff;
                colors[n] |= (sourceColors[n] & 0xff0000) << 8;
            }
        }
        if ((featureFlags & 0x20000000) != 0) {
            storeFrameData(0, palette, colors);
        }
    }

    final int boxWidth(int frame) {
        return (featureFlags & 0x400) == 0 && (drawFlags & 4) == 0 ? boxBytes[(frame << 2) + 2] & 0xff
                : boxShorts[(frame << 2) + 2] & 0xffff;
    }

    final int boxHeight(int frame) {
        return (featureFlags & 0x400) == 0 && (drawFlags & 4) == 0 ? boxBytes[(frame << 2) + 3] & 0xff
                : boxShorts[(frame << 2) + 3] & 0xffff;
    }

    final int boxX(int frame) {
        return (featureFlags & 0x400) == 0 && (drawFlags & 4) == 0 ? (int) boxBytes[frame << 2]
                : (int) boxShorts[frame << 2];
    }

    final int boxY(int frame) {
        return (featureFlags & 0x400) == 0 && (drawFlags & 4) == 0 ? (int) boxBytes[(frame << 2) + 1]
                : (int) boxShorts[(frame << 2) + 1];
    }

    final Object getPalette(int palette) {
        return getFrameData(0, palette);
    }

    final boolean hasPivots(int frame) {
        return countMatchingCells(frame, -1) > 0;
    }

    final int getRectCount(int frame) {
        return itemPrefix != null ? itemPrefix[frame + 1] - itemPrefix[frame] : 0;
    }
}
