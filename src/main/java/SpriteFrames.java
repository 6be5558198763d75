/*
 * Decodes a binary sprite resource into timed frames, each with a duration, a packed colour int
 * and a BinaryBlockReader of draw commands; a frame may share another frame's commands. draw finds
 * the frame whose running duration window contains the given time and plays its commands: images
 * with optional mirroring, nested ImageCache animations, and coloured lines, rectangles, ellipses,
 * smoothed lines and polygons. All positions are shifted by the sprite's offset from the given
 * point. frameStart returns the time at which a frame begins.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrames {
   int offsetX;
   int offsetY;
   int width;
   int height;
   BinaryBlockReader[] parts;
   int[] durations;
   int[] frameColors;
   byte[] partFlags;
   boolean reversed;

   public SpriteFrames(int id, boolean reuse) {
      // Id -1 builds one frame with duration 65535, so draw picks it for any time below that.
      if(id == -1) {
         this.parts = new BinaryBlockReader[1];
         this.parts[0] = new BinaryBlockReader(true);
         this.partFlags = new byte[]{0};
         this.durations = new int[]{65535};
         this.frameColors = new int[]{-8355712};
         return;
      }

      // Without reuse, the image load queue is read again from its first record.
      if(!reuse) {
         ImageCache.resetCursor();
      }

      byte[] data = AppCanvas.readResource(id);
      // bit 0 clear: header and coordinates stored as single bytes
      boolean compact = (data[0] & 1) == 0;
      // bit 1 clear: durations stored as single bytes
      int byteDurations = (data[0] & 2) == 0?1:0;
      // The frame count is an unsigned byte, 0..255.
      int count = data[1] & 255;
      this.durations = new int[count];
      this.parts = new BinaryBlockReader[count];
      this.partFlags = new byte[count];
      this.reversed = data[2] == 1;
      // The header takes 8 bytes in compact form or 12 in wide form; the per-frame tables start
      // right after it.
      int pos = 8;
      if(compact) {
         this.offsetX = data[4];
         this.offsetY = data[5];
         // Compact sizes are unsigned 0..255, while the wide fields below are sign-extended 16-bit
         // values.
         this.width = (short)(data[6] & 255);
         this.height = (short)(data[7] & 255);
      } else {
         this.offsetX = (short)((data[4] << 8 | data[5] & 255));
         this.offsetY = (short)((data[6] << 8 | data[7] & 255));
         this.width = (short)((data[8] << 8 | data[9] & 255));
         this.height = (short)((data[10] << 8 | data[11] & 255));
         pos = 12;
      }

      for(id = 0; id < count; ++id) {
         this.partFlags[id] = data[pos++];
         // Readers are created for all 255-flagged frames before any parsing, so the sharing loop
         // can point at one that is parsed later.
         if((this.partFlags[id] & 255) == 255) {
            this.parts[id] = new BinaryBlockReader(false);
         }
      }

      for(id = 0; id < count; ++id) {
         if(byteDurations != 0) {
            this.durations[id] = data[pos++] & 255;
         } else {
            // Two bytes big-endian, e.g. 0x01 and 0x2C give 300.
            this.durations[id] = (data[pos++] & 255) << 8 | data[pos++] & 255;
         }
      }

      this.frameColors = new int[count];

      for(id = 0; id < count; ++id) {
         // Four bytes are packed big-endian into one int per frame.
         this.frameColors[id] = (data[pos++] & 255) << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
      }

      // One byte is skipped between the colour table and the command data.
      ++pos;

      // an id of 255 marks a frame with its own data, any other value reuses that frame
      for(id = 0; id < count; ++id) {
         int source;
         if((source = this.partFlags[id] & 255) == 255) {
            pos = this.parts[id].parseEntries(data, pos, compact, reuse);
         } else {
            // The source must be a 255-flagged frame or an earlier frame; a later non-255 frame is
            // still null at this point.
            this.parts[id] = this.parts[source];
         }
      }
   }

   /**
    * Sums the durations of frames before the given index, e.g. durations {3,5,2} give
    * frameStart(2) = 8.
    */
   public final int frameStart(int count) {
      int total = 0;
      while(--count >= 0) {
         total += this.durations[count];
      }

      return total;
   }

   public final void draw(Graphics g, int x, int y, int frame) {
      int total = 0;
      int length = this.durations.length;
      int index = 0;

      // With durations {3,5,2} and frame 4, the running total goes 3 (not above 4) then 8, so
      // index 1 is chosen.
      while(true) {
         if(index >= length) {
            index = length;
            break;
         }

         total += this.durations[index];
         if(frame < total) {
            break;
         }

         ++index;
      }

      BinaryBlockReader data = this.parts[index];
      // The offset is the sprite's anchor within its artwork, so subtracting it places that anchor
      // at (x, y).
      int left = x - this.offsetX;
      int top = y - this.offsetY;
      int commandCount = data.commands.length;

      for(int i = 0; i < commandCount; ++i) {
         short[] command = data.commands[i];
         short type = command[0];
         if(type == 1) {
            int drawX = command[1] + left;
            int drawY = command[2] + top;
            short imageId = command[3];
            short flip = command[4];
            Image image = ImageCache.getImage(imageId);
            if(flip != 0) {
               int manipulation = 0;
               // Bit 0 maps to a horizontal mirror (Sprite.TRANS_MIRROR, 2) and bit 1 to a vertical
               // flip (TRANS_MIRROR_ROT180, 1); both give TRANS_ROT180 (3).
               if((flip & 1) != 0) {
                  manipulation = 2;
               }

               if((flip & 2) != 0) {
                  manipulation |= 1;
               }

               // Anchor 20 is Graphics.TOP | Graphics.LEFT, so drawX and drawY give the image's
               // top-left corner.
               g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), manipulation, drawX, drawY, 20);
            } else {
               g.drawImage(image, drawX, drawY, 20);
            }
         } else if(type == 9) {
            // A nested animation from the ImageCache, set to this sprite's elapsed time.
            SpriteAnimation nested = ImageCache.getCacheEntry(command[4]);
            nested.skipAhead(frame);
            nested.draw(g, left + command[1], top + command[2]);
         } else {
            // Slot 1 supplies the high 16 bits of the colour and slot 2 the low 16, masked so that
            // its sign does not spill over.
            g.setColor(command[1] << 16 | command[2] & 0xffff);
            if(type == 4) {
               g.drawLine(left + command[3], top + command[4], left + command[5], top + command[6]);
            } else if(type == 3) {
               // For rectangles, slots 5 and 6 are width and height; for lines they are the second
               // endpoint.
               g.drawRect(left + command[3], top + command[4], command[5], command[6]);
            } else if(type == 2) {
               g.fillRect(left + command[3], top + command[4], command[5], command[6]);
            } else if(type == 5) {
               ImageCache.drawEllipse(g, left + command[3], top + command[4], command[5], command[6]);
            } else if(type == 6) {
               // OR-ing 0xff000000 sets the alpha byte of the colour to full opacity for the
               // smoothed line.
               ImageCache.drawAntialiasedLine(g, left + command[3], top + command[4], left + command[5], top + command[6], g.getColor() | 0xff000000);
            } else if(type == 8) {
               // Slot 3 holds the segment count, the outline points follow from slot 4.
               ImageCache.drawPolygon(g, left, top, command, type, command[3]);
            }
         }
      }

   }

   /**
    * Writes five values into slots 0 to 4, so target needs a length of at least 5.
    */
   public static void setFields(int[] target, int x, int y, int w, int h, int kind) {
      target[0] = x;
      target[1] = y;
      target[2] = w;
      target[3] = h;
      target[4] = kind;
   }
}
