/*
 * Lists the files found in the exported-documents directory and lets the user pick one to delete
 * or send. An optional "name" extra on the hosting activity's intent preselects the first file
 * whose name contains it, then scrolls to that row. selectPos is the single selection shared by
 * taps, the buttons and handler. A delete is confirmed in a dialog and carried out in handler: the
 * file is deleted from disk, removed from listFiles, the adapter is told, and the selection is
 * cleared.
 */
package org.privevio.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.FileUtils;
import com.longtu.base.util.StringUtils;
import com.longtu.base.util.ToastUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.privevio.adapter.LocalFileAdapter;
import org.privevio.lib.base.fragment.BaseFragment;
import org.privevio.lib.listener.OnRecyclerViewItemClickListener;
import org.privevio.lib.utils.EditUtils;
import org.privevio.lib.utils.SendUtils;
import org.privevio.lib.view.EmptyView;

/**
 * 本地文档
 */
public class LocalManagerDocsFragment extends BaseFragment implements OnRecyclerViewItemClickListener {
    /**
     * Message codes for handler: delete the selected file, push the cleared selection to the
     * adapter, and scroll to the preselected row.
     */
    private static final int DELFILE = 1001;
    private static final int UPDATE = 1002;
    private static final int SELECTPOS = 1003;
    private RecyclerView recyclerFiles;
    private TextView tvDel,tvSend;
    private EmptyView emptyView;

    protected LinearLayoutManager linearLayoutManager;
    private File[] files;
    private List<File> listFiles;
    private LocalFileAdapter localFileAdapter;
    /**
     * -1 means nothing is selected. onClick refuses to act until a row is chosen.
     */
    private int selectPos = -1;
    private String name;//选择的文件名称

    @Override
    public void setContentView() {
        layout = R.layout.fragment_local_manager;
    }

    @Override
    public void initViews() {
        recyclerFiles = view.findViewById(R.id.recyclerFiles);
        tvDel = view.findViewById(R.id.tvDel);
        tvSend = view.findViewById(R.id.tvSend);
        emptyView = view.findViewById(R.id.emptyView);
    }

    @Override
    public void initDatas() {
        name = getActivity().getIntent().getStringExtra("name");
        emptyView.setEmptyContent("本地暂无导出文档");
        emptyView.setVisibility(View.GONE);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerFiles.setLayoutManager(linearLayoutManager);
        recyclerFiles.setItemAnimator(new DefaultItemAnimator());
        setFiles();
    }

    /**
     * Rebuilds the list from the export directory. If the directory is missing, listFiles returns
     * null and the list stays empty, so the empty view shows.
     */
    private void setFiles(){
        listFiles = new ArrayList<>();
        try {
            files = new File(EditUtils.getFileWordPath()).listFiles();
            for (int i = 0; files != null && i< files.length; i++){
                listFiles.add(files[i]);
            }
            // Mode value 1 is passed here, where the image fragment passes 2. The adapter is
            // rebuilt on every setFiles call.
            localFileAdapter = new LocalFileAdapter(listFiles, getActivity(), this, 1);
            recyclerFiles.setAdapter(localFileAdapter);
            if (listFiles.size() == 0){
                emptyView.setVisibility(View.VISIBLE);
            }else {
                if (!StringUtils.isEmpty(name)){
                    for (int i=0;i<listFiles.size();i++){
                        // This is a substring match, not an exact name match. For example, name
                        // "report" matches "report_v2.docx", and the loop stops at the first match
                        // in listFiles order.
                        if (listFiles.get(i).getName().indexOf(name)>=0){
                            localFileAdapter.setSelectPos(i);
                            selectPos = i;
                            // The scroll runs 200 ms later through handler instead of directly
                            // after setAdapter.
                            handler.sendEmptyMessageDelayed(SELECTPOS,200);
                            break;
                        }
                    }
                }
            }
        }catch (Exception e){}
    }

    @Override
    public void setListener() {
        tvDel.setOnClickListener(this);
        tvSend.setOnClickListener(this);
    }

    @Override
    public void setDatas() {

    }

    @Override
    public void ResumeDatas() {

    }

    @Override
    public void onClick(View v) {
        if (selectPos < 0){
            ToastUtils.show(getActivity(),"请选择操作文档");
            return;
        }
        switch (v.getId()){
            case R.id.tvDel:
                delDialog();
                break;
            case R.id.tvSend:
                // Sends the selected file from listFiles through SendUtils.sendPc.
                File file = listFiles.get(selectPos);
                if (file != null){
                    SendUtils.sendPc(getActivity(),file);
                }
                break;
        }
    }

    @Override
    public void OnItemClick(View view, int position) {
        selectPos = position;
        localFileAdapter.setSelectPos(selectPos);
    }

    @Override
    public void OnItemLongClick(View view, int position) {

    }

    private void delDialog(){
        //弹出确认框
        new XPopup.Builder(getActivity())
                .asConfirm("删除提醒", "确定要删除此文档吗？",
                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // The deletion runs in handler, after the user confirms.
                                handler.sendEmptyMessage(DELFILE);
                            }
                        })
                .show();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case DELFILE:
                    // Removes the file from disk first, then the row. notifyItemRangeChanged
                    // rebinds the remaining rows so their stored positions shift down by one.
                    FileUtils.deleteFile(listFiles.get(selectPos).getPath());
                    listFiles.remove(selectPos);
                    localFileAdapter.notifyItemRemoved(selectPos);
                    selectPos = -1;
                    localFileAdapter.notifyItemRangeChanged(0,listFiles.size());
                    if (listFiles.size() == 0){
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    // After 500 ms the adapter is given the cleared selection (-1), so no row
                    // stays highlighted once removal has been processed.
                    sendEmptyMessageDelayed(UPDATE,500);
                    break;
                case UPDATE:
                    localFileAdapter.setSelectPos(selectPos);
                    break;
                case SELECTPOS:
                    // Scrolls to the row that setFiles preselected from the "name" extra.
                    recyclerFiles.smoothScrollToPosition(selectPos);
                    break;
            }
        }
    };
}
