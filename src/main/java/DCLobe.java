import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The MIDlet: loads its assets in six steps, one per update, then drives screen switching on the
 * state built in step 3. Before loading ends, initialized marks the loading pass; after it,
 * initialized stays false.
 */
public class DCLobe extends GameMidlet {
	private TileLayer state;
	private TileLayer current;
	private TileLayer next;

	private boolean loaded;
	private boolean initialized;
	private int stepCount;
	private int stepIndex;
	private int transitionProgress;

	public static SpriteAnimation rootList;

	private BitmapFont fontNormal;
	private BitmapFont fontHighlight;
	private BitmapFont fontBold;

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
					// The loader animation is created before loadPalettes, so it exists before any
					// queued frames are drawn.
					rootList = new SpriteAnimation(ImageCache.createSprite(0x1011B, false), false);

					SpriteAnimation bodySprite = new SpriteAnimation(ImageCache.createSprite(0x10111, false), false);
					SpriteAnimation ovalSprite = new SpriteAnimation(ImageCache.createSprite(0x10079, false), false);

					MenuList.tileWidget = bodySprite;
					MenuList.sprite = ovalSprite;
					// the label plate of the horizontal icon menus, drawn on the seal's part 0
					MenuList.spinner = new SpriteAnimation(ImageCache.createSprite(0x1011C, false), false);

					ImageCache.loadPalettes();
				}
					break;
				case 1: {
					try {
						Font normalFont = Font.getFont(32, 0, 8);
						Font highlightFont = Font.getFont(32, 1, 8);
						Font boldFont = Font.getFont(32, 1, 0);

						BitmapFont fontSet = new BitmapFont(null, null, normalFont, 0, -1);
						fontNormal = fontSet;

						fontSet = new BitmapFont(null, null, highlightFont, 16777215, 0);
						fontHighlight = fontSet;

						fontSet = new BitmapFont(null, null, boldFont, 16777215, 0);
						fontBold = fontSet;

						// The fields are assigned before being published to MenuList; step 3 reads
						// the same fields, so this step must run before it.
						BitmapFont boldVar = fontBold;
						BitmapFont normalVar = fontNormal;
						BitmapFont highlightVar = fontHighlight;
						MenuList.defaultTitleFont = boldVar;
						MenuList.defaultItemFont = normalVar;
						MenuList.defaultSubFont = highlightVar;

					} catch (IOException e) {

					}
				}
					break;
				case 2: {
					SpriteFrames[] frames = ImageCache.createSprites(new int[] { 0x1000D, 0x1000F, 0x1000E });
					SpriteFrames[] anims = ImageCache.createSprites(new int[] { 0x10010, 0x10012, 0x10011 });

					SpriteAnimation frameSprite = new SpriteAnimation(frames, true);
					SpriteAnimation animSprite = new SpriteAnimation(anims, true);

					SpriteAnimation spr = frameSprite;
					MenuList.arrowUp = frameSprite;
					MenuList.arrowDown = animSprite;
					// The gaps are reset to 0 before the scan, so the maximum covers only these
					// sequences. Each height gets 2 added; a tallest sequence of 30 gives 32.
					MenuList.edgeGap = 0;

					for (int i = 0; i < spr.getSequenceCount(); i++) {
						spr.setSequence(i, -1, true);
						MenuList.edgeGap = Math.max(MenuList.edgeGap,
								spr.getBoundsHeight() + 2);
					}

					MenuList.bottomGap = 0;
					for (int j = 0; j < animSprite.getSequenceCount(); j++) {
						animSprite.setSequence(j, -1, true);
						MenuList.bottomGap = Math.max(MenuList.bottomGap,
								animSprite.getBoundsHeight() + 2);
					}
				}
					break;
				case 3: {
					// Builds the callback target from the fonts of step 1. If that step threw
					// IOException, the font fields are still null here.
					GameMap cmd = new GameMap(this, fontBold, fontNormal, fontHighlight);
					TileLayer root = new TileLayer(0x10006, cmd);
					this.state = root;
				}
					break;
				case 4:
					loadSoftKeys();
					break;
				case 5:
					// The bound is re-read each pass; loadNextRecord keeps the count until the
					// last record, then drops it to 0.
					for (int i = 0; i < ImageCache.getRecordCount(); i++)
						ImageCache.loadNextRecord();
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
			resetTimer();
		} else {
			// The switch to a new state only happens at the start of an update, never partway
			// through one.
			if (next != current)
				current = next;

			if (current != null) {
				TileLayer ctx = current;

				// currentTile holds the pending screen and -1 means none; cursor holds the
				// current screen.
				if (ctx.currentTile != -1) {
					GameMidlet.animating = true;

					// The loop ends when the pending index is cleared to -1, or when a break
					// yields to the next frame while work remains.
					while (ctx.currentTile != -1) {
						if (!ctx.enabled) {
							// Release the previous group and list the screens the pending one still needs
							byte prevGroup = ctx.cursor != -1 ? ctx.tileCodes[ctx.cursor]
									: (byte) -1;
							byte nextGroup = ctx.tileCodes[ctx.currentTile];
							if (ctx.cursor != -1) {
								if (prevGroup != -1) {
									// A group is released only when leaving it for a different
									// group it is not linked to; then every menu screen in that
									// group is unloaded.
									if (prevGroup != nextGroup && !GameMap.isDigitKey(prevGroup, nextGroup)) {
										ctx.level.releaseResources(prevGroup);
										int n = ctx.tileCodes.length;
										while (--n >= 0) {
											if (ctx.tileCodes[n] == prevGroup && ctx.isBase(n))
												ctx.releaseFrame(n);
										}
									}
								} else if (ctx.isBase(ctx.cursor)) {
									ctx.releaseFrame(ctx.cursor);
								}
								// The current display, bar data and detail data are dropped before
								// freeMemory so they can be collected.
								ctx.state = null;
								ctx.jumpTargets = null;
								ctx.tempTable = null;
								System.gc();
							}
							ctx.pending = 0;
							// Group setup steps are counted only when entering a new group that is
							// not linked back to the previous one. Screens still to build are
							// collected in two passes: one to size the array, one to fill it.
							if (nextGroup != -1 && nextGroup != prevGroup) {
								if (!GameMap.isDigitKey(nextGroup, prevGroup))
									ctx.pending = ctx.level.getSoftKeyCount(nextGroup);
								int count = 0;
								for (int k = 0; k < ctx.tileCodes.length; k++) {
									if (ctx.tileCodes[k] == nextGroup && ctx.isBase(k)
											&& ctx.slots[k] == null)
										count++;
								}
								ctx.bgColor = new short[count];
								int pos = 0;
								for (int k = 0; k < ctx.tileCodes.length; k++) {
									if (ctx.tileCodes[k] == nextGroup && ctx.isBase(k)
											&& ctx.slots[k] == null)
										ctx.bgColor[pos++] = (short) k;
								}
							} else {
								// Within the same group, at most the target itself is built, and
								// only if it is a menu screen without a display.
								int target = ctx.currentTile;
								if (ctx.isBase(target) && ctx.slots[target] == null)
									ctx.bgColor = new short[] { (short) target };
								else
									ctx.bgColor = new short[0];
							}
							ctx.speed = ctx.level.getModeStatus(ctx.currentTile);
							ctx.total = ctx.pending + ctx.speed
									+ ctx.bgColor.length;
							ctx.remaining = GameMap.getTimeBonus(ctx.currentTile);
							// Zero steps skips the busy phase and switches at once. Otherwise
							// enabled marks the build as running, and 150 is the minimum time
							// the board stays on screen.
							if (ctx.total > 0) {
								ctx.level.setPaused(true);
								ctx.done = 0;
								ctx.enabled = true;
								ctx.linear = false;
								ctx.finished = true;
								System.gc();
								ctx.elapsed = 150;
								break;
							}
						} else {
							// done is the step cursor. It runs through three ranges in
							// order: group placement, screen steps, then display builds.
							if (ctx.done < ctx.total) {
								long startMs = System.currentTimeMillis();

								int spent;
								// Only the image-loading pass (linear) runs several steps per
								// frame, up to 50 ms; building runs one step per update.
								do {
									if (ctx.linear) {
										ImageCache.loadNextRecord();
									} else {
										int offset;
										if ((offset = ctx.done) < ctx.pending) {
											byte idx = ctx.tileCodes[ctx.currentTile];
											ctx.level.createMenuResources(idx, offset);
										} else if ((offset -= ctx.pending) < ctx.speed) {
											int cellIdx = ctx.currentTile;
											ctx.level.boostScoreInRow(cellIdx, offset);
										} else {
											offset -= ctx.speed;
											short idx = ctx.bgColor[offset];

											if (ctx.level.isKeyAllowed(idx)) {
												byte[] gameCtx = ctx.rawData;
												int dataPtr = ctx.offsets[idx];
												byte frameCount = gameCtx[dataPtr++];

												Vector transitions = new Vector();

												Image[][] pageImages = new Image[1][];
												SpriteAnimation[] pageSprites = new SpriteAnimation[1];

												byte colorIdx = gameCtx[dataPtr++];
												byte rotation = gameCtx[dataPtr++];

												MenuList display = new MenuList();
												ctx.level.prepareMenu(idx, display, 0);
												ctx.level.configureMenu(idx, display,
														colorIdx, frameCount, rotation);
												GameMap.setMenuStyle(display, gameCtx[dataPtr++]);

												int titleOff = TileLayer.readInt(gameCtx, dataPtr);
												dataPtr += 4;
												String title = ctx.level.getMenuText(idx, titleOff, -1);

												dataPtr = TileLayer.readImages(gameCtx, dataPtr, 1, pageImages,
														pageSprites);

												Image titleImage = pageImages[0] == null ? null
														: pageImages[0][0];
												SpriteAnimation titleSprite = pageSprites[0];

												byte align = gameCtx[dataPtr++];

												if (title != null
														&& title.length() != 0
														|| titleSprite != null
														|| titleImage != null) {
													if (titleSprite != null) {
														ctx.level.setTitleItem(display,
																title,
																titleSprite,
																align);
													} else {
														GameMap.setImageTitle(display,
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
												ctx.level.setItemState(display, af, 0);

												af = gameCtx[dataPtr++];
												if ((w = gameCtx[dataPtr++] & 0xFF) != 255) {
													transitions
															.addElement(new Integer(
																	af));
													transitions
															.addElement(new Integer(
																	w));
												}
												ctx.level.setItemState(display, af, 1);

												for (int opt = 0; opt < frameCount; opt++) {
													byte argc = gameCtx[dataPtr++];

													switch (argc) {
													case 0: {
														int menuId = TileLayer.readInt(gameCtx, dataPtr);
														dataPtr += 4;
														String menuTitle = ctx.level.getMenuText(
																idx, menuId, opt);
														dataPtr = TileLayer.readImages(gameCtx, dataPtr, 3,
																pageImages, pageSprites);
														Image[] menuTitleImages = pageImages[0];
														SpriteAnimation menuTitleSprite = pageSprites[0];
														short style = TileLayer.toUnsigned(gameCtx[dataPtr++]);
														ctx.level.addMenuItem(idx,
																display,
																opt, argc,
																menuTitle,
																menuTitleSprite,
																menuTitleImages,
																style);
														break;
													}
													case 1: {
														int menuId = TileLayer.readInt(gameCtx, dataPtr);
														dataPtr += 4;
														String menuTitle = ctx.level.getMenuText(
																idx, menuId, opt);
														int labelPtr = TileLayer.readImages(gameCtx, dataPtr, 4,
																pageImages, pageSprites);
														Image[] menuTitleImages = pageImages[0];
														SpriteAnimation menuTitleSprite = pageSprites[0];

														byte labelCount = gameCtx[labelPtr++];
														String menuLabels[] = new String[labelCount];
														for (int l = 0; l < labelCount; l++) {
															int labelId = TileLayer.readInt(gameCtx, labelPtr);
															labelPtr += 4;
															menuLabels[l] = ctx.level.getMenuText(
																	idx, labelId, opt);
														}

														dataPtr = TileLayer.readImages(gameCtx, labelPtr,
																labelCount, pageImages, pageSprites);
														Image menuLabelImages[] = pageImages[0];
														SpriteAnimation menuLabelSprite = pageSprites[0];

														short style = TileLayer.toUnsigned(gameCtx[dataPtr++]);
														ctx.level.addChoiceItem(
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
														int menuId = TileLayer.readInt(gameCtx, dataPtr);
														dataPtr += 4;
														String menuTitle = ctx.level.getMenuText(
																idx, menuId, opt);
														dataPtr = TileLayer.readImages(gameCtx, dataPtr, 4,
																pageImages, pageSprites);
														Image[] menuTitleImages = pageImages[0];
														SpriteAnimation menuTitleSprite = pageSprites[0];

														int lo = gameCtx[dataPtr++] & 0xFF;
														int hi = gameCtx[dataPtr++] & 0xFF;

														short style = TileLayer.toUnsigned(gameCtx[dataPtr++]);

														ctx.level.setupSprite(idx,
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
														dataPtr = TileLayer.readImages(gameCtx, dataPtr, 3,
																pageImages, pageSprites);
														dataPtr += 2;
														break;
													case 4: {
														int menuId = TileLayer.readInt(gameCtx, dataPtr);
														dataPtr += 4;
														String menuTitle = ctx.level.getMenuText(
																idx, menuId, opt);
														dataPtr = TileLayer.readImages(gameCtx, dataPtr, 1,
																pageImages, pageSprites);
														Image[] menuTitleImages = pageImages[0];
														SpriteAnimation menuTitleSprite = pageSprites[0];

														ctx.level.addMenuItem(idx,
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

												ctx.level.prepareMenu(idx, display, 1);
												ctx.level.layoutMenu(display);
												display.scrollToItem(0);
												ctx.slots[idx] = display;

												if (transitions.size() > 0) {
													short transTable[] = new short[transitions
															.size()];
													for (int t = 0; t < transitions
															.size(); t++)
														transTable[t] = (short) ((Integer) transitions
																.elementAt(t))
																.intValue();
													ctx.sequences[idx] = transTable;
												}
											}
										}
									}
									ctx.done++;
									spent = (int) (System.currentTimeMillis() - startMs);
								} while (ctx.done < ctx.total
										&& spent < 50
										&& ctx.linear);
								break;
							}

							// Once the build steps end, queued image loads become a second pass
							// using the same cursor. Once those are done too, the busy state ends
							// after the 150 ms delay runs out.
							if (!ctx.linear) {
								ctx.total = ImageCache.getRecordCount();
								if (ctx.total > 0) {
									ctx.done = 0;
									ctx.linear = true;
									break;
								}
							}

							if (ctx.elapsed > 0) {
								ctx.elapsed -= elapsed;
								break;
							}
							ctx.level.setPaused(false);
							ctx.enabled = false;
						}

						int previous = ctx.cursor;
						ctx.cursor = ctx.currentTile;
						ctx.currentTile = -1;
						// Searches the history backwards from historySize for the new
						// screen, so the history position follows it.
						for (int j = ctx.historySize; --j >= 0;) {
							if (ctx.history[j] == ctx.cursor) {
								ctx.historySize = j;
								break;
							}
						}
						// Screen index ranges: below baseCount are display screens; the next
						// blockCount are bar screens, offset by blockStart; the rest are detail
						// screens, offset by blockEnd.
						if (ctx.cursor < ctx.baseCount) {
							ctx.state = ctx.slots[ctx.cursor];
							if (ctx.active)
								ctx.state.scrollToItem(0);
							else
								ctx.state
										.scrollToItem(ctx.resultCodes[ctx.cursor] & 0xFF);
							ctx.level.prepareMenu(
									ctx.cursor,
									ctx.state, 2);
							ctx.state.reset(true);
							ctx.level.prepareMenu(
									ctx.cursor,
									ctx.state, 3);
							ctx.recording = GameMap
									.isNavigationKey(ctx.cursor);
						} else if (ctx.cursor < ctx.baseCount
								+ ctx.blockCount) {
							if (ctx.rowPatterns[ctx.cursor
									- ctx.blockStart] == null)
								ctx
										.loadRowPattern(
												ctx.cursor);
							ctx.jumpTargets = ctx.rowPatterns[ctx.cursor
									- ctx.blockStart];
							ctx.recording = GameMap
									.isNavigationKey(ctx.cursor);
						} else {
							if (ctx.pairs[ctx.cursor
									- ctx.blockEnd] == null)
								ctx
										.loadPairRow(
												ctx.cursor);
							ctx.tempTable = ctx.pairs[ctx.cursor
									- ctx.blockEnd];
							ctx.recording = false;
						}
						ctx.level.onScreenChange(previous,
								ctx.cursor,
								ctx.state);

						// Detail data starts the selection from slot 0 when locked, and from slot
						// 1 when not.
						if (ctx.tempTable != null) {
							if (ctx.level.checkCondition(ctx.cursor))
								ctx.applyCommand(ctx.tempTable[0]);
							else
								ctx.applyCommand(ctx.tempTable[1]);
						}
					}
				} else {
					ctx.applyCommand(ctx.level.handleKeyAction(
							ctx.cursor, elapsed));

					if (ctx.state != null) {
						int evt[] = ctx.state.update(elapsed);

						ctx.resultCodes[ctx.cursor] = (byte) ctx.state.selectedIndex;

						if (evt != null) {
							if (evt[0] == 1)
								ctx.applyCommand(evt[1]);
							else if (evt[0] == 0) {
								boolean handled = false;

								short links[];
								if ((links = ctx.sequences[ctx.cursor]) != null) {
									int i = 0;
									// The links array is read in from/to pairs. Every pair that
									// matches applies, so a later match can override an earlier
									// one.
									while (i < links.length) {
										int from = links[i++];
										int to = links[i++];

										if (from == evt[1]) {
											ctx.applyCommand(to);
											handled = true;
										}
									}
								}

								if (!handled) {
									int selIdx = evt[1];
									// An unlinked hit on a type-2 element selects -3.
									if (selIdx != -1
											&& AppCanvas.getCachedFlag(selIdx) == 2)
										ctx.applyCommand(-3);
								}
							}
						}
					}

					if (ctx.finished)
						ctx.finished = false;
				}

				if (transitionProgress != -1)
					transitionProgress = current.progressPercent();
			}
		}
	}

	/**
	 * Caches the soft keys of table 0x70025 with their labels in the current language. Record
	 * layout: one count byte, then per record type(1), x(4), resId(4), param(1), which is 10
	 * bytes. A count of 0 adds nothing.
	 */
	private static void loadSoftKeys() {
		byte data[] = AppCanvas.readResource(0x70025);
		int offset = 0;

		for (int i = data[offset++]; i > 0; i--) {
			byte type = data[offset++];
			int x = TileLayer.readInt(data, offset);
			offset += 4;
			// resId, the key's icon, is skipped: the soft keys are drawn as text only.
			offset += 4;
			byte param = data[offset++];
			AppCanvas.cacheEntry(type, x, param);
		}
	}

	/**
	 * Switches to language slot (-1 keeps the current one), re-reads the soft-key labels and
	 * drops the built menus other than the one showing, so they are rebuilt in the new language.
	 * GameMap's constructor calls it before the screen script exists.
	 */
	public final void reset(int slot) {
		if (slot != -1) {
			AppCanvas.setLanguage(slot);
			loadSoftKeys();
			if (state != null) {
				for (int i = state.slots.length; --i >= 0;) {
					if (i != state.cursor)
						state.releaseFrame(i);
				}
			}
		}
	}

	private static void drawProgressBar(Graphics g, int drawProgress) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, AppCanvas.getScreenWidth(), AppCanvas.getScreenHeight());

		int drawWidth = AppCanvas.getScreenWidth()
				* 88
				/ 176;

		// The bar height scales as 8/208 of the screen height, with at least 5 px; a 208 px screen
		// gives 8. The width is always half the screen.
		int drawHeight = Math.max(5, (AppCanvas.getScreenHeight() << 3) / 208);

		int x = AppCanvas.getScreenWidth() - drawWidth >> 1;
		int y = AppCanvas.getScreenHeight() - drawHeight >> 1;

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
			} else if (current.enabled) {
				current.level.doSomethingGUI(g, current.progressPercent());
			} else {
				current.level.paintScreen(current.cursor, g);
				if (current.state != null) {
					current.level.paintMenuScreen(
							current.cursor, g, current.state);
				}
			}
		}
	}

	public final void onPointer(int x, int y, int type) {
		if (!this.initialized) {
			if (this.current != null) {
				// Pointer input is ignored while a screen build is running.
				if (!this.current.enabled) {
					if (this.current.state != null)
						this.current.state.handlePointer(x, y, type);

					if (this.current.level != null)
						this.current.level.onPointerEvent(
							this.current.cursor,
							x, y, type);
				}
			}
		}
	}

	/**
	 * Keys (type 0 press, 1 release, 2 repeat, 3 soft key) go to the menu showing and then to
	 * GameMap for the current screen, like pointer events; they are ignored while loading or
	 * while a screen build is running.
	 */
	public final void onKey(int key, int type) {
		if (!this.initialized) {
			if (this.current != null) {
				if (!this.current.enabled) {
					if (this.current.state != null)
						this.current.state.handleKey(key, type);

					if (this.current.level != null)
						this.current.level.onKeyEvent(
							this.current.cursor,
							key, type);
				}
			}
		}
	}

	// Lifecycle events from GameMidlet
	public final void onLifecycle(int event) {
		if (initialized)
			return;

		if (current != null) {
			// Resume (1) is ignored on the first update after a build ends, while finished is
			// still set; otherwise GameMap marks the game screen to pause on its next tick.
			// 5 is the trial time-out.
			if (event == 1) {
				if (!current.finished)
					current.level.markRedrawPending();
			} else if (event == 5)
				current.level.requestStateChange();
		}
	}

	public final void paintOverlay(Graphics g) {
		if (this.current != null)
			this.current.level.paintOverlay(
					this.current.cursor, g);
	}
}
