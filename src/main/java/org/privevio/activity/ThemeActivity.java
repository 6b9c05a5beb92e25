/*
 * Lets the user pick one of three theme colours from a list. initDatas builds the entries, each a
 * colour resource id and a name, and setDatas binds them to ThemeAdapter. A row tap goes through
 * onItemClick to onSetTheme, which stores the chosen resource id in SharedUtils, redraws the list
 * and recolours the status bar. Tapping the theme already stored does nothing.
 */
package org.privevio.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.org.privevio.wordone.R;

import java.util.ArrayList;
import java.util.List;

import org.privevio.adapter.ThemeAdapter;
import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.bean.ThemeBean;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.listener.OnSetThemeListener;

public class ThemeActivity extends BaseActivity implements OnSetThemeListener, AdapterView.OnItemClickListener {

    private ThemeBean themeBean;
    private List<ThemeBean> listThemes;
    private ListView lvThemes;
    private ThemeAdapter themeAdapter;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_theme);
    }

    @Override
    public void initViews() {
        lvThemes = findViewById(R.id.lvThemes);
    }

    @Override
    public void initDatas() {
        setTitle(getString(R.string.theme_name));
        listThemes = new ArrayList<>();
        setThemes();
    }

    /**
     * One themeBean field is reused, but each entry is a new object, so the three list items stay
     * distinct; list order defines positions 0 to 2.
     */
    private void setThemes() {
        themeBean = new ThemeBean();
        themeBean.setRes(R.color.colorPrimary);
        themeBean.setName("曜石黑");
        listThemes.add(themeBean);
        themeBean = new ThemeBean();
        themeBean.setRes(R.color.color_control_activated);
        themeBean.setName("经典蓝");
        listThemes.add(themeBean);
        themeBean = new ThemeBean();
        themeBean.setRes(R.color.colorPick);
        themeBean.setName("少女粉");
        listThemes.add(themeBean);
    }

    @Override
    public void setDatas() {
        // The adapter also receives this activity as its OnSetThemeListener, so onSetTheme can be
        // reached from the adapter as well as from row taps.
        themeAdapter = new ThemeAdapter(listThemes, this);
        lvThemes.setAdapter(themeAdapter);
    }

    @Override
    public void setListener() {
        lvThemes.setOnItemClickListener(this);
    }


    @Override
    public void onClick(View v) {

    }

    @Override
    public void onSetTheme(int position) {
        // Stores the colour resource id, not a resolved colour value, and onItemClick compares
        // against the same id.
        SharedUtils.setThemeColor(this, listThemes.get(position).getRes());
        themeAdapter.notifyDataSetChanged();
        setStatusBackgroundColor();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Example: if the stored id is R.color.colorPick and the third row is tapped, the ids
        // match and nothing is redrawn.
        if (SharedUtils.getThemeColor(this) == listThemes.get(position).getRes())
            return;
        onSetTheme(position);
    }
}
