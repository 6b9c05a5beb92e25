/*
 * Bottom popup of editor actions: info, more files, privacy switch, Word and image export, delete,
 * history and add tag, each forwarded to an EditorMoreListener. chapterId and the secret state may
 * be set before or after the views exist. The setters store them and update the views only when
 * present, and initView applies the stored values once the popup is built. Listeners are attached
 * after initView, so restoring the switch there does not report. A later setSecretStatus or a user
 * toggle reaches onSee with 1 or 0.
 */
package org.privevio.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.org.privevio.wordone.R;

import com.lxj.xpopup.core.BottomPopupView;
import com.lxj.xpopup.util.XPopupUtils;

import org.privevio.listener.EditorMoreListener;

public class MoreEditorView extends BottomPopupView implements View.OnClickListener {

    /**
     * The default 0 hides the add-tag row; only a positive id shows it.
     */
    private long chapterId = 0;
    private TextView tvVerInfo;
    private TextView tvSecret;
    private TextView tvMoreFile;
    private RelativeLayout rlSecret;
    private RelativeLayout rlExportWord;
    private TextView tvExportImage;
    private LinearLayout llAddTag;
    private EditorMoreListener moreListener;
    private TextView tvDel;
    private Switch switchSecret;

    /**
     * Before the views exist, only the field is stored; initView applies the same rule later.
     */
    public void setChapterId(long chapterId) {
        this.chapterId = chapterId;
        if (llAddTag != null) {
            if (chapterId > 0) {
                llAddTag.setVisibility(View.VISIBLE);
            } else {
                llAddTag.setVisibility(View.GONE);
            }
        }

    }

    public void setMoreListener(EditorMoreListener moreListener) {
        this.moreListener = moreListener;
    }

    private TextView tvAddTag;
    private TextView tvHistroy;
    private boolean isSecret = false;
    private Context context;

    public MoreEditorView(Context context) {
        super(context);
        this.context = context;
    }

    private void initView() {
        tvVerInfo = findViewById(R.id.tvVerInfo);
        tvSecret = findViewById(R.id.tvSecret);
        tvMoreFile = findViewById(R.id.tvMoreFile);
        rlSecret = findViewById(R.id.rlSecret);
        switchSecret = findViewById(R.id.switchSecret);
        rlExportWord = findViewById(R.id.rlExportWord);
        tvExportImage = findViewById(R.id.tvExportImage);
        llAddTag = findViewById(R.id.llAddTag);
        tvDel = findViewById(R.id.tvDel);
        tvAddTag = findViewById(R.id.tvAddTag);
        tvHistroy = findViewById(R.id.tvHistroy);

        // Only true is pushed, with its icon. The change listener is not attached yet, so this does
        // not fire onSee.
        if (isSecret) {
            switchSecret.setChecked(isSecret);
            setSecretIco();
        }

        // Same visibility rule as setChapterId: tagging is offered only for positive chapter ids.
        if (chapterId > 0) {
            llAddTag.setVisibility(View.VISIBLE);
        } else {
            llAddTag.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initPopupContent() {
        super.initPopupContent();
        initView();
        setListener();
    }

    @Override
    protected int getMaxHeight() {
        return (int) (XPopupUtils.getWindowHeight(getContext()) * .5f);
    }

    /**
     * Once the views exist and the change listener is attached, setChecked with a different value
     * triggers onCheckedChanged, so onSee is called and the icon is updated.
     */
    public void setSecretStatus(boolean isSecret) {
        this.isSecret = isSecret;
        if (switchSecret != null) {
            switchSecret.setChecked(isSecret);
        }
    }

    private void setListener() {
        tvVerInfo.setOnClickListener(this);
        tvMoreFile.setOnClickListener(this);
        rlSecret.setOnClickListener(this);
        rlExportWord.setOnClickListener(this);
        tvExportImage.setOnClickListener(this);
        tvDel.setOnClickListener(this);
        tvHistroy.setOnClickListener(this);
        tvAddTag.setOnClickListener(this);
        switchSecret.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps isSecret in step with the switch, and maps checked to 1 and unchecked to 0
                // for onSee.
                isSecret = isChecked;
                setSecretIco();
                if (moreListener != null) {
                    moreListener.onSee(isChecked ? 1 : 0);
                }
            }
        });
    }

    private void setSecretIco() {
        // The icon follows the switch itself, not the isSecret field: checked shows the private
        // icon, unchecked the public one.
        int resourceId = switchSecret.isChecked() ? R.mipmap.ico_private : R.mipmap.ico_public;
        Drawable dwbl = ContextCompat.getDrawable(context, resourceId);
        // setCompoundDrawables needs bounds set first; using the drawable's minimum size draws it
        // at its natural size, left of the text.
        dwbl.setBounds(0, 0, dwbl.getMinimumWidth(), dwbl.getMinimumHeight());
        tvSecret.setCompoundDrawables(dwbl, null, null, null);
    }

    @Override
    public void onClick(View view) {
        // With no listener, every tap is ignored, including the secret row toggle.
        if (moreListener == null) {
            return;
        }
        if (view.getId() == R.id.tvMoreFile) {
            moreListener.onMoreFile();
        } else if (view.getId() == R.id.rlSecret) {
            // Tapping the row flips the switch, which reaches onSee through the change listener
            // rather than calling the listener directly.
            if (switchSecret.isChecked()) {
                switchSecret.setChecked(false);
            } else {
                switchSecret.setChecked(true);
            }
        } else if (view.getId() == R.id.tvVerInfo) {
            moreListener.onInfo();
        } else if (view.getId() == R.id.tvDel) {
            moreListener.onDel();
        } else if (view.getId() == R.id.rlExportWord) {
            moreListener.onExportWord();
        } else if (view.getId() == R.id.tvExportImage) {
            moreListener.onExportImage();
        } else if (view.getId() == R.id.tvHistroy) {
            moreListener.onHistory();
        } else if (view.getId() == R.id.tvAddTag) {
            moreListener.onTag();
        }
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.editor_more;
    }
}
