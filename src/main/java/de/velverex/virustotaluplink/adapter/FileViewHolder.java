/*
 * Holds the three text views of one list row and turns taps and long presses on that row into
 * position-based calls on ViewClickCallback, which FileAdapter implements.
 */
package de.velverex.virustotaluplink.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import de.velverex.virustotaluplink.R;

class FileViewHolder extends RecyclerView.ViewHolder{

    TextView name, result, date;
    ViewClickCallback callback;

    public interface ViewClickCallback{
        void onFileSelected(int position);
        void onFileLongPress(int position);
    }

    public FileViewHolder(View itemView, ViewClickCallback callback) {
        super(itemView);
        this.callback = callback;
        name = (TextView) itemView.findViewById(R.id.textViewItemName);
        result = (TextView) itemView.findViewById(R.id.textViewItemResult);
        date = (TextView) itemView.findViewById(R.id.textViewItemDate);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getPosition is read at click time, so the callback receives the row's current
                // position rather than the one it was bound at.
                FileViewHolder.this.callback.onFileSelected(getPosition());
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FileViewHolder.this.callback.onFileLongPress(getPosition());
                // Returning true consumes the long press, so no plain click follows it.
                return true;
            }
        });
    }



}
