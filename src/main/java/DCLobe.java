import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lobe that loads its assets in six steps, one per update, then drives screen switching on the
 * state built in step 3. Before loading ends, initialized marks the loading pass; after it,
 * initialized stays false.
 */
public class DCLobe extends Lobe {
	private Object[] state;
	private Object[] current;
	private Object[] next;

	private boolean loaded;
	private boolean initialized;
	private int stepCount;
	private int stepIndex;
	private int transitionProgress;

	public static Animation loader;

	private Object[] fontNormal;
	private Object[] fontHighlight;
	private Object[] fontBold;

	/**
	 * The first call only arms the step counter and returns, so the first asset step runs on the
	 * second call. Each later call runs one step and returns, keeping each frame short.
	 */
	public final void update(int elapsed) {
		if (!loaded) {
			if (!initialized) {
				stepCount = 6;
				stepIndex = 0;
				initialized = true;
				return;
			}
			if (stepIndex < stepCount) {
				switch (stepIndex) {
				case 0: {
					// The loader animation is created before startLoading, so it exists before any
					// queued frames are drawn.
					loader = new Animation(Animation.loadFrames(0x1011B, false), false);

					Animation bodySprite = new Animation(Animation.loadFrames(0x10111, false), false);
					Animation ovalSprite = new Animation(Animation.loadFrames(0x10079, false), false);

					Display.titleSprite = bodySprite;
					Display.logoSprite = ovalSprite;

					Animation.startLoading();
				}
					break;
				case 1: {
					try {
						Font normalFont = Font.getFont(32, 0, 8);
						Font highlightFont = Font.getFont(32, 1, 8);
						Font boldFont = Font.getFont(32, 1, 0);

						Object[] fontSet = new Object[3];
						// Each font set is a fresh three-slot array filled by Display, so the
						// three sets never share storage.
						Display.fillFontSet(fontSet, normalFont, 0, -1);
						fontNormal = fontSet;

						fontSet = new Object[3];
						Display.fillFontSet(fontSet, highlightFont, 16777215, 0);
						fontHighlight = fontSet;

						fontSet = new Object[3];
						Display.fillFontSet(fontSet, boldFont, 16777215, 0);
						fontBold = fontSet;

						// The fields are assigned before being published to Display; step 3 reads
						// the same fields, so this step must run before it.
						Object[] boldVar = fontBold;
						Object[] normalVar = fontNormal;
						Object[] highlightVar = fontHighlight;
						Display.boldFonts = boldVar;
						Display.normalFonts = normalVar;
						Display.highlightFonts = highlightVar;

					} catch (IOException e) {

					}
				}
					break;
				case 2: {
					FrameData[] frames = Animation.loadFrameSet(new int[] { 0x1000D, 0x1000F, 0x1000E });
					FrameData[] anims = Animation.loadFrameSet(new int[] { 0x10010, 0x10012, 0x10011 });

					Animation frameSprite = new Animation(frames, true);
					Animation animSprite = new Animation(anims, true);

					Animation spr = frameSprite;
					Display.frameSprites = frameSprite;
					Display.animSprites = animSprite;
					// The widths are reset to 0 before the scan, so the maximum covers only these
					// frames. Each size gets 2 added; a widest frame of 30 gives 32.
					Display.maxFrameWidth = 0;

					for (int i = 0; i < spr.getFrameCount(); i++) {
						spr.setFrame(i, -1);
						Display.maxFrameWidth = Math.max(Display.maxFrameWidth,
								spr.getFrameSize() + 2);
					}

					Display.maxFrameHeight = 0;
					for (int j = 0; j < animSprite.getFrameCount(); j++) {
						animSprite.setFrame(j, -1);
						Display.maxFrameHeight = Math.max(Display.maxFrameHeight,
								animSprite.getFrameSize() + 2);
					}
				}
					break;
				case 3: {
					Object[] root = new Object[17];
					Object[] cmd = new Object[22];
					// Builds the command table from the fonts of step 1. If that step threw
					// IOException, the font fields are still null here.
					Engine.initScreen(cmd, this, fontBold, fontNormal, fontHighlight);
					Engine.loadImages(root, 0x10006, cmd);
					this.state = root;
				}
					break;
				case 4: {
					byte data[] = Engine.readData(0x70025);
					int offset = 0;

					// Record layout: one count byte, then per record type(1), x(4), resId(4),
					// param(1), which is 10 bytes. A count of 0 adds nothing.
					for (int i = data[offset++]; i > 0; i--) {
						byte type = data[offset++];
						int x = Engine.readInt(data, offset);
						offset += 4;
						int resId = Engine.readInt(data, offset);
						offset += 4;
						byte param = data[offset++];

						Image img = null;
						// A resId of -1 means no image, and null is passed on. Otherwise the cache
						// is tried before loading.
						if (resId != -1) {
							img = Animation.getCachedImage(resId);
							if (img == null)
								img = Engine.loadImage(resId);
						}
						Engine.addImage(type, x, img, param);
					}
				}
					break;
				case 5:
					// The bound is re-read each pass, so if loadNext lowers pendingCount while i
					// rises, roughly half the queue may be left for later.
					for (int i = 0; i < Animation.pendingCount(); i++)
						Animation.loadNext();
					break;
				}
				stepIndex++;
				return;
			}
			// Loading ends here: initialized is cleared so paint stops drawing the load bar, and
			// the state from step 3 becomes the pending screen set.
			loaded = true;
			initialized = false;
			next = state;
			advance();
		} else {
			// The switch to a new state only happens at the start of an update, never partway
			// through one.
			if (next != current)
				current = next;

			if (current != null) {
				Object[] ctx = current;

				// ctx[10][1] holds the pending screen and -1 means none; ctx[10][0] holds the
				// current screen.
				if (((int[]) ctx[10])[1] != -1) {
					Lobe.busy = true;

					// The loop ends when the pending index is cleared to -1, or when a break
					// yields to the next frame while work remains.
					while (((int[]) ctx[10])[1] != -1) {
						if (!((boolean[]) ctx[0])[2]) {
							// Release the previous group and list the screens the pending one still needs
							byte prevGroup = ((int[]) ctx[10])[0] != -1 ? ((byte[]) ctx[8])[((int[]) ctx[10])[0]]
									: (byte) -1;
							byte nextGroup = ((byte[]) ctx[8])[((int[]) ctx[10])[1]];
							if (((int[]) ctx[10])[0] != -1) {
								if (prevGroup != -1) {
									// A group is released only when leaving it for a different
									// group it is not linked to; then every menu screen in that
									// group is unloaded.
									if (prevGroup != nextGroup && !Engine.isGroupLinked(prevGroup, nextGroup)) {
										Engine.releaseGroup((Object[]) ctx[16], prevGroup);
										int n = ((byte[]) ctx[8]).length;
										while (--n >= 0) {
											if (((byte[]) ctx[8])[n] == prevGroup && Engine.isMenuScreen(ctx, n))
												Engine.unloadScreen(ctx, n);
										}
									}
								} else if (Engine.isMenuScreen(ctx, ((int[]) ctx[10])[0])) {
									Engine.unloadScreen(ctx, ((int[]) ctx[10])[0]);
								}
								// The current display, bar data and detail data are dropped before
								// freeMemory so they can be collected.
								ctx[11] = null;
								ctx[3] = null;
								ctx[4] = null;
								Engine.freeMemory();
							}
							((int[]) ctx[10])[9] = 0;
							// Group setup steps are counted only when entering a new group that is
							// not linked back to the previous one. Screens still to build are
							// collected in two passes: one to size the array, one to fill it.
							if (nextGroup != -1 && nextGroup != prevGroup) {
								if (!Engine.isGroupLinked(nextGroup, prevGroup))
									((int[]) ctx[10])[9] = Engine.countGroupSteps((Object[]) ctx[16], nextGroup);
								int count = 0;
								for (int k = 0; k < ((byte[]) ctx[8]).length; k++) {
									if (((byte[]) ctx[8])[k] == nextGroup && Engine.isMenuScreen(ctx, k)
											&& ((Display[]) ctx[15])[k] == null)
										count++;
								}
								ctx[6] = new short[count];
								int pos = 0;
								for (int k = 0; k < ((byte[]) ctx[8]).length; k++) {
									if (((byte[]) ctx[8])[k] == nextGroup && Engine.isMenuScreen(ctx, k)
											&& ((Display[]) ctx[15])[k] == null)
										((short[]) ctx[6])[pos++] = (short) k;
								}
							} else {
								// Within the same group, at most the target itself is built, and
								// only if it is a menu screen without a display.
								int target = ((int[]) ctx[10])[1];
								if (Engine.isMenuScreen(ctx, target) && ((Display[]) ctx[15])[target] == null)
									ctx[6] = new short[] { (short) target };
								else
									ctx[6] = new short[0];
							}
							((int[]) ctx[10])[10] = Engine.countScreenSteps((Object[]) ctx[16], ((int[]) ctx[10])[1]);
							((int[]) ctx[10])[7] = ((int[]) ctx[10])[9] + ((int[]) ctx[10])[10]
									+ ((short[]) ctx[6]).length;
							((int[]) ctx[10])[11] = Engine.getScreenFlags(((int[]) ctx[10])[1]);
							// Zero steps skips the busy phase and switches at once. Otherwise
							// ctx[0][2] marks the build as running, and 150 is the minimum time
							// the board stays on screen.
							if (((int[]) ctx[10])[7] > 0) {
								Engine.setBusy((Object[]) ctx[16], true);
								((int[]) ctx[10])[8] = 0;
								((boolean[]) ctx[0])[2] = true;
								((boolean[]) ctx[0])[4] = false;
								((boolean[]) ctx[0])[3] = true;
								Engine.freeMemory();
								((int[]) ctx[10])[12] = 150;
								break;
							}
						} else {
							// ctx[10][8] is the step cursor. It runs through three ranges in
							// order: group placement, screen steps, then display builds.
							if (((int[]) ctx[10])[8] < ((int[]) ctx[10])[7]) {
								long startMs = System.currentTimeMillis();

								int spent;
								// Only the image-loading pass (ctx[0][4]) runs several steps per
								// frame, up to 50 ms; building runs one step per update.
								do {
									if (((boolean[]) ctx[0])[4]) {
										Animation.loadNext();
									} else {
										int offset;
										if ((offset = ((int[]) ctx[10])[8]) < ((int[]) ctx[10])[9]) {
											byte idx = ((byte[]) ctx[8])[((int[]) ctx[10])[1]];
											Engine.setPlacement((Object[]) ctx[16], idx, offset);
										} else if ((offset -= ((int[]) ctx[10])[9]) < ((int[]) ctx[10])[10]) {
											int cellIdx = ((int[]) ctx[10])[1];
											Engine.prepareScreenStep((Object[]) ctx[16], cellIdx, offset);
										} else {
											offset -= ((int[]) ctx[10])[10];
											short idx = ((short[]) ctx[6])[offset];

											if (Engine.hasFrames(idx)) {
												byte[] gameCtx = (byte[]) ctx[7];
												int dataPtr = ((short[]) ctx[2])[idx];
												byte frameCount = gameCtx[dataPtr++];

												Vector transitions = new Vector();

												Image[][] pageImages = new Image[1][];
												Animation[] pageSprites = new Animation[1];

												byte colorIdx = gameCtx[dataPtr++];
												byte rotation = gameCtx[dataPtr++];

												Display display = new Display();
												Engine.setCell((Object[]) ctx[16], idx, display, 0);
												Engine.setCellStyle((Object[]) ctx[16], idx, display,
														colorIdx, frameCount, rotation);
												Engine.setFlag(display, gameCtx[dataPtr++]);

												int titleOff = Engine.readInt(gameCtx, dataPtr);
												dataPtr += 4;
												String title = Engine.getLabel((Object[]) ctx[16], idx, titleOff, -1);

												dataPtr = Engine.readImages(gameCtx, dataPtr, 1, pageImages,
														pageSprites);

												Image titleImage = pageImages[0] == null ? null
														: pageImages[0][0];
												Animation titleSprite = pageSprites[0];

												byte align = gameCtx[dataPtr++];

												if (title != null
														&& title.length() != 0
														|| titleSprite != null
														|| titleImage != null) {
													if (titleSprite != null) {
														Engine.setText((Object[]) ctx[16], display,
																title,
																titleSprite,
																align);
													} else {
														Engine.setLabel(display,
																title,
																titleImage,
																align);
													}
												}

												byte af = gameCtx[dataPtr++];
												int w;
												// A width byte of 255 means no transition. Otherwise
												// the pair (state, width) is stored as from/to links
												// for hit events.
												if ((w = gameCtx[dataPtr++] & 0xFF) != 255) {
													transitions
															.addElement(new Integer(
																	af));
													transitions
															.addElement(new Integer(
																	w));
												}
												Engine.setState(display, af, 0);

												af = gameCtx[dataPtr++];
												if ((w = gameCtx[dataPtr++] & 0xFF) != 255) {
													transitions
															.addElement(new Integer(
																	af));
													transitions
															.addElement(new Integer(
																	w));
												}
												Engine.setState(display, af, 1);

												for (int opt = 0; opt < frameCount; opt++) {
													byte argc = gameCtx[dataPtr++];

													switch (argc) {
													case 0: {
														int menuId = Engine.readInt(gameCtx, dataPtr);
														dataPtr += 4;
														String menuTitle = Engine.getLabel((Object[]) ctx[16],
																idx, menuId, opt);
														dataPtr = Engine.readImages(gameCtx, dataPtr, 3,
																pageImages, pageSprites);
														Image[] menuTitleImages = pageImages[0];
														Animation menuTitleSprite = pageSprites[0];
														short style = Engine.readShort(gameCtx[dataPtr++]);
														Engine.setOption((Object[]) ctx[16], idx,
																display,
																opt, argc,
																menuTitle,
																menuTitleSprite,
																menuTitleImages,
																style);
														break;
													}
													case 1: {
														int menuId = Engine.readInt(gameCtx, dataPtr);
														dataPtr += 4;
														String menuTitle = Engine.getLabel((Object[]) ctx[16],
																idx, menuId, opt);
														int labelPtr = Engine.readImages(gameCtx, dataPtr, 4,
																pageImages, pageSprites);
														Image[] menuTitleImages = pageImages[0];
														Animation menuTitleSprite = pageSprites[0];

														byte labelCount = gameCtx[labelPtr++];
														String menuLabels[] = new String[labelCount];
														for (int l = 0; l < labelCount; l++) {
															int labelId = Engine.readInt(gameCtx, labelPtr);
															labelPtr += 4;
															menuLabels[l] = Engine.getLabel((Object[]) ctx[16],
																	idx, labelId, opt);
														}

														dataPtr = Engine.readImages(gameCtx, labelPtr,
																labelCount, pageImages, pageSprites);
														Image menuLabelImages[] = pageImages[0];
														Animation menuLabelSprite = pageSprites[0];

														short style = Engine.readShort(gameCtx[dataPtr++]);
														Engine.setMultiOption((Object[]) ctx[16],
																idx,
																display,
																opt, menuTitle,
																menuTitleSprite,
																menuTitleImages,
																menuLabels,
																menuLabelSprite,
																menuLabelImages,
																style);
														break;
													}
													case 2: {
														int menuId = Engine.readInt(gameCtx, dataPtr);
														dataPtr += 4;
														String menuTitle = Engine.getLabel((Object[]) ctx[16],
																idx, menuId, opt);
														dataPtr = Engine.readImages(gameCtx, dataPtr, 4,
																pageImages, pageSprites);
														Image[] menuTitleImages = pageImages[0];
														Animation menuTitleSprite = pageSprites[0];

														int lo = gameCtx[dataPtr++] & 0xFF;
														int hi = gameCtx[dataPtr++] & 0xFF;

														short style = Engine.readShort(gameCtx[dataPtr++]);

														Engine.setRange((Object[]) ctx[16], idx,
																display,
																opt, menuTitle,
																menuTitleSprite,
																menuTitleImages,
																lo, hi, style);
														break;
													}
													// This option kind is skipped: 9 header bytes, its
													// images, then 2 trailing bytes, so the stream stays
													// aligned.
													case 3:
														dataPtr += 9;
														dataPtr = Engine.readImages(gameCtx, dataPtr, 3,
																pageImages, pageSprites);
														dataPtr += 2;
														break;
													case 4: {
														int menuId = Engine.readInt(gameCtx, dataPtr);
														dataPtr += 4;
														String menuTitle = Engine.getLabel((Object[]) ctx[16],
																idx, menuId, opt);
														dataPtr = Engine.readImages(gameCtx, dataPtr, 1,
																pageImages, pageSprites);
														Image[] menuTitleImages = pageImages[0];
														Animation menuTitleSprite = pageSprites[0];

														Engine.setOption((Object[]) ctx[16], idx,
																display, opt,
																1,
																menuTitle,
																menuTitleSprite,
																menuTitleImages,
																-1);
														break;
													}
													}
												}

												Engine.setCell((Object[]) ctx[16], idx, display, 1);
												Engine.finishDisplay((Object[]) ctx[16], display);
												display.setColorIndex(0);
												((Display[]) ctx[15])[idx] = display;

												if (transitions.size() > 0) {
													short transTable[] = new short[transitions
															.size()];
													for (int t = 0; t < transitions
															.size(); t++)
														transTable[t] = (short) ((Integer) transitions
																.elementAt(t))
																.intValue();
													((short[][]) ctx[12])[idx] = transTable;
												}
											}
										}
									}
									((int[]) ctx[10])[8]++;
									spent = (int) (System.currentTimeMillis() - startMs);
								} while (((int[]) ctx[10])[8] < ((int[]) ctx[10])[7]
										&& spent < 50
										&& ((boolean[]) ctx[0])[4]);
								break;
							}

							// Once the build steps end, queued image loads become a second pass
							// using the same cursor. Once those are done too, the busy state ends
							// after the 150 ms delay runs out.
							if (!((boolean[]) ctx[0])[4]) {
								((int[]) ctx[10])[7] = Animation.pendingCount();
								if (((int[]) ctx[10])[7] > 0) {
									((int[]) ctx[10])[8] = 0;
									((boolean[]) ctx[0])[4] = true;
									break;
								}
							}

							if (((int[]) ctx[10])[12] > 0) {
								((int[]) ctx[10])[12] -= elapsed;
								break;
							}
							Engine.setBusy((Object[]) ctx[16], false);
							((boolean[]) ctx[0])[2] = false;
						}

						int previous = ((int[]) ctx[10])[0];
						((int[]) ctx[10])[0] = ((int[]) ctx[10])[1];
						((int[]) ctx[10])[1] = -1;
						// Searches the history ctx[5] backwards from ctx[10][6] for the new
						// screen, so the history position follows it.
						for (int j = ((int[]) ctx[10])[6]; --j >= 0;) {
							if (((short[]) ctx[5])[j] == ((int[]) ctx[10])[0]) {
								((int[]) ctx[10])[6] = j;
								break;
							}
						}
						// Screen index ranges: below ctx[10][2] are display screens; the next
						// ctx[10][4] are bar screens, offset by ctx[10][3]; the rest are detail
						// screens, offset by ctx[10][5].
						if (((int[]) ctx[10])[0] < ((int[]) ctx[10])[2]) {
							ctx[11] = ((Display[]) ctx[15])[((int[]) ctx[10])[0]];
							if (((boolean[]) ctx[0])[0])
								((Display) ctx[11]).setColorIndex(0);
							else
								((Display) ctx[11])
										.setColorIndex(((byte[]) ctx[9])[((int[]) ctx[10])[0]] & 0xFF);
							Engine.setCell((Object[]) ctx[16],
									((int[]) ctx[10])[0],
									(Display) ctx[11], 2);
							((Display) ctx[11]).setEnabled(true);
							Engine.setCell((Object[]) ctx[16],
									((int[]) ctx[10])[0],
									(Display) ctx[11], 3);
							((boolean[]) ctx[0])[1] = Engine
									.isVisible(((int[]) ctx[10])[0]);
						} else if (((int[]) ctx[10])[0] < ((int[]) ctx[10])[2]
								+ ((int[]) ctx[10])[4]) {
							if (((short[][]) ctx[13])[((int[]) ctx[10])[0]
									- ((int[]) ctx[10])[3]] == null)
								Engine
										.loadBarSprites(ctx,
												((int[]) ctx[10])[0]);
							ctx[3] = ((short[][]) ctx[13])[((int[]) ctx[10])[0]
									- ((int[]) ctx[10])[3]];
							((boolean[]) ctx[0])[1] = Engine
									.isVisible(((int[]) ctx[10])[0]);
						} else {
							if (((short[][]) ctx[14])[((int[]) ctx[10])[0]
									- ((int[]) ctx[10])[5]] == null)
								Engine
										.loadDetail(ctx,
												((int[]) ctx[10])[0]);
							ctx[4] = ((short[][]) ctx[14])[((int[]) ctx[10])[0]
									- ((int[]) ctx[10])[5]];
							((boolean[]) ctx[0])[1] = false;
						}
						Engine.setSlotDisplay((Object[]) ctx[16], previous,
								((int[]) ctx[10])[0],
								((Display) ctx[11]));

						// Detail data starts the selection from slot 0 when locked, and from slot
						// 1 when not.
						if (((short[]) ctx[4]) != null) {
							if (Engine.isLocked((Object[]) ctx[16], ((int[]) ctx[10])[0]))
								Engine.setSelection(ctx, ((short[]) ctx[4])[0]);
							else
								Engine.setSelection(ctx, ((short[]) ctx[4])[1]);
						}
					}
				} else {
					Engine.setSelection(ctx, Engine.findSelection((Object[]) ctx[16],
							((int[]) ctx[10])[0], elapsed));

					if (((Display) ctx[11]) != null) {
						int evt[] = ((Display) ctx[11]).getHitTarget(elapsed);

						((byte[]) ctx[9])[((int[]) ctx[10])[0]] = (byte) ((Display) ctx[11]).colorIndex;

						if (evt != null) {
							if (evt[0] == 1)
								Engine.setSelection(ctx, evt[1]);
							else if (evt[0] == 0) {
								boolean handled = false;

								short links[];
								if ((links = ((short[][]) ctx[12])[((int[]) ctx[10])[0]]) != null) {
									int i = 0;
									// The links array is read in from/to pairs. Every pair that
									// matches applies, so a later match can override an earlier
									// one.
									while (i < links.length) {
										int from = links[i++];
										int to = links[i++];

										if (from == evt[1]) {
											Engine.setSelection(ctx, to);
											handled = true;
										}
									}
								}

								if (!handled) {
									int selIdx = evt[1];
									// An unlinked hit on a type-2 element selects -3.
									if (selIdx != -1
											&& Engine.getType(selIdx) == 2)
										Engine.setSelection(ctx, -3);
								}
							}
						}
					}

					if (((boolean[]) ctx[0])[3])
						((boolean[]) ctx[0])[3] = false;
				}

				if (transitionProgress != -1)
					transitionProgress = Engine.getProgress(current);
			}
		}
	}

	private static void drawProgressBar(Graphics g, int drawProgress) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, Engine.getScreenWidth(), Engine.getScreenHeight());

		int drawWidth = Engine.getScreenWidth()
				* 88
				/ 176;

		// The bar height scales as 8/208 of the screen height, with at least 5 px; a 208 px screen
		// gives 8. The width is always half the screen.
		int drawHeight = Math.max(5, (Engine.getScreenHeight() << 3) / 208);

		int x = Engine.getScreenWidth() - drawWidth >> 1;
		int y = Engine.getScreenHeight() - drawHeight >> 1;

		// The fill runs inside a 2 px inset. At 100, the width is drawWidth minus 4.
		int width = (drawWidth - 4) * drawProgress / 100;

		g.setColor(0);
		g.drawRect(x, y, drawWidth - 1, drawHeight - 1);
		g.setColor(0xCC6600);
		g.fillRect(x + 2, y + 2, width, drawHeight - 4);
	}

	// Paint
	public final void paint(Graphics g) {
		if (initialized) {
			// Loading fills up to 98 percent; stepIndex is at most 6, giving 98 at most.
			drawProgressBar(g, stepIndex * 98 / this.stepCount);
		} else if (current != null) {
			if (transitionProgress != -1) {
                            // transitionProgress is scaled down by 50 on top of 98, so the bar
                            // only goes past 100 if it reaches 100 or more.
                            drawProgressBar(g, 98 + (transitionProgress / 50));
			} else if (((boolean[]) current[0])[2]) {
				Engine.drawBoard((Object[]) current[16], g, Engine.getProgress(current));
			} else {
				Engine.drawCell((Object[]) current[16], ((int[]) current[10])[0], g);
				if (((Display) current[11]) != null) {
					Engine.drawCellDetail((Object[]) current[16],
							((int[]) current[10])[0], g, (Display) current[11]);
				}
			}
		}
	}

	public final void handlePointer(int x, int y) {
		if (!this.initialized) {
			if (this.current != null) {
				// Pointer input is ignored while a screen build is running.
				if (!((boolean[]) this.current[0])[2]) {
					if (((Display) this.current[11]) != null)
						((Display) this.current[11]).pointerAt(x, y);

					if (((Object[]) this.current[16]) != null)
						Engine.handleTouch((Object[]) this.current[16],
							((int[]) this.current[10])[0],
							x, y);
				}
			}
		}
	}

	// Key
	public final void keyPressed(int keycode) {
		if (initialized)
			return;

		if (current != null) {
			// Key 1 is ignored on the first update after a build ends, while ctx[0][3] is still
			// set, so a held key cannot start a round at once.
			if (keycode == 1) {
				if (!((boolean[]) current[0])[3])
					Engine.startRound((Object[]) current[16]);
			} else if (keycode == 5)
				Engine.commitFrame((Object[]) current[16]);
		}
	}

	public final void paintFrame(Graphics g) {
		if (this.current != null)
			Engine.drawSlot((Object[]) this.current[16],
					((int[]) this.current[10])[0], g);
	}
}
