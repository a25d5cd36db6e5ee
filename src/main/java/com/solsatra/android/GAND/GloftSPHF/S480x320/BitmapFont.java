package com.solsatra.android.GAND.GloftSPHF.S480x320;

import app.graphics.Graphics;
import app.graphics.Image;
import java.lang.reflect.Array;

public final class BitmapFont {
   private static short[][] cacheKeys;

   private static int[] cacheCursors;

   private static int[] cacheCapacities;

   private static BitmapFont[][] cacheOwners;

   private static boolean markerFound;

   private static int markerX;

   private static int markerY;

   private static boolean markerFoundSaved;

   private static int savedPalette;

   private static int textWidth;

   private static int textHeight;

   private static short[] lineBreaks;

   static int[] scratchBuffer;

   private static int[] scratchBuffer2;

   private static int boundsLeft;

   private static int boundsTop;

   private static int boundsRight;

   private static int boundsBottom;

   private static boolean skipCharEnabled;

   private static char skipChar;

   static int[] targetPixels;

   static int viewWidth;

   static int viewHeight;

   static int targetMode;

   static int clipX;

   static int clipY;

   static int clipWidth;

   static int clipHeight;

   private static boolean lastRenderHasAlpha;

   static boolean resetFlagGlobal = false;

   private static boolean resetStateFlagA = false;

   private static int pendingCount = 0;

   private static int pendingIndex = 0;

   private static final boolean allowCaching = true;

   private static int[] cacheBuffer = null;

   static int textStart = -1;

   static int textEnd = -1;

   private static int textLimit = -1;

   private static int lastFrameIndex = -1;

   private static int lastAnimIndex = -1;

   private static int measureMode = 0;

   static int targetWidth = 480;

   static int targetHeight = 320;

   private static int drawCount = 0;

   private static int[] transformTable = new int[]{0, 2, 1, 3, 5, 7, 4, 6};

   private static int[] flipXTable = new int[]{1, 0, 3, 2, 6, 7, 4, 5};

   private static int[] flipYTable = new int[]{2, 3, 0, 1, 5, 4, 7, 6};

   private static int[] rotateTable = new int[]{4, 5, 6, 7, 3, 2, 1, 0};

   static int[] tempRect = new int[4];

   private static boolean debugEnabled = true;

   static boolean markerModeGlobal = false;

   static char separatorChar = '|';

   private static boolean separatorEnabled = false;

   private static boolean markerPending = false;

   private static int markerModule = -1;

   private static int lastMarkerModule = -1;

   private byte[] rawData;

   private short[] frameModuleCountsShort;

   private byte[] frameExtraBytes;

   private short[] frameExtraShorts;

   private byte[] animExtraBytes;

   private byte[] moduleExtraBytes;

   private short[][] auxShortTables;

   private byte[][] auxByteTables;

   private short[][][] auxShortBlocks;

   private int[][][] moduleRgbCache;

   private Image[] auxImages;

   private int[] cacheWidths;

   private int[] cacheHeights;

   private int[] cacheOffsetsX;

   private int[] cacheOffsetsY;

   private int[] cacheFlags;

   private int fontHeight;

   private int lineSpacing;

   private int spaceWidth;

   private int baselineOffset;

   private byte[] frameModuleIds;

   private byte[] frameModuleFlags;

   private short[] frameModuleXShort;

   private short[] frameModuleYShort;

   private byte[] frameModuleX;

   private byte[] frameModuleY;

   private byte[] frameModulePalettes;

   private byte[] animFrameCounts;

   short[] animFrameStarts;

   private byte[] animFrameIds;

   private short[] animFrameIdsShort;

   private byte[] animFrameTimes;

   private short[] animFrameXShort;

   private short[] animFrameYShort;

   private byte[] animFrameX;

   private byte[] animFrameY;

   private byte[] animFrameFlags;

   private short[][] moduleRemaps;

   private int currentRemap;

   private byte[] moduleData;

   private int[] moduleDataOffsets;

   int flags;

   int[][][] palettes;

   int paletteCount;

   private int[] paletteSizes;

   private int currentPalette;

   private short[][] charMap;

   private short charMapSize;

   private int moduleCount;

   private short[] moduleExtraX;

   private short[] moduleExtraY;

   private short[] moduleWidths;

   private short[] moduleHeights;

   private short[] shapeParams;

   private short[] shapeParamIndex;

   private byte[] frameModuleCounts;

   private short[] frameModuleStarts;

   private byte[] frameRects;

   private short[] frameRectsShort;

   private byte[] frameCollisionRects;

   private short[] frameCollisionRectsShort;

   private short[] frameCollisionStarts;

   private boolean hasAlpha;

   private boolean hasPartialAlpha;

   private int renderFlags;

   private short pixelFormat;

   private int[] paletteMasks;

   private int[] paletteShifts;

   private Image[][] moduleImages;

   private Image[][][] frameImages;

   private byte[] moduleTypes;

   private byte[] moduleTags;

   private int[] moduleColors;

   private int cacheSlot = -1;

   private int lastSlot = -1;

   private int lastLayer = -1;

   private boolean lazyLoaded = false;

   private boolean preloaded = false;

   private int loadedCount = 0;

   private boolean underline = false;

   private boolean bold = false;

   private byte[] pendingData = null;

   private int scale = -1;

   private int[] boundsCache = new int[4];

   private boolean boundsCached = false;

   private int lastFrame = -1;

   static void resetState(int mode) {
   }

   private int findSlot(int module) {
      if(this.shapeParamIndex != null) {
         for(int index = 0; index < this.shapeParamIndex.length; index += 2) {
            if(this.shapeParamIndex[index] == module) {
               return this.shapeParamIndex[index + 1];
            }
         }
      }

      return -1;
   }

   private int[] decodeFrame(int module) {
      return this.hasPixelsFlag(module) && this.decodePixels(this.getFrameDataFlag(module), this.moduleData, this.getPixelOffset(module), this.getItemWidth(module), this.getItemHeight(module))?scratchBuffer:null;
   }

   private int mapChar(int code) {
      short glyph;
      if(this.charMap == null) {
         glyph = 0;
      } else {
         int bucket = code % this.charMapSize;
         if(this.charMap[bucket][0] == code) {
            glyph = this.charMap[bucket][1];
         } else {
            int index = 2;
            int length = this.charMap[bucket].length;
            while(index < length && this.charMap[bucket][index] != code) {
               index += 2;
            }

            if(index >= length) {
               glyph = 1;
            } else {
               glyph = this.charMap[bucket][index + 1];
            }
         }
      }

      return glyph;
   }

   private final int charWidth(int glyph) {
      return this.scale >= 0?this.getGlyphAdvance(glyph, 0) * this.scale >> 8:this.getGlyphAdvance(glyph, 0);
   }

   static void enableSkip(boolean enabled) {
      skipCharEnabled = true;
   }

   static final int getTextWidth() {
      return textWidth;
   }

   static final int getTextHeight() {
      return textHeight;
   }

   private int getSpaceWidth() {
      return this.scale >= 0?this.spaceWidth * this.scale >> 8:this.spaceWidth;
   }

   private static int readShorts(byte[] data, int offset, short[] out, int outOffset, int count, boolean asBytes) {
      int index = 0;
      while(index < count) {
         short value;
         if(asBytes) {
            value = (short)data[offset];
            offset++;
         } else {
            value = (short)((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
            offset += 2;
         }

         out[index] = value;
         index++;
      }

      return offset;
   }

   private static final int getSlotEnd(short[] lines, int line) {
      return lines[line * 3 + 1];
   }

   private final void storeImage(int module, Object image) {
      if(this.cacheSlot >= 0 && this.moduleImages[this.currentPalette][module] == null) {
         int cursor = cacheCursors[this.cacheSlot];
         short key = cacheKeys[this.cacheSlot][cursor];
         int palette = key >> 10;
         int slot = key & 1023;
         if(key >= 0) {
            BitmapFont owner = cacheOwners[this.cacheSlot][cursor];
            if(owner != null) {
               owner.moduleImages[palette][slot] = null;
            }
         }

         short newKey = (short)((module & 1023) + (this.currentPalette << 10));
         cacheKeys[this.cacheSlot][cursor] = newKey;
         cacheOwners[this.cacheSlot][cursor] = this;
         cacheCursors[this.cacheSlot] = (cacheCursors[this.cacheSlot] + 1) % cacheCapacities[this.cacheSlot];
         this.moduleImages[this.currentPalette][module] = (Image)image;
      }

   }

   private void drawItem(Graphics g, int module, int x, int y, int transform, int[] size) {
      if(this.currentRemap >= 0) {
         module = this.moduleRemaps[this.currentRemap][module];
      }

      int sizeW = size[0];
      int sizeH = size[1];
      int height;
      int width;
      if((transform & 4) != 0) {
         height = sizeW;
         width = sizeH;
      } else {
         height = sizeH;
         width = sizeW;
      }

      if(this.getItemKind(module) != 0 && g != null) {
         if(GLLib.testRenderFlag(13)) {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            width = scaleX * width / 100;
            height = height * scaleY / 100;
         }

         g.setColor(this.moduleColors[module]);
         switch(this.moduleTypes[module]) {
         case 1:
            GLLib.drawRect(g, x, y, width - 1, height - 1);
            break;
         case 2:
            if((this.moduleColors[module] & 0xff000000) != 0xff000000 && (this.moduleColors[module] & 0xff000000) != 0) {
               GLLib.setARGBColor(this.moduleColors[module]);
               GLLib.fillAlphaRect(g, x, y, width, height);
               break;
            }

            GLLib.fillRect(g, x, y, width, height);
            break;
         case 3:
         case 4: {
            int slot = this.findSlot(module);
            if(slot != -1) {
               int startAngle = this.shapeParams[slot];
               int arcAngle = this.shapeParams[slot + 1];
               if((transform & 1) != 0) {
                  startAngle = 90 - startAngle;
               }

               if((transform & 2) != 0) {
                  arcAngle = -arcAngle;
                  startAngle = -startAngle;
               }

               if((transform & 4) != 0) {
                  startAngle -= 90;
               }

               if(this.moduleTypes[module] == 3) {
                  GLLib.fillArc(g, x, y, width, height, startAngle, arcAngle);
                  break;
               }

               GLLib.drawArc(g, x, y, width, height, startAngle, arcAngle);
            }
            break;
         }
         case 6:
         case 7: {
            int slot = this.findSlot(module);
            if(slot != -1) {
               short pointX1 = this.shapeParams[slot];
               short pointY1 = this.shapeParams[slot + 1];
               short pointX2 = this.shapeParams[slot + 2];
               short pointY2 = this.shapeParams[slot + 3];
               int originX;
               int dx1;
               int dx2;
               if((transform & 1) != 0) {
                  dx1 = -pointX1;
                  dx2 = -pointX2;
                  originX = (GLLib.abs(dx1) > GLLib.abs(dx2)?GLLib.abs(dx1):GLLib.abs(dx2)) + x;
               } else {
                  originX = x;
                  dx2 = pointX2;
                  dx1 = pointX1;
               }

               int originY;
               int dy1;
               int dy2;
               if((transform & 2) != 0) {
                  dy1 = -pointY1;
                  dy2 = -pointY2;
                  originY = (GLLib.abs(dy1) > GLLib.abs(dy2)?GLLib.abs(dy1):GLLib.abs(dy2)) + y;
               } else {
                  dy2 = pointY2;
                  dy1 = pointY1;
                  originY = y;
               }

               int finalY2;
               int finalX;
               int finalY1;
               if((transform & 4) != 0) {
                  int maxY = GLLib.abs(dy1) > GLLib.abs(dy2)?GLLib.abs(dy1):GLLib.abs(dy2);
                  finalY2 = dx2;
                  finalX = x - (originY - y) + maxY;
                  originY = originX - x + y;
                  finalY1 = dx1;
                  dx1 = -dy1;
                  dx2 = -dy2;
               } else {
                  finalY2 = dy2;
                  finalX = originX;
                  finalY1 = dy1;
               }

               if(this.moduleTypes[module] == 6) {
                  GLLib.drawLine(g, finalX, originY, finalX + dx1, originY + finalY1);
                  GLLib.drawLine(g, dx1 + finalX, finalY1 + originY, finalX + dx2, originY + finalY2);
                  GLLib.drawLine(g, finalX, originY, dx2 + finalX, originY + finalY2);
                  break;
               }

               GLLib.fillTriangle(g, finalX, originY, dx1 + finalX, finalY1 + originY, finalX + dx2, finalY2 + originY);
            }
            break;
         }
         case 8: {
            int right = x + width;
            int bottom = y + height;
            int left;
            if((transform & 1) != 0) {
               left = right;
               right = x;
            } else {
               left = x;
            }

            int top;
            if((transform & 2) != 0) {
               top = bottom;
               bottom = y;
            } else {
               top = y;
            }

            if((transform & 4) != 0) {
               int swap = left;
               left = right;
               right = swap;
            }

            GLLib.drawLine(g, left, top, right, bottom);
            break;
         }
         case 9: {
            int slot = this.findSlot(module);
            if(slot != -1) {
               int startColor = this.moduleColors[module];
               int otherColor = this.shapeParams[slot] & 0xffff | this.shapeParams[slot + 1] << 16 & 0xffff0000;
               short direction = this.shapeParams[slot + 2];
               if((transform & 1) == 0 || direction >= 2) {
                  int swap = otherColor;
                  otherColor = startColor;
                  startColor = swap;
               }

               int endColor;
               if((transform & 2) != 0 && direction > 1) {
                  endColor = otherColor;
               } else {
                  endColor = startColor;
                  startColor = otherColor;
               }

               int gradient;
               if(direction == 0) {
                  gradient = 4;
               } else if(direction == 1) {
                  gradient = 8;
               } else if(direction == 2) {
                  gradient = 16;
               } else {
                  gradient = 32;
               }

               if((transform & 4) != 0) {
                  if(gradient == 4) {
                     gradient = 16;
                  } else if(gradient == 8) {
                     gradient = 32;
                  } else if(gradient == 16) {
                     gradient = 8;
                  } else if(gradient == 32) {
                     gradient = 4;
                  }
               }

               GLLib.drawGradientEdge(g, x, y, width, height, startColor, endColor, gradient);
            }
            break;
         }
         default:
            break;
         }
      } else if(measureMode == 1) {
         if(this.getItemKind(module) == 5) {
            x -= width >> 1;
            y -= height >> 1;
         }

         if(x < boundsLeft) {
            boundsLeft = x;
         }

         if(y < boundsTop) {
            boundsTop = y;
         }

         if(x + width > boundsRight) {
            boundsRight = width + x;
         }

         if(y + height > boundsBottom) {
            boundsBottom = height + y;
         }
      } else if(this.getItemKind(module) == 0 && width > 0 && height > 0 && (!GLLib.isTargetValid(g) || isVisible(g, x, y, width, height))) {
         int[] pixels = null;
         Image image = null;
         if((this.flags & 0x1000008) != 0) {
            if(this.moduleImages != null && this.moduleImages[this.currentPalette] != null) {
               image = this.moduleImages[this.currentPalette][module];
            }

            if(this.moduleRgbCache != null && this.moduleRgbCache[this.currentPalette] != null) {
               pixels = this.moduleRgbCache[this.currentPalette][module];
            }

            boolean alpha = this.hasAlpha;
            if(image == null) {
               if(pixels == null) {
                  pixels = this.decodeFrame(module);
               }

               if(pixels != null) {
                  boolean effectDrawn;
                  if(GLLib.effectsEnabled && GLLib.getRenderFlagMask() != 0) {
                     pixels = GLLib.drawRgbScaled(g, pixels, x, y, sizeW, sizeH, transform, alpha, this.hasPartialAlpha, true);
                     if(pixels == null) {
                        return;
                     }

                     alpha = GLLib.colorKeyed;
                     transform = 0;
                     x = GLLib.offsetX;
                     y = GLLib.offsetY;
                     sizeW = GLLib.srcWidth;
                     sizeH = GLLib.srcHeight;
                     GLLib.drawRgbTransformed(g, pixels, 0, sizeW, x, y, sizeW, sizeH, alpha, alpha, 0, -1, false);
                     effectDrawn = true;
                     width = sizeW;
                     height = sizeH;
                  } else {
                     effectDrawn = false;
                  }

                  if(this.cacheSlot >= 0) {
                     if(this.moduleImages == null) {
                        this.moduleImages = new Image[this.paletteCount][];

                        for(int palette = 0; palette < this.paletteCount; ++palette) {
                           this.moduleImages[palette] = new Image[this.moduleCount];
                        }
                     }

                     Image created;
                     if((transform & 4) != 0) {
                        created = GLLib.createImage(pixels, height, width, this.hasAlpha);
                     } else {
                        created = GLLib.createImage(pixels, width, height, this.hasAlpha);
                     }

                     this.storeImage(module, created);
                     if(!effectDrawn) {
                        if(created != null) {
                           if(transformTable[transform & 7] == 0) {
                              g.drawImageAnchored(created, x, y, 0);
                           } else if((transform & 4) != 0) {
                              g.drawImage(created, 0, 0, height, width, transformTable[transform & 7], x, y, 0);
                           } else {
                              g.drawImage(created, 0, 0, width, height, transformTable[transform & 7], x, y, 0);
                           }
                        }
                     }
                  } else if(!effectDrawn) {
                     GLLib.drawRgbWithTransform(g, pixels, 0, sizeW, x, y, sizeW, sizeH, alpha, alpha, transform);
                  }
               }
            } else if(GLLib.effectsEnabled && GLLib.getRenderFlagMask() != 0) {
               int[] effected = GLLib.grabImagePixels(g, image, x, y, sizeW, sizeH, transform, alpha, this.hasPartialAlpha, true);
               if(effected != null) {
                  boolean effectAlpha = GLLib.colorKeyed;
                  int effectX = GLLib.offsetX;
                  int effectY = GLLib.offsetY;
                  int effectWidth = GLLib.srcWidth;
                  GLLib.drawRgbRegion(g, effected, 0, effectWidth, effectX, effectY, effectWidth, GLLib.srcHeight, effectAlpha);
               }
            } else if(targetPixels != null) {
               int[] buffer = getScratchBuffer(targetPixels);
               GLLib.drawImageRgb(image, buffer, 0, sizeW, 0, 0, sizeW, sizeH);
               GLLib.drawRgbTransformed(g, buffer, 0, sizeW, x, y, sizeW, sizeH, alpha, alpha, transform, -1, false);
            } else {
               this.storeImage(module, image);
               if(image != null) {
                  if(transformTable[transform & 7] == 0) {
                     g.drawImageAnchored(image, x, y, 0);
                  } else {
                     g.drawImage(image, 0, 0, sizeW, sizeH, transformTable[transform & 7], x, y, 0);
                  }
               }
            }
         }
      }

   }

   private void drawString(Graphics g, String text, int x, int y, int anchor, boolean savePalette) {
      this.drawTextFull(g, text, (char[])null, x, y, anchor, savePalette, true);
   }

   private void drawLines(Graphics g, String text, short[] lines, int x, int y, int startLine, int lineCount, int anchor, int limit, boolean reverse) {
      short totalLines = lines[0];
      int lineHeight = this.getTextHeightOf();
      if(lineCount == -1) {
         lineCount = totalLines;
      }

      if(startLine + lineCount > totalLines) {
         lineCount = totalLines - startLine;
      }

      int lineStep = this.getLineSpacing() + lineHeight;
      if((anchor & 32) != 0) {
         y -= (lineCount - 1) * lineStep;
      } else if((anchor & 2) != 0) {
         y -= (lineCount - 1) * lineStep >> 1;
      }

      savedPalette = this.currentPalette;
      boolean savedBold = this.bold;
      boolean savedUnderline = this.underline;
      if(limit >= 0) {
         int start;
         if(startLine > 0) {
            start = getSlotEnd(lines, startLine - 1);
         } else {
            start = 0;
         }

         textLimit = start;
         textLimit = start + limit;
      }

      int clipTop = GLLib.clipYOf(g);
      int clipBottom = GLLib.clipHeightOf(g) + clipTop;
      int minY = clipTop - lineStep;
      int maxY = clipBottom + lineStep;
      if(reverse) {
         int line = totalLines - 1;

         for(int drawn = 0; line >= startLine && drawn <= lineCount - 1; --line) {
            textStart = line > 0?getSlotEnd(lines, line - 1):0;
            textEnd = getSlotEnd(lines, line);
            if(textStart < text.length() && text.charAt(textStart) == '\n') {
               ++textStart;
            }

            int lineY = drawn * lineStep + y;
            if(lineY >= minY) {
               if(lineY > maxY) {
                  break;
               }

               int lineX;
               if((anchor & 43) != 0) {
                  if(this.scale >= 0) {
                     if((anchor & 8) != 0) {
                        lineX = x - (getSlotWidth(lines, line) * this.scale >> 8);
                     } else if((anchor & 1) != 0) {
                        lineX = x - (getSlotWidth(lines, line) * this.scale >> 9);
                     } else {
                        lineX = x;
                     }
                  } else if((anchor & 8) != 0) {
                     lineX = x - getSlotWidth(lines, line);
                  } else if((anchor & 1) != 0) {
                     lineX = x - (getSlotWidth(lines, line) >> 1);
                  } else {
                     lineX = x;
                  }

                  if((anchor & 32) != 0) {
                     lineY -= this.getTextHeightOf();
                  } else if((anchor & 2) != 0) {
                     lineY -= this.getTextHeightOf() >> 1;
                  }
               } else {
                  lineX = x;
               }

               int attributes = getSlotAttr(lines, line);
               this.bold = (attributes & 4096) != 0;
               this.underline = (attributes & 8192) != 0;
               this.setLayer(attributes & 4095);
               this.drawString(g, text, lineX, lineY, 0, false);
            }

            ++drawn;
         }
      } else {
         for(int drawn = 0; startLine < totalLines && drawn <= lineCount - 1; ++startLine) {
            textStart = startLine > 0?getSlotEnd(lines, startLine - 1):0;
            textEnd = getSlotEnd(lines, startLine);
            if(textStart < text.length() && text.charAt(textStart) == '\n') {
               ++textStart;
            }

            int lineY = drawn * lineStep + y;
            if(lineY >= minY) {
               if(lineY > maxY) {
                  break;
               }

               int lineX;
               if((anchor & 43) != 0) {
                  if(this.scale >= 0) {
                     if((anchor & 8) != 0) {
                        lineX = x - (getSlotWidth(lines, startLine) * this.scale >> 8);
                     } else if((anchor & 1) != 0) {
                        lineX = x - (getSlotWidth(lines, startLine) * this.scale >> 9);
                     } else {
                        lineX = x;
                     }
                  } else if((anchor & 8) != 0) {
                     lineX = x - getSlotWidth(lines, startLine);
                  } else if((anchor & 1) != 0) {
                     lineX = x - (getSlotWidth(lines, startLine) >> 1);
                  } else {
                     lineX = x;
                  }

                  if((anchor & 32) != 0) {
                     lineY -= this.getTextHeightOf();
                  } else if((anchor & 2) != 0) {
                     lineY -= this.getTextHeightOf() >> 1;
                  }
               } else {
                  lineX = x;
               }

               int attributes = getSlotAttr(lines, startLine);
               this.bold = (attributes & 4096) != 0;
               this.underline = (attributes & 8192) != 0;
               this.setLayer(attributes & 4095);
               this.drawString(g, text, lineX, lineY, 0, false);
            }

            ++drawn;
         }
      }

      textStart = -1;
      textEnd = -1;
      textLimit = -1;
      this.currentPalette = savedPalette;
      this.bold = savedBold;
      this.underline = savedUnderline;
   }

   private void measureText(String text, char[] chars) {
      if(text != null || chars != null) {
         textWidth = 0;
         textHeight = this.getTextHeightOf();
         boolean useString = text != null;
         int index = textStart >= 0?textStart:0;
         int end = useString?(textEnd >= 0?textEnd:text.length()):(textEnd >= 0?textEnd:chars.length);
         boolean bold = this.bold;
         int lineWidth = 0;

         for(; index < end; ++index) {
            char c;
            if(useString) {
               c = text.charAt(index);
            } else {
               c = chars[index];
            }

            if(c == '\\') {
               ++index;
               if((useString?text.charAt(index):chars[index]) == '^') {
                  if(!bold) {
                     bold = true;
                  } else {
                     bold = false;
                  }
               }
            } else {
               int glyph;
               if(c > ' ') {
                  if(skipCharEnabled && c == skipChar) {
                     continue;
                  }

                  glyph = this.mapChar(c);
               } else {
                  if(c == ' ' || c == separatorChar) {
                     if(c == ' ') {
                        lineWidth += this.getSpaceWidth();
                     }
                     continue;
                  }

                  if(c == ' ') {
                     lineWidth += this.getSpaceWidth();
                     continue;
                  }

                  if(c == '\n') {
                     if(lineWidth > textWidth) {
                        textWidth = lineWidth;
                     }

                     textHeight += this.getLineSpacing() + this.getTextHeightOf();
                     lineWidth = 0;
                     continue;
                  }

                  if(c == '\u0001') {
                     ++index;
                     continue;
                  }

                  if(c != '\u0002') {
                     continue;
                  }

                  ++index;
                  if(useString) {
                     glyph = text.charAt(index);
                  } else {
                     glyph = chars[index];
                  }
               }

               lineWidth = this.charWidth(glyph) + this.getCharSpacing() + lineWidth;
               if(bold) {
                  ++lineWidth;
               }
            }
         }

         if(lineWidth > textWidth) {
            textWidth = lineWidth;
         }

         if(textWidth > 0) {
            textWidth -= this.getCharSpacing();
         }

      }
   }

   private void computeBounds(int[] rect, int frame, int x, int y, int transform) {
      this.computeItemBounds(rect, frame, 0, 0, 0, false, true);
   }

   static void fillRect(int[] pixels, int bufferWidth, int bufferHeight, int alphaMode, int x, int y, int width, int height, int color) {
      if(width > 0 && height > 0) {
         int left = x > 0?x:0;
         int right = x + width < bufferWidth?x + width:bufferWidth;
         int top = y > 0?y:0;
         if(y + height < bufferHeight) {
            bufferHeight = y + height;
         }

         if(left <= clipX) {
            left = clipX;
         }

         if(right >= clipX + clipWidth) {
            right = clipX + clipWidth;
         }

         if(top <= clipY) {
            top = clipY;
         }

         if(bufferHeight >= clipY + clipHeight) {
            bufferHeight = clipY + clipHeight;
         }

         if(left <= right && top <= bufferHeight) {
            int alpha = color >>> 24;
            if(alpha != 0) {
               int spanWidth = right - left;
               int rows = bufferHeight - top;
               int skip = bufferWidth - spanWidth;
               int index = bufferWidth * top + left - 1;
               if(alpha == 255) {
                  while(--rows >= 0) {
                     int count = spanWidth;
                     while(--count >= 0) {
                        ++index;
                        pixels[index] = color;
                     }

                     index += skip;
                  }
               } else {
                  int colorRB = 0xff00ff & color;
                  int colorG = 0xff00 & color;
                  if(alphaMode == 0) {
                     int inverse = 255 - alpha;

                     while(--rows >= 0) {
                        int count = spanWidth;
                        while(--count >= 0) {
                           ++index;
                           pixels[index] = 0xff000000 | (((pixels[index] & 0xff00ff) - colorRB) * inverse >> 8) + colorRB & 0xff00ff | (((pixels[index] & 0xff00) - colorG) * inverse >> 8) + colorG & 0xff00;
                        }

                        index += skip;
                     }
                  } else {
                     while(--rows >= 0) {
                        int count = spanWidth;
                        while(--count >= 0) {
                           ++index;
                           int dstAlpha = pixels[index] >>> 24;
                           if(dstAlpha == 0) {
                              pixels[index] = color;
                              continue;
                           }

                           if(dstAlpha == 255) {
                              int inverse = 255 - alpha;
                              pixels[index] = 0xff000000 | (((pixels[index] & 0xff00ff) - colorRB) * inverse >> 8) + colorRB & 0xff00ff | (((pixels[index] & 0xff00) - colorG) * inverse >> 8) + colorG & 0xff00;
                              continue;
                           }

                           int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                           if(outAlpha == 0) {
                              pixels[index] = 0;
                              continue;
                           }

                           int dstWeight = dstAlpha * (255 - alpha);
                           int red = (((pixels[index] >> 16 & 255) * dstWeight >> 8) + (color >> 16 & 255) * alpha) / outAlpha;
                           int green = (((pixels[index] >> 8 & 255) * dstWeight >> 8) + (color >> 8 & 255) * alpha) / outAlpha;
                           int blue = ((dstWeight * (pixels[index] & 255) >> 8) + (color & 255) * alpha) / outAlpha;
                           if(red > 255) {
                              red = 255;
                           }

                           if(green > 255) {
                              green = 255;
                           }

                           if(blue > 255) {
                              blue = 255;
                           }

                           pixels[index] = blue | (outAlpha << 24 | red << 16 | green << 8);
                        }

                        index += skip;
                     }
                  }
               }
            }
         }
      }
   }

   static void blitPixels(int[] dst, int dstWidth, int dstHeight, int dstHasAlpha, int x, int y, int[] src, int width, int height, int mode, int transform, int unused) {
      if(width > 0 && height > 0) {
         if((transform & 4) == 0) {
            // from here on "height" is the horizontal and "width" the vertical extent on screen
            int swap = height;
            height = width;
            width = swap;
         }

         int left = x > 0?x:0;
         int right = x + height < dstWidth?x + height:dstWidth;
         int top = y > 0?y:0;
         if(y + width < dstHeight) {
            dstHeight = y + width;
         }

         if(left <= clipX) {
            left = clipX;
         }

         if(right >= clipX + clipWidth) {
            right = clipX + clipWidth;
         }

         if(top <= clipY) {
            top = clipY;
         }

         if(dstHeight >= clipY + clipHeight) {
            dstHeight = clipY + clipHeight;
         }

         if(left <= right && top <= dstHeight) {
            int spanX = right - left;
            int spanY = dstHeight - top;
            int srcSkip = height - spanX;
            int orientation = transform & 7;
            int srcStride;
            int rows;
            if((orientation & 4) != 0) {
               srcStride = width;
               srcSkip = width - spanY;
               rows = spanX;
               spanX = spanY;
            } else {
               srcStride = height;
               rows = spanY;
               height = width;
            }

            int dstStep;
            int dstIndex;
            int srcIndex;
            int dstRowSkip;
            if(orientation == 0) {
               dstStep = 1;
               dstIndex = dstWidth * top + left - 1;
               srcIndex = left - x + (top - y) * srcStride - 1;
               dstRowSkip = dstWidth - spanX;
            } else if(orientation == 1) {
               dstStep = -1;
               dstIndex = dstWidth * top + right;
               srcIndex = srcStride - (right - x) + (top - y) * srcStride - 1;
               dstRowSkip = dstWidth + spanX;
            } else if(orientation == 2) {
               dstRowSkip = -(dstWidth + spanX);
               dstStep = 1;
               dstIndex = dstWidth * (dstHeight - 1) + left - 1;
               srcIndex = (height - (dstHeight - y)) * srcStride + (left - x) - 1;
            } else if(orientation == 3) {
               dstRowSkip = -(dstWidth - spanX);
               dstStep = -1;
               dstIndex = dstWidth * (dstHeight - 1) + right;
               srcIndex = (height - (dstHeight - y)) * srcStride + (srcStride - (right - x)) - 1;
            } else if(orientation == 4) {
               dstStep = dstWidth;
               srcIndex = (height - (right - x)) * srcStride + (top - y) - 1;
               dstRowSkip = -(dstWidth * spanX) - 1;
               dstIndex = (top - 1) * dstWidth + right - 1;
            } else if(orientation == 5) {
               dstRowSkip = dstWidth * spanX - 1;
               dstStep = -dstWidth;
               dstIndex = dstWidth * dstHeight + right - 1;
               srcIndex = srcStride - (dstHeight - y) + (height - (right - x)) * srcStride - 1;
            } else if(orientation == 6) {
               dstStep = dstWidth;
               srcIndex = (left - x) * srcStride + (top - y) - 1;
               dstRowSkip = -(dstWidth * spanX) + 1;
               dstIndex = (top - 1) * dstWidth + left;
            } else if(orientation == 7) {
               dstRowSkip = dstWidth * spanX + 1;
               dstStep = -dstWidth;
               dstIndex = dstWidth * dstHeight + left;
               srcIndex = srcStride - (dstHeight - y) + (left - x) * srcStride - 1;
            } else {
               srcIndex = 0;
               dstIndex = 0;
               dstRowSkip = 0;
               dstStep = 0;
            }

            if(mode == 0) {
               while(--rows >= 0) {
                  int count = spanX;
                  while(--count >= 0) {
                     dstIndex += dstStep;
                     ++srcIndex;
                     dst[dstIndex] = src[srcIndex];
                  }

                  dstIndex += dstRowSkip;
                  srcIndex += srcSkip;
               }
            } else if(mode == 1) {
               while(--rows >= 0) {
                  int count = spanX;
                  while(--count >= 0) {
                     dstIndex += dstStep;
                     ++srcIndex;
                     if((src[srcIndex] & 0xff000000) != 0) {
                        dst[dstIndex] = src[srcIndex];
                     }
                  }

                  dstIndex += dstRowSkip;
                  srcIndex += srcSkip;
               }
            } else if(dstHasAlpha == 0) {
               while(--rows >= 0) {
                  int count = spanX;
                  while(--count >= 0) {
                     dstIndex += dstStep;
                     ++srcIndex;
                     int srcAlpha = src[srcIndex] >>> 24;
                     if(srcAlpha == 255) {
                        dst[dstIndex] = src[srcIndex];
                        continue;
                     }

                     if(srcAlpha != 0) {
                        int dstRB = dst[dstIndex] & 0xff00ff;
                        int blendedRB = 0xff000000 | dstRB + (((src[srcIndex] & 0xff00ff) - dstRB) * srcAlpha >> 8) & 0xff00ff;
                        int dstG = dst[dstIndex] & 0xff00;
                        dst[dstIndex] = (srcAlpha * ((src[srcIndex] & 0xff00) - dstG) >> 8) + dstG & 0xff00 | blendedRB;
                     }
                  }

                  dstIndex += dstRowSkip;
                  srcIndex += srcSkip;
               }
            } else if(mode == 3) {
               while(--rows >= 0) {
                  int count = spanX;
                  while(--count >= 0) {
                     dstIndex += dstStep;
                     ++srcIndex;
                     if(src[srcIndex] != -1) {
                        dst[dstIndex] = src[srcIndex];
                     }
                  }

                  dstIndex += dstRowSkip;
                  srcIndex += srcSkip;
               }
            } else {
               while(--rows >= 0) {
                  int count = spanX;
                  while(--count >= 0) {
                     dstIndex += dstStep;
                     ++srcIndex;
                     int dstAlpha = dst[dstIndex] >>> 24;
                     int srcAlpha = src[srcIndex] >>> 24;
                     if(dstAlpha != 0 && srcAlpha != 255) {
                        if(srcAlpha != 0) {
                           if(dstAlpha == 255) {
                              int dstRB = dst[dstIndex] & 0xff00ff;
                              int blendedRB = 0xff000000 | dstRB + (((src[srcIndex] & 0xff00ff) - dstRB) * srcAlpha >> 8) & 0xff00ff;
                              int dstG = dst[dstIndex] & 0xff00;
                              dst[dstIndex] = blendedRB | (srcAlpha * ((src[srcIndex] & 0xff00) - dstG) >> 8) + dstG & 0xff00;
                              continue;
                           }

                           int outAlpha = 65025 - (255 - dstAlpha) * (255 - srcAlpha) >> 8;
                           if(outAlpha == 0) {
                              dst[dstIndex] = 0;
                              continue;
                           }

                           int dstWeight = dstAlpha * (255 - srcAlpha);
                           int red = (((dst[dstIndex] >> 16 & 255) * dstWeight >> 8) + (src[srcIndex] >> 16 & 255) * srcAlpha) / outAlpha;
                           int green = (((dst[dstIndex] >> 8 & 255) * dstWeight >> 8) + (src[srcIndex] >> 8 & 255) * srcAlpha) / outAlpha;
                           int blue = ((dstWeight * (dst[dstIndex] & 255) >> 8) + srcAlpha * (src[srcIndex] & 255)) / outAlpha;
                           int clampedRed = red > 255?255:red;
                           int clampedGreen = green > 255?255:green;
                           if(blue > 255) {
                              blue = 255;
                           }

                           dst[dstIndex] = blue | (clampedRed << 16 | outAlpha << 24 | clampedGreen << 8);
                        }
                        continue;
                     }

                     dst[dstIndex] = src[srcIndex];
                  }

                  dstIndex += dstRowSkip;
                  srcIndex += srcSkip;
               }
            }
         }
      }
   }

   private void computeItemBounds(int[] rect, int frame, int x, int y, int transform, boolean unused, boolean measureDrawn) {
      if(!measureDrawn) {
         int frameX = this.getFrameX(frame);
         int frameY = this.getFrameY(frame);
         int frameWidth = this.getFrameWidth(frame);
         int frameHeight = this.getFrameHeight(frame);
         if((transform & 1) != 0) {
            frameX = -frameX - frameWidth;
         }

         if((transform & 2) != 0) {
            frameY = -frameY - frameHeight;
         }

         int left;
         int width;
         if((transform & 4) != 0) {
            left = -frameY - frameHeight;
            width = frameHeight;
            frameHeight = frameWidth;
            frameY = frameX;
         } else {
            left = frameX;
            width = frameWidth;
         }

         boundsLeft = left + x;
         boundsTop = frameY + y;
         boundsRight = width + boundsLeft;
         boundsBottom = boundsTop + frameHeight;
      } else {
         boundsLeft = Integer.MAX_VALUE;
         boundsTop = Integer.MAX_VALUE;
         boundsRight = Integer.MIN_VALUE;
         boundsBottom = Integer.MIN_VALUE;
         measureMode = 1;
         this.drawFrame((Graphics)null, frame, x, y, transform);
         measureMode = 0;
      }

      rect[0] = boundsLeft;
      rect[1] = boundsTop;
      rect[2] = boundsRight;
      rect[3] = boundsBottom;
   }

   static void copyRegion(int[] src, int srcWidth, int srcHeight, int[] dst, int dstOffset, int dstStride, int x, int y, int width, int height) {
      int left = x > 0?x:0;
      int right = x + width < srcWidth?x + width:srcWidth;
      int top = y > 0?y:0;
      if(y + height < srcHeight) {
         srcHeight = y + height;
      }

      if(left <= right && top <= srcHeight) {
         int spanX = right - left;
         int dstIndex = dstOffset + (width - (right - left) + (height - (srcHeight - top)) * dstStride - 1);
         int rows = srcHeight - top;
         int srcIndex = x + width - (right - left) + (y + height - (srcHeight - top)) * srcWidth - 1;

         while(--rows >= 0) {
            int count = spanX;
            while(--count >= 0) {
               ++dstIndex;
               ++srcIndex;
               dst[dstIndex] = src[srcIndex];
            }

            dstIndex = dstStride - spanX + dstIndex;
            srcIndex += srcWidth - spanX;
         }
      }
   }

   private boolean decodePixels(int paletteGroup, byte[] data, int offset, int width, int height) {
      int outIndex = 0;
      int count = width * height;
      if(scratchBuffer == null) {
         scratchBuffer = new int[50300];
      }

      int[] palette = (int[])this.getImage(paletteGroup, this.currentPalette);
      boolean decoded;
      if(palette == null) {
         decoded = false;
      } else {
         if(this.pixelFormat == 25840) {
            // run length packed into the bits above the palette index
            int pos = offset;
            while(outIndex < count) {
               int value = data[pos++] & 255;
               int color = palette[this.paletteMasks[paletteGroup] & value];
               int run = value >> this.paletteShifts[paletteGroup];
               while(run-- >= 0) {
                  scratchBuffer[outIndex++] = color;
               }
            }
         } else if(this.pixelFormat == 10225) {
            int pos = offset;
            while(outIndex < count) {
               int value = data[pos++] & 255;
               if(value > 127) {
                  int color = palette[data[pos++] & 255];
                  value -= 128;
                  while(value-- > 0) {
                     scratchBuffer[outIndex++] = color;
                  }
               } else {
                  scratchBuffer[outIndex++] = palette[value];
               }
            }
         } else if(this.pixelFormat == 22258) {
            int pos = offset - 1;
            int out = -1;
            --count;
            while(out < count) {
               ++pos;
               int value = data[pos];
               if(value < 0) {
                  value += 128;
                  do {
                     ++out;
                     ++pos;
                     scratchBuffer[out] = palette[data[pos] & 255];
                  } while(--value > 0);
                  continue;
               }

               ++pos;
               int color = palette[data[pos] & 255];
               do {
                  ++out;
                  scratchBuffer[out] = color;
               } while(--value > 0);
            }
         } else if(this.pixelFormat == 5632) {
            int bytes = count + ((count & 1) == 0?0:2) >> 1;
            int pos = offset;
            while(--bytes >= 0) {
               byte value = data[pos];
               scratchBuffer[outIndex++] = palette[value >> 4 & 15];
               scratchBuffer[outIndex++] = palette[value & 15];
               ++pos;
            }
         } else if(this.pixelFormat == 1024) {
            int bytes = count + ((count & 3) == 0?0:4) >> 2;
            int pos = offset;
            while(--bytes >= 0) {
               byte value = data[pos++];
               scratchBuffer[outIndex++] = palette[value >> 6 & 3];
               scratchBuffer[outIndex++] = palette[value >> 4 & 3];
               scratchBuffer[outIndex++] = palette[value >> 2 & 3];
               scratchBuffer[outIndex++] = palette[value & 3];
            }
         } else if(this.pixelFormat == 512) {
            int bytes = count + ((count & 7) == 0?0:8) >> 3;
            int pos = offset;
            while(--bytes >= 0) {
               byte value = data[pos++];
               scratchBuffer[outIndex++] = palette[value >> 7 & 1];
               scratchBuffer[outIndex++] = palette[value >> 6 & 1];
               scratchBuffer[outIndex++] = palette[value >> 5 & 1];
               scratchBuffer[outIndex++] = palette[value >> 4 & 1];
               scratchBuffer[outIndex++] = palette[value >> 3 & 1];
               scratchBuffer[outIndex++] = palette[value >> 2 & 1];
               scratchBuffer[outIndex++] = palette[value >> 1 & 1];
               scratchBuffer[outIndex++] = palette[value & 1];
            }
         } else if(this.pixelFormat == 22018) {
            int pos = offset;
            while(--count >= 0) {
               scratchBuffer[outIndex] = palette[data[pos] & 255];
               ++outIndex;
               ++pos;
            }
         } else if(this.pixelFormat == -23198) {
            int pos = offset;
            while(--count >= 0) {
               scratchBuffer[outIndex] = (data[pos] & 255) << 24 | palette[data[pos + 1] & 255] & 0xffffff;
               ++outIndex;
               pos += 2;
            }
         } else if(this.pixelFormat == -24281) {
            int pos = offset;
            while(outIndex < count) {
               int value = data[pos++] & 255;
               if(value > 127) {
                  int color = palette[data[pos++] & 255];
                  value -= 128;
                  while(value-- > 0) {
                     scratchBuffer[outIndex++] = color;
                  }
               } else {
                  scratchBuffer[outIndex++] = palette[value];
               }
            }

            // separate alpha channel, 254 introduces a run
            int alphaIndex = 0;
            while(alphaIndex < count) {
               int value = data[pos++] & 255;
               if(value == 254) {
                  int run = data[pos++] & 255;
                  int alpha = data[pos++] & 255;
                  while(run-- > 0) {
                     scratchBuffer[alphaIndex] = alpha << 24 | scratchBuffer[alphaIndex] & 0xffffff;
                     ++alphaIndex;
                  }
               } else {
                  scratchBuffer[alphaIndex] = value << 24 | scratchBuffer[alphaIndex] & 0xffffff;
                  ++alphaIndex;
               }
            }
         } else if(this.pixelFormat == -23978) {
            int pos = offset;
            while(outIndex < count) {
               int value = data[pos++] & 255;
               if(value > 127) {
                  value -= 128;
                  while(value-- > 0) {
                     scratchBuffer[outIndex++] = palette[data[pos++] & 255];
                  }
               } else {
                  int color = palette[data[pos++] & 255];
                  while(value-- > 0) {
                     scratchBuffer[outIndex++] = color;
                  }
               }
            }

            int alphaIndex = 0;
            while(alphaIndex < count) {
               int value = data[pos++] & 255;
               if(value == 254) {
                  int run = data[pos++] & 255;
                  int alpha = data[pos++] & 255;
                  while(run-- > 0) {
                     scratchBuffer[alphaIndex] = alpha << 24 | scratchBuffer[alphaIndex] & 0xffffff;
                     ++alphaIndex;
                  }
               } else {
                  scratchBuffer[alphaIndex] = value << 24 | scratchBuffer[alphaIndex] & 0xffffff;
                  ++alphaIndex;
               }
            }
         }

         decoded = true;
      }

      return decoded;
   }

   private static boolean isVisible(Graphics g, int x, int y, int width, int height) {
      int clipLeft = GLLib.clipXOf(g);
      int clipTop = GLLib.clipYOf(g);
      int clipW = GLLib.clipWidthOf(g);
      int clipH = GLLib.clipHeightOf(g);
      if(GLLib.testRenderFlag(13)) {
         int scaleX = GLLib.getScaleX();
         int scaleY = GLLib.getScaleY();
         width = scaleX * width / 100;
         height = scaleY * height / 100;
      } else if(GLLib.testRenderFlag(15)) {
         return true;
      }

      return width + x >= clipLeft && height + y >= clipTop && x < clipLeft + clipW && y < clipTop + clipH;
   }

   private boolean drawImageOrPixels(Graphics g, int frame, int[] pixels, Image image, int x, int y, int width, int height, int transform) {
      int[] result;
      if(pixels != null && image == null) {
         result = GLLib.drawRgbScaled(g, pixels, x, y, width, height, transform, this.hasAlpha, this.hasPartialAlpha, true);
      } else {
         if(image == null || pixels != null) {
            return false;
         }

         result = GLLib.grabImagePixels(g, image, x, y, width, height, transform, this.hasAlpha, this.hasPartialAlpha, true);
      }

      if(result != null) {
         GLLib.drawRgbTransformed(g, result, 0, GLLib.scaledWidth, x, y, GLLib.scaledWidth, GLLib.scaledHeight, GLLib.colorKeyed, true, 0, -1, false);
      }

      return true;
   }

   int[] renderItemPixels(int frame, int palette, int[] buffer, int mode) {
      return this.renderFrame(frame, palette, buffer, mode, 0);
   }

   static int[] getScratchBuffer(int[] current) {
      int[] buffer;
      if(current != null && current == scratchBuffer) {
         if(current != null && current == scratchBuffer2) {
            buffer = null;
         } else {
            if(scratchBuffer2 == null) {
               scratchBuffer2 = new int[61440];
            }

            buffer = scratchBuffer2;
         }
      } else {
         if(scratchBuffer == null) {
            scratchBuffer = new int[50300];
         }

         buffer = scratchBuffer;
      }

      return buffer;
   }

   private int getCharSpacing() {
      return this.scale >= 0?this.scale * 0 >> 8:0;
   }

   private static final int getSlotWidth(short[] lines, int line) {
      return lines[line * 3 + 2];
   }

   static void setSkipChar(char c) {
      skipChar = '|';
   }

   private void buildTileImages(Graphics g, int frame, int moduleIndex, int x, int y, int transform, int arg5, int arg6) {
      int index = this.frameModuleStarts[frame] + moduleIndex;
      int moduleFlags = this.frameModuleFlags[index] & 255;
      int moduleId = this.frameModuleIds[index] & 255 | (moduleFlags & 192) << 2;
      if((this.flags & 16384) != 0 && (this.renderFlags & 16) == 0) {
         this.currentPalette = this.frameModulePalettes[index] & 255;
      }

      int remapped;
      if((moduleFlags & 16) == 0 && this.currentRemap >= 0) {
         remapped = this.moduleRemaps[this.currentRemap][moduleId];
      } else {
         remapped = moduleId;
      }

      int height;
      int width;
      if((moduleFlags & 16) == 0) {
         width = this.getItemWidth(remapped);
         height = this.getItemHeight(remapped);
      } else {
         height = 0;
         width = 0;
      }

      int offsetX = this.getGlyphOffsetX(index) + 0;
      int offsetY = this.getGlyphOffsetY(index) + 0;
      int spanY;
      int spanX;
      if((moduleFlags & 4) != 0) {
         spanY = width;
         spanX = height;
      } else {
         spanY = height;
         spanX = width;
      }

      if((transform & 1) != 0) {
         moduleFlags = moduleFlags & -8 | flipXTable[moduleFlags & 7];
         offsetX = -offsetX - spanX;
      }

      if((transform & 2) != 0) {
         moduleFlags = moduleFlags & -8 | flipYTable[moduleFlags & 7];
         offsetY = -offsetY - spanY;
      }

      if((transform & 4) != 0) {
         moduleFlags = moduleFlags & -8 | rotateTable[moduleFlags & 7];
         int rotated = -offsetY - spanY;
         offsetY = offsetX;
         offsetX = rotated;
      }

      if(GLLib.testRenderFlag(13) && measureMode != 1) {
         int scaleX = GLLib.getScaleX();
         int scaleY = GLLib.getScaleY();
         offsetX = offsetX * scaleX / 100;
         offsetY = offsetY * scaleY / 100;
      }

      int drawX = x + offsetX;
      int drawY = y + offsetY;
      if((this.renderFlags & 32) != 0 && markerPending) {
         markerPending = false;
         lastMarkerModule = markerModule;
         markerX = drawX;
         markerY = drawY;
         markerFoundSaved = markerFound;
      }

      if((moduleFlags & 16) != 0) {
         this.drawItemWithFlags(g, remapped, drawX, drawY, moduleFlags & 15, arg5, arg6);
      } else {
         this.drawModuleSized(g, moduleId, drawX, drawY, moduleFlags & 15, width, height);
      }

   }

   static void drawRectOutline(int[] pixels, int bufferWidth, int bufferHeight, int alphaMode, int x, int y, int width, int height, int color) {
      drawLine(pixels, bufferWidth, bufferHeight, alphaMode, x, y, x + width, y, color);
      drawLine(pixels, bufferWidth, bufferHeight, alphaMode, x, y, x, y + height, color);
      drawLine(pixels, bufferWidth, bufferHeight, alphaMode, x + width, y, x + width, y + height, color);
      drawLine(pixels, bufferWidth, bufferHeight, alphaMode, x, y + height, x + width, y + height, color);
   }

   private int[] renderFrame(int frame, int palette, int[] buffer, int mode, int transform) {
      int width = this.getFrameWidth(frame);
      int height = this.getFrameHeight(frame);
      int frameX = this.getFrameX(frame);
      int frameY = this.getFrameY(frame);
      if((transform & 1) != 0) {
         frameX = -frameX - width;
      }

      if((transform & 2) != 0) {
         frameY = -frameY - height;
      }

      int left;
      int top;
      if((transform & 4) != 0) {
         left = -frameY - height;
         top = frameX;
      } else {
         left = frameX;
         top = frameY;
      }

      int offsetX = -left;
      int offsetY = -top;
      if(GLLib.testRenderFlag(13)) {
         int scaleX = GLLib.getScaleX();
         int scaleY = GLLib.getScaleY();
         width = width * scaleX / 100;
         height = height * scaleY / 100;
         offsetX = offsetX * scaleX / 100;
         offsetY = offsetY * scaleY / 100;
      }

      int size = width * height;
      int[] result;
      if(width != 0 && height != 0) {
         if(buffer != null && buffer.length >= size) {
            result = buffer;
         } else {
            result = new int[size];
         }

         int previousPalette = this.currentPalette;
         this.currentPalette = palette;
         setTarget(result, width, height, mode);
         this.drawFrame(GLLib.screenGraphics, frame, offsetX, offsetY, transform);
         setTarget((int[])null, 0, 0, 2);
         lastRenderHasAlpha = true;
         this.currentPalette = previousPalette;
      } else {
         result = buffer;
      }

      return result;
   }

   static final int[] getBuffer(int[] buffer, int width, int height) {
      return getScratchBuffer(buffer);
   }

   static final int[] transformBuffer(int[] src, int width, int height, int transform) {
      int srcOffset = 0;
      int[] result;
      if((transform & 7) == 0) {
         result = src;
      } else {
         result = getScratchBuffer(src);
         switch(transform & 7) {
         case 1: {
            int srcIndex = (height - 1) * width;
            int dstIndex = width * height;
            while(--height >= 0) {
               int count = width;
               while(--count >= 0) {
                  --dstIndex;
                  result[dstIndex] = src[srcIndex];
                  ++srcIndex;
               }

               srcIndex -= width << 1;
            }
            break;
         }
         case 2: {
            int dstIndex = (height - 1) * width;
            while(--height >= 0) {
               System.arraycopy(src, srcOffset, result, dstIndex, width);
               dstIndex -= width;
               srcOffset += width;
            }
            break;
         }
         case 3: {
            int srcIndex = width * height - 1;
            while(srcIndex >= 0) {
               result[srcOffset] = src[srcIndex];
               --srcIndex;
               ++srcOffset;
            }
            break;
         }
         case 4: {
            int dstIndex = width * height;
            int column = height;
            while(--column >= 0) {
               int count = width;
               int srcIndex = column;
               while(--count >= 0) {
                  --dstIndex;
                  result[dstIndex] = src[srcIndex];
                  srcIndex += height;
               }
            }
            break;
         }
         case 5: {
            int dstIndex = width * height;
            int column = height;
            while(--column >= 0) {
               int count = width;
               int srcIndex = height - 1 - column;
               while(--count >= 0) {
                  --dstIndex;
                  result[dstIndex] = src[srcIndex];
                  srcIndex += height;
               }
            }
            break;
         }
         case 6: {
            int dstIndex = width * height;
            int srcIndex = dstIndex - 1;
            int row = height;
            while(--row >= 0) {
               int next = srcIndex - 1;
               int count = width;
               while(--count >= 0) {
                  --dstIndex;
                  result[dstIndex] = src[srcIndex];
                  srcIndex -= height;
               }

               srcIndex = next;
            }
            break;
         }
         case 7: {
            int dstIndex = width * height;
            int srcIndex = dstIndex - height;
            int row = height;
            while(--row >= 0) {
               int next = srcIndex + 1;
               int count = width;
               while(--count >= 0) {
                  --dstIndex;
                  result[dstIndex] = src[srcIndex];
                  srcIndex -= height;
               }

               srcIndex = next;
            }
            break;
         }
         default:
            break;
         }
      }

      return result;
   }

   static void setLayerCount(int slot, int capacity) {
      cacheCapacities[slot] = capacity;
      cacheKeys[slot] = new short[capacity];
      cacheOwners[slot] = new BitmapFont[capacity];

      for(int index = 0; index < cacheKeys[slot].length; ++index) {
         cacheKeys[slot][index] = -1;
      }

   }

   private static final int getSlotAttr(short[] lines, int line) {
      return lines[line * 3 + 3];
   }

   private static void setTarget(int[] pixels, int width, int height, int mode) {
      if(pixels == null) {
         width = GLLib.getScreenWidth();
         height = GLLib.getScreenHeight();
      }

      targetPixels = pixels;
      targetWidth = width;
      targetHeight = height;
      targetMode = mode;
      viewWidth = width;
      viewHeight = height;
      GLLib.setClip(0, 0, width, height);
   }

   private void storeGlyphPixels(int[] pixels, int width, int height, int palette, int module) {
      int count = width * height;
      boolean alpha = false;

      for(int index = 0; index < count; ++index) {
         if((pixels[index] & 0xff000000) != 0xff000000) {
            alpha = true;
            break;
         }
      }

      this.moduleImages[palette][module] = GLLib.createImage(pixels, width, height, alpha);
   }

   static void drawLine(int[] pixels, int bufferWidth, int bufferHeight, int alphaMode, int x1, int y1, int x2, int y2, int color) {
      int alpha = color >>> 24;
      if(alpha != 0) {
         int minX;
         if(clipX > 0) {
            minX = clipX;
         } else {
            minX = 0;
         }

         int maxX;
         if(clipX + clipWidth < bufferWidth) {
            maxX = clipX + clipWidth;
         } else {
            maxX = bufferWidth;
         }

         int minY;
         if(clipY > 0) {
            minY = clipY;
         } else {
            minY = 0;
         }

         if(clipY + clipHeight < bufferHeight) {
            bufferHeight = clipY + clipHeight;
         }

         --maxX;
         int maxY = bufferHeight - 1;
         if((x1 > x2?x1:x2) >= minX && (x1 < x2?x1:x2) <= maxX && (y1 > y2?y1:y2) >= minY && (y1 < y2?y1:y2) <= maxY) {
            int dx = x2 - x1;
            int dy = y2 - y1;
            int majorStart;
            int majorEnd;
            int majorMin;
            int majorMax;
            int minor;
            int minorEnd;
            int minorMin;
            int minorMax;
            boolean steep;
            if((dy < 0?-dy:dy) > (dx < 0?-dx:dx)) {
               majorStart = y1;
               majorEnd = y2;
               majorMin = minY;
               majorMax = maxY;
               minor = x1;
               minorEnd = x2;
               minorMin = minX;
               minorMax = maxX;
               steep = true;
            } else {
               majorStart = x1;
               majorEnd = x2;
               majorMin = minX;
               majorMax = maxX;
               minor = y1;
               minorEnd = y2;
               minorMin = minY;
               minorMax = maxY;
               steep = false;
            }

            if(majorStart > majorEnd) {
               int swapMinor = minor;
               minor = minorEnd;
               minorEnd = swapMinor;
               int swapMajor = majorStart;
               majorStart = majorEnd;
               majorEnd = swapMajor;
            }

            int majorLength = majorEnd - majorStart;
            int minorLength;
            if(minorEnd - minor < 0) {
               minorLength = -(minorEnd - minor);
            } else {
               minorLength = minorEnd - minor;
            }

            int error = majorLength / 2;
            int minorStep;
            if(minor < minorEnd) {
               minorStep = 1;
            } else {
               minorStep = -1;
            }

            if(majorStart < majorMin) {
               for(; majorStart < majorMin; ++majorStart) {
                  error -= minorLength;
                  if(error < 0) {
                     minor += minorStep;
                     error += majorLength;
                  }
               }

               majorStart = majorMin;
            }

            while(minor < minorMin || minor > minorMax) {
               ++majorStart;
               error -= minorLength;
               if(error < 0) {
                  minor += minorStep;
                  error += majorLength;
               }
            }

            int count = (majorEnd < majorMax?majorEnd:majorMax) - (majorStart - 1);
            int pixelStep;
            int index;
            int minorPixelStep;
            if(steep) {
               index = majorStart * bufferWidth + minor;
               pixelStep = bufferWidth;
               minorPixelStep = minorStep;
            } else {
               index = minor * bufferWidth + majorStart;
               pixelStep = 1;
               minorPixelStep = minorStep <= 0?-bufferWidth:bufferWidth;
            }

            if(alpha == 255) {
               while(--count >= 0) {
                  pixels[index] = color;
                  index += pixelStep;
                  error -= minorLength;
                  if(error < 0) {
                     minor += minorStep;
                     index += minorPixelStep;
                     error += majorLength;
                     if(minor < minorMin || minor > minorMax) {
                        return;
                     }
                  }
               }

               return;
            }

            if(alphaMode == 0) {
               while(--count >= 0) {
                  int dstRB = pixels[index] & 0xff00ff;
                  int dstG = pixels[index] & 0xff00;
                  pixels[index] = 0xff000000 | dstRB + (((0xff00ff & color) - dstRB) * alpha >> 8) & 0xff00ff | dstG + (((0xff00 & color) - dstG) * alpha >> 8) & 0xff00;
                  index += pixelStep;
                  error -= minorLength;
                  if(error < 0) {
                     minor += minorStep;
                     index += minorPixelStep;
                     error += majorLength;
                     if(minor < minorMin || minor > minorMax) {
                        return;
                     }
                  }
               }

               return;
            }

            while(--count >= 0) {
               int dstAlpha = pixels[index] >>> 24;
               if(dstAlpha == 0) {
                  pixels[index] = color;
               } else if(dstAlpha == 255) {
                  int dstRB = pixels[index] & 0xff00ff;
                  int dstG = pixels[index] & 0xff00;
                  pixels[index] = 0xff000000 | dstRB + (((0xff00ff & color) - dstRB) * alpha >> 8) & 0xff00ff | dstG + (((0xff00 & color) - dstG) * alpha >> 8) & 0xff00;
               } else {
                  int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                  if(outAlpha == 0) {
                     pixels[index] = 0;
                  } else {
                     int dstWeight = dstAlpha * (255 - alpha);
                     int red = (((pixels[index] >> 16 & 255) * dstWeight >> 8) + (color >> 16 & 255) * alpha) / outAlpha;
                     int green = (((pixels[index] >> 8 & 255) * dstWeight >> 8) + (color >> 8 & 255) * alpha) / outAlpha;
                     int blue = ((dstWeight * (pixels[index] & 255) >> 8) + (color & 255) * alpha) / outAlpha;
                     if(red > 255) {
                        red = 255;
                     }

                     if(green > 255) {
                        green = 255;
                     }

                     if(blue > 255) {
                        blue = 255;
                     }

                     pixels[index] = blue | (outAlpha << 24 | red << 16 | green << 8);
                  }
               }

               index += pixelStep;
               error -= minorLength;
               if(error < 0) {
                  minor += minorStep;
                  index += minorPixelStep;
                  error += majorLength;
                  if(minor < minorMin || minor > minorMax) {
                     return;
                  }
               }
            }
         }
      }
   }

   private int getFrameDataFlag(int module) {
      return this.moduleTags == null?0:this.moduleTags[module];
   }

   private boolean hasPixelsFlag(int module) {
      return this.moduleDataOffsets == null?false:this.moduleData != null;
   }

   private void ensureLayer(int palette) {
      if(this.moduleImages == null) {
         this.moduleImages = new Image[this.paletteCount][];
      }

      if(this.moduleImages[palette] == null) {
         this.moduleImages[palette] = new Image[this.moduleCount];
      }

   }

   static void allocTables(int count) {
      cacheKeys = new short[count][];
      cacheOwners = new BitmapFont[count][];
      cacheCursors = new int[count];
      cacheCapacities = new int[count];
   }

   private void ensureItemArrays(int count) {
      if(this.moduleTypes == null) {
         this.moduleTypes = new byte[count];

         for(int index = 0; index < count; ++index) {
            this.moduleTypes[index] = 0;
         }
      }

      if(this.moduleColors == null) {
         this.moduleColors = new int[count];
      }

   }

   private int getItemIndexByte(int frame, int moduleIndex) {
      return this.frameModuleFlags[this.frameModuleStarts[frame] + moduleIndex] & 255;
   }

   private int getGlyphAdvance(int frame, int moduleIndex) {
      return this.getGlyphOffsetX(this.frameModuleStarts[frame] + moduleIndex);
   }

   private int getItemIdOf(int frame) {
      return (this.flags & 2048) != 0?this.frameModuleCountsShort[frame]:this.frameModuleCounts[frame] & 255;
   }

   private int getGlyphY(int frame, int moduleIndex) {
      return this.getGlyphOffsetY(this.frameModuleStarts[frame] + moduleIndex);
   }

   private int getItemKind(int module) {
      return this.moduleTypes != null?this.moduleTypes[module]:0;
   }

   private int getItemWidth(int module) {
      return this.moduleWidths[module] & 0xffff;
   }

   private Object getImage(int group, int palette) {
      return palette >= 0 && palette < this.paletteCount && this.palettes != null && palette < this.palettes[group].length?this.palettes[group][palette]:null;
   }

   private int getItemHeight(int module) {
      return this.moduleHeights[module] & 0xffff;
   }

   private int countMarkers(int frame, int filter) {
      int moduleTotal = this.getItemIdOf(frame);
      int count = 0;

      for(int moduleIndex = 0; moduleIndex < moduleTotal; ++moduleIndex) {
         int module = this.getGlyphFrame(frame, moduleIndex);
         if((this.getItemIndexByte(frame, moduleIndex) & 16) == 0 && this.getItemKind(module) == 5 && (filter == -1 || filter == module)) {
            ++count;
         }
      }

      return count;
   }

   static final void setScreenSize(int width, int height) {
      targetWidth = width;
      targetHeight = height;
   }

   static final void setTextRange(int start, int end) {
      textStart = start;
      textEnd = end;
   }

   private int getGlyphOffsetX(int index) {
      return (this.flags & 1024) != 0?this.frameModuleXShort[index]:this.frameModuleX[index];
   }

   private int getGlyphOffsetY(int index) {
      return (this.flags & 1024) != 0?this.frameModuleYShort[index]:this.frameModuleY[index];
   }

   private int getPixelOffset(int module) {
      return this.moduleDataOffsets != null?this.moduleDataOffsets[module]:-1;
   }

   final void measure(String text) {
      this.measureText(text, (char[])null);
   }

   final int[] renderItem(int frame) {
      return this.renderItemPixels(frame, this.currentPalette, (int[])null, 2);
   }

   final void setLineSpacing(int spacing) {
      this.lineSpacing = spacing;
   }

   final int getTextSpan(int lines) {
      return this.getTextHeightOf() * lines + (lines - 1) * this.getLineSpacing();
   }

   final void setAntialias(boolean enabled) {
   }

   final void setLayer(int palette) {
      if(palette < this.paletteCount && palette >= 0) {
         this.currentPalette = palette;
      }

   }

   final void resetPalette(int palette) {
      this.copyAlphaChannel(palette, this.paletteCount - 1);
   }

   final void release() {
      this.moduleExtraY = null;
      this.moduleExtraX = null;
      this.moduleWidths = null;
      this.moduleHeights = null;
      this.frameModuleIds = null;
      this.frameModuleCountsShort = null;
      this.frameModuleCounts = null;
      this.animFrameIdsShort = null;
      this.animFrameIds = null;
      this.animFrameCounts = null;
      this.frameModuleStarts = null;
      this.frameRects = null;
      this.frameRectsShort = null;
      this.frameExtraBytes = null;
      this.frameExtraShorts = null;
      this.frameCollisionRects = null;
      this.frameCollisionRectsShort = null;
      this.frameCollisionStarts = null;
      this.animExtraBytes = null;
      this.animFrameStarts = null;
      this.moduleExtraBytes = null;
      if(this.moduleRemaps != null) {
         for(int index = 0; index < this.moduleRemaps.length; ++index) {
            this.moduleRemaps[index] = null;
         }

         this.moduleRemaps = null;
      }

      if(this.auxByteTables != null) {
         for(int index = 0; index < this.auxByteTables.length; ++index) {
            this.auxByteTables[index] = null;
         }

         this.auxByteTables = null;
      }

      if(this.auxShortTables != null) {
         for(int index = 0; index < this.auxShortTables.length; ++index) {
            this.auxShortTables[index] = null;
         }

         this.auxShortTables = null;
      }

      if(this.palettes != null) {
         for(int index = 0; index < this.palettes.length; ++index) {
            this.palettes[index] = null;
         }

         this.palettes = null;
      }

      this.clearLayers();
      this.auxImages = null;
      this.cacheWidths = null;
      this.cacheHeights = null;
      this.cacheOffsetsX = null;
      this.cacheOffsetsY = null;
      this.cacheFlags = null;
   }

   final void releaseImages() {
      this.rawData = null;
      this.auxShortBlocks = null;
      this.palettes = null;
      this.moduleData = null;
      this.moduleDataOffsets = null;
      if(debugEnabled) {
      }
   }

   final int getItemCount() {
      return (this.flags & 2048) != 0?(this.frameModuleCountsShort == null?0:this.frameModuleCountsShort.length):(this.frameModuleCounts == null?0:this.frameModuleCounts.length);
   }

   final short[][] getCharMap() {
      return this.charMap;
   }

   final int getLineSpacing() {
      return this.scale >= 0?this.lineSpacing * this.scale >> 8:this.lineSpacing;
   }

   final void drawCharsetTables(int palette, int first, int last, int unused) {
      this.ensureLayer(palette);
      if(this.moduleCount != 0) {
         int end = last == -1?this.moduleCount - 1:last;
         if((this.flags & 16777224) != 0) {
            int previousPalette = this.currentPalette;
            this.currentPalette = palette;
            if(debugEnabled) {
            }

            for(; first <= end; ++first) {
               if(this.getItemKind(first) == 0) {
                  int width = this.getItemWidth(first);
                  int height = this.getItemHeight(first);
                  if(width > 0 && height > 0) {
                     int[] pixels = this.decodeFrame(first);
                     if(pixels != null) {
                        if(GLLib.effectsEnabled && GLLib.getRenderFlagMask() != 0) {
                           pixels = GLLib.drawRgbScaled((Graphics)null, pixels, 0, 0, width, height, 0, this.hasAlpha, this.hasPartialAlpha, false);
                           width = GLLib.scaledWidth;
                           height = GLLib.scaledHeight;
                        }

                        this.storeGlyphPixels(pixels, width, height, palette, first);
                     }
                  }
               }
            }

            if(debugEnabled) {
            }

            this.currentPalette = previousPalette;
         }

         if(debugEnabled) {
         }
      }
   }

   final void drawGlyphs(int anim, int frameIndex, int rectIndex, int[] rect, int transform) {
      int index = this.animFrameStarts[anim] + frameIndex;
      int frame;
      if((this.flags & 2097152) != 0) {
         frame = this.animFrameIdsShort[index];
      } else {
         frame = this.animFrameIds[index] & 255;
      }

      if((this.flags & 2097152) == 0) {
         frame |= (this.animFrameFlags[index] & 192) << 2;
      }

      int frameTransform = this.animFrameFlags[index] & 15 ^ transform;
      if(this.frameCollisionStarts != null && rect != null) {
         short start = this.frameCollisionStarts[frame];
         int rectCount = this.frameCollisionStarts[frame + 1] - start;
         if(rectCount > 0 && rectIndex < rectCount) {
            int offset = start + rectIndex << 2;
            if((this.flags & 1024) != 0) {
               if(this.frameCollisionRectsShort != null) {
                  rect[0] = this.frameCollisionRectsShort[offset];
                  rect[1] = this.frameCollisionRectsShort[offset + 1];
                  rect[2] = this.frameCollisionRectsShort[offset + 2] & 0xffff;
                  rect[3] = this.frameCollisionRectsShort[offset + 3] & 0xffff;
               }
            } else if(this.frameCollisionRects != null) {
               rect[0] = this.frameCollisionRects[offset];
               rect[1] = this.frameCollisionRects[offset + 1];
               rect[2] = this.frameCollisionRects[offset + 2] & 255;
               rect[3] = this.frameCollisionRects[offset + 3] & 255;
            }

            if((frameTransform & 1) != 0) {
               rect[0] = -rect[0] - rect[2];
            }

            if((frameTransform & 2) != 0) {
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

   final void drawGlyphRect(int remapIndex, byte[] data) {
      if(this.moduleRemaps[remapIndex] == null) {
         this.moduleRemaps[remapIndex] = new short[this.moduleCount];

         for(int module = 0; module < this.moduleCount; ++module) {
            this.moduleRemaps[remapIndex][module] = (short)module;
         }
      }

      if(data != null) {
         // pairs of little endian shorts: source module, replacement module
         for(int pos = 0; pos < data.length; pos += 4) {
            int from = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
            int to = ((data[pos + 3] & 255) << 8) + (data[pos + 2] & 255);
            this.moduleRemaps[remapIndex][from] = (short)to;
         }
      }

   }

   final void drawItemAt(Graphics g, int anim, int frameIndex, int x, int y, int transform) {
      this.drawItemMirrored(g, anim, frameIndex, x, y, transform, 0, 0);
   }

   final void drawItemWithFlags(Graphics g, int frame, int x, int y, int transform, int arg5, int arg6) {
      this.paintFrame(g, frame, x, y, transform, arg5, arg6);
   }

   final void drawItemMirrored(Graphics g, int anim, int frameIndex, int x, int y, int transform, int arg6, int arg7) {
      int index = this.animFrameStarts[anim] + frameIndex;
      int frameId;
      if((this.flags & 2097152) != 0) {
         frameId = this.animFrameIdsShort[index];
      } else {
         frameId = this.animFrameIds[index] & 255;
      }

      int frame = (this.flags & 2097152) == 0?frameId | (this.animFrameFlags[index] & 192) << 2:frameId;
      int offsetX = this.getDx(index);
      int offsetY = this.getDy(index);
      int frameFlags = this.animFrameFlags[index] & 15;
      if((transform & 1) != 0) {
         frameFlags = frameFlags & -8 | flipXTable[frameFlags & 7];
         offsetX = -offsetX;
      }

      if((transform & 2) != 0) {
         frameFlags = frameFlags & -8 | flipYTable[frameFlags & 7];
         offsetY = -offsetY;
      }

      int finalY;
      if((transform & 4) != 0) {
         frameFlags = frameFlags & -8 | rotateTable[frameFlags & 7];
         finalY = offsetX;
         offsetX = -offsetY;
      } else {
         finalY = offsetY;
      }

      if(GLLib.testRenderFlag(13)) {
         int scaleX = GLLib.getScaleX();
         int scaleY = GLLib.getScaleY();
         offsetX = offsetX * scaleX / 100;
         finalY = finalY * scaleY / 100;
      }

      this.drawItemWithFlags(g, frame, x + offsetX, y + finalY, frameFlags, 0, 0);
   }

   final void drawTextScaled(Graphics g, String text, int x, int y, int anchor, int percent) {
      GLLib.setRenderFlag(13);
      GLLib.resetTimers(percent);
      this.scale = percent * 255 / 100;
      this.drawString(g, text, x, y, 3, true);
      GLLib.clearRenderFlag(13);
      this.scale = -1;
   }

   final void drawTextFull(Graphics g, String text, char[] chars, int x, int y, int anchor, boolean savePalette, boolean unused) {
      if(text != null || chars != null) {
         int lineY;
         if(this.scale >= 0) {
            lineY = (this.baselineOffset * this.scale >> 8) + y;
         } else {
            lineY = this.baselineOffset + y;
         }

         boolean useString = text != null;
         this.measureText(text, chars);
         if((anchor & 43) != 0) {
            if((anchor & 8) != 0) {
               x -= textWidth;
            } else if((anchor & 1) != 0) {
               x -= textWidth >> 1;
            }

            if((anchor & 32) != 0) {
               lineY -= textHeight;
            } else if((anchor & 2) != 0) {
               lineY -= textHeight >> 1;
            }
         }

         if(savePalette) {
            savedPalette = this.currentPalette;
         }

         int index = textStart >= 0?textStart:0;
         int end;
         if(useString) {
            if(textEnd >= 0) {
               end = textEnd;
            } else {
               end = text.length();
            }
         } else if(textEnd >= 0) {
            end = textEnd;
         } else {
            end = chars.length;
         }

         int limit = textLimit >= 0 && end > textLimit?textLimit:end;
         int penX = x;

         for(; index < limit; ++index) {
            char c;
            if(useString) {
               c = text.charAt(index);
            } else {
               c = chars[index];
            }

            if(c == '\\') {
               ++index;
               char code;
               if(useString) {
                  code = text.charAt(index);
               } else {
                  code = chars[index];
               }

               if(code == '_') {
                  this.underline = !this.underline;
               } else if(code == '^') {
                  this.bold = !this.bold;
               } else {
                  this.setLayer((code & 255) - 48);
               }
            } else if(c != separatorChar) {
               int glyph;
               if(c > ' ') {
                  if(skipCharEnabled && c == skipChar) {
                     continue;
                  }

                  glyph = this.mapChar(c);
               } else {
                  if(c == ' ') {
                     if(this.underline) {
                        int underscore = this.mapChar(95);
                        this.drawFrame(g, underscore, penX + (this.getSpaceWidth() - this.charWidth(underscore) >> 1), lineY, 0);
                     }

                     penX = this.getSpaceWidth() + penX;
                     continue;
                  }

                  if(c == '\n') {
                     lineY = this.getLineSpacing() + this.getTextHeightOf() + lineY;
                     penX = x;
                     continue;
                  }

                  if(c == '\u0001') {
                     ++index;
                     char code;
                     if(useString) {
                        code = text.charAt(index);
                     } else {
                        code = chars[index];
                     }

                     if(code < this.paletteCount) {
                        this.setLayer(code);
                     }

                     if(code == '\u00ff') {
                        this.currentPalette = savedPalette;
                     }
                     continue;
                  }

                  if(c != '\u0002') {
                     continue;
                  }

                  ++index;
                  if(useString) {
                     glyph = text.charAt(index);
                  } else {
                     glyph = chars[index];
                  }
               }

               this.drawFrame(g, glyph, penX, lineY, 0);
               if(this.underline) {
                  int underscore = this.mapChar(95);
                  this.drawFrame(g, underscore, penX + (this.charWidth(glyph) - this.charWidth(underscore) >> 1), lineY, 0);
               }

               if(this.bold) {
                  ++penX;
                  this.drawFrame(g, glyph, penX, lineY, 0);
               }

               penX += this.charWidth(glyph) + this.getCharSpacing();
            }
         }

         if(savePalette) {
            this.currentPalette = savedPalette;
         }

      }
   }

   final void drawTextLines(Graphics g, String text, short[] lines, int x, int y, int startLine, int lineCount, int anchor) {
      this.drawLines(g, text, lines, x, y, startLine, lineCount, anchor, -1, false);
   }

   final void drawTextLinesAligned(Graphics g, String text, short[] lines, int x, int y, int startLine, int lineCount, int anchor, int limit) {
      this.drawLines(g, text, lines, 260, y, 0, -1, 3, limit, false);
   }

   final void load(byte[] data, int unused) {
      if(data != null) {
         try {
            if(debugEnabled) {
            }

            int pos = 2;
            this.flags = (data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24);
            pos += 4;
            this.moduleCount = (short)(((data[pos + 1] & 255) << 8) + (data[pos] & 255));
            pos += 2;
            if(this.moduleCount > 0) {
               if((this.flags & 32) != 0) {
                  this.moduleExtraX = new short[this.moduleCount];
                  this.moduleExtraY = new short[this.moduleCount];
               }

               this.moduleWidths = new short[this.moduleCount];
               this.moduleHeights = new short[this.moduleCount];
               if((this.flags & 4) != 0) {
                  this.moduleTags = new byte[this.moduleCount];
               }

               boolean readExtra = false;
               int shapeParamTotal = 0;
               boolean readSize = false;
               int shapeCount = 0;
               boolean readColor = false;
               short[][] shapes = null;

               for(int module = 0; module < this.moduleCount; ++module) {
                  boolean readGradient;
                  boolean readArc;
                  boolean readTriangle;
                  int type = data[pos] & 255;
                  if(type == 0) {
                     ++pos;
                     readSize = true;
                     if((this.flags & 4) != 0) {
                        this.moduleTags[module] = data[pos];
                        ++pos;
                     }

                     readGradient = false;
                     readExtra = true;
                     readArc = false;
                     readTriangle = false;
                     readColor = false;
                  } else if(type == 255) {
                     this.ensureItemArrays(this.moduleCount);
                     this.moduleTypes[module] = 1;
                     readSize = true;
                     ++pos;
                     readGradient = false;
                     readExtra = false;
                     readArc = false;
                     readTriangle = false;
                     readColor = true;
                  } else if(type == 254) {
                     this.ensureItemArrays(this.moduleCount);
                     this.moduleTypes[module] = 2;
                     readSize = true;
                     ++pos;
                     readGradient = false;
                     readExtra = false;
                     readArc = false;
                     readTriangle = false;
                     readColor = true;
                  } else if(type == 253) {
                     this.ensureItemArrays(this.moduleCount);
                     this.moduleTypes[module] = 5;
                     readSize = true;
                     ++pos;
                     readGradient = false;
                     readExtra = false;
                     readArc = false;
                     readTriangle = false;
                     readColor = false;
                  } else if(type == 252) {
                     this.ensureItemArrays(this.moduleCount);
                     this.moduleTypes[module] = 3;
                     readSize = true;
                     ++pos;
                     readGradient = false;
                     readExtra = false;
                     readArc = true;
                     readTriangle = false;
                     readColor = true;
                  } else if(type == 251) {
                     this.ensureItemArrays(this.moduleCount);
                     this.moduleTypes[module] = 4;
                     readSize = true;
                     ++pos;
                     readGradient = false;
                     readExtra = false;
                     readArc = true;
                     readTriangle = false;
                     readColor = true;
                  } else if(type == 250) {
                     this.ensureItemArrays(this.moduleCount);
                     this.moduleTypes[module] = 6;
                     readSize = false;
                     ++pos;
                     readGradient = false;
                     readExtra = false;
                     readArc = false;
                     readTriangle = true;
                     readColor = true;
                  } else if(type == 249) {
                     this.ensureItemArrays(this.moduleCount);
                     this.moduleTypes[module] = 7;
                     readSize = false;
                     ++pos;
                     readGradient = false;
                     readExtra = false;
                     readArc = false;
                     readTriangle = true;
                     readColor = true;
                  } else if(type == 248) {
                     this.ensureItemArrays(this.moduleCount);
                     this.moduleTypes[module] = 8;
                     readSize = true;
                     ++pos;
                     readGradient = false;
                     readExtra = false;
                     readArc = false;
                     readTriangle = false;
                     readColor = true;
                  } else if(type == 247) {
                     this.ensureItemArrays(this.moduleCount);
                     this.moduleTypes[module] = 9;
                     readArc = false;
                     readExtra = false;
                     readSize = true;
                     readColor = true;
                     readTriangle = false;
                     ++pos;
                     readGradient = true;
                  } else {
                     readGradient = false;
                     readArc = false;
                     readTriangle = false;
                  }

                  if(readColor) {
                     this.moduleColors[module] = (data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24);
                     pos += 4;
                  }

                  if(readGradient) {
                     if(shapes == null) {
                        shapes = new short[this.moduleCount][];
                     }

                     short[] params = new short[3];
                     int color = (data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24);
                     params[0] = (short)color;
                     params[1] = (short)(color >> 16);
                     params[2] = (short)data[pos + 4];
                     shapes[module] = params;
                     shapeParamTotal += 3;
                     pos += 5;
                     ++shapeCount;
                  }

                  if(readExtra && (this.flags & 32) != 0) {
                     this.moduleExtraX[module] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                     this.moduleExtraY[module] = (short)(((data[pos + 3] & 255) << 8) + (data[pos + 2] & 255));
                     pos += 4;
                  }

                  if(readSize) {
                     if((this.flags & 16) == 0) {
                        this.moduleWidths[module] = (short)(data[pos] & 255);
                        this.moduleHeights[module] = (short)(data[pos + 1] & 255);
                        pos += 2;
                     } else {
                        this.moduleWidths[module] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                        this.moduleHeights[module] = (short)(((data[pos + 3] & 255) << 8) + (data[pos + 2] & 255));
                        pos += 4;
                     }
                  }

                  if(readArc) {
                     if(shapes == null) {
                        shapes = new short[this.moduleCount][];
                     }

                     short[] params = new short[2];
                     params[0] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                     params[1] = (short)(((data[pos + 3] & 255) << 8) + (data[pos + 2] & 255));
                     shapes[module] = params;
                     shapeParamTotal += 2;
                     pos += 4;
                     ++shapeCount;
                  }

                  if(readTriangle) {
                     if(shapes == null) {
                        shapes = new short[this.moduleCount][];
                     }

                     short[] params = new short[4];
                     params[0] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                     params[1] = (short)(((data[pos + 3] & 255) << 8) + (data[pos + 2] & 255));
                     params[2] = (short)(((data[pos + 5] & 255) << 8) + (data[pos + 4] & 255));
                     params[3] = (short)(((data[pos + 7] & 255) << 8) + (data[pos + 6] & 255));
                     shapes[module] = params;
                     shapeParamTotal += 4;
                     pos += 8;
                     ++shapeCount;
                  }
               }

               if(shapeCount > 0) {
                  this.shapeParams = new short[shapeParamTotal];
                  this.shapeParamIndex = new short[shapeCount << 1];
                  int slot = 0;
                  short paramIndex = 0;

                  for(short module = 0; module < this.moduleCount; ++module) {
                     int paramCount;
                     if(this.moduleTypes[module] != 3 && this.moduleTypes[module] != 4) {
                        if(this.moduleTypes[module] != 6 && this.moduleTypes[module] != 7) {
                           if(this.moduleTypes[module] == 9) {
                              paramCount = 3;
                           } else {
                              paramCount = -1;
                           }
                        } else {
                           paramCount = 4;
                        }
                     } else {
                        paramCount = 2;
                     }

                     if(paramCount > 0) {
                        this.shapeParamIndex[slot << 1] = module;
                        this.shapeParamIndex[(slot << 1) + 1] = paramIndex;

                        for(int param = 0; param < paramCount; ++param) {
                           this.shapeParams[paramIndex] = shapes[module][param];
                           ++paramIndex;
                        }

                        shapes[module] = null;
                        ++slot;
                     }
                  }
               }
            }

            short frameModuleTotal = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
            if(frameModuleTotal > 0) {
               this.frameModuleIds = new byte[frameModuleTotal];
               if((this.flags & 1024) != 0) {
                  this.frameModuleXShort = new short[frameModuleTotal];
                  this.frameModuleYShort = new short[frameModuleTotal];
               } else {
                  this.frameModuleX = new byte[frameModuleTotal];
                  this.frameModuleY = new byte[frameModuleTotal];
               }

               this.frameModuleFlags = new byte[frameModuleTotal];
               if((this.flags & 16384) != 0) {
                  this.frameModulePalettes = new byte[frameModuleTotal];
               }

               for(int index = 0; index < frameModuleTotal; ++index) {
                  this.frameModuleIds[index] = data[pos];
                  ++pos;
                  if((this.flags & 1024) != 0) {
                     this.frameModuleXShort[index] = (short)(((data[pos + 1] & 255) << 8) + (data[pos] & 255));
                     this.frameModuleYShort[index] = (short)(((data[pos + 3] & 255) << 8) + (data[pos + 2] & 255));
                     pos += 4;
                  } else {
                     this.frameModuleX[index] = data[pos];
                     this.frameModuleY[index] = data[pos + 1];
                     pos += 2;
                  }

                  if((this.flags & 16384) != 0) {
                     this.frameModulePalettes[index] = data[pos];
                     ++pos;
                  }

                  this.frameModuleFlags[index] = data[pos];
                  ++pos;
               }
            }

            if((this.flags & 32768) != 0) {
               short rectCount = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
               pos += 2;
               if((this.flags & 1024) == 0) {
                  this.frameCollisionRects = new byte[rectCount << 2];
                  System.arraycopy(data, pos, this.frameCollisionRects, 0, rectCount << 2);
                  pos = (rectCount << 2) + pos;
               } else {
                  this.frameCollisionRectsShort = new short[rectCount << 2];
                  pos = readShorts(data, pos, this.frameCollisionRectsShort, 0, rectCount << 2, false);
               }
            }

            short frameCount = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
            if(frameCount > 0) {
               if((this.flags & 2048) != 0) {
                  this.frameModuleCountsShort = new short[frameCount];
               } else {
                  this.frameModuleCounts = new byte[frameCount];
               }

               this.frameModuleStarts = new short[frameCount];
               if((this.flags & 32768) != 0) {
                  this.frameCollisionStarts = new short[frameCount + 1];
               }

               short collisionTotal = 0;

               for(int frame = 0; frame < frameCount; ++frame) {
                  if((this.flags & 2048) != 0) {
                     this.frameModuleCountsShort[frame] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                     pos += 2;
                  } else {
                     this.frameModuleCounts[frame] = data[pos];
                     ++pos;
                  }

                  this.frameModuleStarts[frame] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                  pos += 2;
                  if((this.flags & 32768) != 0) {
                     this.frameCollisionStarts[frame] = collisionTotal;
                     collisionTotal += data[pos];
                     ++pos;
                  }
               }

               if((this.flags & 32768) != 0) {
                  this.frameCollisionStarts[this.frameCollisionStarts.length - 1] = collisionTotal;
               }

               if((this.flags & 4096) == 0) {
                  int rectSize = frameCount << 2;
                  if((this.flags & 1024) == 0) {
                     this.frameRects = new byte[rectSize];

                     for(int index = 0; index < rectSize; ++index) {
                        this.frameRects[index] = data[pos];
                        ++pos;
                     }
                  } else {
                     this.frameRectsShort = new short[rectSize];

                     for(int index = 0; index < rectSize; ++index) {
                        this.frameRectsShort[index] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                        pos += 2;
                     }
                  }
               }
            }

            short animFrameTotal = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
            if(animFrameTotal > 0) {
               if((this.flags & 2097152) != 0) {
                  this.animFrameIdsShort = new short[animFrameTotal];
               } else {
                  this.animFrameIds = new byte[animFrameTotal];
               }

               this.animFrameTimes = new byte[animFrameTotal];
               if((this.flags & 262144) != 0) {
                  this.animFrameXShort = new short[animFrameTotal];
                  this.animFrameYShort = new short[animFrameTotal];
               } else {
                  this.animFrameX = new byte[animFrameTotal];
                  this.animFrameY = new byte[animFrameTotal];
               }

               this.animFrameFlags = new byte[animFrameTotal];

               for(int index = 0; index < animFrameTotal; ++index) {
                  if((this.flags & 2097152) != 0) {
                     this.animFrameIdsShort[index] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                     pos += 2;
                  } else {
                     this.animFrameIds[index] = data[pos];
                     ++pos;
                  }

                  this.animFrameTimes[index] = data[pos];
                  ++pos;
                  if((this.flags & 262144) != 0) {
                     if((this.flags & 262144) == 0) {
                        this.animFrameXShort[index] = (short)data[pos];
                        this.animFrameYShort[index] = (short)data[pos + 1];
                        pos += 2;
                     } else {
                        this.animFrameXShort[index] = (short)(((data[pos + 1] & 255) << 8) + (data[pos] & 255));
                        this.animFrameYShort[index] = (short)(((data[pos + 3] & 255) << 8) + (data[pos + 2] & 255));
                        pos += 4;
                     }
                  } else {
                     this.animFrameX[index] = data[pos];
                     this.animFrameY[index] = data[pos + 1];
                     pos += 2;
                  }

                  this.animFrameFlags[index] = data[pos];
                  ++pos;
               }
            }

            short animCount = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
            if(animCount > 0) {
               this.animFrameCounts = new byte[animCount];
               this.animFrameStarts = new short[animCount];

               for(int anim = 0; anim < animCount; ++anim) {
                  this.animFrameCounts[anim] = data[pos];
                  this.animFrameStarts[anim] = (short)(((data[pos + 2] & 255) << 8) + (data[pos + 1] & 255));
                  pos += 3;
               }
            }

            if(this.moduleCount <= 0) {
               if(debugEnabled) {
               }
            } else {
               if((this.flags & 16777216) != 0 && pos < data.length) {
                  short paletteFormat = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                  pos += 2;
                  byte groupCount = 1;
                  if((this.flags & 1073741824) != 0) {
                     groupCount = data[pos];
                     ++pos;
                  }

                  if(this.paletteSizes == null) {
                     this.paletteSizes = new int[groupCount];
                  }

                  for(int group = 0; group < groupCount; ++group) {
                     this.paletteCount = data[pos] & 255;
                     int colors = data[pos + 1] & 255;
                     pos += 2;
                     if(colors == 0) {
                        colors = 256;
                     }

                     this.paletteSizes[group] = colors;
                     if(this.palettes == null) {
                        int[] dimensions = new int[]{groupCount, 16};
                        this.palettes = (int[][][])Array.newInstance(int[].class, dimensions);
                     }

                     for(int palette = 0; palette < this.paletteCount; ++palette) {
                        this.palettes[group][palette] = new int[colors];
                        int[] colorTable = this.palettes[group][palette];
                        if(paletteFormat == -30584) {
                           for(int color = 0; color < colors; ++color) {
                              int argb = (data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24);
                              pos += 4;
                              if((0xff000000 & argb) != 0xff000000) {
                                 this.hasAlpha = true;
                                 if((0xff000000 & argb) != 0) {
                                    this.hasPartialAlpha = true;
                                 }
                              }

                              colorTable[color] = argb;
                           }
                        }
                     }
                  }

                  this.pixelFormat = (short)(((data[pos + 1] & 255) << 8) + (data[pos] & 255));
                  int dataPos = pos + 2;
                  if(this.pixelFormat == -24281 || this.pixelFormat == -23978 || this.pixelFormat == -23198) {
                     this.hasAlpha = true;
                     this.hasPartialAlpha = true;
                  }

                  if(this.pixelFormat == 25840 || this.pixelFormat == -22976) {
                     if(this.paletteMasks == null) {
                        this.paletteMasks = new int[groupCount];
                        this.paletteShifts = new int[groupCount];
                     }

                     for(int group = 0; group < groupCount; ++group) {
                        int bits = this.paletteSizes[group] - 1;
                        this.paletteMasks[group] = 1;
                        this.paletteShifts[group] = 0;

                        while(bits != 0) {
                           bits >>= 1;
                           this.paletteMasks[group] <<= 1;
                           ++this.paletteShifts[group];
                        }

                        --this.paletteMasks[group];
                     }
                  }

                  if(this.moduleCount > 0) {
                     this.moduleDataOffsets = new int[this.moduleCount];
                     int scan = dataPos;
                     int total = 0;

                     for(int module = 0; module < this.moduleCount; ++module) {
                        int size;
                        if((this.flags & 128) != 0) {
                           size = (data[scan] & 255) + ((data[scan + 1] & 255) << 8) + ((data[scan + 2] & 255) << 16) + ((data[scan + 3] & 255) << 24);
                           scan += 4;
                        } else {
                           size = (short)((data[scan] & 255) + ((data[scan + 1] & 255) << 8));
                           scan += 2;
                        }

                        this.moduleDataOffsets[module] = total;
                        total += size;
                        scan += size;
                     }

                     this.moduleData = new byte[total];

                     for(int module = 0; module < this.moduleCount; ++module) {
                        int size;
                        if((this.flags & 128) != 0) {
                           size = (data[dataPos] & 255) + ((data[dataPos + 1] & 255) << 8) + ((data[dataPos + 2] & 255) << 16) + ((data[dataPos + 3] & 255) << 24);
                           dataPos += 4;
                        } else {
                           size = (short)((data[dataPos] & 255) + ((data[dataPos + 1] & 255) << 8));
                           dataPos += 2;
                        }

                        System.arraycopy(data, dataPos, this.moduleData, this.getPixelOffset(module), size);
                        dataPos = size + dataPos;
                     }
                  }
               }

               this.currentRemap = -1;
               this.moduleRemaps = new short[16][];
               if((this.flags & 4096) != 0) {
                  int frames = this.getItemCount();
                  if(frames > 0) {
                     if((this.flags & 1024) == 0 && (this.renderFlags & 4) == 0) {
                        this.frameRects = new byte[frames << 2];
                        int out = 0;

                        for(int frame = 0; frame < frames; ++frame) {
                           this.computeBounds(tempRect, frame, 0, 0, 0);
                           this.frameRects[out] = (byte)tempRect[0];
                           this.frameRects[out + 1] = (byte)tempRect[1];
                           this.frameRects[out + 2] = (byte)(tempRect[2] - tempRect[0]);
                           this.frameRects[out + 3] = (byte)(tempRect[3] - tempRect[1]);
                           out += 4;
                        }
                     } else {
                        this.frameRectsShort = new short[frames << 2];
                        int out = 0;

                        for(int frame = 0; frame < frames; ++frame) {
                           this.computeBounds(tempRect, frame, 0, 0, 0);
                           this.frameRectsShort[out] = (short)tempRect[0];
                           this.frameRectsShort[out + 1] = (short)tempRect[1];
                           this.frameRectsShort[out + 2] = (short)(tempRect[2] - tempRect[0]);
                           this.frameRectsShort[out + 3] = (short)(tempRect[3] - tempRect[1]);
                           out += 4;
                        }
                     }
                  }
               } else if((this.renderFlags & 4) != 0) {
                  this.renderFlags &= -5;
               }
            }
         } catch (Exception e) {
         }
      }
   }

   final void getFrameRect(int[] rect, int anim, int frameIndex, int x, int y, int transform) {
      int frameFlags = this.animFrameFlags[this.animFrameStarts[anim] + frameIndex] & 15;
      if((transform & 1) != 0) {
         frameFlags = frameFlags & -8 | flipXTable[frameFlags & 7];
      }

      if((transform & 2) != 0) {
         frameFlags = frameFlags & -8 | flipYTable[frameFlags & 7];
      }

      int finalFlags = (transform & 4) != 0?frameFlags & -8 | rotateTable[frameFlags & 7]:frameFlags;
      int frame = this.getGlyphType(anim, frameIndex);
      int offsetX = this.getGlyphDx(anim, frameIndex);
      int offsetY = this.getGlyphDy(anim, frameIndex);
      if((transform & 1) != 0) {
         offsetX = -offsetX;
      }

      if((transform & 2) != 0) {
         offsetY = -offsetY;
      }

      if((transform & 4) != 0) {
         int rotated = -offsetY;
         offsetY = offsetX;
         offsetX = rotated;
      }

      this.computeItemBounds(rect, frame, x + offsetX, y + offsetY, finalFlags, false, false);
   }

   final void setCharMap(short[] table) {
      this.charMapSize = table[0];
      this.charMap = new short[this.charMapSize][];
      int bucket = 0;
      int pos = 1;

      while(bucket < this.charMapSize) {
         this.charMap[bucket] = new short[2];
         this.charMap[bucket][0] = table[pos];
         this.charMap[bucket][1] = table[pos + 1];
         ++bucket;
         pos += 2;
      }

      // overflow entries: bucket, count, then pairs of char code and glyph
      while(pos < table.length) {
         short target = table[pos];
         short extra = table[pos + 1];
         short[] entries = new short[(extra << 1) + 2];
         entries[0] = this.charMap[target][0];
         entries[1] = this.charMap[target][1];
         pos += 2;

         for(int entry = 0; entry < extra; ++entry) {
            entries[(entry << 1) + 2] = table[pos];
            entries[(entry << 1) + 3] = table[pos + 1];
            pos += 2;
         }

         this.charMap[target] = entries;
      }

      this.baselineOffset = -this.getGlyphY(0, 0);
      this.fontHeight = this.getGlyphY(0, 1) + this.baselineOffset;
      this.lineSpacing = this.getGlyphY(0, 2) - this.getGlyphY(0, 1);
      this.spaceWidth = this.getGlyphAdvance(this.mapChar(32), 0);
   }

   final int[] getItemPixels(int anim, int frameIndex, int[] buffer, int mode, int filter) {
      int frame = this.getGlyphType(anim, frameIndex);
      int markers = this.countMarkers(frame, filter);
      int[] result;
      if(markers > 0) {
         int size = (markers << (mode & 1) + 1) + (mode > 1?1:0);
         if(buffer != null && buffer.length >= size) {
            result = buffer;
         } else {
            result = new int[size];
         }

         int moduleTotal = this.getItemIdOf(frame);
         int stride;
         int out;
         if(mode > 1) {
            result[0] = markers;
            out = 1;
            stride = mode - 2;
         } else {
            out = 0;
            stride = mode;
         }

         for(int moduleIndex = 0; moduleIndex < moduleTotal; ++moduleIndex) {
            int module = this.getGlyphFrame(frame, moduleIndex);
            if((this.getItemIndexByte(frame, moduleIndex) & 16) == 0 && this.getItemKind(module) == 5 && (filter == -1 || filter == module)) {
               result[out] = this.getGlyphAdvance(frame, moduleIndex);
               result[out + 1] = this.getGlyphY(frame, moduleIndex);
               if(stride == 0) {
                  out += 2;
               } else {
                  result[out + 2] = module;
                  result[out + 3] = moduleIndex;
                  out += 4;
               }
            }
         }
      } else {
         result = null;
      }

      if(result != null) {
         int count = mode != 2 && mode != 3?this.countMarkers(frame, filter):result[0];
         int frameFlags = this.animFrameFlags[this.animFrameStarts[anim] + frameIndex] & 15;
         int offsetX = this.getGlyphDx(anim, frameIndex);
         int offsetY = this.getGlyphDy(anim, frameIndex);
         int step = mode != 0 && mode != 2?4:2;
         int out = mode != 2 && mode != 3?0:1;

         for(int marker = 0; marker < count; ++marker) {
            result[out] += offsetX;
            result[out + 1] += offsetY;
            if((frameFlags & 1) != 0) {
               result[out] = -result[out];
               result[out] += offsetX << 1;
            }

            if((frameFlags & 2) != 0) {
               result[out + 1] = -result[out + 1];
               result[out + 1] += offsetY << 1;
            }

            out += step;
         }
      }

      return result;
   }

   final short[] layoutText(String text, int maxWidth, boolean breakAnywhere) {
      if(lineBreaks == null) {
         lineBreaks = new short[1000];
      }

      int length = text.length();
      boolean lineBold = this.bold;
      boolean lineUnderline = this.underline;
      int linePalette = this.currentPalette;
      int hasBreak = 0;
      boolean bold = this.bold;
      boolean underline = this.underline;
      int palette = this.currentPalette;
      short lineWidth = 0;
      int lastBreak = 0;
      short wordWidth = 0;
      int attributes = palette & 4095 | (bold?4096:0) | (underline?8192:0);
      short out = 1;

      for(int index = 0; index < length; ++index) {
         char c = text.charAt(index);
         if(c != ' ' && (!skipCharEnabled || c != skipChar) && c != separatorChar) {
            if(c == '\\') {
               ++index;
               char code = text.charAt(index);
               if(code == '^') {
                  if(!bold) {
                     bold = true;
                  } else {
                     bold = false;
                  }
               } else if(code == '_') {
                  if(!underline) {
                     underline = true;
                  } else {
                     underline = false;
                  }
               } else {
                  int newPalette = (code & 255) - 48;
                  if(newPalette < this.paletteCount) {
                     palette = newPalette;
                  }
               }
            } else if(c == '\n') {
               lineBreaks[out++] = (short)index;
               lineBreaks[out++] = lineWidth;
               lineBreaks[out++] = (short)attributes;
               attributes = palette & 4095 | (bold?4096:0) | (underline?8192:0);
               lineWidth = 0;
               wordWidth = 0;
            } else {
               int glyph;
               if(c < ' ') {
                  if(c == '\u0001') {
                     ++index;
                     continue;
                  }

                  if(c != '\u0002') {
                     continue;
                  }

                  ++index;
                  glyph = text.charAt(index);
               } else {
                  glyph = this.mapChar(c);
               }

               if(glyph > this.getItemCount()) {
                  glyph = 0;
               }

               int advance = this.charWidth(glyph) + this.getCharSpacing();
               if(bold) {
                  ++advance;
               }

               wordWidth += (short)advance;
               lineWidth += (short)advance;
               if(lineWidth > maxWidth) {
                  boolean breakHere;
                  if(!breakAnywhere && hasBreak != 0) {
                     breakHere = false;
                  } else {
                     breakHere = true;
                  }

                  if(breakHere) {
                     lineWidth -= (short)advance;
                     index = (short)(index - 1);
                  } else {
                     index = lastBreak;
                  }

                  for(int back = index; back >= 0 && (text.charAt(back) == ' ' || text.charAt(back) == separatorChar || skipCharEnabled && text.charAt(back) == skipChar); --back) {
                     if(text.charAt(back) == ' ') {
                        lineWidth -= (short)this.getSpaceWidth();
                     }
                  }

                  if(breakHere) {
                     wordWidth = 0;
                  } else {
                     palette = linePalette;
                     underline = lineUnderline;
                     bold = lineBold;
                  }

                  lineBreaks[out++] = (short)(index + 1);
                  lineBreaks[out++] = (short)(lineWidth - wordWidth);
                  lineBreaks[out++] = (short)attributes;
                  attributes = palette & 4095 | (bold?4096:0) | (underline?8192:0);
                  lineUnderline = underline;
                  lineBold = bold;
                  lastBreak = index;
                  linePalette = palette;
                  lineWidth = 0;
                  hasBreak = 0;
               }
            }
         } else {
            if(c == ' ') {
               lineWidth = (short)((short)this.getSpaceWidth() + lineWidth);
            }

            short spaceIndex = (short)index;
            if(lineWidth > maxWidth && !breakAnywhere) {
               for(int back = spaceIndex; back >= 0 && (text.charAt(back) == ' ' || skipCharEnabled && c == skipChar || text.charAt(back) == separatorChar); --back) {
                  if(text.charAt(back) == ' ') {
                     lineWidth -= (short)this.getSpaceWidth();
                  }
               }

               int forward;
               for(forward = spaceIndex; forward < length && (text.charAt(forward) == ' ' || text.charAt(forward) == separatorChar || skipCharEnabled && c == skipChar); forward = (short)(forward + 1)) {
               }

               short breakIndex = (short)(forward - 1);
               lineBreaks[out++] = (short)(breakIndex + 1);
               lineBreaks[out++] = lineWidth;
               lineBreaks[out++] = (short)attributes;
               attributes = palette & 4095 | (bold?4096:0) | (underline?8192:0);
               lineBold = bold;
               lastBreak = breakIndex;
               lineWidth = 0;
               hasBreak = 0;
               linePalette = palette;
               index = breakIndex;
               wordWidth = 0;
               lineUnderline = underline;
            } else {
               lineBold = bold;
               lastBreak = spaceIndex;
               wordWidth = 0;
               hasBreak = 1;
               lineUnderline = underline;
               linePalette = palette;
            }
         }
      }

      lineBreaks[out++] = (short)length;
      lineBreaks[out++] = lineWidth;
      lineBreaks[out] = (short)attributes;
      lineBreaks[0] = (short)((short)(out + 1) / 3);
      return lineBreaks;
   }

   final int getTextHeightOf() {
      return this.scale >= 0?this.fontHeight * this.scale >> 8:this.fontHeight;
   }

   final int getLayer() {
      return this.currentPalette;
   }

   final void buildFrameImages(int unused, int first, int last) {
      int frames = this.getItemCount();
      int end = last != -1 && last < frames?last:frames - 1;
      if(this.frameImages == null) {
         this.frameImages = new Image[this.paletteCount][][];
      }

      int remapSlot = this.currentRemap + 1;
      if(this.frameImages[0] == null) {
         int length;
         if(this.moduleRemaps != null) {
            if(this.moduleRemaps.length != 16) {
               length = this.moduleRemaps.length;
            } else {
               for(length = 15; length >= 0 && this.moduleRemaps[length] == null; --length) {
               }

               ++length;
            }
         } else {
            length = 0;
         }

         ++length;
         this.frameImages[0] = new Image[length][];
      }

      if(this.frameImages[0][remapSlot] == null) {
         this.frameImages[0][remapSlot] = new Image[frames];
      }

      for(; first <= end; ++first) {
         Image[] images = this.frameImages[0][remapSlot];
         int width = this.getFrameWidth(first);
         int height = this.getFrameHeight(first);
         if(GLLib.testRenderFlag(13)) {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            width = width * scaleX / 100;
            height = height * scaleY / 100;
         }

         Image image;
         if(width != 0 && height != 0) {
            int[] pixels = this.renderFrame(first, 0, (int[])null, 2, 0);
            image = pixels == null?null:((0 & 4) != 0?GLLib.createImage(pixels, height, width, lastRenderHasAlpha):GLLib.createImage(pixels, width, height, lastRenderHasAlpha));
         } else {
            image = null;
         }

         images[first] = image;
      }

   }

   final void drawFrame(Graphics g, int frame, int x, int y, int transform) {
      this.drawItemWithFlags(g, frame, x, y, transform, 0, 0);
   }

   final void paintFrame(Graphics g, int frame, int x, int y, int transform, int arg5, int arg6) {
      int moduleTotal;
      if(measureMode == 0) {
         int palette = this.currentPalette;
         int remapSlot = this.currentRemap + 1;
         if(this.frameImages != null && this.frameImages[palette] != null && this.frameImages[palette][remapSlot][frame] != null) {
            boolean drawn = false;
            int width = this.getFrameWidth(frame);
            int height = this.getFrameHeight(frame);
            int offsetV = this.getFrameX(frame);
            int offsetH = this.getFrameY(frame);
            if((transform & 4) == 0) {
               int swap = offsetH;
               offsetH = offsetV;
               offsetV = swap;
            }

            if((transform & 1) != 0) {
               offsetH = -offsetH - width;
            }

            if((transform & 2) != 0) {
               offsetV = -offsetV - height;
            }

            if((transform & 4) != 0) {
               int swap = offsetH;
               offsetH = -offsetV - height;
               offsetV = swap;
            }

            int drawX = x + offsetH;
            int drawY = y + offsetV;
            if(GLLib.testRenderFlag(13)) {
               int scaleX = GLLib.getScaleX();
               int scaleY = GLLib.getScaleY();
               offsetH -= scaleX * offsetH / 100;
               offsetV -= scaleY * offsetV / 100;
               drawX -= offsetH;
               drawY -= offsetV;
            }

            if(GLLib.testRenderFlag(15)) {
               drawY -= offsetV;
               drawX -= offsetH;
            }

            if(GLLib.isTargetValid(g) && !isVisible(g, drawX, drawY, width, height)) {
               drawn = true;
            } else {
               int imagePalette = this.currentPalette;
               Image image;
               if(this.frameImages != null && this.frameImages[imagePalette] != null) {
                  image = this.frameImages[imagePalette][this.currentRemap + 1][frame];
               } else {
                  image = null;
               }

               if(image != null) {
                  if(!GLLib.effectsEnabled || GLLib.getRenderFlagMask() == 0 || !this.drawImageOrPixels(g, frame, (int[])null, image, drawX, drawY, width, height, transform)) {
                     if(transform == 0) {
                        g.drawImageAnchored(image, drawX, drawY, 0);
                     } else {
                        g.drawImage(image, 0, 0, width, height, transformTable[transform & 7], drawX, drawY, 0);
                     }
                  }

                  drawn = true;
               } else {
                  int[] pixels = null;
                  if(pixels != null) {
                     if(!GLLib.effectsEnabled || GLLib.getRenderFlagMask() == 0 || !this.drawImageOrPixels(g, frame, pixels, (Image)null, drawX, drawY, width, height, transform)) {
                        GLLib.drawRgbWithTransform(g, pixels, 0, width, drawX, drawY, width, height, true, true, transform);
                     }

                     drawn = true;
                  }
               }
            }

            if(drawn) {
               moduleTotal = -1;
            } else {
               moduleTotal = this.getItemIdOf(frame);
            }
         } else {
            moduleTotal = this.getItemIdOf(frame);
         }
      } else {
         moduleTotal = this.getItemIdOf(frame);
      }

      if(moduleTotal > 0) {
         for(int moduleIndex = 0; moduleIndex < moduleTotal; ++moduleIndex) {
            if((this.renderFlags & 32) != 0) {
               int module = this.getGlyphFrame(frame, moduleIndex);
               if(this.getItemKind(module) == 5) {
                  markerPending = true;
                  markerModule = module;
                  markerFound = true;
               }

               this.buildTileImages(g, frame, moduleIndex, x, y, transform, arg5, arg6);
            } else {
               this.buildTileImages(g, frame, moduleIndex, x, y, transform, arg5, arg6);
            }
         }

         if((this.renderFlags & 32) != 0 && lastMarkerModule >= 0) {
            lastMarkerModule = -1;
         }
      }

   }

   final void drawText(Graphics g, String text, int x, int y, int anchor) {
      this.drawString(g, text, x, y, anchor, true);
   }

   final void getFrameBounds(int[] rect, int frame, int x, int y, int transform) {
      this.computeItemBounds(rect, frame, x, y, transform, false, false);
   }

   final boolean hasMarkers(int frame, int filter) {
      return this.countMarkers(frame, -1) > 0;
   }

   final String wrapText(String text, int width) {
      short[] lines = this.layoutText(text, 430, false);
      short start = 0;
      String result = "";

      for(int line = 0; line < lines[0]; ++line) {
         if(start != 0 && (start >= text.length() || text.charAt(start) != '\n')) {
            result = (new StringBuffer()).append(result).append("\n").toString();
         }

         result = (new StringBuffer()).append(result).append(text.substring(start, lines[line * 3 + 1])).toString();
         start = lines[line * 3 + 1];
      }

      return result;
   }

   final void drawModule(Graphics g, int module, int x, int y, int transform) {
      int width = this.getItemWidth(module);
      int height = this.getItemHeight(module);
      tempRect[0] = width;
      tempRect[1] = height;
      this.drawItem(g, module, x, y, transform, tempRect);
   }

   final void drawModuleSized(Graphics g, int module, int x, int y, int transform, int width, int height) {
      tempRect[0] = width;
      tempRect[1] = height;
      this.drawItem(g, module, x, y, transform, tempRect);
   }

   final int getGlyphOpacity(int anim, int frameIndex) {
      return this.animFrameTimes[this.animFrameStarts[anim] + frameIndex] & 255;
   }

   final void drawFrameDebug(Graphics g, int frame, int x, int y, int transform, int color) {
   }

   final short[] layoutTextLines(String text, int maxWidth, int unused) {
      return this.layoutText(text, maxWidth, false);
   }

   final int getGlyphDx(int anim, int frameIndex) {
      return this.getDx(this.animFrameStarts[anim] + frameIndex);
   }

   final void ensureLayerAt(int slot) {
      this.cacheSlot = slot;
      if(this.moduleImages == null) {
         this.moduleImages = new Image[this.paletteCount][];

         for(int palette = 0; palette < this.paletteCount; ++palette) {
            this.moduleImages[palette] = new Image[this.moduleCount];
         }
      }

   }

   final int getGlyphDy(int anim, int frameIndex) {
      return this.getDy(this.animFrameStarts[anim] + frameIndex);
   }

   final int getGlyphFrame(int frame, int moduleIndex) {
      int index = this.frameModuleStarts[frame] + moduleIndex;
      int moduleFlags = this.frameModuleFlags[index] & 255;
      return this.frameModuleIds[index] & 255 | (moduleFlags & 192) << 2;
   }

   final void setSmoothing(boolean enabled) {
   }

   final void setRemapIndex(int remap) {
      this.currentRemap = remap;
   }

   final void setMarkerMode(boolean enabled) {
      if(enabled) {
         this.renderFlags |= 32;
      } else {
         this.renderFlags &= -33;
      }

   }

   final int getGlyphAdvanceOf(int anim) {
      return this.animFrameCounts[anim] & 255;
   }

   final int getGlyphType(int anim, int frameIndex) {
      int index = this.animFrameStarts[anim] + frameIndex;
      int frame;
      if((this.flags & 2097152) != 0) {
         frame = this.animFrameIdsShort[index];
      } else {
         frame = this.animFrameIds[index] & 255;
      }

      return (this.flags & 2097152) == 0?(this.animFrameFlags[index] & 192) << 2 | frame:frame;
   }

   final void clearLayers() {
      if(this.moduleImages != null) {
         for(int palette = 0; palette < this.moduleImages.length; ++palette) {
            this.moduleImages[palette] = null;
         }

         this.moduleImages = null;
      }

   }

   final void clearRemaps() {
      if(this.frameImages != null) {
         for(int palette = 0; palette < this.frameImages.length; ++palette) {
            if(this.frameImages[palette] != null) {
               for(int remap = 0; remap < this.frameImages[palette].length; ++remap) {
                  this.frameImages[palette][remap] = null;
               }

               this.frameImages[palette] = null;
            }
         }

         this.frameImages = null;
      }

   }

   final int getDx(int index) {
      return (this.flags & 262144) != 0?this.animFrameXShort[index]:this.animFrameX[index];
   }

   final int getDy(int index) {
      return (this.flags & 262144) != 0?this.animFrameYShort[index]:this.animFrameY[index];
   }

   final void applyAlpha(int palette, int alpha) {
      boolean alphaPalette = this.hasAlpha;
      boolean partialAlpha = this.hasPartialAlpha;
      int[] colors = (int[])this.getImage(0, palette);
      int length = colors.length;
      if(partialAlpha) {
         for(int index = length - 1; index >= 0; --index) {
            colors[index] = ((colors[index] >>> 24) * alpha >> 8 & 255) << 24 | colors[index] & 0xffffff;
         }
      } else if(alphaPalette) {
         int alphaBits = (alpha & 255) << 24;

         for(int index = length - 1; index >= 0; --index) {
            if((colors[index] & 0xffffff) != 0xff00ff && colors[index] >> 24 != 0) {
               colors[index] = colors[index] & 0xffffff | alphaBits;
            }
         }
      } else {
         int alphaBits = (alpha & 255) << 24;

         for(int index = length - 1; index >= 0; --index) {
            colors[index] = colors[index] & 0xffffff | alphaBits;
         }
      }

   }

   final void copyAlphaChannel(int palette, int source) {
      this.hasAlpha = true;
      this.hasPartialAlpha = true;
      int[] colors = (int[])this.getImage(0, palette);
      int[] alphaSource = (int[])this.getImage(0, source);

      for(int index = 0; index < colors.length; ++index) {
         if((colors[index] & 0xffffff) != 0xff00ff && colors[index] >> 24 != 0) {
            colors[index] &= 0xffffff;
            colors[index] |= (alphaSource[index] & 0xff0000) << 8;
         }
      }

   }

   final int getFrameWidth(int frame) {
      return (this.flags & 1024) == 0 && (this.renderFlags & 4) == 0?this.frameRects[(frame << 2) + 2] & 255:this.frameRectsShort[(frame << 2) + 2] & 0xffff;
   }

   final int getFrameHeight(int frame) {
      return (this.flags & 1024) == 0 && (this.renderFlags & 4) == 0?this.frameRects[(frame << 2) + 3] & 255:this.frameRectsShort[(frame << 2) + 3] & 0xffff;
   }

   final int getFrameX(int frame) {
      return (this.flags & 1024) == 0 && (this.renderFlags & 4) == 0?this.frameRects[frame << 2]:this.frameRectsShort[frame << 2];
   }

   final int getFrameY(int frame) {
      return (this.flags & 1024) == 0 && (this.renderFlags & 4) == 0?this.frameRects[(frame << 2) + 1]:this.frameRectsShort[(frame << 2) + 1];
   }

   final Object getLayerImage(int palette) {
      return this.getImage(0, palette);
   }

   final int getFrameCount(int frame) {
      return this.frameCollisionStarts != null?this.frameCollisionStarts[frame + 1] - this.frameCollisionStarts[frame]:0;
   }
}
