/*
 * Binds one ListView row per theme, each showing the theme's name and a switch. The row whose res
 * matches the value from SharedUtils.getThemeColor is shown as the current theme. Turning on any
 * other row's switch sends that row's position to the OnSetThemeListener. Row views are cached in
 * a ThemeView holder stored as the row's tag, so a recycled row must have its switch state set
 * again on every bind.
 */
package org.privevio.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.StringUtils;

import java.util.List;

import org.privevio.lib.bean.ThemeBean;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.listener.OnSetThemeListener;

public class ThemeAdapter extends BaseAdapter {
    private List<ThemeBean> listThemes;
    private OnSetThemeListener onSetThemeListener;

    public ThemeAdapter(List<ThemeBean> listThemes, OnSetThemeListener onSetThemeListener) {
        this.listThemes = listThemes;
        this.onSetThemeListener = onSetThemeListener;
    }

    @Override
    public int getCount() {
        return listThemes.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the ThemeBean, so callers read listThemes
        // directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ThemeView holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.theme_item, null);
            holder = new ThemeView();
            holder.switchTheme = convertView.findViewById(R.id.switchTheme);
            holder.tvName = convertView.findViewById(com.luck.picture.lib.R.id.tvName);
            convertView.setTag(holder);
        } else {
            holder = (ThemeView) convertView.getTag();
        }
        // An empty name skips setText, so the text view keeps whatever text it had before.
        if (!StringUtils.isEmpty(listThemes.get(position).getName())) {
            holder.tvName.setText(listThemes.get(position).getName());
        }
        // The current theme's switch is checked and disabled so it cannot be turned off. Every
        // other row is re-enabled and unchecked, because recycled rows keep the previous row's
        // state. The previous row's listener is dropped first, so setting the state reports nothing.
        holder.switchTheme.setOnCheckedChangeListener(null);
        // A row counts as the current theme when its res equals the stored theme value.
        if (listThemes.get(position).getRes() == SharedUtils.getThemeColor(parent.getContext())) {
            holder.switchTheme.setEnabled(false);
            holder.switchTheme.setChecked(true);
        } else {
            holder.switchTheme.setEnabled(true);
            holder.switchTheme.setChecked(false);
        }
        holder.switchTheme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a switch turning on is reported. The current theme's switch is disabled, so
                // the user cannot turn it off, and other rows are already off.
                if (isChecked) {
                    if (onSetThemeListener != null) {
                        onSetThemeListener.onSetTheme(position);
                    }
                }
            }
        });
        return convertView;
    }

    /**
     * Holds a row's switch and name view so getView can skip findViewById on recycled rows.
     */
    class ThemeView {
        Switch switchTheme;
        TextView tvName;
    }
}
