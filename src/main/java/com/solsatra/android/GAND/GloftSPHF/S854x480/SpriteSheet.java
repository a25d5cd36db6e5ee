package com.solsatra.android.GAND.GloftSPHF.S854x480;

import app.graphics.Graphics;
import app.graphics.Image;
import java.lang.reflect.Array;

/**
 * Sprite data (modules, frames, animations, palettes) with drawing, text and
 * software pixel-buffer helpers.
 */
public final class SpriteSheet {
    private static boolean markerVisible;
    private static int markerX;
    private static int markerY;
    private static boolean lastMarkerVisible;
    private static byte[] indexBuffer;
    private static int savedPalette;
    private static int textWidth;
    private static int textHeight;
    private static short[] wrapBuffer;
    static int[] pixelBuffer;
    private static int[] pixelBuffer2;
    private static int rectLeft;
    private static int rectTop;
    private static int rectRight;
    private static int rectBottom;
    private static int markerMask;
    private static boolean skipCharEnabled;
    private static char skipChar;
    static int[] targetBuffer;
    static int bufferWidth;
    static int bufferHeight;
    static int targetMode;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static boolean debugFlag = false;
    private static boolean sameLine = false;
    private static int startFrame = 0;
    private static int framesBack = 0;
    private static final boolean SUPPORT_MILESTONE6_FEATURES = Config.enableAdPrefetch;
    private static int[] sharedBuffer = null;
    static int textStart = -1;
    static int textEnd = -1;
    private static int textLimit = -1;
    private static int cachedFrame = -1;
    private static int cachedModule = -1;
    private static int computeRectMode = 0;
    static int targetWidth = Config.SCREEN_WIDTH;
    static int targetHeight = Config.SCREEN_HEIGHT;
    private static int drawCounter = 0;
    // frame module flags (flip x, flip y, rotate) to graphics transform
    private static int[] transformMap = {0, 2, 1, 3, 5, 7, 4, 6};
    private static int[] flipXMap = {1, 0, 3, 2, 6, 7, 4, 5};
    private static int[] flipYMap = {2, 3, 0, 1, 5, 4, 7, 6};
    private static int[] rotateMap = {4, 5, 6, 7, 3, 2, 1, 0};
    static int[] tempRect = new int[4];
    private static boolean traceEnabled = true;
    static boolean outlineEnabled = false;
    static char separatorChar = '|';
    private static boolean shadowEnabled = false;
    private static boolean markerPending = false;
    private static int pendingMarkerId = -1;
    private static int activeMarkerId = -1;
    private byte[] rawData;
    private short[] frameModuleCountsShort;
    private byte[] frameExtraBytes;
    private short[] frameExtraShorts;
    private byte[] animExtraBytes;
    private byte[] animExtraFlags;
    private short[][] mappingOffsetsShort;
    private byte[][] mappingOffsetsByte;
    private short[][][] cachedRegions;
    private int[][][] cachedPixels;
    private Image[] cachedImageList;
    private int[] cacheKeys;
    private int[] cachePalettes;
    private int[] cacheFrames;
    private int[] cacheTimes;
    private int[] cacheSizes;
    private byte[] moduleImageXBytes;
    private byte[] moduleImageYBytes;
    private byte[] moduleWidthsByte;
    private byte[] moduleHeightsByte;
    private int mappingFlags;
    private int charSpacing;
    private int fontHeight;
    private int lineSpacing;
    private int spaceWidth;
    private int fontBaseline;
    private byte[] frameModuleIds;
    private byte[] frameModuleFlags;
    private short[] frameModuleXShort;
    private short[] frameModuleYShort;
    private byte[] frameModuleX;
    private byte[] frameModuleY;
    private byte[] frameModulePalettes;
    private byte[] animFrameCounts;
    short[] animFrameOffsets;
    private byte[] aframeFrameIds;
    private short[] aframeFrameIdsShort;
    private byte[] aframeTimes;
    private short[] aframeOffsetXShort;
    private short[] aframeOffsetYShort;
    private byte[] aframeOffsetX;
    private byte[] aframeOffsetY;
    private byte[] aframeFlags;
    private short[][] moduleMappings;
    private int currentMapping;
    private byte[] moduleImageData;
    private int[] moduleDataOffsets;
    int spriteFlags;
    int[][][] palettes;
    int paletteCount;
    private int[] colorCounts;
    private int currentPalette;
    private short[][] charMap;
    private short charMapSize;
    private int moduleCount;
    private short[] moduleImageX;
    private short[] moduleImageY;
    private short[] moduleWidths;
    private short[] moduleHeights;
    private short[] moduleParams;
    private short[] moduleParamIndex;
    private byte[] frameModuleCounts;
    private short[] frameModuleOffsets;
    private byte[] frameRects;
    private short[] frameRectsShort;
    private byte[] frameCollisionRects;
    private short[] frameCollisionRectsShort;
    private short[] frameCollisionOffsets;
    private boolean hasAlpha;
    private boolean hasHalfAlpha;
    private int drawFlags;
    private short dataFormat;
    private int[] rleMasks;
    private int[] rleShifts;
    private Image[][] moduleImages;
    private byte[] moduleTypes;
    private byte[] modulePaletteSets;
    private int[] moduleColors;
    private int cacheSlot = -1;
    private int cacheStart = -1;
    private int cacheEnd = -1;
    private boolean cacheLocked = false;
    private boolean cacheDirty = false;
    private int cacheUsage = 0;
    private boolean underline = false;
    private boolean bold = false;
    private byte[] charMapBytes = null;
    private int textScale = -1;
    private int[] tempBounds = new int[4];
    private boolean initialized = false;
    private int lastDrawnFrame = -1;

    static void setMarkerMask(int mask) {
        if (Config.USE_MARKER_MASK) {
            markerMask = mask;
        }
    }

    private int findTag(int tag) {
        if (moduleParamIndex != null) {
            for (int i = 0; i < moduleParamIndex.length; i += 2) {
                if (moduleParamIndex[i] == tag) {
                    return moduleParamIndex[i + 1];
                }
            }
        }
        return -1;
    }

    private int[] decodeModule(int module) {
        return Config.USE_PIXEL_BUFFER && hasModuleData(module)
                && decodeImage(getModulePaletteSet(module), moduleImageData, getModuleDataOffset(module),
                        getModuleWidth(module), getModuleHeight(module)) ? pixelBuffer : null;
    }

    private int getCharModule(int ch) {
        short module;
        if (charMap == null) {
            module = 0;
        } else {
            int bucket = ch % charMapSize;
            if (charMap[bucket][0] == ch) {
                module = charMap[bucket][1];
            } else {
                int index = 2;
                int length = charMap[bucket].length;
                for (; index < length && charMap[bucket][index] != ch; index += 2) {}
                if (index >= length) {
                    module = 1;
                } else {
                    module = charMap[bucket][index + 1];
                }
            }
        }
        return module;
    }

    private final int getCharWidth(int ch) {
        int width;
        if (Config.USE_FONT_CHAR_MAP) {
            width = Config.USE_SCALING && textScale >= 0 ? getFrameModuleX(ch, 0) * textScale >> 8 : getFrameModuleX(ch, 0);
        } else {
            int module = frameModuleIds[ch] & 0xff;
            width = module >= moduleCount ? 0
                    : Config.USE_SCALING && textScale >= 0 ? (getModuleWidth(module) - getFModuleX(ch)) * textScale >> 8
                            : getModuleWidth(module) - getFModuleX(ch);
        }
        return width;
    }

    static void setSkipCharEnabled(boolean enabled) {
        skipCharEnabled = true;
    }

    static final int getTextWidth() {
        return textWidth;
    }

    static final int getTextHeight() {
        return textHeight;
    }

    private int getSpaceWidth() {
        return Config.USE_SCALING && textScale >= 0 ? spaceWidth * textScale >> 8 : spaceWidth;
    }

    // flip == true reads one signed byte per value, otherwise two bytes little-endian
    private static int readShorts(byte[] buffer, int off, short[] data, int ofs, int len, boolean flip) {
        for (int i = 0; i < len; i++) {
            if (flip) {
                data[i] = buffer[off++];
            } else {
                data[i] = (short) ((buffer[off++] & 0xff) + ((buffer[off++] & 0xff) << 8));
            }
        }
        return off;
    }

    private static final int getLineEnd(short[] wrap, int line) {
        return wrap[getLineStride() * line + 1];
    }

    private final void cacheModuleImage(int module, Object image) {
        if (Config.USE_IMAGE_CACHE_SLOTS && cacheSlot >= 0 && moduleImages[currentPalette][module] == null) {
            int slot = ((int[]) null)[cacheSlot];
            ((int[]) null)[slot] = (short) ((module & 0x3ff) + (currentPalette << 10));
            ((Object[]) null)[slot] = this;
            ((int[]) null)[cacheSlot] = (((int[]) null)[cacheSlot] + 1) % ((int[]) null)[cacheSlot];
            moduleImages[currentPalette][module] = (Image) image;
        }
    }

    private void drawModule(Graphics g, int module, int x, int y, int flags, int[] size) {
        if (Config.USE_MODULE_MAPPINGS && currentMapping >= 0) {
            module = moduleMappings[currentMapping][module];
        }
        int width = size[0];
        int height = size[1];
        int drawH;
        int drawW;
        if ((flags & 4) != 0) {
            drawH = width;
            drawW = height;
        } else {
            drawH = height;
            drawW = width;
        }
        if (Config.USE_MODULE_TYPES && getModuleType(module) != 0 && g != null) {
            if (Config.USE_SCALING && GLLib.isRenderFlagSet(13)) {
                int scaleX = GLLib.getScaleX();
                int scaleY = GLLib.getScaleY();
                drawW = scaleX * drawW / 100;
                drawH = drawH * scaleY / 100;
            }
            g.setColor(moduleColors[module]);
            switch (moduleTypes[module]) {
                case 1:
                    GLLib.drawRect(g, x, y, drawW - 1, drawH - 1);
                    break;
                case 2:
                    if ((moduleColors[module] & ~0xffffff) != -16777216 && (moduleColors[module] & ~0xffffff) != 0) {
                        GLLib.setARGBColor(moduleColors[module]);
                        GLLib.fillAlphaRect(g, x, y, drawW, drawH);
                        break;
                    }
                    GLLib.fillRect(g, x, y, drawW, drawH);
                    break;
                case 3:
                case 4:
                    {
                        int param = findTag(module);
                        if (param != -1) {
                            int startAngle = moduleParams[param];
                            short arcAngle = moduleParams[param + 1];
                            if ((flags & 1) != 0) {
                                startAngle = 90 - startAngle;
                            }
                            int sweep;
                            if ((flags & 2) != 0) {
                                sweep = -arcAngle;
                                startAngle = -startAngle;
                            } else {
                                sweep = arcAngle;
                            }
                            if ((flags & 4) != 0) {
                                startAngle -= 90;
                            }
                            if (moduleTypes[module] == 3) {
                                GLLib.fillArc(g, x, y, drawW, drawH, startAngle, sweep);
                                break;
                            }
                            GLLib.drawArc(g, x, y, drawW, drawH, startAngle, sweep);
                        }
                        break;
                    }
                case 6:
                case 7:
                    {
                        int param = findTag(module);
                        if (param != -1) {
                            short ax = moduleParams[param];
                            short ay = moduleParams[param + 1];
                            short bx = moduleParams[param + 2];
                            short by = moduleParams[param + 3];
                            int originX;
                            int p1x;
                            int p2x;
                            if ((flags & 1) != 0) {
                                p1x = -ax;
                                p2x = -bx;
                                originX = (GLLib.abs(p1x) > GLLib.abs(p2x) ? GLLib.abs(p1x) : GLLib.abs(p2x)) + x;
                            } else {
                                originX = x;
                                p2x = bx;
                                p1x = ax;
                            }
                            int baseY;
                            int p2yRaw;
                            int p1yRaw;
                            if ((flags & 2) != 0) {
                                p1yRaw = -ay;
                                p2yRaw = -by;
                                baseY = (GLLib.abs(p1yRaw) > GLLib.abs(p2yRaw) ? GLLib.abs(p1yRaw) : GLLib.abs(p2yRaw)) + y;
                            } else {
                                p2yRaw = by;
                                p1yRaw = ay;
                                baseY = y;
                            }
                            int p2y;
                            int baseX;
                            int p1y;
                            if ((flags & 4) != 0) {
                                int extent = GLLib.abs(p1yRaw) > GLLib.abs(p2yRaw) ? GLLib.abs(p1yRaw) : GLLib.abs(p2yRaw);
                                p2y = p2x;
                                baseX = x - (baseY - y) + extent;
                                baseY = originX - x + y;
                                p1y = p1x;
                                p1x = -p1yRaw;
                                p2x = -p2yRaw;
                            } else {
                                p2y = p2yRaw;
                                baseX = originX;
                                p1y = p1yRaw;
                            }
                            if (moduleTypes[module] == 6) {
                                GLLib.drawLine(g, baseX, baseY, baseX + p1x, baseY + p1y);
                                GLLib.drawLine(g, p1x + baseX, p1y + baseY, baseX + p2x, baseY + p2y);
                                GLLib.drawLine(g, baseX, baseY, p2x + baseX, baseY + p2y);
                                break;
                            }
                            GLLib.fillTriangle(g, baseX, baseY, p1x + baseX, p1y + baseY, baseX + p2x, p2y + baseY);
                        }
                        break;
                    }
                case 8:
                    {
                        int endX = x + drawW;
                        int endY = y + drawH;
                        int startX;
                        if ((flags & 1) != 0) {
                            startX = endX;
                            endX = x;
                        } else {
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
                            int swap = startX;
                            startX = endX;
                            endX = swap;
                        }
                        GLLib.drawLine(g, startX, startY, endX, endY);
                        break;
                    }
                case 9:
                    {
                        int param = findTag(module);
                        if (param != -1) {
                            int colorA = moduleColors[module];
                            int colorB = moduleParams[param] & 0xffff | moduleParams[param + 1] << 16 & ~0xffff;
                            short direction = moduleParams[param + 2];
                            if ((flags & 1) == 0 || direction >= 2) {
                                int swap = colorB;
                                colorB = colorA;
                                colorA = swap;
                            }
                            int colorEnd;
                            if ((flags & 2) != 0 && direction > 1) {
                                colorEnd = colorB;
                            } else {
                                colorEnd = colorA;
                                colorA = colorB;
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
                            GLLib.fillGradientRect(g, x, y, drawW, drawH, colorA, colorEnd, gradient);
                        }
                        break;
                    }
                default:
                    break;
            }
        } else if (Config.USE_RECT_COMPUTE && computeRectMode == 1) {
            // bounding-box pass: only grow the static rectangle
            if (Config.USE_MODULE_TYPES && getModuleType(module) == 5) {
                x -= drawW >> 1;
                y -= drawH >> 1;
            }
            if (x < rectLeft) {
                rectLeft = x;
            }
            if (y < rectTop) {
                rectTop = y;
            }
            if (x + drawW > rectRight) {
                rectRight = drawW + x;
            }
            if (y + drawH > rectBottom) {
                rectBottom = drawH + y;
            }
        } else if ((!Config.USE_SOFTWARE_TARGET || !Config.USE_MODULE_TYPES || getModuleType(module) == 0) && drawW > 0
                && drawH > 0 && (!GLLib.isCullingEnabled(g) || isVisible(g, x, y, drawW, drawH))) {
            int[] rgb = null;
            Image image = null;
            if (Config.USE_IMAGE_CACHE && (!Config.USE_SPRITE_FLAGS || (spriteFlags & 0x1000008) != 0)) {
                if (moduleImages != null && moduleImages[currentPalette] != null) {
                    image = moduleImages[currentPalette][module];
                }
                if (cachedPixels != null && cachedPixels[currentPalette] != null) {
                    rgb = cachedPixels[currentPalette][module];
                }
                boolean alpha = this.hasAlpha;
                if (image == null) {
                    if (rgb == null) {
                        rgb = decodeModule(module);
                    }
                    if (rgb == null) {
                        return;
                    }
                    if (Config.USE_RGB_RENDER || GLLib.effectsEnabled && GLLib.getEffectMode() != 0) {
                        int effectApplied;
                        if (GLLib.effectsEnabled && GLLib.getEffectMode() != 0) {
                            rgb = GLLib.applyEffect(g, rgb, x, y, width, height, flags, alpha, hasHalfAlpha, true);
                            if (rgb == null) {
                                return;
                            }
                            alpha = GLLib.effectAlpha;
                            flags = 0;
                            x = GLLib.effectX;
                            y = GLLib.effectY;
                            width = GLLib.effectWidth;
                            height = GLLib.effectHeight;
                            GLLib.drawRGBTransformed(g, rgb, 0, width, x, y, width, height, alpha, alpha, 0, -1, false);
                            effectApplied = 1;
                            drawW = width;
                            drawH = height;
                        } else {
                            effectApplied = 0;
                        }
                        if (Config.USE_IMAGE_CACHE_SLOTS && cacheSlot >= 0) {
                            if (moduleImages == null) {
                                moduleImages = new Image[paletteCount][];
                                for (int palette = 0; palette < paletteCount; palette++) {
                                    moduleImages[palette] = new Image[moduleCount];
                                }
                            }
                            Image cached;
                            if ((flags & 4) != 0) {
                                cached = GLLib.createRGBImage(rgb, drawH, drawW, this.hasAlpha);
                            } else {
                                cached = GLLib.createRGBImage(rgb, drawW, drawH, this.hasAlpha);
                            }
                            cacheModuleImage(module, cached);
                            if (effectApplied == 0) {
                                int transform = transformMap[flags & 7];
                                if (cached != null) {
                                    if (transform == 0) {
                                        g.drawImage(cached, x, y, 0);
                                        return;
                                    }
                                    if ((flags & 4) != 0) {
                                        g.drawRegion(cached, 0, 0, drawH, drawW, transform, x, y, 0);
                                        return;
                                    }
                                    g.drawRegion(cached, 0, 0, drawW, drawH, transform, x, y, 0);
                                    return;
                                }
                            }
                            return;
                        }
                        if (effectApplied == 0) {
                            GLLib.drawRGBWithFlags(g, rgb, 0, width, x, y, width, height, alpha, alpha, flags);
                        }
                        return;
                    }
                    if (Config.USE_SOFTWARE_TARGET && targetBuffer != null) {
                        GLLib.drawRGBWithFlags(g, rgb, 0, width, x, y, width, height, alpha, alpha, flags);
                        return;
                    }
                    if ((flags & 4) != 0) {
                        image = GLLib.createRGBImage(rgb, drawH, drawW, this.hasAlpha);
                    } else {
                        image = GLLib.createRGBImage(rgb, drawW, drawH, this.hasAlpha);
                    }
                }
                if (GLLib.effectsEnabled && GLLib.getEffectMode() != 0) {
                    int[] effectRgb = GLLib.applyImageEffect(g, image, x, y, width, height, flags, alpha, hasHalfAlpha, true);
                    if (effectRgb != null) {
                        boolean effectAlpha = GLLib.effectAlpha;
                        int effectX = GLLib.effectX;
                        int effectY = GLLib.effectY;
                        int effectWidth = GLLib.effectWidth;
                        GLLib.drawRGB(g, effectRgb, 0, effectWidth, effectX, effectY, effectWidth, GLLib.effectHeight, effectAlpha);
                    }
                } else if (Config.USE_SOFTWARE_TARGET && targetBuffer != null) {
                    int[] buffer = getTempBuffer(targetBuffer);
                    GLLib.getImageRGB(image, buffer, 0, width, 0, 0, width, height);
                    GLLib.drawRGBTransformed(g, buffer, 0, width, x, y, width, height, alpha, alpha, flags, -1, false);
                } else {
                    cacheModuleImage(module, image);
                    int transform = transformMap[flags & 7];
                    if (image != null) {
                        if (transform == 0) {
                            g.drawImage(image, x, y, 0);
                        } else {
                            g.drawRegion(image, 0, 0, width, height, transform, x, y, 0);
                        }
                    }
                }
            }
        }
    }

    private void drawString(Graphics g, String s, int x, int y, int anchor, boolean restorePalette) {
        drawString(g, s, null, x, y, anchor, restorePalette, true);
    }

    private void drawPage(Graphics g, String s, short[] wrap, int x, int y, int startLine, int lineCount, int anchor,
            int maxChars, boolean reverse) {
        short lineTotal = wrap[0];
        int fontH = getFontHeight();
        if (lineCount == -1) {
            lineCount = lineTotal;
        }
        if (startLine + lineCount > lineTotal) {
            lineCount = lineTotal - startLine;
        }
        int lineHeight = getLineSpacing() + fontH;
        if ((anchor & 0x20) != 0) {
            y -= (lineCount - 1) * lineHeight;
        } else if ((anchor & 2) != 0) {
            y -= (lineCount - 1) * lineHeight >> 1;
        }
        savedPalette = currentPalette;
        boolean savedBold = this.bold;
        boolean savedUnderline = this.underline;
        if (maxChars >= 0) {
            int limitStart;
            if (startLine > 0) {
                limitStart = getLineEnd(wrap, startLine - 1);
            } else {
                limitStart = 0;
            }
            textLimit = limitStart;
            textLimit = limitStart + maxChars;
        }
        int clipTop = GLLib.getClipY(g);
        int clipBottom = GLLib.getClipHeight(g) + clipTop;
        int minY = clipTop - lineHeight;
        int maxY = clipBottom + lineHeight;
        if (reverse) {
            int line = lineTotal - 1;
            for (int row = 0; line >= startLine && row <= lineCount - 1; row++, line--) {
                textStart = line > 0 ? getLineEnd(wrap, line - 1) : 0;
                textEnd = getLineEnd(wrap, line);
                if (textStart < s.length() && s.charAt(textStart) == '\n') {
                    textStart++;
                }
                int lineY = row * lineHeight + y;
                if (lineY >= minY) {
                    if (lineY > maxY) {
                        break;
                    }
                    int lineX;
                    if ((anchor & 0x2b) != 0) {
                        if (Config.USE_SCALING && textScale >= 0) {
                            if ((anchor & 8) != 0) {
                                lineX = x - (getLineWidth(wrap, line) * textScale >> 8);
                            } else if ((anchor & 1) != 0) {
                                lineX = x - (getLineWidth(wrap, line) * textScale >> 9);
                            } else {
                                lineX = x;
                            }
                        } else if ((anchor & 8) != 0) {
                            lineX = x - getLineWidth(wrap, line);
                        } else if ((anchor & 1) != 0) {
                            lineX = x - (getLineWidth(wrap, line) >> 1);
                        } else {
                            lineX = x;
                        }
                        if ((anchor & 0x20) != 0) {
                            if (Config.USE_FONT_CHAR_MAP) {
                                lineY -= getFontHeight();
                            } else {
                                lineY -= getModuleHeight(1);
                            }
                        } else if ((anchor & 2) != 0) {
                            if (Config.USE_FONT_CHAR_MAP) {
                                lineY -= getFontHeight() >> 1;
                            } else {
                                lineY -= getModuleHeight(1) >> 1;
                            }
                        }
                    } else {
                        lineX = x;
                    }
                    if (Config.USE_TEXT_STYLES) {
                        int style = getLineStyle(wrap, line);
                        this.bold = (style & 0x1000) != 0;
                        this.underline = (style & 0x2000) != 0;
                        setCurrentPalette(style & 0xfff);
                    }
                    drawString(g, s, lineX, lineY, 0, false);
                }
            }
        } else {
            for (int row = 0; startLine < lineTotal && row <= lineCount - 1; row++, startLine++) {
                textStart = startLine > 0 ? getLineEnd(wrap, startLine - 1) : 0;
                textEnd = getLineEnd(wrap, startLine);
                if (textStart < s.length() && s.charAt(textStart) == '\n') {
                    textStart++;
                }
                int lineY = row * lineHeight + y;
                if (lineY >= minY) {
                    if (lineY > maxY) {
                        break;
                    }
                    int lineX;
                    if ((anchor & 0x2b) != 0) {
                        if (Config.USE_SCALING && textScale >= 0) {
                            if ((anchor & 8) != 0) {
                                lineX = x - (getLineWidth(wrap, startLine) * textScale >> 8);
                            } else if ((anchor & 1) != 0) {
                                lineX = x - (getLineWidth(wrap, startLine) * textScale >> 9);
                            } else {
                                lineX = x;
                            }
                        } else if ((anchor & 8) != 0) {
                            lineX = x - getLineWidth(wrap, startLine);
                        } else if ((anchor & 1) != 0) {
                            lineX = x - (getLineWidth(wrap, startLine) >> 1);
                        } else {
                            lineX = x;
                        }
                        if ((anchor & 0x20) != 0) {
                            if (Config.USE_FONT_CHAR_MAP) {
                                lineY -= getFontHeight();
                            } else {
                                lineY -= getModuleHeight(1);
                            }
                        } else if ((anchor & 2) != 0) {
                            if (Config.USE_FONT_CHAR_MAP) {
                                lineY -= getFontHeight() >> 1;
                            } else {
                                lineY -= getModuleHeight(1) >> 1;
                            }
                        }
                    } else {
                        lineX = x;
                    }
                    if (Config.USE_TEXT_STYLES) {
                        int style = getLineStyle(wrap, startLine);
                        this.bold = (style & 0x1000) != 0;
                        this.underline = (style & 0x2000) != 0;
                        setCurrentPalette(style & 0xfff);
                    }
                    drawString(g, s, lineX, lineY, 0, false);
                }
            }
        }
        textStart = -1;
        textEnd = -1;
        textLimit = -1;
        currentPalette = savedPalette;
        if (Config.USE_TEXT_STYLES) {
            this.bold = savedBold;
            this.underline = savedUnderline;
        }
    }

    private void measureText(String s, char[] chars) {
        if (s != null || chars != null) {
            textWidth = 0;
            textHeight = getFontHeight();
            int useString;
            if (s != null) {
                useString = 1;
            } else {
                useString = 0;
            }
            int pos = textStart >= 0 ? textStart : 0;
            int end = useString != 0 ? textEnd >= 0 ? textEnd : s.length() : textEnd >= 0 ? textEnd : chars.length;
            boolean styleBold = this.bold;
            int lineWidth = 0;
            for (; pos < end; pos++) {
                char ch;
                if (useString != 0) {
                    ch = s.charAt(pos);
                } else {
                    ch = chars[pos];
                }
                if (Config.USE_ESCAPE_CODES && ch == '\\') {
                    pos++;
                    if ((useString != 0 ? s.charAt(pos) : chars[pos]) == '^') {
                        if (!styleBold) {
                            styleBold = true;
                        } else {
                            styleBold = false;
                        }
                    }
                } else {
                    int module;
                    if (ch > ' ') {
                        if (skipCharEnabled && ch == skipChar) {
                            continue;
                        }
                        if (Config.USE_FONT_CHAR_MAP) {
                            module = getCharModule(ch);
                        } else {
                            module = charMapBytes[ch] & 0xff;
                        }
                    } else {
                        if (ch == ' ' || Config.USE_SEPARATOR_CHAR && ch == separatorChar) {
                            if (!Config.USE_SEPARATOR_CHAR || ch == ' ') {
                                lineWidth += getSpaceWidth();
                            }
                            if (Config.USE_FONT_CHAR_MAP) {}
                            continue;
                        }
                        if (ch == ' ') {
                            lineWidth += getSpaceWidth();
                            if (Config.USE_FONT_CHAR_MAP) {}
                            continue;
                        }
                        if (ch == '\n') {
                            if (lineWidth > textWidth) {
                                textWidth = lineWidth;
                            }
                            textHeight += getLineSpacing() + getFontHeight();
                            lineWidth = 0;
                            continue;
                        }
                        if (ch == '\u0001') {
                            pos++;
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        pos++;
                        if (useString != 0) {
                            module = s.charAt(pos);
                        } else {
                            module = chars[pos];
                        }
                    }
                    boolean charMapFont = Config.USE_FONT_CHAR_MAP;
                    lineWidth = getCharWidth(module) + getCharSpacing() + lineWidth;
                    if (styleBold) {
                        lineWidth++;
                    }
                }
            }
            if (lineWidth > textWidth) {
                textWidth = lineWidth;
            }
            if (Config.USE_FONT_CHAR_MAP) {
                if (textWidth > 0) {
                    textWidth -= getCharSpacing();
                }
            } else if (textWidth > 0) {
                textWidth -= getCharSpacing();
            }
        }
    }

    private void computeFrameRect(int[] rect, int frame, int x, int y, int flags) {
        getFrameRect(rect, frame, 0, 0, 0, false, true);
    }

    static void fillRect(int[] dst, int dstWidth, int dstHeight, int blendMode, int x, int y, int w, int h, int color) {
        if (w > 0 && h > 0) {
            int left;
            if (x > 0) {
                left = x;
            } else {
                left = 0;
            }
            int right;
            if (x + w < dstWidth) {
                right = x + w;
            } else {
                right = dstWidth;
            }
            int top;
            if (y > 0) {
                top = y;
            } else {
                top = 0;
            }
            int bottom;
            if (y + h < dstHeight) {
                bottom = y + h;
            } else {
                bottom = dstHeight;
            }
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
                    int spanX = right - left;
                    int rows = bottom - top;
                    int skip = dstWidth - spanX;
                    int pos = dstWidth * top + left - 1;
                    if (alpha == 255) {
                        while (--rows >= 0) {
                            int cols = spanX;
                            while (--cols >= 0) {
                                pos++;
                                dst[pos] = color;
                            }
                            pos += skip;
                        }
                    } else {
                        int redBlue = 0xff00ff & color;
                        int green = 0xff00 & color;
                        if (blendMode == 0) {
                            int inverse = 255 - alpha;
                            while (--rows >= 0) {
                                int cols = spanX;
                                while (--cols >= 0) {
                                    pos++;
                                    dst[pos] = 0xff000000 | (((dst[pos] & 0xff00ff) - redBlue) * inverse >> 8) + redBlue & 0xff00ff
                                            | (((dst[pos] & 0xff00) - green) * inverse >> 8) + green & 0xff00;
                                }
                                pos += skip;
                            }
                        } else {
                            int inverse = 255 - alpha;
                            while (--rows >= 0) {
                                int cols = spanX;
                                while (--cols >= 0) {
                                    pos++;
                                    int dstAlpha = dst[pos] >>> 24;
                                    if (dstAlpha == 0) {
                                        dst[pos] = color;
                                        continue;
                                    }
                                    if (dstAlpha == 255) {
                                        dst[pos] = 0xff000000
                                                | (((dst[pos] & 0xff00ff) - redBlue) * inverse >> 8) + redBlue & 0xff00ff
                                                | (((dst[pos] & 0xff00) - green) * inverse >> 8) + green & 0xff00;
                                        continue;
                                    }
                                    int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                                    if (outAlpha == 0) {
                                        dst[pos] = 0;
                                        continue;
                                    }
                                    int dstWeight = dstAlpha * (255 - alpha);
                                    int r = (((dst[pos] >> 16 & 0xff) * dstWeight >> 8) + (color >> 16 & 0xff) * alpha) / outAlpha;
                                    int gr = (((dst[pos] >> 8 & 0xff) * dstWeight >> 8) + (color >> 8 & 0xff) * alpha) / outAlpha;
                                    int b = ((dstWeight * (dst[pos] & 0xff) >> 8) + (color & 0xff) * alpha) / outAlpha;
                                    if (r > 255) {
                                        r = 255;
                                    }
                                    if (gr > 255) {
                                        gr = 255;
                                    }
                                    if (b > 255) {
                                        b = 255;
                                    }
                                    dst[pos] = b | (outAlpha << 24 | r << 16 | gr << 8);
                                }
                                pos += skip;
                            }
                        }
                    }
                }
            }
        }
    }

    // copyMode: 0 copy, 1 alpha test, 3 color key, other blended; transform uses the frame module flip/rotate bits
    static void blit(int[] dst, int dstWidth, int dstHeight, int blendMode, int x, int y, int[] src, int srcWidth,
            int srcHeight, int copyMode, int transform, int keyColor) {
        if (srcWidth > 0 && srcHeight > 0) {
            // afterwards srcHeight spans the x axis on screen and srcWidth the y axis
            if ((transform & 4) == 0) {
                int swap = srcHeight;
                srcHeight = srcWidth;
                srcWidth = swap;
            }
            int left;
            if (x > 0) {
                left = x;
            } else {
                left = 0;
            }
            int right;
            if (x + srcHeight < dstWidth) {
                right = x + srcHeight;
            } else {
                right = dstWidth;
            }
            int top;
            if (y > 0) {
                top = y;
            } else {
                top = 0;
            }
            int bottom;
            if (y + srcWidth < dstHeight) {
                bottom = y + srcWidth;
            } else {
                bottom = dstHeight;
            }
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
                int spanX = right - left;
                int spanY = bottom - top;
                int srcSkip = srcHeight - spanX;
                int rot = transform & 7;
                int srcScan;
                int rows;
                if ((rot & 4) != 0) {
                    srcScan = srcWidth;
                    srcSkip = srcWidth - spanY;
                    rows = spanX;
                    spanX = spanY;
                } else {
                    srcScan = srcHeight;
                    rows = spanY;
                    srcHeight = srcWidth;
                }
                int dstStep;
                int dstPos;
                int srcPos;
                int rowSkip;
                if (rot == 0) {
                    dstStep = 1;
                    dstPos = dstWidth * top + left - 1;
                    srcPos = left - x + (top - y) * srcScan - 1;
                    rowSkip = dstWidth - spanX;
                } else if (rot == 1) {
                    dstStep = -1;
                    dstPos = dstWidth * top + right;
                    srcPos = srcScan - (right - x) + (top - y) * srcScan - 1;
                    rowSkip = dstWidth + spanX;
                } else if (rot == 2) {
                    rowSkip = -(dstWidth + spanX);
                    dstStep = 1;
                    dstPos = dstWidth * (bottom - 1) + left - 1;
                    srcPos = (srcHeight - (bottom - y)) * srcScan + (left - x) - 1;
                } else if (rot == 3) {
                    rowSkip = -(dstWidth - spanX);
                    dstStep = -1;
                    dstPos = dstWidth * (bottom - 1) + right;
                    srcPos = (srcHeight - (bottom - y)) * srcScan + (srcScan - (right - x)) - 1;
                } else if (rot == 4) {
                    dstStep = dstWidth;
                    srcPos = (srcHeight - (right - x)) * srcScan + (top - y) - 1;
                    rowSkip = -(dstWidth * spanX) - 1;
                    dstPos = (top - 1) * dstWidth + right - 1;
                } else if (rot == 5) {
                    rowSkip = dstWidth * spanX - 1;
                    dstStep = -dstWidth;
                    dstPos = dstWidth * bottom + right - 1;
                    srcPos = srcScan - (bottom - y) + (srcHeight - (right - x)) * srcScan - 1;
                } else if (rot == 6) {
                    dstStep = dstWidth;
                    srcPos = (left - x) * srcScan + (top - y) - 1;
                    rowSkip = -(dstWidth * spanX) + 1;
                    dstPos = (top - 1) * dstWidth + left;
                } else if (rot == 7) {
                    rowSkip = dstWidth * spanX + 1;
                    dstStep = -dstWidth;
                    dstPos = dstWidth * bottom + left;
                    srcPos = srcScan - (bottom - y) + (left - x) * srcScan - 1;
                } else {
                    srcPos = 0;
                    dstPos = 0;
                    rowSkip = 0;
                    dstStep = 0;
                }
                if (copyMode == 0) {
                    while (--rows >= 0) {
                        int cols = spanX;
                        while (--cols >= 0) {
                            dstPos += dstStep;
                            srcPos++;
                            dst[dstPos] = src[srcPos];
                        }
                        dstPos += rowSkip;
                        srcPos += srcSkip;
                    }
                } else if (copyMode == 1) {
                    while (--rows >= 0) {
                        int cols = spanX;
                        while (--cols >= 0) {
                            dstPos += dstStep;
                            srcPos++;
                            if ((src[srcPos] & ~0xffffff) != 0) {
                                dst[dstPos] = src[srcPos];
                            }
                        }
                        dstPos += rowSkip;
                        srcPos += srcSkip;
                    }
                } else if (blendMode == 0) {
                    while (--rows >= 0) {
                        int cols = spanX;
                        while (--cols >= 0) {
                            dstPos += dstStep;
                            srcPos++;
                            int srcAlpha = src[srcPos] >>> 24;
                            if (srcAlpha == 255) {
                                dst[dstPos] = src[srcPos];
                                continue;
                            }
                            if (srcAlpha != 0) {
                                int redBlue = dst[dstPos] & 0xff00ff;
                                int blendedRedBlue = 0xff000000 | redBlue + (((src[srcPos] & 0xff00ff) - redBlue) * srcAlpha >> 8) & 0xff00ff;
                                int green = dst[dstPos] & 0xff00;
                                dst[dstPos] = (srcAlpha * ((src[srcPos] & 0xff00) - green) >> 8) + green & 0xff00 | blendedRedBlue;
                            }
                        }
                        dstPos += rowSkip;
                        srcPos += srcSkip;
                    }
                } else if (copyMode == 3) {
                    while (--rows >= 0) {
                        int cols = spanX;
                        while (--cols >= 0) {
                            dstPos += dstStep;
                            srcPos++;
                            if (src[srcPos] != keyColor) {
                                dst[dstPos] = src[srcPos];
                            }
                        }
                        dstPos += rowSkip;
                        srcPos += srcSkip;
                    }
                } else {
                    while (--rows >= 0) {
                        int cols = spanX;
                        while (--cols >= 0) {
                            dstPos += dstStep;
                            srcPos++;
                            int dstAlpha = dst[dstPos] >>> 24;
                            int srcAlpha = src[srcPos] >>> 24;
                            if (dstAlpha != 0 && srcAlpha != 255) {
                                if (srcAlpha != 0) {
                                    if (dstAlpha == 255) {
                                        int redBlue = dst[dstPos] & 0xff00ff;
                                        int blendedRedBlue = 0xff000000
                                                | redBlue + (((src[srcPos] & 0xff00ff) - redBlue) * srcAlpha >> 8) & 0xff00ff;
                                        int green = dst[dstPos] & 0xff00;
                                        dst[dstPos] = blendedRedBlue | (srcAlpha * ((src[srcPos] & 0xff00) - green) >> 8) + green & 0xff00;
                                        continue;
                                    }
                                    int outAlpha = 65025 - (255 - dstAlpha) * (255 - srcAlpha) >> 8;
                                    if (outAlpha == 0) {
                                        dst[dstPos] = 0;
                                        continue;
                                    }
                                    int dstWeight = dstAlpha * (255 - srcAlpha);
                                    int r = (((dst[dstPos] >> 16 & 0xff) * dstWeight >> 8) + (src[srcPos] >> 16 & 0xff) * srcAlpha)
                                            / outAlpha;
                                    int gr = (((dst[dstPos] >> 8 & 0xff) * dstWeight >> 8) + (src[srcPos] >> 8 & 0xff) * srcAlpha) / outAlpha;
                                    int b = ((dstWeight * (dst[dstPos] & 0xff) >> 8) + srcAlpha * (src[srcPos] & 0xff)) / outAlpha;
                                    int clampedRed = r > 255 ? 255 : r;
                                    int clampedGreen = gr > 255 ? 255 : gr;
                                    if (b > 255) {
                                        b = 255;
                                    }
                                    dst[dstPos] = b | (clampedRed << 16 | outAlpha << 24 | clampedGreen << 8);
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

    private void getFrameRect(int[] rect, int frame, int x, int y, int flags, boolean unused, boolean forceCompute) {
        if (Config.USE_PRECOMPUTED_RECTS && !forceCompute) {
            int fx = getFrameX(frame);
            int fy = getFrameY(frame);
            int fw = getFrameWidth(frame);
            int fh = getFrameHeight(frame);
            if ((flags & 1) != 0) {
                fx = -fx - fw;
            }
            if ((flags & 2) != 0) {
                fy = -fy - fh;
            }
            int left;
            int width;
            if ((flags & 4) != 0) {
                left = -fy - fh;
                width = fh;
                fh = fw;
                fy = fx;
            } else {
                left = fx;
                width = fw;
            }
            rectLeft = left + x;
            rectTop = fy + y;
            rectRight = width + rectLeft;
            rectBottom = rectTop + fh;
        } else {
            rectLeft = Integer.MAX_VALUE;
            rectTop = Integer.MAX_VALUE;
            rectRight = Integer.MIN_VALUE;
            rectBottom = Integer.MIN_VALUE;
            computeRectMode = 1;
            paintFrame((Graphics) null, frame, x, y, flags);
            computeRectMode = 0;
        }
        rect[0] = rectLeft;
        rect[1] = rectTop;
        rect[2] = rectRight;
        rect[3] = rectBottom;
    }

    static void copyRegion(int[] src, int srcWidth, int srcHeight, int[] dst, int dstOffset, int dstScan, int x, int y,
            int w, int h) {
        int left;
        if (x > 0) {
            left = x;
        } else {
            left = 0;
        }
        int right;
        if (x + w < srcWidth) {
            right = x + w;
        } else {
            right = srcWidth;
        }
        int top;
        if (y > 0) {
            top = y;
        } else {
            top = 0;
        }
        int bottom;
        if (y + h < srcHeight) {
            bottom = y + h;
        } else {
            bottom = srcHeight;
        }
        if (left <= right && top <= bottom) {
            int spanX = right - left;
            int dstPos = dstOffset + (w - (right - left) + (h - (bottom - top)) * dstScan - 1);
            int rows = bottom - top;
            int srcPos = x + w - (right - left) + (y + h - (bottom - top)) * srcWidth - 1;
            while (--rows >= 0) {
                int cols = spanX;
                while (--cols >= 0) {
                    dstPos++;
                    srcPos++;
                    dst[dstPos] = src[srcPos];
                }
                dstPos = dstScan - spanX + dstPos;
                srcPos += srcWidth - spanX;
            }
        }
    }

    // unpacks module pixels into pixelBuffer (or palette indexes into indexBuffer) according to dataFormat
    private boolean decodeImage(int paletteSet, byte[] data, int offset, int width, int height) {
        int outPos = 0;
        int pixelCount = width * height;
        if (Config.USE_PIXEL_BUFFER) {
            if (SpriteSheet.pixelBuffer == null) {
                SpriteSheet.pixelBuffer = new int[Config.PIXEL_BUFFER_SIZE];
            }
        } else if (SpriteSheet.indexBuffer == null) {
            SpriteSheet.indexBuffer = new byte[Config.PIXEL_BUFFER_SIZE];
        }
        int[] palette = null;
        if (Config.USE_PIXEL_BUFFER) {
            int[] colors = (int[]) getPalette(paletteSet, currentPalette);
            if (colors == null) {
                return false;
            }
            palette = colors;
        }
        int color = 0;
        if (Config.USE_ENCODE_RLE_MASK && dataFormat == 25840) {
            int src = offset;
            byte index = 0;
            int out = 0;
            while (out < pixelCount) {
                int value = data[src++] & 0xff;
                if (Config.USE_PIXEL_BUFFER) {
                    color = palette[rleMasks[paletteSet] & value];
                } else {
                    index = (byte) (rleMasks[paletteSet] & value);
                }
                int remaining = value >> rleShifts[paletteSet];
                while (remaining-- >= 0) {
                    if (Config.USE_PIXEL_BUFFER) {
                        SpriteSheet.pixelBuffer[out] = color;
                        out++;
                        continue;
                    }
                    SpriteSheet.indexBuffer[out] = index;
                    out++;
                }
            }
        } else if (Config.USE_ENCODE_RLE && dataFormat == 10225) {
            int src = offset;
            byte index = 0;
            int out = 0;
            while (out < pixelCount) {
                int value = data[src++] & 0xff;
                if (value > 127) {
                    int colorIndex = data[src++] & 0xff;
                    if (Config.USE_PIXEL_BUFFER) {
                        color = palette[colorIndex];
                    } else {
                        index = (byte) colorIndex;
                    }
                    value -= 128;
                    int remaining = value;
                    while (remaining-- > 0) {
                        if (Config.USE_PIXEL_BUFFER) {
                            SpriteSheet.pixelBuffer[out] = color;
                            out++;
                            continue;
                        }
                        SpriteSheet.indexBuffer[out] = index;
                        out++;
                    }
                    continue;
                }
                if (Config.USE_PIXEL_BUFFER) {
                    SpriteSheet.pixelBuffer[out] = palette[value];
                    out++;
                    continue;
                }
                SpriteSheet.indexBuffer[out] = (byte) value;
                out++;
            }
        } else if (Config.USE_ENCODE_RLE_RUNS && dataFormat == 22258) {
            int src = offset - 1;
            pixelCount--;
            int out = 0 - 1;
            byte index = 0;
            while (out < pixelCount) {
                src++;
                int value = data[src];
                if (value < 0) {
                    // literal run
                    value += 128;
                    int count = value;
                    do {
                        if (Config.USE_PIXEL_BUFFER) {
                            out++;
                            src++;
                            SpriteSheet.pixelBuffer[out] = palette[data[src] & 0xff];
                        } else {
                            out++;
                            src++;
                            SpriteSheet.indexBuffer[out] = (byte) data[src];
                        }
                    } while (--count > 0);
                    continue;
                }
                int runColor;
                byte runIndex;
                if (Config.USE_PIXEL_BUFFER) {
                    src++;
                    runColor = palette[data[src] & 0xff];
                    runIndex = index;
                } else {
                    src++;
                    runIndex = (byte) data[src];
                    runColor = color;
                }
                int count = value;
                do {
                    if (Config.USE_PIXEL_BUFFER) {
                        out++;
                        SpriteSheet.pixelBuffer[out] = runColor;
                    } else {
                        out++;
                        SpriteSheet.indexBuffer[out] = runIndex;
                    }
                } while (--count > 0);
                index = runIndex;
                color = runColor;
            }
        } else if (Config.USE_ENCODE_4BIT && dataFormat == 5632) {
            int bytes = pixelCount + ((pixelCount & 1) == 0 ? 0 : 2) >> 1;
            int src = offset;
            while (--bytes >= 0) {
                byte packed = data[src++];
                if (Config.USE_PIXEL_BUFFER) {
                    SpriteSheet.pixelBuffer[outPos++] = palette[packed >> 4 & 0xf];
                    SpriteSheet.pixelBuffer[outPos++] = palette[packed & 0xf];
                    continue;
                }
                SpriteSheet.indexBuffer[outPos++] = (byte) (packed >> 4 & 0xf);
                SpriteSheet.indexBuffer[outPos++] = (byte) (packed & 0xf);
            }
        } else if (Config.USE_ENCODE_2BIT && dataFormat == 1024) {
            int bytes = pixelCount + ((pixelCount & 3) == 0 ? 0 : 4) >> 2;
            int src = offset;
            while (--bytes >= 0) {
                byte packed = data[src++];
                if (Config.USE_PIXEL_BUFFER) {
                    SpriteSheet.pixelBuffer[outPos++] = palette[packed >> 6 & 3];
                    SpriteSheet.pixelBuffer[outPos++] = palette[packed >> 4 & 3];
                    SpriteSheet.pixelBuffer[outPos++] = palette[packed >> 2 & 3];
                    SpriteSheet.pixelBuffer[outPos++] = palette[packed & 3];
                    continue;
                }
                SpriteSheet.indexBuffer[outPos++] = (byte) (packed >> 6 & 3);
                SpriteSheet.indexBuffer[outPos++] = (byte) (packed >> 4 & 3);
                SpriteSheet.indexBuffer[outPos++] = (byte) (packed >> 2 & 3);
                SpriteSheet.indexBuffer[outPos++] = (byte) (packed & 3);
            }
        } else if (Config.USE_ENCODE_1BIT && dataFormat == 512) {
            int bytes = pixelCount + ((pixelCount & 7) == 0 ? 0 : 8) >> 3;
            int src = offset;
            while (--bytes >= 0) {
                byte packed = data[src++];
                if (Config.USE_PIXEL_BUFFER) {
                    SpriteSheet.pixelBuffer[outPos++] = palette[packed >> 7 & 1];
                    SpriteSheet.pixelBuffer[outPos++] = palette[packed >> 6 & 1];
                    SpriteSheet.pixelBuffer[outPos++] = palette[packed >> 5 & 1];
                    SpriteSheet.pixelBuffer[outPos++] = palette[packed >> 4 & 1];
                    SpriteSheet.pixelBuffer[outPos++] = palette[packed >> 3 & 1];
                    SpriteSheet.pixelBuffer[outPos++] = palette[packed >> 2 & 1];
                    SpriteSheet.pixelBuffer[outPos++] = palette[packed >> 1 & 1];
                    SpriteSheet.pixelBuffer[outPos++] = palette[packed & 1];
                    continue;
                }
                SpriteSheet.indexBuffer[outPos++] = (byte) (packed >> 7 & 1);
                SpriteSheet.indexBuffer[outPos++] = (byte) (packed >> 6 & 1);
                SpriteSheet.indexBuffer[outPos++] = (byte) (packed >> 5 & 1);
                SpriteSheet.indexBuffer[outPos++] = (byte) (packed >> 4 & 1);
                SpriteSheet.indexBuffer[outPos++] = (byte) (packed >> 3 & 1);
                SpriteSheet.indexBuffer[outPos++] = (byte) (packed >> 2 & 1);
                SpriteSheet.indexBuffer[outPos++] = (byte) (packed >> 1 & 1);
                SpriteSheet.indexBuffer[outPos++] = (byte) (packed & 1);
            }
        } else if (Config.USE_ENCODE_8BIT && dataFormat == 22018) {
            int src = offset;
            while (--pixelCount >= 0) {
                if (Config.USE_PIXEL_BUFFER) {
                    SpriteSheet.pixelBuffer[outPos] = palette[data[src] & 0xff];
                    outPos++;
                    src++;
                    continue;
                }
                SpriteSheet.indexBuffer[outPos] = (byte) data[src];
                outPos++;
                src++;
            }
        } else if (Config.USE_ENCODE_ALPHA_8BIT && dataFormat == -23198) {
            int src = offset;
            while (--pixelCount >= 0) {
                if (Config.USE_PIXEL_BUFFER) {
                    SpriteSheet.pixelBuffer[outPos] = (data[src] & 0xff) << 24 | palette[data[src + 1] & 0xff] & 0xffffff;
                    outPos++;
                    src += 2;
                    continue;
                }
                SpriteSheet.indexBuffer[outPos] = (byte) data[src];
                outPos++;
                src++;
            }
        } else if (Config.USE_ENCODE_RLE_ALPHA && dataFormat == -24281) {
            int src = offset;
            byte index = 0;
            int out = 0;
            while (out < pixelCount) {
                int value = data[src++] & 0xff;
                if (value > 127) {
                    int colorIndex = data[src++] & 0xff;
                    if (Config.USE_PIXEL_BUFFER) {
                        color = palette[colorIndex];
                    } else {
                        index = (byte) colorIndex;
                    }
                    value -= 128;
                    int remaining = value;
                    while (remaining-- > 0) {
                        if (Config.USE_PIXEL_BUFFER) {
                            SpriteSheet.pixelBuffer[out] = color;
                            out++;
                            continue;
                        }
                        SpriteSheet.indexBuffer[out] = index;
                        out++;
                    }
                    continue;
                }
                if (Config.USE_PIXEL_BUFFER) {
                    SpriteSheet.pixelBuffer[out] = palette[value];
                    out++;
                    continue;
                }
                SpriteSheet.indexBuffer[out] = (byte) value;
                out++;
            }
            // alpha channel: 254 marks a run, other values are single alphas
            int alphaOut = 0;
            int alphaSrc = src;
            while (alphaOut < pixelCount) {
                int value = data[alphaSrc++] & 0xff;
                if (value == 254) {
                    int run = data[alphaSrc++] & 0xff;
                    int alpha = data[alphaSrc++] & 0xff;
                    while (run-- > 0) {
                        if (Config.USE_PIXEL_BUFFER) {
                            SpriteSheet.pixelBuffer[alphaOut] = alpha << 24 | SpriteSheet.pixelBuffer[alphaOut] & 0xffffff;
                            alphaOut++;
                        }
                    }
                    continue;
                }
                if (Config.USE_PIXEL_BUFFER) {
                    SpriteSheet.pixelBuffer[alphaOut] = value << 24 | SpriteSheet.pixelBuffer[alphaOut] & 0xffffff;
                    alphaOut++;
                }
            }
        } else if (Config.USE_ENCODE_RLE_RUNS_ALPHA && dataFormat == -23978) {
            int src = offset;
            byte index = 0;
            int out = 0;
            while (out < pixelCount) {
                int value = data[src++] & 0xff;
                if (value > 127) {
                    value -= 128;
                    int remaining = value;
                    while (remaining-- > 0) {
                        if (Config.USE_PIXEL_BUFFER) {
                            SpriteSheet.pixelBuffer[out] = palette[data[src] & 0xff];
                            out++;
                            src++;
                            continue;
                        }
                        SpriteSheet.indexBuffer[out] = (byte) data[src];
                        out++;
                        src++;
                    }
                    continue;
                }
                int runColor;
                byte runIndex;
                if (Config.USE_PIXEL_BUFFER) {
                    runColor = palette[data[src] & 0xff];
                    runIndex = index;
                } else {
                    runIndex = (byte) data[src];
                    runColor = color;
                }
                src++;
                int remaining = value;
                while (remaining-- > 0) {
                    if (Config.USE_PIXEL_BUFFER) {
                        SpriteSheet.pixelBuffer[out] = runColor;
                        out++;
                        continue;
                    }
                    SpriteSheet.indexBuffer[out] = runIndex;
                    out++;
                }
                index = runIndex;
                color = runColor;
            }
            int alphaOut = 0;
            int alphaSrc = src;
            while (alphaOut < pixelCount) {
                int value = data[alphaSrc++] & 0xff;
                if (value == 254) {
                    int run = data[alphaSrc++] & 0xff;
                    int alpha = data[alphaSrc++] & 0xff;
                    while (run-- > 0) {
                        if (Config.USE_PIXEL_BUFFER) {
                            SpriteSheet.pixelBuffer[alphaOut] = alpha << 24 | SpriteSheet.pixelBuffer[alphaOut] & 0xffffff;
                            alphaOut++;
                        }
                    }
                    continue;
                }
                if (Config.USE_PIXEL_BUFFER) {
                    SpriteSheet.pixelBuffer[alphaOut] = value << 24 | SpriteSheet.pixelBuffer[alphaOut] & 0xffffff;
                    alphaOut++;
                }
            }
        }
        return true;
    }

    private static boolean isVisible(Graphics g, int x, int y, int w, int h) {
        int left = GLLib.getClipX(g);
        int top = GLLib.getClipY(g);
        int width = GLLib.getClipWidth(g);
        int height = GLLib.getClipHeight(g);
        if (Config.USE_SCALING && GLLib.isRenderFlagSet(13)) {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            w = scaleX * w / 100;
            h = scaleY * h / 100;
        } else if (Config.USE_SCALING && GLLib.isRenderFlagSet(15)) {
            return true;
        }
        return w + x >= left && h + y >= top && x < left + width && y < top + height;
    }

    static int[] getTempBuffer(int[] current) {
        int[] buffer;
        if (current != null && current == pixelBuffer) {
            if (current != null && current == pixelBuffer2) {
                buffer = null;
            } else {
                if (pixelBuffer2 == null) {
                    if (Config.SECOND_BUFFER_SIZE > 0) {
                        pixelBuffer2 = new int[Config.SECOND_BUFFER_SIZE];
                    } else {
                        pixelBuffer2 = new int[Config.PIXEL_BUFFER_SIZE];
                    }
                }
                buffer = pixelBuffer2;
            }
        } else {
            if (pixelBuffer == null) {
                pixelBuffer = new int[Config.PIXEL_BUFFER_SIZE];
            }
            buffer = pixelBuffer;
        }
        return buffer;
    }

    private int getCharSpacing() {
        return Config.USE_SCALING && textScale >= 0 ? charSpacing * textScale >> 8 : charSpacing;
    }

    private static final int getLineWidth(short[] wrap, int line) {
        return wrap[getLineStride() * line + 2];
    }

    static void setSkipChar(char c) {
        skipChar = '|';
    }

    private void paintFrameModule(Graphics g, int frame, int index, int x, int y, int flags, int hx, int hy) {
        int fm = frameModuleOffsets[frame] + index;
        int fmFlags = frameModuleFlags[fm] & 0xff;
        int module = frameModuleIds[fm] & 0xff;
        if (Config.USE_EXTENDED_MODULE_IDS) {
            module |= (fmFlags & 0xc0) << 2;
        }
        if (Config.USE_MODULE_PALETTES && (!Config.USE_SPRITE_FLAGS || (spriteFlags & 0x4000) != 0) && (drawFlags & 0x10) == 0) {
            currentPalette = frameModulePalettes[fm] & 0xff;
        }
        short offsetY = 0;
        short offsetX;
        int mapped;
        if (Config.USE_MODULE_MAPPINGS && (!Config.USE_FRAME_MODULES || (fmFlags & 0x10) == 0) && currentMapping >= 0) {
            if ((mappingFlags & 0x40000) != 0) {
                if ((mappingFlags & 0x80000) != 0) {
                    offsetX = mappingOffsetsShort[currentMapping][module << 1];
                    offsetY = mappingOffsetsShort[currentMapping][(module << 1) + 1];
                } else {
                    offsetX = mappingOffsetsByte[currentMapping][module << 1];
                    offsetY = mappingOffsetsByte[currentMapping][(module << 1) + 1];
                }
            } else {
                offsetX = 0;
                offsetY = 0;
            }
            mapped = moduleMappings[currentMapping][module];
        } else {
            offsetX = 0;
            mapped = module;
        }
        int moduleH;
        int moduleW;
        if (Config.USE_FRAME_MODULES && (fmFlags & 0x10) != 0) {
            moduleH = 0;
            moduleW = 0;
        } else {
            moduleW = getModuleWidth(mapped);
            moduleH = getModuleHeight(mapped);
        }
        int posY;
        int posX;
        if (Config.USE_FLIP_TABLES) {
            posX = getFModuleX(fm) + offsetX;
            posY = getFModuleY(fm) + offsetY;
            int spanY;
            int spanX;
            if ((fmFlags & 4) != 0) {
                spanY = moduleW;
                spanX = moduleH;
            } else {
                spanY = moduleH;
                spanX = moduleW;
            }
            if ((flags & 1) != 0) {
                fmFlags = fmFlags & ~7 | flipXMap[fmFlags & 7];
                posX = -posX - spanX;
            }
            if ((flags & 2) != 0) {
                fmFlags = fmFlags & ~7 | flipYMap[fmFlags & 7];
                posY = -posY - spanY;
            }
            if ((flags & 4) != 0) {
                fmFlags = fmFlags & ~7 | rotateMap[fmFlags & 7];
                int rotated = -posY - spanY;
                posY = posX;
                posX = rotated;
            }
        } else {
            fmFlags ^= flags;
            int spanY;
            int spanX;
            if ((fmFlags & 4) != 0) {
                spanY = moduleW;
                spanX = moduleH;
            } else {
                spanY = moduleH;
                spanX = moduleW;
            }
            if (Config.USE_ROTATION && (flags & 4) != 0) {
                if (Config.USE_FLIP_OFFSETS) {
                    if ((flags & 1) != 0) {
                        posY = offsetY - (spanY + getFModuleX(fm));
                    } else {
                        posY = offsetY + getFModuleX(fm);
                    }
                    if ((flags & 2) != 0) {
                        posX = getFModuleY(fm) + spanX + offsetX;
                    } else {
                        posX = offsetX - (getFModuleY(fm) + spanX);
                    }
                } else {
                    posY = offsetY + getFModuleX(fm);
                    posX = offsetX - (getFModuleY(fm) + spanX);
                }
            } else if (Config.USE_FLIP_OFFSETS) {
                if ((flags & 1) != 0) {
                    posX = offsetX - (spanX + getFModuleX(fm));
                } else {
                    posX = getFModuleX(fm) + offsetX;
                }
                if ((flags & 2) != 0) {
                    posY = offsetY - (getFModuleY(fm) + spanY);
                } else {
                    posY = getFModuleY(fm) + offsetY;
                }
            } else {
                posX = getFModuleX(fm) + offsetX;
                posY = getFModuleY(fm) + offsetY;
            }
        }
        if (Config.USE_SCALING && GLLib.isRenderFlagSet(13) && (!Config.USE_RECT_COMPUTE || computeRectMode != 1)) {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            posX = posX * scaleX / 100;
            posY = posY * scaleY / 100;
        }
        int drawX = x + posX;
        int drawY = y + posY;
        if (Config.USE_MARKER_TRACKING && (drawFlags & 0x20) != 0 && markerPending) {
            markerPending = false;
            activeMarkerId = pendingMarkerId;
            markerX = drawX;
            markerY = drawY;
            lastMarkerVisible = markerVisible;
        }
        if (Config.USE_FRAME_MODULES && (fmFlags & 0x10) != 0) {
            paintFrame(g, mapped, drawX, drawY, fmFlags & 0xf, hx, hy);
        } else {
            paintModule(g, module, drawX, drawY, fmFlags & 0xf, moduleW, moduleH);
        }
    }

    static void drawRect(int[] dst, int dstWidth, int dstHeight, int blendMode, int x, int y, int w, int h, int color) {
        drawLine(dst, dstWidth, dstHeight, blendMode, x, y, x + w, y, color);
        drawLine(dst, dstWidth, dstHeight, blendMode, x, y, x, y + h, color);
        drawLine(dst, dstWidth, dstHeight, blendMode, x + w, y, x + w, y + h, color);
        drawLine(dst, dstWidth, dstHeight, blendMode, x, y + h, x + w, y + h, color);
    }

    private int[] buildFrameRGB(int frame, int palette, int[] buffer, int mode, int flags) {
        int fw = getFrameWidth(frame);
        int fh = getFrameHeight(frame);
        int fx = getFrameX(frame);
        int fy = getFrameY(frame);
        if ((flags & 1) != 0) {
            fx = -fx - fw;
        }
        if ((flags & 2) != 0) {
            fy = -fy - fh;
        }
        int left;
        if ((flags & 4) != 0) {
            left = -fy - fh;
        } else {
            left = fx;
            fx = fy;
        }
        int originX = -left;
        int originY = -fx;
        if (Config.USE_SCALING && GLLib.isRenderFlagSet(13)) {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            fw = fw * scaleX / 100;
            fh = fh * scaleY / 100;
            originX = originX * scaleX / 100;
            originY = originY * scaleY / 100;
        }
        int pixels = fw * fh;
        int[] rgb;
        if (fw != 0 && fh != 0) {
            if (buffer != null && buffer.length >= pixels) {
                rgb = buffer;
            } else {
                rgb = new int[pixels];
            }
            int oldPalette = this.currentPalette;
            this.currentPalette = palette;
            if (Config.USE_SOFTWARE_FRAME_RENDER) {
                setTarget(rgb, fw, fh, mode);
                paintFrame(GLLib.graphics, frame, originX, originY, flags);
                setTarget(null, 0, 0, 2);
            } else {
                int imageWidth;
                int imageHeight;
                if ((flags & 4) != 0) {
                    imageWidth = fh;
                    imageHeight = fw;
                } else {
                    imageWidth = fw;
                    imageHeight = fh;
                }
                Image image = GLLib.createImage(imageWidth, imageHeight);
                Graphics g = GLLib.getGraphics(image);
                // magenta marks transparent pixels
                g.setColor(-65281);
                g.fillRect(0, 0, imageWidth, imageHeight);
                if ((flags & 4) != 0) {
                    setTargetSize(imageHeight, imageWidth);
                }
                paintFrame(g, frame, originX, originY, flags);
                if ((flags & 4) != 0) {
                    setTargetSize(GLLib.getScreenWidth(), GLLib.getScreenHeight());
                }
                GLLib.getImageRGB(image, rgb, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                int key = GLLib.getDisplayColor(16711935);
                while (pixels > 0) {
                    pixels--;
                    if ((rgb[pixels] & 0xffffff) == key) {
                        rgb[pixels] = 16711935;
                    }
                }
            }
            this.currentPalette = oldPalette;
        } else {
            rgb = buffer;
        }
        return rgb;
    }

    static final int[] getBufferFor(int[] src, int width, int height) {
        return getTempBuffer(src);
    }

    static final int[] transformPixels(int[] src, int width, int height, int flags) {
        int cursor = 0;
        int[] result = null;
        if ((flags & 7) == 0) {
            result = src;
        } else {
            if (0 == 0) {
                result = getTempBuffer(src);
            }
            switch (flags & 7) {
                case 1:
                    {
                        int from = (height - 1) * width;
                        int to = width * height;
                        while (--height >= 0) {
                            int cols = width;
                            while (--cols >= 0) {
                                to--;
                                result[to] = src[from];
                                from++;
                            }
                            from -= width << 1;
                        }
                        break;
                    }
                case 2:
                    {
                        int to = (height - 1) * width;
                        while (--height >= 0) {
                            System.arraycopy(src, cursor, result, to, width);
                            to -= width;
                            cursor += width;
                        }
                        break;
                    }
                case 3:
                    {
                        int from = width * height - 1;
                        while (from >= 0) {
                            result[cursor] = src[from];
                            from--;
                            cursor++;
                        }
                        break;
                    }
                case 4:
                    {
                        int to = width * height;
                        int row = height;
                        while (--row >= 0) {
                            int cols = width;
                            int from = row;
                            while (--cols >= 0) {
                                to--;
                                result[to] = src[from];
                                from += height;
                            }
                        }
                        break;
                    }
                case 5:
                    {
                        int to = width * height;
                        int row = height;
                        while (--row >= 0) {
                            int cols = width;
                            int from = height - 1 - row;
                            while (--cols >= 0) {
                                to--;
                                result[to] = src[from];
                                from += height;
                            }
                        }
                        break;
                    }
                case 6:
                    {
                        int to = width * height;
                        int from = to - 1;
                        int row = height;
                        while (--row >= 0) {
                            int next = from - 1;
                            int cols = width;
                            while (--cols >= 0) {
                                to--;
                                result[to] = src[from];
                                from -= height;
                            }
                            from = next;
                        }
                        break;
                    }
                case 7:
                    {
                        int to = width * height;
                        int from = to - height;
                        int row = height;
                        while (--row >= 0) {
                            int next = from + 1;
                            int cols = width;
                            while (--cols >= 0) {
                                to--;
                                result[to] = src[from];
                                from -= height;
                            }
                            from = next;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        return result;
    }

    private static final int getLineStyle(short[] wrap, int line) {
        return wrap[getLineStride() * line + 3];
    }

    private static void setTarget(int[] buffer, int width, int height, int mode) {
        if (Config.USE_SOFTWARE_TARGET) {
            if (buffer == null) {
                width = GLLib.getScreenWidth();
                height = GLLib.getScreenHeight();
            }
            SpriteSheet.targetBuffer = buffer;
            SpriteSheet.targetWidth = width;
            SpriteSheet.targetHeight = height;
            SpriteSheet.targetMode = mode;
            bufferWidth = width;
            bufferHeight = height;
            GLLib.setClip(0, 0, width, height);
        }
    }

    private void createModuleImage(int[] rgb, int width, int height, int palette, int module) {
        int pixels = width * height;
        int index = 0;
        boolean alpha;
        while (true) {
            if (index >= pixels) {
                alpha = false;
                break;
            }
            if ((rgb[index] & ~0xffffff) != -16777216) {
                alpha = true;
                break;
            }
            index++;
        }
        moduleImages[palette][module] = GLLib.createRGBImage(rgb, width, height, alpha);
    }

    // Bresenham line; after the axis swap y1 holds the major start and y2 the minor end,
    // dstHeight the major limit and dstWidth the minor stride
    static void drawLine(int[] dst, int dstWidth, int dstHeight, int blendMode, int x1, int y1, int x2, int y2, int color) {
        int alpha = color >>> 24;
        if (alpha != 0) {
            int minorLow;
            if (SpriteSheet.clipX > 0) {
                minorLow = SpriteSheet.clipX;
            } else {
                minorLow = 0;
            }
            int right;
            if (SpriteSheet.clipX + clipWidth < dstWidth) {
                right = SpriteSheet.clipX + clipWidth;
            } else {
                right = dstWidth;
            }
            int top;
            if (SpriteSheet.clipY > 0) {
                top = SpriteSheet.clipY;
            } else {
                top = 0;
            }
            if (SpriteSheet.clipY + clipHeight < dstHeight) {
                dstHeight = SpriteSheet.clipY + clipHeight;
            }
            right--;
            dstHeight--;
            if ((x1 > x2 ? x1 : x2) >= minorLow && (x1 < x2 ? x1 : x2) <= right && (y1 > y2 ? y1 : y2) >= top
                    && (y1 < y2 ? y1 : y2) <= dstHeight) {
                int dx = x2 - x1;
                int dy = y2 - y1;
                int minorHigh;
                int majorEnd;
                int majorLow;
                int steep;
                int minor;
                if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
                    minorHigh = right;
                    minor = x1;
                    majorEnd = y2;
                    y2 = x2;
                    majorLow = top;
                    steep = 1;
                } else {
                    minorHigh = dstHeight;
                    steep = 0;
                    minor = y1;
                    dstHeight = right;
                    majorLow = minorLow;
                    majorEnd = x2;
                    minorLow = top;
                    y1 = x1;
                }
                if (y1 > majorEnd) {
                    int swap = minor;
                    minor = y2;
                    y2 = swap;
                    int swapMajor = y1;
                    y1 = majorEnd;
                    majorEnd = swapMajor;
                }
                int span = majorEnd - y1;
                int minorSpan;
                if (y2 - minor < 0) {
                    minorSpan = -(y2 - minor);
                } else {
                    minorSpan = y2 - minor;
                }
                int error = span / 2;
                int minorStep;
                if (minor < y2) {
                    minorStep = 1;
                } else {
                    minorStep = -1;
                }
                if (y1 < majorLow) {
                    for (; y1 < majorLow; y1++) {
                        error -= minorSpan;
                        if (error < 0) {
                            minor += minorStep;
                            error += span;
                        }
                    }
                    y1 = majorLow;
                }
                while (minor < minorLow || minor > minorHigh) {
                    y1++;
                    error -= minorSpan;
                    if (error < 0) {
                        minor += minorStep;
                        error += span;
                    }
                }
                int count = (majorEnd < dstHeight ? majorEnd : dstHeight) - (y1 - 1);
                int majorStep;
                int pos;
                if (steep != 0) {
                    pos = y1 * dstWidth + minor;
                    majorStep = dstWidth;
                    dstWidth = minorStep;
                } else {
                    pos = minor * dstWidth + y1;
                    majorStep = 1;
                    if (minorStep <= 0) {
                        dstWidth = -dstWidth;
                    }
                }
                if (alpha == 255) {
                    while (--count >= 0) {
                        dst[pos] = color;
                        pos += majorStep;
                        error -= minorSpan;
                        if (error < 0) {
                            minor += minorStep;
                            pos += dstWidth;
                            error += span;
                            if (minor >= minorLow && minor <= minorHigh) {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                if (blendMode == 0) {
                    while (--count >= 0) {
                        int redBlue = dst[pos] & 0xff00ff;
                        int green = dst[pos] & 0xff00;
                        dst[pos] = 0xff000000 | redBlue + (((0xff00ff & color) - redBlue) * alpha >> 8) & 0xff00ff
                                | green + (((0xff00 & color) - green) * alpha >> 8) & 0xff00;
                        pos += majorStep;
                        error -= minorSpan;
                        if (error < 0) {
                            minor += minorStep;
                            pos += dstWidth;
                            error += span;
                            if (minor >= minorLow && minor <= minorHigh) {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                while (--count >= 0) {
                    int dstAlpha = dst[pos] >>> 24;
                    if (dstAlpha == 0) {
                        dst[pos] = color;
                    } else if (dstAlpha == 255) {
                        int redBlue = dst[pos] & 0xff00ff;
                        int green = dst[pos] & 0xff00;
                        dst[pos] = 0xff000000 | redBlue + (((0xff00ff & color) - redBlue) * alpha >> 8) & 0xff00ff
                                | green + (((0xff00 & color) - green) * alpha >> 8) & 0xff00;
                    } else {
                        int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                        if (outAlpha == 0) {
                            dst[pos] = 0;
                        } else {
                            int dstWeight = dstAlpha * (255 - alpha);
                            int r = (((dst[pos] >> 16 & 0xff) * dstWeight >> 8) + (color >> 16 & 0xff) * alpha) / outAlpha;
                            int gr = (((dst[pos] >> 8 & 0xff) * dstWeight >> 8) + (color >> 8 & 0xff) * alpha) / outAlpha;
                            int b = ((dstWeight * (dst[pos] & 0xff) >> 8) + (color & 0xff) * alpha) / outAlpha;
                            if (r > 255) {
                                r = 255;
                            }
                            if (gr > 255) {
                                gr = 255;
                            }
                            if (b > 255) {
                                b = 255;
                            }
                            dst[pos] = b | (outAlpha << 24 | r << 16 | gr << 8);
                        }
                    }
                    pos += majorStep;
                    error -= minorSpan;
                    if (error < 0) {
                        minor += minorStep;
                        pos += dstWidth;
                        error += span;
                        if (minor >= minorLow && minor <= minorHigh) {
                            continue;
                        }
                        return;
                    }
                }
                return;
            }
        }
    }

    private static int getMarkerId(int module) {
        return Config.USE_MODULE_TYPES ? module : -1;
    }

    private int getModulePaletteSet(int module) {
        return modulePaletteSets == null ? 0 : (int) modulePaletteSets[module];
    }

    private boolean hasModuleData(int module) {
        return moduleDataOffsets == null ? false : moduleImageData != null;
    }

    private void ensureImageCache(int palette) {
        if (moduleImages == null) {
            moduleImages = new Image[paletteCount][];
        }
        if (moduleImages[palette] == null) {
            moduleImages[palette] = new Image[moduleCount];
        }
    }

    private void ensureModuleTypes(int count) {
        if (moduleTypes == null) {
            moduleTypes = new byte[count];
            for (int i = 0; i < count; i++) {
                moduleTypes[i] = 0;
            }
        }
        if (moduleColors == null) {
            moduleColors = new int[count];
        }
    }

    private int getFrameModuleFlags(int frame, int index) {
        return frameModuleFlags[frameModuleOffsets[frame] + index] & 0xff;
    }

    private int getFrameModuleX(int frame, int index) {
        return getFModuleX(frameModuleOffsets[frame] + index);
    }

    private int getFrameModuleCount(int frame) {
        return Config.USE_SHORT_FRAME_MODULE_COUNT && (spriteFlags & 0x800) != 0 ? (int) frameModuleCountsShort[frame]
                : frameModuleCounts[frame] & 0xff;
    }

    private int getFrameModuleY(int frame, int index) {
        return getFModuleY(frameModuleOffsets[frame] + index);
    }

    private int getModuleType(int module) {
        return Config.USE_MODULE_TYPES && moduleTypes != null ? (int) moduleTypes[module] : 0;
    }

    // number of shorts stored per line in the wrap buffer
    private static final int getLineStride() {
        return Config.USE_TEXT_STYLES ? 2 + 1 : 2;
    }

    private int getModuleWidth(int module) {
        return Config.USE_SHORT_MODULE_SIZES ? moduleWidths[module] & 0xffff : moduleWidthsByte[module] & 0xff;
    }

    private Object getPalette(int set, int palette) {
        return palette >= 0 && palette < paletteCount && palettes != null && palette < palettes[set].length
                ? palettes[set][palette] : null;
    }

    private int getModuleHeight(int module) {
        return Config.USE_SHORT_MODULE_SIZES ? moduleHeights[module] & 0xffff : moduleHeightsByte[module] & 0xff;
    }

    private int countMarkers(int frame, int markerId) {
        int index = 0;
        int count;
        if (Config.USE_MODULE_TYPES) {
            int modules = getFrameModuleCount(frame);
            count = 0;
            for (; index < modules; index++) {
                int module = getFrameModuleId(frame, index);
                if ((getFrameModuleFlags(frame, index) & 0x10) == 0 && getModuleType(module) == 5
                        && (markerId == -1 || markerId == getMarkerId(module))) {
                    count++;
                }
            }
        } else {
            count = 0;
        }
        return count;
    }

    static final void setTargetSize(int width, int height) {
        SpriteSheet.targetWidth = width;
        SpriteSheet.targetHeight = height;
    }

    static final void setTextRange(int start, int end) {
        SpriteSheet.textStart = start;
        SpriteSheet.textEnd = end;
    }

    private int getFModuleX(int fm) {
        return Config.USE_SHORT_FMODULE_OFFSETS && (spriteFlags & 0x400) != 0 ? (int) frameModuleXShort[fm]
                : (int) frameModuleX[fm];
    }

    private int getFModuleY(int fm) {
        return Config.USE_SHORT_FMODULE_OFFSETS && (spriteFlags & 0x400) != 0 ? (int) frameModuleYShort[fm]
                : (int) frameModuleY[fm];
    }

    private int getModuleDataOffset(int module) {
        return moduleDataOffsets != null ? moduleDataOffsets[module] : -1;
    }

    final void updateStringSize(String s) {
        measureText(s, null);
    }

    final int[] getFrameRGB(int frame) {
        return buildFrameRGB(frame, currentPalette, null, 2, 0);
    }

    final void setLineSpacing(int spacing) {
        this.lineSpacing = spacing;
    }

    final int getLinesHeight(int lines) {
        return getFontHeight() * lines + (lines - 1) * getLineSpacing();
    }

    final void setTextOption(boolean enabled) {}

    final void setCurrentPalette(int palette) {
        if (palette < paletteCount && palette >= 0) {
            this.currentPalette = palette;
        }
    }

    final void applyAlphaMaskFromLast(int palette) {
        applyAlphaMask(palette, paletteCount - 1);
    }

    final void freeSpriteData() {
        if (Config.USE_MODULE_IMAGE_POS) {
            moduleImageY = null;
            moduleImageX = null;
        } else {
            moduleImageXBytes = null;
            moduleImageYBytes = null;
        }
        if (Config.USE_SHORT_MODULE_SIZES) {
            moduleWidths = null;
            moduleHeights = null;
        } else {
            moduleWidthsByte = null;
            moduleHeightsByte = null;
        }
        frameModuleIds = null;
        if (Config.USE_SHORT_FRAME_MODULE_COUNT) {
            frameModuleCountsShort = null;
        }
        frameModuleCounts = null;
        if (Config.USE_SHORT_AFRAME_IDS) {
            aframeFrameIdsShort = null;
        }
        aframeFrameIds = null;
        animFrameCounts = null;
        frameModuleOffsets = null;
        frameRects = null;
        frameRectsShort = null;
        frameExtraBytes = null;
        frameExtraShorts = null;
        frameCollisionRects = null;
        frameCollisionRectsShort = null;
        frameCollisionOffsets = null;
        animExtraBytes = null;
        animFrameOffsets = null;
        animExtraFlags = null;
        if (moduleMappings != null) {
            for (int i = 0; i < moduleMappings.length; i++) {
                moduleMappings[i] = null;
            }
            moduleMappings = null;
        }
        if (mappingOffsetsByte != null) {
            for (int i = 0; i < mappingOffsetsByte.length; i++) {
                mappingOffsetsByte[i] = null;
            }
            mappingOffsetsByte = null;
        }
        if (mappingOffsetsShort != null) {
            for (int i = 0; i < mappingOffsetsShort.length; i++) {
                mappingOffsetsShort[i] = null;
            }
            mappingOffsetsShort = null;
        }
        if (Config.USE_PIXEL_BUFFER && palettes != null) {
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
        cachedImageList = null;
        cacheKeys = null;
        cachePalettes = null;
        cacheFrames = null;
        cacheTimes = null;
        cacheSizes = null;
    }

    final void freeModuleData() {
        rawData = null;
        cachedRegions = null;
        palettes = null;
        moduleImageData = null;
        moduleDataOffsets = null;
        if (traceEnabled) {}
    }

    final int getFrameCount() {
        return Config.USE_SHORT_FRAME_MODULE_COUNT && (spriteFlags & 0x800) != 0
                ? frameModuleCountsShort == null ? 0 : frameModuleCountsShort.length
                : frameModuleCounts == null ? 0 : frameModuleCounts.length;
    }

    final short[][] getCharMap() {
        return charMap;
    }

    final int getLineSpacing() {
        return Config.USE_SCALING && textScale >= 0 ? lineSpacing * textScale >> 8 : lineSpacing;
    }

    final void buildCacheImages(int palette, int first, int last, int sourcePalette) {
        ensureImageCache(palette);
        if (moduleCount != 0) {
            if (last == -1) {
                last = moduleCount - 1;
            }
            if (Config.USE_IMAGE_CACHE && (!Config.USE_SPRITE_FLAGS || (spriteFlags & 0x1000008) != 0)) {
                if (sourcePalette >= 0) {
                    for (; first <= last; first++) {
                        moduleImages[palette][first] = moduleImages[sourcePalette][first];
                    }
                } else {
                    int oldPalette = this.currentPalette;
                    this.currentPalette = palette;
                    if (traceEnabled) {}
                    for (; first <= last; first++) {
                        if (!Config.USE_MODULE_TYPES || getModuleType(first) == 0) {
                            int width = getModuleWidth(first);
                            int height = getModuleHeight(first);
                            if (width > 0 && height > 0) {
                                int[] rgb = decodeModule(first);
                                if (rgb != null) {
                                    if (GLLib.effectsEnabled && GLLib.getEffectMode() != 0) {
                                        rgb = GLLib.applyEffect(null, rgb, 0, 0, width, height, 0, hasAlpha, hasHalfAlpha, false);
                                        width = GLLib.effectOutWidth;
                                        height = GLLib.effectOutHeight;
                                    }
                                    createModuleImage(rgb, width, height, palette, first);
                                }
                            }
                        }
                    }
                    if (traceEnabled) {}
                    this.currentPalette = oldPalette;
                }
            }
            if (traceEnabled) {}
        }
    }

    final void getAFrameCollisionRect(int anim, int aframe, int rectIndex, int[] rect, int flags) {
        if (Config.USE_COLLISION_RECTS && Config.USE_COLLISION_RECTS) {
            int af = animFrameOffsets[anim] + aframe;
            int frame;
            if (Config.USE_SHORT_AFRAME_IDS && (spriteFlags & 0x200000) != 0) {
                frame = aframeFrameIdsShort[af];
            } else {
                frame = aframeFrameIds[af] & 0xff;
            }
            if (Config.USE_EXTENDED_AFRAME_IDS && (!Config.USE_SHORT_AFRAME_IDS || (spriteFlags & 0x200000) == 0)) {
                frame |= (aframeFlags[af] & 0xc0) << 2;
            }
            int afFlags = aframeFlags[af] & 0xf ^ flags;
            if (Config.USE_COLLISION_RECTS && this.frameCollisionOffsets != null && rect != null) {
                short first = frameCollisionOffsets[frame];
                int count = frameCollisionOffsets[frame + 1] - first;
                if (count > 0 && rectIndex < count) {
                    int pos = first + rectIndex << 2;
                    if (Config.USE_SHORT_FMODULE_OFFSETS && (spriteFlags & 0x400) != 0) {
                        if (this.frameCollisionRectsShort != null) {
                            rect[0] = frameCollisionRectsShort[pos];
                            rect[1] = frameCollisionRectsShort[pos + 1];
                            rect[2] = frameCollisionRectsShort[pos + 2] & 0xffff;
                            rect[3] = frameCollisionRectsShort[pos + 3] & 0xffff;
                        }
                    } else if (this.frameCollisionRects != null) {
                        rect[0] = frameCollisionRects[pos];
                        rect[1] = frameCollisionRects[pos + 1];
                        rect[2] = frameCollisionRects[pos + 2] & 0xff;
                        rect[3] = frameCollisionRects[pos + 3] & 0xff;
                    }
                    if ((afFlags & 1) != 0) {
                        rect[0] = -rect[0] - rect[2];
                    }
                    if ((afFlags & 2) != 0) {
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
    }

    final void setModuleMapping(int mapping, byte[] data) {
        if (Config.USE_MODULE_MAPPINGS && (mappingFlags & 0x20000) == 0) {
            if (moduleMappings[mapping] == null) {
                moduleMappings[mapping] = new short[moduleCount];
                for (int module = 0; module < moduleCount; module++) {
                    moduleMappings[mapping][module] = (short) module;
                }
            }
            if (data != null) {
                for (int pos = 0; pos < data.length;) {
                    int from = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                    int to = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                    moduleMappings[mapping][from] = (short) to;
                }
            }
        }
    }

    final void paintAFrame(Graphics g, int anim, int aframe, int x, int y, int flags) {
        paintAFrame(g, anim, aframe, x, y, flags, 0, 0);
    }

    final void paintFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        drawFrame(g, frame, x, y, flags, hx, hy);
    }

    final void paintAFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        if (Config.USE_FLIP_TABLES) {
            int af = animFrameOffsets[anim] + aframe;
            int frameId;
            if (Config.USE_SHORT_AFRAME_IDS && (spriteFlags & 0x200000) != 0) {
                frameId = aframeFrameIdsShort[af];
            } else {
                frameId = aframeFrameIds[af] & 0xff;
            }
            int frame = Config.USE_EXTENDED_AFRAME_IDS && (!Config.USE_SHORT_AFRAME_IDS || (spriteFlags & 0x200000) == 0)
                    ? frameId | (aframeFlags[af] & 0xc0) << 2 : frameId;
            int offX = getAFrameX(af);
            int offY = getAFrameY(af);
            int afFlags = aframeFlags[af] & 0xf;
            if ((flags & 1) != 0) {
                afFlags = afFlags & ~7 | flipXMap[afFlags & 7];
                offX = -offX;
            }
            if ((flags & 2) != 0) {
                afFlags = afFlags & ~7 | flipYMap[afFlags & 7];
                offY = -offY;
            }
            int rotY;
            if ((flags & 4) != 0) {
                afFlags = afFlags & ~7 | rotateMap[afFlags & 7];
                rotY = offX;
                offX = -offY;
            } else {
                rotY = offY;
            }
            if (Config.USE_SCALING && GLLib.isRenderFlagSet(13)) {
                int scaleX = GLLib.getScaleX();
                int scaleY = GLLib.getScaleY();
                offX = offX * scaleX / 100;
                rotY = rotY * scaleY / 100;
            }
            paintFrame(g, frame, x + offX, y + rotY, afFlags, 0, 0);
        } else {
            int af = animFrameOffsets[anim] + aframe;
            int frameId;
            if (Config.USE_SHORT_AFRAME_IDS && (spriteFlags & 0x200000) != 0) {
                frameId = aframeFrameIdsShort[af];
            } else {
                frameId = aframeFrameIds[af] & 0xff;
            }
            int frame = Config.USE_EXTENDED_AFRAME_IDS && (!Config.USE_SHORT_AFRAME_IDS || (spriteFlags & 0x200000) == 0)
                    ? frameId | (aframeFlags[af] & 0xc0) << 2 : frameId;
            int offY;
            int offX;
            if (Config.USE_FLIP_OFFSETS) {
                if ((flags & 1) != 0) {
                    offX = getAFrameX(af) + 0;
                } else {
                    offX = 0 - getAFrameX(af);
                }
                if ((flags & 2) != 0) {
                    offY = getAFrameY(af) + 0;
                } else {
                    offY = 0 - getAFrameY(af);
                }
            } else {
                offX = 0 - getAFrameX(af);
                offY = 0 - getAFrameY(af);
            }
            paintFrame(g, frame, x - offX, y - offY, flags ^ aframeFlags[af] & 0xf, offX, offY);
        }
    }

    final void drawStringScaled(Graphics g, String s, int x, int y, int anchor, int scale) {
        if (Config.USE_SCALING) {
            GLLib.setRenderFlag(13);
            GLLib.setScalePercent(scale);
            textScale = scale * 255 / 100;
            drawString(g, s, x, y, 3, true);
            GLLib.clearRenderFlag(13);
            textScale = -1;
        }
    }

    final void drawString(Graphics g, String s, char[] chars, int x, int y, int anchor, boolean restorePalette,
            boolean unusedFlag) {
        if (s != null || chars != null) {
            int lineY;
            if (Config.USE_FONT_CHAR_MAP) {
                if (Config.USE_SCALING && textScale >= 0) {
                    lineY = (fontBaseline * textScale >> 8) + y;
                } else {
                    lineY = fontBaseline + y;
                }
            } else {
                lineY = y - getFModuleY(0);
            }
            int useString;
            if (s != null) {
                useString = 1;
            } else {
                useString = 0;
            }
            measureText(s, chars);
            if ((anchor & 0x2b) != 0) {
                if ((anchor & 8) != 0) {
                    x -= textWidth;
                } else if ((anchor & 1) != 0) {
                    x -= textWidth >> 1;
                }
                if ((anchor & 0x20) != 0) {
                    lineY -= textHeight;
                } else if ((anchor & 2) != 0) {
                    lineY -= textHeight >> 1;
                }
            }
            if (restorePalette) {
                savedPalette = currentPalette;
            }
            int pos = textStart >= 0 ? textStart : 0;
            int end;
            if (useString != 0) {
                if (SpriteSheet.textEnd >= 0) {
                    end = SpriteSheet.textEnd;
                } else {
                    end = s.length();
                }
            } else if (SpriteSheet.textEnd >= 0) {
                end = SpriteSheet.textEnd;
            } else {
                end = chars.length;
            }
            int limit = textLimit >= 0 && end > textLimit ? textLimit : end;
            int penX = x;
            for (; pos < limit; pos++) {
                char ch;
                if (useString != 0) {
                    ch = s.charAt(pos);
                } else {
                    ch = chars[pos];
                }
                if (Config.USE_ESCAPE_CODES && ch == '\\') {
                    // escape codes: \_ underline, \^ bold, \<digit> palette
                    pos++;
                    char code;
                    if (useString != 0) {
                        code = s.charAt(pos);
                    } else {
                        code = chars[pos];
                    }
                    if (code == '_') {
                        underline = !underline;
                    } else if (code == '^') {
                        bold = !bold;
                    } else {
                        setCurrentPalette((code & 0xff) - 48);
                    }
                } else if (!Config.USE_SEPARATOR_CHAR || ch != separatorChar) {
                    int module;
                    if (ch > ' ') {
                        if (skipCharEnabled && ch == skipChar) {
                            continue;
                        }
                        if (Config.USE_FONT_CHAR_MAP) {
                            module = getCharModule(ch);
                        } else {
                            module = charMapBytes[ch] & 0xff;
                        }
                    } else {
                        if (ch == ' ') {
                            if (underline) {
                                if (Config.USE_FONT_CHAR_MAP) {
                                    int underscore = getCharModule(95);
                                    paintFrame(g, underscore, penX + (getSpaceWidth() - getCharWidth(underscore) >> 1), lineY, 0);
                                } else {
                                    int underscore = charMapBytes[95] & 0xff;
                                    paintFrameModule(g, 0, underscore, penX + (getSpaceWidth() - getCharWidth(underscore) >> 1), lineY, 0, 0, 0);
                                }
                            }
                            penX = getSpaceWidth() + penX;
                            continue;
                        }
                        if (ch == '\n') {
                            lineY = getLineSpacing() + getFontHeight() + lineY;
                            penX = x;
                            continue;
                        }
                        if (ch == '\u0001') {
                            pos++;
                            char code;
                            if (useString != 0) {
                                code = s.charAt(pos);
                            } else {
                                code = chars[pos];
                            }
                            if (code < paletteCount) {
                                setCurrentPalette(code);
                            }
                            if (code == '\u00ff') {
                                currentPalette = savedPalette;
                            }
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        pos++;
                        if (useString != 0) {
                            module = s.charAt(pos);
                        } else {
                            module = chars[pos];
                        }
                    }
                    if (Config.USE_FONT_CHAR_MAP) {
                        paintFrame(g, module, penX, lineY, 0);
                        if (underline) {
                            int underscore = getCharModule(95);
                            paintFrame(g, underscore, penX + (getCharWidth(module) - getCharWidth(underscore) >> 1), lineY, 0);
                        }
                        if (bold) {
                            penX++;
                            paintFrame(g, module, penX, lineY, 0);
                        }
                        penX += getCharWidth(module) + getCharSpacing();
                    } else {
                        if (underline) {
                            int underscore = charMapBytes[95] & 0xff;
                            paintFrameModule(g, 0, underscore, penX + (getCharWidth(module) - getCharWidth(underscore) >> 1), lineY, 0, 0, 0);
                        }
                        paintFrameModule(g, 0, module, penX, lineY, 0, 0, 0);
                        penX = getCharWidth(module) + getCharSpacing() + penX;
                    }
                }
            }
            if (restorePalette) {
                currentPalette = savedPalette;
            }
        }
    }

    final void drawPage(Graphics g, String s, short[] wrap, int x, int y, int startLine, int lineCount, int anchor) {
        drawPage(g, s, wrap, x, y, startLine, lineCount, anchor, -1, false);
    }

    // Sprite file layout: header, modules, frame modules, collision rects, frames, aframes, anims, palettes and image data, mappings
    final void load(byte[] data, int offset) {
        if (data != null) {
            try {
                if (SpriteSheet.traceEnabled) {}
                int pos = 0 + 1 + 1;
                spriteFlags = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16)
                        + ((data[pos++] & 0xff) << 24);
                moduleCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (moduleCount > 0) {
                    if (Config.USE_MODULE_IMAGE_POS && (!Config.USE_SPRITE_FLAGS || (spriteFlags & 0x20) != 0)) {
                        this.moduleImageX = new short[moduleCount];
                        this.moduleImageY = new short[moduleCount];
                    }
                    if (Config.USE_SHORT_MODULE_SIZES) {
                        this.moduleWidths = new short[moduleCount];
                        this.moduleHeights = new short[moduleCount];
                    } else {
                        this.moduleWidthsByte = new byte[moduleCount];
                        moduleHeightsByte = new byte[moduleCount];
                    }
                    if (Config.USE_MODULE_TYPES && (spriteFlags & 4) != 0) {
                        modulePaletteSets = new byte[moduleCount];
                    }
                    int hasImagePos = 0;
                    int paramCount = 0;
                    int hasSize = 0;
                    int paramModules = 0;
                    int hasColor = 0;
                    short[][] params = null;
                    for (int module = 0; module < moduleCount; module++) {
                        int hasGradient;
                        int hasArc;
                        int hasTriangle;
                        if (Config.USE_MODULE_TYPES) {
                            if ((data[pos] & 0xff) == 0) {
                                pos++;
                                hasSize = 1;
                                if ((spriteFlags & 4) != 0) {
                                    modulePaletteSets[module] = data[pos];
                                    pos++;
                                }
                                hasGradient = 0;
                                hasImagePos = 1;
                                hasArc = 0;
                                hasTriangle = 0;
                                hasColor = 0;
                            } else if ((data[pos] & 0xff) == 255) {
                                ensureModuleTypes(moduleCount);
                                moduleTypes[module] = 1;
                                hasSize = 1;
                                pos++;
                                hasGradient = 0;
                                hasImagePos = 0;
                                hasArc = 0;
                                hasTriangle = 0;
                                hasColor = 1;
                            } else if ((data[pos] & 0xff) == 254) {
                                ensureModuleTypes(moduleCount);
                                moduleTypes[module] = 2;
                                hasSize = 1;
                                pos++;
                                hasGradient = 0;
                                hasImagePos = 0;
                                hasArc = 0;
                                hasTriangle = 0;
                                hasColor = 1;
                            } else if ((data[pos] & 0xff) == 253) {
                                ensureModuleTypes(moduleCount);
                                moduleTypes[module] = 5;
                                hasSize = 1;
                                pos++;
                                hasGradient = 0;
                                hasImagePos = 0;
                                hasArc = 0;
                                hasTriangle = 0;
                                hasColor = 0;
                            } else if ((data[pos] & 0xff) == 252) {
                                ensureModuleTypes(moduleCount);
                                moduleTypes[module] = 3;
                                hasSize = 1;
                                pos++;
                                hasGradient = 0;
                                hasImagePos = 0;
                                hasArc = 1;
                                hasTriangle = 0;
                                hasColor = 1;
                            } else if ((data[pos] & 0xff) == 251) {
                                ensureModuleTypes(moduleCount);
                                moduleTypes[module] = 4;
                                hasSize = 1;
                                pos++;
                                hasGradient = 0;
                                hasImagePos = 0;
                                hasArc = 1;
                                hasTriangle = 0;
                                hasColor = 1;
                            } else if ((data[pos] & 0xff) == 250) {
                                ensureModuleTypes(moduleCount);
                                moduleTypes[module] = 6;
                                hasSize = 0;
                                pos++;
                                hasGradient = 0;
                                hasImagePos = 0;
                                hasArc = 0;
                                hasTriangle = 1;
                                hasColor = 1;
                            } else if ((data[pos] & 0xff) == 249) {
                                ensureModuleTypes(moduleCount);
                                moduleTypes[module] = 7;
                                hasSize = 0;
                                pos++;
                                hasGradient = 0;
                                hasImagePos = 0;
                                hasArc = 0;
                                hasTriangle = 1;
                                hasColor = 1;
                            } else if ((data[pos] & 0xff) == 248) {
                                ensureModuleTypes(moduleCount);
                                moduleTypes[module] = 8;
                                hasSize = 1;
                                pos++;
                                hasGradient = 0;
                                hasImagePos = 0;
                                hasArc = 0;
                                hasTriangle = 0;
                                hasColor = 1;
                            } else if ((data[pos] & 0xff) == 247) {
                                ensureModuleTypes(moduleCount);
                                moduleTypes[module] = 9;
                                hasArc = 0;
                                hasImagePos = 0;
                                hasSize = 1;
                                hasColor = 1;
                                hasTriangle = 0;
                                pos++;
                                hasGradient = 1;
                            } else {
                                hasGradient = 0;
                                hasArc = 0;
                                hasTriangle = 0;
                            }
                        } else if ((data[pos] & 0xff) == 0) {
                            hasSize = 1;
                            pos++;
                            hasGradient = 0;
                            hasImagePos = 1;
                            hasArc = 0;
                            hasTriangle = 0;
                            hasColor = 0;
                        } else {
                            hasGradient = 0;
                            hasArc = 0;
                            hasTriangle = 0;
                        }
                        if (Config.USE_MODULE_TYPES) {
                            if (hasColor != 0) {
                                moduleColors[module] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)
                                        + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                            }
                            if (hasGradient != 0) {
                                if (params == null) {
                                    params = new short[moduleCount][];
                                }
                                short[] values = new short[3];
                                int colorValue = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)
                                        + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                                values[0] = (short) colorValue;
                                values[1] = (short) (colorValue >> 16);
                                values[2] = (short) data[pos++];
                                params[module] = values;
                                paramCount += 3;
                                paramModules++;
                            }
                        }
                        if (hasImagePos != 0 && Config.USE_MODULE_IMAGE_POS && (!Config.USE_SPRITE_FLAGS || (spriteFlags & 0x20) != 0)) {
                            moduleImageX[module] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            moduleImageY[module] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        }
                        if (hasSize != 0) {
                            if (Config.USE_SHORT_MODULE_SIZES) {
                                if (Config.USE_SPRITE_FLAGS && (spriteFlags & 0x10) == 0) {
                                    moduleWidths[module] = (short) (data[pos++] & 0xff);
                                    moduleHeights[module] = (short) (data[pos++] & 0xff);
                                } else {
                                    moduleWidths[module] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                    moduleHeights[module] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                }
                            } else {
                                moduleWidthsByte[module] = data[pos++];
                                moduleHeightsByte[module] = data[pos++];
                            }
                        }
                        if (Config.USE_MODULE_TYPES) {
                            if (hasArc != 0) {
                                if (params == null) {
                                    params = new short[moduleCount][];
                                }
                                short[] values = new short[2];
                                values[0] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                values[1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                params[module] = values;
                                paramCount += 2;
                                paramModules++;
                            }
                            if (hasTriangle != 0) {
                                if (params == null) {
                                    params = new short[moduleCount][];
                                }
                                short[] values = new short[4];
                                values[0] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                values[1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                values[2] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                values[3] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                params[module] = values;
                                paramCount += 4;
                                paramModules++;
                            }
                        }
                    }
                    if (Config.USE_MODULE_TYPES && paramModules > 0) {
                        // flatten per-module parameters into one table indexed by (module, start) pairs
                        moduleParams = new short[paramCount];
                        moduleParamIndex = new short[paramModules << 1];
                        int entry = 0;
                        int paramPos = 0;
                        for (int module = 0; module < moduleCount; module++, module = (short) module) {
                            int size;
                            if (moduleTypes[module] != 3 && moduleTypes[module] != 4) {
                                if (moduleTypes[module] != 6 && moduleTypes[module] != 7) {
                                    if (moduleTypes[module] == 9) {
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
                                moduleParamIndex[entry << 1] = (short) module;
                                moduleParamIndex[(entry << 1) + 1] = (short) paramPos;
                                for (int k = 0; k < size; k++) {
                                    moduleParams[paramPos] = params[module][k];
                                    paramPos++;
                                    paramPos = (short) paramPos;
                                }
                                params[module] = null;
                                entry++;
                            }
                        }
                    }
                }
                short fmoduleCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (fmoduleCount > 0) {
                    this.frameModuleIds = new byte[fmoduleCount];
                    if (Config.USE_SHORT_FMODULE_OFFSETS && (spriteFlags & 0x400) != 0) {
                        this.frameModuleXShort = new short[fmoduleCount];
                        this.frameModuleYShort = new short[fmoduleCount];
                    } else {
                        this.frameModuleX = new byte[fmoduleCount];
                        frameModuleY = new byte[fmoduleCount];
                    }
                    frameModuleFlags = new byte[fmoduleCount];
                    if (Config.USE_MODULE_PALETTES && (!Config.USE_SPRITE_FLAGS || (spriteFlags & 0x4000) != 0)) {
                        frameModulePalettes = new byte[fmoduleCount];
                    }
                    int fm = 0;
                    while (fm < fmoduleCount) {
                        frameModuleIds[fm] = data[pos++];
                        if (Config.USE_SHORT_FMODULE_OFFSETS && (spriteFlags & 0x400) != 0) {
                            if (!Config.USE_SHORT_FMODULE_OFFSETS && Config.USE_SPRITE_FLAGS && (spriteFlags & 0x400) == 0) {
                                frameModuleXShort[fm] = (short) data[pos++];
                                this.frameModuleYShort[fm] = (short) data[pos++];
                            } else {
                                frameModuleXShort[fm] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                frameModuleYShort[fm] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            }
                        } else {
                            frameModuleX[fm] = data[pos++];
                            frameModuleY[fm] = data[pos++];
                        }
                        if (Config.USE_MODULE_PALETTES && (!Config.USE_SPRITE_FLAGS || (spriteFlags & 0x4000) != 0)) {
                            frameModulePalettes[fm] = data[pos++];
                        }
                        frameModuleFlags[fm] = data[pos++];
                        fm++;
                    }
                }
                if (Config.USE_COLLISION_RECTS && (spriteFlags & 0x8000) != 0) {
                    short collisionCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    if ((spriteFlags & 0x400) == 0) {
                        frameCollisionRects = new byte[collisionCount << 2];
                        System.arraycopy(data, pos, frameCollisionRects, 0, collisionCount << 2);
                        pos = (collisionCount << 2) + pos;
                    } else {
                        frameCollisionRectsShort = new short[collisionCount << 2];
                        pos = readShorts(data, pos, frameCollisionRectsShort, 0, collisionCount << 2, false);
                    }
                }
                short frameCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (frameCount > 0) {
                    if (Config.USE_SHORT_FRAME_MODULE_COUNT && (spriteFlags & 0x800) != 0) {
                        frameModuleCountsShort = new short[frameCount];
                    } else {
                        frameModuleCounts = new byte[frameCount];
                    }
                    this.frameModuleOffsets = new short[frameCount];
                    if (Config.USE_COLLISION_RECTS && (spriteFlags & 0x8000) != 0) {
                        frameCollisionOffsets = new short[frameCount + 1];
                    }
                    short collisionTotal = 0;
                    for (int frame = 0; frame < frameCount; frame++) {
                        if (Config.USE_SHORT_FRAME_MODULE_COUNT && (spriteFlags & 0x800) != 0) {
                            frameModuleCountsShort[frame] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        } else {
                            frameModuleCounts[frame] = data[pos++];
                        }
                        frameModuleOffsets[frame] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        if (Config.USE_COLLISION_RECTS && (spriteFlags & 0x8000) != 0 && (spriteFlags & 0x8000) != 0) {
                            frameCollisionOffsets[frame] = collisionTotal;
                            collisionTotal += data[pos++];
                        }
                    }
                    if (Config.USE_COLLISION_RECTS && (spriteFlags & 0x8000) != 0) {
                        frameCollisionOffsets[frameCollisionOffsets.length - 1] = collisionTotal;
                    }
                    if ((spriteFlags & 0x1000) == 0) {
                        if (Config.USE_PRECOMPUTED_RECTS) {
                            int rectValues = frameCount << 2;
                            if ((spriteFlags & 0x400) == 0) {
                                this.frameRects = new byte[rectValues];
                                int index = 0;
                                while (index < rectValues) {
                                    this.frameRects[index] = data[pos++];
                                    index++;
                                }
                            } else {
                                this.frameRectsShort = new short[rectValues];
                                int index = 0;
                                while (index < rectValues) {
                                    frameRectsShort[index] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                    index++;
                                }
                            }
                        } else if ((spriteFlags & 0x400) == 0) {
                            pos = (frameCount << 2) + pos;
                        } else {
                            pos = (frameCount << 3) + pos;
                        }
                    }
                }
                short aframeCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (aframeCount > 0) {
                    if (Config.USE_SHORT_AFRAME_IDS && (spriteFlags & 0x200000) != 0) {
                        this.aframeFrameIdsShort = new short[aframeCount];
                    } else {
                        aframeFrameIds = new byte[aframeCount];
                    }
                    this.aframeTimes = new byte[aframeCount];
                    if (Config.USE_SHORT_AFRAME_OFFSETS && (spriteFlags & 0x40000) != 0) {
                        this.aframeOffsetXShort = new short[aframeCount];
                        this.aframeOffsetYShort = new short[aframeCount];
                    } else {
                        this.aframeOffsetX = new byte[aframeCount];
                        aframeOffsetY = new byte[aframeCount];
                    }
                    aframeFlags = new byte[aframeCount];
                    int af = 0;
                    while (af < aframeCount) {
                        if (Config.USE_SHORT_AFRAME_IDS && (spriteFlags & 0x200000) != 0) {
                            aframeFrameIdsShort[af] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        } else {
                            aframeFrameIds[af] = data[pos++];
                        }
                        aframeTimes[af] = data[pos++];
                        if (Config.USE_SHORT_AFRAME_OFFSETS && (spriteFlags & 0x40000) != 0) {
                            if (Config.USE_SPRITE_FLAGS && (spriteFlags & 0x40000) == 0) {
                                aframeOffsetXShort[af] = (short) data[pos++];
                                this.aframeOffsetYShort[af] = (short) data[pos++];
                            } else {
                                aframeOffsetXShort[af] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                aframeOffsetYShort[af] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            }
                        } else {
                            aframeOffsetX[af] = data[pos++];
                            aframeOffsetY[af] = data[pos++];
                        }
                        aframeFlags[af] = data[pos++];
                        af++;
                    }
                }
                short animCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (animCount > 0) {
                    this.animFrameCounts = new byte[animCount];
                    this.animFrameOffsets = new short[animCount];
                    int anim = 0;
                    while (anim < animCount) {
                        animFrameCounts[anim] = data[pos++];
                        animFrameOffsets[anim] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        anim++;
                    }
                }
                if (moduleCount <= 0) {
                    if (SpriteSheet.traceEnabled) {}
                } else {
                    if (Config.USE_IMAGE_CACHE && (!Config.USE_SPRITE_FLAGS || (spriteFlags & 0x1000000) != 0)
                            && (!Config.USE_SPRITE_FLAGS || (spriteFlags & 0x1000000) != 0) && pos < data.length) {
                        short pixelFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        byte paletteSets = 1;
                        if ((spriteFlags & 0x40000000) != 0) {
                            paletteSets = (byte) data[pos];
                            pos++;
                        }
                        if (colorCounts == null) {
                            colorCounts = new int[paletteSets];
                        }
                        for (int set = 0; set < paletteSets; set++) {
                            paletteCount = data[pos++] & 0xff;
                            int colors = data[pos++] & 0xff;
                            if ((Config.USE_ENCODE_8BIT || Config.USE_ENCODE_RLE_RUNS || Config.USE_ENCODE_RLE_RUNS_ALPHA) && colors == 0) {
                                colors = 256;
                            }
                            colorCounts[set] = colors;
                            if (palettes == null) {
                                int[] dimensions = {paletteSets, Config.MAX_PALETTES};
                                palettes = (int[][][]) Array.newInstance(int[].class, dimensions);
                            }
                            for (int palette = 0; palette < paletteCount; palette++) {
                                palettes[set][palette] = new int[colors];
                                int[] paletteColors = palettes[set][palette];
                                if (Config.USE_PIXEL_FORMAT_8888 && pixelFormat == -30584) {
                                    for (int c = 0; c < colors; c++) {
                                        int argb = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)
                                                + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                                        if ((~0xffffff & argb) != -16777216) {
                                            hasAlpha = true;
                                            if ((~0xffffff & argb) != 0) {
                                                hasHalfAlpha = true;
                                            }
                                        }
                                        paletteColors[c] = argb;
                                    }
                                }
                            }
                        }
                        dataFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        if (Config.USE_ENCODE_RLE_ALPHA && dataFormat == -24281 || Config.USE_ENCODE_RLE_RUNS_ALPHA && dataFormat == -23978
                                || Config.USE_ENCODE_ALPHA_8BIT && dataFormat == -23198) {
                            hasAlpha = true;
                            hasHalfAlpha = true;
                        }
                        if (Config.USE_ENCODE_RLE_MASK && (dataFormat == 25840 || dataFormat == -22976)) {
                            // mask and shift that split a byte into color index and run length
                            if (rleMasks == null) {
                                rleMasks = new int[paletteSets];
                                rleShifts = new int[paletteSets];
                            }
                            for (int set = 0; set < paletteSets; set++) {
                                int remaining = colorCounts[set] - 1;
                                rleMasks[set] = 1;
                                rleShifts[set] = 0;
                                while (remaining != 0) {
                                    remaining >>= 1;
                                    rleMasks[set] <<= 1;
                                    rleShifts[set]++;
                                }
                                rleMasks[set]--;
                            }
                        }
                        if (moduleCount > 0) {
                            moduleDataOffsets = new int[moduleCount];
                            int scan = pos;
                            int total = 0;
                            for (int module = 0; module < moduleCount; module++) {
                                int size;
                                if ((spriteFlags & 0x80) != 0) {
                                    size = (data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8) + ((data[scan++] & 0xff) << 16)
                                            + ((data[scan++] & 0xff) << 24);
                                } else {
                                    size = (short) ((data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8));
                                }
                                moduleDataOffsets[module] = total;
                                total += size;
                                scan += size;
                            }
                            moduleImageData = new byte[total];
                            for (int module = 0; module < moduleCount; module++) {
                                int size;
                                if ((spriteFlags & 0x80) != 0) {
                                    size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16)
                                            + ((data[pos++] & 0xff) << 24);
                                } else {
                                    size = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                }
                                System.arraycopy(data, pos, moduleImageData, getModuleDataOffset(module), size);
                                pos = size + pos;
                            }
                        }
                    }
                    if (Config.USE_MODULE_MAPPINGS) {
                        currentMapping = -1;
                        if ((mappingFlags & 0x20000) != 0) {
                            if (Config.USE_MODULE_MAPPINGS) {
                                short mappingCount = GLLib.readShort(data, pos);
                                pos += 2;
                                moduleMappings = new short[mappingCount][];
                                if ((mappingFlags & 0x40000) != 0) {
                                    if ((mappingFlags & 0x80000) != 0) {
                                        mappingOffsetsShort = new short[mappingCount][];
                                    } else {
                                        mappingOffsetsByte = new byte[mappingCount][];
                                    }
                                }
                                for (int mapping = 0; mapping < mappingCount; mapping++) {
                                    if (moduleMappings[mapping] == null) {
                                        moduleMappings[mapping] = new short[moduleCount];
                                        for (int module = 0; module < moduleCount; module++) {
                                            moduleMappings[mapping][module] = (short) module;
                                        }
                                    }
                                    if ((mappingFlags & 0x40000) != 0) {
                                        if ((mappingFlags & 0x80000) != 0) {
                                            mappingOffsetsShort[mapping] = new short[moduleCount << 1];
                                        } else {
                                            mappingOffsetsByte[mapping] = new byte[moduleCount << 1];
                                        }
                                    }
                                    short entries = GLLib.readShort(data, pos);
                                    pos += 2;
                                    for (int entry = 0; entry < entries; entry++) {
                                        short from = GLLib.readShort(data, pos);
                                        pos += 2;
                                        short to = GLLib.readShort(data, pos);
                                        pos += 2;
                                        moduleMappings[mapping][from] = (short) to;
                                        if ((mappingFlags & 0x40000) != 0) {
                                            if ((mappingFlags & 0x80000) != 0) {
                                                short offX = GLLib.readShort(data, pos);
                                                pos += 2;
                                                short offY = GLLib.readShort(data, pos);
                                                pos += 2;
                                                mappingOffsetsShort[mapping][from << 1] = (short) offX;
                                                mappingOffsetsShort[mapping][(from << 1) + 1] = (short) offY;
                                            } else {
                                                mappingOffsetsByte[mapping][from << 1] = data[pos++];
                                                mappingOffsetsByte[mapping][(from << 1) + 1] = data[pos++];
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            moduleMappings = new short[Config.MAX_MAPPINGS][];
                        }
                    }
                    if (Config.USE_PRECOMPUTED_RECTS && (spriteFlags & 0x1000) != 0) {
                        int frames = getFrameCount();
                        if (frames > 0) {
                            if ((spriteFlags & 0x400) == 0 && (drawFlags & 4) == 0) {
                                this.frameRects = new byte[frames << 2];
                                int frame = 0;
                                int out = 0;
                                while (frame < frames) {
                                    computeFrameRect(tempRect, frame, 0, 0, 0);
                                    frameRects[out++] = (byte) tempRect[0];
                                    frameRects[out++] = (byte) tempRect[1];
                                    frameRects[out++] = (byte) (tempRect[2] - tempRect[0]);
                                    frameRects[out++] = (byte) (tempRect[3] - tempRect[1]);
                                    frame++;
                                }
                            } else {
                                this.frameRectsShort = new short[frames << 2];
                                int frame = 0;
                                int out = 0;
                                while (frame < frames) {
                                    computeFrameRect(tempRect, frame, 0, 0, 0);
                                    frameRectsShort[out++] = (short) tempRect[0];
                                    frameRectsShort[out++] = (short) tempRect[1];
                                    frameRectsShort[out++] = (short) (tempRect[2] - tempRect[0]);
                                    frameRectsShort[out++] = (short) (tempRect[3] - tempRect[1]);
                                    frame++;
                                }
                            }
                        }
                    } else if ((drawFlags & 4) != 0 && Config.USE_PRECOMPUTED_RECTS) {
                        drawFlags &= ~4;
                    }
                    boolean trace = SpriteSheet.traceEnabled;
                }
            } catch (Exception ignored) {}
        }
    }

    final void getAFrameRect(int[] rect, int anim, int aframe, int x, int y, int flags) {
        if (Config.USE_PRECOMPUTED_RECTS) {
            int afFlags = aframeFlags[animFrameOffsets[anim] + aframe] & 0xf;
            int frameFlags;
            if (Config.USE_FLIP_TABLES) {
                if ((flags & 1) != 0) {
                    afFlags = afFlags & ~7 | flipXMap[afFlags & 7];
                }
                if ((flags & 2) != 0) {
                    afFlags = afFlags & ~7 | flipYMap[afFlags & 7];
                }
                frameFlags = (flags & 4) != 0 ? afFlags & ~7 | rotateMap[afFlags & 7] : afFlags;
            } else {
                frameFlags = afFlags ^ flags;
            }
            int frame = getAFrameFrame(anim, aframe);
            int offX = getAFrameOffsetX(anim, aframe);
            int offY = getAFrameOffsetY(anim, aframe);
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
            getFrameRect(rect, frame, x + offX, y + offY, frameFlags, false, false);
        } else {
            rectLeft = Integer.MAX_VALUE;
            rectTop = Integer.MAX_VALUE;
            rectRight = Integer.MIN_VALUE;
            rectBottom = Integer.MIN_VALUE;
            computeRectMode = 1;
            paintAFrame((Graphics) null, anim, aframe, x, y, flags);
            computeRectMode = 0;
            rect[0] = rectLeft;
            rect[1] = rectTop;
            rect[2] = rectRight;
            rect[3] = rectBottom;
        }
    }

    // data: bucket count, then (char, module) per bucket, then overflow lists (bucket, count, pairs...)
    final void setCharMap(short[] data) {
        if (Config.USE_FONT_CHAR_MAP) {
            charMapSize = data[0];
            charMap = new short[charMapSize][];
            int bucket = 0;
            int pos = 1;
            while (bucket < charMapSize) {
                charMap[bucket] = new short[2];
                charMap[bucket][0] = data[pos++];
                charMap[bucket][1] = data[pos++];
                bucket++;
            }
            while (pos < data.length) {
                short target = data[pos++];
                short extra = data[pos++];
                short[] entries = new short[(extra << 1) + 2];
                entries[0] = charMap[target][0];
                entries[1] = charMap[target][1];
                int index = 0;
                while (index < extra) {
                    entries[(index << 1) + 2] = data[pos++];
                    entries[(index << 1) + 3] = data[pos++];
                    index++;
                }
                charMap[target] = entries;
            }
            fontBaseline = -getFrameModuleY(0, 0);
            fontHeight = getFrameModuleY(0, 1) + fontBaseline;
            if (Config.USE_FONT_CHAR_MAP) {
                lineSpacing = getFrameModuleY(0, 2) - getFrameModuleY(0, 1);
            } else {
                lineSpacing = getModuleHeight(0) >> 1;
            }
            if (Config.USE_FONT_CHAR_MAP) {
                spaceWidth = getFrameModuleX(getCharModule(32), 0);
            } else {
                spaceWidth = getModuleWidth(0);
            }
        }
    }

    // mode bit 0 adds marker id and index per entry, mode > 1 stores the count first
    final int[] getAFrameMarkers(int anim, int aframe, int[] out, int mode, int markerId) {
        int frame = getAFrameFrame(anim, aframe);
        int[] result;
        if (Config.USE_MODULE_TYPES) {
            int count = countMarkers(frame, markerId);
            if (count > 0) {
                int needed = (count << (mode & 1) + 1) + (mode > 1 ? 1 : 0);
                if (out != null && out.length >= needed) {
                    result = out;
                } else {
                    result = new int[needed];
                }
                int modules = getFrameModuleCount(frame);
                int extended;
                int pos;
                if (mode > 1) {
                    result[0] = count;
                    pos = 0 + 1;
                    extended = mode - 2;
                } else {
                    pos = 0;
                    extended = mode;
                }
                for (int index = 0; index < modules; index++) {
                    int module = getFrameModuleId(frame, index);
                    if ((getFrameModuleFlags(frame, index) & 0x10) == 0 && getModuleType(module) == 5
                            && (markerId == -1 || markerId == getMarkerId(module))) {
                        result[pos] = getFrameModuleX(frame, index);
                        result[pos + 1] = getFrameModuleY(frame, index);
                        if (extended == 0) {
                            pos += 2;
                        } else {
                            result[pos + 2] = getMarkerId(module);
                            result[pos + 3] = index;
                            pos += 4;
                        }
                    }
                }
            } else {
                result = null;
            }
        } else if (out != null) {
            int modules = getFrameModuleCount(frame);
            int length = out.length;
            int found = 0;
            int pos = 0;
            for (int index = 0; index < modules && pos < length; index++) {
                if (markerId == getFrameModuleId(frame, index)) {
                    out[pos] = getFrameModuleX(frame, index);
                    out[pos + 1] = getFrameModuleY(frame, index);
                    pos += 2;
                    found++;
                }
            }
            if (found != 0) {
                result = out;
            } else {
                result = null;
            }
        } else {
            result = null;
        }
        if (result != null) {
            int count = mode != 2 && mode != 3 ? countMarkers(frame, markerId) : result[0];
            int afFlags = getAFrameFlags(anim, aframe);
            int offX = getAFrameOffsetX(anim, aframe);
            int offY = getAFrameOffsetY(anim, aframe);
            int stride = mode != 0 && mode != 2 ? 4 : 2;
            int pos = mode != 2 && mode != 3 ? 0 : 1;
            for (int index = 0; index < count; index++) {
                result[pos] += offX;
                result[pos + 1] += offY;
                if ((afFlags & 1) != 0) {
                    result[pos] = -result[pos];
                    result[pos] += offX << 1;
                }
                if ((afFlags & 2) != 0) {
                    int yPos = pos + 1;
                    result[yPos] = -result[yPos];
                    result[pos + 1] += offY << 1;
                }
                pos += stride;
            }
        }
        return result;
    }

    // fills wrapBuffer: [0] line count, then per line end index, width and (with styles) style bits
    final short[] wrapText(String s, int width, boolean breakAnywhere) {
        if (SpriteSheet.wrapBuffer == null) {
            SpriteSheet.wrapBuffer = new short[Config.WRAP_BUFFER_SIZE];
        }
        int length = s.length();
        boolean breakBold = this.bold;
        boolean breakUnderline = this.underline;
        int breakPalette = this.currentPalette;
        int hasSpace = 0;
        boolean styleBold = this.bold;
        boolean styleUnderline = this.underline;
        int stylePalette = this.currentPalette;
        int style = Config.USE_TEXT_STYLES ? stylePalette & 0xfff | (styleBold ? 4096 : 0) | (styleUnderline ? 8192 : 0) : 0;
        short lineWidth = 0;
        int lastBreak = 0;
        short wordWidth = 0;
        short out = 1;
        for (int pos = 0; pos < length; pos++) {
            char ch = s.charAt(pos);
            if (ch != ' ' && (!skipCharEnabled || ch != skipChar) && (!Config.USE_SEPARATOR_CHAR || ch != separatorChar)) {
                if (Config.USE_ESCAPE_CODES && ch == '\\') {
                    pos++;
                    char code = s.charAt(pos);
                    if (code == '^') {
                        if (!styleBold) {
                            styleBold = true;
                        } else {
                            styleBold = false;
                        }
                    } else if (Config.USE_TEXT_STYLES) {
                        if (code == '_') {
                            if (!styleUnderline) {
                                styleUnderline = true;
                            } else {
                                styleUnderline = false;
                            }
                        } else {
                            int newPalette = (code & 0xff) - 48;
                            if (newPalette < paletteCount) {
                                stylePalette = newPalette;
                            }
                        }
                    }
                } else if (ch == '\n') {
                    SpriteSheet.wrapBuffer[out++] = (short) pos;
                    SpriteSheet.wrapBuffer[out++] = lineWidth;
                    if (Config.USE_TEXT_STYLES) {
                        SpriteSheet.wrapBuffer[out] = (short) style;
                        style = stylePalette & 0xfff | (styleBold ? 4096 : 0) | (styleUnderline ? 8192 : 0);
                        out++;
                    }
                    lineWidth = 0;
                    wordWidth = 0;
                } else {
                    int module;
                    if (ch < ' ') {
                        if (ch == '\u0001') {
                            pos++;
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        pos++;
                        module = s.charAt(pos);
                    } else if (Config.USE_FONT_CHAR_MAP) {
                        module = getCharModule(ch);
                    } else {
                        module = charMapBytes[ch] & 0xff;
                    }
                    int advance;
                    if (Config.USE_FONT_CHAR_MAP) {
                        if (module > getFrameCount()) {
                            module = 0;
                        }
                        advance = getCharWidth(module) + getCharSpacing();
                    } else {
                        if (module >= getFrameModuleCount(0)) {
                            module = 0;
                        }
                        advance = getCharWidth(module) + getCharSpacing();
                    }
                    if (styleBold) {
                        advance++;
                    }
                    wordWidth += (short) advance;
                    lineWidth += (short) advance;
                    if (lineWidth > width) {
                        int forceBreak;
                        if (!breakAnywhere && hasSpace != 0) {
                            forceBreak = 0;
                        } else {
                            forceBreak = 1;
                        }
                        if (forceBreak != 0) {
                            lineWidth -= (short) advance;
                            pos = (short) (pos - 1);
                        } else {
                            pos = lastBreak;
                        }
                        for (int back = pos; back >= 0 && (s.charAt(back) == ' '
                                || Config.USE_SEPARATOR_CHAR && s.charAt(back) == separatorChar
                                || skipCharEnabled && s.charAt(back) == skipChar); back--) {
                            if (!Config.USE_SEPARATOR_CHAR || s.charAt(back) == ' ') {
                                lineWidth -= (short) getSpaceWidth();
                            }
                        }
                        if (forceBreak != 0) {
                            breakUnderline = styleUnderline;
                            wordWidth = 0;
                            breakPalette = stylePalette;
                        } else {
                            styleBold = breakBold;
                        }
                        SpriteSheet.wrapBuffer[out++] = (short) (pos + 1);
                        SpriteSheet.wrapBuffer[out++] = (short) (lineWidth - wordWidth);
                        if (Config.USE_TEXT_STYLES) {
                            SpriteSheet.wrapBuffer[out] = (short) style;
                            style = breakPalette & 0xfff | (styleBold ? 4096 : 0) | (breakUnderline ? 8192 : 0);
                            stylePalette = breakPalette;
                            out++;
                            styleUnderline = breakUnderline;
                        }
                        lastBreak = pos;
                        hasSpace = 0;
                        lineWidth = 0;
                        breakBold = styleBold;
                    }
                }
            } else {
                if (!Config.USE_SEPARATOR_CHAR || ch == ' ') {
                    lineWidth = (short) ((short) getSpaceWidth() + lineWidth);
                }
                short spacePos = (short) pos;
                if (Config.USE_TEXT_STYLES) {
                    breakPalette = stylePalette;
                    breakUnderline = styleUnderline;
                }
                if (lineWidth > width && !breakAnywhere) {
                    for (int back = spacePos; back >= 0 && (s.charAt(back) == ' ' || skipCharEnabled && s.charAt(back) == skipChar
                            || Config.USE_SEPARATOR_CHAR && s.charAt(back) == separatorChar); back--) {
                        if (!Config.USE_SEPARATOR_CHAR || s.charAt(back) == ' ') {
                            lineWidth -= (short) getSpaceWidth();
                        }
                    }
                    int next;
                    for (next = spacePos; next < length && (s.charAt(next) == ' '
                            || Config.USE_SEPARATOR_CHAR && s.charAt(next) == separatorChar
                            || skipCharEnabled && s.charAt(next) == skipChar); next++, next = (short) next) {}
                    short breakEnd = (short) (next - 1);
                    SpriteSheet.wrapBuffer[out++] = (short) (breakEnd + 1);
                    SpriteSheet.wrapBuffer[out++] = (short) lineWidth;
                    if (Config.USE_TEXT_STYLES) {
                        SpriteSheet.wrapBuffer[out] = (short) style;
                        style = breakPalette & 0xfff | (styleBold ? 4096 : 0) | (breakUnderline ? 8192 : 0);
                        stylePalette = breakPalette;
                        out++;
                        styleUnderline = breakUnderline;
                    }
                    lineWidth = 0;
                    hasSpace = 0;
                    breakBold = styleBold;
                    pos = breakEnd;
                    wordWidth = 0;
                    lastBreak = breakEnd;
                } else {
                    wordWidth = 0;
                    lastBreak = spacePos;
                    hasSpace = 1;
                    breakBold = styleBold;
                }
            }
        }
        SpriteSheet.wrapBuffer[out++] = (short) length;
        SpriteSheet.wrapBuffer[out++] = lineWidth;
        if (Config.USE_TEXT_STYLES) {
            SpriteSheet.wrapBuffer[out] = (short) style;
            out++;
        }
        SpriteSheet.wrapBuffer[0] = (short) (out / getLineStride());
        return SpriteSheet.wrapBuffer;
    }

    final int getFontHeight() {
        return Config.USE_SCALING && textScale >= 0 ? fontHeight * textScale >> 8 : fontHeight;
    }

    final int getCurrentPalette() {
        return currentPalette;
    }

    final void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        paintFrame(g, frame, x, y, flags, 0, 0);
    }

    final void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        if (Config.SAVE_PALETTE_ON_DRAW && computeRectMode == 0) {
            int palette = this.currentPalette;
        }
        int count = getFrameModuleCount(frame);
        if (count > 0) {
            if (Config.USE_MARKER_MASK && (drawFlags & 2) != 0) {
                // markers toggle visibility of the modules that follow them
                int bit = 0;
                for (int index = 0; index < count; index++) {
                    int module = getFrameModuleId(frame, index);
                    if (getModuleType(module) == 5 && module < 32) {
                        bit = 1 << module;
                        if (Config.USE_MARKER_TRACKING && (drawFlags & 0x20) != 0) {
                            markerPending = true;
                            pendingMarkerId = module;
                            markerVisible = (markerMask & bit) != 0;
                            paintFrameModule(g, frame, index, x, y, flags, hx, hy);
                        }
                    } else if ((markerMask & bit) != 0) {
                        paintFrameModule(g, frame, index, x, y, flags, hx, hy);
                    }
                }
            } else {
                for (int index = 0; index < count; index++) {
                    if (Config.USE_MARKER_TRACKING && (drawFlags & 0x20) != 0) {
                        int module = getFrameModuleId(frame, index);
                        if (getModuleType(module) == 5) {
                            markerPending = true;
                            pendingMarkerId = module;
                            markerVisible = true;
                        }
                        paintFrameModule(g, frame, index, x, y, flags, hx, hy);
                    } else {
                        paintFrameModule(g, frame, index, x, y, flags, hx, hy);
                    }
                }
            }
            if (Config.USE_MARKER_TRACKING && (drawFlags & 0x20) != 0 && activeMarkerId >= 0) {
                activeMarkerId = -1;
            }
        }
    }

    final void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor, true);
    }

    final void drawPageScaled(Graphics g, String s, short[] wrap, int x, int y, int startLine, int lineCount, int anchor,
            int scale) {
        if (Config.USE_SCALING) {
            GLLib.setRenderFlag(13);
            GLLib.setScalePercent(scale);
            textScale = scale * 255 / 100;
            drawPage(g, s, wrap, 432, y, 0, -1, 3, -1, false);
            GLLib.clearRenderFlag(13);
            textScale = -1;
        }
    }

    final void getFrameBounds(int[] rect, int frame, int x, int y, int flags) {
        getFrameRect(rect, frame, x, y, flags, false, false);
    }

    final boolean hasMarkers(int frame, int unused) {
        return countMarkers(frame, -1) > 0;
    }

    final String wrapToString(String s, int unused) {
        short[] wrap = wrapText(s, 804, false);
        short start = 0;
        String result = "";
        for (int line = 0; line < wrap[0]; line++) {
            if (start != 0 && (start >= s.length() || s.charAt(start) != '\n')) {
                result = new StringBuffer().append(result).append("\n").toString();
            }
            if (Config.USE_TEXT_STYLES) {
                result = new StringBuffer().append(result).append(s.substring(start, wrap[line * 3 + 1])).toString();
                start = wrap[line * 3 + 1];
            } else {
                result = new StringBuffer().append(result).append(s.substring(start, wrap[(line << 1) + 1])).toString();
                start = wrap[(line << 1) + 1];
            }
        }
        return result;
    }

    final void paintModule(Graphics g, int module, int x, int y, int flags) {
        int width = getModuleWidth(module);
        int height = getModuleHeight(module);
        tempRect[0] = width;
        tempRect[1] = height;
        drawModule(g, module, x, y, flags, tempRect);
    }

    final void paintModule(Graphics g, int module, int x, int y, int flags, int width, int height) {
        tempRect[0] = width;
        tempRect[1] = height;
        drawModule(g, module, x, y, flags, tempRect);
    }

    final int getAFrameTime(int anim, int aframe) {
        return aframeTimes[animFrameOffsets[anim] + aframe] & 0xff;
    }

    final void paintOverlay(Graphics g, int frame, int x, int y, int flags, int extra) {}

    final short[] wrapText(String s, int width, int unused) {
        return wrapText(s, width, false);
    }

    final int getAFrameFlags(int anim, int aframe) {
        return aframeFlags[animFrameOffsets[anim] + aframe] & 0xf;
    }

    final int getAFrameOffsetX(int anim, int aframe) {
        return getAFrameX(animFrameOffsets[anim] + aframe);
    }

    final int getAFrameOffsetY(int anim, int aframe) {
        return getAFrameY(animFrameOffsets[anim] + aframe);
    }

    final int getFrameModuleId(int frame, int index) {
        int fm = frameModuleOffsets[frame] + index;
        int fmFlags = frameModuleFlags[fm] & 0xff;
        int module = frameModuleIds[fm] & 0xff;
        return Config.USE_EXTENDED_MODULE_IDS ? module | (fmFlags & 0xc0) << 2 : module;
    }

    final void setMarkerMaskEnabled(boolean enabled) {
        if (Config.USE_MARKER_MASK) {
            if (enabled) {
                drawFlags |= 2;
            } else {
                drawFlags &= ~2;
            }
        }
    }

    final void setCurrentMapping(int mapping) {
        if (Config.USE_MODULE_MAPPINGS) {
            this.currentMapping = mapping;
        }
    }

    final void setMarkerTracking(boolean enabled) {
        if (Config.USE_MARKER_TRACKING) {
            if (enabled) {
                drawFlags |= 0x20;
            } else {
                drawFlags &= ~0x20;
            }
        }
    }

    final int getAnimFrameCount(int anim) {
        return animFrameCounts[anim] & 0xff;
    }

    final int getAFrameFrame(int anim, int aframe) {
        int af = animFrameOffsets[anim] + aframe;
        int frame;
        if (Config.USE_SHORT_AFRAME_IDS && (spriteFlags & 0x200000) != 0) {
            frame = aframeFrameIdsShort[af];
        } else {
            frame = aframeFrameIds[af] & 0xff;
        }
        return Config.USE_EXTENDED_AFRAME_IDS && (!Config.USE_SHORT_AFRAME_IDS || (spriteFlags & 0x200000) == 0)
                ? (aframeFlags[af] & 0xc0) << 2 | frame : frame;
    }

    final int getAFrameX(int af) {
        return Config.USE_SHORT_AFRAME_OFFSETS && (spriteFlags & 0x40000) != 0 ? (int) aframeOffsetXShort[af]
                : (int) aframeOffsetX[af];
    }

    final int getAFrameY(int af) {
        return Config.USE_SHORT_AFRAME_OFFSETS && (spriteFlags & 0x40000) != 0 ? (int) aframeOffsetYShort[af]
                : (int) aframeOffsetY[af];
    }

    final void setPaletteAlpha(int palette, int alpha) {
        boolean alphaFlag = this.hasAlpha;
        boolean halfAlpha = this.hasHalfAlpha;
        int[] colors = (int[]) getPalette(0, palette);
        int length = colors.length;
        if (halfAlpha) {
            for (int index = length - 1; index >= 0; index--) {
                colors[index] = ((colors[index] >>> 24) * alpha >> 8 & 0xff) << 24 | colors[index] & 0xffffff;
            }
        } else if (alphaFlag) {
            int mask = (alpha & 0xff) << 24;
            for (int index = length - 1; index >= 0; index--) {
                if ((colors[index] & 0xffffff) != 16711935 && colors[index] >> 24 != 0) {
                    colors[index] = colors[index] & 0xffffff | mask;
                }
            }
        } else {
            int mask = (alpha & 0xff) << 24;
            for (int index = length - 1; index >= 0; index--) {
                colors[index] = colors[index] & 0xffffff | mask;
            }
        }
    }

    // uses the red channel of maskPalette as alpha for palette
    final void applyAlphaMask(int palette, int maskPalette) {
        int index = 0;
        hasAlpha = true;
        hasHalfAlpha = true;
        int[] colors = (int[]) getPalette(0, palette);
        int[] mask = (int[]) getPalette(0, maskPalette);
        for (; index < colors.length; index++) {
            if ((colors[index] & 0xffffff) != 16711935 && colors[index] >> 24 != 0) {
                colors[index] &= 0xffffff;
                colors[index] |= (mask[index] & 0xff0000) << 8;
            }
        }
    }

    final int getFrameWidth(int frame) {
        int width;
        if (Config.USE_PRECOMPUTED_RECTS) {
            width = (spriteFlags & 0x400) == 0 && (drawFlags & 4) == 0 ? frameRects[(frame << 2) + 2] & 0xff
                    : frameRectsShort[(frame << 2) + 2] & 0xffff;
        } else {
            computeFrameRect(tempRect, frame, 0, 0, 0);
            width = tempRect[2] - tempRect[0];
        }
        return width;
    }

    final int getFrameHeight(int frame) {
        int height;
        if (Config.USE_PRECOMPUTED_RECTS) {
            height = (spriteFlags & 0x400) == 0 && (drawFlags & 4) == 0 ? frameRects[(frame << 2) + 3] & 0xff
                    : frameRectsShort[(frame << 2) + 3] & 0xffff;
        } else {
            computeFrameRect(tempRect, frame, 0, 0, 0);
            height = tempRect[3] - tempRect[1];
        }
        return height;
    }

    final int getFrameX(int frame) {
        int x;
        if (Config.USE_PRECOMPUTED_RECTS) {
            x = (spriteFlags & 0x400) == 0 && (drawFlags & 4) == 0 ? (int) frameRects[frame << 2]
                    : (int) frameRectsShort[frame << 2];
        } else {
            computeFrameRect(tempRect, frame, 0, 0, 0);
            x = tempRect[0];
        }
        return x;
    }

    final int getFrameY(int frame) {
        int y;
        if (Config.USE_PRECOMPUTED_RECTS) {
            y = (spriteFlags & 0x400) == 0 && (drawFlags & 4) == 0 ? (int) frameRects[(frame << 2) + 1]
                    : (int) frameRectsShort[(frame << 2) + 1];
        } else {
            computeFrameRect(tempRect, frame, 0, 0, 0);
            y = tempRect[1];
        }
        return y;
    }

    final Object getPaletteData(int palette) {
        return getPalette(0, palette);
    }

    final int getFrameCollisionRectCount(int frame) {
        return Config.USE_COLLISION_RECTS && frameCollisionOffsets != null
                ? frameCollisionOffsets[frame + 1] - frameCollisionOffsets[frame] : 0;
    }
}
