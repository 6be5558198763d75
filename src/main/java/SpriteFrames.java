import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite whose frames are lists of draw commands, each frame shown for a number of time
 * units.
 */
public final class SpriteFrames {
   int offsetX;
   int offsetY;
   int width;
   int height;
   Object[][] frames;
   int[] frameDurations;
   int[] colors;
   byte[] frameIds;
   boolean paletted;
   private static Hashtable graphicsCache;

   public SpriteFrames(int id, boolean reuse) {
      // Id -1 builds a single empty frame with a very long duration and a grey color, without
      // loading data.
      if(id == -1) {
         this.frames = new Object[1][];
         Object[] tmp = new Object[2];
         initFrame(tmp, true);
         this.frames[0] = tmp;
         this.frameIds = new byte[]{0};
         this.frameDurations = new int[]{65535};
         this.colors = new int[]{-8355712};
         return;
      }

      // Without reuse, cached images are released before this sprite loads its own.
      if(!reuse) {
         Sprite.releaseCache();
      }

      byte[] data = GameUtil.loadResource(id);
      // bit 0 clear: header and coordinates stored as single bytes
      boolean compact = (data[0] & 1) == 0;
      // bit 1 clear: durations stored as single bytes
      int byteDurations = (data[0] & 2) == 0?1:0;
      // The frame count is one unsigned byte, so at most 255 frames.
      int count = data[1] & 255;
      this.frameDurations = new int[count];
      this.frames = new Object[count][];
      this.frameIds = new byte[count];
      this.paletted = data[2] == 1;
      // The header is 8 bytes in compact form and 12 in wide form; frame ids start right after it.
      int pos = 8;
      if(compact) {
         this.offsetX = data[4];
         this.offsetY = data[5];
         this.width = (short)(data[6] & 255);
         this.height = (short)(data[7] & 255);
      } else {
         this.offsetX = (short)((data[4] << 8 | data[5] & 255));
         this.offsetY = (short)((data[6] << 8 | data[7] & 255));
         this.width = (short)((data[8] << 8 | data[9] & 255));
         this.height = (short)((data[10] << 8 | data[11] & 255));
         pos = 12;
      }

      // Only frames with their own data get an array in this pass; the others are filled in the
      // last pass.
      for(id = 0; id < count; ++id) {
         this.frameIds[id] = data[pos++];
         if((this.frameIds[id] & 255) == 255) {
            Object[] frame = new Object[2];
            initFrame(frame, false);
            this.frames[id] = frame;
         }
      }

      for(id = 0; id < count; ++id) {
         if(byteDurations != 0) {
            this.frameDurations[id] = data[pos++] & 255;
         } else {
            this.frameDurations[id] = (data[pos++] & 255) << 8 | data[pos++] & 255;
         }
      }

      this.colors = new int[count];

      for(id = 0; id < count; ++id) {
         // Each color is four bytes, most significant first.
         this.colors[id] = (data[pos++] & 255) << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
      }

      ++pos;

      // an id of 255 marks a frame with its own data, any other value reuses that frame
      for(id = 0; id < count; ++id) {
         int source;
         if((source = this.frameIds[id] & 255) == 255) {
            pos = readFrame(this.frames[id], data, pos, compact, reuse);
         } else {
            // The shared array is the one made in the first pass, so an id may point ahead only to
            // a frame that has its own data.
            this.frames[id] = this.frames[source];
         }
      }
   }

   /**
    * Total time of the first count frames: durations 3, 5, 2 with count 2 give 8.
    */
   public final int sumDurations(int count) {
      int total = 0;
      while(--count >= 0) {
         total += this.frameDurations[count];
      }

      return total;
   }

   /**
    * The frame argument is elapsed time; with durations 3 and 5, times 0–2 draw frame 0 and 3–7
    * draw frame 1. The caller keeps it below the total duration.
    */
   public final void paint(Graphics g, int x, int y, int frame) {
      int total = 0;
      int length = this.frameDurations.length;
      int index = 0;

      while(true) {
         if(index >= length) {
            index = length;
            break;
         }

         total += this.frameDurations[index];
         if(frame < total) {
            break;
         }

         ++index;
      }

      Object[] data = this.frames[index];
      int left = x - this.offsetX;
      int top = y - this.offsetY;
      int commandCount = ((short[][])data[1]).length;
      DirectGraphics directGraphics = null;

      for(int i = 0; i < commandCount; ++i) {
         short[] command = ((short[][])data[1])[i];
         short type = command[0];
         if(type == 1) {
            int drawX = command[1] + left;
            int drawY = command[2] + top;
            short imageId = command[3];
            short flip = command[4];
            Image image = Sprite.getImage(imageId);
            if(flip != 0) {
               int manipulation = 0;
               // Bit 0 maps to horizontal flip (8192) and bit 1 to vertical flip (0x4000) in
               // DirectGraphics.
               if((flip & 1) != 0) {
                  manipulation = 8192;
               }

               if((flip & 2) != 0) {
                  manipulation |= 0x4000;
               }

               // One DirectGraphics is kept per Graphics so it is fetched once, not on every
               // flipped image.
               if(directGraphics == null && (directGraphics = (DirectGraphics)graphicsCache.get(g)) == null) {
                  directGraphics = DirectUtils.getDirectGraphics(g);
                  graphicsCache.put(g, directGraphics);
               }

               directGraphics.drawImage(image, drawX, drawY, 20, manipulation);
            } else {
               GameUtil.drawImage(g, image, drawX, drawY, 20);
            }
         } else {
            // The color is split over two shorts: the first holds the upper bits, the second the
            // low 16 bits unsigned.
            g.setColor(command[1] << 16 | command[2] & 0xffff);
            if(type == 4) {
               g.drawLine(left + command[3], top + command[4], left + command[5], top + command[6]);
            } else if(type == 3) {
               g.drawRect(left + command[3], top + command[4], command[5], command[6]);
            } else if(type == 2) {
               g.fillRect(left + command[3], top + command[4], command[5], command[6]);
            } else if(type == 5) {
               Sprite.fillBox(g, left + command[3], top + command[4], command[5], command[6]);
            }
         }
      }

   }

   private static void initFrame(Object[] p, boolean flag) {
      if(flag) {
         p[0] = new int[0][];
         p[1] = new short[0][];
      }

   }

   /**
    * Parses one frame starting at pos and returns the position just after it; paint relies on the
    * cache created here.
    */
   private static int readFrame(Object[] frame, byte[] data, int pos, boolean compact, boolean reuse) {
      if(graphicsCache == null) {
         graphicsCache = new Hashtable();
      }

      // Skips two bytes in compact form and four in wide form before the rectangle count.
      if(compact) {
         ++pos;
         ++pos;
      } else {
         ++pos;
         ++pos;
         ++pos;
         ++pos;
      }

      int rectCount = data[pos++] & 255;
      frame[0] = new int[rectCount][];

      for(int i = 0; i < rectCount; ++i) {
         short kind = (short)(data[pos++] & 255);
         short rectX;
         short rectY;
         short rectW;
         short rectH;
         if(compact) {
            rectX = data[pos++];
            rectY = data[pos++];
            rectW = (short)(data[pos++] & 255);
            rectH = (short)(data[pos++] & 255);
         } else {
            rectX = (short)(data[pos++] << 8 | data[pos++] & 255);
            rectY = (short)(data[pos++] << 8 | data[pos++] & 255);
            rectW = (short)(data[pos++] << 8 | data[pos++] & 255);
            rectH = (short)(data[pos++] << 8 | data[pos++] & 255);
         }

         int[] rect = new int[5];
         setFields(rect, rectX, rectY, rectW, rectH, kind);
         ((int[][])frame[0])[i] = rect;
      }

      int commandCount = data[pos++] & 255;
      frame[1] = new short[commandCount][];
      int[] decoded = new int[2];

      for(int i = 0; i < commandCount; ++i) {
         byte type = data[pos++];
         short[] command;
         if(type == 1) {
            command = new short[5];
            if(compact) {
               command[1] = (short)data[pos++];
               command[2] = (short)data[pos++];
            } else {
               command[1] = (short)(data[pos++] << 8 | data[pos++] & 255);
               command[2] = (short)(data[pos++] << 8 | data[pos++] & 255);
            }

            int packed = data[pos++] & 255;
            // The high nibble is stored minus one: 0x23 gives high 3 and low 3.
            int high = (packed >> 4) + 1;
            int low = packed & 15;
            int key = data[pos++] << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
            Sprite.decodeColor(key, data[pos++] & 255, low, high, reuse, decoded);
            command[3] = (short)decoded[0];
            command[4] = (short)decoded[1];
         } else {
            short colorHigh = (short)data[pos++];
            short colorLow = (short)(data[pos++] << 8 | data[pos++] & 255);
            command = new short[7];
            if(compact) {
               command[3] = (short)data[pos++];
               command[4] = (short)data[pos++];
               // Line endpoints are signed offsets, while rectangle sizes are read unsigned.
               if(type == 4) {
                  command[5] = (short)data[pos++];
                  command[6] = (short)data[pos++];
               } else {
                  command[5] = (short)(data[pos++] & 255);
                  command[6] = (short)(data[pos++] & 255);
               }
            } else {
               // The wide form stores all four geometry values as 16-bit big-endian numbers.
               for(int j = 0; j < 4; ++j) {
                  command[j + 3] = (short)(data[pos++] << 8 | data[pos++] & 255);
               }
            }

            command[1] = colorHigh;
            command[2] = colorLow;
         }

         command[0] = (short)type;
         ((short[][])frame[1])[i] = command;
      }

      return pos;
   }

   /**
    * Rectangle layout is x, y, width, height, then kind at index 4.
    */
   public static void setFields(int[] target, int x, int y, int w, int h, int kind) {
      target[0] = x;
      target[1] = y;
      target[2] = w;
      target[3] = h;
      target[4] = kind;
   }
}
