/*
 * Backs the language list of SetLanguageActivity. getView reuses the recycled row or inflates
 * item_language, then fills it from the registry entry at that position: its display name as text
 * and its selected flag as the check mark.
 */
package com.drarivik.backupmaster.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.language.ItemRegistry;
import com.drarivik.backupmaster.language.LanguageItem;

/**
 * One row per ItemRegistry entry, in registry order, with the selected language checked.
 */
final class ItemAdapter extends BaseAdapter {
  final SetLanguageActivity activity;

  ItemAdapter(SetLanguageActivity activity) {
    this.activity = activity;
  }

  @Override
  public int getCount() {
    return ItemRegistry.getInstance().size();
  }

  @Override
  public LanguageItem getItem(int position) {
    return ItemRegistry.getInstance().get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so an id names the same language only while the registry
    // keeps its order.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A recycled row keeps its old text and check until both are set again below, so no state from
    // its earlier position stays visible.
    CheckedTextView row = (CheckedTextView) convertView;
    if (row == null) {
      row = (CheckedTextView) activity.getLayoutInflater().inflate(R.layout.item_language, parent, false);
    }
    LanguageItem item = getItem(position);
    row.setText(item.getDisplayName());
    row.setChecked(item.isSelected());
    return row;
  }
}
