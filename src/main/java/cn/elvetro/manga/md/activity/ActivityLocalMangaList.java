/*
 * Manages the local manga folders stored in settings. It loads them into the list view, adds
 * folders through a picker started for a result, and deletes selected folders in an edit mode.
 * Each change to the list is written back to SettingsPrefs and followed by updateEditState, which
 * syncs the editable flag, the delete button and the empty page. The list view reports selection
 * changes and taps through SelectionListener, and a tap opens the detail screen for that path.
 * editMode decides what the edit toggle and the back key do.
 */
package cn.elvetro.manga.md.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.common.widget.EmptyView;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.MangaFile;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.ui.ViewLocalMangaList;
import cn.elvetro.wbk.ui.R;

public class ActivityLocalMangaList extends BukaTranslucentActivity implements View.OnClickListener, ViewLocalMangaList.SelectionListener {
    private Toolbar toolbar;
    private TextView editText;
    private ViewLocalMangaList mangaListView;
    private EmptyView emptyView;
    private LinearLayout addMangaLayout, bottomEditLayout;
    private Button selectAllButton, confirmButton;

    /**
     * Shared by the edit toggle, onBackPressed and the enter and exit methods; only enterEditMode
     * sets it and only exitEditMode clears it.
     */
    private boolean editMode = false;

    /**
     * bChecked turns row selection on or off, and the delete button is enabled only while some
     * path is selected. An empty list shows the empty view and both disables and hides the edit
     * toggle.
     */
    private void updateEditState(boolean bChecked) {
        mangaListView.setEditable(bChecked);
        confirmButton.setEnabled(!mangaListView.getSelectedPaths().isEmpty());
        // 检查是否需要显示空白页
        if (mangaListView.getPaths().isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            mangaListView.setVisibility(View.GONE);
            editText.setEnabled(false);
            editText.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            mangaListView.setVisibility(View.VISIBLE);
            editText.setEnabled(true);
            editText.setVisibility(View.VISIBLE);
        }
    }

    private void bindListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        editText.setOnClickListener(this);
        addMangaLayout.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        mangaListView.setListener(this);
    }

    private void loadMangaList() {
        // Folders saved in settings fill the view, then updateEditState(false) picks between the
        // list and the empty page.
        mangaListView.addPaths(SettingsPrefs.getInstance().getLocalMangaDirs());
        updateEditState(false);
    }

    private void findViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        editText = (TextView) findViewById(R.id.tv_edit);
        mangaListView = (ViewLocalMangaList) findViewById(R.id.list_local_manga);
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        addMangaLayout = (LinearLayout) findViewById(R.id.ll_add_manga);
        bottomEditLayout = (LinearLayout) findViewById(R.id.ll_bottom_edit);
        selectAllButton = (Button) findViewById(R.id.bt_select);
        confirmButton = (Button) findViewById(R.id.bt_confirm);
    }

    /**
     * Mirrors exitEditMode: it swaps the toggle label and trades the add row for the bottom bar of
     * select and delete buttons.
     */
    private void enterEditMode() {
        editMode = true;
        editText.setText(R.string.cancel);
        addMangaLayout.setVisibility(View.GONE);
        bottomEditLayout.setVisibility(View.VISIBLE);
        updateEditState(true);
    }

    private void exitEditMode() {
        editMode = false;
        editText.setText(R.string.edit);
        bottomEditLayout.setVisibility(View.GONE);
        addMangaLayout.setVisibility(View.VISIBLE);
        updateEditState(false);
    }

    private void confirmDelete() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.deleteLocalMangaTips);
        dialog.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Deletion runs only from the dialog's positive button; cancel dismisses it
                // without changes.
                deleteSelected();
            }
        });
        dialog.setNegativeButton(R.string.btnCancel, null);
        dialog.show();
    }

    private void deleteSelected() {
        // The view is changed first and its remaining paths are then saved, so settings hold
        // exactly what the list shows after a delete.
        mangaListView.removeSelected();
        SettingsPrefs.getInstance().setLocalMangaDirs(mangaListView.getPaths());
        exitEditMode();
    }

    @Override
    public void onSelectionChanged(int selectedCount, boolean selectAll) {
        // The selectAll flag switches the button between offering select-all and cancel, with
        // matching color and background.
        confirmButton.setEnabled(selectedCount > 0);
        if (selectAll) {
            selectAllButton.setText(R.string.cancel_select_all);
            selectAllButton.setTextColor(getResources().getColor(R.color.text_light));
            selectAllButton.setBackgroundResource(R.drawable.shape_round_border_40_normal_light);
        } else {
            selectAllButton.setText(R.string.select_all);
            selectAllButton.setTextColor(getResources().getColor(R.color.text_emphasized));
            selectAllButton.setBackgroundResource(R.drawable.bg_round_focused_40);
        }
    }

    @Override
    public void onItemTapped(View view, String path) {
        Intent intent = new Intent(this, ActivityLocalMangaDetail.class);
        intent.putExtra("path_key", path);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 130 with result 131 carries a new path. Empty paths and paths already
        // listed are ignored, so this route never stores a folder twice.
        if (requestCode == 130 && resultCode == 131) {
            String path = data.getStringExtra("path_key");
            if (!TextUtils.isEmpty(path) && !mangaListView.getPaths().contains(path)) {
                mangaListView.addPath(path);
                SettingsPrefs.getInstance().setLocalMangaDirs(mangaListView.getPaths());
                updateEditState(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back only leaves edit mode and the activity stays open.
        if (editMode) {
            exitEditMode();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_edit:
                if (editMode) {
                    exitEditMode();
                } else {
                    enterEditMode();
                }
                break;
            case R.id.ll_add_manga:
                Intent intent = new Intent(this, ActivityAddLocalManga.class);
                // The picker gets two masks: directories and archives in the first, archives alone
                // in the second.
                intent.putExtra("list_filter_key", MangaFile.typeDirectory | MangaFile.typeArchive);
                intent.putExtra("select_filter_key", MangaFile.typeArchive);
                startActivityForResult(intent, 130);
                break;
            case R.id.bt_select:
                // Select or deselect is chosen by comparing the button's current text with the
                // select-all label, which onSelectionChanged keeps in step with the selection.
                if (selectAllButton.getText().equals(getString(R.string.select_all))) {
                    mangaListView.selectAll();
                } else {
                    mangaListView.deselectAll();
                }
                break;
            case R.id.bt_confirm:
                confirmDelete();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_local_manga_list);
        findViews();
        loadMangaList();
        bindListeners();
        // Attached here and detached in onDestroy, one pairing per activity instance.
        StatReporter.getInstance().attach((Context) this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StatReporter.getInstance().detach();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatReporter.onActivityStopped(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatReporter.onActivityStarted(this);
    }
}
