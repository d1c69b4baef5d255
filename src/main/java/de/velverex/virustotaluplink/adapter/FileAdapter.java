/*
 * Feeds a RecyclerView with every VirusTotalFile stored through Sprinkles, sorted by the type's
 * natural order, and can purge old records on load. Taps and long presses arrive from
 * FileViewHolder through ViewClickCallback. In selection mode they toggle rows; otherwise the
 * tapped record is passed to FileSelectedCallback. Selection is kept as list positions in a
 * SparseBooleanArray, so each key refers to whatever record sits at that index in mFiles. Records
 * added or updated elsewhere are merged in with notifyFileChanged.
 */
package de.velverex.virustotaluplink.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.velverex.virustotaluplink.R;
import de.velverex.virustotaluplink.utils.PrefUtils;
import de.velverex.virustotaluplink.virustotal.VirusTotalFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import se.emilsjolander.sprinkles.Query;

public class FileAdapter extends RecyclerView.Adapter<FileViewHolder> implements FileViewHolder.ViewClickCallback{

    private List<VirusTotalFile> mFiles;
    private Context mContext;
    private FileSelectedCallback mCallback;

    /**
     * Keys are positions in mFiles. Entries are deleted rather than set to false, so size() equals
     * the number of selected rows.
     */
    private SparseBooleanArray selectedItems;

    /**
     * True while at least one row is selected.
     */
    private boolean inSelectionMode = false;

    public FileAdapter(Context ctx, FileSelectedCallback callback){
        mContext = ctx;
        // mContext must be set before this call because fetchAllFiles reads the auto-delete
        // preference through it.
        fetchAllFiles();
        mCallback = callback;

        selectedItems = new SparseBooleanArray();
    }

    public interface FileSelectedCallback{
        void onListEmpty();
        void onSelectionModeChange(boolean selectionMode);
        void onFileSelected(VirusTotalFile file);
    }

    @Override
    public void onFileSelected(int position) {
        if(inSelectionMode){
            toggleSelection(position);
        }else{
            mCallback.onFileSelected(mFiles.get(position));
        }
    }

    @Override
    public void onFileLongPress(int position) {
        toggleSelection(position);
    }

    /**
     * Replaces the list with a fresh query. Removal goes through the iterator so the list can
     * shrink during the loop, and each removed record is also deleted from the database.
     */
    public void fetchAllFiles(){
        mFiles = Query.all(VirusTotalFile.class).get().asList();

        if(PrefUtils.getPref(mContext, PrefUtils.PREF_AUTODELETE, false)){ //auto clean up everything older then 30 days
            Iterator<VirusTotalFile> iterator = mFiles.iterator();
            while(iterator.hasNext()){
                VirusTotalFile f = iterator.next();
                // The cutoff is 30 days, 2,592,000,000 ms, so a record uploaded 31 days ago is
                // purged and one from 29 days ago is kept.
                if(System.currentTimeMillis() - f.uploaded > TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS)){
                    iterator.remove();
                    f.delete();
                }
            }
        }
        Collections.sort(mFiles);
        notifyDataSetChanged();
    }

    /**
     * Matches records by id rather than equality. A known id is replaced in place and only that
     * row is redrawn. An unknown id is appended, the list is re-sorted, and everything is
     * refreshed because positions may have shifted.
     */
    public void notifyFileChanged(VirusTotalFile file){
        boolean isIn = false;
        for(int x = 0; x < mFiles.size(); x++){
            VirusTotalFile tmp = mFiles.get(x);
            if(tmp.id == file.id){
                isIn = true;
                mFiles.set(x, file);
                notifyItemChanged(x);
                break;
            }
        }

        if(!isIn){
            mFiles.add(file);
            Collections.sort(mFiles);
            notifyDataSetChanged();
        }
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.listview_item, viewGroup, false);
        return new FileViewHolder(itemView, this);
    }

    @Override
    public void onBindViewHolder(FileViewHolder viewHolder, int i) {
        VirusTotalFile file = mFiles.get(i);
        viewHolder.name.setText(file.name);

        viewHolder.date.setText(getFormattedDate(file.uploaded));

        // Finished rows are yellow when any engine flagged the file and green when none did, with
        // a result such as "3 / 60". Unfinished rows are white and show a status word.
        if(VirusTotalFile.STATE_FINISHED == file.state){
            if(file.positives > 0){
                viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.yellow));
            }else{
                viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.green));
            }

            viewHolder.result.setText(String.format("%d / %d", file.positives, file.total));
        }else{
            viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.white));
            viewHolder.result.setText(getStatusText(file.state));
        }

        // The activated state is what marks a selected row in the view.
        viewHolder.itemView.setActivated(selectedItems.get(i, false));
    }

    /**
     * The status word of a file that has no result yet; unlisted states show "waiting".
     */
    public static int getStatusText(int state){
        switch (state){
            case VirusTotalFile.STATE_HASH_CHECK:
                return R.string.status_hash;
            case VirusTotalFile.STATE_UPLOADING:
                return R.string.status_uploading;
            case VirusTotalFile.STATE_UPLOADED:
                return R.string.status_analyzing;
            case VirusTotalFile.STATE_IDLE:
                return R.string.status_idle;
            case VirusTotalFile.ERROR_UPLOAD_FAILED:
                return R.string.status_error_upload;
            case VirusTotalFile.ERROR_UNKNOWN:
                return R.string.status_error_unknown;
            default:
                return R.string.status_waiting;
        }
    }

    /**
     * Formats as day.month.year hour:minute in the device's default time zone.
     */
    private String getFormattedDate(long milli){
        Date date=new Date(milli);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        return dateFormat.format(date);
    }

    /**
     * Rows in STATE_UPLOADING cannot be selected. Selection mode ends only when the last row is
     * deselected, and the callback gets the current mode after every toggle, even when it did not
     * change.
     */
    public void toggleSelection(int pos) {
        if(mFiles.get(pos).state == VirusTotalFile.STATE_UPLOADING) //files being uploaded can't be selected
            return;

        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
            if(selectedItems.size() == 0){
                inSelectionMode = false;
            }
        }
        else {
            selectedItems.put(pos, true);
            inSelectionMode = true;
        }

        mCallback.onSelectionModeChange(inSelectionMode);
        notifyItemChanged(pos);
    }

    public void clearSelections() {
        selectedItems.clear();
        inSelectionMode = false;
        notifyDataSetChanged();
    }

    public void removeItem(VirusTotalFile file){
        // The file must be present in mFiles; indexOf depends on VirusTotalFile's equals. An
        // emptied list triggers onListEmpty and a full refresh instead of a removal animation.
        int position = mFiles.indexOf(file);
        mFiles.remove(position);
        if(mFiles.size() == 0){
            mCallback.onListEmpty();
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(position);
        }
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * SparseBooleanArray keeps keys ascending, so records come back in list order.
     */
    public List<VirusTotalFile> getSelectedItems() {
        List<VirusTotalFile> items =
                new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(mFiles.get(selectedItems.keyAt(i)));
        }

        return items;
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }
}
