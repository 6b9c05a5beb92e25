/*
 * Shows local documents and local images as two swipeable tabs, each backed by its own fragment,
 * with a tab bar colored from the current theme. The intent extra "type" picks the opening tab.
 * setDatas relies on the views found in initViews and the type read in initDatas, so it must run
 * after both.
 */
package org.privevio.activity;

import android.os.Build;
import android.os.StrictMode;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cn.org.privevio.wordone.R;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.privevio.adapter.LocalPagerAdapter;
import org.privevio.fragment.LocalManagerDocsFragment;
import org.privevio.fragment.LocalManagerImagesFragment;
import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.utils.SharedUtils;

public class LocalManagerActivity extends BaseActivity {
    private TabLayout indicator;
    private ViewPager viewPager;
    private List<String> listTabs;
    private List<Fragment> listFragments;
    private LocalPagerAdapter localPagerAdapter;
    private LocalManagerDocsFragment localManagerDocsFragment;
    private LocalManagerImagesFragment localManagerImagesFragment;
    private RelativeLayout indicatorBg;
    /**
     * Only the value 2 is checked; every other value leaves the first tab selected.
     */
    private int type;//1是本地文档，2是本地图片

    @Override
    public void setContentView() {
        // The check limits these StrictMode calls to API 18 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Any exception is swallowed so the layout below is still set.
            try {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                builder.detectFileUriExposure();
            } catch (Exception e) {
            }
        }

        setContentView(R.layout.activity_local_manager);
    }

    @Override
    public void initViews() {
        indicator = (TabLayout) findViewById(R.id.indicator);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        indicatorBg = (RelativeLayout) findViewById(R.id.indicatorBg);
    }

    @Override
    public void initDatas() {
        setTitle(getString(R.string.local_name));
        // Defaults to 1, the documents tab.
        type = getIntent().getIntExtra("type", 1);
        setParameter();
    }

    private void setParameter() {
        // The tab background follows the theme color. Unselected tab text is translucent and
        // selected text is white.
        indicatorBg.setBackgroundColor(ContextCompat.getColor(this, SharedUtils.getThemeColor(this)));
        indicator.setTabTextColors(ContextCompat.getColor(this, org.privevio.lib.R.color.color_transparent_AF), ContextCompat.getColor(this, com.luck.picture.lib.R.color.transparent_white));
        indicator.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.color_tab));
    }

    @Override
    public void setDatas() {
        listTabs = new ArrayList<>();
        listFragments = new ArrayList<>();
        // The title order matches the fragment order, so index 1 is the images tab.
        listTabs.add("文档");
        listTabs.add("图片");
        localManagerDocsFragment = new LocalManagerDocsFragment();
        localManagerImagesFragment = new LocalManagerImagesFragment();
        listFragments.add(localManagerDocsFragment);
        listFragments.add(localManagerImagesFragment);
        localPagerAdapter = new LocalPagerAdapter(getSupportFragmentManager(), listFragments, listTabs);
        viewPager.setAdapter(localPagerAdapter);
        // setupWithViewPager creates the tabs from the adapter's titles, so getTabAt below only
        // works after this call.
        indicator.setupWithViewPager(viewPager);
        // Opens on the images tab when the intent asked for type 2.
        if (type == 2) indicator.getTabAt(1).select();
    }

    @Override
    public void setListener() {

    }

    @Override
    public void onClick(View view) {

    }
}
