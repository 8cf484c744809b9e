package com.drarivik.backupmaster.language;

import java.util.ArrayList;
import java.util.List;

/**
 * The languages the app offers, in the order the language list shows them: English and the two
 * Chinese scripts its texts, pictures and ReadMe files come in.
 */
public class ItemRegistry {

    private static ItemRegistry instance = new ItemRegistry();

    private final List<LanguageItem> items = new ArrayList<LanguageItem>();

    public static ItemRegistry getInstance() {
        return instance;
    }

    private ItemRegistry() {
        items.add(new LanguageItem("en", "US"));
        items.add(new LanguageItem("zh", "CN"));
        items.add(new LanguageItem("zh", "TW"));
    }

    public LanguageItem get(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    /**
     * Clears every item's selected mark.
     */
    public void reset() {
        for (LanguageItem item : items) {
            item.setSelected(false);
        }
    }
}
