/*
 * Lays out, animates, paints and takes input for a scrollable list on a MIDP Canvas in three
 * forms: a vertical menu of icon rows with optional slider and choice values, a wrapped text view
 * that can hold grid rows with weighted columns, and a horizontal icon menu drawn as an arc of
 * widgets over a caption box. A caller runs setup, then the item setters, then placeAt (which runs
 * layout and picks the selection), then calls update with elapsed milliseconds and paint on each
 * frame. handleKey and handlePointer record at most one pending action, and the next update call
 * returns it. layout fills cellBounds with four ints per item; painting, hit testing and
 * scrollToItem all read it. The static fonts, arrows, sprite, tileWidget, spinner and overlay are
 * shared by every list and must be assigned before lists use them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList {
  /**
   * Style ids for setStyle. An id not listed there leaves the earlier flags and colors unchanged,
   * but still sets styleId and the padding.
   */
  static final int           STYLE_BUNDLE                 = 1;
  static final int           STYLE_FRAME                  = 2;
  static final int           STYLE_SLICK                  = 3;
  static final int           STYLE_PANEL                  = 4;
  static final int           STYLE_TOOL_TIP               = 5;
  static final int           STYLE_ICON_BAR               = 9;
  /**
   * Item types stored in itemTypes. TYPE_TITLE is never stored; it is passed in place of an item
   * index so the image and text painters draw the header. TYPE_EMPTY marks a free slot, and
   * isSelectable accepts only TEXT, SLIDER and CHOICE.
   */
  static final int           TYPE_TITLE                   = -2;
  static final int           TYPE_EMPTY                   = -1;
  static final int           TYPE_TEXT                    = 0;
  static final int           TYPE_SLIDER                  = 4;
  static final int           TYPE_CHOICE                  = 5;
  static final int           TYPE_GRID                    = 6;
  /**
   * List types for listType. They are a separate set from the item types, so TYPE_VERTICAL_MENU
   * and TYPE_TEXT share the value 0 without conflict.
   */
  static final int           TYPE_VERTICAL_MENU           = 0;
  static final int           TYPE_TEXT_VIEW               = 1;
  public static final int    TYPE_HORIZONTAL_ICON_MENU    = 101;
  /**
   * Scroll arrows shared by all lists. Sequence 0 is idle, 1 is the short flash after a one-item
   * step (paint also shows the arrow during it), and 2 is held while a text view scrolls
   * continuously.
   */
  static SpriteAnimation     arrowUp;
  static SpriteAnimation     arrowDown;
  /**
   * Pixel gaps kept above and below the content for the arrows when a second layout pass reserves
   * room for them.
   */
  static int                 edgeGap;
  static int                 bottomGap;
  /**
   * 0 means no continuous scroll, 1 moves scrollPos down the content and 2 moves it up; only
   * update applies it, and only while content overflows the view.
   */
  private int                scrollDir;
  /**
   * Pixel offset of the view into the content. update clamps it to 0 through contentHeight -
   * viewHeight; scrollToItem sets it in whole rows.
   */
  private int                scrollPos;
  private int                scrollTick;
  private int                contentHeight;
  private int                arrowX;
  private int                upArrowY;
  private int                downArrowY;
  /**
   * 0 after a scroll key press, 1 once update has moved, 2 when the key was released before any
   * move. With 2, update still takes one step and then stops, so a short tap scrolls a little.
   */
  private int                scrollStage;
  /**
   * Working state for scrollMarquee. The title and the selected item each copy their own saved
   * position, direction and timer in before the call and back out after it.
   */
  private int                marqueePos;
  private int                marqueeDir;
  private int                marqueeTime;
  static BitmapFont          defaultTitleFont;
  static BitmapFont          defaultItemFont;
  static BitmapFont          defaultSubFont;
  private BitmapFont         titleFont;
  private int                titleFontHeight;
  private BitmapFont         itemFont;
  private int                itemFontHeight;
  private BitmapFont         subFont;
  private int                subFontHeight;
  /**
   * Font that wrapText measures with. It is set just before each call, and wrapText clears it on
   * return.
   */
  private static BitmapFont  measureFont;
  int                        styleId;
  private boolean            filled;
  boolean                    bordered;
  boolean                    titleInline;
  private boolean            titleGradient;
  /**
   * Background gradient colors from top to bottom; paintAt also draws the inner border line in
   * fillTop.
   */
  private int                fillTop;
  private int                fillBottom;
  private int                titleStart;
  private int                titleEnd;
  private int                highlightColor;
  private boolean            autoScroll;
  /**
   * Inner padding of the content: 1 px when bordered, otherwise 9 px across and 11 px down, as set
   * by setStyle.
   */
  private int                s_padX;
  private int                s_padY;
  /**
   * Captured in setup. The height is the top of the soft key area, and layout uses it as the
   * lowest point content may reach.
   */
  private int                screenWidth;
  private int                screenHeight;
  private int                zeroY;
  int                        listType;
  /**
   * Position given to placeAt and used by paint().
   */
  private int                anchorX;
  private int                anchorY;
  int                        viewWidth;
  int                        listHeight;
  int                        itemCount;
  private boolean            actionPending;
  /**
   * Pending result returned by update: [0] is 0 when a key code is passed on and 1 for an item
   * action, and [1] holds that code or the item's action id. update returns this same array object
   * every time.
   */
  private final int[]        actionResult                 = new int[2];
  /**
   * Origin of the last paint, subtracted from pointer coordinates. layout sets both to
   * Integer.MAX_VALUE until placeAt or paintAt stores a real origin.
   */
  private int                lastX;
  private int                lastY;
  /**
   * Soft key codes. [0] acts on the selected item and [1] is passed on to the caller. Both are -1
   * after setup, and releaseKeys registers only those that are not -1.
   */
  final int[]                pressKeys                    = new int[2];
  boolean                    hasHeader;
  private int                titleAlign;
  private int                s_individualMarqueeScrollPos;
  private int                titleMarqueeDir;
  private int                titleMarqueeTime;
  private String             title;
  private String[]           titleLines;
  private Image              titleIcon;
  SpriteAnimation            titleWidget;
  private int                titleOffset;
  private int                titleHeight;
  int                        titleTextWidth;
  int                        titleIconWidth;
  private int                contentX;
  private int                contentY;
  int                        innerWidth;
  private int                viewHeight;
  private int                alignFlags;
  /**
   * The per-item arrays below are indexed by slot and sized itemCount. The choice, slider and grid
   * arrays are created by the first setter that needs them, and the measured ones are rebuilt by
   * each layout.
   */
  private int[]              itemTypes;
  /**
   * Four ints per item at idx << 2: x within the inner width, y within the content, width and
   * height.
   */
  int[]                      cellBounds;
  /**
   * Text view only: the number of text rows that sit beside the item's image and are indented by
   * its width.
   */
  private int[]              itemRowCounts;
  private int[]              textWidths;
  private int[]              itemWidths;
  private Image[][]          itemImages;
  SpriteAnimation[]          itemWidgets;
  private String[]           itemTexts;
  private String[][]         itemLines;
  int                        selectedIndex;
  /**
   * 0 is a normal item. Any other value draws image state 2. The value 1 also blocks the select
   * key, value changes and the soft key action on that item.
   */
  int[]                      itemStates;
  private int[]              itemActions;
  private int                visibleRows;
  private int                rowHeight;
  private int                savedMarqueePos;
  private int                savedMarqueeDir;
  private int                savedMarqueeTime;
  private int[]              labelWidths;
  private int[]              valueWidths;
  /**
   * Current value and number of values for slider and choice items. A slider stores maxValue + 1
   * values; a choice stores the larger of its label count and its value image count.
   */
  int[]                      itemValues;
  int[]                      itemValueCounts;
  private String[][]         choiceLabels;
  private Image[][]          choiceImages;
  SpriteAnimation[]          choiceWidgets;
  /**
   * Per grid item, one entry per column: -1 makes the column as wide as its content, and other
   * values are percents of the width that remains.
   */
  private int[][]            gridWeights;
  private int[][]            gridAligns;
  private String[][]         gridTexts;
  private String[][][]       gridWrapped;
  private Image[][]          gridImages;
  private SpriteAnimation[][] gridWidgets;
  private int[][]            gridColWidths;
  private int[][]            gridRowHeights;

  /**
   * Per item, alternating durations in update time units: even entries show the item and odd
   * entries hide it. tickCounter cycles through them; see isHidden.
   */
  int[][]                    blinkPatterns;
  /**
   * Running time, masked to 28 bits in update so it stays non-negative for the modulo in isHidden.
   */
  private int                tickCounter;
  /**
   * Progress of the wheel turn after a step, from 0 to 300. Key steps reset it to 0, and update
   * adds elapsed time back up to 300.
   */
  private int                animLevel                    = 300;
  /**
   * Direction of the last wheel step: true after moving to the next item, false after moving to
   * the previous one.
   */
  private boolean            scrollUp;
  /**
   * When set, item widgets stop advancing and the wheel draws no widget in its selected state.
   */
  boolean                    disabled;
  /**
   * Slide-in timer of the horizontal menu. reset sets it to 400 and update counts it down to 0;
   * the header and sprite are offset in proportion to it.
   */
  private int                countdown;
  /**
   * Shared drawing parts of the horizontal menu. sprite is the base drawn at the bottom centre,
   * spinner is the caption box (its part with id 0 is the text window), and overlay draws a mode
   * bar. tileWidget also gives the header height and tiles the STYLE_FRAME header.
   */
  public static SpriteAnimation sprite;
  static SpriteAnimation     tileWidget;
  static SpriteAnimation     spinner;
  static GameMap             overlay;
  /**
   * Caption slide of the horizontal menu. slideOffset cycles from -2500 to 2500 in update time
   * units, and paintAt maps it to a text shift.
   */
  private boolean            sliding;
  private int                slideOffset;
  /**
   * The wheel draws widgets from angle 45 up to 135, spaced 15 apart.
   */
  private static final int   CAROUSEL_TOP_ANGLE           = 45;
  private static final int   CAROUSEL_BOTTOM_ANGLE        = 135;
  private static final int   CAROUSEL_ITEM_ANGLE_SPAN     = 15;
  public MenuList() {
  }

  /**
   * Resets scroll and selection, then allocates the base per-item arrays with every slot
   * TYPE_EMPTY. The index argument becomes both the content and the title alignment flags before
   * the same variable is reused as the loop counter. Default fonts and STYLE_FRAME are applied,
   * and the screen size is read.
   */
  public final void setup(int type, int itemCount, int index) {
    listType = type;
    selectedIndex = -1;
    scrollPos = 0;
    scrollDir = 0;
    alignFlags = index;
    scrollTick = 0;
    titleAlign = index;
    itemTypes = new int[itemCount];
    for (index = 0; index < itemCount; index++)
      itemTypes[index] = TYPE_EMPTY;
    itemTexts = new String[itemCount];
    itemLines = new String[itemCount][];
    itemActions = new int[itemCount];
    itemStates = new int[itemCount];
    itemImages = new Image[itemCount][];
    itemWidgets = new SpriteAnimation[itemCount];
    this.itemCount = itemCount;
    titleMarqueeDir = 1;
    hasHeader = false;
    savedMarqueeDir = 1;
    pressKeys[0] = -1;
    pressKeys[1] = -1;
    // Passing the defaults through setFonts keeps the earlier per-list fonts for any default that
    // is still null.
    setFonts(MenuList.defaultTitleFont, MenuList.defaultItemFont, MenuList.defaultSubFont);
    setStyle(MenuList.STYLE_FRAME);
    screenWidth = AppCanvas.getScreenWidth();
    screenHeight = AppCanvas.getSoftKeyTop();
    zeroY = 0;
  }

  /**
   * Sets fill, header and highlight colors and the bordered and autoScroll flags for a style, then
   * derives the padding. Call it before layout, since layout reads the padding and the bordered
   * flag.
   */
  public final void setStyle(int id) {
    switch (id) {
      case STYLE_BUNDLE:
        filled = true;
        fillTop = 0xFFFFFF;
        fillBottom = 0xFFFFFF;
        titleInline = false;
        titleGradient = false;
        highlightColor = 0x90C0D6;
        bordered = false;
        autoScroll = true;
      break;
      case STYLE_FRAME:
        filled = false;
        titleInline = false;
        titleGradient = true;
        titleStart = 0xC1F175;
        titleEnd = 0x88D79A;
        highlightColor = 0x8BD997;
        bordered = false;
        autoScroll = true;
      break;
      case STYLE_SLICK:
        filled = true;
        fillTop = 0xD2E8F7;
        fillBottom = 0xF1F8FC;
        titleInline = false;
        titleGradient = true;
        titleStart = 0xC1F175;
        titleEnd = 0x88D79A;
        highlightColor = 0x8BD997;
        bordered = false;
        autoScroll = true;
      break;
      case STYLE_PANEL:
        filled = true;
        fillTop = 0xD2E8F7;
        fillBottom = 0xF1F8FC;
        titleInline = true;
        titleGradient = true;
        titleStart = 0xC1F175;
        titleEnd = 0x88D79A;
        highlightColor = 0x8BD997;
        bordered = true;
        autoScroll = false;
      break;
      case STYLE_TOOL_TIP:
        filled = true;
        fillTop = 0xD2E8F7;
        fillBottom = 0xF1F8FC;
        titleInline = false;
        titleGradient = true;
        highlightColor = 0x8BD997;
        bordered = true;
        autoScroll = false;
      break;
      case STYLE_ICON_BAR:
        filled = false;
        titleInline = false;
        titleGradient = false;
        highlightColor = 0x8BD997;
        bordered = false;
        autoScroll = false;
      break;
      default:
      break;
    }
    // A border takes 4 px inside each edge (see layout and paintAt), so bordered styles need only
    // 1 px of extra padding.
    if (bordered) {
      s_padX = 1;
      s_padY = 1;
    }
    else {
      s_padX = 9;
      s_padY = 11;
    }
    styleId = id;
  }

  /**
   * hasHeader depends only on the text and the icon, so a header made of titleWidget alone also
   * needs a title or an icon set here. layout turns the text into titleLines.
   */
  public final void setTitle(String title, Image icon, int align) {
    hasHeader = title != null || icon != null;
    this.title = title;
    titleIcon = icon;
    titleAlign = align;
  }

  /**
   * Fills one slot. images is indexed by the state that paintItemImage computes (0 normal, 1
   * selected, 2 state not 0, 3 slider or choice at value 0), so it needs an entry for every state
   * that can occur.
   */
  public final void setImageItem(int idx, int type, String text, Image[] images, int action) {
    // Clearing an occupied slot first releases its widgets and moves the selection off it, if it
    // was selected.
    if (itemTypes[idx] != -1)
      removeItem(idx);

    itemTypes[idx] = type;
    itemActions[idx] = action;
    itemImages[idx] = images;
    itemTexts[idx] = text;
  }

  /**
   * The widget replaces the image array for this slot; paintItemImage picks its sequence from the
   * same state number.
   */
  public final void setWidgetItem(int index, int type, String text, SpriteAnimation widget, int action) {
    setImageItem(index, type, text, (Image[])null, action);
    itemWidgets[index] = widget;
  }

  /**
   * The value starts at 0. The value count is the larger of the label count and the value image
   * count, so either array may be shorter; a shorter one yields null at the higher values.
   */
  public final void setChoiceItem(int index, String text, Image[] images, String[] labels, Image[] valueImages, int action) {
    setImageItem(index, TYPE_CHOICE, text, images, action);
    if (itemValues == null) {
      itemValues = new int[itemCount];
      itemValueCounts = new int[itemCount];
    }
    itemValues[index] = 0;
    itemValueCounts[index] = labels != null ? labels.length : 0;
    if (choiceLabels == null)
      choiceLabels = new String[itemCount][];
    choiceLabels[index] = labels;
    itemValueCounts[index] = Math.max(itemValueCounts[index], valueImages != null ? valueImages.length : 0);

    if (choiceImages == null)
      choiceImages = new Image[itemCount][];
    choiceImages[index] = valueImages;
    // Only the array is created here; every entry stays null until assigned elsewhere.
    if (choiceWidgets == null)
      choiceWidgets = new SpriteAnimation[itemCount];
  }

  /**
   * Sets the slider value and stores maxValue + 1 values, so 0 through maxValue are valid. For
   * example, maxValue 5 gives 6 values and paintItem draws 5 bars.
   */
  public final void setSliderItem(int index, String text, Image[] images, int value, int maxValue, int action) {
    setImageItem(index, TYPE_SLIDER, text, images, action);
    if (itemValues == null) {
      itemValues = new int[itemCount];
      itemValueCounts = new int[itemCount];
    }
    itemValues[index] = value;
    itemValueCounts[index] = maxValue + 1;
  }

  /**
   * A grid row has no text of its own and action -1. Its cells are read in row-major order, and
   * the column count is widths.length. Image cells are cleared, so cells come from text and
   * widgets.
   */
  public final void setGridItem(int index, int[] widths, int[] aligns, String[] text, SpriteAnimation[] widgets) {
    setImageItem(index, TYPE_GRID, null, (Image[])null, -1);
    if (gridWeights == null) {
      gridWeights = new int[itemCount][];
      gridAligns = new int[itemCount][];
      gridTexts = new String[itemCount][];
      gridImages = new Image[itemCount][];
    }
    if (gridWidgets == null)
      gridWidgets = new SpriteAnimation[itemCount][];

    gridWeights[index] = widths;
    gridAligns[index] = aligns;
    gridTexts[index] = text;
    gridImages[index] = null;
    gridWidgets[index] = widgets;
  }

  /**
   * Frees one slot: moves the selection if needed, releases the slot's widgets and nulls every
   * per-item entry. The slot still has its type during the selection search, so it can be found as
   * the only selectable item.
   */
  public final void removeItem(int index) {
    // nextSelectable wraps, so a result below index means it passed the end; the previous
    // selectable item is taken instead. With 5 text items and item 4 selected, next wraps to 0,
    // which is below 4, so previous gives 3. If the search returns the slot itself, nothing else
    // is selectable and the selection becomes -1.
    if (itemTypes[index] != -1 && selectedIndex == index) {
      selectedIndex = nextSelectable(index);
      if (selectedIndex < index) {
        selectedIndex = previousSelectable(index);
      }
      if (selectedIndex == index)
        selectedIndex = -1;
    }

    if (itemImages != null) {
      itemImages[index] = null;
    }

    if (choiceImages != null)
      choiceImages[index] = null;

    if (gridImages != null)
      gridImages[index] = null;

    // Widgets are released here because setWidgetItem gives their ownership to the list.
    if (itemWidgets != null && itemWidgets[index] != null) {
      itemWidgets[index].release();
      itemWidgets[index] = null;
    }

    if (choiceWidgets != null && choiceWidgets[index] != null) {
      choiceWidgets[index].release();
      choiceWidgets[index] = null;
    }

    if (gridWidgets != null && gridWidgets[index] != null) {
      for (int i = 0; i < gridWidgets[index].length; i++)
        if (gridWidgets[index][i] != null)
          gridWidgets[index][i].release();
      gridWidgets[index] = null;
    }

    itemTexts[index] = null;
    itemLines[index] = null;
    itemTypes[index] = -1;
    if (choiceLabels != null) choiceLabels[index] = null;

    if (gridWeights != null) {
      gridWeights[index] = null;
      gridAligns[index] = null;
      gridTexts[index] = null;
    }

    if (gridColWidths != null) {
      gridColWidths[index] = null;
      gridRowHeights[index] = null;
      gridWrapped[index] = null;
    }
  }

  /**
   * A null argument keeps the current font. Each line height is cached because layout and paint
   * use it for every row.
   */
  public final void setFonts(BitmapFont titleFont, BitmapFont itemFont, BitmapFont subFont) {
    if (titleFont != null) {
      this.titleFont = titleFont;
      titleFontHeight = titleFont.lineHeight();
    }

    if (itemFont != null) {
      this.itemFont = itemFont;
      itemFontHeight = itemFont.lineHeight();
    }

    if (subFont != null) {
      this.subFont = subFont;
      subFontHeight = subFont.lineHeight();
    }
  }

  /**
   * Runs a measuring layout and returns the list height cut down so that the visible content ends
   * on a whole row. For example, with viewHeight 100, rowHeight 24, content 200 and listHeight
   * 130: h = min(100, 200) = 100, which rounds down to 96, so the result is 130 - 4 = 126. A
   * bordered list adds back its 8 px border.
   */
  public final int computeScrollY(int width, int height) {
    layout(width, height, true);

    int h = Math.min(viewHeight, contentHeight);
    // Text view rows are one font height plus 2 px; vertical menu rows are rowHeight. Other list
    // types are not rounded.
    if (listType == TYPE_TEXT_VIEW) {
      h /= (itemFontHeight + 2);
      h *= (itemFontHeight + 2);
    }
    else if (listType == TYPE_VERTICAL_MENU) {
      h /= rowHeight;
      h *= rowHeight;
    }

    int scrollY = listHeight - (viewHeight - h);
    if (bordered)
      scrollY += 8;
    return scrollY;
  }

  /**
   * Measures and positions everything. With resetScroll true it only measures, for computeScrollY:
   * it stops before choosing a selection or a scroll position, and it keeps the source texts. With
   * false it is the final pass: it drops title, item and grid source strings once they are
   * wrapped, and it picks the selection.
   */
  final void layout(int width, int height, boolean resetScroll) {
    // The border takes 4 px on every side; paintAt adds the same 4 px back when drawing.
    if (bordered) {
      width -= 8;
      height -= 8;
    }

    viewWidth = width;
    listHeight = height;
    contentX = s_padX;
    innerWidth = width - (s_padX << 1);

    // The header holds an icon or widget (the widget wins when both exist) plus 10 px of gap, then
    // the title text.
    if (hasHeader) {
      int hdrWidth = 0;
      int hdrHeight = 0;
      if (titleIcon != null) {
        hdrWidth = titleIcon.getWidth() + 10;
        hdrHeight = titleIcon.getHeight();
      }
      if (titleWidget != null) {
        hdrWidth = titleWidget.getBoundsWidth() + 10;
        hdrHeight = titleWidget.getBoundsHeight();
      }

      titleIconWidth = hdrWidth;

      // The header height is the taller of the title font and the header graphic, plus 2 px for
      // STYLE_ICON_BAR and 4 px otherwise.
      if (styleId == STYLE_ICON_BAR)
        titleHeight = Math.max(titleFontHeight, hdrHeight) + 2;
      else
        titleHeight = Math.max(titleFontHeight, hdrHeight) + 4;
      int hdrPad = hdrWidth;
      // An inline header spans the whole screen width rather than the list's own width.
      int hdrAvail = titleInline ? screenWidth : viewWidth;

      // The title is never wrapped; it becomes a single line.
      if (title != null)
        titleLines = new String[] { title };

      int titleW = 0;
      boolean hasTitle = false;
      if (titleLines != null) {
        for (int i = 0; i < titleLines.length; i++)
          titleW = Math.max(titleW, titleFont.stringWidth(titleLines[i]));

        hasTitle = true;
        // After the final pass the string is dropped, and later layouts measure the kept
        // titleLines instead.
        if (!resetScroll)
          title = null;

      }
      if (hasTitle) {
        // Text width is capped at the room left after the icon and a 10 px margin, then the margin
        // is added back. For example, a 200 px title, 176 px available and no icon give min(200,
        // 166) + 10 = 176.
        titleTextWidth = Math.min(titleW, hdrAvail - hdrPad - 10) + 10;
        hdrPad += titleTextWidth;
      }
      else
        titleTextWidth = 0;
      titleOffset = 0;

      // HCENTER centres icon and text together in the available width.
      if ((titleAlign & Graphics.HCENTER) != 0)
        titleOffset = hdrAvail - hdrPad >> 1;
    }
    else
      titleHeight = 0;

    // Compute content bounds
    contentY = hasHeader ? (tileWidget.getBoundsHeight() + (titleInline ? s_padY : 0)) : s_padY;
    // Content starts below a height taken from tileWidget bounds when a header exists, and below
    // the top padding otherwise. contentH is the room down to the bottom padding or the soft key
    // area, whichever comes first.
    int vMax = 0 + screenHeight;
    int contentH = Math.min(listHeight - contentY - s_padY, vMax - contentY);

    // Content height left once the scroll arrows take their gaps
    int paintH = Math.min(listHeight - s_padY - bottomGap, vMax) - contentY - edgeGap;

    // Pre-scan pass: icon and value sizes
    int maxIconW = 0;
    // paintH is the height left once the arrow gaps are reserved; the second layout pass uses it.
    int maxValueH = 0;
    boolean hasValues = false;
    boolean hasGrids = false;
    // In a vertical menu every row shares one icon column and one height: the widest icon plus 10
    // and the tallest icon or value graphic plus 4. Each widget sequence is selected in turn
    // because bounds depend on the sequence, so widgets are left on their last sequence.
    if (listType == TYPE_VERTICAL_MENU) {
      for (int idx = 0; idx < itemCount; idx++) {
        Image[] iconList;
        if ((iconList = itemImages[idx]) != null) {
          for (int i = 0; i < iconList.length; i++) {
            if (iconList[i] != null) {
              maxIconW = Math.max(maxIconW, iconList[i].getWidth() + 10);
              maxValueH = Math.max(maxValueH, iconList[i].getHeight() + 4);
            }
          }
        }
        SpriteAnimation anim;
        if ((anim = itemWidgets[idx]) != null) {
          for (int i = 0; i < anim.getSequenceCount(); i++) {
            anim.setSequence(i, -1, true);
            maxIconW = Math.max(maxIconW, anim.getBoundsWidth() + 10);
            maxValueH = Math.max(maxValueH, anim.getBoundsHeight() + 4);
          }
        }

        // Value columns are needed only when some item is a slider or a choice.
        hasValues |= itemTypes[idx] == TYPE_SLIDER || itemTypes[idx] == TYPE_CHOICE;

        if (itemTypes[idx] == TYPE_CHOICE) {
          if ((iconList = choiceImages[idx]) != null) {
            for (int i = 0; i < iconList.length; i++) {
              if (iconList[i] != null) {
                maxValueH = Math.max(maxValueH, iconList[i].getHeight() + 4);
              }
            }
          }
          if ((anim = choiceWidgets[idx]) != null) {
            for (int i = 0; i < anim.getSequenceCount(); i++) {
              anim.setSequence(i, -1, true);

              maxValueH = Math.max(maxValueH, anim.getBoundsHeight() + 4);
            }
          }
        }
      }
    }
    else if (listType == TYPE_TEXT_VIEW) {
      for (int idx = 0; idx < itemCount; idx++)
        hasGrids |= itemTypes[idx] == TYPE_GRID;

    }
    // The measured arrays are rebuilt on every layout, so any earlier x, y or size is discarded.
    cellBounds = new int[itemCount << 2]; // [x, y, w, h]
    itemWidths = new int[itemCount];
    textWidths = new int[itemCount];
    if (listType == TYPE_TEXT_VIEW)
      itemRowCounts = new int[itemCount];

    if (hasValues) {
      valueWidths = new int[itemCount];
      labelWidths = new int[itemCount];
    }

    if (hasGrids) {
      gridColWidths = new int[itemCount][];
      gridRowHeights = new int[itemCount][];
      gridWrapped = new String[itemCount][][];
    }

    // Rows are tall enough for the tallest icon or value, and never lower than the sub font plus 4
    // px.
    if (listType == TYPE_VERTICAL_MENU)
      rowHeight = Math.max(maxValueH, subFontHeight + 4);

    // Measure every item
    for (int idx = 0; idx < itemCount; idx++) {
      // The cell count comes from the first non-null source, texts before images before widgets.
      // rows = cells / cols, so cells past the last full row are not laid out.
      if (itemTypes[idx] == TYPE_GRID) {
        int gridW = innerWidth;
        int gridH = 0;
        int[] weights = gridWeights[idx];
        int cols = weights.length;
        int cells = 0;
        if (gridTexts[idx] != null)
          cells = gridTexts[idx].length;
        else if (gridImages[idx] != null)
          cells = gridImages[idx].length;
        else if (gridWidgets[idx] != null)
          cells = gridWidgets[idx].length;
        int rows = cells / cols;
        int[] colWidths = new int[cols];
        int[] rowHeights = new int[rows];
        String[][] wrapped = new String[cells][];
        gridColWidths[idx] = colWidths;
        gridRowHeights[idx] = rowHeights;
        gridWrapped[idx] = wrapped;

        // Columns weighted -1 take their content width, the others share the rest by percent
        int free = gridW;
        // Example: gridW 160, weights {-1, 50, 50} and 40 px content in column 0 leave free = 120,
        // so the weighted columns get 60 each.
        for (int c = 0; c < cols; c++) {
          if (weights[c] == -1) {
            int cw = 0;
            for (int cell = c; cell < cells; cell += cols) {
              if (gridTexts[idx] != null && gridTexts[idx][cell] != null) {
                String s = gridTexts[idx][cell];
                cw = Math.max(cw, itemFont.stringWidth(s));
                wrapped[cell] = new String[] { s };
              }
              if (gridImages[idx] != null && gridImages[idx][cell] != null)
                cw = Math.max(cw, gridImages[idx][cell].getWidth());
              if (gridWidgets[idx] != null && gridWidgets[idx][cell] != null)
                cw = Math.max(cw, gridWidgets[idx][cell].getBoundsWidth());
            }
            colWidths[c] = cw;
            free -= cw;
          }
        }
        for (int c = 0; c < cols; c++) {
          if (weights[c] != -1)
            colWidths[c] = free * weights[c] / 100;
        }
        // Integer percents can leave pixels over; the last column takes them. For example, free
        // 121 at 50/50 gives 60 and 60, and the last column becomes 61.
        int rest = gridW;
        for (int c = 0; c < cols; c++)
          rest -= colWidths[c];
        colWidths[cols - 1] += rest;

        // Text cells in weighted columns are wrapped to their column width; content-width columns
        // keep the single line stored above.
        int cell = 0;
        for (int r = 0; r < rows; r++) {
          int rh = 0;
          for (int c = 0; c < cols; c++, cell++) {
            if (weights[c] != -1) {
              if (gridTexts[idx] != null && gridTexts[idx][cell] != null) {
                measureFont = itemFont;
                gridWrapped[idx][cell] = wrapText(gridTexts[idx][cell], colWidths[c], 0, 0);
              }
            }
            if (gridWidgets[idx] != null && gridWidgets[idx][cell] != null)
              rh = Math.max(rh, gridWidgets[idx][cell].getBoundsHeight());
            else if (gridImages[idx] != null && gridImages[idx][cell] != null)
              rh = Math.max(rh, gridImages[idx][cell].getHeight());
            else if (gridTexts[idx] != null && gridTexts[idx][cell] != null)
              rh = Math.max(rh, gridWrapped[idx][cell].length * itemFontHeight);
          }
          // Rows get a quarter extra over their tallest cell. For example, two wrapped lines at 12
          // px are 24 px, so the row is 30.
          int rowH = rh * 5 / 4;
          rowHeights[r] = rowH;
          gridH += rowH;
        }

        // Measuring pass only: find the smallest width at which every weighted column holds its
        // widest content at its percent, rounded up. For example, 70 px content at 50% needs (7000
        // + 49) / 50 = 140.
        if (resetScroll) {
          // Widen the grid until every weighted column fits its content
          int needed = 0;
          int cellIdx = 0;
          for (int c = 0; c < cols; c++) {
            if (weights[c] != -1) {
              int cw = 0;
              cellIdx = c;
              for (int r = 0; r < rows; r++, cellIdx += cols) {
                if (gridWidgets[idx] != null && gridWidgets[idx][cellIdx] != null)
                  cw = Math.max(cw, gridWidgets[idx][cellIdx].getBoundsWidth());
                else if (gridImages[idx] != null && gridImages[idx][cellIdx] != null)
                  cw = Math.max(cw, gridImages[idx][cellIdx].getWidth());
                else if (gridWrapped[idx] != null && gridWrapped[idx][cellIdx] != null) {
                  String[] cellLines = gridWrapped[idx][cellIdx];
                  for (int l = 0; l < cellLines.length; l++)
                    cw = Math.max(cw, itemFont.stringWidth(cellLines[l]));
                }
              }
              needed = Math.max(needed, (cw * 100 + weights[c] - 1) / weights[c]);
            }
          }
          // Columns are re-split from that width, and the leftover goes to the last column.
          // Content-width columns keep their width, so gridW is their width plus the needed width.
          // With a 40 px content column, needed 140 and 50/50 weights, the columns are 40, 70 and
          // 70, and gridW is 180.
          int remain = needed;
          int total = 0;
          for (int c = 0; c < cols; c++) {
            if (weights[c] != -1) {
              colWidths[c] = needed * weights[c] / 100;
              remain -= colWidths[c];
            }
            total += colWidths[c];
          }
          colWidths[cols - 1] += remain;
          gridW = total + remain;
        }
        // After the final pass only the wrapped lines stay, and paintItem reads those.
        if (!resetScroll)
          gridTexts[idx] = null;
        // Only width and height are set here; x is set for all items below, and y in the placement
        // loop.
        cellBounds[(idx << 2) + 2] = gridW;
        cellBounds[(idx << 2) + 3] = gridH;
      }
      else {
        int iconW = 0;
        int itemH = 0;
        // A vertical menu uses the shared icon column and height. Other lists size each item from
        // its own first image, and a widget overrides the image.
        if (listType == TYPE_VERTICAL_MENU) {
          iconW = maxIconW;
          itemH = maxValueH;
        }
        else {
          if (itemImages[idx] != null) {
            iconW = itemImages[idx][0].getWidth() + 10;
            itemH = itemImages[idx][0].getHeight();
          }
          if (itemWidgets[idx] != null) {
            iconW = itemWidgets[idx].getBoundsWidth() + 10;
            itemH = itemWidgets[idx].getBoundsHeight();
          }
        }
        itemWidths[idx] = iconW;
        int usedW = 0;
        // A choice reserves the widest value image or widget plus 10, and then the widest label
        // plus 10 when labels exist.
        if (itemTypes[idx] == TYPE_CHOICE) {
          int valueW = 0;
          Image[] images;
          if ((images = choiceImages[idx]) != null) {
            for (int i = 0; i < images.length; i++) {
              if (images[i] != null)
                valueW = Math.max(valueW, images[i].getWidth() + 10);
            }
          }
          SpriteAnimation anim;
          if ((anim = choiceWidgets[idx]) != null) {
            for (int i = 0; i < anim.getSequenceCount(); i++) {
              anim.setSequence(i, -1, true);
              valueW = Math.max(valueW, anim.getBoundsWidth() + 10);
            }
          }
          valueWidths[idx] = valueW;
          int labelW = 0;
          if (choiceLabels[idx] != null) {
            for (int i = 0; i < choiceLabels[idx].length; i++) {
              String s;
              if ((s = choiceLabels[idx][i]) != null)
                labelW = Math.max(labelW, subFont.stringWidth(s));
            }
            labelW += 10;
          }
          labelWidths[idx] = labelW;
          usedW = 0 + (valueW + labelW);
        }
        if (itemTypes[idx] == TYPE_SLIDER) {
          // A slider with n values draws n - 1 bars of 9 px on a 10 px pitch, so the width is 10n
          // - 1. For example, 6 values give 5 bars and 59 px.
          int valueW = 9 + (itemValueCounts[idx] - 2) * 10 + 10;
          valueWidths[idx] = valueW;
          labelWidths[idx] = 0;
          usedW += valueW;
        }
        int indentW = 0;
        int indentRows = 0;
        // In a text view the image sits beside the first lines. Those lines lose indentW of width,
        // and indentRows is the image height in text rows, rounded up. For example, a 30 px image
        // with a 12 px font (14 px rows) gives 29 / 14 + 1 = 3 rows.
        if (listType == TYPE_TEXT_VIEW) {
          if (itemImages[idx] != null) {
            indentW = itemImages[idx][0].getWidth() + 10;
            int imgH = itemImages[idx][0].getHeight();
            indentRows = (imgH - 1) / (itemFontHeight + 2) + 1;
          }
          if (itemWidgets[idx] != null) {
            indentW = itemWidgets[idx].getBoundsWidth() + 10;
            int widgetH = itemWidgets[idx].getBoundsHeight();
            indentRows = (widgetH - 1) / (itemFontHeight + 2) + 1;
          }
          itemRowCounts[idx] = indentRows;
        }
        if (listType == TYPE_VERTICAL_MENU)
          usedW += iconW;
        // Starting from the stored lines lets a later layout reuse them after the final pass has
        // dropped the source text.
        String[] lines = itemLines[idx];
        String text;
        if ((text = itemTexts[idx]) != null) {
          // Only the text view wraps; menu items keep one line, and the marquee scrolls it when it
          // is too wide. wrapText reads measureFont, so it is set right before the call.
          if (listType != TYPE_VERTICAL_MENU && listType != TYPE_HORIZONTAL_ICON_MENU) {
            int wrapW = innerWidth - 10 - usedW;
            measureFont = listType == TYPE_VERTICAL_MENU ? subFont : itemFont;
            lines = wrapText(text, wrapW, indentW, indentRows);
          }
          else
            lines = new String[] { text };
        }
        if (lines != null) {
          int textW = 0;
          for (int l = 0; l < lines.length; l++) {
            String line = lines[l];
            int lineW;
            if (listType == TYPE_VERTICAL_MENU)
              lineW = subFont.stringWidth(line);
            else
              lineW = itemFont.stringWidth(line);
            if (l < indentRows)
              lineW += indentW;
            textW = Math.max(textW, lineW);
          }
          // Text width is the widest line including the indent, capped at the room left beside
          // icon and values, plus a 10 px margin.
          int fitW = Math.min(textW, innerWidth - usedW - 10);
          textWidths[idx] = fitW + 10;
          usedW += textWidths[idx];
          int textH;
          // A menu row holds one sub font line. A text view item holds every line at font height
          // plus a 2 px gap.
          if (listType == TYPE_VERTICAL_MENU)
            textH = subFontHeight + 4;
          else
            textH = itemFontHeight * lines.length + 2 * lines.length;
          itemH = Math.max(itemH, textH);
          // The source string is dropped after the final pass; itemLines keeps the text for
          // painting and later layouts.
          if (!resetScroll)
            itemTexts[idx] = null;
          itemLines[idx] = lines;
        }
        else if (itemImages[idx] == null && itemWidgets[idx] == null)
          itemH = 0;
        // A text view item without text still takes the width of its image.
        if (listType == TYPE_TEXT_VIEW && lines == null)
          usedW += iconW;
        // After the final pass, slider and choice rows take the full inner width, so paintItem's
        // right-aligned value columns line up on every row.
        if (!resetScroll && (itemTypes[idx] == TYPE_CHOICE || itemTypes[idx] == TYPE_SLIDER))
          usedW = innerWidth;
        // Any vertical menu row with content gets the common row height; empty rows stay at 0.
        if (listType == TYPE_VERTICAL_MENU && itemH > 0)
          itemH = rowHeight;
        cellBounds[(idx << 2) + 2] = usedW;
        cellBounds[(idx << 2) + 3] = itemH;
      }
    }
    // Each item's x is set here. HCENTER centres each item in the inner width; otherwise x stays
    // 0.
    for (int idx = 0; idx < itemCount; idx++) {
      if ((alignFlags & Graphics.HCENTER) != 0)
        cellBounds[idx << 2] = innerWidth - cellBounds[(idx << 2) + 2] >> 1;
    }

    // Item layout loop - runs a second time when scroll arrows are needed
    boolean vert = false;
    // At most two passes. The first pass uses the full height. The second runs when content
    // overflows, or for auto-scroll styles on the final pass when paintH fits at least 3 rows, and
    // it reserves the arrow gaps.
    do {
    if (vert) {
      contentY = hasHeader ? (tileWidget.getBoundsHeight() + (titleInline ? s_padY : 0)) : s_padY;
      contentY += edgeGap;
      viewHeight = paintH;
      // Scroll arrow anchors
      arrowX = viewWidth >> 1;
      // The up arrow is centred in the top gap and the down arrow in the bottom gap, just below
      // the view.
      upArrowY = contentY - edgeGap + (edgeGap >> 1);
      downArrowY = contentY + viewHeight + (bottomGap >> 1);
    }
    else
      viewHeight = contentH;

      if (listType == TYPE_TEXT_VIEW) {
        // Text view: snap the view to whole lines
        contentY += 2;
        viewHeight -= 4;
        // The text view gives up 2 px at top and bottom. On the final pass the view is also cut to
        // whole lines and the spare height is split. For example, 98 px with 14 px rows leaves 98
        // unchanged; 100 px becomes 98, and contentY moves down by 1.
        if (!resetScroll) {
          int alignedHeight = itemFontHeight + 2;
          contentY += (viewHeight % alignedHeight) >> 1;
          viewHeight = viewHeight / alignedHeight * alignedHeight;
        }
      }

      // Lay out all of the cells in the table
      int itemOffset = 0;
      // Items stack with no gaps. In a text view the running offset is rounded up to a whole row
      // after each non-grid item, so text stays on the line grid; for example, 30 px becomes 42
      // with 14 px rows.
      for (int h = 0; h < itemCount; h++) {
        cellBounds[h << 2 | 1] = itemOffset;
        itemOffset += cellBounds[(h << 2) + 3];
        if (listType == TYPE_TEXT_VIEW && itemOffset != 0 && itemTypes[h] != TYPE_GRID) {
          int rows = (itemOffset - 1) / (itemFontHeight + 2) + 1;
          itemOffset = rows * (itemFontHeight + 2);
        }
      }

      // Content height is the bottom of the last item. With no items it keeps its earlier value.
      if (itemCount > 0)
        contentHeight = cellBounds[(itemCount - 1 << 2) + 1] + cellBounds[(itemCount - 1 << 2) + 3];

      // The pass after a reserving pass always ends the loop.
      if (vert)
        vert = false;
      else if (contentHeight > viewHeight)
        vert = true;
      else if (resetScroll || !autoScroll) {
        vert = false;
      }
      else if (listType == TYPE_VERTICAL_MENU && paintH / rowHeight >= 3)
        vert = true;
      else if (listType == TYPE_TEXT_VIEW && paintH / (itemFontHeight + 2) >= 3)
        vert = true;
      else
        vert = false;
    } while (vert);

    // The measuring pass leaves the selection and scroll untouched.
    if (resetScroll)
      return;

    if (listType == TYPE_VERTICAL_MENU) {
      // When the menu scrolls, the spare height below the last whole row is split above and below.
      visibleRows = viewHeight / rowHeight;
      if (viewHeight < contentHeight)
        contentY += (viewHeight - (visibleRows * rowHeight)) >> 1;
    }

    // Make sure that we have a selected item
    if (selectedIndex == -1)
      selectedIndex = 0;

    // An existing selection is kept if it is still selectable and has a selectable item after it.
    // Otherwise the pair of searches ends on some selectable slot, or on -1 when there is none.
    selectedIndex = nextSelectable(selectedIndex);
    if (selectedIndex != -1)
      selectedIndex = previousSelectable(selectedIndex);

    // Scrolling is recomputed from the top so that scrollToItem starts from a known position.
    scrollPos = 0;
    if (selectedIndex != -1)
      scrollToItem(selectedIndex);

    // No valid origin exists until the list is placed or painted.
    lastX = lastY = Integer.MAX_VALUE;
  }

  /**
   * The anchor is zeroed during layout, then the anchor and the pointer origin are both set, so
   * pointer hits map correctly before the first paint.
   */
  public final void placeAt(int x, int y, int width, int height) {
    anchorX = anchorY = lastX = lastY = 0;
    layout(width, height, false);
    anchorX = lastX = x;
    anchorY = lastY = y;
  }

  /**
   * Puts the arrows back to idle, clears scrolling and timers, and restarts the horizontal menu's
   * 400-unit slide-in with the caption box at its first frame.
   */
  public final void reset(boolean clearKeys) {
    releaseKeys(clearKeys);
    scrollDir = 0;
    titleMarqueeTime = 0;
    tickCounter = 0;
    // The arrows are static, so this also resets them for every other list that shares them.
    arrowUp.setSequence(0, -1, true);
    arrowDown.setSequence(0, -1, true);
    if (listType == TYPE_HORIZONTAL_ICON_MENU) {
      countdown = 400;
      spinner.setFrameIndex(0);
    }
  }

  /**
   * Advances all timers and animations by delta and returns the pending action once, clearing it;
   * otherwise it returns null.
   */
  public final int[] update(int delta) {
    // Slide-in countdown and wheel turn for the horizontal menu, then the caption. Once the
    // slide-in is over, a caption wider than the caption box's text window waits for the spinner
    // to finish playing, then cycles slideOffset from -2500 to 2500. A caption that fits leaves
    // both still. Without a text window the spinner simply plays.
    if (listType == TYPE_HORIZONTAL_ICON_MENU) {
      if ((countdown -= delta) < 0)
        countdown = 0;
      animLevel = Math.min(animLevel + delta, 300);
      if (selectedIndex != -1 && itemLines[selectedIndex] != null && countdown == 0) {
        Bounds clip = spinner.findPartById(0);
        if (clip != null) {
          int clipW = clip.width;
          if (subFont.stringWidth(itemLines[selectedIndex][0]) > clipW) {
            if (spinner.isFinished()) {
              if (!sliding) {
                sliding = true;
                slideOffset = -2500;
              }
              else if (slideOffset < 2500)
                slideOffset += delta;
              else
                slideOffset = -2500;
            }
            else
              spinner.advance(delta);
          }
        }
        else {
          spinner.advance(delta);
        }
      }
    }
    // The mask keeps the counter non-negative, since isHidden takes its remainder.
    tickCounter = (tickCounter + delta) & 0xFFFFFFF;
    // Continuous text scroll moves one text row per 300 time units. Pixels are taken whole and the
    // rest stays in scrollTick. For example, with 14 px rows, 50 units give 50 * 14 / 300 = 2 px,
    // and 2 * 300 / 14 = 42 units are used, leaving 8.
    if (scrollDir != 0 && contentHeight > viewHeight) {
      scrollTick += delta;
      int scroll = (scrollTick * (itemFontHeight + 2)) / 300;
      scrollTick -= (scroll * 300) / (itemFontHeight + 2);
      if (scrollDir == 2)
        scrollPos -= scroll;
      else if (scrollDir == 1)
        scrollPos += scroll;
      // A release that came before the first step stops scrolling after this one step.
      if (scrollStage == 2)
        scrollDir = 0;
      else {
        scrollStage = 1;
      }
      // The order matters: the upper limit is applied last, so when content fits, scrollPos can
      // fall below 0.
      scrollPos = Math.max(scrollPos, 0);
      scrollPos = Math.min(scrollPos, contentHeight - viewHeight);
    }
    // The title marquee runs on its own saved state through the shared scrollMarquee registers,
    // and it scrolls only when the first title line is wider than the text area.
    if (hasHeader) {
      if (titleWidget != null)
        titleWidget.advance(delta);

      String[] titleDraw = null;

      if (titleLines != null) {
        titleDraw = titleLines;
      }
      if (titleDraw != null) {
        marqueeTime = titleMarqueeTime;
        marqueePos = s_individualMarqueeScrollPos;
        marqueeDir = titleMarqueeDir;
        scrollMarquee(delta, titleFont.stringWidth(titleDraw[0]), titleTextWidth - 10);
        s_individualMarqueeScrollPos = marqueePos;
        titleMarqueeDir = marqueeDir;
        titleMarqueeTime = marqueeTime;
      }
    }
    for (int v = 0; v < itemCount; v++) {
      // Item widgets pause while the list is disabled; choice widgets always play.
      if (itemWidgets[v] != null && !disabled && itemWidgets[v] != null)
        itemWidgets[v].advance(delta);

      if (choiceWidgets != null && choiceWidgets[v] != null)
        choiceWidgets[v].advance(delta);

      // Only the selected item's first line scrolls. Its marquee timer is saved even when the
      // other fields are not.
      if (v == selectedIndex && itemLines[v] != null) {
        String[] itemDraw;

        marqueeTime = savedMarqueeTime;

        if ((itemDraw = itemLines[v]) != null) {
          marqueePos = savedMarqueePos;
          marqueeDir = savedMarqueeDir;
          scrollMarquee(delta, subFont.stringWidth(itemDraw[0]), textWidths[v] - 10);
          savedMarqueePos = marqueePos;
          savedMarqueeDir = marqueeDir;
        }
        savedMarqueeTime = marqueeTime;
      }
    }
    arrowUp.advance(delta);
    arrowDown.advance(delta);
    // A text view shows arrow sequence 2 while scrolling in that direction and 0 otherwise. Other
    // lists let the flash from a step finish, then return to 0.
    if (listType == TYPE_TEXT_VIEW) {
      int st;

      if ((st = scrollDir == 2 ? 2 : 0) != arrowUp.getIndex())
        arrowUp.setSequence(st, -1, true);

      if ((st = scrollDir == 1 ? 2 : 0) != arrowDown.getIndex())
        arrowDown.setSequence(st, -1, true);
    }
    else {
      if (arrowUp.isFinished())
        arrowUp.setSequence(0, -1, true);

      if (arrowDown.isFinished())
        arrowDown.setSequence(0, -1, true);
    }
    // An action is returned only once; handleKey ignores new keys until it has been returned.
    if (actionPending) {
      actionPending = false;
      return actionResult;
    }
    return null;
  }

  /**
   * Paints header, background, border, items and arrows with the list's top left at dx, dy, and
   * restores the caller's clip at the end. It stores the final origin for pointer mapping.
   */
  public final void paintAt(Graphics g, int dx, int dy) {
    // Content is drawn inside the 4 px border that layout subtracted.
    if (bordered) {
      dx += 4;
      dy += 4;
    }
    // The caller's clip is saved here and restored at the end; the arrows are drawn with it too.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int titleX = 0;
    int titleY = 0;
    int titleWidth = 0;
    int titleH = 0;
    int contentDX = dx;
    int contentDY = dy;
    int contentW = viewWidth;
    int contentH = listHeight;
    if (hasHeader) {

      // An inline header is drawn at the screen's top left across the full width, whatever the
      // list position.
      if (titleInline) {
        titleX = 0;
        titleY = 0;
        titleWidth = screenWidth;
      }
      else {
        titleX = dx;
        titleY = dy;
        titleWidth = viewWidth;
      }
      titleH = titleHeight;
    }

    if (hasHeader) {
      // The header slides down into place as countdown falls from 400 to 0; at 400 it is a full
      // header height above its final place.
      if (listType == TYPE_HORIZONTAL_ICON_MENU)
        titleY -= (titleHeight * countdown) / 400;
      if (titleGradient) {
        // The header fill ends up clipped to the whole screen area above the soft keys.
        // STYLE_FRAME tiles tileWidget across the width; the other gradient styles use a two-color
        // gradient.
        g.setClip(titleX, titleY, titleWidth, titleH);
        g.setClip(0, 0, AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop());
        if (styleId == STYLE_FRAME) {
          for (int tileX = 0; tileX < AppCanvas.getScreenWidth(); tileX += tileWidget.getBoundsWidth())
            tileWidget.draw(g, tileX, titleY);
        }
        else {
          fillGradient(g, 0, titleY, AppCanvas.getScreenWidth(), titleH, titleStart, titleEnd, 2);
        }
        // Background and items start below a drawn header band.
        contentDY += titleH;
        contentH -= titleH;
      }
    }

    // Fill background gradient
    if (filled) {
      // The background gradient covers only the content area.
      g.setClip(contentDX, contentDY, contentW, contentH);
      fillGradient(g, contentDX, contentDY, contentW, contentH, fillTop, fillBottom, 2);
    }
    // The border is drawn around the content and, for a non-inline header, around the header too.
    // Its rectangle is widened back by the 4 px on each side: three lines in color 0xFF with a
    // line in fillTop between the two inner ones.
    if (bordered) {
      if (!titleInline && titleGradient) {
        contentDY -= titleH;
        contentH += titleH;
      }

      contentDX -= 4;
      contentDY -= 4;
      contentW += 8;
      contentH += 8;

      int borderX = contentDX;
      int borderY = contentDY;
      int borderW = contentW;
      int borderH = contentH;
      int origClipX = g.getClipX();
      int origClipY = g.getClipY();
      int origClipW = g.getClipWidth();
      int origClipH = g.getClipHeight();
      g.setClip(borderX, borderY, borderW, borderH);

      g.setColor(0xff);
      g.drawRect(borderX, borderY, borderW - 1, borderH - 1);
      g.drawRect(borderX + 1, borderY + 1, borderW - 3, borderH - 3);
      g.drawRect(borderX + 3, borderY + 3, borderW - 7, borderH - 7);

      g.setColor(fillTop);
      g.drawRect(borderX + 2, borderY + 2, borderW - 5, borderH - 5);

      g.setClip(origClipX, origClipY, origClipW, origClipH);
    }

    // Paint the title string and icon
    int listY = dy;
    // Header icon and text are clipped to the header. For STYLE_ICON_BAR and STYLE_FRAME the text
    // is drawn 2 px higher.
    if (hasHeader) {
      int titleLeft = titleX + titleOffset;
      g.setClip(titleLeft, titleY, titleWidth, titleHeight);
      paintItemImage(g, TYPE_TITLE, titleLeft, titleY, titleIconWidth, titleH);
      if (styleId != STYLE_ICON_BAR && styleId != STYLE_FRAME)
        paintItemText(g, TYPE_TITLE, titleLeft + titleIconWidth, titleY, titleTextWidth, titleH);
      else
        paintItemText(g, TYPE_TITLE, titleLeft + titleIconWidth, titleY - 2, titleTextWidth, titleH);

      listY += titleHeight;
    }

    // Paint the list items
    g.setClip(dx, listY, viewWidth, listHeight - titleHeight);
    // With VCENTER, content shorter than the view is centred vertically.
    if ((alignFlags & Graphics.VCENTER) != 0 && contentHeight < viewHeight)
      dy += (viewHeight - contentHeight) >> 1;
    if (listType == TYPE_HORIZONTAL_ICON_MENU) {
      // The sprite is drawn at the bottom centre and pushed down by up to one and a half times its
      // height while the slide-in runs. The caption origin is the sprite's part 0 plus the same
      // offset.
      if (selectedIndex != -1 && sprite != null) {
        int screenW = AppCanvas.getScreenWidth();
        int screenH = AppCanvas.getSoftKeyTop();
        int sealH = sprite.getBoundsHeight() * 3 / 2;
        int downOffset = (sealH * countdown) / 400;
        sprite.draw(g, screenW / 2, screenH + downOffset);
        int textOriginY = screenH + sprite.findPartById(0).y + downOffset;
        if (itemLines[selectedIndex] != null) {
          spinner.draw(g, screenW / 2, textOriginY);
          Bounds cl = spinner.findPartById(0);
          if (cl != null) {
            int clW = cl.width;
            int slideBase = cl.x;
            int clipYOff = cl.y;
            int textW = subFont.stringWidth(itemLines[selectedIndex][0]);
            // Caption slide phases: below -2000 it rests at the start; from -2000 to 0 it moves
            // left to its full overflow; from 0 to 500 it rests at the end; from 500 to 2500 it
            // moves back. For example, a 40 px overflow at offset -1000 gives a shift of -20.
            if (sliding) {
              int scrollDist = textW - clW;
              int scroll;
              if (slideOffset < -2000)
                scroll = 0;
              else if (slideOffset < 0)
                scroll = (-(slideOffset + 2000) * scrollDist) / 2000;
              else if (slideOffset < 500)
                scroll = -scrollDist;
              else
                scroll = ((slideOffset - 500 - 2000) * scrollDist) / 2000;

              // The clip is limited to the text window while the sliding caption is drawn, then
              // widened back to the screen area.
              g.setClip(screenW / 2 + slideBase, 0, clW, screenH);
              subFont.drawText(g, itemLines[selectedIndex][0], screenW / 2 + slideBase + scroll, textOriginY + clipYOff, Graphics.LEFT | Graphics.TOP);
              g.setClip(0, 0, screenW, screenH);
            }
            else if (textW <= clW) {
              // A caption that fits is centred in the text window and never slides.
              subFont.drawText(g, itemLines[selectedIndex][0], (screenW / 2 + slideBase) + (clW >> 1), textOriginY + clipYOff, Graphics.HCENTER | Graphics.TOP);
            }
          }
        }
        // animLevel 0 to 300 maps to -15 to 0. After a step to the next item (scrollUp) the arc
        // starts at 60 and settles at 45; after a step back it starts at 30. The selected widget
        // is drawn three slots after the first, at 90 once the turn ends.
        int angle = (CAROUSEL_ITEM_ANGLE_SPAN * animLevel) / 300 - CAROUSEL_ITEM_ANGLE_SPAN;
        if (scrollUp) {
          angle = CAROUSEL_TOP_ANGLE - angle;
        } else {
          angle += CAROUSEL_TOP_ANGLE;
        }
        // Step back three widgets so the wheel starts above the selection
        int index = selectedIndex;
        // Step back three widgets. Positions before index 0 also count, so near the start of the
        // list the selection still lands in the fourth slot of the arc.
        int found = 0;
        while (found < 3) {
          if (--index >= 0) {
            if (itemWidgets[index] != null)
              found++;
          }
          else
            found++;
        }
        // Walk forward until the angle passes 135. An index outside the list still uses up one
        // slot of angle, but an empty slot inside the list does not.
        while (angle <= CAROUSEL_BOTTOM_ANGLE) {
          if (itemWidgets != null) {
            if (index >= 0 && index < itemWidgets.length) {
              if (itemWidgets[index] != null) {
                int state;
                // The widget sequence matches paintItemImage: 0 normal, 1 selected and 2 when the
                // state is not 0. While disabled, no widget shows the selected sequence.
                if (itemStates[index] == 0) {
                  state = disabled ? 0 : (selectedIndex == index ? 1 : 0);
                } else
                  state = 2;
                if (state != itemWidgets[index].getIndex())
                  itemWidgets[index].setSequence(state, -1, true);
                // Widgets lie on a circle whose radius is 15/4 of the sprite height, centred that
                // far from the caption origin; the shift by 12 removes the fixed-point scale of
                // the sin and cos values.
                int radius = sprite.getBoundsHeight() * 15 / 4;
                int wx = (ImageCache.cos(angle) * radius) >> 12;
                int wy = ((ImageCache.sin(angle) * radius) >> 12) - radius;
                if (!isHidden(index))
                  itemWidgets[index].draw(g, screenW / 2 - wx, textOriginY - wy);
                // Hidden widgets still take their slot of angle, so the arc keeps its spacing
                // while they blink.
                angle += CAROUSEL_ITEM_ANGLE_SPAN;
              }
            }
            else
              angle += CAROUSEL_ITEM_ANGLE_SPAN;
            index++;
          }
        }
        overlay.drawModeBar(g, 0, downOffset);
      }
    } else if (listType == TYPE_VERTICAL_MENU) {
      // Only rows that fit wholly inside the view are painted, so no menu row is ever cut in half.
      for (int k = 0; k < itemCount; k++) {
        int startX = dx + contentX + cellBounds[k << 2];
        int startY = cellBounds[(k << 2) + 1] - scrollPos;
        int imgWidth = cellBounds[(k << 2) + 2];
        int imgHeight = cellBounds[(k << 2) + 3];
        if (startY < 0 || startY + imgHeight > viewHeight)
          continue;
        int textY = startY + (dy + contentY);
        g.setClip(dx + contentX, dy + contentY, innerWidth, viewHeight);
        paintItem(g, k, startX, textY, imgWidth, imgHeight, dx);
      }
    } else if (listType == TYPE_TEXT_VIEW) {
      // Text view items that are partly visible are painted and clipped to the view; paintItemText
      // skips the lines outside the clip.
      for (int k = 0; k < itemCount; k++) {
        int x = contentX + cellBounds[k << 2];
        int y = contentY + cellBounds[(k << 2) + 1] - scrollPos;
        int imgWidth = cellBounds[(k << 2) + 2];
        int h = cellBounds[(k << 2) + 3];
        if (y + h < contentY || y >= contentY + viewHeight)
          continue;
        g.setClip(dx + contentX, dy + contentY, innerWidth, viewHeight);
        paintItem(g, k, dx + x, dy + y, imgWidth, h, dx);
      }
    }
    // An arrow shows when there is more content in its direction, or while it plays its flash
    // after a step. Arrows sit in the gaps outside the view, so they use the caller's clip.
    if (listType != TYPE_HORIZONTAL_ICON_MENU) {
      boolean showPrev = scrollPos > 0;
      boolean showNext = scrollPos + viewHeight < contentHeight;

      showPrev |= arrowUp.getIndex() == 1;
      showNext |= arrowDown.getIndex() == 1;
      if (showPrev) {
        int x = dx + arrowX;
        int y = dy + upArrowY;
        x -= arrowUp.getBoundsWidth() >> 1;
        y -= arrowUp.getBoundsHeight() >> 1;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        arrowUp.draw(g, x + arrowUp.getOffsetX(), y + arrowUp.getOffsetY());
      }
      if (showNext) {
        int x = dx + arrowX;
        int y = dy + downArrowY;
        x -= arrowDown.getBoundsWidth() >> 1;
        y -= arrowDown.getBoundsHeight() >> 1;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        arrowDown.draw(g, x + arrowDown.getOffsetX(), y + arrowDown.getOffsetY());
      }
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    // Pointer coordinates are made relative to this origin, which includes the border and VCENTER
    // shifts.
    lastX = dx;
    lastY = dy;
  }

  /**
   * Paints at the position stored by placeAt.
   */
  public final void paint(Graphics g) {
    paintAt(g, anchorX, anchorY);
  }

  // event 0 = press, 1 = release, 3 = soft key; result 0 passes a key code on, 1 an item action
  public final void handleKey(int keyCode, int event) {
    // Keys are ignored until update has returned the earlier action, so one key event never
    // overwrites an unread action.
    int actionType = -1;
    if (!actionPending) {
      switch (event) {
        case 0: {
          int action = AppCanvas.mapKeyCode(keyCode);
          // On a vertical menu, mapped left and right keys change the selected slider or choice
          // value. A slider clamps to 0 through count - 1, while a choice wraps; for example, 3
          // values at 0 stepping left give (-1 + 3) % 3 = 2. An action is recorded only when the
          // value really changed.
          if (listType == TYPE_VERTICAL_MENU
                  && selectedIndex != -1
                  && (itemTypes[selectedIndex] == TYPE_SLIDER || itemTypes[selectedIndex] == TYPE_CHOICE)
                  && itemStates[selectedIndex] != 1) {
            int oldValue = itemValues[selectedIndex];
            if (action == Canvas.KEY_NUM4)
              itemValues[selectedIndex]--;
            else if (action == Canvas.KEY_NUM6)
              itemValues[selectedIndex]++;
            if (itemTypes[selectedIndex] == TYPE_SLIDER)
              itemValues[selectedIndex] = Math
                      .max(
                              Math
                                      .min(
                                              itemValues[selectedIndex],
                                              itemValueCounts[selectedIndex] - 1),
                              0);
            else
              itemValues[selectedIndex] = (itemValues[selectedIndex] + itemValueCounts[selectedIndex])
                      % itemValueCounts[selectedIndex];
            if (itemValues[selectedIndex] != oldValue)
              actionType = 1;

          }

          // Select in a text view passes on the code of soft key 0. In a menu it acts on a usable
          // selected item, and sliders and choices also advance their value with wrap; for
          // example, a slider at 5 of 0 through 5 goes to 0.
          if (action == Canvas.KEY_NUM5) {

            if (listType != TYPE_VERTICAL_MENU && listType != TYPE_HORIZONTAL_ICON_MENU) {
              actionType = 0;
              keyCode = pressKeys[0];
            }
            else if (selectedIndex != -1 && itemStates[selectedIndex] != 1) {
              if (itemTypes[selectedIndex] == TYPE_TEXT)
                actionType = 1;
              else if (itemTypes[selectedIndex] == TYPE_CHOICE
                      || itemTypes[selectedIndex] == TYPE_SLIDER) {
                itemValues[selectedIndex] = (itemValues[selectedIndex] + 1)
                        % itemValueCounts[selectedIndex];
                actionType = 1;
              }
            }
          }
          else if (action == Canvas.KEY_NUM2 && listType != TYPE_HORIZONTAL_ICON_MENU || listType == TYPE_HORIZONTAL_ICON_MENU && action == Canvas.KEY_NUM4) {

            // On the wheel, left steps back. The turn restarts from 0, and the caption restarts
            // its spinner and slide.
            if (listType == TYPE_HORIZONTAL_ICON_MENU) {
              scrollUp = false;
              animLevel = 0;
              spinner.setFrameIndex(0);
              sliding = false;
            }

            // previousSelectable wraps, so stepping back from the first selectable item goes to
            // the last.
            if (listType == TYPE_VERTICAL_MENU
                    || listType == TYPE_HORIZONTAL_ICON_MENU) {
              int inc = previousSelectable(selectedIndex);
              if (inc != -1) {
                scrollToItem(inc);

                boolean showUp = scrollPos > 0;
                if (showUp)
                  arrowUp.setSequence(1, 1, true);

                // Soft keys are registered again for the new selection, since state 1 items leave
                // out the select key.
                releaseKeys(true);
              }

            }
            else if (listType == TYPE_TEXT_VIEW) {
              // A text view scrolls continuously until release; see scrollStage.
              scrollDir = 2;
              scrollStage = 0;
            }
          }
          else if (action == Canvas.KEY_NUM8 && listType != TYPE_HORIZONTAL_ICON_MENU || listType == TYPE_HORIZONTAL_ICON_MENU && action == Canvas.KEY_NUM6) {

            if (listType == TYPE_HORIZONTAL_ICON_MENU) {
              scrollUp = true;
              animLevel = 0;
              spinner.setFrameIndex(0);
              sliding = false;
            }

            // On the wheel, right steps forward, the mirror of the branch above.
            if (listType == TYPE_VERTICAL_MENU
                    || listType == TYPE_HORIZONTAL_ICON_MENU) {
              int inc = nextSelectable(selectedIndex);
              if (inc != -1) {
                scrollToItem(inc);

                boolean showDown = scrollPos + viewHeight < contentHeight;
                if (showDown)
                  arrowDown.setSequence(1, 1, true);

                releaseKeys(true);
              }

            }
            else if (listType == TYPE_TEXT_VIEW) {
              scrollDir = 1;
              scrollStage = 0;
            }
          }
          break;
        }
        // On release, scrolling stops if it has already moved; otherwise update takes one step
        // first.
        case 1:
          if (scrollStage == 1)
            scrollDir = 0;
          else {
            scrollStage = 2;
          }
        break;
        // A text view passes every soft key on. Menus pass on soft key 1 and act on the selected
        // item for soft key 0; if both codes match, the item action wins because it is checked
        // second.
        case 3:
          if (listType != TYPE_VERTICAL_MENU
                  && listType != TYPE_HORIZONTAL_ICON_MENU) {
            actionType = 0;
            break;
          }
          if (keyCode == pressKeys[1])
            actionType = 0;

          // As with select, a slider or choice value advances with wrap before the action is
          // reported.
          if (selectedIndex != -1
                  && itemStates[selectedIndex] != 1
                  && keyCode == pressKeys[0]) {
            if (itemTypes[selectedIndex] == TYPE_SLIDER
                    || itemTypes[selectedIndex] == TYPE_CHOICE)
              itemValues[selectedIndex] = (itemValues[selectedIndex] + 1)
                      % itemValueCounts[selectedIndex];
            actionType = 1;
          }
        break;
        default:
        break;
      }
    }
    // For an item action the result carries the selected item's action id; otherwise it carries
    // the key code.
    if (actionType != -1) {
      actionPending = true;
      actionResult[0] = actionType;
      if (actionType == 1)
        actionResult[1] = itemActions[selectedIndex];
      else {
        actionResult[1] = keyCode;
      }
    }
  }

  /**
   * type 0 is a press and type 1 a release. Coordinates are taken relative to the last paint
   * origin, and the arrow and content positions are in the same frame.
   */
  public final void handlePointer(int x, int y, int type) {
    x -= lastX;
    y -= lastY;
    if (type == 0) {
      if (contentHeight > viewHeight) {
        // The arrow hit box is the arrow's full width, reaching from a quarter of its height above
        // the anchor to half its height below. Arrows respond only when content overflows.
        if (x >= arrowX - (arrowUp.getBoundsWidth() >> 1) && x < arrowX + (arrowUp.getBoundsWidth() >> 1) && y >= upArrowY - (arrowUp.getBoundsHeight() >> 2) && y < upArrowY + (arrowUp.getBoundsHeight() >> 1)) {

          // In a menu an arrow tap steps the selection one item. In other lists it starts a
          // continuous scroll that the release stops.
          if (listType == TYPE_VERTICAL_MENU) {
            int inc = previousSelectable(selectedIndex);
            if (inc != -1) {
              scrollToItem(inc);

              boolean showUp = scrollPos > 0;
              if (showUp)
                arrowUp.setSequence(1, 1, true);
              releaseKeys(true);
            }

          }
          else {
            scrollDir = 2;
          }
        }
        if (x >= arrowX - (arrowDown.getBoundsWidth() >> 1) && x < arrowX + (arrowDown.getBoundsWidth() >> 1) && y >= downArrowY - (arrowDown.getBoundsHeight() >> 2) && y < downArrowY + (arrowDown.getBoundsHeight() >> 1)) {

          if (listType == TYPE_VERTICAL_MENU) {
            int inc = nextSelectable(selectedIndex);
            if (inc != -1) {
              scrollToItem(inc);
              boolean showDown = scrollPos + viewHeight < contentHeight;
              if (showDown)
                arrowDown.setSequence(1, 1, true);
              releaseKeys(true);
            }

          }
          else {
            scrollDir = 1;
          }

        }

      }

      // A tap inside the menu view finds the row under it by content y. Tapping the selected row
      // acts on it as select does; tapping another row selects it.
      if (listType == TYPE_VERTICAL_MENU) {
        int dx = x - contentX;
        int dy = y - contentY;
        if (dx >= 0 && dx < innerWidth && dy >= 0 && dy < viewHeight) {
          dy += scrollPos;
          for (int i = 0; i < itemCount; i++) {
            int iy = cellBounds[(i << 2) + 1];
            int ih = cellBounds[(i << 2) + 3];
            if (dy < iy || dy >= iy + ih)
              continue;
            // The action is recorded directly, without the pending check in handleKey, and it is
            // not blocked by item state 1.
            if (selectedIndex == i) {
              boolean acted = false;
              if (itemTypes[i] == TYPE_TEXT)
                acted = true;
              else if (itemTypes[i] == TYPE_CHOICE
                      || itemTypes[i] == TYPE_SLIDER) {
                itemValues[i] = (itemValues[i] + 1) % itemValueCounts[i];
                acted = true;
              }
              if (acted) {
                actionPending = true;
                actionResult[0] = 1;
                actionResult[1] = itemActions[i];
              }
            }
            else {
              scrollToItem(i);
              releaseKeys(true);
            }
          }
        }

      }

    }
    else if (type == 1) {
      // Release stops continuous scrolling without the one-step rule used by keys.
      scrollDir = 0;
    }
  }

  /**
   * Selects the first selectable item at or after idx, wrapping, and clears the marquee. Only a
   * vertical menu that overflows is scrolled; every other case resets scrollPos to 0.
   */
  public final void scrollToItem(int idx) {
    selectedIndex = nextSelectable(idx - 1);
    if (selectedIndex == -1) {
      return;
    }
    savedMarqueeTime = savedMarqueePos = savedMarqueeDir = 0;
    if (contentHeight <= viewHeight || listType == TYPE_HORIZONTAL_ICON_MENU || listType == TYPE_TEXT_VIEW) {
      scrollPos = savedMarqueeDir = savedMarqueePos = 0;
      return;
    }

    // Positions are in whole rows. The row used is idx's own row, not that of the slot finally
    // selected.
    int top = scrollPos / rowHeight;
    int maxRow = contentHeight / rowHeight;
    int row = cellBounds[(idx << 2) + 1] / rowHeight;

    // The item is centred in the view; an even visibleRows gives one row of slack in which the
    // current top is kept. For example, 5 visible rows and item row 4: max(0, 2) = 2, min(2, 2) =
    // 2. Item row 1 gives min(0, -1) = -1, raised to 0.
    row = Math.max(Math.min(Math.max(top, row - (visibleRows >> 1)),
            row - (visibleRows - 1 >> 1)), 0);
    // The bottom limit keeps the last full page in view. For example, 10 rows, 5 visible and item
    // row 9 give 7, cut to 5.
    row = Math.min(row, maxRow - visibleRows);
    scrollPos = row * rowHeight;
    savedMarqueeDir = savedMarqueePos = 0;
  }

  /**
   * Fills a rectangle with a vertical gradient, or with one color when both ends match.
   */
  public static void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int step) {
    if (fromColor != toColor) {
      int fromR = (fromColor >> 16) & 0xFF;
      int fromG = (fromColor >> 8) & 0xFF;
      int fromB = fromColor & 0xFF;
      int deltaR = ((toColor >> 16) & 0xFF) - fromR;
      int deltaG = ((toColor >> 8) & 0xFF) - fromG;
      int deltaB = (toColor & 0xFF) - fromB;
      // Bands of step pixels are filled from top to bottom, and the last band is shortened to fit.
      for (int offset = 0; offset < height; offset += step) {
        if (offset + step > height)
          step = height - offset;
        // Each channel moves linearly from the start color at the top row toward the end color at
        // the bottom row. For example, red from 0 to 255 over 11 rows gives 10 * 255 / 10 = 255 at
        // offset 10.
        g.setColor(fromR + offset * deltaR / (height - 1), fromG + offset * deltaG / (height - 1), fromB + offset * deltaB / (height - 1));
        g.fillRect(x, y + offset, width, step);
      }
    }
    else {
      g.setColor(fromColor);
      g.fillRect(x, y, width, height);
    }
  }

  /**
   * Moves marqueePos one pixel per 40 time units between -25 and the overflow plus 25, reversing
   * at each end. Painting shifts text by no more than the overflow and ignores negative positions,
   * so each end rests for 25 steps.
   */
  private void scrollMarquee(int delta, int strWidth, int width) {
    int extra = strWidth - width;
    // Text that fits stays at position 0, so nothing scrolls.
    if (extra <= 0) {
      marqueePos = 0;
      return;
    }
    int overshoot = 25;
    // Elapsed time is used in 40-unit steps, and a shortfall carries into the next call. For
    // example, an overflow of 20 gives a range of -25 to 45, and positions 20 to 45 hold the text
    // at its end.
    for (extra += overshoot, marqueeTime -= delta; marqueeTime < 0; marqueeTime += 40) {
      if (marqueeDir == 1)
        marqueePos++;
      else
        marqueePos--;

      if (marqueePos > extra) {
        marqueePos = extra;
        marqueeDir = 0;
      }
      else if (marqueePos < -overshoot) {
        marqueePos = -overshoot;
        marqueeDir = 1;
      }
    }
  }

  /**
   * Paints one item at x, y with size w, h; bdrX is the list's left edge and is used for the
   * highlight. Grids are drawn cell by cell; other items draw image, text and then their value
   * column.
   */
  private void paintItem(Graphics g, int i, int x, int y, int w, int h, int bdrX) {
    int th = textWidths[i];
    int iw = itemWidths[i];

    // A text view item with text draws its image inside the indented lines, so the text starts at
    // x. A selected menu row is highlighted across the whole inner width.
    if (listType == TYPE_TEXT_VIEW && th > 0)
      iw = 0;
    else if (listType == TYPE_VERTICAL_MENU && i == selectedIndex) {
      g.setColor(highlightColor);
      g.fillRect(bdrX + contentX, y, innerWidth, h);
    }

    // A blinking item keeps its highlight while its content is hidden.
    if (isHidden(i))
      return;

    // Grid cells take column widths and row heights from layout. Each row starts 5 px in, and
    // content is aligned within a cell 2 px shorter than its row.
    if (itemTypes[i] == TYPE_GRID) {
      int totalW = x;
      int totalH = y;
      int[] weights = gridColWidths[i];
      int[] heights = gridRowHeights[i];
      int[] aligns = gridAligns[i];
      int cols = weights.length;
      int rows = heights.length;
      int row = totalH;
      int idx = 0;
      // Cell align flags: 1 centre and 4 right horizontally, 2 centre and 8 bottom vertically
      for (int r = 0; r < rows; r++) {
        int ch = heights[r] - 2, col = totalW + 5;
        for (int c = 0; c < cols; c++) {
          int cw = weights[c];
          int ca = aligns[c];
          int ix = col;
          int iy = row;

          if (gridWidgets[i] != null && gridWidgets[i][idx] != null) {
            SpriteAnimation w2 = gridWidgets[i][idx];
            // The right and bottom offsets are the full spare space, and the centre offsets half
            // of it.
            if ((ca & 1) != 0)
              ix += cw - w2.getBoundsWidth() >> 1;
            else if ((ca & 4) != 0)
              ix += cw - w2.getBoundsWidth();

            if ((ca & 2) != 0)
              iy += ch - w2.getBoundsHeight() >> 1;
            else if ((ca & 8) != 0)
              iy += ch - w2.getBoundsHeight();

            w2.draw(g, ix + w2.getOffsetX(), iy + w2.getOffsetY());
          }
          else if (gridImages[i] != null && gridImages[i][idx] != null) {
            Image img = gridImages[i][idx];
            if ((ca & 1) != 0)
              ix += cw - img.getWidth() >> 1;
            else if ((ca & 4) != 0)
              ix += cw - img.getWidth();

            if ((ca & 2) != 0)
              iy += ch - img.getHeight() >> 1;
            else if ((ca & 8) != 0)
              iy += ch - img.getHeight();

            g.drawImage(img, ix, iy, Graphics.LEFT | Graphics.TOP);
          }
          else if (gridWrapped[i] != null && gridWrapped[i][idx] != null) {
            String[] txts = gridWrapped[i][idx];

            // Wrapped text is aligned as one block vertically, then line by line horizontally.
            int th2 = txts.length * itemFontHeight;
            if ((ca & 2) != 0)
              iy += ch - th2 >> 1;
            else if ((ca & 8) != 0)
              iy += ch - th2;

            for (String cellText : txts) {
              int tx = ix;
              if ((ca & 5) != 0) {
                int tw = itemFont.stringWidth(cellText);
                if ((ca & 1) != 0)
                  tx += cw - tw >> 1;
                else if ((ca & 4) != 0)
                  tx += cw - tw;
              }
              itemFont.drawText(g, cellText, tx, iy, Graphics.LEFT | Graphics.TOP);
              iy += itemFontHeight;
            }
          }
          // Cells step by the measured column widths, not by the layout weights.
          col += weights[c];
          idx++;
        }
        row += heights[r];
      }
      return;
    }

    paintItemImage(g, i, x, y, itemWidths[i], h);
    paintItemText(g, i, x + iw, y, th, h);

    // The value column is aligned to the right edge of the row, with the label after it. The
    // current value picks the image, the widget sequence and the label.
    if (itemTypes[i] == TYPE_CHOICE) {
      int totalW = w;
      int itemY = y;
      int itemX = x;
      int idx = i;
      int lw = labelWidths[idx];
      int vw = valueWidths[idx];
      // For example, a 176 px row with a 40 px value column and a 30 px label column puts the
      // value column at x + 106.
      int vx = itemX + totalW - lw - vw;
      int scol = itemValues[idx];

      Image img;
      if (choiceImages[idx] != null && (img = choiceImages[idx][scol]) != null)
        g.drawImage(img, vx + (vw >> 1), itemY + (h >> 1), Graphics.VCENTER | Graphics.HCENTER);

      if (choiceWidgets[idx] != null) {
        SpriteAnimation wd = choiceWidgets[idx];
        // The widget sequence number equals the value, so a choice widget needs one sequence for
        // each value.
        if (scol != wd.getIndex())
          wd.setSequence(scol, -1, true);
        wd.draw(g, vx + wd.getOffsetX() + (vw - wd.getBoundsWidth() >> 1), itemY + wd.getOffsetY() + (h - wd.getBoundsHeight() >> 1));
      }

      String s;
      if (choiceLabels[idx] != null && (s = choiceLabels[idx][scol]) != null) {
        // The label starts 5 px right of the value column and is vertically centred.
        int lx = vx + vw + 5;
        int ly = itemY + (h - subFontHeight >> 1);
        subFont.drawText(g, s, lx, ly, Graphics.LEFT | Graphics.TOP);
      }

    }
    else if (itemTypes[i] == TYPE_SLIDER) {
      // Bars stand on a common base half a sub font height below the row centre and grow with
      // their number. Bars up to the value are red; the rest are black.
      int totalW = w;
      int itemY = y;
      int itemX = x;
      int idx = i;
      int vx = itemX + totalW - labelWidths[idx] - valueWidths[idx];
      int range = itemValueCounts[idx] - 1;
      int val = itemValues[idx];

      for (int v = 1; v <= range; v++) {
        int cx = vx + (v - 1) * 10 + 5;
        int cy = itemY + (h + subFontHeight >> 1);
        // For example, with 4 bars and a 12 px font the heights are 3, 6, 9 and 12.
        int sh = subFontHeight * v / range;

        if (val >= v)
          g.setColor(0xFF0000);
        else
          g.setColor(0);

        g.fillRect(cx, cy - sh, 9, sh);
      }
    }
  }

  /**
   * Draws the image and then the widget of an item or, when i is TYPE_TITLE, of the header,
   * centred across the w pixels. A text view places them against the lines beside them, and
   * everything else centres them vertically in h.
   */
  private void paintItemImage(Graphics g, int i, int x, int dy, int w, int h) {
    boolean isTitle = i == TYPE_TITLE;
    int st = 0;

    // The state index is 0 normal, 1 selected and 2 for a state not 0. A slider or choice at value
    // 0 uses 3 instead. Titles and text views always use 0.
    if (!isTitle && listType != TYPE_TEXT_VIEW) {
      if (itemStates[i] == 0)
        st = selectedIndex == i ? 1 : 0;
      else
        st = 2;
      if (itemTypes[i] == TYPE_CHOICE || itemTypes[i] == TYPE_SLIDER)
        if (itemValues[i] == 0)
          st = 3;
    }
    Image img = null;
    if (isTitle) {
      img = titleIcon;
    }
    else if (itemImages[i] != null)
      img = itemImages[i][st];
    if (img != null) {
      int imgX = x + ((w - img.getWidth()) >> 1);
      int imgY = dy;
      // In a text view whose text runs past the indented rows, the image is centred on the height
      // of those rows; otherwise it sits at the top of the item.
      if (!isTitle && listType != TYPE_VERTICAL_MENU) {
        if (itemLines[i] != null && itemLines[i].length > itemRowCounts[i]) {
          // For example, 3 rows of 14 px give 40 px (the last gap left out), and a 30 px image is
          // moved down 5.
          int sh = itemRowCounts[i] * (itemFontHeight + 2) - 2;
          if (img.getHeight() > sh)
            sh += 2;
          imgY += sh - img.getHeight() >> 1;
        }
      }
      else {
        imgY += h - img.getHeight() >> 1;
      }
      g.drawImage(img, imgX, imgY, Graphics.LEFT | Graphics.TOP);
    }
    SpriteAnimation wi;
    if (isTitle)
      wi = titleWidget;
    else {
      wi = itemWidgets[i];
    }
    // The widget follows the same state and placement as the image, and its sequence changes only
    // when it differs, so its animation is not restarted every frame.
    if (wi != null) {
      if (st != wi.getIndex())
        wi.setSequence(st, -1, true);
      int imgX = x + ((w - wi.getBoundsWidth()) >> 1);
      int imgY = dy;
      if (!isTitle && listType != TYPE_VERTICAL_MENU) {
        if (itemLines[i] != null && itemLines[i].length > itemRowCounts[i]) {
          int sh = itemRowCounts[i] * (itemFontHeight + 2) - 2;
          if (wi.getBoundsHeight() > sh)
            sh += 2;
          imgY += sh - wi.getBoundsHeight() >> 1;
        }
      }
      else {
        imgY += h - wi.getBoundsHeight() >> 1;
      }
      wi.draw(g, imgX + wi.getOffsetX(), imgY + wi.getOffsetY());
    }
  }

  /**
   * Draws the item's or the header's text 5 px in from x. A text view draws every visible wrapped
   * line; otherwise one line is vertically centred and scrolled by the marquee when it is too
   * wide.
   */
  private void paintItemText(Graphics g, int i, int x, int dy, int w, int h) {
    boolean isTitle = i == TYPE_TITLE;
    String[] lines;
    if (isTitle)
      lines = titleLines;
    else
      lines = itemLines[i];
    if (lines != null) {
      x += 5;
      int lineHeight = itemFontHeight;
      BitmapFont font = itemFont;
      if (isTitle) {
        lineHeight = titleFontHeight;
        font = titleFont;
      }
      else if (listType == TYPE_VERTICAL_MENU) {
        lineHeight = subFontHeight;
        font = subFont;
      }
      if (!isTitle && listType == TYPE_TEXT_VIEW) {
        int vsp = 2;
        int ta = lineHeight + vsp;
        int ty = dy;
        int clipY = g.getClipY();
        int clipH = g.getClipHeight();

        // Only draw the lines inside the clip
        int startLine = 0;
        if (ty < clipY) {
          startLine = (clipY - ty) / ta;
        }

        int endLine = clipY + clipH;
        endLine -= ty + startLine * ta;
        endLine = endLine == 0 ? 0 : (endLine - 1) / ta + 1;
        endLine += startLine;
        endLine = Math.min(endLine, itemLines[i].length);

        int gridItemWidth = 0;
        int totalRowCount = 0;
        if (listType == TYPE_TEXT_VIEW) {
          gridItemWidth = itemWidths[i];
          totalRowCount = itemRowCounts[i];
        }

        for (int line = startLine; line < endLine; line++) {
          String txt = itemLines[i][line];
          int tx = x;
          int ty1 = ty + ta * line;
          // Lines beside the image are pushed right by its width. Other lines may be centred, and
          // the -5 cancels the margin added above.
          if (line < totalRowCount)
            tx += gridItemWidth;
          else if ((alignFlags & Graphics.HCENTER) != 0)
            tx += (w - font.stringWidth(txt) >> 1) - 5;

          font.drawText(g, txt, tx, ty1, Graphics.LEFT | Graphics.TOP);
        }
      }
      else {

        int ty = dy + (h - lineHeight >> 1);
        String txt = lines[0];
        int tw;
        // The width w includes a 10 px margin, so the text fits only within w - 10.
        boolean fits = (tw = font.stringWidth(txt)) <= w - 10;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Wide text is clipped to the text area inside the current clip, then shifted left by the
        // marquee position, capped at its overflow. A negative position leaves the start showing.
        if (!fits) {
          int clipRight = clipX + clipW;
          int clipBottom = clipY + clipH;
          int left = Math.max(clipX, x);
          int top = Math.max(clipY, dy);
          g.setClip(left, top, Math.max(left, Math.min(clipRight, x + (w - 10))) - left,
                  Math.max(top, Math.min(clipBottom, dy + h)) - top);
          if (isTitle) {
            if (s_individualMarqueeScrollPos >= 0)
              x -= Math.min(tw - (titleTextWidth - 10), s_individualMarqueeScrollPos);
          }
          else {
            if (i == selectedIndex && savedMarqueePos >= 0)
              x -= Math.min(tw - (textWidths[i] - 10), savedMarqueePos);
          }
        }
        font.drawText(g, txt, x, ty, Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipW, clipH);
      }

    }
  }

  /**
   * Clears the soft keys and sets the list's own again, so a held key does not act again on the
   * new selection. The select key is left out while the selected item has state 1.
   */
  private void releaseKeys(boolean clearFirst) {
    AppCanvas.resetSoftKeys();
    int status = 0;
    // A -1 selection or an index past the states counts as status 0.
    if (itemStates != null && selectedIndex < itemStates.length
            && selectedIndex != -1)
      status = itemStates[selectedIndex];
    if (pressKeys[0] != -1 && status != 1)
      AppCanvas.setSoftKey(pressKeys[0], 0);
    if (pressKeys[1] != -1)
      AppCanvas.setSoftKey(pressKeys[1], 0);

    // With clearFirst, a text view also jumps back to the top.
    if (listType == TYPE_TEXT_VIEW && clearFirst)
      scrollPos = 0;

    savedMarqueeTime = 0;
  }

  /**
   * Searches forward from the slot after first, wrapping, and checks every slot once, with first
   * itself last. Passing -1 starts at 0, and the result is -1 when nothing is selectable or the
   * list is empty.
   */
  private int nextSelectable(int first) {
    if (itemCount == 0)
      return -1;

    int count = itemCount;
    do {
      first = (first + 1) % itemCount;
      if (count-- <= 0) {
        return -1;
      }
    } while (!isSelectable(first));
    return first;
  }

  /**
   * As nextSelectable but backward. -1 is taken as 0, so the search starts at the last slot.
   */
  private int previousSelectable(int first) {
    if (itemCount == 0)
      return -1;
    if (first == -1)
      first = 0;
    int count = itemCount;
    do {
      first = (first + itemCount - 1) % itemCount;
      if (count-- <= 0) {
        return -1;
      }
    } while (!isSelectable(first));
    return first;
  }

  /**
   * Only text, slider and choice items can take the selection; grids and empty slots are skipped.
   */
  private boolean isSelectable(int idx) {
    if (itemTypes[idx] == TYPE_TEXT || itemTypes[idx] == TYPE_SLIDER
            || itemTypes[idx] == TYPE_CHOICE) {
      return true;
    }
    return false;
  }

  /**
   * Breaks text greedily into lines of at most width pixels using measureFont. The first
   * indentCount lines are indentWidth narrower. A two-character backslash-n marker forces a break,
   * and empty text gives one empty line.
   */
  private static String[] wrapText(String text, int width, int indentWidth, int indentCount) {

    // Used when a line has no space: the cut falls after the last dot or slash before the
    // overflow.
    char[] breakChars = { '.', '/'
    };
    // Fonts without a sheet but with a shadow lose 2 px of usable width.
    int spaceWidth = -((measureFont.sheet == null && measureFont.shadow) ? 2 : 0);
    int maxWidth2 = width + spaceWidth;
    int index = 0;
    int processed = 0;
    int limit = text.length();
    Vector<String> lines = new Vector<String>();
    int count = 0;
    if (text.length() == 0)
      lines.addElement(text);

    while (processed < limit) {
      // Each marker-delimited segment is split on its own; processed is the end of the current
      // segment.
      processed = text.indexOf("\\n", index);
      if (processed == -1)
        processed = limit;

      boolean fullLine = false;
      while (!fullLine) {
        int baseLoc = index;
        int wordIndex = 0;
        int breakable = -1;
        int lineWidth = maxWidth2;
        if (count < indentCount)
          lineWidth -= indentWidth;
        // Measures one character past the limit, so overflow is detected. breakable ends just
        // after the last space seen.
        while (wordIndex <= lineWidth && baseLoc < processed) {
          char c = text.charAt(baseLoc);
          // Sheet fonts measure by their advance table plus spacing; other fonts use charWidth.
          if (measureFont.sheet != null) {
            int i = measureFont.glyphIndex(c);
            wordIndex += measureFont.advance[i] + measureFont.spacing;
          }
          else
            wordIndex += measureFont.font.charWidth(c);
          baseLoc++;
          if (c == ' ')
            breakable = baseLoc;

        }
        // A whole segment that fits ends the inner loop. Otherwise the line ends before the last
        // space, which is skipped afterwards. For example, with 6 px advances and width 40, "hello
        // world" overflows at "hello w" (42 px), giving "hello" and then "world".
        if (baseLoc == processed && wordIndex <= lineWidth)
          fullLine = true;
        else if (breakable != -1)
          baseLoc = breakable - 1;
        else {
          // With no space and no break character the line is cut one character before the
          // overflow, so each line takes at least one character.
          baseLoc--;
          boolean done = false;
          for (int end = baseLoc; end > index && !done; end--) {
            char c = text.charAt(end);
            int bune = breakChars.length;
            while (--bune >= 0 && !done)
              if (c == breakChars[bune]) {
                baseLoc = end + 1;
                done = true;
              }

          }
          // A lone character wider than the line still forms a line, so the loop always advances.
          if (baseLoc == index)
            baseLoc++;
        }
        lines.addElement(text.substring(index, baseLoc));
        count++;
        // Skip the two-character line break marker or the breaking space
        if (fullLine && baseLoc < limit)
          baseLoc += 2;
        else if (breakable != -1)
          baseLoc++;
        index = baseLoc;
      }
    }
    String[] lines2 = new String[lines.size()];
    for (int i = 0; i < lines2.length; i++)
      lines2[i] = lines.elementAt(i);

    // measureFont is cleared, so each caller must set it again before wrapping.
    measureFont = null;
    return lines2;
  }

  /**
   * Releases every item's widgets through removeItem, and then the title widget.
   */
  public final void release() {
    if (itemTypes != null) {
      for (int i = 0; i < itemCount; i++)
        removeItem(i);

    }
    if (titleWidget != null)
      titleWidget.release();
  }

  /**
   * Returns true while tickCounter is in an odd (hidden) phase of the item's blink pattern.
   */
  private boolean isHidden(int i) {
    if (blinkPatterns == null)
      return false;

    int[] patterns;
    if ((patterns = blinkPatterns[i]) == null)
      return false;
    int total = 0;
    for (int p = 0; p < patterns.length; p++)
      total += patterns[p];

    // For example, {500, 250} gives a 750 cycle: tick 600 falls past 500, in phase 1, so the item
    // is hidden; tick 1000 gives 250 and shows it.
    int curPos = tickCounter % total;
    int times = 0;
    for (int p = 0; p < patterns.length; p++) {
      times += patterns[p];
      if (curPos < times) {
        if ((p & 1) == 1)
          return true;
        return false;
      }
    }
    return false;
  }

  /**
   * Rewinds every item widget to frame 0 without changing its sequence.
   */
  public final void resetWidgets() {
    for (int i = 0; i < itemWidgets.length; i++) {
      if (itemWidgets[i] != null) {
        itemWidgets[i].setFrameIndex(0);
      }
    }
  }
}
