package com.solsatra.android.GAND.GloftSPHF.S320x240;

import app.graphics.Graphics;
import app.graphics.Image;
import java.lang.reflect.Array;

public final class SpriteSheetRenderer {
    private static int savedFrame;
    private static int textMaxWidth;
    private static int textHeight;
    private static short[] lineBreaks;
    static int[] scratchPixels;
    private static int[] scratchPixels2;
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    private static int layerMask;
    private static boolean skipEnabled;
    private static char skipChar;
    static int[] targetBuffer;
    static int clipWidth;
    static int clipHeight;
    static int clipMode;
    static int clipX;
    static int clipY;
    static int clipW;
    static int clipH;
    private static boolean forceRebuild;
    static int lineStart = -1;
    static int lineEnd = -1;
    private static int lineLimit = -1;
    private static int measureMode = 0;
    static int viewWidth = 320;
    static int viewHeight = 240;
    private static int[] flipMapA = {0, 2, 1, 3, 5, 7, 4, 6};
    private static int[] flipMapB = {1, 0, 3, 2, 6, 7, 4, 5};
    private static int[] flipMapC = {2, 3, 0, 1, 5, 4, 7, 6};
    private static int[] flipMapD = {4, 5, 6, 7, 3, 2, 1, 0};
    private static int[] tmpValues = new int[4];
    private static boolean debugFlag = true;
    private static char separatorChar = '|';
    private static boolean cursorActive = false;
    private static int cursorIndex = -1;
    private static int savedCursorIndex = -1;

    private int lineHeight;
    private int lineSpacing;
    private int spaceWidth;
    private int originY;
    private byte[] fmoduleIds;
    private byte[] fmoduleFlags;
    private short[] fmoduleXShort;
    private short[] fmoduleYShort;
    private byte[] fmoduleXByte;
    private byte[] fmoduleYByte;
    private byte[] fmodulePalettes;
    private byte[] animFrameCounts;
    short[] animFirstFrame;
    private byte[] aframeIdsByte;
    private short[] aframeIdsShort;
    private byte[] aframeTimes;
    private short[] aframeXShort;
    private short[] aframeYShort;
    private byte[] aframeXByte;
    private byte[] aframeYByte;
    private byte[] aframeFlags;
    private short[][] moduleMappings;
    private int currentMapping;
    private byte[] imageData;
    private int[] imageOffsets;
    int formatFlags;
    int[][][] palettes;
    int paletteCount;
    private int[] paletteSizes;
    private int currentPalette;
    private short[][] glyphTable;
    private short glyphTableSize;
    private int moduleCount;
    private short[] moduleX;
    private short[] moduleY;
    private short[] moduleWidths;
    private short[] moduleHeights;
    private short[] moduleParams;
    private short[] moduleParamIndex;
    private byte[] frameModuleCounts;
    private short[] frameFirstModule;
    private byte[] frameBoundsBytes;
    private short[] frameBoundsShorts;
    private byte[] frameRectsBytes;
    private short[] frameRectsShorts;
    private short[] frameRectStarts;
    private boolean hasAlpha;
    private boolean hasSemiAlpha;
    private int stateFlags;
    private short encodingType;
    private int[] pixelMasks;
    private int[] pixelShifts;
    private Image[][] moduleImages;
    private Image[][][] frameImages;
    private byte[] moduleTypes;
    private byte[] modulePaletteSets;
    private int[] moduleColors;
    private boolean underlineFlag = false;
    private boolean boldFlag = false;
    private int scalePercent = -1;

    static void setLayerMask(int mask) {
        SpriteSheetRenderer.layerMask = mask;
    }

    private int findModuleParam(int module) {
        if (this.moduleParamIndex != null) {
            for (int i = 0; i < this.moduleParamIndex.length; i += 2) {
                if (this.moduleParamIndex[i] == module) {
                    return this.moduleParamIndex[i + 1];
                }
            }
        }
        return -1;
    }

    private int[] decodeModule(int module) {
        if (imageOffsets != null && imageData != null) {
            byte paletteSet;
            if (modulePaletteSets == null) {
                paletteSet = 0;
            } else {
                paletteSet = modulePaletteSets[module];
            }
            byte[] data = this.imageData;
            int pos = getImageOffset(module);
            int width = getModuleWidth(module);
            int count = getModuleHeight(module) * width;
            if (scratchPixels == null) {
                scratchPixels = new int[10000];
            }
            int[] palette = (int[]) getPalette(paletteSet, currentPalette);
            boolean decoded;
            if (palette == null) {
                decoded = false;
            } else {
                if (encodingType == 25840) {
                    // run-length packed: low bits are the color, high bits the run
                    int src = pos;
                    int dst = 0;
                    while (dst < count) {
                        int value = data[src++] & 0xff;
                        int color = palette[pixelMasks[paletteSet] & value];
                        int run = value >> pixelShifts[paletteSet];
                        while (run-- >= 0) {
                            scratchPixels[dst++] = color;
                        }
                    }
                } else if (encodingType == 10225) {
                    int dst = 0;
                    while (dst < count) {
                        int value = data[pos++] & 0xff;
                        if (value > 127) {
                            int color = palette[data[pos++] & 0xff];
                            value -= 128;
                            while (value-- > 0) {
                                scratchPixels[dst++] = color;
                            }
                            continue;
                        }
                        scratchPixels[dst++] = palette[value];
                    }
                } else if (encodingType == 22258) {
                    count--;
                    int src = pos - 1;
                    int dst = 0 - 1;
                    while (dst < count) {
                        src++;
                        int value = data[src];
                        if (value < 0) {
                            value += 128;
                            int run = value;
                            do {
                                dst++;
                                src++;
                                scratchPixels[dst] = palette[data[src] & 0xff];
                            } while (--run > 0);
                            continue;
                        }
                        src++;
                        int color = palette[data[src] & 0xff];
                        int run = value;
                        do {
                            dst++;
                            scratchPixels[dst] = color;
                        } while (--run > 0);
                    }
                } else if (encodingType == 5632) {
                    int src = pos;
                    int bytes = ((count & 1) == 0 ? 0 : 2) + count >> 1;
                    int dst = 0;
                    while (--bytes >= 0) {
                        byte value = data[src];
                        scratchPixels[dst++] = palette[value >> 4 & 0xf];
                        scratchPixels[dst++] = palette[value & 0xf];
                        src++;
                    }
                } else if (encodingType == 1024) {
                    int src = pos;
                    int bytes = ((count & 3) == 0 ? 0 : 4) + count >> 2;
                    int dst = 0;
                    while (--bytes >= 0) {
                        byte value = data[src++];
                        scratchPixels[dst++] = palette[value >> 6 & 3];
                        scratchPixels[dst++] = palette[value >> 4 & 3];
                        scratchPixels[dst++] = palette[value >> 2 & 3];
                        scratchPixels[dst++] = palette[value & 3];
                    }
                } else if (encodingType == 512) {
                    int src = pos;
                    int bytes = ((count & 7) == 0 ? 0 : 8) + count >> 3;
                    int dst = 0;
                    while (--bytes >= 0) {
                        byte value = data[src++];
                        scratchPixels[dst++] = palette[value >> 7 & 1];
                        scratchPixels[dst++] = palette[value >> 6 & 1];
                        scratchPixels[dst++] = palette[value >> 5 & 1];
                        scratchPixels[dst++] = palette[value >> 4 & 1];
                        scratchPixels[dst++] = palette[value >> 3 & 1];
                        scratchPixels[dst++] = palette[value >> 2 & 1];
                        scratchPixels[dst++] = palette[value >> 1 & 1];
                        scratchPixels[dst++] = palette[value & 1];
                    }
                } else if (encodingType == -23978) {
                    // color runs followed by a separate alpha channel
                    int dst = 0;
                    while (dst < count) {
                        int value = data[pos++] & 0xff;
                        if (value > 127) {
                            value -= 128;
                            while (value-- > 0) {
                                scratchPixels[dst++] = palette[data[pos++] & 0xff];
                            }
                            continue;
                        }
                        int color = palette[data[pos++] & 0xff];
                        while (value-- > 0) {
                            scratchPixels[dst++] = color;
                        }
                    }
                    int alphaDst = 0;
                    int alphaSrc = pos;
                    while (alphaDst < count) {
                        int alpha = data[alphaSrc++] & 0xff;
                        if (alpha == 254) {
                            int run = data[alphaSrc++] & 0xff;
                            int runAlpha = data[alphaSrc++] & 0xff;
                            while (run-- > 0) {
                                scratchPixels[alphaDst] = runAlpha << 24 | scratchPixels[alphaDst] & 0xffffff;
                                alphaDst++;
                            }
                            continue;
                        }
                        scratchPixels[alphaDst] = alpha << 24 | scratchPixels[alphaDst] & 0xffffff;
                        alphaDst++;
                    }
                }
                decoded = true;
            }
            if (decoded) {
                return scratchPixels;
            }
        }
        return null;
    }

    private int getGlyph(int c) {
        short glyph;
        if (glyphTable == null) {
            glyph = 0;
        } else {
            int bucket = c % glyphTableSize;
            if (glyphTable[bucket][0] == c) {
                glyph = glyphTable[bucket][1];
            } else {
                int i = 2;
                int length = glyphTable[bucket].length;
                for (; i < length && glyphTable[bucket][i] != c; i += 2) {}
                if (i >= length) {
                    glyph = 1;
                } else {
                    glyph = glyphTable[bucket][i + 1];
                }
            }
        }
        return glyph;
    }

    private final int getCharAdvance(int glyph) {
        return scalePercent >= 0 ? getFModuleX(glyph, 0) * scalePercent >> 8 : getFModuleX(glyph, 0);
    }

    static final int getMaxTextWidth() {
        return textMaxWidth;
    }

    static final int getTextHeight() {
        return textHeight;
    }

    private int getSpaceWidth() {
        return scalePercent >= 0 ? spaceWidth * scalePercent >> 8 : spaceWidth;
    }

    private static final int getLineEndIndex(short[] lines, int line) {
        return lines[line * 3 + 1];
    }

    private void cacheFrameModules(int palette, int frame, int mapping) {
        int i = 0;
        boolean previous = SpriteSheetRenderer.debugFlag;
        if (SpriteSheetRenderer.debugFlag) {
            SpriteSheetRenderer.debugFlag = false;
        }
        int count = getFModuleCount(frame);
        for (; i < count; i++) {
            int module = getFModuleId(frame, i);
            if ((getFModuleFlags(frame, i) & 0x10) != 0) {
                cacheFrameModules(palette, module, mapping);
            } else {
                if (mapping >= 0) {
                    module = moduleMappings[mapping][module];
                }
                int modulePalette;
                if ((formatFlags & 0x4000) != 0 && (stateFlags & 0x10) == 0) {
                    if ((formatFlags & 0x4000) != 0) {
                        int index = frameFirstModule[frame] + i;
                        modulePalette = fmodulePalettes[index];
                    } else {
                        modulePalette = currentPalette;
                    }
                } else {
                    modulePalette = palette;
                }
                if ((moduleImages != null && modulePalette >= 0 && modulePalette < moduleImages.length
                        && moduleImages[modulePalette] != null && module >= 0
                        && module < moduleImages[modulePalette].length
                        ? moduleImages[modulePalette][module] : null) == null) {
                    buildModuleImages(modulePalette, module, module, -1);
                }
            }
        }
        SpriteSheetRenderer.debugFlag = previous;
    }

    private void drawModule(Graphics g, int module, int x, int y, int flags, int[] size) {
        if (currentMapping >= 0) {
            module = moduleMappings[currentMapping][module];
        }
        int width = size[0];
        int height = size[1];
        int drawHeight;
        int drawWidth;
        if ((flags & 4) != 0) {
            drawHeight = width;
            drawWidth = height;
        } else {
            drawHeight = height;
            drawWidth = width;
        }
        if (getModuleType(module) != 0 && g != null) {
            if (GLLib.isOptionEnabled(13)) {
                int scaleX = GLLib.getScaleX();
                int scaleY = GLLib.getScaleY();
                drawWidth = drawWidth * scaleX / 100;
                drawHeight = drawHeight * scaleY / 100;
            }
            g.setColor(moduleColors[module]);
            switch (moduleTypes[module]) {
                case 1:
                    GLLib.drawRect(g, x, y, drawWidth - 1, drawHeight - 1);
                    break;
                case 2:
                    if ((moduleColors[module] & ~0xffffff) != -16777216 && (moduleColors[module] & ~0xffffff) != 0) {
                        GLLib.setBlendColor(moduleColors[module]);
                        GLLib.fillBlendedRect(g, x, y, drawWidth, drawHeight);
                        break;
                    }
                    GLLib.fillRect(g, x, y, drawWidth, drawHeight);
                    break;
                case 3:
                case 4:
                    {
                        int param = findModuleParam(module);
                        if (param != -1) {
                            int startAngle = this.moduleParams[param];
                            short arc = this.moduleParams[param + 1];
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
                            if (moduleTypes[module] == 3) {
                                GLLib.drawArc(g, x, y, drawWidth, drawHeight, startAngle, arcAngle);
                                break;
                            }
                            GLLib.fillArc(g, x, y, drawWidth, drawHeight, startAngle, arcAngle);
                        }
                        break;
                    }
                case 6:
                case 7:
                    {
                        int param = findModuleParam(module);
                        if (param != -1) {
                            short pointX1 = this.moduleParams[param];
                            short pointY1 = this.moduleParams[param + 1];
                            int secondX = this.moduleParams[param + 2];
                            short pointY2 = this.moduleParams[param + 3];
                            int baseX;
                            int firstX;
                            if ((flags & 1) != 0) {
                                firstX = -pointX1;
                                secondX = -secondX;
                                baseX = (GLLib.abs(firstX) > GLLib.abs(secondX) ? GLLib.abs(firstX) : GLLib.abs(secondX)) + x;
                            } else {
                                firstX = pointX1;
                                baseX = x;
                            }
                            int firstY;
                            int secondY;
                            int baseY;
                            if ((flags & 2) != 0) {
                                firstY = -pointY1;
                                secondY = -pointY2;
                                baseY = (GLLib.abs(firstY) > GLLib.abs(secondY) ? GLLib.abs(firstY) : GLLib.abs(secondY)) + y;
                            } else {
                                firstY = pointY1;
                                secondY = pointY2;
                                baseY = y;
                            }
                            int drawY;
                            int offsetX1;
                            int offsetY1;
                            int offsetX2;
                            int offsetY2;
                            if ((flags & 4) != 0) {
                                int maxY = GLLib.abs(firstY) > GLLib.abs(secondY) ? GLLib.abs(firstY) : GLLib.abs(secondY);
                                drawY = baseX - x + y;
                                baseX = x - (baseY - y) + maxY;
                                offsetX2 = -secondY;
                                offsetX1 = -firstY;
                                offsetY1 = firstX;
                                offsetY2 = secondX;
                            } else {
                                drawY = baseY;
                                offsetX1 = firstX;
                                offsetX2 = secondX;
                                offsetY1 = firstY;
                                offsetY2 = secondY;
                            }
                            if (moduleTypes[module] == 6) {
                                GLLib.drawLine(g, baseX, drawY, baseX + offsetX1, drawY + offsetY1);
                                GLLib.drawLine(g, baseX + offsetX1, drawY + offsetY1, baseX + offsetX2, drawY + offsetY2);
                                GLLib.drawLine(g, baseX, drawY, baseX + offsetX2, drawY + offsetY2);
                                break;
                            }
                            GLLib.fillTriangle(g, baseX, drawY, offsetX1 + baseX, offsetY1 + drawY, offsetX2 + baseX, offsetY2 + drawY);
                        }
                        break;
                    }
                case 8:
                    {
                        int startX = x + drawWidth;
                        int endY = y + drawHeight;
                        int endX;
                        if ((flags & 1) != 0) {
                            endX = x;
                        } else {
                            endX = startX;
                            startX = x;
                        }
                        int startY;
                        if ((flags & 2) != 0) {
                            startY = endY;
                            endY = y;
                        } else {
                            startY = y;
                        }
                        if ((flags & 4) != 0) {
                            int swap = endX;
                            endX = startX;
                            startX = swap;
                        }
                        GLLib.drawLine(g, startX, startY, endX, endY);
                        break;
                    }
                case 9:
                    {
                        int param = findModuleParam(module);
                        if (param != -1) {
                            int startColor = moduleColors[module];
                            int otherColor = this.moduleParams[param] & 0xffff | this.moduleParams[param + 1] << 16 & ~0xffff;
                            short direction = this.moduleParams[param + 2];
                            if ((flags & 1) == 0 || direction >= 2) {
                                int swap = otherColor;
                                otherColor = startColor;
                                startColor = swap;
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
                            GLLib.fillGradientRect(g, x, y, drawWidth, drawHeight, startColor, endColor, gradient);
                        }
                        break;
                    }
                default:
                    break;
            }
        } else if (measureMode == 1) {
            if (getModuleType(module) == 5) {
                x -= drawWidth >> 1;
                y -= drawHeight >> 1;
            }
            if (x < SpriteSheetRenderer.clipLeft) {
                SpriteSheetRenderer.clipLeft = x;
            }
            if (y < SpriteSheetRenderer.clipTop) {
                SpriteSheetRenderer.clipTop = y;
            }
            if (x + drawWidth > clipRight) {
                clipRight = drawWidth + x;
            }
            if (y + drawHeight > clipBottom) {
                clipBottom = y + drawHeight;
            }
        } else if (getModuleType(module) == 0 && drawWidth > 0 && drawHeight > 0
                && (!GLLib.isClipped(g) || isOnScreen(g, x, y, drawWidth, drawHeight))) {
            Image image = null;
            if ((formatFlags & 0x1000008) != 0) {
                if (moduleImages != null && moduleImages[currentPalette] != null) {
                    image = moduleImages[currentPalette][module];
                }
                boolean alpha = this.hasAlpha;
                if (image == null) {
                    int[] pixels = decodeModule(module);
                    if (pixels != null) {
                        boolean transformed = false;
                        if (GLLib.transformEnabled && GLLib.getTransformMode() != 0) {
                            pixels = GLLib.transformPixels(g, pixels, x, y, width, height, flags, alpha, hasSemiAlpha, true);
                            if (pixels == null) {
                                return;
                            }
                            alpha = GLLib.transformedHasAlpha;
                            x = GLLib.transformedX;
                            y = GLLib.transformedY;
                            width = GLLib.transformedWidth;
                            height = GLLib.transformedHeight;
                            GLLib.drawRgbOffset(g, pixels, 0, width, x, y, width, height, alpha, alpha, 0);
                            transformed = true;
                            flags = 0;
                        }
                        if (!transformed) {
                            GLLib.drawRgbTransformed(g, pixels, width, x, y, width, height, alpha, alpha, flags);
                        }
                    }
                } else if (GLLib.transformEnabled && GLLib.getTransformMode() != 0) {
                    int[] pixels = GLLib.transformImage(g, image, x, y, width, height, flags, alpha, hasSemiAlpha, true);
                    if (pixels != null) {
                        boolean resultAlpha = GLLib.transformedHasAlpha;
                        int resultX = GLLib.transformedX;
                        int resultY = GLLib.transformedY;
                        int resultWidth = GLLib.transformedWidth;
                        GLLib.drawRgb(g, pixels, resultWidth, resultX, resultY, resultWidth, GLLib.transformedHeight, resultAlpha);
                    }
                } else if (targetBuffer != null) {
                    int[] pixels = selectScratchBuffer(targetBuffer);
                    GLLib.getRgb(image, pixels, width, 0, 0, width, height);
                    GLLib.drawRgbOffset(g, pixels, 0, width, x, y, width, height, alpha, alpha, flags);
                } else if (image != null) {
                    if (flipMapA[flags & 7] == 0) {
                        g.drawImage(image, x, y, 0);
                    } else {
                        g.drawRegion(image, 0, 0, width, height, flipMapA[flags & 7], x, y, 0);
                    }
                }
            }
        }
    }

    private void drawString(Graphics g, String text, int x, int y, int anchor, boolean savePalette) {
        drawTextAt(g, text, null, x, y, anchor, savePalette, true);
    }

    private void drawPageInternal(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount,
            int anchor, int charLimit, boolean option) {
        short totalLines = lines[0];
        int height = getLineHeight();
        if (lineCount == -1) {
            lineCount = totalLines;
        }
        if (firstLine + lineCount > totalLines) {
            lineCount = totalLines - firstLine;
        }
        int lineStep = getLineSpacing() + height;
        int top = (anchor & 0x20) != 0 ? y - (lineCount - 1) * lineStep
                : (anchor & 2) != 0 ? y - ((lineCount - 1) * lineStep >> 1) : y;
        savedFrame = currentPalette;
        boolean bold = this.boldFlag;
        boolean underline = this.underlineFlag;
        if (charLimit >= 0) {
            int start;
            if (firstLine > 0) {
                start = getLineEndIndex(lines, firstLine - 1);
            } else {
                start = 0;
            }
            lineLimit = start;
            lineLimit = start + charLimit;
        }
        int clipTopY = GLLib.getClipY(g);
        int clipBottomY = GLLib.getClipHeight(g) + clipTopY;
        int minY = clipTopY - lineStep;
        int maxY = clipBottomY + lineStep;
        for (int i = 0; firstLine < totalLines && i <= lineCount - 1; i++, firstLine++) {
            lineStart = firstLine > 0 ? getLineEndIndex(lines, firstLine - 1) : 0;
            lineEnd = getLineEndIndex(lines, firstLine);
            if (lineStart < text.length() && text.charAt(lineStart) == '\n') {
                lineStart++;
            }
            int lineY = i * lineStep + top;
            if (lineY >= minY) {
                if (lineY > maxY) {
                    break;
                }
                int lineX;
                if ((anchor & 0x2b) != 0) {
                    if (scalePercent >= 0) {
                        if ((anchor & 8) != 0) {
                            lineX = x - (getLineWidth(lines, firstLine) * scalePercent >> 8);
                        } else if ((anchor & 1) != 0) {
                            lineX = x - (getLineWidth(lines, firstLine) * scalePercent >> 9);
                        } else {
                            lineX = x;
                        }
                    } else if ((anchor & 8) != 0) {
                        lineX = x - getLineWidth(lines, firstLine);
                    } else if ((anchor & 1) != 0) {
                        lineX = x - (getLineWidth(lines, firstLine) >> 1);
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
                // per line: palette in the low 12 bits, bold and underline flags above
                short style = lines[firstLine * 3 + 3];
                this.boldFlag = (style & 0x1000) != 0;
                this.underlineFlag = (style & 0x2000) != 0;
                setCurrentPalette(style & 0xfff);
                drawString(g, text, lineX, lineY, 0, false);
            }
        }
        lineStart = -1;
        lineEnd = -1;
        lineLimit = -1;
        currentPalette = savedFrame;
        this.boldFlag = bold;
        this.underlineFlag = underline;
    }

    private void measureText(String text, char[] chars) {
        if (text != null || chars != null) {
            textMaxWidth = 0;
            textHeight = getLineHeight();
            boolean useString = text != null;
            int index = lineStart >= 0 ? lineStart : 0;
            int end = useString ? lineEnd >= 0 ? lineEnd : text.length() : lineEnd >= 0 ? lineEnd : chars.length;
            boolean bold = this.boldFlag;
            int width = 0;
            for (; index < end; index++) {
                char c;
                if (useString) {
                    c = text.charAt(index);
                } else {
                    c = chars[index];
                }
                if (c == '\\') {
                    index++;
                    if ((useString ? text.charAt(index) : chars[index]) == '^') {
                        bold = !bold;
                    }
                } else {
                    int glyph;
                    if (c > ' ') {
                        if (skipEnabled && c == skipChar) {
                            continue;
                        }
                        glyph = getGlyph(c);
                    } else {
                        if (c == ' ' || c == separatorChar) {
                            if (c == ' ') {
                                width += getSpaceWidth();
                            }
                            continue;
                        }
                        if (c == ' ') {
                            width += getSpaceWidth();
                            continue;
                        }
                        if (c == '\n') {
                            if (width > textMaxWidth) {
                                textMaxWidth = width;
                            }
                            textHeight += getLineSpacing() + getLineHeight();
                            width = 0;
                            continue;
                        }
                        if (c == '\u0001') {
                            index++;
                            continue;
                        }
                        if (c != '\u0002') {
                            continue;
                        }
                        index++;
                        if (useString) {
                            glyph = text.charAt(index);
                        } else {
                            glyph = chars[index];
                        }
                    }
                    width = getCharAdvance(glyph) + getCharSpacing() + width;
                    if (bold) {
                        width++;
                    }
                }
            }
            if (width > textMaxWidth) {
                textMaxWidth = width;
            }
            if (textMaxWidth > 0) {
                textMaxWidth -= getCharSpacing();
            }
        }
    }

    private void computeFrameBounds(int[] rect, int frame) {
        computeFrameRect(rect, frame, 0, 0, 0, false, true);
    }

    private static void setTarget(int[] buffer, int width, int height) {
        if (buffer == null) {
            width = GLLib.getScreenWidth();
            height = GLLib.getScreenHeight();
        }
        SpriteSheetRenderer.targetBuffer = buffer;
        SpriteSheetRenderer.viewWidth = width;
        SpriteSheetRenderer.viewHeight = height;
        clipMode = 2;
        clipWidth = width;
        clipHeight = height;
        GLLib.setClip(0, 0, width, height);
    }

    static void fillRectBlend(int[] buffer, int bufferWidth, int bufferHeight, int blendMode, int x, int y, int width,
            int height, int color) {
        if (width > 0 && height > 0) {
            int left;
            if (x > 0) {
                left = x;
            } else {
                left = 0;
            }
            int right;
            if (x + width < bufferWidth) {
                right = x + width;
            } else {
                right = bufferWidth;
            }
            int top;
            if (y > 0) {
                top = y;
            } else {
                top = 0;
            }
            if (y + height < bufferHeight) {
                bufferHeight = y + height;
            }
            if (left <= clipX) {
                left = clipX;
            }
            if (right >= clipX + clipW) {
                right = clipX + clipW;
            }
            if (top <= clipY) {
                top = clipY;
            }
            if (bufferHeight >= clipY + clipH) {
                bufferHeight = clipY + clipH;
            }
            if (left <= right && top <= bufferHeight) {
                int alpha = color >>> 24;
                if (alpha != 0) {
                    int spanX = right - left;
                    int rows = bufferHeight - top;
                    int rowSkip = bufferWidth - spanX;
                    int pos = bufferWidth * top + left - 1;
                    if (alpha == 255) {
                        while (--rows >= 0) {
                            int cols = spanX;
                            while (--cols >= 0) {
                                pos++;
                                buffer[pos] = color;
                            }
                            pos += rowSkip;
                        }
                    } else {
                        int colorRedBlue = 0xff00ff & color;
                        int colorGreen = 0xff00 & color;
                        if (blendMode == 0) {
                            int inverse = 255 - alpha;
                            while (--rows >= 0) {
                                int cols = spanX;
                                while (--cols >= 0) {
                                    pos++;
                                    buffer[pos] = 0xff000000 | (((buffer[pos] & 0xff00ff) - colorRedBlue) * inverse >> 8) + colorRedBlue & 0xff00ff
                                            | (((buffer[pos] & 0xff00) - colorGreen) * inverse >> 8) + colorGreen & 0xff00;
                                }
                                pos += rowSkip;
                            }
                        } else {
                            while (--rows >= 0) {
                                int cols = spanX;
                                while (--cols >= 0) {
                                    pos++;
                                    int dstAlpha = buffer[pos] >>> 24;
                                    if (dstAlpha == 0) {
                                        buffer[pos] = color;
                                        continue;
                                    }
                                    if (dstAlpha == 255) {
                                        int inverse = 255 - alpha;
                                        buffer[pos] = 0xff000000
                                                | (((buffer[pos] & 0xff00ff) - colorRedBlue) * inverse >> 8) + colorRedBlue & 0xff00ff
                                                | (((buffer[pos] & 0xff00) - colorGreen) * inverse >> 8) + colorGreen & 0xff00;
                                        continue;
                                    }
                                    int resultAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                                    if (resultAlpha == 0) {
                                        buffer[pos] = 0;
                                        continue;
                                    }
                                    int dstWeight = dstAlpha * (255 - alpha);
                                    int red = (((buffer[pos] >> 16 & 0xff) * dstWeight >> 8) + (color >> 16 & 0xff) * alpha) / resultAlpha;
                                    int green = (((buffer[pos] >> 8 & 0xff) * dstWeight >> 8) + (color >> 8 & 0xff) * alpha) / resultAlpha;
                                    int blue = ((dstWeight * (buffer[pos] & 0xff) >> 8) + (color & 0xff) * alpha) / resultAlpha;
                                    if (red > 255) {
                                        red = 255;
                                    }
                                    if (green > 255) {
                                        green = 255;
                                    }
                                    if (blue > 255) {
                                        blue = 255;
                                    }
                                    buffer[pos] = blue | (resultAlpha << 24 | red << 16 | green << 8);
                                }
                                pos += rowSkip;
                            }
                        }
                    }
                }
            }
        }
    }

    static void blitBlend(int[] dst, int dstWidth, int dstHeight, int blendMode, int x, int y, int[] src, int srcWidth,
            int srcHeight, int copyMode, int transform, int option) {
        if (srcWidth > 0 && srcHeight > 0) {
            int extentX;
            int extentY;
            if ((transform & 4) == 0) {
                extentX = srcWidth;
                extentY = srcHeight;
            } else {
                extentX = srcHeight;
                extentY = srcWidth;
            }
            int left;
            if (x > 0) {
                left = x;
            } else {
                left = 0;
            }
            int right;
            if (x + extentX < dstWidth) {
                right = x + extentX;
            } else {
                right = dstWidth;
            }
            int top;
            if (y > 0) {
                top = y;
            } else {
                top = 0;
            }
            int bottom = dstHeight;
            if (y + extentY < dstHeight) {
                bottom = y + extentY;
            }
            if (left <= clipX) {
                left = clipX;
            }
            if (right >= clipX + clipW) {
                right = clipX + clipW;
            }
            if (top <= clipY) {
                top = clipY;
            }
            if (bottom >= clipY + clipH) {
                bottom = clipY + clipH;
            }
            if (left <= right && top <= bottom) {
                int inner = right - left;
                int spanY = bottom - top;
                int srcSkip = extentX - inner;
                int mode = transform & 7;
                int stride;
                int outer;
                if ((mode & 4) != 0) {
                    stride = extentY;
                    srcSkip = extentY - spanY;
                    outer = inner;
                    inner = spanY;
                } else {
                    stride = extentX;
                    outer = spanY;
                }
                int dstStep;
                int dstPos;
                int srcPos;
                int dstRowStep;
                if (mode == 0) {
                    dstStep = 1;
                    dstPos = dstWidth * top + left - 1;
                    srcPos = left - x + (top - y) * stride - 1;
                    dstRowStep = dstWidth - inner;
                } else if (mode == 1) {
                    dstStep = -1;
                    dstPos = dstWidth * top + right;
                    srcPos = stride - (right - x) + (top - y) * stride - 1;
                    dstRowStep = dstWidth + inner;
                } else if (mode == 2) {
                    dstRowStep = -(dstWidth + inner);
                    dstStep = 1;
                    dstPos = dstWidth * (bottom - 1) + left - 1;
                    srcPos = (srcHeight - (bottom - y)) * stride + (left - x) - 1;
                } else if (mode == 3) {
                    dstRowStep = -(dstWidth - inner);
                    dstStep = -1;
                    dstPos = dstWidth * (bottom - 1) + right;
                    srcPos = (srcHeight - (bottom - y)) * stride + (stride - (right - x)) - 1;
                } else if (mode == 4) {
                    dstStep = dstWidth;
                    srcPos = (srcHeight - (right - x)) * stride + (top - y) - 1;
                    dstRowStep = -(dstWidth * inner) - 1;
                    dstPos = (top - 1) * dstWidth + right - 1;
                } else if (mode == 5) {
                    dstRowStep = dstWidth * inner - 1;
                    dstStep = -dstWidth;
                    dstPos = dstWidth * bottom + right - 1;
                    srcPos = stride - (bottom - y) + (srcHeight - (right - x)) * stride - 1;
                } else if (mode == 6) {
                    dstStep = dstWidth;
                    srcPos = (left - x) * stride + (top - y) - 1;
                    dstRowStep = -(dstWidth * inner) + 1;
                    dstPos = (top - 1) * dstWidth + left;
                } else if (mode == 7) {
                    dstRowStep = dstWidth * inner + 1;
                    dstStep = -dstWidth;
                    dstPos = dstWidth * bottom + left;
                    srcPos = stride - (bottom - y) + (left - x) * stride - 1;
                } else {
                    srcPos = 0;
                    dstPos = 0;
                    dstRowStep = 0;
                    dstStep = 0;
                }
                if (copyMode == 0) {
                    while (--outer >= 0) {
                        int count = inner;
                        while (--count >= 0) {
                            dstPos += dstStep;
                            srcPos++;
                            dst[dstPos] = src[srcPos];
                        }
                        dstPos += dstRowStep;
                        srcPos += srcSkip;
                    }
                } else if (copyMode == 1) {
                    while (--outer >= 0) {
                        int count = inner;
                        while (--count >= 0) {
                            dstPos += dstStep;
                            srcPos++;
                            if ((src[srcPos] & ~0xffffff) != 0) {
                                dst[dstPos] = src[srcPos];
                            }
                        }
                        dstPos += dstRowStep;
                        srcPos += srcSkip;
                    }
                } else if (blendMode == 0) {
                    while (--outer >= 0) {
                        int count = inner;
                        while (--count >= 0) {
                            dstPos += dstStep;
                            srcPos++;
                            int srcAlpha = src[srcPos] >>> 24;
                            if (srcAlpha == 255) {
                                dst[dstPos] = src[srcPos];
                                continue;
                            }
                            if (srcAlpha != 0) {
                                int dstRedBlue = dst[dstPos] & 0xff00ff;
                                int redBlue = 0xff000000 | dstRedBlue + (((src[srcPos] & 0xff00ff) - dstRedBlue) * srcAlpha >> 8) & 0xff00ff;
                                int dstGreen = dst[dstPos] & 0xff00;
                                dst[dstPos] = (srcAlpha * ((src[srcPos] & 0xff00) - dstGreen) >> 8) + dstGreen & 0xff00 | redBlue;
                            }
                        }
                        dstPos += dstRowStep;
                        srcPos += srcSkip;
                    }
                } else if (copyMode == 3) {
                    while (--outer >= 0) {
                        int count = inner;
                        while (--count >= 0) {
                            dstPos += dstStep;
                            srcPos++;
                            if (src[srcPos] != -1) {
                                dst[dstPos] = src[srcPos];
                            }
                        }
                        dstPos += dstRowStep;
                        srcPos += srcSkip;
                    }
                } else {
                    while (--outer >= 0) {
                        int count = inner;
                        while (--count >= 0) {
                            dstPos += dstStep;
                            srcPos++;
                            int dstAlpha = dst[dstPos] >>> 24;
                            int srcAlpha = src[srcPos] >>> 24;
                            if (dstAlpha != 0 && srcAlpha != 255) {
                                if (srcAlpha != 0) {
                                    if (dstAlpha == 255) {
                                        int dstRedBlue = dst[dstPos] & 0xff00ff;
                                        int redBlue = 0xff000000
                                                | dstRedBlue + (((src[srcPos] & 0xff00ff) - dstRedBlue) * srcAlpha >> 8) & 0xff00ff;
                                        int dstGreen = dst[dstPos] & 0xff00;
                                        dst[dstPos] = redBlue | (srcAlpha * ((src[srcPos] & 0xff00) - dstGreen) >> 8) + dstGreen & 0xff00;
                                        continue;
                                    }
                                    int resultAlpha = 65025 - (255 - dstAlpha) * (255 - srcAlpha) >> 8;
                                    if (resultAlpha == 0) {
                                        dst[dstPos] = 0;
                                        continue;
                                    }
                                    int dstWeight = dstAlpha * (255 - srcAlpha);
                                    int red = (((dst[dstPos] >> 16 & 0xff) * dstWeight >> 8) + (src[srcPos] >> 16 & 0xff) * srcAlpha)
                                            / resultAlpha;
                                    int green = (((dst[dstPos] >> 8 & 0xff) * dstWeight >> 8) + (src[srcPos] >> 8 & 0xff) * srcAlpha) / resultAlpha;
                                    int blue = ((dstWeight * (dst[dstPos] & 0xff) >> 8) + srcAlpha * (src[srcPos] & 0xff)) / resultAlpha;
                                    int clampedRed = red > 255 ? 255 : red;
                                    int clampedGreen = green > 255 ? 255 : green;
                                    if (blue > 255) {
                                        blue = 255;
                                    }
                                    dst[dstPos] = blue | (clampedRed << 16 | resultAlpha << 24 | clampedGreen << 8);
                                }
                                continue;
                            }
                            dst[dstPos] = src[srcPos];
                        }
                        dstPos += dstRowStep;
                        srcPos += srcSkip;
                    }
                }
            }
        }
    }

    private void computeFrameRect(int[] rect, int frame, int x, int y, int flags, boolean option, boolean measure) {
        if (!measure) {
            int boundsX = getBoundsX(frame);
            int boundsY = getBoundsY(frame);
            int width = getBoundsWidth(frame);
            int height = getBoundsHeight(frame);
            if ((flags & 1) != 0) {
                boundsX = -boundsX - width;
            }
            if ((flags & 2) != 0) {
                boundsY = -boundsY - height;
            }
            int left;
            int rectWidth;
            if ((flags & 4) != 0) {
                left = -boundsY - height;
                rectWidth = height;
                height = width;
                boundsY = boundsX;
            } else {
                left = boundsX;
                rectWidth = width;
            }
            clipLeft = left + x;
            clipTop = boundsY + y;
            clipRight = rectWidth + clipLeft;
            clipBottom = clipTop + height;
        } else {
            clipLeft = Integer.MAX_VALUE;
            clipTop = Integer.MAX_VALUE;
            clipRight = Integer.MIN_VALUE;
            clipBottom = Integer.MIN_VALUE;
            measureMode = 1;
            drawFrame(null, frame, x, y, flags);
            measureMode = 0;
        }
        rect[0] = clipLeft;
        rect[1] = clipTop;
        rect[2] = clipRight;
        rect[3] = clipBottom;
    }

    static void copyRegion(int[] src, int srcWidth, int srcHeight, int[] dst, int option, int dstStride, int x, int y,
            int width, int height) {
        int left;
        if (x > 0) {
            left = x;
        } else {
            left = 0;
        }
        int right;
        if (x + width < srcWidth) {
            right = x + width;
        } else {
            right = srcWidth;
        }
        int top;
        if (y > 0) {
            top = y;
        } else {
            top = 0;
        }
        if (y + height < srcHeight) {
            srcHeight = y + height;
        }
        if (left <= right && top <= srcHeight) {
            int spanX = right - left;
            int dstPos = width - (right - left) + (height - (srcHeight - top)) * dstStride - 1;
            int srcPos = x + width - (right - left) + (y + height - (srcHeight - top)) * srcWidth - 1;
            int rows = srcHeight - top;
            while (--rows >= 0) {
                int cols = spanX;
                while (--cols >= 0) {
                    dstPos++;
                    srcPos++;
                    dst[dstPos] = src[srcPos];
                }
                dstPos = dstStride - spanX + dstPos;
                srcPos += srcWidth - spanX;
            }
        }
    }

    private static boolean isOnScreen(Graphics g, int x, int y, int width, int height) {
        int left = GLLib.getClipX(g);
        int top = GLLib.getClipY(g);
        int clipWidthValue = GLLib.getClipWidth(g);
        int clipHeightValue = GLLib.getClipHeight(g);
        if (GLLib.isOptionEnabled(13)) {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            width = scaleX * width / 100;
            height = scaleY * height / 100;
        } else if (GLLib.isOptionEnabled(15)) {
            return true;
        }
        return width + x >= left && height + y >= top && x < left + clipWidthValue && y < top + clipHeightValue;
    }

    static int[] selectScratchBuffer(int[] pixels) {
        int[] buffer;
        if (pixels != null && pixels == scratchPixels) {
            if (pixels != null && pixels == scratchPixels2) {
                buffer = null;
            } else {
                if (scratchPixels2 == null) {
                    scratchPixels2 = new int[10000];
                }
                buffer = scratchPixels2;
            }
        } else {
            if (scratchPixels == null) {
                scratchPixels = new int[10000];
            }
            buffer = scratchPixels;
        }
        return buffer;
    }

    private int getCharSpacing() {
        return scalePercent >= 0 ? scalePercent * 0 >> 8 : 0;
    }

    static void enableSkipChar() {
        skipEnabled = true;
    }

    static void resetSkipChar() {
        skipChar = '|';
    }

    private static final int getLineWidth(short[] lines, int line) {
        return lines[line * 3 + 2];
    }

    private void drawFrameModule(Graphics g, int frame, int index, int x, int y, int flags, int extraWidth, int extraHeight) {
        int fmodule = frameFirstModule[frame] + index;
        int moduleFlags = fmoduleFlags[fmodule] & 0xff;
        int moduleId = fmoduleIds[fmodule] & 0xff | (moduleFlags & 0xc0) << 2;
        if ((formatFlags & 0x4000) != 0 && (stateFlags & 0x10) == 0) {
            currentPalette = fmodulePalettes[fmodule] & 0xff;
        }
        int mapped;
        if ((moduleFlags & 0x10) == 0 && currentMapping >= 0) {
            mapped = moduleMappings[currentMapping][moduleId];
        } else {
            mapped = moduleId;
        }
        int height;
        int width;
        if ((moduleFlags & 0x10) == 0) {
            width = getModuleWidth(mapped);
            height = getModuleHeight(mapped);
        } else {
            height = 0;
            width = 0;
        }
        int offsetX = getFModuleOffsetX(fmodule) + 0;
        int offsetY = getFModuleOffsetY(fmodule) + 0;
        int sizeY;
        int sizeX;
        if ((moduleFlags & 4) != 0) {
            sizeY = width;
            sizeX = height;
        } else {
            sizeY = height;
            sizeX = width;
        }
        if ((flags & 1) != 0) {
            moduleFlags = moduleFlags & ~7 | flipMapB[moduleFlags & 7];
            offsetX = -offsetX - sizeX;
        }
        if ((flags & 2) != 0) {
            moduleFlags = moduleFlags & ~7 | flipMapC[moduleFlags & 7];
            offsetY = -offsetY - sizeY;
        }
        if ((flags & 4) != 0) {
            moduleFlags = moduleFlags & ~7 | flipMapD[moduleFlags & 7];
            int rotated = -offsetY - sizeY;
            offsetY = offsetX;
            offsetX = rotated;
        }
        if (GLLib.isOptionEnabled(13) && measureMode != 1) {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            offsetX = offsetX * scaleX / 100;
            offsetY = offsetY * scaleY / 100;
        }
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        if ((stateFlags & 0x20) != 0 && cursorActive) {
            cursorActive = false;
            savedCursorIndex = cursorIndex;
        }
        if ((moduleFlags & 0x10) != 0) {
            paintFrame(g, mapped, drawX, drawY, moduleFlags & 0xf, extraWidth, extraHeight);
        } else {
            drawModuleSized(g, moduleId, drawX, drawY, moduleFlags & 0xf, width, height);
        }
    }

    static void drawRectOutline(int[] buffer, int bufferWidth, int bufferHeight, int blendMode, int x, int y, int width,
            int height, int color) {
        drawLineBlend(buffer, bufferWidth, bufferHeight, blendMode, x, y, x + width, y, color);
        drawLineBlend(buffer, bufferWidth, bufferHeight, blendMode, x, y, x, y + height, color);
        drawLineBlend(buffer, bufferWidth, bufferHeight, blendMode, x + width, y, x + width, y + height, color);
        drawLineBlend(buffer, bufferWidth, bufferHeight, blendMode, x, y + height, x + width, y + height, color);
    }

    private int[] renderFrameToPixels(int frame, int palette, int[] buffer, int format, int option) {
        int width = getBoundsWidth(frame);
        int height = getBoundsHeight(frame);
        int boundsX = getBoundsX(frame);
        int boundsY = getBoundsY(frame);
        int drawX = -boundsX;
        int drawY = -boundsY;
        if (GLLib.isOptionEnabled(13)) {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            width = width * scaleX / 100;
            height = height * scaleY / 100;
            drawX = drawX * scaleX / 100;
            drawY = drawY * scaleY / 100;
        }
        int size = width * height;
        int[] pixels;
        if (width != 0 && height != 0) {
            pixels = new int[size];
            int previous = this.currentPalette;
            this.currentPalette = palette;
            setTarget(pixels, width, height);
            drawFrame(GLLib.bufferGraphics, frame, drawX, drawY, 0);
            setTarget(null, 0, 0);
            forceRebuild = true;
            this.currentPalette = previous;
        } else {
            pixels = null;
        }
        return pixels;
    }

    static final int[] getScratchBuffer(int[] pixels) {
        return selectScratchBuffer(pixels);
    }

    static final int[] transformBuffer(int[] pixels, int width, int height, int flags) {
        int index = 0;
        int[] output;
        if ((flags & 7) == 0) {
            output = pixels;
        } else {
            output = selectScratchBuffer(pixels);
            switch (flags & 7) {
                case 1:
                    {
                        int src = (height - 1) * width;
                        int dst = width * height;
                        while (--height >= 0) {
                            int col = width;
                            while (--col >= 0) {
                                dst--;
                                output[dst] = pixels[src];
                                src++;
                            }
                            src -= width << 1;
                        }
                        break;
                    }
                case 2:
                    {
                        int dst = (height - 1) * width;
                        while (--height >= 0) {
                            System.arraycopy(pixels, index, output, dst, width);
                            dst -= width;
                            index += width;
                        }
                        break;
                    }
                case 3:
                    {
                        int src = width * height - 1;
                        while (src >= 0) {
                            output[index] = pixels[src];
                            src--;
                            index++;
                        }
                        break;
                    }
                case 4:
                    {
                        int dst = width * height;
                        int row = height;
                        while (--row >= 0) {
                            int col = width;
                            int src = row;
                            while (--col >= 0) {
                                dst--;
                                output[dst] = pixels[src];
                                src += height;
                            }
                        }
                        break;
                    }
                case 5:
                    {
                        int dst = width * height;
                        int row = height;
                        while (--row >= 0) {
                            int col = width;
                            int src = height - 1 - row;
                            while (--col >= 0) {
                                dst--;
                                output[dst] = pixels[src];
                                src += height;
                            }
                        }
                        break;
                    }
                case 6:
                    {
                        int dst = width * height;
                        int src = dst - 1;
                        int row = height;
                        while (--row >= 0) {
                            int next = src - 1;
                            int col = width;
                            while (--col >= 0) {
                                dst--;
                                output[dst] = pixels[src];
                                src -= height;
                            }
                            src = next;
                        }
                        break;
                    }
                case 7:
                    {
                        int dst = width * height;
                        int src = dst - height;
                        int row = height;
                        while (--row >= 0) {
                            int next = src + 1;
                            int col = width;
                            while (--col >= 0) {
                                dst--;
                                output[dst] = pixels[src];
                                src -= height;
                            }
                            src = next;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        return output;
    }

    static void drawLineBlend(int[] buffer, int bufferWidth, int bufferHeight, int blendMode, int x1, int y1, int x2,
            int y2, int color) {
        int alpha = color >>> 24;
        if (alpha != 0) {
            int minX;
            if (SpriteSheetRenderer.clipX > 0) {
                minX = SpriteSheetRenderer.clipX;
            } else {
                minX = 0;
            }
            int maxX;
            if (SpriteSheetRenderer.clipX + clipW < bufferWidth) {
                maxX = SpriteSheetRenderer.clipX + clipW;
            } else {
                maxX = bufferWidth;
            }
            int minY;
            if (SpriteSheetRenderer.clipY > 0) {
                minY = SpriteSheetRenderer.clipY;
            } else {
                minY = 0;
            }
            int maxY = bufferHeight;
            if (SpriteSheetRenderer.clipY + clipH < bufferHeight) {
                maxY = SpriteSheetRenderer.clipY + clipH;
            }
            maxX--;
            maxY--;
            if ((x1 > x2 ? x1 : x2) >= minX && (x1 < x2 ? x1 : x2) <= maxX && (y1 > y2 ? y1 : y2) >= minY
                    && (y1 < y2 ? y1 : y2) <= maxY) {
                int dx = x2 - x1;
                int dy = y2 - y1;
                // walk along the longer axis, stepping the other one Bresenham-style
                int minorMax;
                int majorEnd;
                int majorMin;
                int steep;
                int minorStart;
                int minorEnd;
                int majorStart;
                int minorMin;
                int majorMax;
                if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
                    minorMax = maxX;
                    minorStart = x1;
                    majorEnd = y2;
                    minorEnd = x2;
                    majorMin = minY;
                    steep = 1;
                    majorStart = y1;
                    minorMin = minX;
                    majorMax = maxY;
                } else {
                    minorMax = maxY;
                    steep = 0;
                    minorStart = y1;
                    majorMax = maxX;
                    majorMin = minX;
                    majorEnd = x2;
                    minorMin = minY;
                    majorStart = x1;
                    minorEnd = y2;
                }
                if (majorStart > majorEnd) {
                    int swap = minorStart;
                    minorStart = minorEnd;
                    minorEnd = swap;
                    int swapMajor = majorStart;
                    majorStart = majorEnd;
                    majorEnd = swapMajor;
                }
                int length = majorEnd - majorStart;
                int delta;
                if (minorEnd - minorStart < 0) {
                    delta = -(minorEnd - minorStart);
                } else {
                    delta = minorEnd - minorStart;
                }
                int error = length / 2;
                int step;
                if (minorStart < minorEnd) {
                    step = 1;
                } else {
                    step = -1;
                }
                if (majorStart < majorMin) {
                    for (; majorStart < majorMin; majorStart++) {
                        error -= delta;
                        if (error < 0) {
                            minorStart += step;
                            error += length;
                        }
                    }
                    majorStart = majorMin;
                }
                while (minorStart < minorMin || minorStart > minorMax) {
                    majorStart++;
                    error -= delta;
                    if (error < 0) {
                        minorStart += step;
                        error += length;
                    }
                }
                int count = (majorEnd < majorMax ? majorEnd : majorMax) - (majorStart - 1);
                int majorStep;
                int pos;
                int minorStep;
                if (steep != 0) {
                    pos = majorStart * bufferWidth + minorStart;
                    majorStep = bufferWidth;
                    minorStep = step;
                } else {
                    pos = minorStart * bufferWidth + majorStart;
                    majorStep = 1;
                    if (step <= 0) {
                        minorStep = -bufferWidth;
                    } else {
                        minorStep = bufferWidth;
                    }
                }
                if (alpha == 255) {
                    while (--count >= 0) {
                        buffer[pos] = color;
                        pos += majorStep;
                        error -= delta;
                        if (error < 0) {
                            minorStart += step;
                            pos += minorStep;
                            error += length;
                            if (minorStart >= minorMin && minorStart <= minorMax) {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                if (blendMode == 0) {
                    while (--count >= 0) {
                        int dstRedBlue = buffer[pos] & 0xff00ff;
                        int dstGreen = buffer[pos] & 0xff00;
                        buffer[pos] = 0xff000000 | dstRedBlue + (((0xff00ff & color) - dstRedBlue) * alpha >> 8) & 0xff00ff
                                | dstGreen + (((0xff00 & color) - dstGreen) * alpha >> 8) & 0xff00;
                        pos += majorStep;
                        error -= delta;
                        if (error < 0) {
                            minorStart += step;
                            pos += minorStep;
                            error += length;
                            if (minorStart >= minorMin && minorStart <= minorMax) {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                while (--count >= 0) {
                    int dstAlpha = buffer[pos] >>> 24;
                    if (dstAlpha == 0) {
                        buffer[pos] = color;
                    } else if (dstAlpha == 255) {
                        int dstRedBlue = buffer[pos] & 0xff00ff;
                        int dstGreen = buffer[pos] & 0xff00;
                        buffer[pos] = 0xff000000 | dstRedBlue + (((0xff00ff & color) - dstRedBlue) * alpha >> 8) & 0xff00ff
                                | dstGreen + (((0xff00 & color) - dstGreen) * alpha >> 8) & 0xff00;
                    } else {
                        int resultAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                        if (resultAlpha == 0) {
                            buffer[pos] = 0;
                        } else {
                            int dstWeight = dstAlpha * (255 - alpha);
                            int red = (((buffer[pos] >> 16 & 0xff) * dstWeight >> 8) + (color >> 16 & 0xff) * alpha) / resultAlpha;
                            int green = (((buffer[pos] >> 8 & 0xff) * dstWeight >> 8) + (color >> 8 & 0xff) * alpha) / resultAlpha;
                            int blue = ((dstWeight * (buffer[pos] & 0xff) >> 8) + (color & 0xff) * alpha) / resultAlpha;
                            if (red > 255) {
                                red = 255;
                            }
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            buffer[pos] = blue | (resultAlpha << 24 | red << 16 | green << 8);
                        }
                    }
                    pos += majorStep;
                    error -= delta;
                    if (error < 0) {
                        minorStart += step;
                        pos += minorStep;
                        error += length;
                        if (minorStart >= minorMin && minorStart <= minorMax) {
                            continue;
                        }
                        return;
                    }
                }
                return;
            }
        }
    }

    private void ensureModuleTypes(int size) {
        if (moduleTypes == null) {
            moduleTypes = new byte[size];
            for (int i = 0; i < size; i++) {
                moduleTypes[i] = 0;
            }
        }
        if (moduleColors == null) {
            moduleColors = new int[size];
        }
    }

    private int getFModuleFlags(int frame, int index) {
        return fmoduleFlags[frameFirstModule[frame] + index] & 0xff;
    }

    private int getFModuleX(int frame, int index) {
        return getFModuleOffsetX(frameFirstModule[frame] + index);
    }

    private int getFModuleCount(int frame) {
        return frameModuleCounts[frame] & 0xff;
    }

    private int getFModuleY(int frame, int index) {
        return getFModuleOffsetY(frameFirstModule[frame] + index);
    }

    private int getModuleType(int module) {
        return moduleTypes != null ? (int) moduleTypes[module] : 0;
    }

    private int getModuleWidth(int module) {
        return moduleWidths[module] & 0xffff;
    }

    private Object getPalette(int paletteSet, int palette) {
        return palette >= 0 && palette < paletteCount && palettes != null && palette < palettes[paletteSet].length
                ? palettes[paletteSet][palette] : null;
    }

    private int getModuleHeight(int module) {
        return moduleHeights[module] & 0xffff;
    }

    private int countMarkers(int frame, int markerType) {
        int count = getFModuleCount(frame);
        int found = 0;
        for (int i = 0; i < count; i++) {
            int module = getFModuleId(frame, i);
            if ((getFModuleFlags(frame, i) & 0x10) == 0 && getModuleType(module) == 5 && (markerType == -1 || markerType == module)) {
                found++;
            }
        }
        return found;
    }

    static final void setViewport(int width, int height) {
        SpriteSheetRenderer.viewWidth = width;
        SpriteSheetRenderer.viewHeight = height;
    }

    static final void setLineRange(int start, int end) {
        SpriteSheetRenderer.lineStart = start;
        SpriteSheetRenderer.lineEnd = end;
    }

    private int getFModuleOffsetX(int index) {
        return (formatFlags & 0x400) != 0 ? (int) fmoduleXShort[index] : (int) fmoduleXByte[index];
    }

    private int getFModuleOffsetY(int index) {
        return (formatFlags & 0x400) != 0 ? (int) fmoduleYShort[index] : (int) fmoduleYByte[index];
    }

    private int getImageOffset(int module) {
        return imageOffsets != null ? imageOffsets[module] : -1;
    }

    final void updateStringSize(String text) {
        measureText(text, null);
    }

    final int[] buildFrameRgb(int frame) {
        return renderFrameToPixels(frame, currentPalette, null, 2, 0);
    }

    final void setLineSpacing(int spacing) {
        this.lineSpacing = spacing;
    }

    final int getLinesHeight(int lines) {
        return getLineHeight() * lines + (lines - 1) * getLineSpacing();
    }

    final void setCurrentPalette(int palette) {
        if (palette < paletteCount && palette >= 0) {
            this.currentPalette = palette;
        }
    }

    final void copyAlphaFromLast(int palette) {
        copyPaletteAlpha(palette, paletteCount - 1);
    }

    final void freeData() {
        moduleY = null;
        moduleX = null;
        moduleWidths = null;
        moduleHeights = null;
        fmoduleIds = null;
        frameModuleCounts = null;
        aframeIdsShort = null;
        aframeIdsByte = null;
        animFrameCounts = null;
        frameFirstModule = null;
        frameBoundsBytes = null;
        frameBoundsShorts = null;
        frameRectsBytes = null;
        frameRectsShorts = null;
        frameRectStarts = null;
        animFirstFrame = null;
        if (moduleMappings != null) {
            for (int i = 0; i < moduleMappings.length; i++) {
                moduleMappings[i] = null;
            }
            moduleMappings = null;
        }
        if (palettes != null) {
            for (int i = 0; i < palettes.length; i++) {
                palettes[i] = null;
            }
            palettes = null;
        }
        if (moduleImages != null) {
            for (int i = 0; i < moduleImages.length; i++) {
                moduleImages[i] = null;
            }
            moduleImages = null;
        }
    }

    final void freeImageData() {
        palettes = null;
        imageData = null;
        imageOffsets = null;
        if (debugFlag) {}
    }

    final int getFrameCount() {
        return frameModuleCounts == null ? 0 : frameModuleCounts.length;
    }

    final short[][] getGlyphTable() {
        return glyphTable;
    }

    final int getLineSpacing() {
        return scalePercent >= 0 ? lineSpacing * scalePercent >> 8 : lineSpacing;
    }

    final void buildModuleImages(int palette, int first, int last, int option) {
        if (moduleImages == null) {
            moduleImages = new Image[paletteCount][];
        }
        if (moduleImages[palette] == null) {
            moduleImages[palette] = new Image[moduleCount];
        }
        if (moduleCount != 0) {
            int end = last == -1 ? moduleCount - 1 : last;
            if ((formatFlags & 0x1000008) != 0) {
                int previous = this.currentPalette;
                this.currentPalette = palette;
                if (debugFlag) {}
                for (; first <= end; first++) {
                    if (getModuleType(first) == 0) {
                        int width = getModuleWidth(first);
                        int height = getModuleHeight(first);
                        if (width > 0 && height > 0) {
                            int[] pixels = decodeModule(first);
                            if (pixels != null) {
                                if (GLLib.transformEnabled && GLLib.getTransformMode() != 0) {
                                    pixels = GLLib.transformPixels(null, pixels, 0, 0, width, height, 0, hasAlpha, hasSemiAlpha, false);
                                    width = GLLib.transformedBufferWidth;
                                    height = GLLib.transformedBufferHeight;
                                }
                                int size = width * height;
                                boolean translucent = false;
                                for (int i = 0; i < size; i++) {
                                    if ((pixels[i] & ~0xffffff) != -16777216) {
                                        translucent = true;
                                        break;
                                    }
                                }
                                moduleImages[palette][first] = GLLib.createRgbImage(pixels, width, height, translucent);
                            }
                        }
                    }
                }
                if (debugFlag) {}
                this.currentPalette = previous;
            }
            if (debugFlag) {}
        }
    }

    final void getAFrameRect(int anim, int aframe, int rectIndex, int[] rect, int flags) {
        int index = animFirstFrame[anim] + aframe;
        int frame;
        if ((formatFlags & 0x200000) != 0) {
            frame = aframeIdsShort[index];
        } else {
            frame = aframeIdsByte[index] & 0xff;
        }
        if ((formatFlags & 0x200000) == 0) {
            frame |= (aframeFlags[index] & 0xc0) << 2;
        }
        int frameFlags = aframeFlags[index] & 0xf ^ flags;
        if (this.frameRectStarts != null && rect != null) {
            short start = this.frameRectStarts[frame];
            int rectCount = this.frameRectStarts[frame + 1] - start;
            if (rectCount > 0 && rectIndex < rectCount) {
                int pos = start + rectIndex << 2;
                if ((formatFlags & 0x400) != 0) {
                    if (this.frameRectsShorts != null) {
                        rect[0] = this.frameRectsShorts[pos];
                        rect[1] = this.frameRectsShorts[pos + 1];
                        rect[2] = this.frameRectsShorts[pos + 2] & 0xffff;
                        rect[3] = this.frameRectsShorts[pos + 3] & 0xffff;
                    }
                } else if (this.frameRectsBytes != null) {
                    rect[0] = this.frameRectsBytes[pos];
                    rect[1] = this.frameRectsBytes[pos + 1];
                    rect[2] = this.frameRectsBytes[pos + 2] & 0xff;
                    rect[3] = this.frameRectsBytes[pos + 3] & 0xff;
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

    final void buildModuleMapping(int mapping, byte[] data) {
        if (moduleMappings[mapping] == null) {
            moduleMappings[mapping] = new short[moduleCount];
            for (int i = 0; i < moduleCount; i++) {
                moduleMappings[mapping][i] = (short) i;
            }
        }
        if (data != null) {
            // pairs of little-endian shorts: source module, replacement module
            for (int pos = 0; pos < data.length; pos += 4) {
                int from = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                int to = ((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff);
                moduleMappings[mapping][from] = (short) to;
            }
        }
    }

    final void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags) {
        drawAnimFrameAt(g, anim, aframe, x, y, flags, 0, 0);
    }

    final void paintFrame(Graphics g, int frame, int x, int y, int flags, int extraWidth, int extraHeight) {
        drawFrameAt(g, frame, x, y, flags, extraWidth, extraHeight);
    }

    final void drawAnimFrameAt(Graphics g, int anim, int aframe, int x, int y, int flags, int extraWidth, int extraHeight) {
        int index = animFirstFrame[anim] + aframe;
        int frame;
        if ((formatFlags & 0x200000) != 0) {
            frame = aframeIdsShort[index];
        } else {
            frame = aframeIdsByte[index] & 0xff;
        }
        int frameId = (formatFlags & 0x200000) == 0 ? frame | (aframeFlags[index] & 0xc0) << 2 : frame;
        int offsetX = getAFrameOffsetX(index);
        int offsetY = getAFrameOffsetY(index);
        int frameFlags = aframeFlags[index] & 0xf;
        if ((flags & 1) != 0) {
            frameFlags = frameFlags & ~7 | flipMapB[frameFlags & 7];
            offsetX = -offsetX;
        }
        if ((flags & 2) != 0) {
            frameFlags = frameFlags & ~7 | flipMapC[frameFlags & 7];
            offsetY = -offsetY;
        }
        int drawOffsetY;
        if ((flags & 4) != 0) {
            frameFlags = frameFlags & ~7 | flipMapD[frameFlags & 7];
            drawOffsetY = offsetX;
            offsetX = -offsetY;
        } else {
            drawOffsetY = offsetY;
        }
        if (GLLib.isOptionEnabled(13)) {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            offsetX = offsetX * scaleX / 100;
            drawOffsetY = drawOffsetY * scaleY / 100;
        }
        paintFrame(g, frameId, x + offsetX, y + drawOffsetY, frameFlags, 0, 0);
    }

    final void drawScaledString(Graphics g, String text, int x, int y, int percent) {
        GLLib.enableOption(13);
        GLLib.setScalePercent(percent);
        scalePercent = percent * 255 / 100;
        drawString(g, text, x, y, 3, true);
        GLLib.disableOption(13);
        scalePercent = -1;
    }

    final void drawTextAt(Graphics g, String text, char[] chars, int x, int y, int anchor, boolean savePalette, boolean option) {
        if (text != null || chars != null) {
            int drawY;
            if (scalePercent >= 0) {
                drawY = (originY * scalePercent >> 8) + y;
            } else {
                drawY = originY + y;
            }
            boolean useString = text != null;
            measureText(text, chars);
            if ((anchor & 0x2b) != 0) {
                if ((anchor & 8) != 0) {
                    x -= textMaxWidth;
                } else if ((anchor & 1) != 0) {
                    x -= textMaxWidth >> 1;
                }
                if ((anchor & 0x20) != 0) {
                    drawY -= textHeight;
                } else if ((anchor & 2) != 0) {
                    drawY -= textHeight >> 1;
                }
            }
            if (savePalette) {
                savedFrame = currentPalette;
            }
            int index = lineStart >= 0 ? lineStart : 0;
            int end;
            if (useString) {
                if (SpriteSheetRenderer.lineEnd >= 0) {
                    end = SpriteSheetRenderer.lineEnd;
                } else {
                    end = text.length();
                }
            } else if (SpriteSheetRenderer.lineEnd >= 0) {
                end = SpriteSheetRenderer.lineEnd;
            } else {
                end = chars.length;
            }
            int limit = lineLimit >= 0 && end > lineLimit ? lineLimit : end;
            int drawX = x;
            for (; index < limit; index++) {
                char c;
                if (useString) {
                    c = text.charAt(index);
                } else {
                    c = chars[index];
                }
                if (c == '\\') {
                    index++;
                    char next;
                    if (useString) {
                        next = text.charAt(index);
                    } else {
                        next = chars[index];
                    }
                    if (next == '_') {
                        underlineFlag = !underlineFlag;
                    } else if (next == '^') {
                        boldFlag = !boldFlag;
                    } else {
                        setCurrentPalette((next & 0xff) - 48);
                    }
                } else if (c != separatorChar) {
                    int glyph;
                    if (c > ' ') {
                        if (skipEnabled && c == skipChar) {
                            continue;
                        }
                        glyph = getGlyph(c);
                    } else {
                        if (c == ' ') {
                            if (underlineFlag) {
                                int underline = getGlyph(95);
                                drawFrame(g, underline, drawX + (getSpaceWidth() - getCharAdvance(underline) >> 1), drawY, 0);
                            }
                            drawX = getSpaceWidth() + drawX;
                            continue;
                        }
                        if (c == '\n') {
                            drawY = getLineSpacing() + getLineHeight() + drawY;
                            drawX = x;
                            continue;
                        }
                        if (c == '\u0001') {
                            index++;
                            char palette;
                            if (useString) {
                                palette = text.charAt(index);
                            } else {
                                palette = chars[index];
                            }
                            if (palette < paletteCount) {
                                setCurrentPalette(palette);
                            }
                            if (palette == '\u00ff') {
                                currentPalette = savedFrame;
                            }
                            continue;
                        }
                        if (c != '\u0002') {
                            continue;
                        }
                        index++;
                        if (useString) {
                            glyph = text.charAt(index);
                        } else {
                            glyph = chars[index];
                        }
                    }
                    drawFrame(g, glyph, drawX, drawY, 0);
                    if (underlineFlag) {
                        int underline = getGlyph(95);
                        drawFrame(g, underline, drawX + (getCharAdvance(glyph) - getCharAdvance(underline) >> 1), drawY, 0);
                    }
                    if (boldFlag) {
                        drawX++;
                        drawFrame(g, glyph, drawX, drawY, 0);
                    }
                    drawX += getCharAdvance(glyph) + getCharSpacing();
                }
            }
            if (savePalette) {
                currentPalette = savedFrame;
            }
        }
    }

    final void drawPageCentered(Graphics g, String text, short[] lines, int y, int charLimit) {
        drawPageInternal(g, text, lines, 156, y, 0, -1, 3, charLimit, false);
    }

    final void drawPage(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
        drawPageInternal(g, text, lines, x, y, firstLine, lineCount, anchor, -1, false);
    }

    final void load(byte[] data, int option) {
        if (data != null) {
            try {
                if (SpriteSheetRenderer.debugFlag) {}
                formatFlags = (data[2] & 0xff) + ((data[3] & 0xff) << 8) + ((data[4] & 0xff) << 16) + ((data[5] & 0xff) << 24);
                int countLow = data[6] & 0xff;
                int pos = 6 + 1 + 1;
                moduleCount = (short) (countLow + ((data[7] & 0xff) << 8));
                if (moduleCount > 0) {
                    if ((formatFlags & 0x20) != 0) {
                        this.moduleX = new short[moduleCount];
                        this.moduleY = new short[moduleCount];
                    }
                    this.moduleWidths = new short[moduleCount];
                    this.moduleHeights = new short[moduleCount];
                    if ((formatFlags & 4) != 0) {
                        modulePaletteSets = new byte[moduleCount];
                    }
                    int paramModules = 0;
                    boolean hasSize = false;
                    boolean hasColor = false;
                    short[][] params = null;
                    int paramLength = 0;
                    boolean hasPosition = false;
                    for (int module = 0; module < moduleCount; module++) {
                        boolean hasGradient;
                        boolean hasArc;
                        boolean hasTriangle;
                        if ((data[pos] & 0xff) == 0) {
                            pos++;
                            hasSize = true;
                            if ((formatFlags & 4) != 0) {
                                modulePaletteSets[module] = data[pos];
                                pos++;
                            }
                            hasGradient = false;
                            hasPosition = true;
                            hasArc = false;
                            hasTriangle = false;
                            hasColor = false;
                        } else if ((data[pos] & 0xff) == 255) {
                            ensureModuleTypes(moduleCount);
                            moduleTypes[module] = 1;
                            hasSize = true;
                            pos++;
                            hasGradient = false;
                            hasPosition = false;
                            hasArc = false;
                            hasTriangle = false;
                            hasColor = true;
                        } else if ((data[pos] & 0xff) == 254) {
                            ensureModuleTypes(moduleCount);
                            moduleTypes[module] = 2;
                            hasSize = true;
                            pos++;
                            hasGradient = false;
                            hasPosition = false;
                            hasArc = false;
                            hasTriangle = false;
                            hasColor = true;
                        } else if ((data[pos] & 0xff) == 253) {
                            ensureModuleTypes(moduleCount);
                            moduleTypes[module] = 5;
                            hasSize = true;
                            pos++;
                            hasGradient = false;
                            hasPosition = false;
                            hasArc = false;
                            hasTriangle = false;
                            hasColor = false;
                        } else if ((data[pos] & 0xff) == 252) {
                            ensureModuleTypes(moduleCount);
                            moduleTypes[module] = 3;
                            hasSize = true;
                            pos++;
                            hasGradient = false;
                            hasPosition = false;
                            hasArc = true;
                            hasTriangle = false;
                            hasColor = true;
                        } else if ((data[pos] & 0xff) == 251) {
                            ensureModuleTypes(moduleCount);
                            moduleTypes[module] = 4;
                            hasSize = true;
                            pos++;
                            hasGradient = false;
                            hasPosition = false;
                            hasArc = true;
                            hasTriangle = false;
                            hasColor = true;
                        } else if ((data[pos] & 0xff) == 250) {
                            ensureModuleTypes(moduleCount);
                            moduleTypes[module] = 6;
                            hasSize = false;
                            pos++;
                            hasGradient = false;
                            hasPosition = false;
                            hasArc = false;
                            hasTriangle = true;
                            hasColor = true;
                        } else if ((data[pos] & 0xff) == 249) {
                            ensureModuleTypes(moduleCount);
                            moduleTypes[module] = 7;
                            hasSize = false;
                            pos++;
                            hasGradient = false;
                            hasPosition = false;
                            hasArc = false;
                            hasTriangle = true;
                            hasColor = true;
                        } else if ((data[pos] & 0xff) == 248) {
                            ensureModuleTypes(moduleCount);
                            moduleTypes[module] = 8;
                            hasSize = true;
                            pos++;
                            hasGradient = false;
                            hasPosition = false;
                            hasArc = false;
                            hasTriangle = false;
                            hasColor = true;
                        } else if ((data[pos] & 0xff) == 247) {
                            ensureModuleTypes(moduleCount);
                            moduleTypes[module] = 9;
                            hasArc = false;
                            hasPosition = false;
                            hasSize = true;
                            hasColor = true;
                            hasTriangle = false;
                            pos++;
                            hasGradient = true;
                        } else {
                            hasGradient = false;
                            hasArc = false;
                            hasTriangle = false;
                        }
                        if (hasColor) {
                            moduleColors[module] = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                    + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                            pos += 4;
                        }
                        if (hasGradient) {
                            if (params == null) {
                                params = new short[moduleCount][];
                            }
                            short[] values = new short[3];
                            int color = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16)
                                    + ((data[pos + 3] & 0xff) << 24);
                            values[0] = (short) color;
                            values[1] = (short) (color >> 16);
                            values[2] = (short) data[pos + 4];
                            params[module] = values;
                            paramLength += 3;
                            paramModules++;
                            pos += 5;
                        }
                        if (hasPosition && (formatFlags & 0x20) != 0) {
                            this.moduleX[module] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            this.moduleY[module] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            pos += 4;
                        }
                        if (hasSize) {
                            if ((formatFlags & 0x10) == 0) {
                                this.moduleWidths[module] = (short) (data[pos] & 0xff);
                                this.moduleHeights[module] = (short) (data[pos + 1] & 0xff);
                                pos += 2;
                            } else {
                                this.moduleWidths[module] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                this.moduleHeights[module] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                                pos += 4;
                            }
                        }
                        if (hasArc) {
                            if (params == null) {
                                params = new short[moduleCount][];
                            }
                            short[] values = new short[2];
                            values[0] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            values[1] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            params[module] = values;
                            paramLength += 2;
                            paramModules++;
                            pos += 4;
                        }
                        if (hasTriangle) {
                            if (params == null) {
                                params = new short[moduleCount][];
                            }
                            short[] values = new short[4];
                            values[0] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            values[1] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            values[2] = (short) (((data[pos + 5] & 0xff) << 8) + (data[pos + 4] & 0xff));
                            values[3] = (short) (((data[pos + 7] & 0xff) << 8) + (data[pos + 6] & 0xff));
                            params[module] = values;
                            paramLength += 4;
                            paramModules++;
                            pos += 8;
                        }
                    }
                    if (paramModules > 0) {
                        moduleParams = new short[paramLength];
                        moduleParamIndex = new short[paramModules << 1];
                        int entry = 0;
                        int paramPos = 0;
                        for (int module = 0; module < moduleCount; module++, module = (short) module) {
                            int count;
                            if (moduleTypes[module] != 3 && moduleTypes[module] != 4) {
                                if (moduleTypes[module] != 6 && moduleTypes[module] != 7) {
                                    if (moduleTypes[module] == 9) {
                                        count = 3;
                                    } else {
                                        count = -1;
                                    }
                                } else {
                                    count = 4;
                                }
                            } else {
                                count = 2;
                            }
                            if (count > 0) {
                                moduleParamIndex[entry << 1] = (short) module;
                                moduleParamIndex[(entry << 1) + 1] = (short) paramPos;
                                for (int i = 0; i < count; i++) {
                                    moduleParams[paramPos] = params[module][i];
                                    paramPos++;
                                    paramPos = (short) paramPos;
                                }
                                params[module] = null;
                                entry++;
                            }
                        }
                    }
                }
                short fmoduleCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                if (fmoduleCount > 0) {
                    this.fmoduleIds = new byte[fmoduleCount];
                    if ((formatFlags & 0x400) != 0) {
                        this.fmoduleXShort = new short[fmoduleCount];
                        this.fmoduleYShort = new short[fmoduleCount];
                    } else {
                        this.fmoduleXByte = new byte[fmoduleCount];
                        fmoduleYByte = new byte[fmoduleCount];
                    }
                    fmoduleFlags = new byte[fmoduleCount];
                    if ((formatFlags & 0x4000) != 0) {
                        fmodulePalettes = new byte[fmoduleCount];
                    }
                    for (int i = 0; i < fmoduleCount; i++) {
                        this.fmoduleIds[i] = data[pos];
                        pos++;
                        if ((formatFlags & 0x400) != 0) {
                            this.fmoduleXShort[i] = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                            this.fmoduleYShort[i] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            pos += 4;
                        } else {
                            this.fmoduleXByte[i] = data[pos];
                            fmoduleYByte[i] = data[pos + 1];
                            pos += 2;
                        }
                        if ((formatFlags & 0x4000) != 0) {
                            fmodulePalettes[i] = data[pos];
                            pos++;
                        }
                        fmoduleFlags[i] = data[pos];
                        pos++;
                    }
                }
                if ((formatFlags & 0x8000) != 0) {
                    short rectCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    pos += 2;
                    if ((formatFlags & 0x400) == 0) {
                        frameRectsBytes = new byte[rectCount << 2];
                        System.arraycopy(data, pos, frameRectsBytes, 0, rectCount << 2);
                        pos = (rectCount << 2) + pos;
                    } else {
                        this.frameRectsShorts = new short[rectCount << 2];
                        short[] rects = this.frameRectsShorts;
                        int length = rectCount << 2;
                        for (int i = 0; i < length; i++) {
                            rects[i] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            pos += 2;
                        }
                    }
                }
                short frameCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                if (frameCount > 0) {
                    this.frameModuleCounts = new byte[frameCount];
                    this.frameFirstModule = new short[frameCount];
                    if ((formatFlags & 0x8000) != 0) {
                        frameRectStarts = new short[frameCount + 1];
                    }
                    short rectTotal = 0;
                    for (int i = 0; i < frameCount; i++) {
                        this.frameModuleCounts[i] = data[pos];
                        this.frameFirstModule[i] = (short) (((data[pos + 2] & 0xff) << 8) + (data[pos + 1] & 0xff));
                        pos += 3;
                        if ((formatFlags & 0x8000) != 0 && (formatFlags & 0x8000) != 0) {
                            frameRectStarts[i] = rectTotal;
                            rectTotal += data[pos];
                            pos++;
                        }
                    }
                    if ((formatFlags & 0x8000) != 0) {
                        frameRectStarts[frameRectStarts.length - 1] = rectTotal;
                    }
                    if ((formatFlags & 0x1000) == 0) {
                        int length = frameCount << 2;
                        if ((formatFlags & 0x400) == 0) {
                            this.frameBoundsBytes = new byte[length];
                            for (int i = 0; i < length; i++) {
                                this.frameBoundsBytes[i] = data[pos];
                                pos++;
                            }
                        } else {
                            this.frameBoundsShorts = new short[length];
                            for (int i = 0; i < length; i++) {
                                this.frameBoundsShorts[i] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                pos += 2;
                            }
                        }
                    }
                }
                short aframeCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                if (aframeCount > 0) {
                    if ((formatFlags & 0x200000) != 0) {
                        this.aframeIdsShort = new short[aframeCount];
                    } else {
                        aframeIdsByte = new byte[aframeCount];
                    }
                    this.aframeTimes = new byte[aframeCount];
                    if ((formatFlags & 0x40000) != 0) {
                        this.aframeXShort = new short[aframeCount];
                        this.aframeYShort = new short[aframeCount];
                    } else {
                        this.aframeXByte = new byte[aframeCount];
                        aframeYByte = new byte[aframeCount];
                    }
                    aframeFlags = new byte[aframeCount];
                    for (int i = 0; i < aframeCount; i++) {
                        if ((formatFlags & 0x200000) != 0) {
                            this.aframeIdsShort[i] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            pos += 2;
                        } else {
                            aframeIdsByte[i] = data[pos];
                            pos++;
                        }
                        this.aframeTimes[i] = data[pos];
                        pos++;
                        if ((formatFlags & 0x40000) != 0) {
                            if ((formatFlags & 0x40000) == 0) {
                                this.aframeXShort[i] = (short) data[pos];
                                this.aframeYShort[i] = (short) data[pos + 1];
                                pos += 2;
                            } else {
                                this.aframeXShort[i] = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                                this.aframeYShort[i] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                                pos += 4;
                            }
                        } else {
                            this.aframeXByte[i] = data[pos];
                            aframeYByte[i] = data[pos + 1];
                            pos += 2;
                        }
                        aframeFlags[i] = data[pos];
                        pos++;
                    }
                }
                short animCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                if (animCount > 0) {
                    this.animFrameCounts = new byte[animCount];
                    this.animFirstFrame = new short[animCount];
                    for (int i = 0; i < animCount; i++) {
                        this.animFrameCounts[i] = data[pos];
                        this.animFirstFrame[i] = (short) (((data[pos + 2] & 0xff) << 8) + (data[pos + 1] & 0xff));
                        pos += 3;
                    }
                }
                if (moduleCount <= 0) {
                    if (SpriteSheetRenderer.debugFlag) {}
                } else {
                    if ((formatFlags & 0x1000000) != 0 && (formatFlags & 0x1000000) != 0 && pos < data.length) {
                        short colorFormat = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        byte paletteSets = 1;
                        if ((formatFlags & 0x40000000) != 0) {
                            paletteSets = (byte) data[pos];
                            pos++;
                        }
                        if (paletteSizes == null) {
                            paletteSizes = new int[paletteSets];
                        }
                        for (int set = 0; set < paletteSets; set++) {
                            paletteCount = data[pos] & 0xff;
                            int colors = data[pos + 1] & 0xff;
                            pos += 2;
                            if (colors == 0) {
                                colors = 256;
                            }
                            paletteSizes[set] = colors;
                            if (palettes == null) {
                                int[] dimensions = {paletteSets, 16};
                                palettes = (int[][][]) Array.newInstance(int[].class, dimensions);
                            }
                            for (int p = 0; p < paletteCount; p++) {
                                palettes[set][p] = new int[colors];
                                int[] palette = palettes[set][p];
                                if (colorFormat == -30584) {
                                    // 32-bit ARGB entries
                                    for (int c = 0; c < colors; c++) {
                                        int argb = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                                + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                                        pos += 4;
                                        if ((~0xffffff & argb) != -16777216) {
                                            hasAlpha = true;
                                            if ((~0xffffff & argb) != 0) {
                                                hasSemiAlpha = true;
                                            }
                                        }
                                        palette[c] = argb;
                                    }
                                } else if (colorFormat == 21781) {
                                    // 1555 entries: top bit is opacity
                                    for (int c = 0; c < colors; c++) {
                                        short value = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        int alpha = -16777216;
                                        if ((0x8000 & value) != 32768) {
                                            alpha = 0;
                                            hasAlpha = true;
                                        }
                                        int argb = (value & 0x1f) << 3 | (alpha | (value & 0x7c00) << 9 | (value & 0x3e0) << 6);
                                        if (argb == 16253176) {
                                            argb = 16711935;
                                        }
                                        palette[c] = argb;
                                    }
                                }
                            }
                        }
                        encodingType = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                        pos += 2;
                        if (encodingType == -23978) {
                            hasAlpha = true;
                            hasSemiAlpha = true;
                        }
                        if (encodingType == 25840 || encodingType == -22976) {
                            if (pixelMasks == null) {
                                pixelMasks = new int[paletteSets];
                                pixelShifts = new int[paletteSets];
                            }
                            for (int set = 0; set < paletteSets; set++) {
                                int remaining = paletteSizes[set] - 1;
                                pixelMasks[set] = 1;
                                pixelShifts[set] = 0;
                                while (remaining != 0) {
                                    remaining >>= 1;
                                    pixelMasks[set] <<= 1;
                                    pixelShifts[set]++;
                                }
                                pixelMasks[set]--;
                            }
                        }
                        if (moduleCount > 0) {
                            imageOffsets = new int[moduleCount];
                            int readPos = pos;
                            int total = 0;
                            for (int module = 0; module < moduleCount; module++) {
                                int size;
                                int next;
                                if ((formatFlags & 0x80) != 0) {
                                    size = (data[readPos] & 0xff) + ((data[readPos + 1] & 0xff) << 8)
                                            + ((data[readPos + 2] & 0xff) << 16) + ((data[readPos + 3] & 0xff) << 24);
                                    next = readPos + 4;
                                } else {
                                    size = (short) ((data[readPos] & 0xff) + ((data[readPos + 1] & 0xff) << 8));
                                    next = readPos + 2;
                                }
                                imageOffsets[module] = total;
                                total += size;
                                readPos = next + size;
                            }
                            imageData = new byte[total];
                            for (int module = 0; module < moduleCount; module++) {
                                int size;
                                int next;
                                if ((formatFlags & 0x80) != 0) {
                                    size = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                            + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                                    next = pos + 4;
                                } else {
                                    size = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                    next = pos + 2;
                                }
                                System.arraycopy(data, next, imageData, getImageOffset(module), size);
                                pos = size + next;
                            }
                        }
                    }
                    currentMapping = -1;
                    moduleMappings = new short[16][];
                    if ((formatFlags & 0x1000) != 0) {
                        // frame bounds are not stored; measure each frame instead
                        int frames = getFrameCount();
                        if (frames > 0) {
                            if ((formatFlags & 0x400) == 0 && (stateFlags & 4) == 0) {
                                this.frameBoundsBytes = new byte[frames << 2];
                                int out = 0;
                                for (int frame = 0; frame < frames; frame++) {
                                    computeFrameBounds(tmpValues, frame);
                                    this.frameBoundsBytes[out++] = (byte) tmpValues[0];
                                    this.frameBoundsBytes[out++] = (byte) tmpValues[1];
                                    this.frameBoundsBytes[out++] = (byte) (tmpValues[2] - tmpValues[0]);
                                    this.frameBoundsBytes[out++] = (byte) (tmpValues[3] - tmpValues[1]);
                                }
                            } else {
                                this.frameBoundsShorts = new short[frames << 2];
                                int out = 0;
                                for (int frame = 0; frame < frames; frame++) {
                                    computeFrameBounds(tmpValues, frame);
                                    this.frameBoundsShorts[out++] = (short) tmpValues[0];
                                    this.frameBoundsShorts[out++] = (short) tmpValues[1];
                                    this.frameBoundsShorts[out++] = (short) (tmpValues[2] - tmpValues[0]);
                                    this.frameBoundsShorts[out++] = (short) (tmpValues[3] - tmpValues[1]);
                                }
                            }
                        }
                    } else if ((stateFlags & 4) != 0) {
                        stateFlags &= ~4;
                    }
                }
            } catch (Exception e) {}
        }
    }

    final void getDefaultFrameRect(int[] rect, int x, int y, int flags) {
        computeFrameRect(rect, 14, x, y, flags, false, false);
    }

    final void getAnimFrameRect(int[] rect, int anim, int aframe, int x, int y, int flags) {
        int frameFlags = aframeFlags[animFirstFrame[anim] + aframe] & 0xf;
        if ((flags & 1) != 0) {
            frameFlags = frameFlags & ~7 | flipMapB[frameFlags & 7];
        }
        if ((flags & 2) != 0) {
            frameFlags = frameFlags & ~7 | flipMapC[frameFlags & 7];
        }
        int finalFlags = (flags & 4) != 0 ? frameFlags & ~7 | flipMapD[frameFlags & 7] : frameFlags;
        int frame = getAFrameId(anim, aframe);
        int offsetX = getAFrameX(anim, aframe);
        int offsetY = getAFrameY(anim, aframe);
        if ((flags & 1) != 0) {
            offsetX = -offsetX;
        }
        if ((flags & 2) != 0) {
            offsetY = -offsetY;
        }
        if ((flags & 4) != 0) {
            int rotated = -offsetY;
            offsetY = offsetX;
            offsetX = rotated;
        }
        computeFrameRect(rect, frame, x + offsetX, y + offsetY, finalFlags, false, false);
    }

    final void loadGlyphTable(short[] table) {
        glyphTableSize = table[0];
        glyphTable = new short[glyphTableSize][];
        int bucket = 0;
        int pos = 1;
        while (bucket < glyphTableSize) {
            glyphTable[bucket] = new short[2];
            glyphTable[bucket][0] = table[pos];
            glyphTable[bucket][1] = table[pos + 1];
            bucket++;
            pos += 2;
        }
        // remaining entries extend a bucket with colliding characters
        while (pos < table.length) {
            short index = table[pos];
            short extra = table[pos + 1];
            short[] entries = new short[(extra << 1) + 2];
            entries[0] = glyphTable[index][0];
            entries[1] = glyphTable[index][1];
            pos += 2;
            for (int i = 0; i < extra; i++) {
                entries[(i << 1) + 2] = table[pos];
                entries[(i << 1) + 3] = table[pos + 1];
                pos += 2;
            }
            glyphTable[index] = entries;
        }
        originY = -getFModuleY(0, 0);
        lineHeight = getFModuleY(0, 1) + originY;
        lineSpacing = getFModuleY(0, 2) - getFModuleY(0, 1);
        spaceWidth = getFModuleX(getGlyph(32), 0);
    }

    final int[] getMarkers(int anim, int aframe, int[] buffer, int mode, int markerType) {
        int frame = getAFrameId(anim, aframe);
        int count = countMarkers(frame, markerType);
        int[] markers;
        if (count > 0) {
            markers = new int[(count << (mode & 1) + 1) + (mode > 1 ? 1 : 0)];
            int modules = getFModuleCount(frame);
            int detail;
            int pos;
            if (mode > 1) {
                markers[0] = count;
                pos = 0 + 1;
                detail = mode - 2;
            } else {
                pos = 0;
                detail = mode;
            }
            for (int i = 0; i < modules; i++) {
                int module = getFModuleId(frame, i);
                if ((getFModuleFlags(frame, i) & 0x10) == 0 && getModuleType(module) == 5 && (markerType == -1 || markerType == module)) {
                    markers[pos] = getFModuleX(frame, i);
                    markers[pos + 1] = getFModuleY(frame, i);
                    if (detail == 0) {
                        pos += 2;
                    } else {
                        markers[pos + 2] = module;
                        markers[pos + 3] = i;
                        pos += 4;
                    }
                }
            }
        } else {
            markers = null;
        }
        if (markers != null) {
            int total = mode != 2 && mode != 3 ? countMarkers(frame, markerType) : markers[0];
            int frameFlags = getAFrameFlags(anim, aframe);
            int offsetX = getAFrameX(anim, aframe);
            int offsetY = getAFrameY(anim, aframe);
            int step = mode != 0 && mode != 2 ? 4 : 2;
            int pos = mode != 2 && mode != 3 ? 0 : 1;
            for (int i = 0; i < total; i++) {
                markers[pos] += offsetX;
                markers[pos + 1] += offsetY;
                if ((frameFlags & 1) != 0) {
                    markers[pos] = -markers[pos];
                    markers[pos] += offsetX << 1;
                }
                if ((frameFlags & 2) != 0) {
                    markers[pos + 1] = -markers[pos + 1];
                    markers[pos + 1] += offsetY << 1;
                }
                pos += step;
            }
        }
        return markers;
    }

    final short[] wrapText(String text, int maxWidth, boolean option) {
        if (SpriteSheetRenderer.lineBreaks == null) {
            SpriteSheetRenderer.lineBreaks = new short[1000];
        }
        int length = text.length();
        boolean lineBold = this.boldFlag;
        boolean lineUnderline = this.underlineFlag;
        int linePalette = this.currentPalette;
        int hasSpace = 0;
        boolean bold = this.boldFlag;
        boolean underline = this.underlineFlag;
        int palette = this.currentPalette;
        short width = 0;
        int lastSpace = 0;
        short wordWidth = 0;
        int style = palette & 0xfff | (bold ? 4096 : 0) | (underline ? 8192 : 0);
        // entries from index 1: line end, line width, style
        short out = 1;
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c != ' ' && (!skipEnabled || c != skipChar) && c != separatorChar) {
                if (c == '\\') {
                    i++;
                    char next = text.charAt(i);
                    if (next == '^') {
                        bold = !bold;
                    } else if (next == '_') {
                        underline = !underline;
                    } else {
                        int value = (next & 0xff) - 48;
                        if (value < paletteCount) {
                            palette = value;
                        }
                    }
                } else if (c == '\n') {
                    lineBreaks[out++] = (short) i;
                    lineBreaks[out++] = width;
                    lineBreaks[out++] = (short) style;
                    style = palette & 0xfff | (bold ? 4096 : 0) | (underline ? 8192 : 0);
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
                        glyph = text.charAt(i);
                    } else {
                        glyph = getGlyph(c);
                    }
                    if (glyph > getFrameCount()) {
                        glyph = 0;
                    }
                    int advance = getCharAdvance(glyph) + getCharSpacing();
                    if (bold) {
                        advance++;
                    }
                    wordWidth += (short) advance;
                    width += (short) advance;
                    if (width > maxWidth) {
                        boolean noSpace = hasSpace == 0;
                        if (noSpace) {
                            width -= (short) advance;
                            i = (short) (i - 1);
                        } else {
                            i = lastSpace;
                        }
                        for (int j = i; j >= 0
                                && (text.charAt(j) == ' ' || text.charAt(j) == separatorChar || skipEnabled && text.charAt(j) == skipChar); j--) {
                            if (text.charAt(j) == ' ') {
                                width -= (short) getSpaceWidth();
                            }
                        }
                        if (noSpace) {
                            wordWidth = 0;
                        } else {
                            palette = linePalette;
                            underline = lineUnderline;
                            bold = lineBold;
                        }
                        lineBreaks[out++] = (short) (i + 1);
                        lineBreaks[out++] = (short) (width - wordWidth);
                        lineBreaks[out++] = (short) style;
                        style = palette & 0xfff | (bold ? 4096 : 0) | (underline ? 8192 : 0);
                        lineUnderline = underline;
                        lineBold = bold;
                        lastSpace = i;
                        linePalette = palette;
                        width = 0;
                        hasSpace = 0;
                    }
                }
            } else {
                if (c == ' ') {
                    width = (short) ((short) getSpaceWidth() + width);
                }
                short spacePos = (short) i;
                if (width > maxWidth) {
                    for (int j = spacePos; j >= 0 && (text.charAt(j) == ' ' || skipEnabled && c == skipChar || text.charAt(j) == separatorChar); j--) {
                        if (text.charAt(j) == ' ') {
                            width -= (short) getSpaceWidth();
                        }
                    }
                    int j;
                    for (j = spacePos; j < length && (text.charAt(j) == ' ' || text.charAt(j) == separatorChar || skipEnabled && c == skipChar); j++, j = (short) j) {}
                    short breakPos = (short) (j - 1);
                    lineBreaks[out++] = (short) (breakPos + 1);
                    lineBreaks[out++] = (short) width;
                    lineBreaks[out++] = (short) style;
                    style = palette & 0xfff | (bold ? 4096 : 0) | (underline ? 8192 : 0);
                    lineBold = bold;
                    lastSpace = breakPos;
                    width = 0;
                    hasSpace = 0;
                    linePalette = palette;
                    i = breakPos;
                    wordWidth = 0;
                    lineUnderline = underline;
                } else {
                    lineBold = bold;
                    lastSpace = spacePos;
                    wordWidth = 0;
                    hasSpace = 1;
                    lineUnderline = underline;
                    linePalette = palette;
                }
            }
        }
        lineBreaks[out++] = (short) length;
        lineBreaks[out++] = width;
        lineBreaks[out] = (short) style;
        lineBreaks[0] = (short) ((short) (out + 1) / 3);
        return lineBreaks;
    }

    final int getLineHeight() {
        return scalePercent >= 0 ? lineHeight * scalePercent >> 8 : lineHeight;
    }

    final int getCurrentPalette() {
        return currentPalette;
    }

    final void buildFrameImages(int palette, int first, int last) {
        int frames = getFrameCount();
        int end = last != -1 && last < frames ? last : frames - 1;
        if (frameImages == null) {
            frameImages = new Image[paletteCount][][];
        }
        int mappingSlot = currentMapping + 1;
        if (frameImages[palette] == null) {
            int length;
            if (moduleMappings != null) {
                if (moduleMappings.length != 16) {
                    length = moduleMappings.length;
                } else {
                    for (length = 15; length >= 0 && moduleMappings[length] == null; length--) {}
                    length++;
                }
            } else {
                length = 0;
            }
            length++;
            frameImages[palette] = new Image[length][];
        }
        if (frameImages[palette][mappingSlot] == null) {
            frameImages[palette][mappingSlot] = new Image[frames];
        }
        for (; first <= end; first++) {
            Image[] images = frameImages[palette][mappingSlot];
            int width = getBoundsWidth(first);
            int height = getBoundsHeight(first);
            if (GLLib.isOptionEnabled(13)) {
                int scaleX = GLLib.getScaleX();
                int scaleY = GLLib.getScaleY();
                width = width * scaleX / 100;
                height = height * scaleY / 100;
            }
            Image image;
            if (width != 0 && height != 0) {
                int[] pixels = renderFrameToPixels(first, palette, null, 2, 0);
                image = pixels == null ? null : GLLib.createRgbImage(pixels, width, height, forceRebuild);
            } else {
                image = null;
            }
            images[first] = image;
        }
    }

    final void buildAnimImages(int palette, int first, int last, int mode) {
        int animCount = animFrameCounts == null ? 0 : animFrameCounts.length;
        boolean previous = SpriteSheetRenderer.debugFlag;
        if (SpriteSheetRenderer.debugFlag) {
            SpriteSheetRenderer.debugFlag = false;
        }
        for (int anim = 0; anim < animCount; anim++) {
            boolean inner = SpriteSheetRenderer.debugFlag;
            if (SpriteSheetRenderer.debugFlag) {
                SpriteSheetRenderer.debugFlag = false;
            }
            int frames = getAnimFrameCount(anim);
            for (int i = 0; i < frames; i++) {
                cacheFrameModules(palette, getAFrameId(anim, i), -1);
            }
            SpriteSheetRenderer.debugFlag = inner;
        }
        SpriteSheetRenderer.debugFlag = previous;
    }

    final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        paintFrame(g, frame, x, y, flags, 0, 0);
    }

    final void drawFrameAt(Graphics g, int frame, int x, int y, int flags, int extraWidth, int extraHeight) {
        int moduleCountToDraw;
        if (measureMode == 0) {
            int palette = this.currentPalette;
            int mappingSlot = currentMapping + 1;
            if (frameImages != null && frameImages[palette] != null && frameImages[palette][mappingSlot][frame] != null
                    && (stateFlags & 2) == 0) {
                boolean drawn = false;
                int width = getBoundsWidth(frame);
                int height = getBoundsHeight(frame);
                // the bounds offsets, before flip and rotation
                int offsetX = getBoundsX(frame);
                int offsetY = getBoundsY(frame);
                if ((flags & 1) != 0) {
                    offsetX = -offsetX - width;
                }
                if ((flags & 2) != 0) {
                    offsetY = -offsetY - height;
                }
                if ((flags & 4) != 0) {
                    int swap = offsetX;
                    offsetX = -offsetY - height;
                    offsetY = swap;
                }
                int drawX = x + offsetX;
                int drawY = y + offsetY;
                if (GLLib.isOptionEnabled(13)) {
                    int scaleX = GLLib.getScaleX();
                    int scaleY = GLLib.getScaleY();
                    offsetX -= scaleX * offsetX / 100;
                    offsetY -= scaleY * offsetY / 100;
                    drawX -= offsetX;
                    drawY -= offsetY;
                }
                if (GLLib.isOptionEnabled(15)) {
                    drawX -= offsetX;
                    drawY -= offsetY;
                }
                if (GLLib.isClipped(g) && !isOnScreen(g, drawX, drawY, width, height)) {
                    drawn = true;
                } else {
                    int current = this.currentPalette;
                    Image image;
                    if (frameImages != null && frameImages[current] != null) {
                        image = frameImages[current][currentMapping + 1][frame];
                    } else {
                        image = null;
                    }
                    if (image != null) {
                        boolean transformed = false;
                        if (GLLib.transformEnabled && GLLib.getTransformMode() != 0) {
                            int[] pixels = GLLib.transformImage(g, image, drawX, drawY, width, height, flags, hasAlpha, hasSemiAlpha, true);
                            if (pixels != null) {
                                GLLib.drawRgbOffset(g, pixels, 0, GLLib.transformedBufferWidth, drawX, drawY, GLLib.transformedBufferWidth,
                                        GLLib.transformedBufferHeight, GLLib.transformedHasAlpha, true, 0);
                            }
                            transformed = true;
                        }
                        if (!transformed) {
                            if (flags == 0) {
                                g.drawImage(image, drawX, drawY, 0);
                            } else {
                                g.drawRegion(image, 0, 0, width, height, flipMapA[flags & 7], drawX, drawY, 0);
                            }
                        }
                        drawn = true;
                    }
                }
                if (drawn) {
                    moduleCountToDraw = -1;
                } else {
                    moduleCountToDraw = getFModuleCount(frame);
                }
            } else {
                moduleCountToDraw = getFModuleCount(frame);
            }
        } else {
            moduleCountToDraw = getFModuleCount(frame);
        }
        if (moduleCountToDraw > 0) {
            if ((stateFlags & 2) != 0) {
                int bit = 0;
                for (int i = 0; i < moduleCountToDraw; i++) {
                    int module = getFModuleId(frame, i);
                    if (getModuleType(module) == 5 && module < 32) {
                        bit = 1 << module;
                        if ((stateFlags & 0x20) != 0) {
                            cursorActive = true;
                            cursorIndex = module;
                            drawFrameModule(g, frame, i, x, y, flags, extraWidth, extraHeight);
                        }
                    } else if ((layerMask & bit) != 0) {
                        drawFrameModule(g, frame, i, x, y, flags, extraWidth, extraHeight);
                    }
                }
            } else {
                for (int i = 0; i < moduleCountToDraw; i++) {
                    if ((stateFlags & 0x20) != 0) {
                        int module = getFModuleId(frame, i);
                        if (getModuleType(module) == 5) {
                            cursorActive = true;
                            cursorIndex = module;
                        }
                        drawFrameModule(g, frame, i, x, y, flags, extraWidth, extraHeight);
                    } else {
                        drawFrameModule(g, frame, i, x, y, flags, extraWidth, extraHeight);
                    }
                }
            }
            if ((stateFlags & 0x20) != 0 && savedCursorIndex >= 0) {
                savedCursorIndex = -1;
            }
        }
    }

    final void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawString(g, text, x, y, anchor, true);
    }

    final short[] splitLines(String text, int maxWidth) {
        return wrapText(text, maxWidth, false);
    }

    final String wrapToString(String text, int maxWidth) {
        short[] lines = wrapText(text, 270, false);
        short start = 0;
        String result = "";
        for (int i = 0; i < lines[0]; i++) {
            if (start != 0 && (start >= text.length() || text.charAt(start) != '\n')) {
                result = new StringBuffer().append(result).append("\n").toString();
            }
            result = new StringBuffer().append(result).append(text.substring(start, lines[i * 3 + 1])).toString();
            start = lines[i * 3 + 1];
        }
        return result;
    }

    final void drawModuleAt(Graphics g, int module, int x, int y, int flags) {
        int width = getModuleWidth(module);
        int height = getModuleHeight(module);
        tmpValues[0] = width;
        tmpValues[1] = height;
        drawModule(g, module, x, y, flags, tmpValues);
    }

    final void drawModuleSized(Graphics g, int module, int x, int y, int flags, int width, int height) {
        tmpValues[0] = width;
        tmpValues[1] = height;
        drawModule(g, module, x, y, flags, tmpValues);
    }

    final int getAFrameTime(int anim, int aframe) {
        return aframeTimes[animFirstFrame[anim] + aframe] & 0xff;
    }

    final int getAFrameFlags(int anim, int aframe) {
        return aframeFlags[animFirstFrame[anim] + aframe] & 0xf;
    }

    final int getAFrameX(int anim, int aframe) {
        return getAFrameOffsetX(animFirstFrame[anim] + aframe);
    }

    final int getAFrameY(int anim, int aframe) {
        return getAFrameOffsetY(animFirstFrame[anim] + aframe);
    }

    final int getFModuleId(int frame, int index) {
        int fmodule = frameFirstModule[frame] + index;
        int flags = fmoduleFlags[fmodule] & 0xff;
        return fmoduleIds[fmodule] & 0xff | (flags & 0xc0) << 2;
    }

    final void setLayerMaskMode(boolean enabled) {
        if (enabled) {
            stateFlags |= 2;
        } else {
            stateFlags &= ~2;
        }
    }

    final void setCurrentMapping(int mapping) {
        this.currentMapping = mapping;
    }

    final void setCursorTracking(boolean enabled) {
        if (enabled) {
            stateFlags |= 0x20;
        } else {
            stateFlags &= ~0x20;
        }
    }

    final int getAnimFrameCount(int anim) {
        return animFrameCounts[anim] & 0xff;
    }

    final int getAFrameId(int anim, int aframe) {
        int index = animFirstFrame[anim] + aframe;
        int frame;
        if ((formatFlags & 0x200000) != 0) {
            frame = aframeIdsShort[index];
        } else {
            frame = aframeIdsByte[index] & 0xff;
        }
        return (formatFlags & 0x200000) == 0 ? (aframeFlags[index] & 0xc0) << 2 | frame : frame;
    }

    final int getAFrameOffsetX(int index) {
        return (formatFlags & 0x40000) != 0 ? (int) aframeXShort[index] : (int) aframeXByte[index];
    }

    final int getAFrameOffsetY(int index) {
        return (formatFlags & 0x40000) != 0 ? (int) aframeYShort[index] : (int) aframeYByte[index];
    }

    final void setPaletteAlpha(int palette, int alpha) {
        boolean alphaPalette = this.hasAlpha;
        boolean semiAlpha = this.hasSemiAlpha;
        int[] colors = (int[]) getPalette(0, palette);
        int length = colors.length;
        if (semiAlpha) {
            for (int i = length - 1; i >= 0; i--) {
                colors[i] = ((colors[i] >>> 24) * alpha >> 8 & 0xff) << 24 | colors[i] & 0xffffff;
            }
        } else if (alphaPalette) {
            int value = (alpha & 0xff) << 24;
            for (int i = length - 1; i >= 0; i--) {
                if ((colors[i] & 0xffffff) != 16711935 && colors[i] >> 24 != 0) {
                    colors[i] = colors[i] & 0xffffff | value;
                }
            }
        } else {
            int value = (alpha & 0xff) << 24;
            for (int i = length - 1; i >= 0; i--) {
                colors[i] = colors[i] & 0xffffff | value;
            }
        }
    }

    final void copyPaletteAlpha(int palette, int source) {
        int i = 0;
        hasAlpha = true;
        hasSemiAlpha = true;
        int[] colors = (int[]) getPalette(0, palette);
        int[] sourceColors = (int[]) getPalette(0, source);
        for (; i < colors.length; i++) {
            if ((colors[i] & 0xffffff) != 16711935 && colors[i] >> 24 != 0) {
                colors[i] &= 0xffffff;
                colors[i] |= (sourceColors[i] & 0xff0000) << 8;
            }
        }
    }

    final int getBoundsWidth(int frame) {
        return (formatFlags & 0x400) == 0 && (stateFlags & 4) == 0 ? frameBoundsBytes[(frame << 2) + 2] & 0xff
                : frameBoundsShorts[(frame << 2) + 2] & 0xffff;
    }

    final int getBoundsHeight(int frame) {
        return (formatFlags & 0x400) == 0 && (stateFlags & 4) == 0 ? frameBoundsBytes[(frame << 2) + 3] & 0xff
                : frameBoundsShorts[(frame << 2) + 3] & 0xffff;
    }

    final int getBoundsX(int frame) {
        return (formatFlags & 0x400) == 0 && (stateFlags & 4) == 0 ? (int) frameBoundsBytes[frame << 2]
                : (int) frameBoundsShorts[frame << 2];
    }

    final int getBoundsY(int frame) {
        return (formatFlags & 0x400) == 0 && (stateFlags & 4) == 0 ? (int) frameBoundsBytes[(frame << 2) + 1]
                : (int) frameBoundsShorts[(frame << 2) + 1];
    }

    final Object getPaletteColors(int palette) {
        return getPalette(0, palette);
    }

    final boolean hasMarkers(int frame) {
        return countMarkers(frame, -1) > 0;
    }

    final int getFrameRectCount(int frame) {
        return frameRectStarts != null ? frameRectStarts[frame + 1] - frameRectStarts[frame] : 0;
    }
}
