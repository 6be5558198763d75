/*
 * Tints, rotates, scales and blurs a sprite and draws it as ARGB pixels with MIDP's
 * Graphics.drawRGB. The calls must come in order. prepare sizes and clears an off-screen buffer
 * and fills it with a key colour, and the caller then paints into bufferGraphics. applyColor
 * copies the buffer into pixelBuffers[0], turning key-colour pixels transparent and applying the
 * tint. draw then reads pixelBuffers[0], rotates or rescales it into pixelBuffers[1], optionally
 * box-blurs it into pixelBuffers[3], and draws the result so that the anchor lands on the given
 * point. The work arrays are kept between calls and grow only when a larger size is needed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RotatableSprite
{
	Image sourceImage;
	private Image bufferImage;
	Graphics bufferGraphics;
	/**
	 * Scratch ARGB arrays by slot: 0 holds the source pixels (row stride width), 1 the rotated or
	 * scaled result, 3 the blurred result, and 4 to 7 the summed-area tables for red, green, blue
	 * and alpha.
	 */
	int pixelBuffers[][] = new int[9][];
	private int anchorX;
	private int anchorY;
	int width;
	int height;
	/**
	 * Zero skips the rotation path in draw; other values go to ImageCache.sine and cosine.
	 */
	int angle;
	private int rotatedWidth;
	private int rotatedHeight;
	private int cornersX[];
	private int cornersY[];
	/**
	 * Blur radius in pixels; draw blurs only when either radius exceeds 1, averaging a (2*blurX+1)
	 * by (2*blurY+1) box.
	 */
	int blurX;
	int blurY;
	/**
	 * Scale with 10 fractional bits, so 1024 is 1.0 and 512 halves the drawn width.
	 */
	int scaleX = 1024;
	int scaleY = 1024;
	/**
	 * Chooses bilinear sampling over nearest-pixel sampling when rotating or scaling.
	 */
	boolean smooth;
	/**
	 * The device's read-back form of the magenta key; zero means it has not been measured yet.
	 */
	private int transparentColor;

	public final void prepare ( int w, int h, int anchorX, int anchorY, boolean needBuffer )
	{
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		width = w;
		height = h;
		int bw = 0;
		int bh = 0;

		if ( bufferImage != null )
		{
			bw = bufferImage.getWidth ();
			bh = bufferImage.getHeight ();
		}

		// Only a dimension that is too small is regrown, with 20% headroom: a buffer of 100x50
		// asked for 110x40 becomes 132x50.
		boolean wDel = w > bw;
		boolean hDel = h > bh;

		if( wDel || hDel )
		{
			if ( wDel )
			{
				bw = w * 120 / 100;
			}

			if ( hDel )
			{
				bh = h * 120 / 100;
			}

			bufferImage = Image.createImage ( bw, bh );
			bufferGraphics = bufferImage.getGraphics ();
			bufferGraphics.setClip ( 0, 0, bw, bh );
			// applyColor reads width*height pixels into this array, which bw*bh always covers.
			pixelBuffers[0] = new int[ bw * bh ];
			// A newly created buffer must also be filled with the key colour, or its blank area
			// would be kept as visible pixels.
			needBuffer = true;
		}

		if ( needBuffer )
		{
			if ( transparentColor == 0 )
			{
				// read back how the device stores the magenta key colour
				int i[] = { 0xFFFF00FF };

				Image colorTester = Image.createRGBImage ( i, 1, 1, false );
				colorTester.getRGB ( i, 0, 1, 0, 0, 1, 1 );

				// applyColor matches pixels with ==, so the key must be the exact value getRGB
				// returns on this device, not the written constant.
				transparentColor = i[0];
			}

			bufferGraphics.setColor ( transparentColor );
			bufferGraphics.fillRect ( 0, 0, width, height );
		}

		sourceImage = bufferImage;
	}

	public final void applyColor ( int color )
	{
		int alpha = color & 0xFF000000;
		int[] sourceData = pixelBuffers[0];

		// In overlay mode, key pixels become fully transparent and the tint alpha replaces the
		// pixel alpha; otherwise the tint alpha scales each pixel's own alpha.
		boolean isOverlay = sourceImage == bufferImage;

		// Copies width*height pixels with stride width into the source array; this is all the
		// pixel data draw sees.
		sourceImage.getRGB ( sourceData, 0, width, 0, 0, width, height );

		int tColor = transparentColor;

		// mid grey means no tint, only the key colour is cleared
		if ( color == 0xFF808080 )
		{
			// Outside overlay mode a neutral tint leaves the copied pixels unchanged.
			if ( isOverlay )
			{
				int pixels = width * height;

				while ( --pixels >= 0 )
				{
					if ( sourceData[pixels] == tColor )
					{
						sourceData[pixels] = 0;
					}
				}
			}
		}
		else
		{
			// Each channel offset is twice its distance from 0x80, kept at the channel's bit
			// position: a red of 0xC0 gives +0x80, so a pixel red of 0x50 becomes 0xD0, while 0x00
			// gives -0x100 and clamps every red to zero.
			int rO = ( ( ( color & 0x00FF0000 ) - 0x00800000 ) << 1 );

			// 0xFF would give only 0xFE, so a full-bright tint is raised to 0xFF, which pushes any
			// nonzero channel to full.
			if ( rO == 0x00FE0000 )
			{
				rO = 0x00FF0000;
			}

			int gO = ( ( ( color & 0x0000FF00 ) - 0x00008000 ) << 1 );

			if ( gO == 0x0000FE00 )
			{
				gO = 0x0000FF00;
			}

			int bO = ( ( ( color & 0x000000FF ) - 0x00000080 ) << 1 );

			if ( bO == 0x000000FE )
			{
				bO = 0x000000FF;
			}

			if ( isOverlay )
			{
				int len = width * height;

				while ( --len >= 0 )
				{
					int c = sourceData[len];

					if ( c == tColor )
					{
						sourceData[len] = 0;
						continue;
					}

					// Channels stay in place, so the clamp bounds are the shifted channel masks.
					int r = ( c & 0x00FF0000 ) + rO;

					if ( r > 0x00FF0000 )
					{
						r = 0x00FF0000;
					}
					else if ( r < 0 )
					{
						r = 0;
					}

					int g = ( c & 0x0000FF00 ) + gO;

					if ( g > 0x0000FF00 )
					{
						g = 0x0000FF00;
					}
					else if ( g < 0 )
					{
						g = 0;
					}

					int b = ( c & 0x000000FF ) + bO;

					if ( b > 0x000000FF )
					{
						b = 0x000000FF;
					}
					else if ( b < 0 )
					{
						b = 0;
					}

					sourceData[len] = alpha | r | g | b;
				}
			}
			else
			{
				// 255 becomes 256 so a fully opaque tint keeps pixel alpha unchanged: (a * 256) <<
				// 16 equals a << 24. With a tint alpha of 0x80 and a pixel alpha of 0xFF, the
				// product masks to 0x7F000000.
				int aTemp = alpha >>> 24;

				if ( aTemp == 255 )
				{
					aTemp = 256;
				}

				aTemp <<= 16;

				int len = width * height;

				while ( --len >= 0 )
				{
					int c = sourceData[len];

					int r = ( c & 0x00FF0000 ) + rO;

					if ( r > 0x00FF0000 )
					{
						r = 0x00FF0000;
					}
					else if ( r < 0 )
					{
						r = 0;
					}

					int g = ( c & 0x0000FF00 ) + gO;

					if ( g > 0x0000FF00 )
					{
						g = 0x0000FF00;
					}
					else if ( g < 0 )
					{
						g = 0;
					}

					int b = ( c & 0x000000FF ) + bO;

					if ( b > 0x000000FF )
					{
						b = 0x000000FF;
					}
					else if ( b < 0 )
					{
						b = 0;
					}

					sourceData[len] = ( ( c >>> 24 ) * aTemp ) & 0xFF000000 | r | g | b;
				}
			}
		}

		sourceImage = bufferImage;
	}

	public final void draw ( Graphics gfx, Image junk, int nothing, int x, int y )
	{
		int imgW = width;
		int imgH = height;
		int scaleX = this.scaleX;
		int scaleY = this.scaleY;

		// The output size after scaling; when it rounds to zero, as with width 3 at scale 256,
		// nothing is drawn.
		int finalW = imgW * scaleX >> 10;

		if ( finalW <= 0 )
		{
			return;
		}

		int finalH = imgH * scaleY >> 10;

		if ( finalH <= 0 )
		{
			return;
		}

		int anchorX = this.anchorX;
		int anchorY = this.anchorY;
		int adx = 0x00000000;
		int ady = 0x00000000;
		int pixels[] = pixelBuffers[0];

		if ( this.angle != 0 )
		{
			int angle = this.angle;
			int dw = imgW * scaleX >> 10;

			if ( ( imgH * scaleY >> 10 ) > dw )
			{
				dw = imgH * scaleY >> 10;
			}

			// side of a square holding the rotated image (362 / 256 is about sqrt 2)
			int bIterations = 2 + ( dw * 362 >> 8 );

			// The rotated output is written into a square buffer of this side, with 20% headroom
			// when it grows.
			int infoLength = bIterations * bIterations;

			if ( pixelBuffers[1] == null || infoLength > pixelBuffers[1].length )
			{
				pixelBuffers[1] = new int[ infoLength * 120 / 100 ];
			}

			if ( cornersY == null )
			{
				cornersX = new int[4];
				cornersY = new int[4];
			}

			int source[] = pixelBuffers[0];
			int buffer[] = pixelBuffers[1];
			int rs = ImageCache.sine ( angle );
			int rc = ImageCache.cosine ( angle );
			int iW = imgW;
			int iH = imgH;
			int dx1 = -iW * scaleX >> 10;
			int dx2 = dx1 + ( ( iW << 1 ) * scaleX >> 10 );
			int dy1 = -iH * scaleY >> 10;
			int dy2 = dy1 + ( ( iH << 1 ) * scaleY >> 10 );

			// The four corners are taken as offsets from the centre at twice their size and
			// rotated; the shift by 16 below turns their extremes into the destination bounds.
			cornersX[0] = dx1 * rc - dy1 * rs;
			cornersY[0] = dy1 * rc + dx1 * rs;
			cornersX[1] = dx2 * rc - dy1 * rs;
			cornersY[1] = dy1 * rc + dx2 * rs;
			cornersX[2] = dx2 * rc - dy2 * rs;
			cornersY[2] = dy2 * rc + dx2 * rs;
			cornersX[3] = dx1 * rc - dy2 * rs;
			cornersY[3] = dy2 * rc + dx1 * rs;

			int l = Integer.MAX_VALUE;
			int r = Integer.MIN_VALUE;
			int t = Integer.MAX_VALUE;
			int b = Integer.MIN_VALUE;

			int i = 4;

			while ( --i >= 0 )
			{
				if ( cornersX[i] > r )
				{
					r = cornersX[i];
				}

				if ( cornersX[i] < l )
				{
					l = cornersX[i];
				}

				if ( cornersY[i] > b )
				{
					b = cornersY[i];
				}

				if ( cornersY[i] < t )
				{
					t = cornersY[i];
				}
			}

			l >>= 16;
			t >>= 16;
			r >>= 16;
			b >>= 16;

			// Makes the right and bottom bounds exclusive; the zero checks below keep the output
			// at least 1x1.
			r++;
			b++;

			rotatedWidth = r - l;

			if ( rotatedWidth == 0 )
			{
				rotatedWidth = 1;
			}

			rotatedHeight = b - t;

			if ( rotatedHeight == 0 )
			{
				rotatedHeight = 1;
			}

			// The inverse rotation maps each destination pixel back into the source. u and v carry
			// 15 fractional bits (source index is u >> 15) and start at the image centre (iW <<
			// 14), offset to the top-left destination corner.
			int rsI = ImageCache.sine ( -angle );
			int rcI = ImageCache.cosine ( -angle );

			int fuv = l;
			int fvv = t;
			// Dividing by the scale shrinks the source step when enlarging: at scaleX 2048 each
			// source pixel covers two destination pixels.
			int dudx = ( rsI << 10 ) / scaleX;
			int dvdx = ( rcI << 10 ) / scaleX;
			int dudy = ( rsI << 10 ) / scaleY;
			int dvdy = ( rcI << 10 ) / scaleY;
			int u = ( iW << 14 ) + fuv * dvdx - fvv * dudx;
			int v = ( iH << 14 ) + fuv * dudy + fvv * dvdy;
			int dstx = 0;
			// filtering may read one pixel before the source edge
			int uTest = smooth ? -32768 : 0;
			int dstPitch = 0;
			i = rotatedHeight;

			while ( --i >= 0 )
			{
				int u0 = u;
				int v0 = v;

				u -= dudx;
				v += dvdy;

				int firstHit = 0;
				int lastHit = 0;
				int l0 = 0;
				int r0 = 0;

				// count the pixels at both ends of the row that fall outside the source
				for ( dstx = 0; dstx < 2; dstx++ )
				{
					l0 = 0;
					r0 = 0;

					// Pass 0 checks u against the width and pass 1 checks v against the height. l0
					// counts leading pixels outside the source by solving pos + n*dir against the
					// bound, then correcting integer rounding. r0 counts trailing pixels outside
					// the source in the same way from the row's last pixel.
					int pos = u0;
					int dir = dvdx;
					int max = iW;

					if ( dstx == 1 )
					{
						pos = v0;
						dir = dudy;
						max = iH;
					}

					int hi = max << 15;

					// Moving away from the range, or not moving at all, means the whole row lies
					// outside.
					if ( pos < uTest )
					{
						l0 = rotatedWidth;
						if ( dir > 0 )
						{
							l0 = -( pos - uTest ) / dir;
							if ( pos + l0 * dir < uTest )
							{
								l0++;
							}
						}
					}
					else if ( pos >= hi )
					{
						l0 = rotatedWidth;
						if ( dir < 0 )
						{
							l0 = ( pos - hi ) / -dir;
							if ( pos + l0 * dir >= hi )
							{
								++l0;
							}
						}
					}

					pos = pos + ( rotatedWidth * dir - dir );

					if ( pos < uTest )
					{
						r0 = rotatedWidth;
						if ( dir < 0 )
						{
							r0 = ( pos - uTest ) / dir;
							if ( pos - r0 * dir < uTest )
							{
								r0++;
							}
						}
					}
					else if ( pos >= hi )
					{
						r0 = rotatedWidth;
						if ( dir > 0 )
						{
							r0 = ( pos - hi ) / dir;
							if ( pos - r0 * dir >= hi )
							{
								r0++;
							}
						}
					}

					// firstHit keeps the largest trailing skip and lastHit the largest leading
					// skip; once either covers the row, no further checks are needed.
					if ( r0 > firstHit )
					{
						firstHit = r0;

						if ( r0 >= rotatedWidth )
						{
							firstHit = rotatedWidth;
							break;
						}
					}

					if ( l0 > lastHit )
					{
						lastHit = l0;

						if ( l0 >= rotatedWidth )
						{
							lastHit = rotatedWidth;
							break;
						}
					}
				}

				// When the skips meet, the whole row becomes transparent; otherwise u0 and v0 jump
				// ahead to the first pixel inside the source.
				if ( lastHit + firstHit >= rotatedWidth )
				{
					lastHit = 0;
					firstHit = rotatedWidth;
				}
				else if ( lastHit != 0 )
				{
					u0 += lastHit * dvdx;
					v0 += lastHit * dudy;
				}

				int endX = dstPitch + rotatedWidth;
				int peakX = lastHit + dstPitch;
				int lastX = endX - firstHit;

				// Zero is fully transparent, because drawRGB is called with alpha processing on.
				while ( dstPitch < peakX )
				{
					buffer[dstPitch++] = 0;
				}

				if ( !smooth )
				{
					while ( dstPitch < lastX )
					{
						buffer[dstPitch++] = source[( u0 >> 15 ) + ( v0 >> 15 ) * iW];
						u0 += dvdx;
						v0 += dudy;
					}
				}
				else
				{
					while ( dstPitch < lastX )
					{
						// Shifting by 7 turns 15 fractional bits into the 8 that sampleBilinear
						// expects.
						buffer[dstPitch++] = sampleBilinear ( source, u0 >> 7, v0 >> 7, iW, iH );
						u0 += dvdx;
						v0 += dudy;
					}
				}

				while ( dstPitch < endX )
				{
					buffer[dstPitch++] = 0;
				}

			}

			angle = this.angle;

			int sr = ImageCache.sine ( angle );
			int cr = ImageCache.cosine ( angle );
			// The anchor is made relative to the centre at doubled size, then scaled and rotated;
			// adding imgW << 15 before the shift by 16 adds half the rotated size. An anchor at
			// the centre gives ix = iy = 0 and lands at the middle of the rotated image.
			int ix = ( anchorX << 1 ) - width;
			int iy = ( anchorY << 1 ) - height;
			iW = ix * scaleX >> 10;
			iH = iy * scaleY >> 10;
			imgW = rotatedWidth;
			imgH = rotatedHeight;

			anchorX = ( ( iW * cr - iH * sr ) + ( imgW << 15 ) ) >> 16;
			anchorY = ( ( iH * cr + iW * sr ) + ( imgH << 15 ) ) >> 16;

			pixels = buffer;
		}
		else if ( scaleX != 1024 || scaleY != 1024 )
		{
			adx = finalW;
			ady = finalH;

			int afterArea = adx * ady;

			if ( pixelBuffers[1] == null || ( afterArea > pixelBuffers[1].length ) )
			{
				pixelBuffers[1] = new int[ afterArea * 120 / 100 ];
			}

			int aBuf[] = pixelBuffers[1];
			int cy;
			// The source step per output pixel, with 10 fractional bits: shrinking width 100 to 50
			// gives 2048, taking every second source pixel.
			int sX = ( imgW << 10 ) / adx;
			int sY = ( imgH << 10 ) / ady;
			int _cy = 0x00000000;
			int dp = 0x00000000;
			int row = ady;

			if ( !smooth )
			{
				while ( --row >= 0 )
				{
					cy = ( _cy >> 10 ) * imgW;
					int finalCX = cy << 10;
					int tempBX = adx;
					while ( --tempBX >= 0 )
					{
						aBuf[dp++] = pixels[finalCX >> 10];
						finalCX += sX;
						// Unrolled copy: after one pixel, when more than 8 remain, eight more are
						// written and the count drops by 8, so each row still gets exactly adx
						// pixels.
						if ( !( tempBX > 8 ) )
						{
							continue;
						}
						aBuf[dp++] = pixels[finalCX >> 10];
						finalCX += sX;
						aBuf[dp++] = pixels[finalCX >> 10];
						finalCX += sX;
						aBuf[dp++] = pixels[finalCX >> 10];
						finalCX += sX;
						aBuf[dp++] = pixels[finalCX >> 10];
						finalCX += sX;
						aBuf[dp++] = pixels[finalCX >> 10];
						finalCX += sX;
						aBuf[dp++] = pixels[finalCX >> 10];
						finalCX += sX;
						aBuf[dp++] = pixels[finalCX >> 10];
						finalCX += sX;
						aBuf[dp++] = pixels[finalCX >> 10];
						finalCX += sX;
						tempBX -= 8;
					}

					_cy += sY;
				}
			}
			else
			{
				while ( --row >= 0 )
				{
					// Shifting by 2 turns 10 fractional bits into the 8 that sampleBilinear reads.
					cy = _cy >> 2;
					int finalCY = cy;
					int finalCX = 0x00000000;
					int tempBX = adx;
					while ( --tempBX >= 0 )
					{
						aBuf[dp++] = sampleBilinear ( pixels, finalCX >> 2, finalCY, imgW, imgH );
						finalCX += sX;
					}

					_cy += sY;
				}
			}

			pixels = aBuf;

			imgW = adx;
			imgH = ady;

			// Scales the anchor so the same image point still lands on x, y.
			anchorX = ( anchorX * scaleX ) >> 10;
			anchorY = ( anchorY * scaleY ) >> 10;
		}

		if ( blurX > 1 || blurY > 1 )
		{
			int bx = blurX, by = blurY, sw = imgW, sh = imgH;
			int gData[] = pixels;
			if ( bx < 1 )
			{
				bx = 1;
			}

			if ( by < 1 )
			{
				by = 1;
			}

			int tempH = sh;
			int tempW = sw;

			int size = tempW * tempH;
			// All five tables share one size and are regrown together with 20% headroom.
			if ( pixelBuffers[3] == null || size > pixelBuffers[3].length )
			{
				size = size * 12 / 10;
				pixelBuffers[3] = new int[size];
				pixelBuffers[7] = new int[size];
				pixelBuffers[4] = new int[size];
				pixelBuffers[5] = new int[size];
				pixelBuffers[6] = new int[size];
			}

			int blurredImage[] = pixelBuffers[3];
			int sumA[] = pixelBuffers[7];
			int sumR[] = pixelBuffers[4];
			int sumG[] = pixelBuffers[5];
			int sumB[] = pixelBuffers[6];
			int i = 0x00000000;

			// summed-area tables, one per channel
			sumA[i] = ( gData[i] >>> 24 );
			i++;

			for ( int wLen = tempW; i < wLen; i++ )
			{
				sumA[i] = ( gData[i] >>> 24 ) + sumA[i - 1];
			}

			while ( --tempH >= 1 )
			{
				sumA[i] = ( gData[i] >>> 24 ) + sumA[i - tempW];
				i++;
				int end = i + tempW - 1;

				while ( i < end )
				{
					sumA[i] = ( gData[i] >>> 24 ) + sumA[i - 1] - sumA[( i - tempW ) - 1] + sumA[i - tempW];
					i++;
				}
			}

			int shift = 0x00000000;

			// Pass 1 fills the green table (shift 8) and pass 2 the red table (shift 16).
			for ( int pass = 1; pass <= 2; pass++ )
			{
				shift = pass << 3;

				int sec[] = sumG;

				if ( pass == 2 )
				{
					sec = sumR;
				}

				sec[0] = gData[0] >>> shift & 0xFF;

				i = 1;

				for ( int wLen = tempW; i < wLen; i++ )
				{
					sec[i] = ( gData[i] >>> shift & 0xFF ) + sec[i - 1];
				}

				tempH = sh;

				while ( --tempH >= 1 )
				{
					sec[i] = ( gData[i] >>> shift & 0xFF ) + sec[i - tempW];
					i++;
					int end = i + tempW - 1;

					while ( i < end )
					{
						sec[i] = ( gData[i] >>> shift & 0xFF ) + sec[i - 1] - sec[( i - tempW ) - 1] + sec[i - tempW];
						i++;
					}

				}
			}

			sumB[0] = gData[0] & 0xFF;

			for ( i = 1; i < tempW; i++ )
			{
				sumB[i] = ( gData[i] & 0xFF ) + sumB[i - 1];
			}

			tempH = sh;

			while ( --tempH >= 1 )
			{
				sumB[i] = ( gData[i] & 0xFF ) + sumB[i - tempW];
				i++;
				int end = i + tempW - 1;

				while ( i < end )
				{
					sumB[i] = ( gData[i] & 0xFF ) + sumB[i - 1] - sumB[( i - tempW ) - 1] + sumB[i - tempW];
					i++;
				}

			}

			// colorDiv is 65536 divided by the box area. With both radii at 2 the area is 25 and
			// colorDiv is 2621, so a box of 255s sums to 6375 and averages to 254 after the shift.
			int colorDiv = ( ( ( bx << 1 ) + 1 ) * ( ( by << 1 ) + 1 ) );

			colorDiv = 65536 / colorDiv;

			int top, bottom, left, right, aver;

			aver = 0x00000000;

			// Box corners are clamped to the image, but the divisor stays the full box area.
			for ( int row = 0; row < sh; row++ )
			{
				top = row - by;

				if ( top < 0 )
				{
					top = 0;
				}

				bottom = row + by;

				if ( bottom >= sh )
				{
					bottom = sh - 1;
				}

				top *= sw;
				bottom *= sw;

				for ( int col = 0; col < sw; col++ )
				{
					left = col - bx;

					if ( left < 0 )
					{
						left = 0;
					}

					right = col + bx;

					if ( right >= sw )
					{
						right = sw - 1;
					}

					int bottomRight = right + bottom;
					int topLeft = left + top;
					int bottomLeft = left + bottom;
					int topRight = right + top;

					blurredImage[aver] = ( ( ( sumA[bottomRight] + sumA[topLeft] - sumA[bottomLeft] - sumA[topRight] ) * colorDiv ) >> 16 ) << 24;
					// The red product is already the average shifted up 16 bits, so masking alone
					// places it in the red channel.
					blurredImage[aver] |= ( ( sumR[bottomRight] + sumR[topLeft] - sumR[bottomLeft] - sumR[topRight] ) * colorDiv ) & 0x00FF0000;
					blurredImage[aver] |= ( ( ( sumG[bottomRight] + sumG[topLeft] - sumG[bottomLeft] - sumG[topRight] ) * colorDiv ) >> 16 ) << 8;
					blurredImage[aver++] |= ( ( sumB[bottomRight] + sumB[topLeft] - sumB[bottomLeft] - sumB[topRight] ) * colorDiv ) >> 16;
				}
			}

			pixels = blurredImage;
		}

		finalH = imgH;
		finalW = imgW;
		anchorX = x - anchorX;
		anchorY = y - anchorY;

		// Scan length equals output width; the top-left corner is placed at x, y minus the
		// transformed anchor.
		gfx.drawRGB ( pixels, 0, finalW, anchorX, anchorY, finalW, finalH, true );
	}

	// bilinear sample; u and v are fixed point with 8 fractional bits
	private static final int sampleBilinear ( int[] pixels, int u, int v, int resW, int resH )
	{
		// The integer part of -1 occurs only in smooth mode, one pixel before the left or top
		// edge. Neighbours missing there, or past the right or bottom edge, take a nearby colour
		// with zero alpha, so the edge fades out.
		int xIntFloat = u >> 8;
		int yIntFloat = v >> 8;
		int offset = ( yIntFloat * resW ) + xIntFloat;
		int topLeft;
		int topRight;
		int bottomRight;
		int bottomLeft;

		if ( xIntFloat != -1 && yIntFloat != -1 )
		{
			topLeft = pixels[offset];

			if ( xIntFloat < resW - 1 )
			{
				topRight = pixels[offset + 1];
			}
			else
			{
				topRight = topLeft & 0x00FFFFFF;
			}

			bottomRight = topRight & 0x00FFFFFF;
			bottomLeft = topLeft & 0x00FFFFFF;

			if ( yIntFloat < resH - 1 )
			{
				int below = offset + resW;

				if ( xIntFloat < resW - 1 )
				{
					bottomRight = pixels[below + 1];
				}

				bottomLeft = pixels[below];
			}
		}
		else if ( xIntFloat == -1 )
		{
			// left of the source, the missing neighbours are transparent
			offset += 1;

			if ( yIntFloat == -1 )
			{
				bottomRight = pixels[offset + resW];
				int clear = bottomRight & 0x00FFFFFF;
				bottomLeft = clear;
				topRight = clear;
				topLeft = clear;
			}
			else
			{
				topRight = pixels[offset];
				topLeft = bottomRight = topRight & 0x00FFFFFF;

				if ( yIntFloat < resH - 1 )
				{
					bottomRight = pixels[offset + resW];
				}

				bottomLeft = bottomRight & 0x00FFFFFF;
			}
		}
		else
		{
			// above the source, the missing neighbours are transparent
			int below = offset + resW;
			bottomLeft = pixels[below];
			topLeft = bottomRight = bottomLeft & 0x00FFFFFF;

			if ( xIntFloat < resW - 1 )
			{
				bottomRight = pixels[below + 1];
			}

			topRight = bottomRight & 0x00FFFFFF;
		}

		// The fractional weights run from 0 to 255, with 256 standing for one whole pixel.
		int downY = v & 0x000000FF;
		int downX = u & 0x000000FF;

		// Each channel is blended down the left and right columns first, then across between them.
		int aTop = topLeft >>> 24;
		int aLeft = aTop + ( ( ( bottomLeft >>> 24 ) - aTop ) * downY >> 8 );
		int aRightTop = topRight >>> 24;
		int alpha = aLeft + ( ( aRightTop + ( ( ( bottomRight >>> 24 ) - aRightTop ) * downY >> 8 ) - aLeft ) * downX >> 8 ) << 24;

		// red and blue are blended together
		int rbTop = topLeft & 0x00ff00ff;
		// Masking after each step drops bits that spill between the red and blue halves.
		int rbLeft = rbTop + ( ( ( bottomLeft & 0x00ff00ff ) - rbTop ) * downY >> 8 ) & 0x00ff00ff;
		int rbRightTop = topRight & 0x00ff00ff;
		int rb = alpha | rbLeft + ( ( ( rbRightTop + ( ( ( bottomRight & 0x00ff00ff ) - rbRightTop ) * downY >> 8 ) & 0x00ff00ff ) - rbLeft ) * downX >> 8 ) & 0x00ff00ff;

		int gTop = topLeft & 0x0000FF00;
		int gLeft = gTop + ( ( ( bottomLeft & 0x0000FF00 ) - gTop ) * downY >> 8 );
		int gRightTop = topRight & 0x0000FF00;

		// Green sits between red and blue, so it is blended separately and merged at the end.
		return rb | gLeft + ( ( gRightTop + ( ( ( bottomRight & 0x0000FF00 ) - gRightTop ) * downY >> 8 ) - gLeft ) * downX >> 8 ) & 0x0000FF00;
	}
}
