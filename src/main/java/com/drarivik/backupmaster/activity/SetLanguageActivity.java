/*
 * Shows a list of languages from the shared ItemRegistry, marks the stored language as selected,
 * and on a tap saves the choice, applies it and closes the screen. onCreate sets up the header,
 * the list and its tap handler first, and only then matches the stored language against every
 * registry entry. The selected flags live on the registry's items, so the list is refreshed after
 * each change to them.
 */
package com.drarivik.backupmaster.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.language.ItemRegistry;
import com.drarivik.backupmaster.language.LanguageItem;
import com.drarivik.backupmaster.language.LocaleUtils;
import com.drarivik.backupmaster.preference.BackupManager;

public class SetLanguageActivity extends GATrackedBaseActivity {

private SetLanguageClickListener clickListener = null;
BackupManager settings = null;
private ListView languageList = null;
ItemAdapter adapter = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    LanguageItem fallbackLanguage = null;
    boolean foundNew = false;

    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_language);
    getWindow().setBackgroundDrawable(null);
    settings = BackupManager.getInstance(this);
    clickListener = new SetLanguageClickListener(this);

    TextView headerTitle = (TextView) findViewById(R.id.text_include_title_right);
    headerTitle.setText(R.string.text_title_language);
    headerTitle.setClickable(true);
    headerTitle.setOnClickListener(clickListener);

    ImageButton headerBackButton = (ImageButton) findViewById(R.id.button_include_back);
    headerBackButton.setOnClickListener(clickListener);

    adapter = new ItemAdapter(this);
    adapter.notifyDataSetChanged();

    languageList = (ListView) findViewById(R.id.list_language);
    languageList.setAdapter(adapter);
    languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped list position is used directly as a registry index, so the list rows must
            // be in registry order.
            LanguageItem selected = ItemRegistry.getInstance().get(position);
            settings.setLanguage(selected);
            LocaleUtils.applyLanguage(selected, SetLanguageActivity.this);
            // The registry is reset before the tapped item is marked, so the mark made next is not
            // undone by the reset.
            ItemRegistry.getInstance().reset();
            selected.setSelected(true);
            adapter.notifyDataSetChanged();
            SetLanguageActivity.this.finish();
        }
    });

    // Matching below ignores case on both fields. With stored en/GB and entries en_US, en_GB, only
    // en_GB is marked; with stored en/AU there is no exact match and en_US, the first
    // same-language entry, is marked instead.
    LanguageItem storedLanguage = settings.getLanguage(this);

    for (int i = 0; i < ItemRegistry.getInstance().size(); ++i) {
        LanguageItem item = ItemRegistry.getInstance().get(i);
        if (item.getLanguage().equalsIgnoreCase(storedLanguage.getLanguage())) {
            if (item.getCountry().equalsIgnoreCase(storedLanguage.getCountry())) {
                item.setSelected(true);
                // Every exact match is marked, so duplicate entries would all show as selected.
                foundNew = true;
            } else if (fallbackLanguage == null) {
                // first entry of the same language is the fallback selection
                fallbackLanguage = item;
            }
        }
    }

    // The fallback is used only when no entry matched both language and country.
    if (!foundNew && fallbackLanguage != null) {
        fallbackLanguage.setSelected(true);
    }

    adapter.notifyDataSetChanged();
  }
}
