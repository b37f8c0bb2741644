/*
 * Reads one text action from a data stream and plays it on screen, revealing the text one
 * character at a time. The constructor reads color ranges, the text, timing and a block of image,
 * label and alignment data whose length depends on the layout. It also rewrites the text through
 * the static character table and the replacement strings from Labels. loadFontTable must fill that
 * table before any instance is built, because the constructor looks up every character in it.
 * playText derives the text columns, line positions and image placement from TitleScreen metrics,
 * then calls drawPage once per frame to repaint the scene, and waits for a key whenever drawPage
 * reports the page full.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Initializer extends Action {
   public StringBuffer text;
   /**
    * Each row is {color, first index, end index}; drawPage applies the color to text indices in
    * [first, end), counted over the whole text rather than the current page.
    */
   public int[][] colorRanges;
   /**
    * Milliseconds of frame time playText accumulates before revealing each further character.
    */
   public int revealTime;
   public boolean showDecor;
   /**
    * 0 sets baseY at the top, 1 centers a 43-pixel span, 2 puts that span against the bottom of
    * the screen.
    */
   public int vAlign;
   /**
    * 0 draws no image; 1, 2 and 3 each load imageName and read a longer tail from the stream, and
    * playText places the image differently for each.
    */
   public int layout;
   public boolean compact;
   /**
    * Picks left, centered or right image placement in layouts 2 and 3; in layout 3 without compact
    * it also sets the text width.
    */
   public int hAlign;
   public boolean hasLabel;
   public String label;
   public int labelColor;
   public int labelShadowColor;
   /**
    * 0, 1 and 2 put the label at the top, middle or bottom of the image; in layout 1, 0 uses
    * line1Y and the others use line2Y.
    */
   public int labelAlign;
   public String imageName;
   public boolean mirror;
   public boolean hasSecondImage;
   public String secondImageName;
   /**
    * Offset of the second image from the first image's top-left corner; drawPage reflects it
    * horizontally when mirror is set.
    */
   public int secondImageX;
   public int secondImageY;
   public int baseY;
   public int imageX;
   public int imageY;
   public int textY;
   public int line1Y;
   public int line2Y;
   /**
    * Maps a one-character key to a one-character value; shared by all instances and filled only
    * once, by loadFontTable.
    */
   public static Hashtable charMap;
   public int charsPerLine;
   public int line2Chars;

   public Initializer(DataInputStream in) {
      // The type tag is set before any read, so it holds even if reading fails.
      this.type = 1;

      try {
         // The count is a signed byte, so at most 127 ranges can be described.
         this.colorRanges = new int[in.readByte()][3];

         for(int rangeIndex = 0; rangeIndex < this.colorRanges.length; ++rangeIndex) {
            this.colorRanges[rangeIndex][0] = in.readInt();
            this.colorRanges[rangeIndex][1] = in.readInt();
            this.colorRanges[rangeIndex][2] = in.readInt();
         }

         this.text = new StringBuffer(in.readUTF());
         int length = this.text.length();

         // replace characters through the font table
         for(int charIndex = 0; charIndex < length; ++charIndex) {
            char ch = this.text.charAt(charIndex);
            // The table must already be loaded here. Each value is a single character, so deleting
            // one character and inserting one keeps the length and later indices unchanged.
            if(charMap.containsKey("" + ch)) {
               this.text.deleteCharAt(charIndex);
               this.text.insert(charIndex, charMap.get("" + ch));
            }
         }

         // Only the first occurrence is replaced: characters 0-1 of the label string are searched
         // for and characters 2-3 replace them, so the string needs at least four characters.
         String firstReplacement = Labels.getText75();
         int position;
         if((position = this.text.toString().indexOf(firstReplacement.substring(0, 2))) >= 0) {
            this.text.delete(position, position + 2);
            this.text.insert(position, firstReplacement.substring(2, 4));
         }

         String secondReplacement = Labels.getText74();
         // Runs after the first replacement, so it also sees characters that replacement produced.
         if((position = this.text.toString().indexOf(secondReplacement.substring(0, 2))) >= 0) {
            this.text.delete(position, position + 2);
            this.text.insert(position, secondReplacement.substring(2, 4));
         }

         // each entry holds the searched text in its first half and the replacement in its second half
         String[] replacements = Labels.getTextListA();

         for(int pairIndex = 0; pairIndex < replacements.length; ++pairIndex) {
            String pair = replacements[pairIndex];
            // The half rounds down: a 5-character entry searches for its first 2 characters and
            // inserts the last 3. Only the first match of each entry is replaced, and entries
            // apply in list order.
            int half = pair.length() >> 1;
            if((position = this.text.toString().indexOf(pair.substring(0, half))) >= 0) {
               this.text.delete(position, position + half);
               this.text.insert(position, pair.substring(half, pair.length()));
            }
         }

         // The remaining fields must follow in exactly this order, and the tail must match the
         // layout value just read.
         this.revealTime = in.readInt();
         this.showDecor = in.readBoolean();
         this.vAlign = in.readInt();
         this.layout = in.readInt();
         // Layouts 1 to 3 share the label and image block; 2 adds hAlign, and 3 adds hAlign and
         // compact. Any other value reads nothing more.
         switch(this.layout) {
         case 0:
            return;
         case 1:
            this.hasLabel = in.readBoolean();
            if(this.hasLabel) {
               this.label = in.readUTF();
               this.labelColor = in.readInt();
               this.labelShadowColor = in.readInt();
               this.labelAlign = in.readInt();
            }

            this.mirror = in.readBoolean();
            this.imageName = in.readUTF();
            this.hasSecondImage = in.readBoolean();
            if(this.hasSecondImage) {
               this.secondImageName = in.readUTF();
               this.secondImageX = in.readInt();
               this.secondImageY = in.readInt();
            }

            return;
         case 2:
            this.hasLabel = in.readBoolean();
            if(this.hasLabel) {
               this.label = in.readUTF();
               this.labelColor = in.readInt();
               this.labelShadowColor = in.readInt();
               this.labelAlign = in.readInt();
            }

            this.mirror = in.readBoolean();
            this.imageName = in.readUTF();
            this.hasSecondImage = in.readBoolean();
            if(this.hasSecondImage) {
               this.secondImageName = in.readUTF();
               this.secondImageX = in.readInt();
               this.secondImageY = in.readInt();
            }

            this.hAlign = in.readInt();
            return;
         case 3:
            this.hasLabel = in.readBoolean();
            if(this.hasLabel) {
               this.label = in.readUTF();
               this.labelColor = in.readInt();
               this.labelShadowColor = in.readInt();
               this.labelAlign = in.readInt();
            }

            this.mirror = in.readBoolean();
            this.imageName = in.readUTF();
            this.hasSecondImage = in.readBoolean();
            if(this.hasSecondImage) {
               this.secondImageName = in.readUTF();
               this.secondImageX = in.readInt();
               this.secondImageY = in.readInt();
            }

            this.hAlign = in.readInt();
            this.compact = in.readBoolean();
         default:
            return;
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public static void loadFontTable() {
      // charMap is assigned before the load, so a failed or partial load is never retried by later
      // calls.
      if(charMap == null) {
         charMap = new Hashtable();
         // At most 49 bytes of the resource are used; the loop below also stops once the buffer is
         // full, because a read of length 0 returns 0.
         byte[] buffer = new byte[49];

         try {
            DataInputStream stream = new DataInputStream(charMap.getClass().getResourceAsStream("/fontTable.txt"));
            // A stream may return fewer bytes per read than asked, so reads go on until it ends.
            for(int count = 0, n; (n = stream.read(buffer, count, buffer.length - count)) > 0; count += n) {
            }
            stream.close();
            // The first decoded character is dropped, and the rest is split by
            // TitleScreen.wrapText on '|'. The first character of each piece becomes a key and its
            // second character the value.
            String[] lines = TitleScreen.wrapText(new String(buffer, "UTF-8").substring(1), '|', 100);
            for (int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
                charMap.put(lines[lineIndex].substring(0, 1), lines[lineIndex].substring(1, 2));
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   // Reveals the text one character at a time and waits for a key whenever a page is full.
   public final void playText() {
      // Starting at 10000 skips the timing branch, so the first character appears on the first
      // pass whenever revealTime is at most 10000.
      long last = 0L;
      int lastrevealTime = 10000;
      int lastRevealedPageCharIndex = 0;
      Image VNWndImg = null;
      Image secondcharImg = null;
      int imageWidth = 0;
      // Only layouts with an image load one; layout 0 leaves both images null and imageWidth at 0.
      if(this.layout != 0) {
         buffer.delete(0, buffer.length());
         buffer.append("/images/");
         buffer.append(this.imageName);
         imageWidth = (VNWndImg = GameController.instance.loadImage(buffer.toString())).getWidth();
         if(this.hasSecondImage) {
            buffer.delete(0, buffer.length());
            buffer.append("/images/");
            buffer.append(this.secondImageName);
            secondcharImg = GameController.instance.loadImage(buffer.toString());
         }
      }

      int charWidth = TitleScreen.charWidth;
      int lineChars = 0;
      int textX = 0;
      if(this.layout == 1) {
         // Example: screen 240, image 60, charWidth 12 gives (240-60-8)/12 = 14 columns and textX
         // = 60 + (240-60-168)/2 = 66, centering the text in the space right of the image.
         lineChars = (TitleScreen.screenWidth - imageWidth - 8) / charWidth;
         textX = imageWidth + (TitleScreen.screenWidth - imageWidth - lineChars * charWidth) / 2;
      } else if(this.layout == 3 && !this.compact) {
         // hAlign 0 matches layout 1; 1 uses the full width and 2 the width minus the image, and
         // both leave textX at 0.
         switch(this.hAlign) {
         case 0:
            lineChars = (TitleScreen.screenWidth - imageWidth - 8) / charWidth;
            textX = imageWidth + (TitleScreen.screenWidth - imageWidth - lineChars * charWidth) / 2;
            break;
         case 1:
            lineChars = (TitleScreen.screenWidth - 8) / charWidth;
            break;
         case 2:
            lineChars = (TitleScreen.screenWidth - imageWidth - 8) / charWidth;
         }
      } else {
         // Layouts 0, 2 and compact 3 center the text across the full width: 240 pixels with
         // charWidth 12 gives 19 columns and textX 6.
         lineChars = (TitleScreen.screenWidth - 8) / charWidth;
         textX = (TitleScreen.screenWidth - lineChars * charWidth) / 2;
      }

      // Example: with screenHeight 320, vAlign 1 gives baseY 138 and vAlign 2 gives 277. Values
      // outside 0-2 leave the field as an earlier call set it.
      switch(this.vAlign) {
      case 0:
         this.baseY = 0;
         break;
      case 1:
         this.baseY = (TitleScreen.screenHeight - 43) / 2;
         break;
      case 2:
         this.baseY = TitleScreen.screenHeight - 43;
      }

      this.line1Y = 0 * TitleScreen.lineHeight + 5 + this.baseY;
      this.line2Y = 1 * TitleScreen.lineHeight + 5 + this.baseY;
      this.charsPerLine = lineChars;
      this.line2Chars = lineChars - 1;
      switch(this.layout) {
      case 1:
         this.imageX = 4;
         // Layout 1 puts the image at a fixed 4,3 inset inside the span.
         this.imageY = this.baseY + 3;
         switch(this.labelAlign) {
         case 0:
            this.textY = this.line1Y;
            break;
         case 1:
         case 2:
            this.textY = this.line2Y;
         }
         break;
      case 2:
         switch(this.hAlign) {
         case 0:
            this.imageX = 0;
            break;
         case 1:
            this.imageX = (TitleScreen.screenWidth - VNWndImg.getWidth()) / 2;
            break;
         case 2:
            this.imageX = TitleScreen.screenWidth - VNWndImg.getWidth();
         }

         // In layout 2, the image sits entirely above baseY, its bottom edge meeting the top of
         // the text span.
         this.imageY = this.baseY - VNWndImg.getHeight();
         switch(this.labelAlign) {
         case 0:
            this.textY = this.imageY;
            break;
         case 1:
            this.textY = this.imageY + (VNWndImg.getHeight() - TitleScreen.lineHeight) / 2;
            break;
         case 2:
            this.textY = this.imageY + VNWndImg.getHeight() - TitleScreen.lineHeight;
         }
         break;
      case 3:
         switch(this.hAlign) {
         case 0:
            this.imageX = 0;
            break;
         case 1:
            this.imageX = (TitleScreen.screenWidth - VNWndImg.getWidth()) / 2;
            break;
         case 2:
            this.imageX = TitleScreen.screenWidth - VNWndImg.getWidth();
         }

         // In layout 3, the image bottom ends 3 pixels above baseY + 43, so with a 60-pixel image
         // and baseY 277 it is drawn at y 257.
         this.imageY = this.baseY + 43 - 3 - VNWndImg.getHeight();
         switch(this.labelAlign) {
         case 0:
            this.textY = this.imageY;
            break;
         case 1:
            this.textY = this.imageY + (VNWndImg.getHeight() - TitleScreen.lineHeight) / 2;
            break;
         case 2:
            if(this.compact) {
               // Compact mode puts the label one line height plus 3 pixels above baseY instead of
               // inside the image.
               this.textY = this.baseY - 3 - TitleScreen.lineHeight;
            } else {
               this.textY = this.imageY + VNWndImg.getHeight() - TitleScreen.lineHeight;
            }
         }
      }

      // The wait icon sits 10 pixels left of the text's right edge and 13 pixels above baseY + 43.
      int waitIconX = lineChars * charWidth + textX - 10;
      int waitIconY = this.baseY + 43 - 13;
      int revealed = 0;

      while(revealed < this.text.length()) {
         // Elapsed time is added in whole frames of at least 66 ms. With revealTime 100, the first
         // frame brings the total to 66 and the second to 132, so each character appears about
         // every 132 ms.
         if(lastrevealTime < this.revealTime) {
            long elapsed = System.currentTimeMillis() - last;
            // 66 ms per frame
            if(elapsed < 66L) {
               try {
                  Thread.sleep((int)(66L - elapsed));
               } catch (Exception ex) {
               }
               continue;
            }
            // last advances by the same amount that was added, so each millisecond is counted
            // once.
            lastrevealTime = (int)(lastrevealTime + elapsed);
            last += elapsed;
            continue;
         }
         ++revealed;
         lastrevealTime = 0;
         last = System.currentTimeMillis();
         // Each call redraws the page from its first character through the newest one on top of a
         // freshly painted scene.
         boolean pageFull = this.drawPage(this.text.toString(), GameController.instance.graphics, VNWndImg, secondcharImg, textX, lastRevealedPageCharIndex, revealed, lineChars);
         GameController.instance.flushCanvas();
         // After the last character, the loop ends and the closing wait loop keeps the full page
         // on screen.
         if(revealed >= this.text.length()) {
            break;
         }

         // When a page fills, the wait icon blinks until a key arrives; while paused, the wait is
         // skipped and the next page starts at once.
         if(pageFull) {
            int blinkTicks = 0;
            GameController.instance.resetCanvas();
            int iconY = waitIconY;
            if(!GameController.instance.paused) {
               while(GameController.instance.pollKey() == 0) {
                  // Ticks 1-10 draw the icon at its base y and ticks 11-20 draw it 3 pixels lower;
                  // tick 21 resets, so each phase lasts about 10 frames.
                  if(++blinkTicks > 10) {
                     iconY = waitIconY + 3;
                  }

                  if(blinkTicks > 20) {
                     blinkTicks = 0;
                     iconY = waitIconY;
                  }

                  last = System.currentTimeMillis();
                  this.drawPage(this.text.toString(), GameController.instance.graphics, VNWndImg, secondcharImg, textX, lastRevealedPageCharIndex, revealed, lineChars);
                  GameController.instance.graphics.drawImage(GameController.instance.speakWait, waitIconX, iconY, 0);
                  GameController.instance.flushCanvas();
                  waitFrame(last);
               }
            }

            // The next page starts after the last character shown, and drawPage counts lines from
            // there.
            lastRevealedPageCharIndex = revealed;
            GameController.instance.resetCanvas();
         } else {
            // Even without a page break, each reveal lasts at least one frame.
            waitFrame(last);
         }

         // skip ahead to the end of the current page
         if(!GameController.instance.paused && GameController.instance.pollKey() == -5) {
            // linesPerPage is how many lines a page holds. A newline counts as filling the rest
            // of its line, so the skip stops where drawPage would report the page full.
            int limit = Math.min(lineChars * TitleScreen.linesPerPage - 1, this.text.length() - 1 - lastRevealedPageCharIndex);
            int column = 0;
            int charIndex;

            for(charIndex = lastRevealedPageCharIndex; charIndex < lastRevealedPageCharIndex + limit; ++charIndex) {
               ++column;
               if(this.text.charAt(charIndex) == '\n') {
                  int lineOffset;
                  if(column > lineChars * (TitleScreen.linesPerPage - 1)) {
                     lineOffset = column % lineChars - 1;
                  } else {
                     lineOffset = column % lineChars;
                  }

                  column += lineChars - lineOffset;
               }

               if(column > lineChars * TitleScreen.linesPerPage - 1) {
                  break;
               }
            }

            // The loop top increments revealed before drawing, so the next frame shows the page
            // through charIndex.
            revealed = charIndex - 1;
         }
      }

      // With the whole text shown, the last page is redrawn each frame until a key arrives, unless
      // the game is paused.
      GameController.instance.resetCanvas();
      if(!GameController.instance.paused) {
         while(GameController.instance.pollKey() == 0) {
            long frameStart = System.currentTimeMillis();
            this.drawPage(this.text.toString(), GameController.instance.graphics, VNWndImg, secondcharImg, textX, lastRevealedPageCharIndex, this.text.length(), lineChars);
            GameController.instance.flushCanvas();
            long elapsed = System.currentTimeMillis() - frameStart;
            if(elapsed < 66L) {
               try {
                  Thread.sleep((int)(66L - elapsed));
               } catch (Exception ex) {
               }
            }
         }
      }

      GameController.instance.resetCanvas();
   }

   private boolean drawPage(String pageText, Graphics graphics, Image image, Image secondImage, int textX, int fromIndex, int toIndex, int lineChars) {
      int column = 0;
      int line = 0;
      if(TitleScreen.linesPerPage == 1) {
         // With a single line per page, the wrap limits are set again from the column count passed
         // in.
         this.charsPerLine = lineChars;
         this.line2Chars = lineChars - 1;
      }

      int charWidth = TitleScreen.charWidth;
      boolean pageFull = false;
      GameController.instance.paintScene();
      if(this.showDecor) {
         // The separator starts at x 0 on baseY and runs across the screen.
         drawSeparator(0, this.baseY);
      }

      if(this.layout != 0) {
         if(!this.mirror) {
            graphics.drawImage(image, this.imageX, this.imageY, 0);
         } else {
            // In MIDP, transform 2 is Sprite.TRANS_MIRROR, and anchor 0 counts as TOP|LEFT.
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, this.imageX, this.imageY, 0);
         }

         if(secondImage != null) {
            if(this.mirror) {
               if(!this.mirror) {
                  graphics.drawImage(secondImage, this.imageX, this.imageY, 0);
               } else {
                  // The offset is reflected inside the first image: with a 60-pixel image,
                  // secondImageX 10 and a 20-pixel second image, it is drawn 30 pixels in.
                  graphics.drawRegion(secondImage, 0, 0, secondImage.getWidth(), secondImage.getHeight(), 2, this.imageX + image.getWidth() - this.secondImageX - secondImage.getWidth(), this.imageY + this.secondImageY, 0);
               }
            } else if(!this.mirror) {
               graphics.drawImage(secondImage, this.imageX + this.secondImageX, this.imageY + this.secondImageY, 0);
            } else {
               graphics.drawRegion(secondImage, 0, 0, secondImage.getWidth(), secondImage.getHeight(), 2, this.imageX + this.secondImageX, this.imageY + this.secondImageY, 0);
            }
         }

         if(this.hasLabel) {
            // Drawing the label offset by one pixel up, down, left and right in the shadow color,
            // then in the label color at center, outlines the text.
            graphics.setColor(this.labelShadowColor);
            graphics.drawString(this.label, this.imageX + 3, this.textY - 1, 0);
            graphics.drawString(this.label, this.imageX + 3, this.textY + 1, 0);
            graphics.drawString(this.label, this.imageX + 3 - 1, this.textY, 0);
            graphics.drawString(this.label, this.imageX + 3 + 1, this.textY, 0);
            graphics.setColor(this.labelColor);
            graphics.drawString(this.label, this.imageX + 3, this.textY, 0);
         }
      }

      for(int charIndex = fromIndex; charIndex < toIndex; ++charIndex) {
          // When ranges overlap, the later one wins; outside every range, the color left by the
          // previous setColor stays.
          for (int rangeIndex = 0; rangeIndex < this.colorRanges.length; ++rangeIndex) {
              if (charIndex >= this.colorRanges[rangeIndex][1] && charIndex < this.colorRanges[rangeIndex][2]) {
                  graphics.setColor(this.colorRanges[rangeIndex][0]);
              }
          }

         // A newline ends its line without drawing anything, so a newline on the last line also
         // fills the page.
         if(pageText.charAt(charIndex) == '\n') {
            ++line;
            column = 0;
         } else if(line < TitleScreen.linesPerPage) {
            switch(line) {
            case 0:
               graphics.drawChar(pageText.charAt(charIndex), textX + column * charWidth, this.line1Y, 0);
               ++column;
               if(column >= this.charsPerLine) {
                  ++line;
                  column = 0;
               }
               break;
            case 1:
               graphics.drawChar(pageText.charAt(charIndex), textX + column * charWidth, this.line2Y, 0);
               ++column;
               if(column >= this.line2Chars) {
                  ++line;
                  column = 0;
               }
            }
         }
      }

      if(line >= TitleScreen.linesPerPage) {
         pageFull = true;
      }

      return pageFull;
   }

   public static void drawSeparator(int x, int y) {
      // Frame 0 is drawn at x, frame 1 is tiled every 14 pixels until past the right edge, and
      // frame 2 is drawn last at screenWidth - 14, over the tile there.
      GameController.instance.speakFrame.setFrame(0);
      GameController.instance.speakFrame.setPosition(x, y);
      GameController.instance.speakFrame.paint(GameController.instance.graphics);
      GameController.instance.speakFrame.setFrame(1);

      // Example: from x 0 on a 240-pixel screen, tiles land at 14, 28 and so on up to 252, and the
      // end piece at 226.
      while(x < TitleScreen.screenWidth) {
         x += 14;
         GameController.instance.speakFrame.setPosition(x, y);
         GameController.instance.speakFrame.paint(GameController.instance.graphics);
      }

      GameController.instance.speakFrame.setFrame(2);
      GameController.instance.speakFrame.setPosition(TitleScreen.screenWidth - 14, y);
      GameController.instance.speakFrame.paint(GameController.instance.graphics);
   }

   // Sleeps for the rest of a 66 ms frame that started at the given time.
   private static void waitFrame(long frameStart) {
      // A frame that has already run 66 ms or longer gets no sleep.
      long elapsed = System.currentTimeMillis() - frameStart;
      if(elapsed < 66L) {
         TitleScreen.sleepMillis((int)(66L - elapsed));
      }
   }
}
