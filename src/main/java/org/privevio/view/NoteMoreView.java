/*
 * Bottom popup offering move, rename and history actions, forwarded to an OnNoteMoreListener.
 * Views are found and wired when the popup content is built. Each action calls the listener and
 * then closes the popup; the cancel button and viewTran only close it.
 */
package org.privevio.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.org.privevio.wordone.R;

import com.lxj.xpopup.core.BottomPopupView;

import org.privevio.listener.OnNoteMoreListener;

public class NoteMoreView extends BottomPopupView implements View.OnClickListener  {

    private TextView tvMove;
    private TextView tvRename;
    private TextView tvHistory;
    private TextView tvCancel;
    private View viewTran;

    private OnNoteMoreListener noteMoreListener;

    public NoteMoreView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initPopupContent() {
        super.initPopupContent();
        initView();
    }

    public void setNoteMoreListener(OnNoteMoreListener noteMoreListener) {
        this.noteMoreListener = noteMoreListener;
    }

    private void initView()
    {
        tvMove=findViewById(R.id.tvMove);
        tvRename=findViewById(R.id.tvRename);
        tvHistory=findViewById(R.id.tvHistory);
        // The cancel view's id comes from the com.luck.picture.lib R class, and onClick compares
        // against that same id.
        tvCancel=findViewById(com.luck.picture.lib.R.id.tvCancel);
        viewTran=findViewById(R.id.viewTran);

        tvMove.setOnClickListener(this);
        tvRename.setOnClickListener(this);
        tvHistory.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        viewTran.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
          // These two branches do not return, but their ids match none of the action checks below,
          // so nothing more runs for them.
          if(view.getId()==R.id.viewTran)
          {
              dismiss();
          }else if(view.getId()==com.luck.picture.lib.R.id.tvCancel)
          {
              dismiss();
          }

          // Without a listener, the action taps do nothing and the popup stays open.
          if(noteMoreListener==null) {
              return;
          }
          if(view.getId()==R.id.tvMove)
          {
              noteMoreListener.onNoteMove();
              dismiss();
          }else if(view.getId()==R.id.tvRename)
          {
              noteMoreListener.onNoteRename();
              dismiss();
          }else if(view.getId()==R.id.tvHistory)
          {
              noteMoreListener.onNoteHistory();
              dismiss();
          }

    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.note_more_view;
    }
}
