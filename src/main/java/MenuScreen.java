/*
 * Builds the static data for a link menu: parsed link strings, one MenuList per non-null link, and
 * two single-entry menus. parseLinks splits property 5 on "!.!" separators and completes each
 * link's query parameters. buildMenu compacts its urls argument into labels and menuItems, keeping
 * the two arrays index-aligned. run opens whatever is in url at that moment, so url must be set
 * before the Runnable executes.
 */
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Runnable {

    static String   url;
    static MenuList mainMenu, settingsMenu, exitMenu;
    static MenuList[] menuItems;
    static String[] labels;
    static int      validCount;    // number of non-null entries in labels[]
    static int      itemHeight;
    static Image    leftIcon, rightIcon;
    static int      selectedIndex;
    static int[][]  layout;
    static int      focusIndex;
    public static int itemCount;
    static int      result;

    // sets result to -1 if the link could not be opened
    public final void run() {
        // Only a failed open writes result; on success the previous value stays, so callers must
        // reset result before each run.
        if (!GameMidlet.openUrl(url)) {
            result = -1;
        }
    }


    public static String[] parseLinks() {
        String rawLinks = AppCanvas.getProp(5);
        if (rawLinks == null) {
            return new String[]{"none"};
        }
        // The first pass counts segments so the array can be sized. For "a!.!b": count 1 with pos
        // moving to 4, then count 2 and no further separator. A trailing separator adds no
        // segment, and an empty string yields an empty array.
        int count = 0;
        int pos = 0;
        while (pos < rawLinks.length()) {
            count++;
            int next = rawLinks.indexOf("!.!", pos);
            if (next == -1) break;
            pos = next + "!.!".length();
        }
        String[] result = new String[count];
        pos = 0;
        String lang = AppCanvas.readString(262150);
        for (int idx = 0; idx < count; idx++) {
            int next = rawLinks.indexOf("!.!", pos);
            if (next == -1) next = rawLinks.length();
            // pos equal to next means an empty segment, as between two adjacent separators, and it
            // becomes "nolink".
            if (pos < next) {
                String entry = rawLinks.substring(pos, next);
                if ("none".equals(entry)) {
                    // A null slot is dropped by buildMenu when it compacts its urls.
                    result[idx] = null;
                } else if ("nolink".equals(entry)) {
                    result[idx] = "nolink";
                } else {
                    // Each parameter is appended only when its key is absent, so links that
                    // already carry it keep their own value.
                    if (entry.indexOf("aid=") == -1) entry = new StringBuffer().append(entry).append("&aid=APP_ID").toString();
                    if (entry.indexOf("clk=") == -1) entry = new StringBuffer().append(entry).append("&clk=0").toString();
                    if (entry.indexOf("car=") == -1) entry = new StringBuffer().append(entry).append("&car=").append(AppCanvas.getProp(2)).toString();
                    // This test looks for "lng" anywhere in the entry, not "lng=", so any
                    // occurrence suppresses the append.
                    if (entry.indexOf("lng") == -1)  entry = new StringBuffer().append(entry).append("&lng=").append(lang).toString();
                    result[idx] = entry;
                }
            } else {
                result[idx] = "nolink";
            }
            pos = next + "!.!".length();
        }
        return result;
    }

    public static void buildMenu(int[] labelKeys, int[] leftIconIds, int[] rightLabelKeys, int[] rightIconIds, String[] urls, int imgLeftIdx, int imgRightIdx) {
        int count = labelKeys.length;
        String[] labelStrings = new String[count];
        Image[]  leftImgs     = new Image[count];
        String[] rightStrings = new String[count];
        Image[]  rightImgs    = new Image[count];

        // The per-entry arrays are indexed by urls positions in the loop below, so urls must not
        // be longer than labelKeys or the other key arrays.
        for (int t = 0; t < count; t++) {
            labelStrings[t] = AppCanvas.readString(labelKeys[t]);
            leftImgs[t]     = AppCanvas.loadImage(leftIconIds[t]);
            rightStrings[t] = AppCanvas.readString(rightLabelKeys[t]);
            rightImgs[t]    = AppCanvas.loadImage(rightIconIds[t]);
        }

        labels = urls;

        // Count non-null entries
        validCount = 0;
        for (int t = 0; t < labels.length; t++) {
            if (labels[t] != null) validCount++;
        }

        itemHeight = 34;

        // Load the two side images if more than one entry
        int arrowWidth = 0;
        // The side images and the space they reserve are needed only when there is more than one
        // entry; otherwise arrowWidth stays 0.
        if (validCount > 1) {
            leftIcon  = AppCanvas.loadImage(458753);
            rightIcon = AppCanvas.loadImage(458754);
            // Reserves room for both side images plus 10 pixels of margin.
            arrowWidth = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }

        // Build the actual MenuList items, skipping null slots
        labels    = new String[validCount];
        menuItems = new MenuList[validCount];
        int slot = 0;
        for (int src = 0; src < urls.length; src++) {
            if (urls[src] == null) continue;

            labels[slot] = urls[src];

            Image iconImg  = null;
            String titleStr = null;
            Image rightImg = null;
            boolean hasMultipleRight = false;

            if (labelStrings[src] != null) titleStr  = labelStrings[src];
            if (leftImgs[src]     != null) iconImg   = leftImgs[src];
            // A right-hand image switches the item's setup to mode 1 and moves the text to row 1.
            if (rightImgs[src]    != null) { hasMultipleRight = true; rightImg = rightImgs[src]; }

            String rightKeyStr = null;
            // The hint text 2 is appended after the right-hand label.
            if (rightStrings[src] != null) rightKeyStr = new StringBuffer().append(rightStrings[src]).append(AppCanvas.getHintText(2)).toString();

            MenuList item = new MenuList();
            item.setup(MenuList.TYPE_TEXT_VIEW, 2, hasMultipleRight ? 1 : 0);
            item.setTitle(titleStr, iconImg, 1);

            if (rightImg != null) {
                // with an image: row 0 holds the image, row 1 the text
                item.setImageItem(0, 1, null, new Image[]{rightImg}, 0);
                item.setImageItem(1, 1, rightKeyStr, (Image[]) null, 0);
            } else {
                item.setImageItem(0, 1, rightKeyStr, (Image[]) null, 0);
            }

            item.pressKeys[0] = 34;
            item.pressKeys[1] = 5;

            // Items are laid out in the screen width minus the arrow space, so a single entry gets
            // the full width.
            int arrowOffset = AppCanvas.getScreenWidth() - arrowWidth;
            int softKeyTop  = AppCanvas.getSoftKeyTop();
            item.layout(arrowOffset, softKeyTop, false);

            menuItems[slot] = item;
            slot++;
        }

        // Build the two single-entry menus
        String exitTitle = AppCanvas.readString(44);

        // The exit and settings menus share title 44 and differ only in body text 262151 versus
        // 262152; both use the full screen width.
        exitMenu = new MenuList();
        exitMenu.setup(MenuList.TYPE_TEXT_VIEW, 1, 0);
        exitMenu.setTitle(exitTitle, null, 1);
        exitMenu.setImageItem(0, 1, AppCanvas.readString(262151), (Image[]) null, 0);
        exitMenu.pressKeys[0] = 1;
        {
            int offset = AppCanvas.getScreenWidth();
            int softKeyTop = AppCanvas.getSoftKeyTop();
            exitMenu.layout(offset, softKeyTop, false);
        }

        settingsMenu = new MenuList();
        settingsMenu.setup(MenuList.TYPE_TEXT_VIEW, 1, 0);
        settingsMenu.setTitle(exitTitle, null, 1);
        settingsMenu.setImageItem(0, 1, AppCanvas.readString(262152), (Image[]) null, 0);
        settingsMenu.pressKeys[0] = 1;
        {
            int offset = AppCanvas.getScreenWidth();
            int softKeyTop = AppCanvas.getSoftKeyTop();
            settingsMenu.layout(offset, softKeyTop, false);
        }
    }
}
