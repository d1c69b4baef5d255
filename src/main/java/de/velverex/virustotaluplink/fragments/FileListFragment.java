/*
 * Shows the stored scan files in a RecyclerView list and passes user actions on to the hosting
 * activity and to the background scanner service. onCreate starts the service so it keeps running
 * apart from any binding. onResume binds to it, reloads the adapter and toggles the empty-state
 * view, and onPause unbinds, so onUpdate calls from the service arrive only while the fragment is
 * resumed. Selecting items in the adapter opens a contextual action mode whose share and delete
 * actions work on the adapter's selection. The host activity must implement ListCallbacks, because
 * onAttach casts it.
 */
package de.velverex.virustotaluplink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import de.velverex.virustotaluplink.R;
import de.velverex.virustotaluplink.adapter.FileAdapter;
import de.velverex.virustotaluplink.service.FileScannerService;
import de.velverex.virustotaluplink.utils.FileUtils;
import de.velverex.virustotaluplink.virustotal.VirusTotalFile;

public class FileListFragment extends Fragment implements FileScannerService.FileServiceCallbacks, ActionMode.Callback {

    //FAB constants
    public static final int FAB_APP = 10;
    /**
     * Both values are passed to ListCallbacks.onFabPressed, so the activity can tell which of the
     * two menu buttons was pressed.
     */
    public static final int FAB_FILE = 20;
    /**
     * Non-null only while the contextual action bar is shown: it is set when selection mode
     * becomes active and cleared again in onDestroyActionMode.
     */
    private ActionMode mActionMode;
    private ListCallbacks mCallbacks;
    private FileScannerService mService = null;
    /**
     * True only between onServiceConnected and an unbind or disconnect; mService may be
     * dereferenced only while it is true.
     */
    private boolean bound = false;
    private FileAdapter mFileAdapter;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the binding targets FileScannerService, whose onBind returns
            // its local ServiceBinder.
            mService = ((FileScannerService.ServiceBinder) service).getService();
            // registerCallback ignores an already registered listener, so binding again on each
            // onResume does not double the updates.
            mService.registerCallback(FileListFragment.this);
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            bound = false;
        }
    };
    private RecyclerView mList;
    private View mNoItemsView;
    private FloatingActionsMenu mFab;
    private FloatingActionButton mFabApp;
    private FloatingActionButton mFabFile;

    public static FileListFragment newInstance() {
        return new FileListFragment();
    }

    private void bindService() {
        if (!bound) {
            // Flags 0 means this bind does not create the service; it connects to the instance
            // started in onCreate. The application context is used here and in unbindService, so
            // both calls go through the same context.
            getActivity().getApplicationContext().bindService(new Intent(getActivity().getApplicationContext(), FileScannerService.class), mConnection, 0);
        }
    }

    private void unbindService() {
        // The callback is unregistered before unbinding, so no onUpdate reaches this fragment
        // after onPause. The binding is dropped even before its connection is delivered.
        if (bound) {
            mService.unregisterCallback(this);
        }
        getActivity().getApplicationContext().unbindService(mConnection);
        bound = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started as well as bound, so the service keeps working through its queue after the
        // fragment unbinds in onPause.
        getActivity().getApplicationContext().startService(new Intent(getActivity().getApplicationContext(), FileScannerService.class));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View frag = inflater.inflate(R.layout.fragment_list, container, false);

        mList = (RecyclerView) frag.findViewById(R.id.list);
        mNoItemsView = frag.findViewById(R.id.relativeLayoutNoItems);

        mFab = (FloatingActionsMenu) frag.findViewById(R.id.fabMenu);
        mFabApp = (FloatingActionButton) frag.findViewById(R.id.fabApp);
        mFabFile = (FloatingActionButton) frag.findViewById(R.id.fabFile);
        // Each button collapses the menu first and then reports its constant to the activity.
        mFabApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFab.collapse();
                mCallbacks.onFabPressed(FAB_APP);
            }
        });

        mFabFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFab.collapse();
                mCallbacks.onFabPressed(FAB_FILE);
            }
        });

        // The adapter reports taps, selection changes and an emptied list back through this
        // callback.
        mFileAdapter = new FileAdapter(getActivity().getApplicationContext(), new FileAdapter.FileSelectedCallback() {
            @Override
            public void onFileSelected(VirusTotalFile file) {
                mCallbacks.onFileSelected(file);
            }

            @Override
            public void onSelectionModeChange(boolean active) {
                if (active) {
                    if (mActionMode == null) {
                        // The cast requires the host to be an ActionBarActivity; passing this
                        // fragment makes its ActionMode.Callback methods handle the bar.
                        mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(FileListFragment.this);
                    }
                    // The title is refreshed on every selection change; with three items selected
                    // it reads "3 " followed by the selected string.
                    mActionMode.setTitle(mFileAdapter.getSelectedItemCount() + " " + getString(R.string.selected));
                }
                else
                {
                    // finish triggers onDestroyActionMode, which clears the adapter's selections;
                    // the field is then nulled here as well.
                    mActionMode.finish();
                    mActionMode = null;
                }

            }

            @Override
            public void onListEmpty() {
                // Lets the empty-state view appear when the adapter removes its last item, without
                // waiting for the next onResume.
                checkReportsEmpty();
            }
        });

        mList.setHasFixedSize(true);
        mList.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        mList.setAdapter(mFileAdapter);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement ListCallbacks.
        mCallbacks = (ListCallbacks) activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        bindService();

        // The list is reloaded on every resume so changes made while the fragment was paused show
        // up; checkReportsEmpty must run after this because it reads the new item count.
        mFileAdapter.fetchAllFiles();
        checkReportsEmpty();
    }

    @Override
    public void onPause() {
        super.onPause();
        unbindService();
    }

    private void checkReportsEmpty() {
        // The placeholder is shown only for zero items and hidden otherwise.
        if (mFileAdapter.getItemCount() == 0) {
            mNoItemsView.setVisibility(View.VISIBLE);
        }
        else
        {
            mNoItemsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUpdate(VirusTotalFile file) {
        // The service posts this call on the main looper, so the adapter is changed on the UI
        // thread.
        mFileAdapter.notifyFileChanged(file);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.actionmode, menu);
        // Returning true keeps the action mode open.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        // False tells the framework that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_share)
        {
            // Shares every currently selected file in one call.
            FileUtils.shareFiles(getActivity(), mFileAdapter.getSelectedItems());
        }
        else if (item.getItemId() == R.id.action_delete)
        {
            // Files are removed in this order: the temporary copy, the service queue entry, the
            // list row and finally the database record.
            for (VirusTotalFile file : mFileAdapter.getSelectedItems()) {
                //files which are being uploaded are not deleted
                if (file.state != VirusTotalFile.STATE_UPLOADING)
                {
                    FileUtils.removeTmpFile(getActivity(), file);
                    // Deletion still goes ahead while unbound; only the queue removal is skipped
                    // then.
                    if (mService != null)
                        mService.removeFileFromQueue(file);
                    mFileAdapter.removeItem(file);
                    file.delete();
                }
            }
        }

        // Both actions end the mode, which also clears the selection through onDestroyActionMode.
        mActionMode.finish();

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
        mFileAdapter.clearSelections();
    }

    /**
     * Implemented by the host activity; onFabPressed receives FAB_APP or FAB_FILE.
     */
    public interface ListCallbacks {
        void onFileSelected(VirusTotalFile file);
        void onFabPressed(int whichButton);
    }
}
